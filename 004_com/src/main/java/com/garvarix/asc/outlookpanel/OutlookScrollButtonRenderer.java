package com.garvarix.asc.outlookpanel;

import java.awt.Component;

/** Supplies the component that paints the up or down scroll button of a {@link JOutlookTab}'s body. */
public interface OutlookScrollButtonRenderer
{
    Component getOutlookScrollButtonRendererComponent(JOutlookTab tab, boolean hovered, boolean pressed);
}
