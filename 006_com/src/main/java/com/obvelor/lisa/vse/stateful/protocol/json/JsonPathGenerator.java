package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonPathGenerator {

    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Example Corp. All rights reserved";

    /**
     * Keys are bracket paths from "$". For example, {"a":{"b":1}} gives $['a']['b'] => 1.
     */
    public static LinkedHashMap<String, Object> generateJsonPathForAllLeafNodes(String jsonString){
        // The text is trimmed only for the check; the untrimmed string is what gets parsed.
        // Anything not starting with '[' is parsed as an object and throws if it is not one.
        Object jsonValue = StringUtils.trimToEmpty(jsonString).startsWith("[") ? new JSONArray(jsonString) : new JSONObject(jsonString);
        LinkedHashMap<String, Object> lines = new LinkedHashMap<String, Object>();
        JsonPathGenerator.parseJsonForPath(jsonValue, lines, null, "$");
        return lines;
    }

    /**
     * Returns every leaf value of a json document, keyed by the list of path elements leading to it.
     * Object fields are visited in sorted key order; array entries are keyed by their index.
     *
     * @param jsonString a json document string.
     * @return a LinkedHashMap with List<String> key, which will contain all the path elements which make up the full path.
     *
     *
     * example:
     *
     *  { "a": { "b": 1, "c": [ true, "x" ] } }
     *
     *  gives:
     *
     *  [a] [b] => 1
     *  [a] [c] [0] => true
     *  [a] [c] [1] => "x"
     *
     */
    public static LinkedHashMap<List<String>, Object> generateJsonPathElementsForAllLeafNodes(String jsonString){
        Object jsonValue = StringUtils.trimToEmpty(jsonString).startsWith("[") ? 
        		new JSONArray(jsonString) : new JSONObject(jsonString);
        LinkedHashMap<List<String>, Object> pathElementsList = new LinkedHashMap<List<String>, Object>();
        List<String> parentPathElements = new ArrayList<String>();
        JsonPathGenerator.parseJsonForPathElements(jsonValue, pathElementsList, null, parentPathElements);
        return pathElementsList;
    }

    private static void parseJsonForPath(Object someObject,
                                         LinkedHashMap<String,Object> lines,
                                         String key,
                                         String parentKey) {

        if(someObject==null){
            // A null value is stored under the key path, and the key itself may be the text
            // "null".
            lines.put(parentKey + "['" + key + "']" ,   someObject);
        }else if (someObject instanceof Number || someObject instanceof Boolean || someObject instanceof String || someObject == JSONObject.NULL){
            lines.put(getNewParentKeyName(parentKey, key) ,   someObject);
        }else if (someObject instanceof JSONObject){

            JSONObject jsonObject = (JSONObject)someObject;
            String[] keys = JSONObject.getNames(jsonObject);
            // An object with no fields adds nothing, so empty objects do not appear in the result.
            if(keys ==null){
                return;
            }

            // sort the field names so that the result order is predictable
            Arrays.sort(keys);
            for(int i=0; i<keys.length;i++){
                JsonPathGenerator.parseJsonForPath(jsonObject.get(keys[i]), lines,  keys[i], getNewParentKeyName(parentKey, key));
            }

        }else if (someObject instanceof JSONArray){
            JSONArray jsonArray = (JSONArray)someObject;
            for(int i=0; i<jsonArray.length();i++){
                // Array entries add [i] to the parent path and pass a null key.
                JsonPathGenerator.parseJsonForPath(jsonArray.get(i), lines,  null, getNewParentKeyName(parentKey, key) + "[" + i+ "]");
            }
        }

    }

    private static void parseJsonForPathElements(Object someObject,
            LinkedHashMap<List<String>, Object> pathElementsList, String key, List<String> parentPathElements) {

        if (someObject == null) {
           // Stores a copy of the parent path; the key of this element is not added.
           pathElementsList.put(new ArrayList<String>(parentPathElements), someObject);
        } else{
             // Copies are made so that sibling branches never share or change one list.
             List<String> keyPathElements = new ArrayList<String>(parentPathElements);
             if (key != null){
                 keyPathElements.add(key);
             }
            if (someObject instanceof Number || someObject instanceof Boolean || someObject instanceof String || someObject == JSONObject.NULL) {
                 // A JSON null is stored as Java null, which JSONDataProtocolHandler2 turns into "".
                 pathElementsList.put(keyPathElements, someObject == JSONObject.NULL ? null : someObject);
            } else if (someObject instanceof JSONObject) {

                JSONObject jsonObject = (JSONObject) someObject;
                String[] keys = JSONObject.getNames(jsonObject);
                if (keys == null) {
                    return;
                }

                // sort the field names so that the result order is predictable
                Arrays.sort(keys);
                for (int i = 0; i < keys.length; i++) {
                    parseJsonForPathElements(jsonObject.get(keys[i]), pathElementsList, keys[i], keyPathElements);
                }

            } else if (someObject instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) someObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    List<String> parentKeyPathElements = new ArrayList<String>(keyPathElements);
                    // The index is stored as a string element, for example "0".
                    parentKeyPathElements.add(i + "");
                    parseJsonForPathElements(jsonArray.get(i), pathElementsList, null, parentKeyPathElements);
                }
            }
        }
    }

    private static String getNewParentKeyName(String parent, String key){
        if (key == null){
            return parent;
        }
        return parent + "['" + key + "']";
    }

}
