/*
 * Keeps bundles of recorded request/response transactions, one MapDB file per bundle in a base
 * directory. Each bundle DB holds several named collections: one id counter, an ordered map of
 * transaction ids, a request map, one ordered response-id map per transaction, a response map
 * shared by all transactions, and an info map for display name, linked bundle and protocols. A
 * static cache keyed by canonical path hands out one manager per directory, and each manager opens
 * bundle DBs on demand through getDB, which every collection helper calls first. Writing methods
 * store copies of the objects passed in and commit before they return. Transaction and response
 * order is kept as integer keys 0..n-1, which are rebuilt after each reorder or delete.
 */
package com.ca.sv.bundle;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * BundleManager implementation using MapDB data structures and an SV file backed store. 
 */
public class BundleManagerMapdbImpl implements BundleManager {
    /**
     * Bundle file name is the bundle id plus this suffix; getBundles strips it to recover the id.
     */
    private static final String BUNDLE_SUFFIX = ".bundle";
    /**
     * Digit alphabet for generateBundleId: a character's index is its digit value, so the length
     * is 64 and ids contain only letters, digits, '-' and '_'.
     */
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
    private static final BigInteger BASE = new BigInteger(Integer.toString(DIGITS.length()));
    /**
     * Shared by all instances and keyed by canonical directory path; releaseResources removes an
     * entry.
     */
    private static final Map<String,BundleManager> bundleManagers = new HashMap<>();
    
    /**
     * Names of the collections inside each bundle DB. Transaction ids and response ids both come
     * from the single NEXT_ID counter, so within a bundle they are distinct numbers.
     */
    private static final String NEXT_ID = "nextId";
    private static final String TRANSACTION_ID_MAP = "transactionIdMap";
    private static final String REQUEST_MAP = "requestMap";
    /**
     * Each transaction gets its own response-id map named prefix plus transaction id, e.g.
     * "responseIdMap_3". Whether that collection exists is how getResponseIdMap decides that a
     * transaction exists.
     */
    private static final String RESPONSE_ID_MAP_PREFIX = "responseIdMap_";
    private static final String RESPONSE_MAP = "responseMap";
    /**
     * One hash map per bundle; the three keys below are stored in it.
     */
    private static final String BUNDLE_INFO_MAP = "bundleInfoMap";
    private static final String DISPLAY_NAME = "displayName";
    private static final String LINKED_BUNDLE = "linkedBundle";
    private static final String PROTOCOLS = "protocols";


    private File baseDir;
    /**
     * Open DB handles by bundle id. createBundle and getDB fill it; deleteBundle and
     * releaseResources remove entries.
     */
    private Map<String,DB> bundleDbMap;


    /**
     * Private, so instances come only from getBundleManager and its cache.
     */
    private BundleManagerMapdbImpl(File baseDir) {
        this.baseDir = baseDir;
        this.bundleDbMap = new HashMap<>();
    }
    

