package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;

import java.util.Collections;
import java.util.Map;

/**
 * Carries the state a protocol manager attached to a recorded call of an object over to the later
 * calls on the same object that have none of their own.
 */
public class VSEStateTracker {
    private static final Map s_states = Collections.synchronizedMap(new IdentityWeakReferenceMap());

    public static void onPreRecord(Object src, String clazz, String method, String signature, Object[] args) {
    }

    public static String onPostRecord(Object src, String clazz, String method, String signature, Object[] args,
            Object ret, String state) {
        if (src == null) {
            return state;
        }
        if (state != null) {
            s_states.put(src, state);
            return state;
        }
        return (String) s_states.get(src);
    }
}
