package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Marker is a transaction marker, a wrapper that is used in place of and always referring to an actual transaction.
 */
public final class Marker implements Comparable<Marker> {

    private static final String PROPERTY_REFERENCE = "{{lisa.vse.session.key}}";
    private static final List<TokenLocation> EMPTY_LIST = Collections.<TokenLocation>emptyList();

    private TransactionStore store;
    private String display;
    private long creationTime;
    private long id;
    private boolean forceStateless;
    private String token;
    private String replaceToken;
    private List<TokenLocation> tokenLocations;

    /**
     * Only the creation time and id are kept. The transaction itself is read back from the store
     * every time it is needed.
     */
    Marker(TransactionStore store, Transaction transaction) {
        this.store = store;
        creationTime = transaction.getCreationTime();
        id = transaction.getId();
        setDisplay(transaction);
    }

    /**
     * The id of the transaction wrapped by this marker
     * @return id
     */
    long getTransactionId() {
        return id;
    }

    /**
     * Get the wrapped Transaction for this Marker, with no protocol manipulation
     * @return Transaction
     */
    public Transaction getTransaction() {
        return getTransaction(null, null, null);
    }

    /**
     * Get the wrapped Transaction for this Marker, appropriately manipulating it based on the remaining arguments
     * @param testExec TestExec
     * @param transportProtocol TransportProtocol that contains the DataProtocols; no DataProtocol is applied if null
     * @param dataProtocol a DataProtocol within the TransportProtocol; only the DataProtocols before it are applied, all of them if not specified
     * @return Transaction
     */
    public Transaction getTransaction(TestExec testExec, TransportProtocol transportProtocol, DataProtocol dataProtocol) {
        Transaction transaction = store.readTransaction(this);
        if (transportProtocol != null) {
            Request request = transaction.getRequest();
            boolean done = false;
            // Request updates stop at the given data protocol, or run through all of them when it
            // is null or not found. Responses are then updated only if that protocol was not found
            // among the request protocols.
            for (DataProtocol dp : transportProtocol.getDataProtocols(true)) {
                if (dp.equals(dataProtocol)) {
                    done = true;
                    break;
                }
                dp.updateRequest(testExec, request);
            }
            if (!done) {
                List<Response> responses = transaction.getResponses();
                for (DataProtocol dp : transportProtocol.getDataProtocols(false)) {
                    if (dp.equals(dataProtocol)) {
                        break;
                    }
                    for (Response response : responses) {
                        dp.updateResponse(testExec, response);
                    }
                }
            }
        }

        // Token replacement runs after the protocol updates, so it sees the responses those
        // updates produced.
        if (!StrUtil.isEmpty(replaceToken)) {
            updateTokenReferences(transaction, replaceToken);
        }

        return transaction;
    }

    /**
     * Is the wrapped Transaction forced to be stateless.
     */
    public boolean isForceStateless() {
        return forceStateless;
    }

    /**
     * Set the current force stateless flag.
     * @param forceStateless boolean true to force stateless, false to consider stateful
     */
    public void setForceStateless(boolean forceStateless) {
        this.forceStateless = forceStateless;
    }

    /**
     * Get a list of the currently set token reference locations within the conversation; will be empty if no token or none referenced
     */
    public List<TokenLocation> getTokenLocations() {
        return tokenLocations == null ? EMPTY_LIST : tokenLocations;
    }

