package com.obvelor.lisa.web20.types;

/**
 * An event coming from outside the page (another program); it never joins a bucket of page events.
 */
public interface IExternalEvent extends IWebEvent {
}
