/*
 * Sorts incoming content objects into the places RRPairStrategy reads from. Request and response
 * bodies go into a list, per-transaction metadata into a map keyed by exact name, and the two
 * default metadata objects into static holders on RequestContent and ResponseContent. The body
 * list is sorted before it is walked. For example, "GetZip-req.xml" precedes "GetZip-rsp0.xml"
 * because 'e' comes before 's', so a request is seen before its responses.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.transbundle.inputcontainer.ContentObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class to assist in managing the various RRContentObjects
 */
class RRPairContentObjectStore {

    /**
     * Shared across stores; the comparator declares no fields.
     */
    private static Comparator<ContentObject> rrContentObjectComparator
        = new RRContentObjectComparator();
    private List<ContentObject> savedRRPairContentObjects = new ArrayList<>();
    /**
     * Keyed by full name, so a second object with the same name replaces the first.
     */
    private HashMap<String, ContentObject> metaDataContenObjects = new HashMap<>();


    /**
     * Saves the content object according to its RRPair content type.
     *
     * @param inputContentObject
     * @return true if save method has saved it
     */
    public boolean save(ContentObject inputContentObject) {
        if (RRPairContent.isRequestOrResponse(inputContentObject.getName())) {
            savedRRPairContentObjects.add(inputContentObject);
            return true;
        }
        if (RRPairContent.isRequestMetaData(inputContentObject.getName())) {
            metaDataContenObjects.put(inputContentObject.getName(), inputContentObject);
            return true;
        }
        if (RRPairContent.isResponseMetaData(inputContentObject.getName())) {
            metaDataContenObjects.put(inputContentObject.getName(), inputContentObject);
            return true;
        }

        // Default metadata goes to static holders rather than to this store. For requests the
        // holder is thread-local and keeps the first object set on the current thread, so a later
        // default processed on the same thread is ignored.
        if (RRPairContent.isDefaultRequestMetaData(inputContentObject.getName())) {
            RequestContent.setDefaultMetaData(inputContentObject);
            return true;
        }
        if (RRPairContent.isDefaultResponseMetaData(inputContentObject.getName())) {
            ResponseContent.setDefaultMetaData(inputContentObject);
            return true;
        }

        // Names matching none of the five kinds are not stored.
        return false;
    }

    /**
     * Method to test whether this is a recognized RR Pair Content
     *
     * @param inputContentObject
     * @return
     */
    static boolean isRRPairContent(ContentObject inputContentObject) {

        // Uses the same five tests as save, so save returns true exactly for the objects this
        // method accepts.
        return (RRPairContent.isRequestOrResponse(inputContentObject.getName())
            || RRPairContent.isRequestMetaData(inputContentObject.getName())
            || RRPairContent.isResponseMetaData(inputContentObject.getName())
            || RRPairContent.isDefaultRequestMetaData(inputContentObject.getName())
            || RRPairContent.isDefaultResponseMetaData(inputContentObject.getName()));

    }

    /**
     * Must run before getRRPairContentObjectsIterator, so the pairing walk sees each request ahead
     * of its responses.
     */
    public void sortRequestResponseContentObjects() {
        Collections.sort(savedRRPairContentObjects, rrContentObjectComparator);
    }


    public Iterator<ContentObject> getRRPairContentObjectsIterator() {
        return savedRRPairContentObjects.iterator();
    }

    /**
     * Returns null when no metadata with that exact name was saved.
     */
    public ContentObject getMetaContentObject(String metaContentName) {
        return metaDataContenObjects.get(metaContentName);
    }


}
