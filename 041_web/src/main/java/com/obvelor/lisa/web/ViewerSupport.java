package com.obvelor.lisa.web;

/**
 * The part of an embedded browser that reports selections to a SelectChangeHandler.
 */
public interface ViewerSupport {

    SelectChangeHandler getHandler();

    void setHandler(SelectChangeHandler h);
}
