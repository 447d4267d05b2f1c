package com.obvelor.lisa.vse.stateful.protocol;

import com.google.common.base.Preconditions;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.recording.TransportProtocolRegistry;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.FileHelper;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one MapDB file holding compressed transactions keyed by transaction id; the DB handle and
 * the lock guarding it are shared through dbMap and lockMap by absolute path.
 */
public final class TransactionStore implements AutoCloseable {
  private final static Logger log = LoggerFactory.getLogger(TransactionStore.class);
  private static final Logger VSE_RECORDER = LoggerFactory.getLogger("VSE_RECORDER");

  public static final String TRANSACTION_STORE_FILE_EXTENSION = ".vts";
  static final String DEFAULT_FILENAME = "vse_txns" + TRANSACTION_STORE_FILE_EXTENSION;

  public static class Factory {
    private Factory() {
    }

    /**
     * Creates a new transaction store in a managed temporary directory/file and deletes the file on exit.
     */
    public static TransactionStore createTemporaryStore() {
      TransactionStore temporaryStore = new TransactionStore();
      return temporaryStore;
    }

    /**
     * Passing a directory is refused; a missing path is passed through and a new DB file is
     * created at that path.
     */
    public static TransactionStore getExistingStore(File existingStore) {
      if (existingStore.isDirectory()) {
        throw new IllegalArgumentException("Must provide a file");
      }

      TransactionStore transactionStore = new TransactionStore(existingStore, null);
      return transactionStore;
    }

    /**
     * The store is named DEFAULT_FILENAME and is cleared on open, so an existing default store in
     * the directory is emptied.
     */
    public static TransactionStore createNewStore(File storeDirectory) {
      if (!storeDirectory.isDirectory()) {
        throw new IllegalArgumentException("Must provide a directory");
      }

      TransactionStore transactionStore = new TransactionStore(storeDirectory, null);
      return transactionStore;
    }

    /**
     * A name without an extension gets ".vts" added; an existing file with that name is opened
     * without clearing, a missing one is created empty.
     */
    public static TransactionStore createOrGetStore(File storeDirectory, String storeName) {
      if (!storeDirectory.isDirectory()) {
        throw new IllegalArgumentException("Must provide a directory");
      }

      TransactionStore transactionStore = new TransactionStore(storeDirectory, storeName);
      return transactionStore;
    }
  }

  // Share the DB among all instances.
  private static Map<String, DB> dbMap = new ConcurrentHashMap<String, DB>();
  // Share the lock as well, so one store cannot close the DB under another store's operation.
  private static Map<String, Lock> lockMap = new ConcurrentHashMap<String, Lock>();
  /**
   * Keys both the shared dbMap entry (absolute path) and reopening after close; it is never null
   * once construction succeeds.
   */
  private File file;

  private Map<Long, byte[]> txnMap;
  private DB txnDb;
  private Lock lock;
  /**
   * False for temporary stores; destroy() only deletes the file when this is false, and a reopened
   * DB is not cached in dbMap.
   */
  private boolean keepTransactionStore = true;

  /**
   * Creates a temporary transaction store that is deleted on exit.
   * 
   */
  private TransactionStore() {
    this(null, null);
    // Runs after the file is chosen, because deleteOnExit() reads this.file.
    deleteOnExit();
  }

