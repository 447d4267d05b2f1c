package com.obvelor.lisa.xml.ui;

import javax.swing.JPanel;

/**
 * The panel that shows the difference between two texts (left and right), as the core sees it;
 * the XML module supplies the implementation.
 */
public abstract class DiffViewerPanelBase extends JPanel {

    private static final long serialVersionUID = 1L;

    protected DiffViewerPanelBase() {
        super();
    }

    public abstract void setLeftText(String leftText);

    public abstract String getLeftText();

    public abstract void setRightText(String rightText);

    public abstract String getRightText();
}
