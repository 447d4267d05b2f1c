package com.obvelor.lisa.vse.stateful.protocol;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.lisa.annotations.NonNls;

import java.io.IOException;

/**
 * JSON form of the settings every transport protocol has (the attributes of its Transport
 * element): the stateless, as-object, desensitize and duplicate-transaction flags and the export
 * file. Protocol serializers add their own keys to this object.
 */
public class TransportProtocolBaseJSONSerializer implements JSONSerializer {

    @NonNls
    private static final String ALL_ARE_STATELESS_KEY = TransportProtocolConfiguration.ALL_ARE_STATELESS;
    @NonNls
    private static final String AS_OBJECT_KEY = "asObject";
    @NonNls
    private static final String DESENSITIZE_KEY = "desensitize";
    @NonNls
    private static final String DUP_TXN_KEY = TransportProtocolConfiguration.DUP_TXN;
    @NonNls
    private static final String EXPORT_FILE_KEY = "exportFile";

    private static final String[] FLAG_KEYS = { ALL_ARE_STATELESS_KEY, AS_OBJECT_KEY, DESENSITIZE_KEY, DUP_TXN_KEY };

    private final TransportProtocol transportProtocol;

    public TransportProtocolBaseJSONSerializer(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    /**
     * Only the keys present are applied; the others keep their current values. A flag may be given
     * as a boolean or as text (which may hold a property reference).
     */
    @Override
    public void initFromJSON(LisaJSON config) throws IOException {
        if (config == null) {
            return;
        }
        TransportProtocolConfiguration cfg = transportProtocol.getConfig();
        for (String key : FLAG_KEYS) {
            if (config.has(key) && !config.isNull(key)) {
                String value = String.valueOf(config.opt(key));
                if (ALL_ARE_STATELESS_KEY.equals(key)) {
                    cfg.setAllAreStatelessUnparsed(value);
                } else if (AS_OBJECT_KEY.equals(key)) {
                    cfg.setAsObjectUnparsed(value);
                } else if (DESENSITIZE_KEY.equals(key)) {
                    cfg.setDesensitizeUnparsed(value);
                } else {
                    cfg.setAllowingDupTxnsUnparsed(value);
                }
            }
        }
        if (config.has(EXPORT_FILE_KEY) && !config.isNull(EXPORT_FILE_KEY)) {
            cfg.setExportFileUnparsed(config.optString(EXPORT_FILE_KEY));
        }
    }

    /**
     * The flags are written as booleans (anything but "true" is false); the export file only when
     * it is set.
     */
    @Override
    public LisaJSON getJSONConfig() {
        TransportProtocolConfiguration cfg = transportProtocol.getConfig();
        LisaJSON json = LisaJSON.builder().build();
        json.put(ALL_ARE_STATELESS_KEY, Boolean.parseBoolean(cfg.getAllAreStatelessUnparsed()));
        json.put(AS_OBJECT_KEY, Boolean.parseBoolean(cfg.getAsObjectUnparsed()));
        json.put(DESENSITIZE_KEY, Boolean.parseBoolean(cfg.getDesensitizeUnparsed()));
        json.put(DUP_TXN_KEY, Boolean.parseBoolean(cfg.getAllowingDupTxnsUnparsed()));
        String exportFile = cfg.getExportFileUnparsed();
        if (exportFile != null && !exportFile.isEmpty()) {
            json.put(EXPORT_FILE_KEY, exportFile);
        }
        return json;
    }

    /**
     * An object schema whose properties are the base keys; none is required.
     */
    @Override
    public LisaJSON getJSONSchema() throws IOException {
        LisaJSON properties = LisaJSON.builder().build();
        for (String key : FLAG_KEYS) {
            properties.put(key, LisaJSON.builder().build().put("type", "boolean"));
        }
        properties.put(EXPORT_FILE_KEY, LisaJSON.builder().build().put("type", "string"));
        LisaJSON schema = LisaJSON.builder().build();
        schema.put("type", "object");
        schema.put("properties", properties);
        return schema;
    }
}
