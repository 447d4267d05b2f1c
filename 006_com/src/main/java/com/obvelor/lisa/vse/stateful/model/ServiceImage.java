package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * a service image of conversations
 *
 */
public class ServiceImage extends NamedObject implements IWriteXML, ServiceImageVisitable, NotedObject {
    /**
     * reused empty response list for getURRAsList when there's no
     * conversational or stateless unknown response 
     */
    private static final List<TransientResponse> EMPTY_RESPONSE_LIST = Collections.<TransientResponse>emptyList();

    private Date created, lastModified;
    private String version, buildNumber, notes;
    private List<Conversation> conversations;
    private List<TransactionNode> statelessTransactions;
    private Response unknownConversationalRequestResponse, unknownStatelessRequestResponse;

    /**
     * create a service image with default settings
     */
    public ServiceImage() {
        super();
        // Both dates start as the same instant, so a fresh image reports no modification since
        // creation.
        created = lastModified = new Date();
        // When the system property is absent the version defaults to "5.0"; setVersion later
        // stores null for an empty value instead.
        version = System.getProperty("lisa.version.number", "5.0");
        buildNumber = Environment.getBuildNumber();
        notes = null;
        conversations = new LinkedList<Conversation>();
        statelessTransactions = new LinkedList<TransactionNode>();
        unknownConversationalRequestResponse = null;
        unknownStatelessRequestResponse = null;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        // A null creation date is rejected, so getCreated never returns null once set through
        // here.
        if (created == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImage.str.0")); //$NON-NLS-1$
        }
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        // This checks created, not the argument, so a null lastModified is accepted and stored.
        if (created == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImage.str.1")); //$NON-NLS-1$
        }
        this.lastModified = lastModified;
    }

    public String getVersion() {
        return version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setVersion(String version) {
        // An empty version is stored as null, and any other value is trimmed, so "  x " becomes
        // "x".
        this.version = StrUtil.isEmpty(version) ? null : version.trim();
    }

    public void setBuildNumber(String buildNumber) {
        // Same rule as setVersion: empty becomes null, anything else is trimmed.
        this.buildNumber = StrUtil.isEmpty(buildNumber) ? null : buildNumber.trim();
    }

    /**
     * notes may be null
     */
    public String getNotes() {
        return notes;
    }

    /**
     * set the notes
     *
     * @param notes the new notes
     */
    public void setNotes(String notes) {
        // An empty string is stored as null, but unlike version and build number the notes are not
        // trimmed.
        this.notes = StrUtil.isEmpty(notes) ? null : notes;
    }

    /**
     * add a conversation to the service image
     *
     * @return the new conversation
     */
    public Conversation addConversation() {
        // The default name uses size plus one, so names can repeat after a removal; with two
        // conversations and one removed, the next one is numbered 2 again.
        String name = ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImage.str.2", Integer.valueOf(conversations.size() + 1)); //$NON-NLS-1$
        Conversation conversation = new Conversation(name);
        conversations.add(conversation);
        return conversation;
    }

    /**
     * get the list of conversations that are in this service image
     *
     * @return a list of zero or more conversations
     */
    public List<Conversation> getConversations() {
        // This returns the live list, and callers such as the combiner add to it directly.
        return conversations;
    }

    /**
     * remove a conversation from the service image
     *
     * @param conversation the conversation to remove
     */
    public void removeConversation(Conversation conversation) {
        // Removing a conversation that is not in the list throws instead of being silently
        // ignored.
        if (!conversations.remove(conversation)) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImage.str.3")); //$NON-NLS-1$
        }
    }

    /**
     * shortcut accessor to add the transaction as stateless; the node's
     * navigation tolerance and conversation are cleared
     *
     * @param transactionNode the node to add
     */
    public void addStatelessTransaction(TransactionNode transactionNode) {
        // A stateless node carries no navigation tolerance and no conversation, so both are
        // cleared before it joins the list.
        transactionNode.setNavigationTolerance(null);
        transactionNode.setConversation(null);
        statelessTransactions.add(transactionNode);
    }

