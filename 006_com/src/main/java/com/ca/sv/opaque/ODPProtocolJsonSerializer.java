/*
 * Reads and writes an opaque-protocol transport configuration as JSON by wrapping a parent
 * serializer. When reading, it validates the JSON, lets the parent fill its part, then copies this
 * protocol's keys into the shared configuration as strings. When writing, it takes the parent's
 * JSON object and adds the same keys with typed values. The schema is this class's own resource
 * merged with the parent's schema.
 */
package com.ca.sv.opaque;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.annotations.NonNls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds protocol-specific keys on top of whatever the parent serializer handles, delegating the
 * rest.
 */
final class ODPProtocolJsonSerializer implements JSONSerializer {

    private static final Logger log = LoggerFactory.getLogger(ODPProtocolJsonSerializer.class);

    /**
     * JSON property names; each key is written by populateJsonFromConfig and read by
     * populateConfigFromJson.
     */
    @NonNls
    static final String NUMBER_OF_CLUSTERS = "numberOfClusters";
    @NonNls
    static final String CLUSTER_DISTANCE_METHOD = "clusterDistanceMethod";
    @NonNls
    static final String SCALING_LEVEL = "scalingLevel";
    @NonNls
    static final String USE_FIXED_WIDTH = "useFixedWidth";
    @NonNls
    static final String IS_BINARY_TRANSACTIONS = "isBinaryTransactions";
    @NonNls
    static final String USE_MAGIC_STRINGS = "useMagicStrings";

    @NonNls
    static final String PROFILE_SELECTION = "profileSelection";

    @NonNls
    static final String MAGIC_STRING_DELIMITER = "magicStringDelimiter";
    @NonNls
    static final String MAGIC_STRING_MINIMUM_LENGTH = "magicStringMinLength";
    @NonNls
    static final String MAGIC_STRING_PADDING_CHARACTER = "magicStringPaddingChar";
    @NonNls
    static final String SELECTED_CHARSET = "selectedCharset";

    @NonNls
    static final String IS_CLUSTERING = "isClustering";

    @NonNls
    static final String IS_MATCH_ON_SPECIFIC_TRANSACTIONS = "matchOnSpecificTransactions";

    /**
     * Resolved by Class.getResource relative to this class's package, so the file must sit beside
     * the class.
     */
    @NonNls
    private static final String ODP_TRANSPORT_PROTOCOL_JSON_SCHEMA = "ODPTransportProtocolConfigurationSchema.json";

    /**
     * Holds every value as an unparsed string; reading JSON overwrites it in place.
     */
    private ODPTransportProtocolConfiguration cfg;
    private JSONSerializer parent;

    ODPProtocolJsonSerializer(ODPTransportProtocolConfiguration cfg, JSONSerializer parent) {
        this.cfg = cfg;
        this.parent = parent;
    }

    @Override
    public void initFromJSON(LisaJSON config) throws IOException {
        try {
            // Validation runs first, so if it throws, neither the parent nor cfg has been changed.
            validateJSON(config);
            //populate parent serializer
            parent.initFromJSON(config);
            //populate serializer current field
            populateConfigFromJson(config);
        } catch (IOException e) {
            // Only the message is logged; the exception is rethrown so the caller still sees the
            // failure, and unchecked exceptions pass through without being logged.
            log.error(e.getMessage());
            throw e;
        }
    }

    @Override
    public LisaJSON getJSONConfig() {
        //get parent object
        LisaJSON config = parent.getJSONConfig();
        //populate on parent object
        populateJsonFromConfig(config);
        // Keys set here overwrite any the parent wrote under the same name, since both write into
        // one object.
        return config;
    }

    @Override
    public LisaJSON getJSONSchema() throws java.io.IOException {
        // The parent merges its own schema with this protocol's schema.
        return parent.getCombinedJSONSchema(getSchema());
    }

    private LisaJSON getSchema() throws IOException {
        final URL resource = ODPProtocolJsonSerializer.class.getResource(ODP_TRANSPORT_PROTOCOL_JSON_SCHEMA);

        // Try-with-resources closes the stream even if parsing fails; InputStreamReader decodes
        // with the platform default charset.
        try (Reader r = new BufferedReader(new InputStreamReader(resource.openStream()))) {
            return LisaJSON.builder()
                    .fromJSON(JsonLoader.fromReader(r))
                    .build();
        }
    }