    /**
     * Get the currently set token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Set the starter token for the wrapped Transaction.
     * @param testExec TestExec
     * @param transportProtocol TransportProtocol that contains the DataProtocols
     * @param dataProtocol a DataProtocol within the TransportProtocol; only the DataProtocols before it are applied, all of them if not specified
     * @param token String
     */
    public void setToken(TestExec testExec, TransportProtocol transportProtocol, DataProtocol dataProtocol, String token) {
        Transaction transaction = getTransaction(testExec, transportProtocol, dataProtocol);
        // Locations are recomputed from scratch. A null or empty token leaves them null, which
        // getTokenLocations reports as the shared empty list.
        tokenLocations = null;
        if (StringUtils.isNotEmpty(token)) {
            List<Response> responses = transaction.getResponses();
            for (int responseIndex=0; responseIndex < responses.size(); responseIndex++) {
                Response response = responses.get(responseIndex);
                ParameterList metaData = response.getMetaData();
                String body = response.isBinary() ? null : response.getBodyAsString();
                // A body gives only its first match, while each meta data value gives every match.
                // Body locations use -1 as the meta index.
                int p = body == null ? -1 : body.indexOf(token);
                if (p >= 0) {
                    if (tokenLocations == null) {
                        tokenLocations = new ArrayList<>(3);
                    }
                    tokenLocations.add(new TokenLocation(responseIndex, -1, p, p + token.length()));
                }
                for (int metaIndex=0; metaIndex < metaData.size(); metaIndex++) {
                    String value = metaData.get(metaIndex).getValue();
                    // The search resumes after the end of each match, so overlapping occurrences
                    // are not counted. For example, "aa" in "aaaa" is found at 0 and 2.
                    for (p = value == null ? -1 : value.indexOf(token); p >= 0; p = value.indexOf(token, p + token.length())) {
                        if (tokenLocations == null) {
                            tokenLocations = new ArrayList<>(3);
                        }
                        tokenLocations.add(new TokenLocation(responseIndex, metaIndex, p, p + token.length()));
                    }
                }
            }
        }
        this.token = token;
    }

    /**
     * Set the replacement token.
     * @param replaceToken String
     */
    void setReplaceToken(String replaceToken) {
        this.replaceToken = replaceToken;
    }
    
    /**
     * Resets the pretty display name for this marker.
     */
    void resetDisplayText(TestExec testExec, TransportProtocol transportProtocol, DataProtocol dataProtocol) {
        setDisplay(getTransaction(testExec, transportProtocol, dataProtocol));
    }

    /**
     * Set the pretty display name for this marker, based on the given transaction.
     * @param transaction Transaction
     */
    private void setDisplay(Transaction transaction) {
        this.display = transaction.getRequest().getHTMLString(false).replace("{}", "");
    }

    /**
     * Replace all the occurrenees of a replace token in all text strings of a transaction with the more user-friendly {{lisa.vse.session.key}}
     * @param transaction Transaction
     * @param tokenToReplace String
     */
    private static void updateTokenReferences(Transaction transaction, String tokenToReplace) {
        for (Response response : transaction.getResponses()) {
            if (!response.isBinary()) {
                final String body = response.getBodyAsString();
                if (!StrUtil.isEmpty(body)) {
                    response.setBody(replaceTokenWithProperty(body, tokenToReplace));
                }
            }
            for (Parameter meta : response.getMetaData()) {
                final String value = meta.getValue();
                if (!StrUtil.isEmpty(value)) {
                    meta.setValue(replaceTokenWithProperty(value, tokenToReplace));
                }
            }
        }
    }

    /**
     * In the given text, replace the token string with the property reference {{lisa.vse.session.key}}
     * @param text String
     * @param replace String that will be replaced (the 'token')
     */
    private static String replaceTokenWithProperty(String text, String replace) {
        int p = text.indexOf(replace);
        if (p < 0) {
            return text;
        }

        StringBuilder buffer = new StringBuilder(text);
        // Searching resumes after the inserted reference, so a token that appears inside the
        // reference text is not replaced again.
        for (; p >= 0; p = buffer.indexOf(replace, p + PROPERTY_REFERENCE.length())) {
            buffer.delete(p, p + replace.length()).insert(p, PROPERTY_REFERENCE);
        }

        return buffer.toString();
    }

    // ======================== overriden Object methods

    @Override
    public int compareTo(Marker theOther) {
        // Ordering and equality use creationTime first, then id. Two markers created at the same
        // time compare equal only when their ids also match.
        if (this.creationTime < theOther.creationTime) {
            return -1;
        }
        if (this.creationTime > theOther.creationTime) {
            return 1;
        }
        if (this.id < theOther.id) {
            return -1;
        }
        if (this.id > theOther.id) {
            return 1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Marker && compareTo((Marker)object) == 0;
    }

    @Override
    public int hashCode() {
        // The hash mixes the creation time with the id, both of which equals compares, so equal
        // markers have equal hash codes.
        int value = (int)creationTime;
        return value ^ (int)id;
    }

    @Override
    public String toString() {
        return display;
    }

}
