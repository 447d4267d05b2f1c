/*
 * Base class for sources that read attribute maps out of files, each subclass supplying extract
 * for a File. Reading from an InputStream throws NotSupportedException unless a subclass overrides
 * it. The static helpers turn an extracted map into a list of key-value tuples sorted by key,
 * either keeping the raw values or turning them into display text.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.tuple.Tuple;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class FileInfoSource {

    @NonNls
    public static final String ATTR_CORDOVA = "cordova";

    public abstract Map<String, Object> extract(File file) throws FileException;

    public Map<String, Object> extract(InputStream inputStream) {
        throw new NotSupportedException();
    }

    /**
     * Pairs each key with its unchanged value and sorts the list by the keys' natural String
     * order.
     */
    public static List<Tuple2<String, Object>> asSortedObjectValues(Map<String, Object> map) {
        List<Tuple2<String, Object>> result = new ArrayList<Tuple2<String, Object>>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            result.add(Tuple.create(key, value));
        }
        Collections.sort(result, new Comparator<Tuple2<String, Object>>() {
            @Override
            public int compare(Tuple2<String, Object> o1, Tuple2<String, Object> o2) {
                return o1._1.compareTo(o2._1);
            }
        });

        return result;
    }

    /**
     * Builds display text for each value: strings stay as they are, arrays become a
     * comma-separated list through StringUtils, nested maps are shown as "(map)" and anything else
     * uses toString.
     */
    public static List<Tuple2<String, String>> asSortedStringValues(Map<String, Object> map) {
        List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            String text = null;
            if (value instanceof String) {
                text = (String)value;
            } else if (value instanceof Object[]) {
                text = StringUtils.toCommaSeparatedList((Object[])value);
            } else if (value instanceof Map) {
                text = "(map)";
            } else {
                text = value.toString();
            }
            result.add(Tuple.create(key, text));
        }
        // Sorting uses the same key order as asSortedObjectValues, so both lists line up entry for
        // entry.
        Collections.sort(result, new Comparator<Tuple2<String, String>>() {
            @Override
            public int compare(Tuple2<String, String> o1, Tuple2<String, String> o2) {
                return o1._1.compareTo(o2._1);
            }
        });

        return result;
    }

}
