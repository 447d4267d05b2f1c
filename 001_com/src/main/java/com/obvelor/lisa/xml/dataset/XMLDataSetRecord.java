package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * main container for record operations
 */
public class XMLDataSetRecord {

    /**
     * all file names begin with this text.
     */
    @NonNls
    static final String fileNamePrefix = "record-";
    /**
     * all xml file names end with this text.
     */
    @NonNls
    private static final String fileNameSuffix = ".xml";
    /**
     * parses the record number as the 1st matching group. E.g., record-99.xml
     */
    private static final Pattern fileNamePattern =
            Pattern.compile(fileNamePrefix + "(\\d+)" + '\\' + fileNameSuffix);

    /**
     * the directory path where the file resides
     */
    private String directoryPath;
    /**
     * Also the number in the file name record-<n>.xml and in the metadata keys for this record.
     */
    private int recordNumber;
    private XMLDataSetMetadata metadata;
    /**
     * the actual underlying file.
     */
    private String filePath;
    /**
     * the actual XML in the file
     */
    private String xml;
    /**
     * dirty bit
     */
    private boolean modified;
    /**
     * does this record have data?
     */
    private boolean loaded;

    /**
     * create a new record object. Normally created through XMLDataSetModel#add().
     *
     * @param directoryPath the directory path where the file resides on disk
     * @param recordNumber  the record number the file represents
     * @param metadata      the metadata of the data set
     * @see XMLDataSetModel#add()
     */
    public XMLDataSetRecord(String directoryPath, int recordNumber, XMLDataSetMetadata metadata) throws IOException {
        setDirectoryPath(directoryPath);
        setRecordNumber(recordNumber);
        setMetadata(metadata);
        String filePath = createFilePath();
        setFilePath(filePath);
    }

    String getFilePath() {
        return filePath;
    }

    private void setFilePath(String fileName) {
        this.filePath = fileName;
    }

    /**
     * Absolute path fixed at construction from the directory and record number, e.g. directory
     * "data" and record 5 give the absolute form of data/record-5.xml.
     */
    private String createFilePath() throws IOException {
        String fileName = XMLDataSetRecord.fileNamePrefix + getRecordNumber() + XMLDataSetRecord.fileNameSuffix;

        // add the directory path when opening the file:

        File file = (new File(getDirectoryPath(), fileName)).getAbsoluteFile();

        return file.getAbsolutePath();
    }

    private void maybeCreateNewFile(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetRecord.str.1", file.getAbsolutePath()));
            }
        }
        checkValid(filePath);
    }

    private static void checkValid(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.1", file.getAbsolutePath()));
        if (!file.isFile()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetRecord.str.2", file.getAbsolutePath()));
        if (!file.canRead()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetRecord.str.3", file.getAbsolutePath()));
        if (!file.canWrite()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetRecord.str.4", file.getAbsolutePath()));
    }

    String getDirectoryPath() {
        return directoryPath;
    }

    private void setDirectoryPath(String directoryPath) {
        if (directoryPath == null) {
            throw new NullPointerException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.0"));
        }
        this.directoryPath = directoryPath;
    }

    /**
     * Loads from disk on first access unless the record was marked loaded; never returns null.
     */
    public String getXML() throws IOException {
        if (!isLoaded()) { read(); }
        return StrUtil.safeString(xml);
    }

    /**
     * Stores a null-safe value and marks dirty only on a real change.
     */
    public void setXML(String xml) {
        final String newXML = StrUtil.safeString(xml);
        final String oldXML = StrUtil.safeString(this.xml);

        boolean changed = false;
        if (!newXML.equals(oldXML)) changed = true;

        this.xml = newXML;

        if (changed) setModified(true);
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    void setRecordNumber(int recordNumber) {
        // TODO: validate the record number so that it can be appended to a file name.
        if (recordNumber < -1) throw new IllegalArgumentException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetRecord.str.5"));
        this.recordNumber = recordNumber;
    }

    public String getRecordName() {
        return metadata.getRecordName(getRecordNumber());
    }

    public void setRecordName(String recordName) {
        metadata.setRecordName(getRecordNumber(), recordName);
    }

    private void setMetadata(XMLDataSetMetadata metadata) {
        if (metadata == null) {
            throw new NullPointerException("metadata");
        }
        this.metadata = metadata;
    }

    boolean isModified() {
        return modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    private boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * lazy loading: this loads the data from file and sets it internally.
     */
    void read() throws IOException {
        File file = new File(getFilePath());
        if (file.exists()) {
            // should really be a byte stream.
            setXML(IOUtils.readFully(file));
        } else {
            // A missing file counts as an empty record instead of an error.
            setXML(null);
        }
        // Cleared after setXML() because loading from disk is not a user edit.
        setModified(false);
        setLoaded(true);
    }

    /**
     * writes the data to disk.
     */
    void write() throws IOException {
        // The file is created and checked before the dirty check, so even unchanged records get an
        // empty file if none exists.
        maybeCreateNewFile(getFilePath());

        if (!isModified()) return;

        File file = new File(filePath);

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file, false);
            FileChannel fileChannel = null;

            try {
                fileChannel = fileOutputStream.getChannel();
                // Truncation also covers data left from an earlier, longer content.
                fileChannel.truncate(0);

                // The field is used directly so that no lazy read() runs against the truncated
                // file.
                if (xml != null) {
                    // Encoded with the platform file.encoding, falling back to UTF-8 only when
                    // that property is unset.
                    byte[] bytes = xml.getBytes(System.getProperty("file.encoding", "UTF-8"));
                    fileChannel.write(ByteBuffer.wrap(bytes));
                }

            } finally {
                if (fileChannel != null) fileChannel.close();
            }
        } finally {
            if (fileOutputStream != null) fileOutputStream.close();
        }

        setModified(false);
    }

    boolean delete() {
        File file = new File(filePath);
        if ( file.exists() ) {
            return file.delete();
        }
        return true;
    }

    /**
     * parse the 1st matching group. W/out regex, i'd say this is a "string hack"
     * @param fileName name of file, including suffx
     * @return number of record matching the fileName
     */
    static int parseRecordNumber(String fileName) {
        // Accepts only record-<digits>.xml exactly; anything else, or digits too large for an int,
        // gives -1.
        if (fileName == null) {
            throw new NullPointerException("fileName");
        }

        int recordNumber = -1;
        Matcher matcher = fileNamePattern.matcher(fileName);
        if (matcher.matches()) {
            try {
                recordNumber = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                // got some weird number, ignore it and return -1
            }
        }
        return recordNumber;
    }

    public String toString() {
        return "XMLDataSetRecord{" +
                "directoryPath='" + directoryPath + '\'' +
                ", recordNumber=" + recordNumber +
                ", metadata=" + metadata +
                ", filePath='" + filePath + '\'' +
                ", xml='" + xml + '\'' +
                ", modified=" + modified +
                ", loaded=" + loaded +
                '}' ;
    }

}
