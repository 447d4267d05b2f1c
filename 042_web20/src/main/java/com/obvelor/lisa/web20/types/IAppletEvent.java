package com.obvelor.lisa.web20.types;

/**
 * An event on a Java (applet, Swing or SWT) component.
 */
public interface IAppletEvent extends IWebEvent {

    String getApplet();

    String getComponentPath();

    String getComponentClass();

    String getValue();
}