    /**
     * Returns a BundleManager for the specified base directory.  Each directory has a single BundleManager 
     * per JVM.  Multiple BundleManagers can be created, one for each directory, in a single process. 
     * 
     * @param baseDir the directory used for storing bundles
     * @return a BundleManager
     */
    public static BundleManager getBundleManager(File baseDir) throws IOException {
        // Lookup by canonical path, so two spellings of the same directory share one manager.
        BundleManager bundleManager = bundleManagers.get(baseDir.getCanonicalPath());
        if (bundleManager == null) {
            // A missing directory is created; if that fails, an IOException is raised and nothing
            // is cached.
            if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
                throw new IOException(String.format("Could not create directory %s", baseDir.getCanonicalPath()));
            }
            bundleManager = new BundleManagerMapdbImpl(baseDir);
            bundleManagers.put(baseDir.getCanonicalPath(), bundleManager);
        }
        return bundleManager;
    }

    public static BundleManager getBundleManager(Path baseDir) throws IOException {
        return getBundleManager(baseDir.toFile());
    }

    /**
     * Closes every open bundle DB and drops this manager from the cache, so the next
     * getBundleManager for its directory opens the bundles again.
     */
    public synchronized void releaseResources() {
        // Handles are closed before the map is cleared. remove(this) drops the cache entry whose
        // value is this manager.
        bundleDbMap.values().forEach(DB::close);
        bundleDbMap.clear();
        bundleManagers.values().remove(this);
    }


    @Override
    public List<Bundle> getBundles() {
        File[] files = baseDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(BUNDLE_SUFFIX);
            }
        });
        List<Bundle> bundles = new ArrayList<>();
        // Every file ending in the suffix counts as a bundle. getBundle opens each one's DB as a
        // side effect.
        for (File file : files) {
            // For example "k3Zx.bundle" gives the id "k3Zx".
            String bundleId = file.getName().replace(BUNDLE_SUFFIX, "");
            bundles.add(getBundle(bundleId));
        }
        return bundles;
    }


    @Override
    public Bundle createBundle() {
        // bundles start with next id == 1
        String id = generateBundleId();
        // getBundleFile also rejects ids that would resolve outside baseDir.
        File bundleFile = getBundleFile(id);
        DB db = DBMaker
                .fileDB(bundleFile)
                .closeOnJvmShutdown()
                .make();
        db.atomicLong(NEXT_ID).set(1);
        db.commit();
        // The handle is cached so later getDB calls reuse it and do not open the file a second
        // time.
        bundleDbMap.put(id, db);
        return new BundleClient(this, id);
    }


    @Override
    public Bundle getBundle(String bundleId) {
        // verify the bundle exists before returning it
        getDB(bundleId);
        return new BundleClient(this, bundleId);
    }


    @Override
    public List<BundleTransaction> getTransactions(String bundleId) {
        // This is a MapDB tree map, so values come back in ascending key order, which is the
        // stored transaction order.
        Map<Integer,String> transactionIdMap = getTransactionIdMap(bundleId);
        List<BundleTransaction> transactions = new ArrayList<>();
        for (String transactionId : transactionIdMap.values()) {
            transactions.add(getTransaction(bundleId, transactionId));
        }
        return transactions;
    }


    @Override
    public List<BundleTransaction> reorderTransactions(String bundleId, List<BundleTransaction> transactions) {
        if (transactions == null) {
            throw new NullPointerException("transactions cannot be null");
        }
        // verify that the reordered transaction list contains all the transactions in the original list
        List<BundleTransaction> oldTransactions = getTransactions(bundleId);
        // The lists must have the same size and each must contain the other, with matching done by
        // equals on the transaction objects.
        if (oldTransactions.size() != transactions.size() || !oldTransactions.containsAll(transactions)
                || !transactions.containsAll(oldTransactions)) {
            throw new IllegalArgumentException("Reordered transaction list must contain all transactions from the original list");
        }
        Map<Integer,String> transactionIdMap = getTransactionIdMap(bundleId);
        // After the check, the map is cleared and refilled with keys 0, 1, ... in the caller's
        // order; the commit makes the new order durable.
        transactionIdMap.clear();
        int i = 0;
        for (BundleTransaction transaction : transactions) {
            transactionIdMap.put(i++, transaction.getId());
        }
        getDB(bundleId).commit();
        return getTransactions(bundleId);
    }


    @Override
    public BundleTransaction addTransaction(String bundleId, BundleTransaction transaction) {
        if (transaction == null) {
            throw new NullPointerException("transaction cannot be null");
        }
        DB db = getDB(bundleId);
        // copy the request
        String transactionId = Long.toString(getNextId(bundleId).getAndIncrement());
        getRequestMap(bundleId).put(transactionId, new BundleRequestImpl(transaction.getRequest()));
        // treeMap creates the named map when it is absent, which is what marks the transaction as
        // existing.
        Map<Integer,String> responseIdMap = db.treeMap(RESPONSE_ID_MAP_PREFIX + transactionId);
        Map<String,BundleResponse> responseMap = getResponseMap(bundleId);
        for (BundleResponse response : transaction.getResponses(false)) {
            String responseId = Long.toString(getNextId(bundleId).getAndIncrement());
            // Using the current size as the key appends at the end: an empty map gets key 0, then
            // 1, keeping the keys dense.
            responseIdMap.put(responseIdMap.size(), responseId);
            // copy the response
            responseMap.put(responseId, new BundleResponseImpl(responseId, response));
        }
        Map<Integer,String> transactionIdMap = getTransactionIdMap(bundleId);
        transactionIdMap.put(transactionIdMap.size(), transactionId);
        // One commit covers the request, the response map, the response order and the transaction
        // list.
        db.commit();
        return getTransaction(bundleId, transactionId);
    }


    @Override
    public List<BundleTransaction> addTransactions(String bundleId, Collection<BundleTransaction> transactions) {
        List<BundleTransaction> added = new ArrayList<>();
        for (BundleTransaction transaction : transactions) {
            added.add(addTransaction(bundleId, transaction));
        }
        return added;
    }


    @Override
    public BundleTransaction getTransaction(String bundleId, String transactionId) {
        // Called only for validation: it throws for an unknown transaction, and getDB throws for
        // an unknown bundle.
        getResponseIdMap(bundleId, transactionId);
        return new BundleTransactionClient(getBundle(bundleId), transactionId);
    }


    @Override
    public BundleTransaction updateTransaction(String bundleId, BundleTransaction transaction) {
        if (transaction == null) {
            throw new NullPointerException("transaction cannot be null");
        }
        // add the new request and responses
        String transactionId = transaction.getId();
        // Looked up first, so an unknown transaction throws before its request is overwritten.
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        getRequestMap(bundleId).put(transactionId, new BundleRequestImpl(transaction.getRequest()));
        // delete the old responses
        Map<String,BundleResponse> responseMap = getResponseMap(bundleId);
        for (String responseId : responseIdMap.values()) {
            responseMap.remove(responseId);
        }
        // Taken before the clear below. Responses whose id already belonged to this transaction
        // keep that id; any other id, including null, gets a fresh counter value. Example: old ids
        // {4, 5} and new responses with ids 5 and 9 give {0: "5", 1: next counter value}, and 4
        // stays deleted.
        Set<String> responseIdSet = new HashSet<>(responseIdMap.values());
        // now reinitialize the response id map
        responseIdMap.clear();
        for (BundleResponse response : transaction.getResponses(false)) {
            String responseId = response.getId();
            // generate a new id for unknown responses
            if (!responseIdSet.contains(responseId)) {
                responseId = Long.toString(getNextId(bundleId).getAndIncrement());
            }
            responseIdMap.put(responseIdMap.size(), responseId);
            // copy the response
            responseMap.put(responseId, new BundleResponseImpl(responseId, response));
        }
        getDB(bundleId).commit();
        return getTransaction(bundleId, transactionId);
    }


    @Override
    public BundleTransaction deleteTransaction(String bundleId, String transactionId) {
        // Throws for an unknown transaction before anything is removed.
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        Map<String,BundleRequest> requestMap = getRequestMap(bundleId);
        // save the request
        BundleRequest request = requestMap.get(transactionId);
        Map<String,BundleResponse> responseMap = getResponseMap(bundleId);
        List<BundleResponse> responses = new ArrayList<>();
        // save the responses
        for (String responseId : responseIdMap.values()) {
            responses.add(responseMap.remove(responseId));
        }
        BundleTransactionImpl transaction = new BundleTransactionImpl(transactionId, request, responses,
                request.getCreationDate(), request.getLastModificationDate());
        DB db = getDB(bundleId);
        // Drops the transaction's own response-id collection.
        db.delete(RESPONSE_ID_MAP_PREFIX + transactionId);
        requestMap.remove(transactionId);
        Map<Integer,String> transactionIdMap = getTransactionIdMap(bundleId);
        // The remaining ids are rewritten with dense keys. For example, {0:"1", 1:"5", 2:"9"} with
        // "5" deleted becomes {0:"1", 1:"9"}.
        List<String> transactionIds = new ArrayList<>(transactionIdMap.values());
        transactionIdMap.clear();
        for (String tId : transactionIds) {
            if (!tId.equals(transactionId)) {
                transactionIdMap.put(transactionIdMap.size(), tId);
            }
        }
        db.commit();
        return transaction;
    }


    /**
     * A transaction is created together with its request, so the request's creation date is the
     * transaction's.
     */
    @Override
    public Instant getTransactionCreationDate(String bundleId, String transactionId) {
        return getRequest(bundleId, transactionId).getCreationDate();
    }


    /**
     * The latest change of the request or any of the responses.
     */
    @Override
    public Instant getTransactionLastModificationDate(String bundleId, String transactionId) {
        // Starts from the request's date and moves forward to any later response date; full=true
        // loads the stored responses to read their dates.
        Instant lastMod = getRequest(bundleId, transactionId).getLastModificationDate();
        for (BundleResponse response : getResponses(bundleId, transactionId, true)) {
            if (lastMod.isBefore(response.getLastModificationDate())) {
                lastMod = response.getLastModificationDate();
            }
        }
        return lastMod;
    }


    @Override
    public BundleRequest getRequest(String bundleId, String transactionId) {
        // Requests are keyed by transaction id; a missing entry is reported as an unknown
        // transaction.
        BundleRequest request = getRequestMap(bundleId).get(transactionId);
        if (request == null) {
            throw new IllegalArgumentException(String.format("transactionId %s does not exist", transactionId));
        }
        return request;
    }


    @Override
    public BundleRequest setRequest(String bundleId, String transactionId, BundleRequest request) {
        if (request == null) {
            throw new NullPointerException("request cannot be null");
        }
        Map<String,BundleRequest> requestMap = getRequestMap(bundleId);
        // Checked so that setRequest can only replace a request, never create a transaction.
        if (!requestMap.containsKey(transactionId)) {
            throw new IllegalArgumentException(String.format("transactionId %s does not exist", transactionId));
        }
        // copy the request
        requestMap.put(transactionId, new BundleRequestImpl(request));
        getDB(bundleId).commit();
        return getRequest(bundleId, transactionId);
    }


    @Override
    public List<BundleResponse> getResponses(String bundleId, String transactionId, boolean full) {
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        List<BundleResponse> responses = new ArrayList<>();
        for (String responseId : responseIdMap.values()) {
            // With full=false, only an id-carrying BundleResponseImpl is built and the response
            // map is not read.
            if (full) {
                responses.add(getResponse(bundleId, transactionId, responseId));
            } else {
                responses.add(new BundleResponseImpl(responseId));
            }
        }
        return responses;
    }


    @Override
    public List<BundleResponse> reorderResponses(String bundleId, String transactionId, List<BundleResponse> responses, boolean full) {
        if (responses == null) {
            throw new NullPointerException("responses cannot be null");
        }
        // verify that the reordered response list contains all the responses in the original list
        List<BundleResponse> oldResponses = getResponses(bundleId, transactionId, false);
        if (oldResponses.size() != responses.size() || !oldResponses.containsAll(responses)
                || !responses.containsAll(oldResponses)) {
            throw new IllegalArgumentException("Reordered response list must contain all responses from the original list");
        }
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        // The order is rebuilt as keys 0..n-1 from the caller's list; the result is re-read with
        // the requested fullness.
        responseIdMap.clear();
        int i = 0;
        for (BundleResponse response : responses) {
            responseIdMap.put(i++, response.getId());
        }
        getDB(bundleId).commit();
        return getResponses(bundleId, transactionId, full);
    }


    @Override
    public BundleResponse addResponse(String bundleId, String transactionId, BundleResponse response) {
        if (response == null) {
            throw new NullPointerException("response cannot be null");
        }
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        // The new id comes from the shared counter, and the response is appended after the
        // existing ones.
        String responseId = Long.toString(getNextId(bundleId).getAndIncrement());
        responseIdMap.put(responseIdMap.size(), responseId);
        // copy the response
        getResponseMap(bundleId).put(responseId, new BundleResponseImpl(responseId, response));
        getDB(bundleId).commit();
        return getResponse(bundleId, transactionId, responseId);
    }


    @Override
    public BundleResponse getResponse(String bundleId, String transactionId, String responseId) {
        // The lookup uses only the bundle-wide response map; transactionId is not consulted.
        BundleResponse response = getResponseMap(bundleId).get(responseId);
        if (response == null) {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
        return response;
    }


    @Override
    public BundleResponse updateResponse(String bundleId, String transactionId, BundleResponse response) {
        if (response == null) {
            throw new NullPointerException("response cannot be null");
        }
        // copy the response
        String responseId = response.getId();
        Map<String,BundleResponse> responseMap = getResponseMap(bundleId);
        // Only the shared response map is checked, so an update never creates a response.
        if (!responseMap.containsKey(responseId)) {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
        responseMap.put(responseId, new BundleResponseImpl(responseId, response));
        getDB(bundleId).commit();
        return getResponse(bundleId, transactionId, responseId);
    }


    @Override
    public BundleResponse deleteResponse(String bundleId, String transactionId, String responseId) {
        // The transaction is looked up and the response confirmed to belong to it before the
        // response is removed from the shared map.
        Map<Integer,String> responseIdMap = getResponseIdMap(bundleId, transactionId);
        // containsValue scans this transaction's ids, so a response of another transaction is not
        // removed through this one.
        if (!responseIdMap.containsValue(responseId)) {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
        BundleResponse response = getResponseMap(bundleId).remove(responseId);
        if (response == null) {
            throw new IllegalArgumentException(String.format("responseId %s does not exist", responseId));
        }
        // The remaining ids are re-keyed densely from 0 without the deleted one.
        List<String> responseIds = new ArrayList<>(responseIdMap.values());
        responseIdMap.clear();
        int i = 0;
        for (String rId : responseIds) {
            if (!rId.equals(responseId)) {
                responseIdMap.put(i++, rId);
            }
        }
        getDB(bundleId).commit();
        return response;
    }


    @Override
    public void deleteBundle(String bundleId) {
        // getDB opens the DB if it is not cached, which also throws for an unknown bundle. It is
        // closed and dropped from the cache before its files are deleted.
        DB db = getDB(bundleId);
        db.close();
        bundleDbMap.remove(bundleId);
        // Deletes every file in baseDir whose name starts with the bundle id, including the
        // .bundle file; the result of each delete is ignored.
        File[] files = baseDir.listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(bundleId);
            }
        });
        for (File file : files) {
            file.delete();
        }
    }


    @Override
    public void setBundleDisplayName(String bundleId, String bundleDisplayName) {
        putBundleInfo(bundleId, DISPLAY_NAME, bundleDisplayName);
    }


    @Override
    public String getBundleDisplayName(String bundleId) {
        // Returns null if no display name was ever set.
        return (String) getBundleInfoMap(bundleId).get(DISPLAY_NAME);
    }


    @Override
    public List<BundleTransportProtocol> setCurrentTransactionProtocols(String bundleId, List<BundleTransportProtocol> protocols) {
        // Each protocol is stored as a new BundleTransportProtocolImpl built from its
        // configuration JSON, not as the caller's object.
        ArrayList<BundleTransportProtocol> copy = new ArrayList<>();
        for (BundleTransportProtocol protocol : protocols) {
            copy.add(new BundleTransportProtocolImpl(protocol.getConfigurationJson()));
        }
        putBundleInfo(bundleId, PROTOCOLS, copy);
        return getCurrentTransactionProtocols(bundleId);
    }


    @SuppressWarnings("unchecked")
    @Override
    public List<BundleTransportProtocol> getCurrentTransactionProtocols(String bundleId) {
        List<BundleTransportProtocol> protocols = (List<BundleTransportProtocol>) getBundleInfoMap(bundleId).get(PROTOCOLS);
        // A bundle without stored protocols yields a new empty list rather than null.
        return protocols == null ? new ArrayList<>() : protocols;
    }


    @Override
    public String getLinkedBundle(String bundleId) {
        return (String) getBundleInfoMap(bundleId).get(LINKED_BUNDLE);
    }


    @Override
    public void setLinkedBundle(String bundleId, String processorBundleUuid) {
        putBundleInfo(bundleId, LINKED_BUNDLE, processorBundleUuid);
    }


    private void putBundleInfo(String bundleId, String key, Object value) {
        // A null value removes the key, so the matching getter returns null afterwards.
        if (value == null) {
            getBundleInfoMap(bundleId).remove(key);
        } else {
            getBundleInfoMap(bundleId).put(key, value);
        }
        getDB(bundleId).commit();
    }


    private Map<String,Object> getBundleInfoMap(String bundleId) {
        // hashMap creates the info map on first use.
        return getDB(bundleId).hashMap(BUNDLE_INFO_MAP);
    }


    File getBundleFile(String bundleId) {
        File bundleFile = new File(baseDir, bundleId + BUNDLE_SUFFIX);
        try {
            // Rejects ids whose canonical path leaves baseDir, e.g. "../x" or ids containing a
            // separator. Such ids are reported as nonexistent bundles.
            File parent = bundleFile.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(baseDir.getCanonicalFile())) {
                throw new IllegalArgumentException(String.format("bundleId %s does not exist", bundleId));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bundleFile;
    }


    private static String generateBundleId() {
        // generate a UUID, which is 128 bits, then encode it in base 64
        UUID uuid = UUID.randomUUID();
        // The two 64-bit halves are written as unsigned hex, joined and parsed as one non-negative
        // number of at most 128 bits.
        String asString = Long.toHexString(uuid.getMostSignificantBits()) + Long.toHexString(uuid.getLeastSignificantBits());
        BigInteger asBigInt = new BigInteger(asString, 16);
        StringBuilder sb = new StringBuilder();
        // Repeated division by 64 emits the least significant digit first, so the string is
        // reversed at the end. Example: 100 gives remainder 36 ('a') and quotient 1 ('1'), so the
        // id is "1a". A 128-bit value needs at most 22 digits.
        while(asBigInt.compareTo(BigInteger.ZERO) > 0){
            int digitIdx = asBigInt.remainder(BASE).intValue();
            sb.append(DIGITS.charAt(digitIdx));
            asBigInt = asBigInt.divide(BASE);
        }
        return sb.reverse().toString();
    }


    private DB getDB(String bundleId) {
        // The cache is tried first; only an uncached bundle has its file checked and opened.
        DB db = bundleDbMap.get(bundleId);
        if (db == null) {
            File bundleFile = getBundleFile(bundleId);
            // Checked before opening, because DBMaker would otherwise create a new empty file for
            // an unknown id.
            if (!bundleFile.isFile()) {
                throw new IllegalArgumentException(String.format("bundleId %s does not exist", bundleId));
            }
            db = DBMaker
                    .fileDB(bundleFile)
                    .closeOnJvmShutdown()
                    .make();
            bundleDbMap.put(bundleId, db);
        }
        return db;
    }


    private Atomic.Long getNextId(String bundleId) {
        // This counter supplies both transaction and response ids and is never reset, so deleted
        // ids are not handed out again.
        return getDB(bundleId).atomicLong(NEXT_ID);
    }
    

    private Map<Integer,String> getTransactionIdMap(String bundleId) {
        // Keys are positions 0..n-1 and values are transaction ids.
        return getDB(bundleId).treeMap(TRANSACTION_ID_MAP);
    }


    private Map<String,BundleRequest> getRequestMap(String bundleId) {
        return getDB(bundleId).hashMap(REQUEST_MAP);
    }


    private Map<Integer,String> getResponseIdMap(String bundleId, String transactionId) {
        DB db = getDB(bundleId);
        String responseIdMapName = RESPONSE_ID_MAP_PREFIX + transactionId;
        // Checked first because treeMap would otherwise create an empty map and make any
        // transaction id look valid.
        if (!db.exists(responseIdMapName)) {
            throw new IllegalArgumentException(String.format("transactionId %s does not exist", transactionId));
        }
        return db.treeMap(responseIdMapName);
    }


    private Map<String,BundleResponse> getResponseMap(String bundleId) {
        // One map per bundle holds the responses of all its transactions, keyed by response id.
        return getDB(bundleId).hashMap(RESPONSE_MAP);
    }
}
