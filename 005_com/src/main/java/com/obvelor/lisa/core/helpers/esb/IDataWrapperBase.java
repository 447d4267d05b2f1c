package com.obvelor.lisa.core.helpers.esb;

/**
 * Core-side type of a wrapped webMethods IData value; the ESB module's IDataWrapper is the
 * implementation. Core code checks for it (instanceof) and hands it to the ESBHelper.
 */
public interface IDataWrapperBase {
}
