package com.obvelor.lisa.remote.utils;

/**
 * WebLogic RMI stubs as they appear in recorded results.
 */
public class WLStubUtils {

    /**
     * @param xml a serialized value
     * @return true if the value is a WebLogic stub (its stub info or a generated _WLStub class)
     */
    public static boolean isStubInfo(String xml) {
        return xml != null && (xml.indexOf("weblogic.rmi.internal.StubInfo") != -1 || xml.indexOf("_WLStub") != -1);
    }
}
