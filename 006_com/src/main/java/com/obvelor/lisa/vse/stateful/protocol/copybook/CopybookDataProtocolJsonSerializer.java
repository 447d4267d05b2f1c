/*
 * Converts a CopybookDataProtocolConfiguration to and from LisaJSON under eleven fixed keys, and
 * loads a JSON schema stored beside this class. The configuration keeps every value as a string,
 * while the JSON holds the flags as booleans and the two column bounds and TTL as integers.
 * Reading JSON back also pushes the column bounds into CachingCopybookParser's shared
 * configuration, so loading a configuration changes how later copybooks are parsed.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.copybook.CachingCopybookParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

class CopybookDataProtocolJsonSerializer {

    /**
     * These names are the JSON property names used in both directions; renaming one changes the
     * format both methods read and write.
     */
    @NonNls
    private static final String BUNDLE_NAME = "bundleName";
    @NonNls
    private static final String MAPPING = "mapping";
    @NonNls
    private static final String COPYBOOK_TEXT = "copybooks";
    @NonNls
    private static final String XML_ELEMENTS_TO_REQUEST_ARGS = "xmlElementsToRequestArgs";
    @NonNls
    private static final String VALIDATE_FIELD_LENGTHS = "validateFieldLengths";
    @NonNls
    private static final String CB2_XML_COLUMN_END = "cb2XmlColumnEnd";
    @NonNls
    private static final String CB2_XML_COLUMN_START = "cb2XmlColumnStart";
    @NonNls
    private static final String COPYBOOK_CACHE_TTL = "copybookCacheTTL";
    @NonNls
    private static final String ENCODING = "encoding";
    @NonNls
    private static final String FILE_DEFINITION_MAP_PATH = "fileDefinitionMapPath";
    @NonNls
    private static final String COPYBOOK_FILE_DEFINITION_FOLDER = "copybookFileDefinitionFolder";

    @NonNls
    private static final String COPYBOOK_DATA_PROTOCOL_JSON_SCHEMA = "CopybookDataProtocolSchema.json";

    /**
     * Class.getResource resolves the relative name against this class's package, and
     * try-with-resources closes the stream once the JSON is loaded. Each call builds a new
     * LisaJSON.
     */
    static LisaJSON getSchema() throws IOException {
        final URL resource = CopybookDataProtocolJsonSerializer.class.getResource(COPYBOOK_DATA_PROTOCOL_JSON_SCHEMA);

        try (final Reader reader = new BufferedReader(new InputStreamReader(resource.openStream()))) {
            return LisaJSON.builder()
                    .fromJSON(JsonLoader.fromReader(reader))
                    .build();
        }
    }

    /**
     * Flags go through Boolean.parseBoolean, so anything other than "true" in any case becomes
     * false. The column bounds and TTL go through Integer.parseInt: "7" becomes 7, while an empty,
     * null or non-numeric string throws NumberFormatException before the remaining keys are
     * written.
     */
    static void populateJsonFromConfig(final LisaJSON json, final CopybookDataProtocolConfiguration cfg) {
        json.put(BUNDLE_NAME, cfg.getBundleNameUnparsed());
        json.put(MAPPING, cfg.getMappingUnparsed());
        json.put(COPYBOOK_TEXT, cfg.getCopybookTextUnparsed());
        json.put(XML_ELEMENTS_TO_REQUEST_ARGS, Boolean.parseBoolean(cfg.getXmlElementsToRequestArgsUnparsed()));
        json.put(VALIDATE_FIELD_LENGTHS, Boolean.parseBoolean(cfg.getValidateFieldLengthsUnparsed()));
        json.put(CB2_XML_COLUMN_START, Integer.parseInt(cfg.getCb2XmlColumnStartUnparsed()));
        json.put(CB2_XML_COLUMN_END, Integer.parseInt(cfg.getCb2XmlColumnEndUnparsed()));
        json.put(COPYBOOK_CACHE_TTL, Integer.parseInt(cfg.getCopybookCacheTTLUnparsed()));
        json.put(ENCODING, cfg.getEncodingUnparsed());
        json.put(FILE_DEFINITION_MAP_PATH, cfg.getFileDefinitionMapPathUnparsed());
        json.put(COPYBOOK_FILE_DEFINITION_FOLDER, cfg.getCopybookFileDefinitionFolderUnparsed());
    }

    /**
     * Each key is handed to LisaJSON.consumeString together with the matching setter and reset
     * method of the configuration.
     */
    static void populateConfigFromJson(final CopybookDataProtocolConfiguration cfg, final LisaJSON json)
            throws IOException {

        LisaJSON.consumeString(json, BUNDLE_NAME, cfg::setBundleNameUnparsed, cfg::resetBundleName);
        LisaJSON.consumeString(json, MAPPING, cfg::setMappingUnparsed, cfg::resetMapping);
        LisaJSON.consumeString(json, COPYBOOK_TEXT, cfg::setCopybookTextUnparsed, cfg::resetCopybookText);
        LisaJSON.consumeString(json, XML_ELEMENTS_TO_REQUEST_ARGS, cfg::setXmlElementsToRequestArgsUnparsed, cfg::resetXmlElementsToRequestArgs);
        LisaJSON.consumeString(json, VALIDATE_FIELD_LENGTHS, cfg::setValidateFieldLengthsUnparsed, cfg::resetValidateFieldLengths);
        LisaJSON.consumeString(json, CB2_XML_COLUMN_START, cfg::setCb2XmlColumnStartUnparsed, cfg::resetCb2XmlColumnStart);
        LisaJSON.consumeString(json, CB2_XML_COLUMN_END, cfg::setCb2XmlColumnEndUnparsed, cfg::resetCb2XmlColumnEnd);
        LisaJSON.consumeString(json, COPYBOOK_CACHE_TTL, cfg::setCopybookCacheTTLUnparsed, cfg::resetCopybookCacheTTL);
        LisaJSON.consumeString(json, ENCODING, cfg::setEncodingUnparsed, cfg::resetEncoding);
        LisaJSON.consumeString(json, FILE_DEFINITION_MAP_PATH, cfg::setFileDefinitionMapPathUnparsed, cfg::resetFileDefinitionMapPath);
        LisaJSON.consumeString(json, COPYBOOK_FILE_DEFINITION_FOLDER, cfg::setCopybookFileDefinitionFolderUnparsed, cfg::resetCopybookFileDefinitionFolder);

        // This runs after every field has been consumed, so the shared parser config receives the
        // column bounds just read, or whatever the reset methods left. It affects every later use
        // of CachingCopybookParser, not only this configuration.
        CachingCopybookParser.getConfig().setCb2XmlColumnStartValue(cfg.getCb2XmlColumnStartUnparsed());
        CachingCopybookParser.getConfig().setCb2XmlColumnEndValue(cfg.getCb2XmlColumnEndUnparsed());

    }
}
