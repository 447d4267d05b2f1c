package com.obvelor.lisa.editor;

/**
 * Marks a panel that shows a step of a test case.
 */
public interface NodeUIInterface {
}
