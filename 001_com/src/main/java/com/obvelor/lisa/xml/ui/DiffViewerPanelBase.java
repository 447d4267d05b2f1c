package com.obvelor.lisa.xml.ui;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;

import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;

/**
 * The panel that shows the difference between two texts (left and right), as the core sees it: an
 * editor that is its own controller and follows the changes of its texts and options. The XML
 * module supplies the implementation.
 */
public abstract class DiffViewerPanelBase extends CustomEditor implements Controller, PropertyChangeListener, DocumentListener {

    private static final long serialVersionUID = 1L;

    protected DiffViewerPanelBase() {
        super();
    }

    public abstract void setLeftText(String leftText);

    public abstract String getLeftText();

    public abstract void setRightText(String rightText);

    public abstract String getRightText();
}
