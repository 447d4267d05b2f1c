package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.instrument.Rules;

import java.util.Iterator;
import java.util.Map;

/**
 * A protocol that the agent can record and play back (EJB, RMI, JCA, JDBC, ...). The
 * {@link VSEDispatcher} hands every recorded or hijacked call to each manager in turn; a manager
 * that does not handle the call answers {@link Rules#NO_HIJACK} when recording and
 * {@link Rules#PROCEED} when hijacking.
 */
public abstract class VSEProtocolManager {

    public abstract String getName();

    /** The URI scheme handled by {@link #virtualizeURI}; null for none. */
    public String getScheme() {
        return null;
    }

    /** Adds the classes and configuration entries of this protocol. */
    protected void fillInInfo(VSEProtocolInfo info) {
    }

    public VSEProtocolInfo getInfo() {
        VSEProtocolInfo info = new VSEProtocolInfo(getName());
        fillInInfo(info);
        return info;
    }

    /** Virtualizes the classes named by {@link #fillInInfo}. */
    protected void virtualizeRegisteredClassNames() {
        for (Iterator it = getInfo().getClassNameList().iterator(); it.hasNext();) {
            VSEDispatcher.virtualize((String) it.next());
        }
    }

    public void virtualize(Map properties) {
        virtualizeRegisteredClassNames();
    }

    public void unvirtualize(Map properties) {
    }

    public void virtualizeURI(String scheme, String data) {
    }

    public void unvirtualizeURI(String scheme, String data) {
    }

    public void onVSERecording() {
    }

    public void onVSEPlayback() {
    }

    public void onVSEValidate() {
    }

    public void onVSEPassthrough() {
    }

    public Object onPreRecord(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args, Object ret) {
        return Rules.NO_HIJACK;
    }

    public Object onPostRecord(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args, Object ret) {
        return Rules.NO_HIJACK;
    }

    public Object onHijack(VSEFrame frame, Object src, String spec, String clazz, String method, String signature,
            Object[] args) throws Exception {
        return Rules.PROCEED;
    }
}