    /**
     * get the list of stateless transactions
     *
     * @return the stateless transactions
     */
    public List<TransactionNode> getStatelessTransactions() {
        // This returns the live list; changes made through it change the image.
        return statelessTransactions;
    }

    /**
     * delete a stateless transaction
     *
     * @param transaction the transaction
     */
    public void removeStatelessTransaction(TransactionNode transaction) {
        // Removing a transaction that is not present throws IllegalStateException.
        if (!statelessTransactions.remove(transaction)) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.model.ServiceImage.str.4")); //$NON-NLS-1$
        }
    }

    /**
     * may be null if not defined
     *
     * @return the response for conversational mode
     */
    public Response getUnknownConversationalRequestResponse() {
        return unknownConversationalRequestResponse;
    }

    /**
     * set the response to use when a request does not match any conversation
     *
     * @param unknownConversationalRequestResponse the response; may be null
     */
    public void setUnknownConversationalRequestResponse(Response unknownConversationalRequestResponse) {
        this.unknownConversationalRequestResponse = unknownConversationalRequestResponse;
    }

    /**
     * may be null if not defined
     *
     * @return the response for stateless mode
     */
    public Response getUnknownStatelessRequestResponse() {
        return unknownStatelessRequestResponse;
    }

    /**
     * set the response to use when a request does not match any conversation for the stateless mode
     *
     * @param unknownStatelessRequestResponse the response
     */
    public void setUnknownStatelessRequestResponse(Response unknownStatelessRequestResponse) {
        this.unknownStatelessRequestResponse = unknownStatelessRequestResponse;
    }

    /**
     * get the unknown response for the given mode, as a list
     *
     * @param conversational true if conversational, else stateless
     * @return an empty or one-item list
     */
    public List<TransientResponse> getURRAsList(boolean conversational) {
        // The chosen response is wrapped in a new TransientResponse marked unknown; the stored
        // response is left unchanged.
        Response response = conversational ? getUnknownConversationalRequestResponse() : getUnknownStatelessRequestResponse();
        if (response != null) {
            TransientResponse result = new TransientResponse(response);
            result.setUnknown(true);
            // The returned list has a fixed size, so callers must not add to it or remove from it.
            return Arrays.asList(result);
        }
        else {
            // The shared empty list cannot be modified, so callers must not add to it.
            return EMPTY_RESPONSE_LIST;
        }
    }

    @Override
    public long getMemoryUsed() {
        // The buildNumber field is not counted, and the constant 16 is added to the total. Both
        // unknown responses are added only when they are set.
        long result = super.getMemoryUsed() +
                        getMemoryUsed(created) +
                        getMemoryUsed(lastModified) +
                        getMemoryUsed(version) +
                        getMemoryUsed(notes) +
                        getMemoryUsed(conversations) +
                        getMemoryUsed(statelessTransactions) + 16;
        if (unknownConversationalRequestResponse != null) {
            result += unknownConversationalRequestResponse.getMemoryUsed();
        }
        if (unknownStatelessRequestResponse != null) {
            result += unknownStatelessRequestResponse.getMemoryUsed();
        }
        return result;
    }

    @Override
    public void writeXML(PrintWriter out) {
        ServiceImageContext.writeXML(out, this);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.vse.stateful.model.ServiceImageVisitable#accept(com.obvelor.lisa.vse.stateful.model.SIVisitor)
     */
    public void accept(SIVisitor v) {
        // The visitor sees the image first, then the stateless and conversational unknown
        // responses, then the conversations, then the stateless transactions, and afterVisit comes
        // last.
        v.onVisit(this);
        if (getUnknownStatelessRequestResponse() != null) {
            getUnknownStatelessRequestResponse().accept(v);
        }
        if (getUnknownConversationalRequestResponse() != null) {
            getUnknownConversationalRequestResponse().accept(v);
        }
        // These null checks only matter if a subclass overrides the getters, because the
        // constructor always creates both lists.
        if (getConversations() != null) {
            for (Conversation c : getConversations()) {
                c.accept(v);
            }
        }
        if (getStatelessTransactions() != null) {
            for (TransactionNode t : getStatelessTransactions()) {
                t.accept(v);
            }
        }
        v.afterVisit(this);
    }
}
