package com.obvelor.lisa.xstream.mapper;

/**
 * Common configuration options for the annotation mappers.
 */
public interface AnnotationConfiguration {
    /**
     * Configure the given annotated classes.
     */
    void processAnnotations(Class[] types);

    /**
     * Configure auto detection of annotations.
     */
    void autodetectAnnotations(boolean mode);

}
