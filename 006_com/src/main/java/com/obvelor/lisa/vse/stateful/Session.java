/*
 * Keeps one client session's place in a service image's conversation tree: it holds the session
 * token, decides whether an incoming request string contains that token, and picks the transaction
 * whose responses answer the request. The caller must call getNextResponses before
 * finalizeRequestProcessing on the same session. getNextResponses takes the session's single
 * semaphore permit and keeps it, and finalizeRequestProcessing gives it back. While the permit is
 * held, request values go into the data map and that map is pushed into the test exec. The lookup
 * moves previousTransaction, previousTransactions and conversation.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.common.MagicStringGeneratorConstants;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TrackedResponse;
import com.obvelor.lisa.vse.stateful.model.TrackedSession;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.stringsearch.BoyerMooreHorspoolRaita;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The session in which requests are made.
 */
public final class Session {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.vse.stateful.Session");

    /**
     * One matcher instance is held statically and shared by every session; canClaim uses it to
     * search for the token inside the request text.
     */
    private static BoyerMooreHorspoolRaita fancyMatcher = new BoyerMooreHorspoolRaita();

    private ServiceImage serviceImage;

    private Conversation conversation;

    /**
     * Set only by updateLocationInTree. While it is null, the next lookup starts from the
     * conversation's starter, and finalizeRequestProcessing closes the session.
     */
    private TransactionNode previousTransaction;

    /**
     * Every node the session has moved to, in visit order and without duplicates;
     * findInPreviousTransactions scans it for back navigation.
     */
    private List<TransactionNode> previousTransactions;

    private String token;

    /**
     * canClaim compares against this by string identity, so together with lastMatch it caches the
     * result for the last string instance seen.
     */
    private String lastRequestArgsAndMetaData;

    private boolean lastMatch;

    /**
     * A sorted map of session values, seeded with the token under the session key name. It is
     * copied into the test exec on each request and updated from it through updateSessionData.
     */
    private Map<String, Object> data;

    /**
     * Refreshed by getNextResponses, updateSessionData and finalizeRequestProcessing; getIdleTime
     * measures from it.
     */
    private long lastAccessed;

    private TrackedSession trackedSession;

    /**
     * A single fair permit, so requests on one session are processed one at a time in arrival
     * order, from getNextResponses through finalizeRequestProcessing.
     */
    private Semaphore semaphore;


    /**
     * Obtains the request {@link Parameter parameter} (if any) that contains the token.
     * 
     * @param request a request from the client
     * @param token the token
     * @return the parameter, or <tt>null</tt> if nothing found
     */
    public static Parameter getTokenParameter(Request request, String token) {
        // A null request or an empty token gives null without looking at any parameter.
        if (request == null || StrUtil.isEmpty(token)) {
            return null; // Fail-safe
        }
        // Metadata is checked first and only needs to contain the token, while arguments must
        // equal it exactly. For token "abc", a metadata value "sid=abc;x" matches, but an argument
        // with that value would not.
        for (Parameter meta : request.getMetaData()) {
            String value = meta.getValue();
            if (!StrUtil.isEmpty(value) && value.contains(token)) {
                return meta;
            }
        }
        for (Parameter argument : request.getArguments()) {
            String value = argument.getValue();
            if (!StrUtil.isEmpty(value) && value.equals(token)) {
                return argument;
            }
        }
        return null;
    }


    Session(TestExec testExec, ServiceImage serviceImage, Conversation conversation, String token) {
        this.serviceImage = serviceImage;
        this.conversation = conversation;
        this.token = token;
        this.previousTransaction = null; // checked when dealing with the first transaction
        this.previousTransactions = new ArrayList<TransactionNode>();
        this.data = new TreeMap<String, Object>();
        this.semaphore = new Semaphore(1, true);
        this.lastAccessed = System.currentTimeMillis();
        // Storing the token in the data map makes it visible to the test exec as a state value
        // once setStateValues runs.
        this.data.put("lisa.vse.session.key", token);
        String imageName = null;
        // The image name is resolved only when the current node is a ConversationalStep; otherwise
        // the tracked session gets a null image name.
        if (testExec.getCurrentNode() instanceof ConversationalStep) {
            ConversationalStep step = (ConversationalStep) testExec.getCurrentNode();
            imageName = step.getVSISourceAsAssetName(testExec);
        }
        this.trackedSession = new TrackedSession(token, imageName);
    }


    String getToken() {
        return token;
    }


    TrackedSession getTrackedSession() {
        return trackedSession;
    }


    Conversation getConversation() {
        return conversation;
    }


    public TransactionNode getPreviousTransaction() {
        return previousTransaction;
    }


