package com.obvelor.lisa.xml.dataset;

import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.SerialBox;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * all the data we need in 1 convenient package! Implemented as an ordered set.
 */
public class XMLDataSetModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * the directory path where all the files are stored.
     */
    private String directoryPath;
    /**
     * this is the file that holds the metadata.
     */
    private transient XMLDataSetMetadata metadata;
    /**
     * all the files in the directory that match the pattern are made into
     * records.
     */
    private transient List<XMLDataSetRecord> recordList;
    /**
     * the record number given to the next added record.
     */
    private transient int nextRecordNumber = 1;
    /**
     * list of records that have been deleted but have not been removed from
     * disk.
     */
    private transient List<XMLDataSetRecord> deletedRecordList;
    /**
     * dirty bit
     */
    private transient boolean modified;

    /**
     * serialize through a SerialBox
     */
    private Object writeReplace() {
        // Only directoryPath is serialized; every other field is transient and rebuilt by
        // readResolve().
        return new SerialBox(this);
    }

    /**
     * always need a directory to operate on
     *
     * @param directoryPath directory to operate on
     */
    public XMLDataSetModel(String directoryPath) throws IOException {
        // The metadata and record list start empty; read() must be called to load what is already
        // on disk.
        setDirectoryPath(directoryPath);
        metadata = new XMLDataSetMetadata(getDirectoryPath());
        recordList = new ArrayList<XMLDataSetRecord>();
        deletedRecordList = new ArrayList<XMLDataSetRecord>();
    }

    /**
     * re-creates the transient state after deserialization.
     * @throws IOException file error while doing this.
     */
    private Object readResolve() throws IOException {
        // After deserialization the lists are empty again and nextRecordNumber is 0, because field
        // initializers do not run; read() resets the lists but only raises the counter when
        // records exist.
        maybeCreateDirectory();
        metadata = new XMLDataSetMetadata(getDirectoryPath());
        recordList = new ArrayList<XMLDataSetRecord>();
        deletedRecordList = new ArrayList<XMLDataSetRecord>();
        return this;
    }

    private void maybeCreateDirectory() throws IOException {
        File directory = new File(getDirectoryPath());
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.0", directory.getAbsolutePath()));
            }
        }
        // Runs even after a successful mkdirs() so that a path that exists but is not a readable,
        // writable directory fails here.
        checkValid(getDirectoryPath());
    }

    private static void checkValid(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.exists()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.1", directory.getAbsolutePath()));
        if (!directory.isDirectory()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.2", directory.getAbsolutePath()));
        if (!directory.canRead()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.3", directory.getAbsolutePath()));
        if (!directory.canWrite()) throw new RuntimeException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.4", directory.getAbsolutePath()));
    }

    public XMLDataSetRecord add() throws IOException {
        return add(size());
    }

    public XMLDataSetRecord add(int index) throws IOException {
        // Record numbers are never reused in a session, so a new record cannot take over the file
        // of one removed but not yet deleted.
        int recordNumber = nextRecordNumber++;
        XMLDataSetRecord record = new XMLDataSetRecord(getDirectoryPath(), recordNumber, metadata);
        // Marked loaded so getXML() does not read a file that does not exist yet; marked modified
        // so write() creates it.
        record.setLoaded(true);
        record.setModified(true);
        recordList.add(index, record);
        updateMetadataIndices();
        return record;
    }

    /**
     * The file stays on disk until write() or delete(); the record moves to deletedRecordList and
     * the dirty state stays set until then.
     */
    public XMLDataSetRecord remove(int index) throws IOException {
        XMLDataSetRecord record = recordList.get(index);
        recordList.remove(index);
        deletedRecordList.add(record);
        updateMetadataIndices();
        // Indices are rebuilt before the name is cleared; both changes stay in memory until
        // write().
        metadata.clearRecordName(record.getRecordNumber());
        return record;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    private void updateMetadataIndices() {
        SortedMap<Integer, Integer> recordNumberToIndexMap = new TreeMap<Integer, Integer>();
        for (int i = 0; i < recordList.size(); i++) {
            XMLDataSetRecord record = recordList.get(i);
            recordNumberToIndexMap.put(record.getRecordNumber(), i);
        }
        metadata.updateIndices(recordNumberToIndexMap);
    }

    public XMLDataSetRecord get(int index) {
        return recordList.get(index);
    }

    public int size() {
        return recordList.size();
    }

    /**
     * load the existing data from disk.
     */
    public void read() throws IOException {
        // always create if it's not here, even on read
        maybeCreateDirectory();

        recordList.clear();
        deletedRecordList.clear();
        metadata.read();

        File dir = new File(getDirectoryPath());
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return (name != null) && name.endsWith(".xml");
            }
        });
        SortedMap<Integer, XMLDataSetRecord> sortedRecordMap = new TreeMap<Integer, XMLDataSetRecord>();
        // Records are ordered by their stored index, or by record number when none is stored. Two
        // records mapping to the same key keep only the last one seen.
        for (File file : files) {
            // Files whose names are not record-<digits>.xml give -1 and are ignored.
            int recordNumber = XMLDataSetRecord.parseRecordNumber(file.getName());
            if (recordNumber > -1) {
                XMLDataSetRecord record = new XMLDataSetRecord(getDirectoryPath(), recordNumber, metadata);
                int index = metadata.getIndex(recordNumber);
                // Falling back to the record number can collide with another record's stored
                // index.
                if (index == -1) index = recordNumber;
                sortedRecordMap.put(index, record);
            }
        }

        // set up the list - takes any missing offsets into account.
        recordList.addAll(sortedRecordMap.values());

        // the next record number is one past the largest one on disk
        if (!sortedRecordMap.isEmpty()) {
            for (XMLDataSetRecord record : sortedRecordMap.values()) {
                // E.g. files record-2.xml and record-9.xml give nextRecordNumber 10.
                nextRecordNumber = Math.max(nextRecordNumber, record.getRecordNumber() + 1);
            }
        }

        // rewrite the indices so they match the list order
        updateMetadataIndices();

        setModified(false);
    }

    /**
     * store all the data to disk.
     */
    public void write() throws IOException {
        // always create if it's not here
        maybeCreateDirectory();

        // Metadata is written first, then pending deletions, then each record, which writes only
        // when modified.
        metadata.write();

        for (XMLDataSetRecord record : deletedRecordList) {
            // A failed deletion stops the write; records already deleted are not added back to the
            // list.
            if (!record.delete()) throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.6", record));
        }
        deletedRecordList.clear();

        for (XMLDataSetRecord record : recordList) {
            record.write();
        }

        setModified(false);
    }

    /**
     * deletes all record files, the metadata file and the directory from disk.
     */
    public void delete() throws IOException {
        // Deletes pending removals first, then live records, then the metadata file, then the
        // directory, which must be empty for File.delete() to succeed.
        for (XMLDataSetRecord record : deletedRecordList) {
            if (!record.delete()) throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.6", record));
        }
        deletedRecordList.clear();

        for (XMLDataSetRecord record : recordList) {
            if (!record.delete()) throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.6", record));
        }
        recordList.clear();

        if (!metadata.delete()) throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.7", metadata));

        File directory = new File(getDirectoryPath());
        if ( directory.exists()) {
            if (!directory.delete()) throw new IOException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSetModel.str.8", directory));
        }
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    private void setDirectoryPath(String directoryPath) {
        if (directoryPath == null) {
            throw new NullPointerException(ModuleXML.resources.get("autogen.xml.dataset.XMLDataSet.str.0"));
        }
        this.directoryPath = directoryPath;
    }

    /**
     * The data set counts as dirty when it is flagged, when the metadata or any record is, or when
     * deletions are still pending.
     */
    public boolean isModified() {
        if (modified) return true;
        if (metadata.isModified()) return true;
        for (XMLDataSetRecord record : recordList) {
            if (record.isModified()) return true;
        }
        if (!deletedRecordList.isEmpty()) return true;
        return false;
    }

    private void setModified(boolean modified) {
        this.modified = modified;
    }

}