  /**
   *
   * @param tStoreFile
   *          either a File for the full path to the transaction store, or a
   *          directory in which the transaction store should be created. If
   *          passed a directory, pass a null tStoreName to ensure a new tStore
   *          file is created.
   * @param tStoreName
   *          the name of the transaction store if tStoreFile is a directory.
   *          Pass null to ensure a new tStore is created.
   */
  private TransactionStore(File tStoreFile, String tStoreName) {
    log.debug("(TransactionStore:ctor) tStoreFile: {}", tStoreFile == null ? "null" : tStoreFile.getAbsolutePath());

    try {
      if (tStoreFile == null) {
        // Create directory and file sources
        Path lisaTmp = Environment.getTempDir().toPath();

        // Each temporary store gets its own sub-directory (txnstore/uuid)
        Path tStoreDir = lisaTmp.resolve("txnstore").resolve(UUID.randomUUID().toString());
        Files.createDirectories(tStoreDir);
        tStoreFile = tStoreDir.toFile();
        log.debug("(TransactionStore:ctor) Since the given tStoreFile was null, we initialized it to the directory {}",
            tStoreFile.getAbsolutePath());
      }

      // A directory means "create a store file inside it"; anything else is treated as the store
      // file itself.
      boolean createTStore = tStoreFile.isDirectory();
      boolean resetFile = false;
      if (createTStore) {
        String tStoreDir = tStoreFile.getAbsolutePath();
        String name = TransactionStore.DEFAULT_FILENAME;
        if (StrUtil.isNotEmpty(tStoreName)) {
          if (StrUtil.isEmpty(FileHelper.getFileExtension(tStoreName))) {
            name = tStoreName + TransactionStore.TRANSACTION_STORE_FILE_EXTENSION;
          } else {
            name = tStoreName;
          }
        }

        this.file = new File(tStoreDir, name);
        // If we're passed an existing tStore name, then we don't need to reset it.
        resetFile = StrUtil.isEmpty(tStoreName) || !file.exists();
      } else {
        this.file = tStoreFile;
      }
      log.debug("(TransactionStore:ctor) data file: {}", file.getAbsolutePath());
      this.lock = lockMap.computeIfAbsent(file.getAbsolutePath(), key -> new ReentrantLock());
      this.lock.lock();
      try {
        this.txnDb = openDB(this.file);
        if (resetFile) {
          // The DB must be open before reset(), because reset() goes through doMapAction and would
          // otherwise reopen it and close it again.
          reset();
        }

        this.txnMap = txnDb.treeMap("txnMap");
      } finally {
        this.lock.unlock();
      }
    } catch (Exception ioe) {
      log.error(ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.2"), ioe);
      throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.2"),
          ioe);
    }
  }

  public void deleteOnExit() {
    log.debug("Marking the transaction store for delete.");
    this.keepTransactionStore = false;
    // Drops the shared handle so later opens of this path do not reuse a DB belonging to a file
    // that is about to go away.
    dbMap.remove(file.getAbsolutePath());
    this.file.deleteOnExit();
  }

  public static File findDefaultTxnStoreInDir(File directory) {
    Preconditions.checkArgument(directory.isDirectory(), "Must provide a directory to search.");
    // listFiles() returns null when the path cannot be listed, not when the directory is empty; an
    // empty directory falls through to the "couldn't find" path.
    File[] contents = directory.listFiles();
    if (contents != null) {
      for (File f : contents) {
        // Matching ignores case, so "VSE_TXNS.VTS" is also accepted.
        if (f.getName().equalsIgnoreCase(DEFAULT_FILENAME)) {
          return f;
        }
      }
    } else {
      log.error("Directory we were asked to search ({}) for a VTS is empty.", directory);
      return null;
    }

    log.debug("Couldn't find a {} file in {}", DEFAULT_FILENAME, directory);
    return null;
  }

  /**
   * Called only under the path's shared lock, so two threads opening the same path cannot both
   * create a DB and lose one of them in dbMap.
   */
  private static DB openDB(File file) {
    DB txnDb = null;

    String dbKey = file.getAbsolutePath();

    // If the map does not contain the database for this key, then create one.
    if (!dbMap.containsKey(dbKey)) {
      txnDb = DBMaker.fileDB(file).closeOnJvmShutdown().fileChannelEnable().make();
    } else {
      txnDb = dbMap.get(dbKey);
      if (txnDb.isClosed()) {
        // A cached handle that has been closed is replaced by a fresh one for the same file.
        txnDb = DBMaker.fileDB(file).closeOnJvmShutdown().fileChannelEnable().make();
      }
    }
    dbMap.put(dbKey, txnDb);
    return txnDb;
  }

