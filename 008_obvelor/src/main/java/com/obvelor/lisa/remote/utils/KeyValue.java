/*
 * Read-only access to a key object and its value object.
 */
package com.obvelor.lisa.remote.utils;

interface KeyValue {
    public Object getKey();
    
    public Object getValue();
}
