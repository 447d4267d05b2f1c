/*
 * Chooses which recorded transaction answers an inbound request, both by walking a conversation
 * tree of TransactionNode objects and by scanning flat lists of stateless or specific
 * transactions. getNextTransactionNode widens its search from the current node's children to
 * siblings, uncles and the root's children, as far as the node's NavigationTolerance allows.
 * getRespondingTransaction then narrows a found node to one of its specifics, to a data-driven
 * lookup, or to the node itself. Long lists of specifics can be scanned in parallel on a shared
 * fixed thread pool, in an order-preserving or a first-found-wins mode, chosen by system
 * properties read once at class load. Nodes that allow duplicate specifics rotate through their
 * matches using per-service counters kept in a static map, which clearDupContext discards.
 */
package com.obvelor.lisa.vse.stateful;

import com.google.common.collect.Lists;
import com.obvelor.lisa.VSE;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.model.xml.RequestContext;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction navigator locates transactions that respond to inbound
 * requests.
 */
public final class TransactionNavigator {
    final private static Logger log = LoggerFactory.getLogger(TransactionNavigator.class.getName());
    /**
     * State key under which getRespondingTransaction stores a non-null match on the TestExec, so
     * later steps can read which transaction answered.
     */
    public static final String MATCHED_TRANSACTION_PROPERTY = "lisa.vse.matched.transaction";
    /**
     * Maps a service name from determineServiceName to that service's rotation counters; each
     * inner map goes from a node-id-plus-arguments key to the index of the duplicate match to hand
     * out next. The outer HashMap is only touched under DUP_LOCK, while each inner map is guarded
     * by synchronizing on the map itself in findMatchingSpecific.
     */
    private final static Map<String, Map<String, Integer>> DUP_CONTROL_CONTEXTS = new HashMap<String, Map<String, Integer>>();
    private final static Lock DUP_LOCK = new ReentrantLock();
    /**
     * Read once at class load: Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case, so parallel matching stays off unless it is requested.
     */
    private static final boolean MULTITHREADED_TRANSACTION_MATCHING = Boolean.getBoolean("lisa.vse.transaction.matching.multithread");
    /**
     * Lists shorter than this size are scanned on the calling thread even with parallel matching
     * on; 100 is passed as the default for the property.
     */
    private static final int MULTITHREADED_SIZE_MIN = StrUtil.safeIntValue(System.getProperty("lisa.vse.transaction.matching.multithread.min.size"), 100);
    /**
     * Picks between the two parallel modes: when set, the result is the same first match in list
     * order that a single-threaded scan gives; otherwise whichever worker finds a match first
     * wins.
     */
    private static final boolean STRICT_ORDERING_PARALLEL_MATCH = Boolean.getBoolean("lisa.vse.transaction.matching.multithread.strict.ordering");
    /**
     * Divisor for the partition size; the pool below is sized from the same processor count.
     */
    private static final int CORES = Runtime.getRuntime().availableProcessors();


    /**
     * Numbers the worker threads for their names, starting at 1.
     */
    private static AtomicInteger counter = new AtomicInteger();
    /**
     * Static, so every call shares this pool; when more partitions than threads are submitted, the
     * extra tasks wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("Parallel transaction matcher " + counter.incrementAndGet());
            return t;
        }
    });
    
    /**
     * Looks only at the direct children of searched, not deeper, and returns the first enabled
     * child in list order whose request matches the given transaction's request, or null.
     */
    public static TransactionNode matchTransactionNode(TestExec testExec, TransactionNode searched, Transaction transaction) {
    	return findTransactionNode(testExec, searched.getChildren(), transaction.getRequest());
    }

    /**
     * Depth first, preferring the deepest match: the direct children are tried before this node's
     * own request. Here the node is checked for isEnabled, like its children.
     */
    private static TransactionNode findTransactionNode(TestExec testExec, TransactionNode transaction, Request inboundRequest) {
        // Only the direct children are tried here, through the list overload, which does not
        // recurse further down; the node itself is tried only when none of them match.
        TransactionNode result = findTransactionNode(testExec, transaction.getChildren(), inboundRequest);
        if (result == null) {
            if (transaction.isEnabled() && transaction.getRequest().matches(testExec, inboundRequest)) {
                result = transaction;
            }
        }
        return result;
    }