  /**
   * Get the transaction list for all transactions in this tStore.
   * 
   * @param tStoreFile
   *          The location of the tStore
   * @param recordingDetails
   *          The VSE recording information that will be used to reconstruct the
   *          vst datahandlers
   * @param applyDPH
   *          If data has been recorded using datahandlers, then data will not
   *          be accurate unless the datahandlers are applied. If you do not
   *          want the datahandlers to be applied, then set this to false
   * @return A List of the VirtualService Transaction that exist in the given
   *         tStoreFile
   */
  public static synchronized List<Transaction> getTransactionList(File tStoreFile,
      VSRecordingDetails recordingDetails,
      boolean applyDPH) {

    Preconditions.checkArgument(tStoreFile.isFile(), "Must provide a transaction store file as the first argument.");
    // The store is closed on return, which commits and closes the shared DB for this path; other
    // instances on that file reopen it lazily through doMapAction.
    try (TransactionStore store = new TransactionStore(tStoreFile, null)) {
      return store.getAllTransactions(recordingDetails, applyDPH, null);
    }
  }

  /**
   * Get the transaction list for all transactions in this tStore.
   * 
   * @param tStoreFile
   *          The location of the tStore
   * @param recordingDetails
   *          The VSE recording information that will be used to reconstruct the
   *          vst datahandlers
   * @param applyDPH
   *          If data has been recorded using datahandlers, then data will not
   *          be accurate unless the datahandlers are applied. If you do not
   *          want the datahandlers to be applied, then set this to false
   * @param project
   *          The Project to provide context for the TestExec
   * @param offsetNullable
   *          The offset in the TransactionStore at which to begin adding
   * @param limitNullable
   *          The max number of transactions to add
   * @return A List of the VirtualService Transaction that exist in the given
   *         tStoreFile
   */
  public static synchronized List<Transaction> getTransactionList(File tStoreFile,
      VSRecordingDetails recordingDetails,
      boolean applyDPH,
      Project project,
      Integer offsetNullable,
      Integer limitNullable) {

    Preconditions.checkArgument(tStoreFile.isFile(), "Must provide a transaction store file as the first argument.");
    try (TransactionStore store = new TransactionStore(tStoreFile, null)) {
      return store.getAllTransactions(recordingDetails, applyDPH, project, offsetNullable, limitNullable);
    }
  }

  /**
   * Same thing as {@link #getTransactionList(File, VSRecordingDetails, boolean)}
   * except that it returns a single transaction fetched by ID.
   *
   * @param tStoreFile
   *          The location of the tStore
   * @param transId
   *          The ID of the transaction to fetch
   * @param recordingDetails
   *          The VSE recording information used to reconstruct the datahandlers
   * @param applyDPH
   *          Whether the recorded datahandlers are applied
   * @param project
   *          The Project to provide context for the TestExec
   * @return A single VirtualService Transaction that exist in the given
   *         tStoreFile
   */
  public static synchronized Transaction getTransaction(File tStoreFile, int transId,
      VSRecordingDetails recordingDetails,
      boolean applyDPH, Project project) {

    Preconditions.checkArgument(tStoreFile.isFile(), "Must provide a transaction store file as the first argument.");

    log.debug("(getTransaction) tStoreFile: {}", tStoreFile.getAbsolutePath());
    log.debug("(getTransaction) transId:   {}", transId);
    log.debug("(getTransaction) applyDPH:  {}", applyDPH);
    try (TransactionStore store = new TransactionStore(tStoreFile, null)) {
      // The int id is widened to long because map keys are Long; a key given as Integer would
      // never match.
      byte[] compressedTxn = store.doMapAction(() -> store.txnMap.get((long) transId));
      if (compressedTxn == null) {
        return null;
      }
      try {
        Transaction txn = TransactionIOHelper.decompressTransaction(compressedTxn);
        if (applyDPH) {
          TransportProtocol transportProtocol = getTransportProtocol(tStoreFile, recordingDetails);
          Marker marker = new Marker(store, txn);
          // Without a project a default TestExec is used, so data handlers run without project
          // properties.
          TestExec testExec = project == null ? ProjectUtils.createTestExec() : ProjectUtils.createTestExec(project);
          return marker.getTransaction(testExec, transportProtocol, null);
        }

        return txn;
      } catch (IOException ioe) {
        throw new RuntimeException(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.3", tStoreFile.getName()), ioe);
      }
    }
  }

  private static TransportProtocol getTransportProtocol(File tStoreFile, VSRecordingDetails recordingDetails) {
    TransportProtocolConfig tpConfig = recordingDetails.getTransportProtocol();
    TransportProtocol transportProtocol = Protocol.loadTransportProtocol(
        TransportProtocolRegistry.getTPTypeFromTPName(tpConfig.getProtocolId()), tStoreFile);

    if (recordingDetails.getRequestDPH() != null) {
      for (DataProtocolConfig dpConfig : recordingDetails.getRequestDPH()) {
        // A data protocol with no config is still added unconfigured; only population of the
        // config is skipped.
        DataProtocol dp = ProtocolInfo.getProtocolInfoByProtocolName(dpConfig.getName()).createDataProtocol();
        if (dp != null && dp.getConfig() != null) {
          dp.getConfig().populateConfiguration(dpConfig);
        }
        transportProtocol.addDataProtocol(dp, true);
      }
    }

    if (recordingDetails.getResponseDPH() != null) {
      for (DataProtocolConfig dpConfig : recordingDetails.getResponseDPH()) {
        DataProtocol dp = ProtocolInfo.getProtocolInfoByProtocolName(dpConfig.getName()).createDataProtocol();
        if (dp != null && dp.getConfig() != null) {
          dp.getConfig().populateConfiguration(dpConfig);
        }
        transportProtocol.addDataProtocol(dp, false);
      }
    }
    return transportProtocol;
  }

  /**
   * Clears all entries and commits at once; the clear goes through a freshly looked-up map so it
   * works even when txnMap is not set yet.
   */
  void reset() {
    this.lock.lock();
    try {
      doMapAction(() -> {
        txnDb.treeMap("txnMap").clear();
        txnDb.commit();
      });
    } finally {
      // The debug line sits in finally so it is logged even when the clear fails.
      this.lock.unlock();
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("TransactionStore.reset: completed");
      }
    }
  }

