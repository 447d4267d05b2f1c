package com.obvelor.lisa.remote.vse.vimages;

import com.obvelor.lisa.remote.vse.VSEFrame;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory service image: the result recorded for each call (class, method, signature and
 * arguments), answered again for the same call.
 */
public class CompactImage {

    private final Map<String, String> m_results = new ConcurrentHashMap<String, String>();

    private static String key(VSEFrame frame) {
        return frame.getClassName() + '.' + frame.getMethod() + frame.getSignature() + Arrays.toString(frame.getArgumentsXML());
    }

    public void addFrame(VSEFrame frame) {
        if (frame.getResultXML() != null) {
            m_results.put(key(frame), frame.getResultXML());
        }
    }

    /** The result recorded for the same call, null when there is none. */
    public String getResponse(VSEFrame frame) {
        return m_results.get(key(frame));
    }
}
