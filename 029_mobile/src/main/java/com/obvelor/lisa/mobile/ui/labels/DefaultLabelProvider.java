/*
 * Base label provider giving no icon and toString text, or an empty string for null. Subclasses
 * override getText.
 */
package com.obvelor.lisa.mobile.ui.labels;

import javax.swing.Icon;

/** Default label provider implementation. */
public class DefaultLabelProvider<T> implements LabelProvider<T> {

    @Override
    public Icon getIcon(T element) {
        return null;
    }

    @Override
    public String getText(T element) {
        if (element == null) {
            return "";
        }

        return element.toString();
    }

}
