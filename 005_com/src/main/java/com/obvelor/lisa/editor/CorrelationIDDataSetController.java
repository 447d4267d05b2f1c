package com.obvelor.lisa.editor;

/**
 * Controller of the JMS correlation-ID data set: its one setting, the property to set, is a parameter of the
 * data set like any other, so the data set controller's handling is all it needs.
 */
public class CorrelationIDDataSetController extends DataSetController {
}
