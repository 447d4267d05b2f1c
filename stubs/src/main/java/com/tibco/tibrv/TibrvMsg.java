// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TibrvMsg {

    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private String sendSubject;
    private String replySubject;
    double cmTimeLimit;
    Long cmSequence;

    public TibrvMsg() {
    }

    TibrvMsg(TibrvMsg other) {
        names.addAll(other.names);
        values.addAll(other.values);
        sendSubject = other.sendSubject;
        replySubject = other.replySubject;
        cmTimeLimit = other.cmTimeLimit;
        cmSequence = other.cmSequence;
    }

    public void add(String name, Object value) throws TibrvException {
        if (value == null) {
            throw new TibrvException("Field " + name + " has no value");
        }
        names.add(name);
        values.add(value);
    }

    public Object get(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    public long getAsLong(String name, long defaultValue) throws TibrvException {
        Object value = get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new TibrvException("Field " + name + " is not a number: " + value);
        }
    }

    public int getNumFields() {
        return names.size();
    }

    public int getByteSize() {
        int size = 0;
        for (int i = 0; i < names.size(); i++) {
            Object v = values.get(i);
            size += names.get(i).length() + 1 + (v instanceof byte[] ? ((byte[]) v).length : v.toString().getBytes(StandardCharsets.UTF_8).length);
        }
        return size;
    }

    public String getMsgStringEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) throws TibrvException {
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) throws TibrvException {
        replySubject = subject;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            Object v = values.get(i);
            sb.append(i == 0 ? "" : " ").append(names.get(i)).append('=').append(v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v);
        }
        return sb.append('}').toString();
    }
}
