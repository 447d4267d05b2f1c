package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Class to hold objects in a temp backing file to help with collection
 * storage.
 * 
 */
public final class CollectionsDataFile {

    /**
     * Serializer for stored objects; its output is deflate-compressed.
     */
    private final static XStream _xstream = new XStream();

    // this will be used by default, one can create others
    private static final CollectionsDataFile defaultInstance;

    // this is the class responsible for the interaction with the backing
    // data file with our managed collections.  We are saving off references
    // to the instances of them so that we can clean them up on a graceful
    // exit (or at least the ones that are still referenced and do careful
    // tracking)
    private static final List<CollectionsDataFile> DATA_FILES;

    /**
     * Registers a shutdown hook that destroys all remaining data files.
     */
    static {
        // Assigned before create() runs below, because create adds every new instance to this
        // list.
        DATA_FILES = new ArrayList<CollectionsDataFile>();

        SerialBox.ElementConverter.registerConverter(_xstream);
        // Each destroy removes its file from DATA_FILES, so the loop ends once all are gone; if
        // close throws, the entry stays and this loop does not end.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                while (DATA_FILES.size() > 0)
                    DATA_FILES.get(0).destroy();
            }
        }));

        // Must come last in the static block, since create needs DATA_FILES and the serializer set
        // up first.
        defaultInstance = create();
    }

    /**
     * Create a new backing data file for collections. This should be recorded
     * and a shutdown hook set up to remove it on a soft exit. Try to use the
     * default instance if possible.
     */
    public static synchronized CollectionsDataFile create() {
        CollectionsDataFile result = new CollectionsDataFile();

        DATA_FILES.add(result);

        return result;
    }

    /**
     * Constructs a class handler for the data file that acts as a backing store
     * to the collections.
     */
    private CollectionsDataFile() {
        try {
            _file = File.createTempFile("lisa-huge-", ".data");
            _file.deleteOnExit();
            _dataPool = new RandomAccessFile(_file, "rw");
            // Offset 0 holds the head of the free list as a long; 0 means empty, which is why no
            // real block starts at 0.
            _dataPool.setLength(0); // ensure it is lean and clean like the
                                    // parsley
            _dataPool.writeLong(0); // last pointer is a long to (0L) which is
                                    // null
        } catch (IOException ioe) {
            throw new RuntimeException(_file == null ?
                ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.3") :
                ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.4", _file), ioe);
        }
    }

    /**
     * Shutdown. Finds and removes data file.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV", justification = "We're shutting down and don't care about the return value")
    synchronized public void destroy() {
        try {
            _dataPool.close();
            _file.delete();
            synchronized (CollectionsDataFile.class) {
                DATA_FILES.remove(this);
            }
        } catch (IOException ioe) {
            // passive
        }
    }

    /**
     * Get the current size of the file (readonly).
     */
    public long getFileSize() {
        try {
            return _dataPool.length();
        } catch (IOException ioe) {
            ioe.printStackTrace(); // just this once
            return -1;
        }
    }

    /**
     * Retrieves an object by its stream marker.
     */
    public Object getObject(long marker) {
        return fromByteArray(getArray(marker));
    }

    /**
     * Retrieves an array of bytes by its stream marker. The array is
     * freshly created
     */
    public byte[] getArray(long marker) {
        // Seek and read must stay atomic because every caller shares one file pointer.
        synchronized (_dataPool) { // only allow one seek
            try {
                // A marker points at the 4-byte length prefix, and the payload follows it.
                _dataPool.seek(marker);
                int size = _dataPool.readInt();
                byte[] result = new byte[size];

                _dataPool.readFully(result); // just get the bytes
                return result;
            } catch (Throwable th) {
                throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.5"), th);
            }
        }
    }

    /**
     * Store a new object, return the marker.
     */
    public long store(Object object) {
        return store(toByteArray(object));
    }

    /**
     * Store a new byte array, return the marker.
     */
    public long store(byte[] array) {
        synchronized (_dataPool) { // only allow one seek
            try {
                // Leaves the file pointer on a length prefix that the following writeInt
                // overwrites with the exact array length.
                findAvailablePlace(array.length);

                long result = _dataPool.getFilePointer();

                _dataPool.writeInt(array.length); // store the encoded
                                                  // array
                _dataPool.write(array); // with the size before
                return result;
            } catch (Throwable th) {
                throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.6"), th);
            }
        }
    }

    /**
     * Find an available place, basically a large enough hole or else add it to
     * the end of the stream.
     */
    private void findAvailablePlace(int required) throws IOException {

        // Each free block holds its size at the marker and the next free marker right after,
        // forming a singly linked list that starts at offset 0.
        _dataPool.seek(0);

        // link is the location of the pointer that refers to the current hole
        long fp = 0, pfp = 0, link = 0;

        for (pfp = _dataPool.readLong(); pfp > 0; pfp = fp) {
            _dataPool.seek(pfp);

            int size = _dataPool.readInt();
            long data = _dataPool.getFilePointer();

            fp = _dataPool.readLong();

            // First fit: the first large enough hole is reused whole, and its unused tail stays
            // lost until the block is freed again.
            if (size >= required) {
                // unlink the hole from the free list
                _dataPool.seek(link);
                _dataPool.writeLong(fp);

                _dataPool.seek(data);

                return; // found it! data pointer is set right before the data
            }

            // The next-pointer lives at data, immediately after the size field, so that is where a
            // later unlink must write.
            link = data;
        }

        // hmm, place what we need ONLY at end, just CTRL-END and write size
        _dataPool.seek(_dataPool.length());
        _dataPool.writeInt(required); // write its size and
        // leave the data pointer right
        // at the data for writing
    }

    /**
     * Release the object at stream marker's storage so it can be reused later.
     */
    public void free(long marker) {
        synchronized (_dataPool) { // only allow one seek
            try {
                _dataPool.seek(0);

                // The caller's marker here is taken as the payload start, so stepping back 4 bytes
                // reaches the size prefix.
                long memory = marker - 4;
                long npointer = _dataPool.readLong();

                _dataPool.seek(memory);

                int size = _dataPool.readInt();

                // we need the block to contain a long to write it!!
                if (size >= 4) {
                    _dataPool.writeLong(npointer);
                    _dataPool.seek(0);
                    _dataPool.writeLong(memory);
                }
            } catch (Throwable th) {
                throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.7"), th);
            }
        }
    }

    /**
     * Static method to do backing file conversion. Feel free to send your
     * objects through it.
     */

    public static byte[] toByteArray(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(baos);

        _xstream.toXML(object, dos);

        try {
            dos.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.8"), ioe);
        }

        return baos.toByteArray();
    }

    /**
     * Static method to do backing file conversion. Feel free to send your
     * objects through it.
     */
    public static Object fromByteArray(byte[] array) {
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        InflaterInputStream iis = new InflaterInputStream(bais);
        Object result = _xstream.fromXML(iis);

        try {
            iis.close();
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.CollectionsDataFile.str.9"), ioe);
        }

        return result;
    }

    /*
     * Inner classes.
     */

    /**
     * Internal entry class that caches objects in an optimized place so that we
     * don't have to load and dump them constantly.
     */
    final static class Entry {

        /**
         * Constructor.
         */
        Entry(CollectionsDataFile dataFile, Object item) {
            // A null data file falls back to the shared default instance.
            _backingFile = (dataFile == null) ? defaultInstance : dataFile;
            _sfp = 0;
            // Stored already serialized, so size() stays fixed as the encoded length whether the
            // data is in memory or in the file.
            _data = (item == null) ? null : toByteArray(item);
            _size = (_data == null) ? 0 : _data.length;
        }

        /**
         * Helper method to not have to weak reference or pull it constantly.
         */
        boolean carries(Object check) {
            // _sfp of 0 means the bytes are in memory; null matches only an entry with neither
            // memory bytes nor a file marker.
            return check == null ? _sfp == 0 && _data == null : check.equals(get());
        }

        /**
         * Size of the object encoded as byte array.
         */
        int size() {
            return _size;
        }

        /**
         * Retrieve back the carried object.
         */
        Object get() {
            Object result = null;

            if (_sfp == 0)
                result = (_data == null) ? null : fromByteArray(_data);
            else
                result = _backingFile.getObject(_sfp);

            return result;
        }

        /**
         * Backup the object we carry to the backing file.
         */
        void push() {
            if (_sfp == 0 && _data != null) {
                _sfp = _backingFile.store(_data);
                _data = null;
            }
        }

        /**
         * Nope, get it right back out.
         */
        void pull() {
            // The block is released as soon as it is read back, so the marker must never be used
            // again after this.
            if (_sfp > 0) {
                _data = _backingFile.getArray(_sfp);
                _backingFile.free(_sfp);
                _sfp = 0;
            }
        }

        /**
         * Free the stored object, don't expect to get it back anymore.
         */
        void free() {
            if (_sfp > 0)
                _backingFile.free(_sfp);

            _sfp = 0;
            _data = null;
        }

        @Override
        protected void finalize() {
            free();
        }

        /**
         * The final managed object.
         */
        private CollectionsDataFile _backingFile;
        private long _sfp;
        private byte[] _data;
        private int _size;
    }

    /**
     * The file we use as the datapool.
     */
    private File _file;

    /**
     * The data pool that hold our streams.
     */
    private RandomAccessFile _dataPool;
}
