package com.obvelor.lisa.swing;

import com.obvelor.util.swing.ParameterCustomEditor;

/**
 * Base of the custom editors of a single parameter.
 */
public abstract class AbstractParameterCustomEditor implements ParameterCustomEditor {
}