    /**
     * Converts the stored strings to typed JSON values. Boolean.parseBoolean gives true only for
     * "true" in any case, so "yes" or null becomes false. Integer.parseInt throws
     * NumberFormatException on text such as "abc" or on null.
     */
    private void populateJsonFromConfig(LisaJSON json) {
        json.put(IS_CLUSTERING, Boolean.parseBoolean(cfg.getIsClusteringUnparsed()));
        json.put(NUMBER_OF_CLUSTERS, Integer.parseInt(cfg.getNumberOfClustersUnparsed()));
        json.put(CLUSTER_DISTANCE_METHOD, cfg.getClusterDistanceMethodUnparsed());
        json.put(SCALING_LEVEL, Integer.parseInt(cfg.getScalingLevelUnparsed()));
        json.put(PROFILE_SELECTION, cfg.getProfileSelectionUnparsed());
        json.put(USE_FIXED_WIDTH, Boolean.parseBoolean(cfg.getUseFixedWidthUnparsed()));
        json.put(IS_BINARY_TRANSACTIONS, Boolean.parseBoolean(cfg.getIsBinaryTransactionsUnparsed()));
        json.put(USE_MAGIC_STRINGS, Boolean.parseBoolean(cfg.getUseMagicStringsUnparsed()));
        json.put(MAGIC_STRING_DELIMITER, cfg.getMagicStringDelimiterUnparsed());
        json.put(MAGIC_STRING_MINIMUM_LENGTH, Integer.parseInt(cfg.getMagicStringMinLengthUnparsed()));
        json.put(MAGIC_STRING_PADDING_CHARACTER, cfg.getMagicStringPaddingCharUnparsed());
        json.put(IS_MATCH_ON_SPECIFIC_TRANSACTIONS, Boolean.parseBoolean(cfg.getMatchOnSpecificTransactionsUnparsed()));
        json.put(SELECTED_CHARSET, cfg.getSelectedCharsetUnparsed());
    }

    /**
     * Each call pairs a key with the setter and the reset method of the matching cfg field, so all
     * values are read as strings whatever their JSON type.
     */
    private void populateConfigFromJson(LisaJSON json) throws IOException {
        LisaJSON.consumeString(json, IS_CLUSTERING, cfg::setIsClusteringUnparsed, cfg::resetClustering);
        LisaJSON.consumeString(json, NUMBER_OF_CLUSTERS, cfg::setNumberOfClustersUnparsed, cfg::resetNumberOfClusters);
        LisaJSON.consumeString(json, CLUSTER_DISTANCE_METHOD, cfg::setClusterDistanceMethodUnparsed, cfg::resetClusterDistanceMethod);
        LisaJSON.consumeString(json, SCALING_LEVEL, cfg::setScalingLevelUnparsed, cfg::resetScalingLevel);
        LisaJSON.consumeString(json, PROFILE_SELECTION, cfg::setProfileSelectionUnparsed, cfg::resetProfileSelection);
        LisaJSON.consumeString(json, USE_FIXED_WIDTH, cfg::setUseFixedWidthUnparsed, cfg::resetUseFixedWidth);
        LisaJSON.consumeString(json, IS_BINARY_TRANSACTIONS, cfg::setIsBinaryTransactionsUnparsed, cfg::resetIsBinaryTransaction);
        LisaJSON.consumeString(json, USE_MAGIC_STRINGS, cfg::setUseMagicStringsUnparsed, cfg::resetUseMagicStrings);
        LisaJSON.consumeString(json, MAGIC_STRING_DELIMITER, cfg::setMagicStringDelimiterUnparsed, cfg::resetMagicStringDelimiter);
        LisaJSON.consumeString(json, MAGIC_STRING_MINIMUM_LENGTH, cfg::setMagicStringMinLengthUnparsed, cfg::resetMagicStringMinLength);
        LisaJSON.consumeString(json, MAGIC_STRING_PADDING_CHARACTER, cfg::setMagicStringPaddingCharUnparsed, cfg::resetMagicStringPaddingChar);
        LisaJSON.consumeString(json, IS_MATCH_ON_SPECIFIC_TRANSACTIONS, cfg::setMatchOnSpecificTransactionsUnparsed, cfg::resetMatchOnSpecificTransactions);
        LisaJSON.consumeString(json, SELECTED_CHARSET, cfg::setSelectedCharsetUnparsed, cfg::resetSelectedCharset);
    }
}
