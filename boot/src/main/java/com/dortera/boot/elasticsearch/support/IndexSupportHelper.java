/*
 * Rewrites an index mapping from the document's annotations, overlaid with the _source settings of
 * its DocumentSupport.
 */
package com.dortera.boot.elasticsearch.support;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;

import java.util.HashMap;
import java.util.Map;

import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.data.elasticsearch.core.document.Document;

/**
 * 索引支持：按文档字段及{@link DocumentSupport}更新映射
 */
public class IndexSupportHelper {

    private final IndexOperations indexOperations;

    private final DocumentSupport documentSupport;

    public IndexSupportHelper(IndexOperations indexOperations, DocumentSupport documentSupport) {
        this.indexOperations = indexOperations;
        this.documentSupport = documentSupport;
    }

    /**
     * 更新字段映射及 _source 配置
     */
    public boolean updateMapping() {
        Document mapping = indexOperations.createMapping();
        // A capacity of 4 holds the three entries without a resize.
        Map<String, Object> source = new HashMap<>(4);
        source.put("enabled", documentSupport.sourceEnabled());
        source.put("includes", documentSupport.sourceIncludes());
        source.put("excludes", documentSupport.sourceExcludes());
        // This is put after createMapping, so these settings replace any _source entry the
        // generated mapping carried.
        mapping.put("_source", source);
        // Returns putMapping's result unchanged; exceptions from the call are not caught.
        return indexOperations.putMapping(mapping);
    }
}
