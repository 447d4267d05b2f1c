package com.obvelor.util.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;

/**
 * Carries an org.json {@link JSONArray} across Java serialization (such as a remote call) by
 * writing it as JSON text.
 */
public class SerializableJSONArray implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient JSONArray jsonArray;

    public SerializableJSONArray() {
        this(new JSONArray());
    }

    public SerializableJSONArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray == null ? new JSONArray() : jsonArray;
    }

    /**
     * @return the wrapped object, which callers fill in place
     */
    public JSONArray getJSONArray() {
        return jsonArray;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(jsonArray.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        jsonArray = new JSONArray((String) in.readObject());
    }

    @Override
    public String toString() {
        return jsonArray.toString();
    }
}
