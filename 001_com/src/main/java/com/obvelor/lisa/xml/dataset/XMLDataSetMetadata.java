/*
 * Keeps, in one properties file inside a given directory, two kinds of entries per record: a
 * display name under "record-N.recordName" and a list position under "record-N.index". Entries
 * live in memory. read() replaces them from disk, and write() stores them back; both clear the
 * modified flag that setRecordName, clearRecordName and updateIndices raise. updateIndices
 * rewrites every index entry at once from a record-number-to-position map. getCurrentIndices
 * rebuilds that map by parsing record numbers out of the existing keys.
 */
package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Façade for a {@link Properties} file. This file holds metadata about the set of records in the data set.
 */
class XMLDataSetMetadata {

    /**
     * Resolved against directoryPath by read, write and delete, so each directory holds one
     * metadata file.
     */
    @NonNls
    static final String fileName = ".xml-dataset-metadata.properties";
    @NonNls
    private static final String recordNamePropertyKeySuffix = ".recordName";
    /**
     * index of the record in the list that is presented to the end user.
     */
    @NonNls
    private static final String indexPropertyKeySuffix = ".index";
    /**
     * all record names begin with this.
     */
    @NonNls
    static final String recordNamePrefix = "record-";
    /**
     * parses the record number as the 1st matching group. E.g., record-99.index
     */
    private static final Pattern recordNamePattern = Pattern.compile(recordNamePrefix + "(\\d+)" + '\\' + "..*");

    // the directory path where this metadata file lives
    private String directoryPath;
    /**
     * the properties file that is our metadata.
     */
    private transient Properties properties;
    /**
     * Not reset by delete(); only read() and write() clear it.
     */
    private transient boolean modified;

    XMLDataSetMetadata(String directoryPath) throws IOException {
        setDirectoryPath(directoryPath);
        properties = new Properties();
    }

    /**
     * A missing name comes back as the safe string rather than null.
     */
    String getRecordName(int recordNumber) {
        return StrUtil.safeString(properties.getProperty(getRecordNamePropertyKey(recordNumber)));
    }

    void setRecordName(int recordNumber, String recordName) {
        String oldRecordName = getRecordName(recordNumber);
        String newRecordName = StrUtil.safeString(recordName);

        // Both sides go through safeString, so passing null or empty when no name is stored counts
        // as unchanged and leaves the flag alone.
        boolean changed = false;
        if (!oldRecordName.equals(newRecordName)) changed = true;

        if (changed) {
            properties.setProperty(getRecordNamePropertyKey(recordNumber), recordName);
            setModified(true);
        }
    }

    /**
     * Marks the metadata modified even when no name was stored for this record.
     */
    void clearRecordName(int recordNumber) {
        properties.remove(getRecordNamePropertyKey(recordNumber));
        setModified(true);
    }

    /**
     * generate the properties key for this record name
     */
    private String getRecordNamePropertyKey(int recordNumber) {
        return recordNamePrefix + recordNumber + recordNamePropertyKeySuffix;
    }

    /**
     * index is the index we put in the list that is presented to the end user.
     */
    int getIndex(int recordNumber) {
        String indexPropertyKey = getIndexPropertyKey(recordNumber);
        String indexAsString = properties.getProperty(indexPropertyKey);
        // Returns -1 when the key is absent or empty, and also when the text is not an int, such
        // as "abc" or a value past the int range.
        if (StrUtil.isEmpty(indexAsString)) return -1;

        int index = -1;
        try {
            index = Integer.parseInt(indexAsString);
        } catch (NumberFormatException e) {
            // got some weird number, ignore it and return -1
        }
        return index;
    }

    private void setIndex(int recordNumber, int index) {
        properties.setProperty(getIndexPropertyKey(recordNumber), String.valueOf(index));
    }

    /**
     * The order of the returned keys is unspecified, so callers must not rely on it.
     */
    private List<String> getIndexPropertyKeys() {
        Set<String> set = new HashSet<String>();

        Enumeration propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            final String propertyName = StrUtil.safeString((String) propertyNames.nextElement());
            // Any key ending in ".index" is collected, including ones whose record number later
            // fails to parse.
            if (propertyName.endsWith(indexPropertyKeySuffix)) set.add(propertyName);
        }

