/*
 * Maps the members shared by the TypeModel annotations onto a TypeModelClassInfo.
 * AbstractClassProcessor passes each annotation member to populateInfo as a key and value. String
 * members go through ProcessorUtils.cleanStringValue, and subTypes goes through getStringArray.
 * Subclasses handle their own keys first and pass the rest here.
 */
package com.obvelor.lisa.internal.api.annotations.processors.asset;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationValue;

/**
 * Base class for the annotation processors that deal with the "TypeModel"
 * annotations.
 */
public abstract class AbstractTypeModelClassProcessor<T extends TypeModelClassInfo> extends AbstractClassProcessor<T> {
  @Override
  public SourceVersion getSupportedSourceVersion() {
    return SourceVersion.latestSupported();
  }

  @Override
  protected void populateInfo(T info, String key, AnnotationValue value) {
    // The key is the annotation member's name, so renaming a member in the annotation requires the
    // same change to its case label.
    switch (key) {
    case "tag":
      info.setTag(ProcessorUtils.cleanStringValue(value));
      break;
    case "type":
      info.setType(ProcessorUtils.cleanStringValue(value));
      break;
    case "subTypes":
      info.setSubTypes(ProcessorUtils.getStringArray(value));
      break;
    case "classI18N":
      info.setClassI18N(ProcessorUtils.cleanStringValue(value));
      break;
    case "descriptionI18N":
      info.setDescriptionI18N(ProcessorUtils.cleanStringValue(value));
      break;
    case "typeI18N":
      info.setTypeI18N(ProcessorUtils.cleanStringValue(value));
      break;
    case "categoryI18N":
      info.setCategoryI18N(ProcessorUtils.cleanStringValue(value));
      break;
    // Unknown keys reach AbstractClassProcessor's version, which only logs a warning and leaves
    // the info unchanged.
    default:
      super.populateInfo(info, key, value);
      break;
    }
  }
}
