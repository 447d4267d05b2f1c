package com.obvelor.lisa.remote.vse;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Copies the state arguments had after a recorded call into the live arguments of a played back
 * call, so changes the real call made through its arguments are seen by the caller.
 */
public class VSEStateMigrator {

    public static void migrateState(Object[] recorded, Object[] live) {
        if (recorded == null || live == null) {
            return;
        }
        for (int i = 0; i < recorded.length && i < live.length; i++) {
            Object from = recorded[i];
            Object to = live[i];
            if (from == null || to == null || from == to || from.getClass() != to.getClass() || isImmutable(to)) {
                continue;
            }
            try {
                migrate(from, to);
            } catch (Exception ignore) {
            }
        }
    }

    private static boolean isImmutable(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
                || o instanceof Class || o instanceof Enum;
    }

    private static void migrate(Object from, Object to) throws IllegalAccessException {
        Class c = to.getClass();
        if (c.isArray()) {
            int n = Math.min(Array.getLength(from), Array.getLength(to));
            System.arraycopy(from, 0, to, 0, n);
        } else if (to instanceof Collection) {
            ((Collection) to).clear();
            ((Collection) to).addAll((Collection) from);
        } else if (to instanceof Map) {
            ((Map) to).clear();
            ((Map) to).putAll((Map) from);
        } else {
            for (; c != null && c != Object.class; c = c.getSuperclass()) {
                Field[] fields = c.getDeclaredFields();
                for (int j = 0; j < fields.length; j++) {
                    int mod = fields[j].getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                        continue;
                    }
                    fields[j].setAccessible(true);
                    fields[j].set(to, fields[j].get(from));
                }
            }
        }
    }
}