  /**
   * This clears the selected transaction store file.
   * 
   * @param tStoreFile
   *          The transaction store file to clear
   * @param withDelete
   *          set this to true if you want to completely clear the store which
   *          means it will delete the backing file after closing the
   *          transaction file
   */
  public static void clearTransactionFile(File tStoreFile, boolean withDelete) {

    Preconditions.checkArgument(tStoreFile.isFile(), "Must provide a transaction store file as the first argument.");
    Path tmpStorePath = null;
    // The store is closed before the delete in finally, so the file handle is released first.
    try (TransactionStore tempStore = new TransactionStore(tStoreFile, null)) {
      tmpStorePath = tempStore.getTransactionFile().toPath();
      tempStore.reset();
    } finally {
      try {
        if (withDelete && tmpStorePath != null) {
          // The cached handle is removed before deleting so a later open of the same path creates
          // a new DB.
          dbMap.remove(tmpStorePath.toAbsolutePath().toString());
          Files.delete(tmpStorePath);
        }
      } catch (Throwable t) {
        log.warn("Failed to delete the transaction file.", t);
      }
    }
  }

  void prepare() {
    this.lock.lock();
    try {
      ensureMapAndDb();
    } finally {
      this.lock.unlock();
    }
  }

  private void doMapAction(Runnable action) {
    doMapAction(() -> {
      action.run();
      return null;
    });
  }

  /**
   * A DB that was closed when the call began is reopened for this one action, then committed and
   * closed again, so a closed store can still be read and written.
   */
  private <T> T doMapAction(Supplier<T> action) {
    Preconditions.checkState(this.file != null, "Cannot dynamically open null TxStore file.");
    // ReentrantLock lets callers that already hold the lock (reset, readTransaction,
    // writeTransaction) enter here without deadlock.
    this.lock.lock();
    boolean wasClosed;
    T ret;
    try {
      wasClosed = ensureMapAndDb();

      ret = action.get();

      // Close the DB after op is completed
      if (wasClosed) {
        this.txnDb.commit();
        this.txnDb.close();
        this.txnDb = null;
        this.txnMap = null;
      }
    } finally {
      this.lock.unlock();
    }
    return ret;
  }

  private boolean ensureMapAndDb() {
    boolean wasClosed = dbWasReopenedFromClosed();
    // The map is looked up again after reopening because the old view belongs to the closed DB.
    if (wasClosed||(this.txnMap == null)) {
      this.txnMap = this.txnDb.treeMap("txnMap");
    }
    return wasClosed;
  }

