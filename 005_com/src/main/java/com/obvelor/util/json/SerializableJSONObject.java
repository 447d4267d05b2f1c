package com.obvelor.util.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Carries an org.json {@link JSONObject} across Java serialization (such as a remote call) by
 * writing it as JSON text.
 */
public class SerializableJSONObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient JSONObject jsonObject;

    public SerializableJSONObject() {
        this(new JSONObject());
    }

    public SerializableJSONObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject == null ? new JSONObject() : jsonObject;
    }

    /**
     * @return the wrapped object, which callers fill in place
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(jsonObject.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        jsonObject = new JSONObject((String) in.readObject());
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
