package com.ca.devtest.util.collections;

import java.util.Map;

/**
 * PersistentMap describes the functionality of a {@link Map} that is stored outside
 * the Java memory space and whose data store can be opened and closed independently of the
 * creation of the map.
 *
 * @param <K> The type of data in the key position of the map
 * @param <V> The type of data in the value position of the map
 */
public interface PersistentMap<K, V> extends Map<K, V> {
    /**
     * A transaction which may read or write values from the persistent map.<br/>
     * For example:
     * <pre>
     * <code>
     * myPersistentMap.doTransaction(transactionMap -&gt; {
     *     val num1 = transactionMap.get(key1);
     *     val num2 = transactionMap.get(key2);
     *     transactionMap.put(key1, num1 + num2);
     *     transactionMap.put(key2, 0);
     * });
     * </code>
     * </pre>
     * Transactions in a PersistentMap should be assumed to be atomic and recoverable to the extent
     * of the underlying implementation.
     *
     * @param <K> The type of data in the key position of the map
     * @param <V> The type of data in the value position of the map
     */
    @FunctionalInterface
    public static interface MapTransaction<K, V> {
        /**
         * A method representing an operation performed on a map that is related to other operations
         * performed on that map during the same transaction.
         *
         * @param transMap the transaction map used to perform the map operation
         */
        public void transact(Map<K, V> transMap);
    }

    /**
     * Keeps the underlying data store for the map in an open state. Calls to Map methods
     * will attempt to read from and/or write to this store. Note that a particularly large
     * map may quickly consume system resources or file handles if this method is invoked!
     */
    public void keepDataStoreOpen();
    /**
     * Closes the data store for now and makes the map open it only for the duration of each
     * call to a Map method, closing it again afterward.
     */
    public void openDataStoreOnDemand();
    /**
     * Closes the data store for this map.  Any calls to the Map itself will result in unspecified behavior,
     * including for a particular implementation the throwing of an unchecked exception.
     */
    public void closeDataStore();
    /**
     * Performs any number of operations on the map in a transactional fashion; that is,
     * each operation in the transaction has access to the information that has been
     * written during that transaction, but other processes which also reference this
     * PersistentMap will not see any data modified in the transaction until after the
     * transaction has completed.
     *
     * @param transaction a transaction that may read and write information to this map
     */
    public void doTransaction(MapTransaction<K, V> transaction);
}