  private boolean dbWasReopenedFromClosed() {
    if (this.txnDb == null || this.txnDb.isClosed()) {
      this.txnDb = openDB(this.file);
      // A temporary store's reopened handle is not cached, so it is not reused after the file is
      // deleted.
      if (!keepTransactionStore) {
        dbMap.remove(this.file.getAbsolutePath());
      }
      return true;
    }
    return false;
  }

  Transaction readTransaction(Marker marker) {
    this.lock.lock();
    byte[] buffer;
    try {
      // Ids are stored as long keys; a missing id yields null, which is passed straight to
      // decompressTransaction.
      buffer = doMapAction(() -> this.txnMap.get(marker.getTransactionId()));
      return TransactionIOHelper.decompressTransaction(buffer);
    } catch (IOException ioe) {
      throw new RuntimeException(
          ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.3", this.file.getName()), ioe);
    } finally {
      lock.unlock();
    }
  }

  Marker writeTransaction(Transaction transaction) {
    try {
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("TransactionStore.writeTransaction(): " + transaction.toJSONString());
      }
      // Compression happens before taking the lock so the slow work does not block other readers
      // and writers.
      byte[] buffer = TransactionIOHelper.compressTransaction(transaction);
      this.lock.lock();
      try {
        Marker marker = new Marker(this, transaction);
        doMapAction(() -> {
          // The same id overwrites any earlier entry, so duplicate ids keep only the last
          // transaction.
          this.txnMap.put(transaction.getId(), buffer);
          this.txnDb.commit();
        });
        return marker;
      } finally {
        this.lock.unlock();
        if (VSE_RECORDER.isDebugEnabled()) {
          VSE_RECORDER.debug("TransactionStore.writeTransaction(): completed");
        }
      }
    } catch (IOException ioe) {
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("TransactionStore.writeTransaction(): erorr", ioe);
      }
      throw new RuntimeException(
          ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.4", this.file.getName()), ioe);
    }
  }

  public Marker createMarker(Transaction transaction) {
    return new Marker(this, transaction);
  }

