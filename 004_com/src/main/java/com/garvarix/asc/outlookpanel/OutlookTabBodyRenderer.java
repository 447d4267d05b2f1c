package com.garvarix.asc.outlookpanel;

import java.awt.Component;

/** Supplies the component that paints the background of a {@link JOutlookTab}'s body. */
public interface OutlookTabBodyRenderer
{
    Component getOutlookTabBodyRendererComponent(JOutlookTab tab);
}
