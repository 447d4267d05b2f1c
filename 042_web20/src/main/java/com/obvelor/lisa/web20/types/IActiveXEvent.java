package com.obvelor.lisa.web20.types;

/**
 * An event on an ActiveX control.
 */
public interface IActiveXEvent extends IWebEvent {

    /** The ProgID of the control. */
    String getProgId();
}
