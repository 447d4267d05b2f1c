/*
 * Converts a tree of property-list objects into plain Java values: strings, numbers, booleans,
 * Object[] for arrays and HashMap for dictionaries. getValue recurses through arrays and
 * dictionaries, and both getValues overloads fill a caller-supplied map, skipping keys whose
 * converted value is null.
 */
package com.obvelor.lisa.mobile.ios.utils;

import com.obvelor.lisa.mobile.ios.plist.NSArray;
import com.obvelor.lisa.mobile.ios.plist.NSDictionary;
import com.obvelor.lisa.mobile.ios.plist.NSNumber;
import com.obvelor.lisa.mobile.ios.plist.NSObject;
import com.obvelor.lisa.mobile.ios.plist.NSString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlistUtils {
    public static Object getValue(NSObject nsObject) {
        if (nsObject == null) {
            return null;
        }

        if (nsObject instanceof NSString) {
            return nsObject.toString();
        } else if (nsObject instanceof NSNumber) {
            NSNumber nsNumber = (NSNumber) nsObject;
            // Type code 0 is read as int, 1 as double and 2 as boolean; any other code converts to
            // null, which drops the key inside a dictionary.
            switch (nsNumber.type()) {
                case 0:
                    return nsNumber.intValue();
                case 1:
                    return nsNumber.doubleValue();
                case 2:
                    return nsNumber.boolValue();
                default:
                    return null;
            }
        } else if (nsObject instanceof NSArray) {
            NSArray nsArray = (NSArray) nsObject;
            // Arrays keep every position, so an element that converts to null stays as a null slot
            // rather than being removed.
            Object[] result = new Object[nsArray.count()];
            for (int i = 0; i < nsArray.count(); i++) {
                result[i] = getValue(nsArray.objectAtIndex(i));
            }
            return result;
        } else if (nsObject instanceof NSDictionary) {
            return getValues((NSDictionary) nsObject, new HashMap<String, Object>());
        }

        return null;
    }

    public static Map<String, Object> getValues(NSDictionary dict, List<String> keys, Map<String, Object> result) {
        for (String key : dict.allKeys()) {
            // A null keys list takes every key; otherwise keys not in the list are skipped, and
            // listed keys absent from dict add nothing.
            if (keys == null || keys.contains(key)) {
                Object value = getValue(dict.objectForKey(key));

                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    public static Map<String, Object> getValues(NSDictionary dict, Map<String, Object> result) {
        for (String key : dict.allKeys()) {
            Object value = getValue(dict.objectForKey(key));

            if (value != null) {
                result.put(key, value);
            }
        }

        return result;
    }
}
