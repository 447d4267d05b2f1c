/*
 * Holds the copybook protocol settings as string values keyed by the constants below, with
 * defaults, reset, unparsed getters and setters, and parsed getters that take a TestExec, all
 * delegating to the base class. The column range settings are mirrored into the parser config
 * returned by the static CachingCopybookParser.getConfig(): the no-argument constructor pushes the
 * defaults, populateConfiguration pushes copied values, and the two column getters push values
 * whose entry is dirty. Numbers and booleans are kept as text and converted only when a parsed
 * getter reads them.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.CopybookDataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.util.StrUtil;
import com.obvelor.util.copybook.CachingCopybookParser;

import java.util.Map;

public class CopybookDataProtocolConfiguration extends DataProtocolConfiguration {

    /**
     * Keys into the base class's value map; each key has an entry in the defaults map below.
     */
    protected static final String BUNDLE_NAME = "bundleName";
    protected static final String MAPPING = "mapping";
    protected static final String COPYBOOK_TEXT = "copybooks";
    protected static final String XML_ELEMENTS_TO_REQUEST_ARGS = "xmlElementsToRequestArgs";
    protected static final String VALIDATE_FIELD_LENGTHS = "validateFieldLengths";
    protected static final String CB2_XML_COLUMN_END = "cb2XmlColumnEnd";	
    protected static final String CB2_XML_COLUMN_START = "cb2XmlColumnStart";	
    protected static final String COPYBOOK_CACHE_TTL = "copybookCacheTTL";
    protected static final String ENCODING = "encoding";
    protected static final String FILE_DEFINITION_MAP_PATH ="fileDefinitionMapPath";
    protected static final String COPYBOOK_FILE_DEFINITION_FOLDER ="copybookFileDefinitionFolder";

    /**
     * Values are text, e.g. "-1" for the cache TTL becomes -1L and "false" becomes false only in
     * the parsed getters; the two file-definition keys take the inherited NULL_DEFAULT.
     */
    private static final ImmutableMap<String, String> defaults =
            ImmutableMap.<String, String>builder()
            .put(ENCODING, Rules.getDefaultCharset().name())		
            .put(COPYBOOK_CACHE_TTL, "-1")
            .put(CB2_XML_COLUMN_START, "6")
            .put(CB2_XML_COLUMN_END, "72")            
            .put(VALIDATE_FIELD_LENGTHS, Boolean.FALSE.toString())
            .put(XML_ELEMENTS_TO_REQUEST_ARGS, Boolean.TRUE.toString())
            .put(BUNDLE_NAME, "")
            .put(MAPPING, "")
            .put(COPYBOOK_TEXT, "")
            .put(FILE_DEFINITION_MAP_PATH,NULL_DEFAULT)
            .put(COPYBOOK_FILE_DEFINITION_FOLDER,NULL_DEFAULT)
            .build();

    /**
     * Creating an instance sets the parser config's column range back to the defaults "6" and
     * "72", whatever it held before.
     */
    public CopybookDataProtocolConfiguration() {
        super(defaults);
        
		// Push the default column range to the parser.
		CachingCopybookParser.getConfig().setCb2XmlColumnStartValue(defaults.get(CB2_XML_COLUMN_START));
		CachingCopybookParser.getConfig().setCb2XmlColumnEndValue(defaults.get(CB2_XML_COLUMN_END));        
    }

    /**
     * Guava's builder rejects duplicate keys at build(), so addlDefaults may only add new keys;
     * repeating one already in defaults throws IllegalArgumentException. Unlike the no-argument
     * constructor, this one leaves the parser's column range as it is.
     */
    public CopybookDataProtocolConfiguration(Map<String, String> addlDefaults) {
        super(ImmutableMap.<String, String>builder().putAll(defaults).putAll(addlDefaults).build());
    }

    /**
     * Each reset method restores a single key to its value from the defaults map through
     * setDefault.
     */
    public void resetBundleName() {
        setDefault(BUNDLE_NAME);
    }

    public void resetMapping() {
        setDefault(MAPPING);
    }

    public void resetCopybookText() {
        setDefault(COPYBOOK_TEXT);
    }

    public void resetXmlElementsToRequestArgs() {
        setDefault(XML_ELEMENTS_TO_REQUEST_ARGS);
    }

    public void resetValidateFieldLengths() {
        setDefault(VALIDATE_FIELD_LENGTHS);
    }

    public void resetCb2XmlColumnEnd(){
        setDefault(CB2_XML_COLUMN_END);
    }

    public void resetCb2XmlColumnStart(){
        setDefault(CB2_XML_COLUMN_START);
    }

    public void resetCopybookCacheTTL() {
        setDefault(COPYBOOK_CACHE_TTL);
    }

    public void resetEncoding() {
        setDefault(ENCODING);
    }

    public void resetFileDefinitionMapPath()
    {
    	setDefault(FILE_DEFINITION_MAP_PATH);
    }
    
    public void resetCopybookFileDefinitionFolder()
    {
    	setDefault(COPYBOOK_FILE_DEFINITION_FOLDER);
    }
    
    public String getBundleNameUnparsed() {
        return getUnparsed(BUNDLE_NAME);
    }

    public void setBundleNameUnparsed(String bundleNameUnparsed) {
        putUnparsed(BUNDLE_NAME, bundleNameUnparsed);
    }

    public String getMappingUnparsed() {
        return getUnparsed(MAPPING);
    }

    public void setMappingUnparsed(String mappingUnparsed) {
        putUnparsed(MAPPING, mappingUnparsed);
    }

    public String getCopybookTextUnparsed() {
        return getUnparsed(COPYBOOK_TEXT);
    }

    public void setCopybookTextUnparsed(String copybookTextUnparsed) {
        putUnparsed(COPYBOOK_TEXT, copybookTextUnparsed);
    }
    
    public String getCopybookFileDefinitionFolderUnparsed() {
        return getUnparsed(COPYBOOK_FILE_DEFINITION_FOLDER);
    }

    public void setCopybookFileDefinitionFolderUnparsed(String copybookFileDefinitionFolderUnparsed) {
        putUnparsed(COPYBOOK_FILE_DEFINITION_FOLDER, copybookFileDefinitionFolderUnparsed);
    }
    
    public String getFileDefinitionMapPathUnparsed() {
        return getUnparsed(FILE_DEFINITION_MAP_PATH);
    }

    public void setFileDefinitionMapPathUnparsed(String fileDefinitionMapPathUnparsed) {
        putUnparsed(FILE_DEFINITION_MAP_PATH, fileDefinitionMapPathUnparsed);
    }
    
    
    
    
    /**
     * An empty stored encoding falls back to the default charset name; the parsed getter below
     * applies the same rule.
     */
    public String getEncodingUnparsed() {
        String enc = getUnparsed(ENCODING);
        return StrUtil.isEmpty(enc) ? Rules.getDefaultCharset().name() : enc;
    }

    public void setEncodingUnparsed(String encodingUnparsed) {
        putUnparsed(ENCODING, encodingUnparsed);
    }

    public String getCopybookCacheTTLUnparsed() {
        return getUnparsed(COPYBOOK_CACHE_TTL);
    }

    public void setCopybookCacheTTLUnparsed(String copybookCacheTTLUnparsed) {
        putUnparsed(COPYBOOK_CACHE_TTL, copybookCacheTTLUnparsed);
    }

    public String getCb2XmlColumnStartUnparsed() {
        return getUnparsed(CB2_XML_COLUMN_START);
    }	

    public void setCb2XmlColumnStartUnparsed(String cb2XmlColumnStartUnparsed){
        putUnparsed(CB2_XML_COLUMN_START, cb2XmlColumnStartUnparsed);
    }

    public String getCb2XmlColumnEndUnparsed() {
        return getUnparsed(CB2_XML_COLUMN_END);
    }	

    public void setCb2XmlColumnEndUnparsed(String cb2XmlColumnEndUnparsed){
        putUnparsed(CB2_XML_COLUMN_END, cb2XmlColumnEndUnparsed);
    }

    public String getValidateFieldLengthsUnparsed() {
        return getUnparsed(VALIDATE_FIELD_LENGTHS);
    }

    public void setValidateFieldLengthsUnparsed(String validateFieldLengthsUnparsed) {
        putUnparsed(VALIDATE_FIELD_LENGTHS, validateFieldLengthsUnparsed);
    }

    public String getXmlElementsToRequestArgsUnparsed() {
        return getUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS);
    }

    public void setXmlElementsToRequestArgsUnparsed(String xmlElementsToRequestArgsUnparsed) {
        putUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS, xmlElementsToRequestArgsUnparsed);
    }

    public String getCopybookFileDefinitionFolderParsed(TestExec testExec) {
        return getParsed(COPYBOOK_FILE_DEFINITION_FOLDER, testExec);
    }
    
    public String getFileDefinitionMapPathParsed(TestExec testExec) {
        return getParsed(FILE_DEFINITION_MAP_PATH, testExec);
    }
    
    public String getEncodingParsed(TestExec testExec) {
        String enc = getParsed(ENCODING, testExec);
        return StrUtil.isEmpty(enc) ? Rules.getDefaultCharset().name() : enc;
    }

    /**
     * Long.parseLong throws NumberFormatException when the parsed text is not a whole number, such
     * as "abc"; the default "-1" parses to -1.
     */
    public long getCopybookCacheTTLParsed(TestExec testExec) {
        return Long.parseLong(getParsed(COPYBOOK_CACHE_TTL, testExec));
    }

    public String getCb2XmlColumnStartParsed(TestExec testExec){

        // The dirty flag is read before parsing; only when the base class reports the entry as
        // dirty is the parsed value pushed to the parser config, so an unchanged value is returned
        // without touching it.
        boolean dirty = isDirty(CB2_XML_COLUMN_START);
        String parsed = getParsed(CB2_XML_COLUMN_START, testExec);
        if (dirty) {
            CachingCopybookParser.getConfig().setCb2XmlColumnStartValue(getParsed(CB2_XML_COLUMN_START, testExec));
        }
        return parsed;
    }

    public String getCb2XmlColumnEndParsed(TestExec testExec){

        // Same rule as the start column: a dirty end value is pushed to the parser config before
        // being returned.
        boolean dirty = isDirty(CB2_XML_COLUMN_END);
        String parsed = getParsed(CB2_XML_COLUMN_END, testExec);
        if (dirty) {
            CachingCopybookParser.getConfig().setCb2XmlColumnEndValue(getParsed(CB2_XML_COLUMN_END, testExec));
        }
        return parsed;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case; any other text, including
     * empty, yields false.
     */
    public boolean isValidateFieldLengthsParsed(TestExec testExec) {
        return Boolean.parseBoolean(getParsed(VALIDATE_FIELD_LENGTHS, testExec));
    }

    public boolean isXmlElementsToRequestArgsParsed(TestExec testExec) {
        return Boolean.parseBoolean(getParsed(XML_ELEMENTS_TO_REQUEST_ARGS, testExec));
    }

    /**
     * Calls both column getters only for their side effect of pushing dirty values to the parser
     * config; their return values are discarded.
     */
    public void updateCachingCopybookParser(TestExec testExec){
    	
		// The getters push changed column values to the parser.
		getCb2XmlColumnStartParsed(testExec);
		getCb2XmlColumnEndParsed(testExec);
    	
    }
    
    @Override
    public void populateConfiguration(DataProtocolConfig dpConfig) {
        // Any other config type is ignored and the stored values stay as they were.
        if (dpConfig instanceof CopybookDataProtocolConfig) {
            CopybookDataProtocolConfig restConfig = (CopybookDataProtocolConfig) dpConfig;
            putUnparsed(BUNDLE_NAME, restConfig.getBundleName());
            putUnparsed(MAPPING, restConfig.getMapping());
            putUnparsed(COPYBOOK_TEXT, restConfig.getCopybooks());
            putUnparsed(COPYBOOK_FILE_DEFINITION_FOLDER, restConfig.getFileDefinitionFolder());
            putUnparsed(FILE_DEFINITION_MAP_PATH, restConfig.getFileDefinitionMapPath());            
            
            putUnparsed(ENCODING, restConfig.getEncoding());
            // Numbers and booleans are stored via String.valueOf, e.g. a TTL of 3600 becomes
            // "3600", which getCopybookCacheTTLParsed turns back into 3600.
            putUnparsed(COPYBOOK_CACHE_TTL, String.valueOf(restConfig.getCacheTTL()));
            putUnparsed(CB2_XML_COLUMN_START, String.valueOf(restConfig.getColStart()));
            // The column values go to the parser config right away, so a colStart of 7 is pushed
            // as "7" without waiting for a column getter to run.
            CachingCopybookParser.getConfig().setCb2XmlColumnStartValue(String.valueOf(restConfig.getColStart()));
            putUnparsed(CB2_XML_COLUMN_END, String.valueOf(restConfig.getColEnd()));
            CachingCopybookParser.getConfig().setCb2XmlColumnEndValue(String.valueOf(restConfig.getColEnd()));
            putUnparsed(VALIDATE_FIELD_LENGTHS, String.valueOf(restConfig.isValidateFieldLengths()));
            putUnparsed(XML_ELEMENTS_TO_REQUEST_ARGS, String.valueOf(restConfig.isCreateRequestArguments()));
        }
    }

}
