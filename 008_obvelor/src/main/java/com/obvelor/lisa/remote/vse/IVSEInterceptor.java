package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.xstream.XStream;

/**
 * A custom VSE extension. The {@link VSEDispatcher} calls it around every recorded and hijacked
 * call; the record callbacks answer whether the frame is blocked, the hijack callbacks answer the
 * value to return ({@link com.obvelor.lisa.remote.instrument.Rules#PROCEED} to go on).
 */
public interface IVSEInterceptor {

    boolean onPreRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args,
            Object ret);

    boolean onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args,
            Object ret);

    Object onPreHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args,
            Object ret) throws Exception;

    Object onPostHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args,
            Object ret) throws Exception;

    /** Called for every stream created to serialize VSE payloads, to register converters. */
    void onNewStream(XStream xs);
}
