/*
 * At startup, finds classes in the configured packages that carry both DocumentSupport and Spring
 * Data's Document annotation, then brings each class's index in line with its check strategy
 * through the rest template. check scans first, handles each class in turn and returns the scanned
 * classes. A failure while talking to the cluster about one index is logged and does not stop the
 * others. A failed scan, or a class without DocumentSupport, throws out of check.
 */
package com.dortera.boot.elasticsearch.support;

import cn.hutool.core.util.ArrayUtil;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.util.ClassPathBeanScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.util.StopWatch;

/**
 * 初始化Elasticsearch的索引信息
 * <p>
 * 1.通过注解{@link DocumentSupport}扫描所有的需要处理的Document Class
 * 2.根据{@link DocumentSupport#checkStrategy()}进行处理
 */
class DocumentIndexCheck {
    private static final Logger logger = LoggerFactory.getLogger(DocumentIndexCheck.class);
    /**
     * rest高级API
     */
    private final ElasticsearchRestTemplate template;
    /**
     * 需要进行扫描处理的包路径
     */
    private final String[] basePackages;
    /**
     * 实体类中对应索引加载控制注解
     */
    private final static Class<DocumentSupport> ANNOTATION = DocumentSupport.class;

    public DocumentIndexCheck(ElasticsearchRestTemplate template, String[] basePackages) {
        this.template = template;
        this.basePackages = basePackages;
    }

    public Set<Class<?>> check() {
        // With no packages or no template, nothing is scanned or checked; a warning is logged and
        // an empty set is returned.
        if (ArrayUtil.isEmpty(basePackages) || (template == null)) {
            logger.warn("Elasticsearch Document Index check fail：{}，{}", template == null, basePackages);
            return Collections.emptySet();
        }
        logger.info("start scan Elasticsearch document package：{}", Arrays.toString(basePackages));
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Set<Class<?>> entitySet = null;
        try {
            entitySet = scanPackageByAnnotation(basePackages);
        } catch (Exception e) {
            // Scan failures, including a class that cannot be loaded, are rethrown wrapped, so
            // startup stops.
            throw new IllegalArgumentException("Elasticsearch document实体初始化失败", e);
        }
        for (Class<?> cls : entitySet) {
            checkIndex(cls);
        }
        stopWatch.stop();
        logger.info("finish scan Elasticsearch document in {}ms", stopWatch.getTotalTimeMillis());
        return entitySet;
    }

    /**
     * 扫描指定包，并根据注解过滤指定的类文件
     *
     * @param packageNames 包路径
     * @return 符合的实体
     */
    private Set<Class<?>> scanPackageByAnnotation(String[] packageNames) throws RuntimeException {
        final String annotationName = DocumentIndexCheck.ANNOTATION.getName();
        final String documentAnnotationName = Document.class.getName();
        return new ClassPathBeanScanner(packageNames)
            .filter(metadataReader ->
                metadataReader.getAnnotationMetadata().hasAnnotation(annotationName)
                    && metadataReader.getAnnotationMetadata().hasAnnotation(documentAnnotationName)
            ).scan(t -> {
                try {
                    // Class.forName loads and initialises the class through this class's own
                    // loader.
                    return Class.forName(t.getClassMetadata().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            });
    }

    /**
     * 根据检查策略处理索引
     *
     * @param clazz 文档类型
     */
    private void checkIndex(Class<?> clazz) {
        DocumentSupport[] annotations = clazz.getAnnotationsByType(ANNOTATION);
        if (ArrayUtil.isEmpty(annotations)) {
            throw new RuntimeException("索引Elasticsearch索引检查失败");
        }
        DocumentSupport annotation = annotations[0];
        // A strategy value with no case here leaves the index untouched.
        switch (annotation.checkStrategy()) {
            case NO_CHECK:
                noCheck(clazz);
                break;
            case CREATE_IF_NO_EXIST:
                createIfNotExist(clazz, annotation);
                break;
            case ALWAYS_UPDATE:
                alwaysUpdate(clazz, annotation);
                break;
            default:
                break;
        }
    }

    /**
     * 检查策略：不检查，仅记录索引是否存在
     *
     * @param index 索引
     */
    private void noCheck(Class<?> index) {
        // Only logs whether the index exists; a failure to reach the cluster is logged and
        // otherwise ignored.
        boolean exists = false;
        try {
            IndexOperations indexOperations = template.indexOps(index);
            exists = indexOperations.exists();
        } catch (Exception e) {
            logger.error("检查索引【{}】是否存在失败：{}", index.getName(), e.getMessage());
            return;
        }
        logger.info("index【{}】exists：{}", index.getName(), exists);
    }

    /**
     * 检查策略：不存在则创建
     *
     * @param index 索引
     */
    private void createIfNotExist(Class<?> index, DocumentSupport documentSupport) {
        try {
            IndexOperations indexOperations = template.indexOps(index);
            // An existing index, mappings included, is left as it is; mappings are written only
            // for an index this call creates.
            if (indexOperations.exists()) {
                logger.info("index【{}】 has exists", index.getName());
                return;
            }
            boolean created = indexOperations.create();
            if (created) {
                new IndexSupportHelper(indexOperations, documentSupport).updateMapping();
            }
            logger.info("index【{}】 has updated：{}", index.getName(), created);
        } catch (Exception e) {
            logger.error("检查索引【{}】是否存在失败：{}", index.getName(), e.getMessage());
        }
    }

    /**
     * 检查策略：索引不存在则创建；索引存在或创建成功则更新映射
     *
     * @param index 索引
     */
    private void alwaysUpdate(Class<?> index, DocumentSupport documentSupport) {
        try {
            IndexOperations indexOperations = template.indexOps(index);
            boolean exists = indexOperations.exists();
            if (!exists) {
                // exists is reused to hold the create result, so the mapping is written on every
                // start, both for an index already present and for one just created.
                exists = indexOperations.create();
            }
            if (exists) {
                new IndexSupportHelper(indexOperations, documentSupport).updateMapping();
            }
            logger.info("index【{}】 has updated：{}", index.getName(), exists);
        } catch (Exception e) {
            logger.error("检查索引【{}】是否存在失败：{}", index.getName(), e.getMessage());
        }
    }
}
