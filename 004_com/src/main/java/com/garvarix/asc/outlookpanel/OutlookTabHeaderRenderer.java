package com.garvarix.asc.outlookpanel;

import java.awt.Component;

/** Supplies the component that paints the header of a {@link JOutlookTab}. */
public interface OutlookTabHeaderRenderer
{
    Component getOutlookTabHeaderRendererComponent(JOutlookTab tab, boolean hovered, boolean pressed);
}
