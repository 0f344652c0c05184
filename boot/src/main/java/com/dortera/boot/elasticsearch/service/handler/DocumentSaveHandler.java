/*
 * Prepares a document for saving, using per-class index metadata from DocumentIndexCache.
 * beforeSave requires an id. Then, if the metadata asks for filtering, it walks every field
 * wrapper: string values of completion-source fields are gathered, including values inside nested
 * properties, and fields marked ignore are set to null. Finally the gathered values become the
 * document's Completion, and a missing creation time is set to now. Nested fields are reached one
 * dotted segment at a time through the wrapper map, and each step is applied to whatever
 * ObjectResolver yields from the current value.
 */
package com.dortera.boot.elasticsearch.service.handler;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.dortera.boot.elasticsearch.common.BaseDocument;
import com.dortera.boot.elasticsearch.support.DocumentIndexCache;
import com.dortera.boot.elasticsearch.support.FieldWrapper;
import com.dortera.boot.util.ObjectResolver;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.data.annotation.Transient;
import org.springframework.data.elasticsearch.core.suggest.Completion;

/**
 * 文档保存处理器
 *
 */
public class DocumentSaveHandler<T extends BaseDocument> {

  /** 文档类型 */
  private final Class<T> documentType;

  /** 文档索引信息 */
  private final DocumentIndexCache.DocumentIndex documentIndex;

  /**
   * Fails at once when the cache holds no metadata for the class, so beforeSave can rely on
   * documentIndex.
   */
  public DocumentSaveHandler(Class<T> documentType) {
    this.documentType = documentType;
    this.documentIndex = DocumentIndexCache.getDocumentIndex(documentType);
    Assert.notNull(this.documentIndex, "索引数据失败，初始化异常");
  }

  public T beforeSave(T document) throws java.lang.Exception {
    Assert.notNull(document.getId(), "文档的唯一标识不能为空");
    // Without filtering, the document comes back unchanged: no completion is written and
    // createTime stays as given.
    if (!this.documentIndex.isNeedFilter()) {
      return document;
    }
    Set<String> completionValues = new HashSet<>(64);
    for (FieldWrapper field : this.documentIndex.getFieldWrapperMap().values()) {
      // For each wrapper, the value is collected before the field is erased. A field that is both
      // a completion source and ignored therefore still contributes its value.
      obtainCompletionValue(document, field, completionValues);
      eraseValue(document, field);
    }
    writeCompletionValue(document, completionValues);
    if (document.getCreateTime() == null) {
      document.setCreateTime(LocalDateTime.now());
    }
    return document;
  }

  /**
   * 写入补全值
   */
  private void writeCompletionValue(T document, Set<String> completionValues) {
    // When nothing was gathered, any completion already on the document is kept.
    if (completionValues.isEmpty()) {
      return;
    }
    document.setCompletion(new Completion(new ArrayList<>(completionValues)));
  }

  /**
   * 擦除值
   */
  private void eraseValue(T document, FieldWrapper fieldWrapper) throws java.lang.Exception {
    if (!fieldWrapper.isIgnore()) {
      return;
    }
    // A primitive ignored field must be marked @Transient. It cannot be set to null, and a
    // @Transient property is never written, so it is left as it is.
    if (fieldWrapper.isPrimitive()) {
      // A primitive field without @Transient fails here, and the field's generic signature fills
      // the {} placeholder in the message.
      Assert.isTrue(this.isTransient(fieldWrapper.getField()), "{}请使用包装类型",
          fieldWrapper.getField().toGenericString());
      return;
    }
    erase(document, null, fieldWrapper);
  }

  private void erase(Object source, String fieldPrefix, FieldWrapper fieldWrapper)
      throws java.lang.Exception {
    // Recursion stops when the path walked so far equals the field's name prefix, which means
    // source declares the field. A top-level field has a null prefix and matches on the first
    // call.
    if (StrUtil.equals(fieldPrefix, fieldWrapper.getNamePrefix())) {
      // 已找到属性
      fieldWrapper.getPropertyDescriptor().getWriteMethod().invoke(source, (Object) null);
      return;
    }
    // 未找到属性，按照字段名匹配
    String propertyName = obtainPropertyName(fieldWrapper.getFullName(), fieldPrefix);
    // 构建字段路径
    String fieldName = (fieldPrefix == null ? "" : (fieldPrefix + ".")) + propertyName;
    // Reads the next level through the wrapper registered under the path built so far. Every
    // intermediate path needs its own wrapper in the map; otherwise get returns null and this line
    // throws.
    Object value =
        this.documentIndex.getFieldWrapperMap().get(fieldName).getPropertyDescriptor()
            .getReadMethod()
            .invoke(source);
    // Descends into each element ObjectResolver yields. Checked exceptions are wrapped because the
    // callback cannot throw them.
    ObjectResolver.resolve(value, t -> {
      try {
        this.erase(t, fieldName, fieldWrapper);
      } catch (java.lang.Exception exception) {
        throw new IllegalArgumentException(exception);
      }
    });
  }

  /**
   * 多级获取补全值
   */
  private void obtainCompletionValue(T document, FieldWrapper fieldWrapper,
      Set<String> completionValues) throws java.lang.Exception {
    if (!fieldWrapper.isCompletionSource()) {
      return;
    }
    this.completionValue(document, null, fieldWrapper, completionValues);
  }

  /**
   * 多级递归收集值
   */
  @SuppressWarnings("ConfusingArgumentToVarargsMethod")
  private void completionValue(Object source, String fieldPrefix, FieldWrapper fieldWrapper,
      Set<String> completionValues) throws java.lang.Exception {
    if (StrUtil.equals(fieldPrefix, fieldWrapper.getNamePrefix())) {
      // 已找到属性
      Object value = fieldWrapper.getPropertyDescriptor().getReadMethod().invoke(source);
      // Every resolved value is cast to String, so a non-string completion source throws
      // ClassCastException.
      ObjectResolver.resolve(value, t -> completionValues.add((String) t));
      return;
    }
    // 未找到属性，按照字段名匹配
    String propertyName = obtainPropertyName(fieldWrapper.getFullName(), fieldPrefix);
    // 构建字段路径
    String fieldName = (fieldPrefix == null ? "" : (fieldPrefix + ".")) + propertyName;
    Object value =
        this.documentIndex.getFieldWrapperMap().get(fieldName).getPropertyDescriptor()
            .getReadMethod()
            .invoke(source);
    ObjectResolver.resolve(value, t -> {
      try {
        this.completionValue(t, fieldName, fieldWrapper, completionValues);
      } catch (java.lang.Exception exception) {
        throw new IllegalArgumentException(exception);
      }
    });
  }

  /**
   * 是否使用了{@linkplain Transient}
   */
  private boolean isTransient(Field field) {
    return field.isAnnotationPresent(Transient.class);
  }

  /**
   * Returns the path segment that follows the prefix. For "a.b.c": a null prefix gives "a", prefix
   * "a" gives "b", and prefix "a.b" gives "c". With a null prefix, str must contain a dot, or
   * substring throws.
   */
  private static String obtainPropertyName(String str, String prefix) {
    if (prefix == null) {
      return str.substring(0, str.indexOf("."));
    }
    // 前缀 + .
    int offset = prefix.length() + 1;
    int index = str.indexOf(".", offset);
    return str.substring(offset, index == -1 ? str.length() : index);
  }

}
