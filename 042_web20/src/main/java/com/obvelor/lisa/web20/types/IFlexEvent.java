package com.obvelor.lisa.web20.types;

/**
 * An event on a Flex control.
 */
public interface IFlexEvent extends IWebEvent {

    String getUrl();

    String getXPath();

    String getFlexPath();

    String getFlexControl();

    String getValue();
}
