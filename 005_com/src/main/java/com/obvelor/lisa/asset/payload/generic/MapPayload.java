/*
 * Holds an ordered map from String keys to child payloads and carries out each payload operation
 * by passing it to the children. evaluate runs in each non-null child, and deepClone clones each
 * child. createInstance builds a plain map of the children's created values. XML persistence
 * writes one Entry element per key, with its key attribute, and has the payload class registry
 * write and read each child payload inside it. Conversion from an arbitrary Map also goes through
 * that registry, one value at a time.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.AbstractPayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Registered under tag Map with type java.util.Map.
 */
@PayloadClass(
        tag = MapPayload.TAG,
        type = MapPayload.TYPE,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.map",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.map",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.map")
public class MapPayload<T> extends AbstractPayload<Map<String, ? extends T>> implements EmptyPayload {

    @NonNls
    public static final String TAG = "Map";

    @NonNls
    public static final String TYPE = "java.util.Map";

    @NonNls
    private static final String TAG_ENTRY = "Entry";

    @NonNls
    private static final String ATTR_KEY = "key";

    /**
     * Stays null until it is set or first written. Maps created inside this class are
     * LinkedHashMaps, which keep insertion order. A map passed to the constructor or to setMap is
     * held as given.
     */
    private Map<String, Payload<? extends T>> map;

    public MapPayload() {
    }

    public MapPayload(Map<String, Payload<? extends T>> map) {
        this.map = map;
    }

    /**
     * Shallow copy: the map is new, but its child payload instances are shared. Use deepClone to
     * get independent children.
     */
    public MapPayload(MapPayload<T> source) {
        if (source.map != null) {
            map = new LinkedHashMap<String, Payload<? extends T>>(source.map);
        }
    }

    public void setMap(Map<String, Payload<? extends T>> map) {
        this.map = map;
    }

    public Map<String, Payload<? extends T>> getMap() {
        return map;
    }

    public boolean isEmpty() {
        return map == null || map.isEmpty();
    }

    /**
     * Creates the map on first use. An existing key has its payload replaced.
     */
    public void setValue(String name, Payload<? extends T> value) {
        if (map == null) {
            map = new LinkedHashMap<String, Payload<? extends T>>();
        }
        map.put(name, value);
    }

    public Payload<? extends T> getValue(String name) {
        return map == null ? null : map.get(name);
    }

    public Payload<? extends T> removeValue(String name) {
        return map == null ? null : map.remove(name);
    }

    public void evaluate(AssetContext context, TestExec exec, ProgressCallback callback) throws LisaException {
        if (map != null) {
            for (Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
                Payload<?> value = entry.getValue();
                if (value != null) {
                    value.evaluate(context, exec, callback);
                }
            }
        }
    }

    @Override
    public Payload<Map<String, ? extends T>> deepClone() {
        return copyTo(new MapPayload<T>());
    }

    /**
     * Each non-null child is deep-cloned and a null child stays null. When this map is null, the
     * target's map is left as it was, which is null for a new instance.
     */
    protected Payload<Map<String, ? extends T>> copyTo(MapPayload<T> result) {
        if (map != null) {
            Map<String, Payload<? extends T>> targetMap =
                    new LinkedHashMap<String, Payload<? extends T>>(map.size());
            for (Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
                Payload<? extends T> value = entry.getValue();
                if (value != null) {
                    value = value.deepClone();
                }
                targetMap.put(entry.getKey(), value);
            }
            result.setMap(targetMap);
        }
        return result;
    }

    public String getType() {
        return TYPE;
    }

    /**
     * Every value is passed to the visitor, including null ones.
     */
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        if (map != null)
            for (Payload<?> p : map.values())
                visitor.visit(context, p);
    }

    public String readFromObject(AssetContext context, Object data) {
        // A MapPayload source is unwrapped to its map. If that map is null, the instanceof check
        // below rejects it.
        if (data instanceof MapPayload)
            data = ((MapPayload<?>) data).map;
        if (!(data instanceof Map)) {
            return ModuleAsset.resources.get("payload.err.map", new String[0]);
        }

        Map<?, ?> dataMap = (Map<?, ?>) data;
        map = new LinkedHashMap<String, Payload<? extends T>>(dataMap.size());
        for (Map.Entry<?, ?> entry : dataMap.entrySet()) {
            Object keyObj = entry.getKey();
            // Null keys are accepted; any other non-String key ends the conversion with the
            // localized error.
            if (keyObj != null && !(keyObj instanceof String)) {
                return ModuleAsset.resources.get("payload.err.map", new String[0]);
            }
            setValue((String) keyObj, (Payload<? extends T>) (Payload<?>) context.getPayloadClassRegistry().readPayloadFromObject(context, entry.getValue()));
        }
        return null;
    }

    public Map<String, ? extends T> createInstance(AssetContext context, ProgressCallback callback) throws LisaException {
        if (map == null) {
            return null;
        }
        // Builds a new map on each call; a null child becomes a null value under its key.
        Map<String, T> targetMap = new LinkedHashMap<String, T>();
        for (Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
            targetMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().createInstance(context, callback));
        }
        return targetMap;
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException {
        Element[] members = XMLUtils.findChildElements(element, TAG_ENTRY);
        // The map is always replaced, so XML without Entry elements gives an empty map, not null.
        // A missing key attribute reads as "" because DOM getAttribute returns an empty string.
        map = new LinkedHashMap<String, Payload<? extends T>>();
        for (Element member : members) {
            String key = member.getAttribute(ATTR_KEY);
            try {
                @SuppressWarnings("unchecked")
                Payload<? extends T> value = (Payload<? extends T>) context.getPayloadClassRegistry().readPayloadFromXml(context, member);
                map.put(key, value);
            } catch (SAXException e) {
                // Parse failures and unknown payload classes are both wrapped, with the key of the
                // failing entry in the message.
                throw new LisaException("Failed to read map element " + key + ": " + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                throw new LisaException("Failed to read map element " + key + ": " + e.getMessage(), e);
            }
        }
    }

    public void writeToXml(AssetContext context, PrintWriter ps) {
        // A null or empty map writes nothing, so reading it back gives an empty map.
        if (map == null || map.isEmpty()) {
            return;
        }

        Map<String, String> attrs = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
            // The single attribute map is reused, and each pass overwrites its key entry. A null
            // child yields an empty Entry element.
            attrs.put(ATTR_KEY, entry.getKey());
            XMLUtils.streamOpenTag(ps, TAG_ENTRY, attrs);
            if (entry.getValue() != null) {
                context.getPayloadClassRegistry().writePayloadToXml(context, ps, entry.getValue());
            }
            XMLUtils.streamCloseTag(ps, TAG_ENTRY);
        }
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MapPayload<?> that = (MapPayload<?>) o;

        // Map.equals ignores order, so two payloads with the same entries in a different order are
        // equal. Values are compared with the child payloads' own equals.
        return map != null ? map.equals(that.map) : that.map == null;
    }

    public int hashCode() {
        return map != null ? map.hashCode() : 0;
    }

    /**
     * This payload class, typed as a payload of {@code Map<String, Object>}.
     */
    public static final Class<? extends Payload<Map<String, Object>>> PAYLOAD_SPEC_IMPL_FRIENDLY_CLASS;
    static {
        // the raw class literal has to go through a wildcard cast to get the generic type
        @SuppressWarnings("unchecked") Class<? extends Payload<Map<String, Object>>> HACK1 = (Class<? extends Payload<Map<String, Object>>>) (Class< ? >) MapPayload.class;
        PAYLOAD_SPEC_IMPL_FRIENDLY_CLASS = HACK1;
    }
}
