package com.garvarix.asc.animatepanel;

import java.awt.Component;

/** Supplies the component that paints a tab header of a {@link JAnimatePanel}. */
public interface AnimateTabHeaderRenderer
{
    Component getAnimateTabHeaderRendererComponent(JAnimateTabHeader header, boolean hovered, boolean pressed);
}
