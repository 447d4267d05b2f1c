package com.obvelor.lisa.mobile.ui.labels;

import javax.swing.Icon;

/** Provides labels for tables, lists, etc. */
public interface LabelProvider<T> {

    /** @return the icon for the provided object. */
    Icon getIcon(T element);

    /** @return the text to show at the user interface. */
    String getText(T element);

}
