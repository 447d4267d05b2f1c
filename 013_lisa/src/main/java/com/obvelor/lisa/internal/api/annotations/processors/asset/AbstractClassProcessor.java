package com.obvelor.lisa.internal.api.annotations.processors.asset;

import com.obvelor.lisa.internal.api.annotations.processors.LisaExtensionProcessor;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.lisa.internal.api.annotations.processors.utils.ProcessorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

/**
 * The base class for all the Class processor annotations
 */
public abstract class AbstractClassProcessor<T extends ExtensionInfo> extends LisaExtensionProcessor {
        /**
         * Fully qualified annotation name, compared against the roundMap keys.
         */
        protected abstract String getAnnotationClass();

        protected abstract T createInfo();

        /**
         * Method that is specifically intended for handling sub-classes populating their
         * specific info object. The default implementation just issues a warning.
         */
        protected void populateInfo(T info, String key, AnnotationValue value) {
                getLogger().warn("Unrecognized AnnotationValue present: " + key + " = " + value);
        }

        /**
         * Only the entry for getAnnotationClass is handled. Returning true claims every annotation
         * in the round, even ones this processor does not handle.
         */
        public boolean doProcess(Map<TypeElement, List<Tuple<Element, AnnotationMirror>>> roundMap) throws Exception {
                // scan the roundMap for the appropriate asset class annotation entry. if we
                // find it process it, else forget it
                for (TypeElement annotation : roundMap.keySet()) {
                        if (getAnnotationClass().equals(annotation.getQualifiedName().toString())) {
                                // this is the target class, so process the whole set together
                                processAnnotationClass(roundMap.get(annotation));
                        }
                }

                return true;
        }

        private void processAnnotationClass(List<Tuple<Element, AnnotationMirror>> annotatedPairs) throws IOException {
                for (Tuple<Element, AnnotationMirror> annotatedPair : annotatedPairs) {
                        processAnnotationPair(annotatedPair);
                }
        }

        /**
         * Builds one info per annotated element, with every annotation element passed to
         * populateInfo; keys no subclass recognises end in a warning.
         */
        private void processAnnotationPair(Tuple<Element, AnnotationMirror> annotatedPair) throws IOException {
                String annotationClass = ProcessorUtils.getAnnotationClass(annotatedPair);
                Map<String, AnnotationValue> values = ProcessorUtils.getAnnotationValueObjects(annotatedPair.getTwo(),
                                processingEnv);

                // we have the full class name of the annotation, so we should have
                // the full class
                T info = createInfo();

                info.setAnnotatedClass(annotationClass);
                for (Map.Entry<String, AnnotationValue> entry : values.entrySet()) {
                        String key = entry.getKey();
                        AnnotationValue value = entry.getValue();
                        populateInfo(info, key, value);
                }

                // The persister accumulates info here; writing happens only when processing is
                // over.
                getPersister().addInfo(info);
        }
}
