package com.obvelor.lisa.remote.utils;

import java.util.Iterator;

/**
 * An iterator that can go back to its start.
 */
interface ResettableIterator extends Iterator {
    void reset();
}
