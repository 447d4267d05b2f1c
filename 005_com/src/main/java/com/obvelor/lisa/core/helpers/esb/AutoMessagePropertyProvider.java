package com.obvelor.lisa.core.helpers.esb;

/**
 * Marks a filter that pulls message properties out of incoming ESB messages
 * (see ESBHelper.isAutoMessagePropertyProvider).
 */
public interface AutoMessagePropertyProvider {
}
