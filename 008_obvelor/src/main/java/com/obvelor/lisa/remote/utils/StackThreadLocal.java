package com.obvelor.lisa.remote.utils;

import java.util.Stack;

public class StackThreadLocal extends ThreadLocal {
    protected Object initialValue() {
        return new Stack();
    }
}
