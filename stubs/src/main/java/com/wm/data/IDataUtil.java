// Stand-in for the webMethods Integration Server client (wm-isclient), which no package registry serves: only the members the code calls.
package com.wm.data;

import java.util.Arrays;
import java.util.Comparator;

public class IDataUtil {

    /** The value of the first entry with this key, searched from the start; null if none. */
    public static Object get(IDataCursor cursor, String key) {
        if (cursor == null || key == null) {
            return null;
        }
        IDataCursor c = copyAtStart(cursor);
        while (c.next()) {
            if (key.equals(c.getKey())) {
                return c.getValue();
            }
        }
        return null;
    }

    /** Replaces the value of the first entry with this key, or adds an entry at the end. */
    public static void put(IDataCursor cursor, String key, Object value) {
        IDataFactory.MemData data = dataOf(cursor);
        int i = data.keys.indexOf(key);
        if (i >= 0) {
            data.values.set(i, value);
        } else {
            data.keys.add(key);
            data.values.add(value);
        }
    }

    public static IData[] sortIDataArrayByKey(IData[] array, final String key, int compareMode, String[] unused, final boolean descending) {
        if (array == null) {
            return null;
        }
        IData[] sorted = array.clone();
        Arrays.sort(sorted, new Comparator<IData>() {
            public int compare(IData a, IData b) {
                Object va = get(a.getCursor(), key);
                Object vb = get(b.getCursor(), key);
                int r = String.valueOf(va).compareTo(String.valueOf(vb));
                return descending ? -r : r;
            }
        });
        return sorted;
    }

    private static IDataFactory.MemData dataOf(IDataCursor cursor) {
        return ((IDataFactory.MemData.Cursor) cursor).data();
    }

    private static IDataCursor copyAtStart(IDataCursor cursor) {
        return dataOf(cursor).getCursor();
    }
}
