package com.obvelor.lisa.web20.types;

/**
 * A native (operating system) input event.
 */
public interface INativeEvent extends IWebEvent {

    String getButton();

    void setButton(String c);

    String getSelection();

    void setSelection(String c);
}
