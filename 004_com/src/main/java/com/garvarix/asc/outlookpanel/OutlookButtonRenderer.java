package com.garvarix.asc.outlookpanel;

import java.awt.Component;

import javax.swing.AbstractButton;

/** Supplies the component that paints a button in the body of a {@link JOutlookTab}. */
public interface OutlookButtonRenderer
{
    Component getOutlookButtonRendererComponent(JOutlookTab tab, AbstractButton button, boolean hovered, boolean pressed);
}
