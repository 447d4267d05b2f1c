package com.obvelor.lisa.remote.utils;

import java.util.IdentityHashMap;

/**
 * A map written by the JDBC stream like the identity maps: as the collection of its values.
 */
public class Unknown extends IdentityHashMap {
}