  void destroy() {
    this.lock.lock();
    try {
      this.close();
      // If we're storing the tStore, then we don't delete it.
      if (this.keepTransactionStore) {
        return;
      }
      if (this.file != null) {
        dbMap.remove(this.file.getAbsolutePath());
        // Up to 3 delete attempts 50 ms apart, for a file that may still be held briefly after
        // close; if all fail, the file stays on disk.
        for (int tries = 3; tries > 0; --tries) {
          if (this.file.delete()) {
            break;
          }
          try {
            Thread.sleep(50L);
          } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    } finally {
      this.lock.unlock();
    }
  }

  @Override
  public void close() {
    this.lock.lock();
    try {
      // Closing twice, or closing a never-opened store, does nothing.
      if (this.txnDb == null) {
        return;
      }
      if (this.txnDb.isClosed()) {
        return;
      }
      // Commit before close so pending writes reach the file; later map actions reopen the DB on
      // demand.
      this.txnDb.commit();
      this.txnDb.close();
    } finally {
      this.lock.unlock();
    }
  }

  public boolean hasTransactions() {
    return doMapAction(() -> this.txnMap != null && this.txnMap.size() > 0);
  }

  int getTransactionCount() {
    return doMapAction(() -> this.txnMap == null ? 0 : this.txnMap.size());
  }

  public File getTransactionFile() {
    return this.file;
  }

  /**
   * Get the transactions as they exist in the store. This method is useful when
   * a developer wishes to manipulate the data unaltered before the data is
   * reverted by any recorded datahandlers.
   * 
   * @return The raw {@link Transaction}s
   */
  public List<Transaction> getAllRawTransactions() {
    LinkedList<Transaction> txnQueue = new LinkedList<>();
    this.lock.lock();
    try {
      // Values are copied to a list while locked, so decompression works on a snapshot; order
      // follows the tree map's ascending id order.
      List<byte[]> compressedTxns = doMapAction(() -> new ArrayList<>(txnMap.values()));

      try {
        for (byte[] comTxn : compressedTxns) {
          Transaction txn = TransactionIOHelper.decompressTransaction(comTxn);
          txnQueue.add(txn);
        }
      } catch (IOException ioe) {
        throw new RuntimeException(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.3", this.file.getName()), ioe);
      }
    } finally {
      lock.unlock();
    }
    return txnQueue;
  }

  /**
   * Get the transaction as it exists in the store. This method is useful when a
   * developer wishes to manipulate the data unaltered before the data is
   * reverted by any recorded datahandlers.
   * 
   * @param txnIndex
   *          The transaction index to be returned
   * @return The {@link Transaction}
   */
  public Transaction getRawTransaction(int txnIndex) {
    this.lock.lock();
    try {
      // txnIndex is a position in ascending id order, not a transaction id; an index that is out
      // of range throws IndexOutOfBoundsException.
      List<byte[]> compressedTxns = doMapAction(() -> new ArrayList<>(txnMap.values()));

      byte[] comTxn = compressedTxns.get(txnIndex);
      try {
        Transaction txn = TransactionIOHelper.decompressTransaction(comTxn);
        return txn;
      } catch (IOException ioe) {
        throw new RuntimeException(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.3", this.file.getName()), ioe);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Deletes the transaction as it exists in the store. This method is useful
   * when a developer wishes to remove a transaction for any reason.
   * 
   * @param txnIndex
   *          The transaction index to be deleted
   * @return The deleted {@link Transaction}
   */
  public Transaction deleteRawTransaction(int txnIndex) {
    // The transaction is read in one locked step and removed in another, so a write in between
    // could shift which id sits at txnIndex.
    Transaction txn = getRawTransaction(txnIndex);

    this.lock.lock();
    try {
      doMapAction(() -> {
        txnMap.remove(txn.getId());
        txnDb.commit();
      });
    } finally {
      this.lock.unlock();
      if (VSE_RECORDER.isDebugEnabled()) {
        VSE_RECORDER.debug("TransactionStore.deleteRawTransaction(" + txnIndex + "): completed");
      }
    }
    return txn;
  }

  public List<Transaction> getAllTransactions() {
    return getAllTransactions(null, false, null);
  }

  public List<Transaction> getAllTransactions(VSRecordingDetails recordingDetails,
      boolean applyDPH,
      Project project) {

    return getAllTransactions(recordingDetails, applyDPH, project, null, null);
  }

  public List<Transaction> getAllTransactions(VSRecordingDetails recordingDetails,
      boolean applyDPH,
      Project project,
      Integer offsetNullable,
      Integer limitNullable) {

    LinkedList<Transaction> txnQueue = new LinkedList<>();
    // offset and limit are positions in ascending id order; no limit means all of them.
    int offset = offsetNullable == null ? 0 : offsetNullable;
    if (limitNullable == null) {
      limitNullable = Integer.MAX_VALUE;
    }
    List<byte[]> compressedTxns;

    this.lock.lock();
    try {
      compressedTxns = doMapAction(() -> new ArrayList<>(txnMap.values()));
    } finally {
      this.lock.unlock();
    }

    // An offset at or past the end yields an empty list rather than an error.
    if (compressedTxns != null && offset < compressedTxns.size()) {
      // computed in long so that a large limit does not overflow
      int endTxnIndex = (int) Math.min(compressedTxns.size() - 1L, (long) offset + limitNullable - 1);
      try {
        TestExec testExec = null;
        TransportProtocol transportProtocol = null;
        // The TestExec and transport protocol are built once and reused for every transaction in
        // the range.
        if (applyDPH) {
          testExec = project == null ? ProjectUtils.createTestExec() : ProjectUtils.createTestExec(project);
          transportProtocol = getTransportProtocol(this.file, recordingDetails);
        }
        for (int txnIndex = offset; txnIndex <= endTxnIndex; txnIndex++) {
          byte[] comTxn = compressedTxns.get(txnIndex);
          Transaction txn = TransactionIOHelper.decompressTransaction(comTxn);

          if (applyDPH) {
            Marker marker = new Marker(this, txn);
            txn = marker.getTransaction(testExec, transportProtocol, null);
          }
          txnQueue.add(txn);
        }
      } catch (IOException ioe) {
        throw new RuntimeException(
            ModuleVSE.resources.get("autogen.vse.stateful.protocol.TransactionStore.str.3", this.file.getName()), ioe);
      }
    }
    return txnQueue;
  }
}