        return new ArrayList<String>(set);
    }

    private SortedMap<Integer, Integer> getCurrentIndices() {
        List<String> indexPropertyKeys = getIndexPropertyKeys();
        SortedMap<Integer, Integer> recordNumberToIndexMap = new TreeMap<Integer, Integer>();
        for (String indexPropertyKey : indexPropertyKeys) {
            int recordNumber = parseRecordNumber(indexPropertyKey);
            // Keys such as "record-x.index" parse to -1 and are dropped from the map.
            if (recordNumber > -1) {
                recordNumberToIndexMap.put(recordNumber, getIndex(recordNumber));
            }
        }
        return recordNumberToIndexMap;
    }

    void updateIndices(SortedMap<Integer, Integer> recordNumberToIndexMap) {
        // The old map must be taken before clearIndices runs, or the comparison below would always
        // see an empty map.
        final SortedMap<Integer, Integer> lastMap = getCurrentIndices();
        // Removing every index key first means records absent from the new map lose their stale
        // positions.
        clearIndices();
        for (Map.Entry<Integer, Integer> entry : recordNumberToIndexMap.entrySet()) {
            setIndex(entry.getKey(), entry.getValue());
        }
        // Order-sensitive example: old {3→0, 5→1} and new {3→1, 5→0} differ, so the flag is set.
        // An identical map leaves it untouched but does not clear it.
        if (!recordNumberToIndexMap.equals(lastMap)) setModified(true);
    }

    private void clearIndices() {
        List<String> propertyNames = getIndexPropertyKeys();
        for (String propertyName : propertyNames) properties.remove(propertyName);
    }

    /**
     * generate the properties key for this record index
     */
    private String getIndexPropertyKey(int recordNumber) {
        return recordNamePrefix + recordNumber + indexPropertyKeySuffix;
    }

    /**
     * parse the 1st matching group.
     */
    static int parseRecordNumber(String propertyKey) {
        if (propertyKey == null) {
            throw new NullPointerException("propertyKey");
        }

        // "record-12.index" yields 12. "record-.index", "other-1.index" and a digit run too large
        // for an int all yield -1.
        int recordNumber = -1;
        Matcher matcher = recordNamePattern.matcher(propertyKey);
        if (matcher.matches()) {
            try {
                recordNumber = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // got some weird number, ignore it and return -1
            }
        }
        return recordNumber;
    }

    void read() throws IOException {
        // Cleared before the existence check, so a missing file leaves the metadata empty rather
        // than stale.
        properties.clear();
        File file = new File(directoryPath, fileName);
        if (file.exists()) {
            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(file);
                properties.clear();
                properties.load(fileInputStream);
            } finally {
                if (fileInputStream != null) fileInputStream.close();
            }
        }
        // Freshly loaded state counts as unchanged, even when no file existed.
        setModified(false);
    }

    void write() throws IOException {
        File file = new File(directoryPath, fileName);

        FileOutputStream fileOutputStream = null;

        try {
            // Opened without append, so the previous file contents are replaced entirely.
            fileOutputStream = new FileOutputStream(file, false);

            // no header comment, so pass null
            properties.store(fileOutputStream, null);
        } finally {
            if (fileOutputStream != null) fileOutputStream.close();
        }

        setModified(false);
    }

    /**
     * Returns true when there was no file to remove; the in-memory entries are dropped either way.
     */
    boolean delete() {
        properties.clear();
        File file = new File(directoryPath, fileName);
        if ( file.exists() )  {
            return file.delete();
        }
        return true;
    }

    String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * A null path is rejected here, so the File lookups in read, write and delete always have a
     * parent.
     */
    void setDirectoryPath(String directoryPath) {
        if (directoryPath == null) {
            throw new NullPointerException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.0"));
        }
        this.directoryPath = directoryPath;
    }

    boolean isModified() {
        return modified;
    }

    private void setModified(boolean modified) {
        this.modified = modified;
    }

    public String toString() {
        return ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetMetadata.str.6", directoryPath, properties, modified);
    }
}
