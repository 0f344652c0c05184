/*
 * Scans class files under the given packages on every classpath root, reading their metadata
 * without loading them, and maps the ones the filter accepts. filter must be set before scan, and
 * the default accepts everything; results go into a HashSet, so equal mapped values collapse and
 * order is lost.
 */
package com.dortera.boot.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 扫描包路径下的类文件，过滤后转换
 */
public class ClassPathBeanScanner {

    private final String[] basePackages;

    private Predicate<MetadataReader> filter = t -> true;

    public ClassPathBeanScanner(String[] basePackages) {
        this.basePackages = basePackages;
    }

    /**
     * Replaces any earlier filter rather than combining with it.
     */
    public ClassPathBeanScanner filter(Predicate<MetadataReader> filter) {
        this.filter = filter;
        return this;
    }

    public <R> Set<R> scan(Function<MetadataReader, R> mapper) {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // A new caching factory per call shares metadata only within this scan.
        MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
        Set<R> result = new HashSet<>();
        try {
            for (String basePackage : basePackages) {
                String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX
                        + ClassUtils.convertClassNameToResourcePath(basePackage) + "/**/*.class";
                for (Resource resource : resolver.getResources(pattern)) {
                    MetadataReader metadataReader = readerFactory.getMetadataReader(resource);
                    if (filter.test(metadataReader)) {
                        result.add(mapper.apply(metadataReader));
                    }
                }
            }
        } catch (IOException e) {
            // One unreadable resource aborts the whole scan, and its exception is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
        return result;
    }
}