    /**
     * The first enabled node in list order whose request matches wins; an empty list gives null.
     */
    private static TransactionNode findTransactionNode(TestExec testExec, List<TransactionNode> nodes, Request inboundRequest) {
        for (TransactionNode child : nodes) {
            if (child.isEnabled() && child.getRequest().matches(testExec, inboundRequest)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Scans the specifics of searched rather than its children, through findTransaction, so the
     * single-threaded or parallel choice applies here too.
     */
    public static Transaction matchTransaction(TestExec testExec, TransactionNode searched, Transaction transaction) {
    	return findTransaction(testExec, searched.getSpecifics(), transaction.getRequest());
    }

    private static Transaction findTransaction(TestExec testExec, List<Transaction> transactions, Request inboundRequest) {
        long t0 = System.currentTimeMillis();
        AtomicInteger numCompares = new AtomicInteger();
        try {
            // Example: with parallel matching on and the default minimum of 100, a list of 60
            // specifics is still scanned on this thread, while a list of 500 goes to one of the
            // parallel finders.
            if(!MULTITHREADED_TRANSACTION_MATCHING || transactions.size() < MULTITHREADED_SIZE_MIN) {
                return deterministicSingleThreadFind(testExec, transactions, inboundRequest, numCompares);
            } else {
                if (STRICT_ORDERING_PARALLEL_MATCH) {
                    return deterministicParallelFind(testExec, transactions, inboundRequest, numCompares);
                } else {
                    return nonDeterministicParallelFind(testExec, transactions, inboundRequest, numCompares);
                }
            }
        } finally {
            // Runs in finally, so the timing is logged even when a matcher throws. The compare
            // count only grows while debug logging is on, so it is meaningful only in these debug
            // messages.
            if(log.isDebugEnabled()) {
                long millis = System.currentTimeMillis() - t0;
                log.debug("Finished match with {} compares in a list of {} in {} ms", numCompares.get(), transactions.size(), millis);
            }
        }
    }

    /**
     * Returns the first enabled transaction in list order whose request matches, or null; both
     * parallel finders fall back to this scan when interrupted.
     */
    private static Transaction deterministicSingleThreadFind(TestExec testExec, List<Transaction> transactions, Request inboundRequest, AtomicInteger numCompares) {
        for (Transaction transaction : transactions) {
            if (log.isDebugEnabled()) {
                numCompares.incrementAndGet();
            }
            if (transaction.isEnabled() && transaction.getRequest().matches(testExec, inboundRequest)) {
                if(log.isDebugEnabled()) {
                    log.debug("deterministicSingleThreadFind found a match after {} compares on a list with {} elements", numCompares.get(), transactions.size());
                }
                return transaction;
            }
        }
        if(log.isDebugEnabled()) {
            log.debug("deterministicSingleThreadFind didn't find a match after {} compares", numCompares.get());
        }
        return null;
    }

    /**
     * Splits the list into consecutive partitions and lets the workers race; once any worker
     * records a match, the others stop at their next step. The result is a match, but not
     * necessarily the first one in list order.
     */
    private static Transaction nonDeterministicParallelFind(TestExec testExec, List<Transaction> transactions, Request inboundRequest, AtomicInteger numCompares) {
        List<Transaction> sharedFirstFoundHolder = new CopyOnWriteArrayList<Transaction>();
        List<NonDeterministicSearcher> tasks = new LinkedList<NonDeterministicSearcher>();

        // Partition size is the list size divided by the core count, at least 1. Example: 250
        // transactions on 8 cores give a size of 31, so Lists.partition yields 9 sublists, eight
        // of 31 and one of 2, and thus 9 tasks.
        List<List<Transaction>> partitions = Lists.partition(transactions, Math.max(1, transactions.size() / CORES));
        for (List<Transaction> partition : partitions) {
            tasks.add(new NonDeterministicSearcher(sharedFirstFoundHolder, testExec, partition, inboundRequest, numCompares));
        }
        try {
            // invokeAll blocks until every task has finished. If it is interrupted, the whole
            // list is searched again on the calling thread.
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            log.error("Unexpected InterruptedException", e);
            // Restores the interrupt flag for callers. The fallback scan reuses numCompares, so
            // the logged count then also includes compares made before the interruption.
            Thread.currentThread().interrupt();
            return deterministicSingleThreadFind(testExec, transactions, inboundRequest, numCompares);
        }
        if (log.isDebugEnabled()) {
            log.debug("nonDeterministicParallelFind found {} matches", sharedFirstFoundHolder.size());
        }
        if (sharedFirstFoundHolder.isEmpty()) {
            return null;
        }

        // A worker's emptiness check and its add are separate steps, so two workers can both add a
        // match; the entry added first is returned.
        return sharedFirstFoundHolder.get(0);
    }

    /**
     * Gives the same result as the single-threaded scan: each worker scans its whole partition up
     * to its own first match, and the hit with the lowest weight, which comes from the earliest
     * partition, is returned.
     */
    private static Transaction deterministicParallelFind(TestExec testExec, List<Transaction> transactions, Request inboundRequest, AtomicInteger numCompares) {
        List<WeightedTransaction> hits = new CopyOnWriteArrayList<WeightedTransaction>();
        List<DeterministicSearcher> tasks = new LinkedList<DeterministicSearcher>();

        List<List<Transaction>> partitions = Lists.partition(transactions, Math.max(1, transactions.size() / CORES));
        // Weights grow with partition position, 1 for the first sublist, 2 for the next and so on,
        // so they record list order across partitions.
        int weight = 1;
        for (List<Transaction> partition : partitions) {
            tasks.add(new DeterministicSearcher(hits, testExec, partition, inboundRequest, numCompares, weight++));
        }
        try {
            executor.invokeAll(tasks);
        } catch (InterruptedException e) {
            log.error("Unexpected InterruptedException", e);
            Thread.currentThread().interrupt();
            return deterministicSingleThreadFind(testExec, transactions, inboundRequest, numCompares);
        }
        if (log.isDebugEnabled()) {
            log.debug("deterministicParallelFind found {} matches", hits.size());
        }
        if (hits.isEmpty()) {
            return null;
        }

        // return the first found
        ArrayList<WeightedTransaction> sortedList = new ArrayList<WeightedTransaction>(hits);
        // Sorting ascending by weight puts the hit from the earliest partition first. Example:
        // hits from partitions 3 and 1 sort to 1 then 3, and since each worker keeps only its
        // partition's first match, that hit is the first match in the whole list.
        Collections.sort(sortedList);
        return sortedList.get(0).transaction;
    }

    /**
     * Searches outward from node in a fixed order and stops at the first phase that finds a match.
     * The node's children are always searched; its parent's children and their children are
     * searched unless the tolerance is CLOSE; only for LOOSE are the grandparent's children and
     * grandchildren searched, followed by the root's children. Returns null when every allowed
     * phase fails.
     */
    public static TransactionNode getNextTransactionNode(TestExec testExec, TransactionNode node, Request inboundRequest) {
        NavigationTolerance navigation = node.getNavigationTolerance();
        TransactionNode result = null;
        if (VSE.isDebugEnabled()) {
            VSE.debug(null, "Navigation tolerance", navigation.toString());
        }

        result = searchChildren(testExec, node, inboundRequest);
        if (result == null && navigation != NavigationTolerance.CLOSE) {
            result = searchSiblingsAndNephews(testExec, node, inboundRequest);
        }
        if (result == null && navigation == NavigationTolerance.LOOSE) {
            result = searchUnclesAndCousins(testExec, node, inboundRequest);
            if (result == null) {
                result = looseMatchPhase2(testExec, node, inboundRequest);
            }
        }
        if (result != null) {
            if (VSE.isInfoEnabled()) {
                VSE.info(null, "Transaction Navigator", navigation.name() + " match: " + result.toJSONString());
            }
        }
        return result;
    }

    private static TransactionNode searchChildren(TestExec testExec, TransactionNode node, Request inboundRequest) {
        VSE.debug(null, "CLOSE-style match", "Searching for match among my children");
        TransactionNode result = findTransactionNode(testExec, node.getChildren(), inboundRequest);
        if (result == null) {
            VSE.debug(null, "No close match", "No match among children of this transaction.");
        }
        return result;
    }

    /**
     * The parent's children include node itself, so this pass can return node, and it checks
     * node's own children again before reaching later siblings. Each sibling's children are tried
     * before that sibling.
     */
    private static TransactionNode searchSiblingsAndNephews(TestExec testExec, TransactionNode node, Request inboundRequest) {
        TransactionNode parent = node.getParent();
        if (parent == null) {
            VSE.debug(null, "WIDE-style match", "Transaction had no parent, can't search siblings");
            return null;
        }
        VSE.debug(null, "WIDE-style match", "Searching for match among siblings and nephews");
        for (TransactionNode child : parent.getChildren()) {
            TransactionNode result = findTransactionNode(testExec, child, inboundRequest);
            if (result != null) {
                return result;
            }
        }
        VSE.debug(null, "No wide match", "No match among siblings or nephews");
        return null;
    }

    /**
     * Needs both a parent and a grandparent. The grandparent's children, which include the parent,
     * are tried first as one list; only then are their own children tried, one uncle's list at a
     * time.
     */
    private static TransactionNode searchUnclesAndCousins(TestExec testExec, TransactionNode node, Request inboundRequest) {
        TransactionNode result;
        TransactionNode parent = node.getParent();
        if (parent == null) {
            VSE.debug(null, "LOOSE-style match", "Transaction had no parent, can't search uncles");
            return null;
        }
        TransactionNode grandparent = parent.getParent();
        if (grandparent == null) {
            VSE.debug(null, "LOOSE-style match", "Transaction had no grandparent, can't search uncles");
            return null;
        }
        VSE.debug(null, "LOOSE match", "Searching for match among my uncles");
        result = findTransactionNode(testExec, grandparent.getChildren(), inboundRequest);
        // The result check in the loop condition ends the scan at the first uncle whose children
        // hold a match.
        for (int i = 0; result == null && i < grandparent.getChildren().size(); i++) {
            result = findTransactionNode(testExec, grandparent.getChildren().get(i).getChildren(), inboundRequest);
        }
        if (result == null) {
            VSE.debug(null, "No loose match", "No match among uncles and cousins");
        }
        return result;
    }

    /**
     * Example: for a chain root R, A, B, P, node, the climb starts at P and steps to B, A and R,
     * giving a depth of 3, so R's children are searched.
     */
    private static TransactionNode looseMatchPhase2(TestExec testExec, TransactionNode node, Request inboundRequest) {
        TransactionNode result = null;
        // The search starts from the parent, so looseDepth counts the levels from the parent up to
        // the root. Only when more than 1 level lies above the parent are the root's children
        // searched. Shallower trees were already covered by the earlier phases.
        node = node.getParent();
        if (node != null) {
            int looseDepth = 0;
            while (node.getParent() != null) {
                node = node.getParent();
                looseDepth++;
            }
            if (looseDepth > 1) {
                result = findTransactionNode(testExec, node.getChildren(), inboundRequest);
            }
        }
        if (result == null) {
            VSE.debug(null, "No loose match", "No match from root of conversation tree");
        }

        return result;
    }

    public static TransactionNode findStatelessTransactionNode(TestExec testExec, ServiceImage serviceImage, Request request) {
        TransactionNode node = findTransactionNode(testExec, serviceImage.getStatelessTransactions(), request);
        if (node == null) {
            VSE.info(testExec, "No Stateless Match", "Could not match a stateless transaction");
        } else {
            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Stateless Match", "Transaction: " + node.toJSONString());
            }
        }
        return node;
    }

    public static Transaction getRespondingTransaction(TestExec testExec, TransactionNode node, Request inboundRequest) {
        Transaction result = null;
        if (node != null) {
            // A node whose request carries a data set is resolved by
            // DataDrivenTransactionNavigator under this service's name; otherwise its specifics
            // are tried, with the node itself as the fallback.
            if (node.getRequest().getDataSet() == null) {
                result = findMatchingSpecific(testExec, node, inboundRequest);
                if (result == null) {
                    result = node; // treat Node as a triggered response
                }
            } else {
                result = DataDrivenTransactionNavigator.findMatchingTransaction(determineServiceName(testExec), testExec, node, inboundRequest);
            }
        }

        // Only a real match is stored, so after a miss the state keeps whatever value it held
        // before.
        if (testExec != null && result != null) {
            testExec.setStateObject(MATCHED_TRANSACTION_PROPERTY, result);
        }

        return result;
    }

    /**
     * With duplicates allowed, every matching specific is collected and repeated identical
     * requests are spread over them in turn; otherwise the first match from findTransaction is
     * used, possibly found in parallel.
     */
    private static Transaction findMatchingSpecific(TestExec testExec, TransactionNode node, Request inboundRequest) {
        Transaction result = null;
        if (node.isAllowDupSpecifics()) {
            List<Transaction> matches = new ArrayList<Transaction>();
            for (Transaction transaction : node.getSpecifics()) {
                if (transaction.isEnabled() && transaction.getRequest().matches(testExec, inboundRequest)) {
                    matches.add(transaction);
                }
            }
            // Zero matches leave result null and one match needs no counter; only two or more
            // matches use the shared rotation.
            switch (matches.size()) {
            case 0:
                break;
            case 1:
                result = matches.get(0);
                break;
            default:
                Map<String, Integer> context = getDupContext(testExec);
                // Requests count as repeats when they reach the same node with the same argument
                // text; for example, node id 7 gives a key made of 7- followed by the arguments'
                // toString.
                String key = String.valueOf(node.getId()) + "-" + inboundRequest.getArguments().toString();
                int index = 0;
                // Locking the per-service map makes reading the counter and writing the next one a
                // single step, so concurrent requests with the same key get different indices. The
                // first request for a key finds no counter and takes index 0.
                synchronized (context) {
                    Integer number = context.get(key);
                    if (number != null) {
                        index = number.intValue() % matches.size();
                    }
                    // Stores the next index modulo the current match count. For example, with 3
                    // matches the sequence is 0, 1, 2, 0, and so on. If the match count later
                    // shrinks, a stored index past the end wraps around to the current count.
                    context.put(key, new Integer((index + 1) % matches.size()));
                }
                result = matches.get(index);
                break;
            }
        } else {
            result = findTransaction(testExec, node.getSpecifics(), inboundRequest);
        }
        return result;
    }

    /**
     * Creates the per-service map on first use under DUP_LOCK, so two threads for one service get
     * the same map. The returned map is used outside that lock and guarded by its own monitor.
     */
    private final static Map<String, Integer> getDupContext(TestExec testExec) {
        String serviceName = determineServiceName(testExec);
        DUP_LOCK.lock();
        try {
            Map<String, Integer> context = DUP_CONTROL_CONTEXTS.get(serviceName);
            if (context == null) {
                DUP_CONTROL_CONTEXTS.put(serviceName, context = new HashMap<String, Integer>());
            }
            return context;
        } finally {
            DUP_LOCK.unlock();
        }
    }

    /**
     * Drops this service's rotation counters, so the next duplicate match starts again at index 0.
     * It also clears the data-driven navigator's state for the same name; that cleanup runs after
     * DUP_LOCK is released.
     */
    public final static void clearDupContext(TestExec testExec) {
        String serviceName = determineServiceName(testExec);
        DUP_LOCK.lock();
        try {
            DUP_CONTROL_CONTEXTS.remove(serviceName);
        } finally {
            DUP_LOCK.unlock();
        }
        DataDrivenTransactionNavigator.cleanup(serviceName);
    }

    private final static String determineServiceName(TestExec testExec) {
        // This should always be available if we're running from a virtual
        // service.
        VirtualService service = testExec == null ? null : (VirtualService) testExec.getStateObject("LISA_VIRTUAL_SERVICE");
        if (service != null) {
            try {
                // The name without its first three characters is used as the key. substring throws
                // for names shorter than three characters, and a null name throws as well;
                // catching any Throwable sends both cases to the fallback below.
                return service.getName().substring(3);
            } catch (Throwable noop) {
                // ignore, we'll expect this
            }
        }

        // This should be available in other contexts. We should not expect a
        // virtual service to reach this point.
        return (testExec == null ? "(unknown-context)" : testExec.getTestCase().getName());
    }

    /**
     * Conversation id is set to 0 when there is no node or the node has no conversation; the
     * responding transaction is overwritten only when a match was found.
     */
    public static void updateTrackedResponse(TransactionNode node, TrackedResponse trackedResponse, Transaction result) {
        if (trackedResponse != null) {
            Conversation conversation = node == null ? null : node.getConversation();
            trackedResponse.setConversationId(conversation == null ? 0 : conversation.getId());
            if (result != null) {
                trackedResponse.setRespondingTransaction(result);
            }
        }
    }

    /**
     * Matches a stateless node and its responding transaction, then records the outcome on
     * trackedResponse, in the TestExec state and in the request metrics. Returns the matched
     * transaction's responses converted to TransientResponse objects, or the list from
     * serviceImage.getURRAsList(false) on a miss. testExec must not be null, since its state is
     * read directly here.
     */
    public static List<TransientResponse> getStatelessResponses(TestExec testExec, ServiceImage serviceImage, Request request, TrackedResponse trackedResponse) {

        TransactionNode node = findStatelessTransactionNode(testExec, serviceImage, request);
        Transaction transaction = getRespondingTransaction(testExec, node, request);
        // The metric info may be absent; both hit-type updates below skip a null value.
        RequestMetricInfo metricInfo = (RequestMetricInfo) testExec.getStateObject("lisa.vse.request.metric.info");

        updateTrackedResponse(node, trackedResponse, transaction);
        logAndRaise(ModuleVSE.resources.get("autogen.vse.stateful.TransactionNavigator.str.1", new String[] {}), testExec, request, "stateless", transaction);

        if (transaction == null) {
            if (trackedResponse != null) {
                trackedResponse.setUnknown(true);
            }
            // A miss removes any responding transaction left in the state by an earlier request.
            testExec.removeState("lisa.vse.responding.transaction");
            if (metricInfo != null) {
                metricInfo.setHitType(RequestMetricInfo.HitType.MISS);
            }
        } else {
            testExec.setStateObject("lisa.vse.responding.transaction", transaction);
            if (metricInfo != null) {
                // A hit counts as NODE when the transaction reports itself as a template, and as
                // SPECIFIC otherwise.
                metricInfo.setHitType(transaction.isTransactionTemplate() ? RequestMetricInfo.HitType.NODE : RequestMetricInfo.HitType.SPECIFIC);
            }
        }
        List<TransientResponse> result = transaction == null ? serviceImage.getURRAsList(false) : TransientResponse.convert(transaction.getResponses());
        return result;
    }

    /**
     * Picks the miss message or the match message from the resource bundle, logs it, and raises a
     * match event carrying a success flag; on a miss it also warns with the request rendered as
     * XML.
     */
    static void logAndRaise(String source, TestExec testExec, Request request, String context, Transaction result) {
        String longMsg = result == null ? ModuleVSE.resources.get("autogen.vse.stateful.TransactionNavigator.str.2", new String[] {context}) : ModuleVSE.resources.get("autogen.vse.stateful.TransactionNavigator.str.3", new String[] {result.toJSONString()});

        VSE.info(null, source, longMsg);
        VSE.raiseMatchEvent(testExec, result != null, source, longMsg);
        if (result == null) {
            VSE.warn(testExec, "No Match Request", RequestContext.toXML(request));
        }
    }

    private TransactionNavigator() {
        // Do not instantiate, normally.
    }

    /**
     * Worker for the first-found-wins mode. All workers in one search share the holder list, and a
     * non-empty list tells each worker to stop.
     */
    private static class NonDeterministicSearcher implements Callable<Transaction> {
        private final List<Transaction> sharedFoundHolder;
        private final TestExec testExec;
        private final List<Transaction> partition;
        private final Request inboundRequest;
        private final AtomicInteger numCompares;

        public NonDeterministicSearcher(List<Transaction> sharedFoundHolder, TestExec testExec, List<Transaction> partition, Request inboundRequest, AtomicInteger numCompares) {
            this.sharedFoundHolder = sharedFoundHolder;
            this.testExec = testExec;
            this.partition = partition;
            this.inboundRequest = inboundRequest;
            this.numCompares = numCompares;
        }

        @Override
        public Transaction call() throws Exception {
            for (Transaction transaction : partition) {
                // Checked before each compare, so a worker stops within one comparison after
                // another worker's match has been added.
                if (!sharedFoundHolder.isEmpty()) {
                    log.trace("some other thread has found a match. bail out.");
                    return null;
                }
                if (log.isDebugEnabled()) {
                    numCompares.incrementAndGet();
                }
                if (transaction.isEnabled() && transaction.getRequest().matches(testExec, inboundRequest)) {
                    sharedFoundHolder.add(transaction);
                    log.trace("lucky us we found a match.  now bail out.");
                    return transaction;
                }
            }
            log.trace("done, no match found");
            return null;
        }
    }

    /**
     * Worker for the order-preserving mode. It never looks at other workers' results, so it scans
     * its partition until its own first match or the end.
     */
    private static class DeterministicSearcher implements Callable<Transaction> {
        private final List<WeightedTransaction> sharedFoundHolder;
        private final TestExec testExec;
        private final List<Transaction> partition;
        private final Request inboundRequest;
        private final AtomicInteger numCompares;
        private final int weight;

        public DeterministicSearcher(List<WeightedTransaction> sharedFoundHolder, TestExec testExec, List<Transaction> partition, Request inboundRequest, AtomicInteger numCompares, int weight) {
            this.sharedFoundHolder = sharedFoundHolder;
            this.testExec = testExec;
            this.partition = partition;
            this.inboundRequest = inboundRequest;
            this.numCompares = numCompares;
            this.weight = weight;
        }

        @Override
        public Transaction call() throws Exception {
            for (Transaction transaction : partition) {
                if (log.isDebugEnabled()) {
                    numCompares.incrementAndGet();
                }
                if (transaction.isEnabled() && transaction.getRequest().matches(testExec, inboundRequest)) {
                    // Tags the hit with this partition's weight, so the caller can pick the match
                    // from the earliest partition.
                    sharedFoundHolder.add(new WeightedTransaction(transaction, weight));
                    log.trace("lucky us we found a match.  now bail out.");
                    return transaction;
                }
            }
            log.trace("done, no match found");
            return null;
        }
    }

    /**
     * Orders hits by weight alone, ascending, while equals and hashCode compare the transaction as
     * well.
     */
    private static class WeightedTransaction implements Comparable {
        private final Transaction transaction;
        private final Integer weight;

        WeightedTransaction(Transaction transaction, Integer weight) {
            this.transaction = transaction;
            this.weight = weight;
        }

        @Override
        public int compareTo(Object o) {
            if (!(o instanceof WeightedTransaction)) {
                return 0; // just in case
            }
            return weight.compareTo(((WeightedTransaction) o).weight);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WeightedTransaction that = (WeightedTransaction) o;

            if (transaction != null ? !transaction.equals(that.transaction) : that.transaction != null) return false;
            if (weight != null ? !weight.equals(that.weight) : that.weight != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = transaction != null ? transaction.hashCode() : 0;
            result = 31 * result + (weight != null ? weight.hashCode() : 0);
            return result;
        }
    }
}