    /**
     * Given a request, calculate if this session can claim it, i.e. whether the
     * request arguments and meta data contain the session token.
     * 
     * @param requestArgsAndMetaData the request arguments and meta data, as a single string
     * @return has the session claimed the request
     */
    public synchronized boolean canClaim(String requestArgsAndMetaData) {
        // Short circuit if nothing changed
        if (StrUtil.sameStringInstance(requestArgsAndMetaData, lastRequestArgsAndMetaData)) {
            if (logger.isTraceEnabled()) {
                logger.trace("short circuit last match " + lastMatch);
            }
            return lastMatch;
        }
        // The cache is keyed on the exact instance: passing the same String object twice returns
        // the stored answer, while an equal but distinct string is searched again.
        lastRequestArgsAndMetaData = requestArgsAndMetaData;
        // A returned position above -1 means the token was found somewhere in the text.
        lastMatch = fancyMatcher.searchString(lastRequestArgsAndMetaData, token) > -1;
        if (logger.isTraceEnabled()) {
            logger.trace("Looked for " + token + " in " + lastRequestArgsAndMetaData + " match: " + lastMatch);
        }
        return lastMatch;
    }


    /**
     * Given the request, return the responding transient responses.
     * <p>
     * The session data is updated with the request's values.
     * 
     * @param testExec the test exec to use
     * @param request the request from the client
     * @param trackedResponse optional tracked response instance
     * @return the list of transient responses to send back to the client
     */
    List<TransientResponse> getNextResponses(TestExec testExec, Request request, TrackedResponse trackedResponse) {
        // Stays null when nothing responds, so the second copyRequestData pass stores only the
        // derived property names.
        Request sourceRequest = null;
        List<TransientResponse> sourceResponses = null;
        // Update the tracked session with the client ID, if present
        String clientId = request.getMetaData().get("lisa.vse.request.client.id");
        // An empty or missing client id leaves any earlier id on the tracked session unchanged.
        if (!StrUtil.isEmpty(clientId)) {
            this.trackedSession.setClientId(clientId);
        }
        // Validate
        if (conversation == null) {
            // Thrown before the semaphore is acquired, so this path holds no permit.
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.Session.str.0", new String[0]));
        }
        try {
            // If the wait is interrupted, a RuntimeException is thrown and no permit has been
            // taken.
            semaphore.acquire();
        } catch (InterruptedException ie) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.Session.str.1", new String[0]));
        }
        try {
            // Copy data into the test exec for querying
            copyRequestData(request, null);
            // The first pass pushes the raw request values, so the matching in
            // findRespondingTransaction can query them through the test exec.
            testExec.setStateValues(data, true, true);
            // First step is to find a responding transaction
            Transaction nextTransaction = findRespondingTransaction(testExec, request, trackedResponse);
            RequestMetricInfo metricInfo = (RequestMetricInfo) testExec.getStateObject("lisa.vse.request.metric.info");
            TransactionNavigator.logAndRaise(ModuleVSE.resources.get("autogen.vse.stateful.Session.str.2", new String[0]), testExec, request, ModuleVSE.resources.get("autogen.vse.stateful.Session.str.3", new String[0]), nextTransaction);
            // Unknown?
            if (nextTransaction == null) {
                // On a miss the responses come from the service image's URR list, and any
                // responding transaction left from an earlier request is removed from the state.
                if (trackedResponse != null) {
                    trackedResponse.setConversationId(conversation.getId());
                    trackedResponse.setUnknown(true);
                }
                sourceResponses = serviceImage.getURRAsList(true);
                testExec.removeState("lisa.vse.responding.transaction");
                if (metricInfo != null) {
                    metricInfo.setHitType(RequestMetricInfo.HitType.MISS);
                }
            } else {
                sourceRequest = nextTransaction.getRequest();
                sourceResponses = TransientResponse.convert(nextTransaction.getResponses());
                testExec.setStateObject("lisa.vse.responding.transaction", nextTransaction);
                if (metricInfo != null) {
                    // A template (node) match is recorded as NODE and any other match as SPECIFIC.
                    metricInfo.setHitType((nextTransaction.isTransactionTemplate() ? RequestMetricInfo.HitType.NODE : RequestMetricInfo.HitType.SPECIFIC));
                }
            }
            // Repeat, this time with the defined responding data
            copyRequestData(request, sourceRequest);
            // The second pass adds the session names declared by the matched request's argument
            // and attribute types, then pushes the map again.
            testExec.setStateValues(data, true, true);
            if (logger.isDebugEnabled()) {
                logger.debug("New test exec values from session " + token + ": " + testExec);
            }
            return sourceResponses;
        } finally {
            lastAccessed = System.currentTimeMillis();
            // The semaphore is still held here; it is released in finalizeRequestProcessing.
        }
    }


    /**
     * Copy request data into fields for session storage.
     *
     * @param request the request from the client
     * @param sourceRequest the source request, which supplies the names used in the session -
     *     may be <tt>null</tt>
     */
    private void copyRequestData(Request request, Request sourceRequest) {
        // Each argument is stored under the property name derived from its key. If the source
        // request has an argument with the same key whose type gives a name in session, the value
        // is also stored under that name. Later puts overwrite earlier values with the same key.
        for (Parameter argument : request.getArguments()) {
            Parameter source = (sourceRequest == null ? null : sourceRequest.getArguments().getParameter(argument.getKey()));
            ArgumentType type = (source == null ? null : (ArgumentType) source.getType());
            String name = (type == null ? null : type.getNameInSession());
            this.data.put(MagicStringGeneratorConstants.toLISAPropertyName(argument.getKey(), true), argument.getValue());
            if (name != null) {
                this.data.put(name, argument.getValue());
            }
        }
        for (Parameter attribute : request.getAttributes()) {
            Parameter source = (sourceRequest == null ? null : sourceRequest.getAttributes().getParameter(attribute.getKey()));
            // For attributes, the source parameter's type itself is used as the session name.
            String name = (source == null ? null : (String) source.getType());
            this.data.put(MagicStringGeneratorConstants.toLISAPropertyName(attribute.getKey(), false), attribute.getValue());
            if (name != null) {
                this.data.put(name, attribute.getValue());
            }
        }
    }


    /**
     * Precedence is specific conversational, then specific stateless, then node conversational,
     * then node stateless, else null. For example, a conversational node match loses to a specific
     * stateless match. Only conversational results move the session's position.
     */
    private Transaction findRespondingTransaction(TestExec testExec, Request request, TrackedResponse trackedResponse) {
        // Find the next transaction for this conversation
        TransactionNode nextTransactionNodeInConversation = findNextTransactionInConversation(testExec, request);
        // And then find the specific actual responding transaction
        Transaction conversationalRespondingTransaction = TransactionNavigator.getRespondingTransaction(testExec, nextTransactionNodeInConversation, request);
        // If no specific, get the stateless transaction node and responding transaction
        TransactionNode nextTransactionNodeInStateless = null;
        Transaction statelessRespondingTransaction = null;
        // The stateless lookup runs only when the conversational result is not specific, because
        // any specific conversational result wins anyway.
        if (!isSpecific(conversationalRespondingTransaction)) {
            nextTransactionNodeInStateless = TransactionNavigator.findStatelessTransactionNode(testExec, serviceImage, request);
            statelessRespondingTransaction = TransactionNavigator.getRespondingTransaction(testExec, nextTransactionNodeInStateless, request);
        }
        // Return
        if (isSpecific(conversationalRespondingTransaction)) {
            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Session Response Lookup", "Specific conversational match: " + conversationalRespondingTransaction.toJSONString());
            }
            TransactionNavigator.updateTrackedResponse(nextTransactionNodeInConversation, trackedResponse, conversationalRespondingTransaction);
            updateLocationInTree(nextTransactionNodeInConversation);
            return conversationalRespondingTransaction;
        } else if (isSpecific(statelessRespondingTransaction)) {
            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Session Response Lookup", "Specific stateless match: " + statelessRespondingTransaction.toJSONString());
            }
            TransactionNavigator.updateTrackedResponse(nextTransactionNodeInStateless, trackedResponse, statelessRespondingTransaction);
            if (trackedResponse != null) {
                VSTrackingStep.setUpForStatelessTracking(testExec, trackedResponse, trackedSession.getImageName(), request);
            }
            return statelessRespondingTransaction;
        } else if (conversationalRespondingTransaction != null) {
            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Session Response Lookup", "Node conversational match: " + conversationalRespondingTransaction.toJSONString());
            }
            TransactionNavigator.updateTrackedResponse(nextTransactionNodeInConversation, trackedResponse, conversationalRespondingTransaction);
            updateLocationInTree(nextTransactionNodeInConversation);
            return conversationalRespondingTransaction;
        } else if (statelessRespondingTransaction != null) {
            if (VSE.isInfoEnabled()) {
                VSE.info(testExec, "Session Response Lookup", "Node stateless match: " + statelessRespondingTransaction.toJSONString());
            }
            TransactionNavigator.updateTrackedResponse(nextTransactionNodeInStateless, trackedResponse, statelessRespondingTransaction);
            if (trackedResponse != null) {
                VSTrackingStep.setUpForStatelessTracking(testExec, trackedResponse, serviceImage.getName(), request);
            }
            return statelessRespondingTransaction;
        }
        return null;
    }


    private TransactionNode findNextTransactionInConversation(TestExec testExec, Request request) {
        // The first request in a session starts at the conversation's starter; later requests
        // navigate onward from the last position.
        TransactionNode nextTransaction = this.previousTransaction == null ? this.conversation.getStarter() : TransactionNavigator.getNextTransactionNode(testExec, this.previousTransaction, request);
        // When back navigation is allowed, the first previously visited node, in visit order,
        // whose request matches is used.
        if ((nextTransaction == null) && Rules.isConversationalBackNavigationAllowed()) {
            nextTransaction = findInPreviousTransactions(testExec, request);
        }
        // A switch is tried only when the previous node's tolerance is not CLOSE, which includes
        // the case of no previous node. The first conversation, in service image order, whose
        // starter matches becomes the session's conversation right away, while previousTransaction
        // stays unchanged.
        if ((nextTransaction == null) && !isPreviousTransactionClose()) {
            // Try to switch conversations
            for (Conversation conv : serviceImage.getConversations()) {
                TransactionNode starter = conv.getStarter();
                if (starter != null && starter.getRequest().matches(testExec, request)) {
                    conversation = conv;
                    nextTransaction = conv.getStarter();
                    if (VSE.isInfoEnabled()) {
                        VSE.info(testExec, "Session Response Lookup", "Switching to conversation: " + conv.toJSONString());
                    }
                    break;
                }
            }
        }
        return nextTransaction;
    }


    private TransactionNode findInPreviousTransactions(TestExec testExec, Request inboundRequest) {
        // Check to see if a request inside a transaction matches
        for (TransactionNode transactionNode : previousTransactions) {
            if (transactionNode.getRequest().matches(testExec, inboundRequest)) {
                return transactionNode;
            }
        }
        return null;
    }


    private boolean isPreviousTransactionClose() {
        return previousTransaction != null && previousTransaction.getNavigationTolerance() == NavigationTolerance.CLOSE;
    }


    // A specific transaction is any transaction that is not a transaction node
    private boolean isSpecific(Transaction transaction) {
        // Null is not specific either, so a null result falls through to the later checks in
        // findRespondingTransaction.
        return transaction != null && !(transaction instanceof TransactionNode);
    }


    private void updateLocationInTree(TransactionNode transactionNode) {
        // Nodes that decline being current leave the position, history and conversation unchanged,
        // although findRespondingTransaction still returns their transaction.
        if (!transactionNode.isDeclineBeingCurrent()) {
            Conversation work = transactionNode.getConversation();
            previousTransaction = transactionNode;
            // The contains check keeps the history free of duplicates, so the back-navigation list
            // grows only by distinct nodes.
            if (!previousTransactions.contains(transactionNode)) {
                previousTransactions.add(transactionNode);
            }
            // The session follows the node's owning conversation whenever the node has one, which
            // keeps later navigation in that tree.
            if (work != null && !work.equals(conversation)) {
                conversation = work;
            }
        }
    }


    void updateSessionData(TestExec testExec, List<String> names) {
        // A name whose test exec value is null is removed from the session, so clearing a state
        // value also drops it from the session.
        for (String name : names) {
            Object value = testExec.getStateValue(name);
            if (value == null) {
                this.data.remove(name);
            } else {
                this.data.put(name, value);
            }
        }
        this.lastAccessed = System.currentTimeMillis();
    }


    boolean finalizeRequestProcessing() {
        // A session without a conversation counts as finished at once.
        if (conversation == null) {
            return true;
        }
        try {
            lastAccessed = System.currentTimeMillis();
            // If no request ever moved the session to a node, the conversation is cleared and the
            // session is closed through SessionManager.
            if (previousTransaction == null) {
                conversation = null;
                SessionManager.closeSession(this);
                return true;
            }
            // The conversation was non-null on entry and this path does not change it, so this
            // gives false and the session stays open.
            return conversation == null;
        } finally {
            // The release sits in finally, so the permit taken in getNextResponses is freed even
            // if closing the session throws.
            semaphore.release();
        }
    }


    long getIdleTime() {
        // This is measured in milliseconds; for example, a last access 30000 ms ago gives 30000.
        return System.currentTimeMillis() - lastAccessed;
    }


    @Override
    public String toString() {
        // The text comes from a resource template filled with the previous transaction, the token
        // and the tracked session, in that order.
        return ModuleVSE.resources.get("autogen.vse.stateful.Session.str.4", new Object[]{previousTransaction, token, trackedSession});
    }
}
