/*
 * Index document for the order index, filled from OrderRow by OrderCanalClient. The title also
 * feeds the completion field used for prefix suggestions. Status is a keyword, so it serves exact
 * filters and terms buckets. payTime uses a seconds pattern, and date conditions are written in
 * that pattern.
 */
package com.dortera.boot.example;

import com.dortera.boot.elasticsearch.annotation.DocumentSupport;
import com.dortera.boot.elasticsearch.common.BaseDocument;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

@Getter
@Setter
@Document(indexName = "order")
@DocumentSupport(completionFields = "title")
public class OrderDocument extends BaseDocument {

    @Field(type = FieldType.Text)
    private String title;

    @Field(type = FieldType.Keyword)
    private String status;

    @Field(type = FieldType.Double)
    private Double amount;

    @Field(type = FieldType.Date, format = {}, pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime payTime;

    /**
     * Not indexed: erased before save.
     */
    private String remark;
}
