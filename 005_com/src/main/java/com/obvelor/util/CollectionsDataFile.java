/*
 * Spills serialized objects into temporary random-access files so that large collections can keep
 * their contents on disk. Each object becomes XStream XML compressed with a deflater. store writes
 * those bytes into a freed block or at the end of the file and returns a marker; getArray and
 * getObject read them back; free links the block into a free list headed by the file's first long.
 * Each instance is registered in a static list, which a shutdown hook drains by destroying each
 * file. Entry wraps one value, held either as compressed bytes in memory or at a marker in a file,
 * and push and pull move it between the two.
 */
package com.obvelor.util;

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

public final class CollectionsDataFile
{
  /**
   * Shared by every instance; the static block registers the element converter and allows types
   * under the com.obvelor package tree before any object is converted.
   */
  private static final XStream XSTREAM = new XStream();

  /**
   * Open data files awaiting destruction, guarded by the class lock in create and destroy.
   */
  private static final List<CollectionsDataFile> DATA_FILES = new ArrayList<CollectionsDataFile>();

  private static final CollectionsDataFile defaultInstance;

  static
  {
    SerialBox.ElementConverter.registerConverter(XSTREAM);
    XSTREAM.allowTypesByWildcard(new String[] { "com.obvelor.**" });
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          // Each successful destroy removes its instance from the list, which is what moves this
          // loop on to the next file.
          while (DATA_FILES.size() > 0)
            DATA_FILES.get(0).destroy();
        }
      }));
    // Created after the converter setup and the hook are in place; Entry falls back to this file
    // when it is given none.
    defaultInstance = create();
  }

  public static synchronized CollectionsDataFile create()
  {
    CollectionsDataFile result = new CollectionsDataFile();

    DATA_FILES.add(result);

    return result;
  }

  private File file;

  private RandomAccessFile dataPool;

  private CollectionsDataFile()
  {
    try
    {
      this.file = File.createTempFile("lisa-huge-", ".data");
      this.file.deleteOnExit();

      this.dataPool = new RandomAccessFile(this.file, "rw");
      // Truncating to zero and then writing an 8-byte zero head leaves an empty free list, so the
      // first record starts at offset 8.
      this.dataPool.setLength(0L);
      // the first long of the file heads the list of freed blocks
      this.dataPool.writeLong(0L);
    }
    catch (IOException ioe)
    {
      String message = (this.file == null ? "Unable to create a temporary file." : "Unable to open temporary file " + this.file);

      throw new RuntimeException(message, ioe);
    }
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV", justification = "We're shutting down and don't care about the return value")
  public synchronized void destroy()
  {
    try
    {
      this.dataPool.close();
      this.file.delete();

      // Takes the list lock inside the instance lock; it is the same class lock that create holds.
      synchronized (CollectionsDataFile.class)
      {
        DATA_FILES.remove(this);
      }
    }
    catch (IOException ioe)
    {
    }
  }

  public long getFileSize()
  {
    try
    {
      return this.dataPool.length();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();

      return -1L;
    }
  }

  public Object getObject(long marker)
  {
    return fromByteArray(getArray(marker));
  }

  public byte[] getArray(long marker)
  {
    // Locking the file object keeps each seek paired with its read when several threads use the
    // same file.
    synchronized (this.dataPool)
    {
      try
      {
        this.dataPool.seek(marker);

        // The marker points at the length prefix written by store, not at the block's capacity
        // field four bytes earlier.
        int size = this.dataPool.readInt();

        byte[] result = new byte[size];

        this.dataPool.readFully(result);

        return result;
      }
      catch (Throwable th)
      {
        throw new RuntimeException("Unable to read the data at the specified location.", th);
      }
    }
  }

  public long store(Object object)
  {
    return store(toByteArray(object));
  }

  public long store(byte[] array)
  {
    synchronized (this.dataPool)
    {
      try
      {
        // Leaves the pointer just past a block's capacity int. Example: 10 bytes on a fresh file
        // get capacity 10 at offset 8, length 10 at 12 and data at 16 to 25, and 12 is returned as
        // the marker.
        findAvailablePlace(array.length);

        long result = this.dataPool.getFilePointer();

        this.dataPool.writeInt(array.length);
        this.dataPool.write(array);

        return result;
      }
      catch (Throwable th)
      {
        throw new RuntimeException("Unable to store the given data.", th);
      }
    }
  }

  // Positions the file pointer at a freed block large enough for the data,
  // or at a new block appended to the end of the file.
  private void findAvailablePlace(int required)
    throws IOException
  {
    this.dataPool.seek(0L);

    long lastPointerLocation = 0L;
    long pointer = this.dataPool.readLong();

    while (pointer > 0L)
    {
      this.dataPool.seek(pointer);

      int size = this.dataPool.readInt();
      long data = this.dataPool.getFilePointer();
      long nextBlock = this.dataPool.readLong();

      // First fit: a block has capacity plus 4 bytes after its capacity field, and the new record
      // needs required plus 4, so capacity >= required is enough.
      if (size >= required)
      {
        // Unlinks the block by pointing its predecessor, or the head at offset 0, at its
        // successor.
        this.dataPool.seek(lastPointerLocation);
        this.dataPool.writeLong(nextBlock);

        this.dataPool.seek(data);

        return;
      }

      // A freed block keeps its next pointer where its length prefix used to be, so that position
      // is where a later unlink writes.
      lastPointerLocation = data;
      pointer = nextBlock;
    }

    this.dataPool.seek(this.dataPool.length());
    this.dataPool.writeInt(required);
  }

  public void free(long marker)
  {
    synchronized (this.dataPool)
    {
      try
      {
        this.dataPool.seek(0L);

        long recordStart = marker - 4L;
        long nextRecord = this.dataPool.readLong();

        this.dataPool.seek(recordStart);

        int size = this.dataPool.readInt();

        // The link is an 8-byte long written over the length prefix and the data, which together
        // give capacity plus 4 bytes. Blocks with a capacity under 4 therefore stay off the free
        // list, and their space is not reused.
        if (size < 4)
          return;

        // Pushes the block onto the front of the list: first it points at the old head, then the
        // head points at it.
        this.dataPool.writeLong(nextRecord);

        this.dataPool.seek(0L);

        this.dataPool.writeLong(recordStart);
      }
      catch (Throwable th)
      {
        throw new RuntimeException("Unable to free the data at the specified location.", th);
      }
    }
  }

  public static byte[] toByteArray(Object object)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream dos = new DeflaterOutputStream(baos);

    XSTREAM.toXML(object, dos);
    try
    {
      // Closing finishes the deflater, so its final compressed bytes reach the buffer before they
      // are copied.
      dos.close();
    }
    catch (IOException ioe)
    {
      throw new RuntimeException("Internal error closing a working output stream.", ioe);
    }

    return baos.toByteArray();
  }

  public static Object fromByteArray(byte[] array)
  {
    ByteArrayInputStream bais = new ByteArrayInputStream(array);
    InflaterInputStream iis = new InflaterInputStream(bais);

    Object result = XSTREAM.fromXML(iis);

    try
    {
      iis.close();
    }
    catch (IOException ioe)
    {
      throw new RuntimeException("Internal error closing a working input stream.", ioe);
    }

    return result;
  }

  /**
   * Marker 0 means the value is not in the file. No record can start there, because the free-list
   * head occupies offset 0.
   */
  static final class Entry
  {
    private CollectionsDataFile dataFile;

    private long marker;

    private byte[] data;

    /**
     * Compressed length fixed at construction; push, pull and free leave it unchanged.
     */
    private int size;

    Entry(CollectionsDataFile dataFile, Object item)
    {
      this.dataFile = (dataFile == null ? CollectionsDataFile.defaultInstance : dataFile);

      this.marker = 0L;
      this.data = (item == null ? null : CollectionsDataFile.toByteArray(item));
      this.size = (this.data == null ? 0 : this.data.length);
    }

    boolean carries(Object object)
    {
      // Null matches only an entry that holds nothing, either in memory or in the file.
      if (object == null) return (marker == 0L) && (data == null);

      // Compares by equals against a fresh copy, so each call decompresses and parses the stored
      // bytes.
      return object.equals(get());
    }

    int size()
    {
      return size;
    }

    Object get()
    {
      Object result = null;

      if (this.marker == 0L)
      {
        if (this.data != null)
        {
          result = CollectionsDataFile.fromByteArray(this.data);
        }

      } else
        result = this.dataFile.getObject(this.marker);

      return result;
    }

    void push()
    {
      if ((this.marker == 0L) && (this.data != null))
      {
        this.marker = this.dataFile.store(this.data);
        this.data = null;
      }
    }

    void pull()
    {
      if (this.marker > 0L)
      {
        // Reads the bytes before freeing, because free overwrites the start of the record with the
        // free-list link.
        this.data = this.dataFile.getArray(this.marker);

        this.dataFile.free(this.marker);

        this.marker = 0L;
      }
    }

    void free()
    {
      if (this.marker > 0L)
      {
        this.dataFile.free(this.marker);

        this.marker = 0L;
      }

      this.data = null;
    }

    @Override
    protected void finalize()
    {
      free();
    }
  }

}
