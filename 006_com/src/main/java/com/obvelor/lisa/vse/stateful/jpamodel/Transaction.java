package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * A Transaction is a very simple abstraction - it is a paired request and response. However, there are some meta
 * fields. If a Transaction's <code>parent</code> is not null, then the transaction is a "specific" for that parent.
 * Otherwise, it represents a true request/response pair. A parent's navigation tolerance is a set of parameters
 * that drive how "strict" the navigation should be. If the parent has a tolerance of "exact", then one of that
 * transactions "specifics" must match perfectly in order for it to be navigable, otherwise, it is considered
 * undefined, and the VSE should act as a session proxy. If you modify the live portions (request, traffic)
 * of any child by hand, then you must call resequenceTransactions().
 *
 */
@Entity
@Table(name = "SVSE_TRANSACTIONS", uniqueConstraints = @UniqueConstraint (columnNames = "REQUEST_REQUEST_ID"))
public class Transaction implements Serializable {


    private static final Log log = LogFactory.getLog(Transaction.class.getName());

    private static final String DEFAULT_DESCRIPTION = ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.0");

    private static final long serialVersionUID = 8504166528148775362L;

    
    /**
     * a meta param name
     */
    @NonNls
    public static final String NOTE_PARAM = "note";
    

    // for ordering of transaction runs
    private long creationTime;

    private Conversation conversation;

    private Transaction parent;

    // 0 when unassociated,
    // greater than 0 otherwise
    private int depth;

    private Traffic traffic;

    private boolean meta;

    private NavigationTolerance navigationTolerance;

    /**
     * Creates a transaction holding an empty request and a single empty response.
     *
     * @param meta true to create a meta transaction (signature matching), false for a specific (exact matching)
     * @return the new, unpersisted transaction
     */
    public static Transaction createEmptyTransaction(boolean meta) {
        Transaction empty = new Transaction(meta);
        Request emptyRequest = new Request();
        // Meta transactions match requests by signature, while specifics must match exactly.
        emptyRequest.setMatchTolerance(meta ? MatchTolerance.SIGNATURE : MatchTolerance.EXACT);
        empty.setRequest(emptyRequest);
        // The new transaction gets exactly one empty response, at sequence number 0.
        empty.addResponse(new Response());
        return empty;
    }

    private List<Transaction> children = new ArrayList<Transaction>();

    private Integer sequenceNumber;



    private List<Transaction> specifics;

    private Request request;

    private List<Response> responses;

    private boolean allowDupSpecifics;
    private boolean declineBeingCurrent;

    private boolean enabled;




    /**
     * Constructs and initializes the JPA Transaction but
     * does not populate it with any details.  It is presumed that
     * the system will fill this out with accessors.
     *
     * @see #createMetaTransaction()
     */
    public Transaction() {
        this(false);
    }

     public Transaction(boolean meta)  {
        this.meta = meta;
        if (meta) {
            this.navigationTolerance = NavigationTolerance.DEFAULT;
        }
        // nanoTime values are only meaningful compared within one JVM run. The field is
        // @Transient-accessed, so it is not carried through persistence.
        this.creationTime = System.nanoTime();
        depth = 0;
        allowDupSpecifics = false;
        declineBeingCurrent = false;
        this.enabled = true;
        // The field initialiser's ArrayList is replaced here by a LinkedList. Any constructor path
        // ends up with the LinkedList.
        this.children = new LinkedList<Transaction>();
        this.specifics = new LinkedList<Transaction>();
        this.responses = new LinkedList<Response>();
        this.suggestedChildren = new LinkedList<Transaction>();
    }

    /**
     * Called just before the entity is persisted. Resequences the transactions, so any
     * tampering is fixed
     */
    @PrePersist
    @SuppressWarnings("unused")
    protected void prePersist() {
        // Sequence numbers feed @OrderBy, so they are rewritten from list order before saving. A
        // list edited by hand is stored in its current order.
        this.resequenceTransactions(this.getSpecifics());
        this.resequenceTransactions(this.getChildren());
        this.resequenceResponses();
        // A transaction missing traffic inherits the conversation's traffic, but only when it
        // belongs to a conversation.
        if (this.getTraffic() == null && this.getConversation() != null) {
            this.setTraffic(this.getConversation().getTraffic());
        }
        // everything else is handled automatically by cascades
    }

    /**
     * Called just before the entity is removed - this makes sure that the children are also removed
     */
    @PreRemove
    @SuppressWarnings("unused")
    protected void preRemove() {
        Transaction t;
        // Specifics are detached one at a time and are not removed explicitly. Their @PrivateOwned
        // mapping is relied on to delete them.
        while (this.getSpecifics().size() > 0) {
            t = this.getSpecifics().remove(0);
            t.setParentTransaction(null);
        }
        // Children are detached and then removed through the entity manager, which runs their own
        // preRemove and so clears the subtree depth-first.
        while (this.getChildren().size() > 0) {
            t = this.getChildren().remove(0);
            t.setParentTransaction(null);
            JpaUtil.getVSEUtil().getEm().remove(t);
        }
    this.setConversation(null);
    this.setTraffic(null);

    }

    /**
     * Calling this method ensures that all children in the list have the will have their
     * sequence numbers set to reflect the parents order.
     *
     * @param transactions A live list from the database - either the children or the specifics
     */
    protected void resequenceTransactions(List<Transaction> transactions) {
        // Each transaction in the list takes its index as its sequence number, and also this
        // transaction's conversation and traffic. An empty list does nothing.
        int size = transactions.size();
        for (int i = 0; i < size; i++) {
            Transaction transaction = transactions.get(i);
            transaction.setSequenceNumber(i);
            transaction.setConversation(this.getConversation());
            transaction.setTraffic(getTraffic());
        }
    }

    /**
     * Resequence the responses of this transaction to get the OrderBy value correct
     */
    protected void resequenceResponses() {
        // Response sequence numbers are rewritten 0..n-1 from the current list order, so @OrderBy
        // on responses reloads them in the same order.
        int size = this.getResponses().size();
        for (int i = 0; i < size; i++) {
            Response r = this.getResponses().get(i);
            r.setSequenceNumber(i);
        }
    }

    /**
     * The time (in nanoseconds) that this transaction was created at.
     *
     * @return A value suitable for use in comparing to other calls
     * to getCreationTime.
     */
    @Transient
    public long getCreationTime() {
        return this.creationTime;
    }

    /**
     * Returns the order of this transaction within its parent.
     *
     * @return the sequence number of the Transaction
     */
    @SuppressWarnings("nullness")
    @Column(name = "SEQUENCE_NUMBER")
    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    protected void setSequenceNumber(Integer i) {
        this.sequenceNumber = i;
    }

    /**
     * The ID of this transaction
     *
     * @return The id of this transaction
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "TRANSACTION_ID")
    public Long getId() {
        return this.id;
    }

    protected void setId(Long id) {
        this.id = id;
    }

    /**
     * Meta data is data related to the transaction on a Meta level. Currently always empty.
     */
    @Transient
    public ParameterList getMetaData() {
        ParameterList ret = new ParameterList(false);
        return ret;
    }

    @Column(name = "ALLOW_DUP_SPECIFICS", nullable = true)
    public boolean isAllowDupSpecifics() {
        return allowDupSpecifics;
    }

    public void setAllowDupSpecifics(boolean allowDupSpecifics) {
        this.allowDupSpecifics = allowDupSpecifics;
    }

    @Column(name = "DECLINES_BEING_CURRENT", nullable = true)
    public boolean isDeclineBeingCurrent() {
        return declineBeingCurrent;
    }

    public void setDeclineBeingCurrent(boolean declineBeingCurrent) {
        this.declineBeingCurrent = declineBeingCurrent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return 0 if this transaction is unassociated, otherwise its nesting level
     * (1 for a root transaction of a conversation)
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * Get the note for this transaction - notes are not supported yet.
     *
     * @return Always an empty String
     */
    @SuppressWarnings({"ConstantConditions"})
    @Transient
    public String getNote() {
        if (this.isMeta()) {
            return "";
        } else {
            return "";
        }
    }

    /**
     * Set the note for this transaction - notes are not supported yet, so this does nothing.
     *
     * @param s The new note - can be null
     */
    public void setNote(String s) {
        if (this.isMeta()) {
        } else {
        }
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * A tag built from the depth of the transaction (TXN_5)
     *
     * @return The tag
     */
    @Transient
    public String getTag() {
        // The tag depends only on depth, so every transaction at the same depth gets the same tag,
        // for example TXN_2.
        return "TXN_" + getDepth() + "";
    }

    /**
     * The traffic is probably null for most Transactions, or it is part of a Specific's
     * definition.
     *
     * @return The Traffic associated with this specific or null if none is.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "TRAFFIC_ID")
    public Traffic getTraffic() {
        return traffic;
    }

    /**
     * Sets the associated traffic - this must not be an existing traffic otherwise
     * the traffic will not be abandoned when you save the transaction. It is up to
     * the client code to clean up the parent.
     *
     * @param traffic The replacement traffic
     */
    protected void setTraffic(Traffic traffic) {
        this.traffic = traffic;
    }

    /**
     * This should be called when a new traffic is attached or removed from this tree. It will
     * propagate changes to the children and the specifics.
     */
    private void propagateTrafficChange() {
        Traffic newTraffic = this.getTraffic();
        // Traffic and conversation are treated as exclusive here, so setting traffic clears the
        // conversation on this node and on its specifics.
        if (newTraffic != null) { // remove any conversation the user set
            this.setConversation(null);
        }
        // Children are updated recursively, but specifics are updated one level only because they
        // never carry their own children through this path.
        for (Transaction child : this.getChildren()) {
            child.setTraffic(newTraffic);
            child.propagateTrafficChange();

        }
        for (Transaction specific : this.getSpecifics()) {
            specific.setTraffic(newTraffic);
            if (newTraffic != null) {
                specific.setConversation(null);
            }
        }
    }

    /**
     * A Transaction can appear in a single conversation - the "real" session that
     * produced the traffic.
     *
     * @return The parent conversation or null if no session
     */
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @JoinColumn(name = "CONVERSATION_ID")
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Sets the associated conversation.
     *
     * @param conversation The new parent conversation
     */
    protected void setConversation(Conversation conversation) {
        // This keeps depth consistent with the conversation: losing it resets depth to 0, and
        // gaining it lifts depth from 0 to 1. Any other nonzero depth is kept.
        this.conversation = conversation;
        if ((conversation == null) && (this.getDepth() > 0)) {
            this.setDepth(0);
        } else if ((conversation != null) && this.getDepth() == 0) {
            this.setDepth(1);
        }
    }

    /**
     * A Transaction can be a specific for another transaction. The parent must be
     * a meta transaction, though a non-meta (non-specific) might be used whther other
     * non-specifics produced children (Step 1 produces a page with some links, Step 2, the clicked link,
     * is attached as a child of Step 1)
     *
     * @return The parent transaction or null if no parent
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID")
    public Transaction getParent() {
        return parent;
    }

    /**
     * Sets the associated parent. The parent must be a meta transaction
     *
     * @param t The new parent
     */
    protected void setParent(Transaction t) {
        this.parent = t;
    }

    /**
     * A shortcut method to set this to be a specific (or child, if this is a meta transaction)
     * of the supplied parent, which must be a meta transaction.
     *
     * @param parent The parent - this must be a meta transaction, or null to detach
     * @throws IllegalStateException If the parent is not a meta transaction or is this transaction.
     */
    @Transient
    public void setParentTransaction(Transaction parent) {
        this.setParentTransaction(parent, -1);
    }

    @Transient
    public void setParentTransaction(Transaction parent, int childIndex) {
        // Only meta transactions may be parents. A null parent is allowed and means detach.
        if (parent != null && !parent.isMeta()) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.3", parent));
        }
        // Comparison uses equals, so two distinct unsaved transactions never compare equal here,
        // while persisted ones compare by id.
        if (parent != null && this.equals(parent)) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.4"));
        }
        Transaction oldParent = this.getParent();
        if (oldParent != null) {
            // A meta transaction sits in its parent's children list and a specific sits in the
            // specifics list, so each is removed from the list that holds it.
            if (this.isMeta()) {
                oldParent.disassociateChild(this);
            } else {
                oldParent.getSpecifics().remove(this);
                oldParent.resequenceTransactions(oldParent.getSpecifics());
            }
        }
        this.setParent(parent);
        // With no parent, depth is 1 inside a conversation and 0 when unassociated. Specifics
        // mirror that value.
        if (parent == null) { // set depth correctly for parent and any children
            this.setDepth((this.getConversation() == null) ? 0 : 1);
            if(this.isMeta()) {
                for (Transaction specific : this.getSpecifics()) {
                    specific.setDepth((this.getConversation() == null) ? 0 : 1);
                }
                this.propagateConversationChange();
                if (this.getConversation() != null) {
                    this.changeDepthDeeply(1);
                }
            }
        } else {
            Conversation newConversation = parent.getConversation();
            int count = 1;
            // setConversation also bumps depth from 0 to 1 when a conversation is present. The
            // loop below then overwrites depth with the real nesting level.
            this.setConversation(newConversation);
            if (newConversation != null) {
                // The traffic always follows the parent's conversation, overriding any traffic set
                // earlier on this transaction.
                this.setTraffic(this.conversation.getTraffic());
            }
            if(this.isMeta()) {
                // An index outside the current list, including any negative value, falls back to
                // appending.
                if (childIndex >= 0 && childIndex < parent.getChildren().size()) {
                    parent.associateChild(this, childIndex);
                } else {
                    parent.associateChild(this, -1);
                }
                this.propagateConversationChange();
            } else {
                if (childIndex >= 0 && childIndex < parent.getSpecifics().size()) {
                    parent.getSpecifics().add(childIndex, this);
                } else {
                    parent.getSpecifics().add(this);
                }
                parent.resequenceTransactions(parent.getSpecifics());
            }
            // Depth counts the ancestors plus one. For a meta transaction under a root meta at
            // depth 1, one step up reaches null, so count goes 1 → 2 → 3 and is then adjusted
            // below.
            while (parent != null) {
                count++;
                parent = parent.getParent();
            }
            // A specific takes the same depth as its meta parent rather than one more, so the
            // extra step is taken back. A specific of a depth-1 root gets depth 1.
            if (!this.isMeta()) {
                count--;
            }
            // Specifics share their meta's depth, so they are brought along whenever the meta's
            // depth changes; changeDepthDeeply also puts the children one level deeper.
            if(this.isMeta()) {
                this.changeDepthDeeply(count);
            } else {
                this.setDepth(count);
            }
        }
    }

    /**
     * Similar to {@link #propagateTrafficChange()}
     */
    private void propagateConversationChange() {
        Conversation newConversation = this.getConversation();
        // This mirrors propagateTrafficChange: a non-null conversation clears traffic on this node
        // and on its specifics. Children then recurse.
        if (newConversation != null) { // remove any traffic the user set
            this.setTraffic(null);
        }
        for (Transaction child : this.getChildren()) {
            child.setConversation(newConversation);
            child.propagateConversationChange();

        }
        for (Transaction specific : this.getSpecifics()) {
            specific.setConversation(newConversation);
            if (newConversation != null) {
                specific.setTraffic(null);
            }
        }
    }

    /**
     * Returns a flag - if true, then this is a "super" or meta transaction. That means that it has a
     * "loose" request, and it <em>is</em> a response to one or more actual transactions. If the meta transaction's navigation
     * tolerance is "exact" then one of its specifics will be chosen to be used to respond. Otherwise it acts
     * as a session proxy, and responses with that request and that id will be routed back out to the target.
     *
     * @return true if this is a meta transaction, false if it is a specific within a meta transaction
     */
    public boolean isMeta() {
        return meta;
    }

    /**
     * If the meta flag is set to true, then this is a "super" or meta transaction. That means that it has a
     * "loose" request, and it <em>is</em> a response to one or more actual transactions. If the meta transaction's navigation
     * tolerance is "exact" then one of its specifics will be chosen to be used to respond. Otherwise it acts
     * as a session proxy, and responses with that request and that id will be routed back out to the target.
     *
     * @param meta true if this is a meta transaction, false if it is a specific within a meta transaction
     */
    protected void setMeta(boolean meta) {
        this.meta = meta;
    }

    /**
     * Defines how strict or loose the navigation is through this set of specifics.
     * This will only show up for "meta" Transactions - this is because non-meta ones are
     * never navigated to. Previous navigation requires that they match perfectly.
     *
     * @return Tells how navigation should perform
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "NAVIGATION_TOLERANCE")
    public NavigationTolerance getNavigationTolerance() {
        return navigationTolerance;
    }

    /**
     * Defines how strict or loose the navigation is through this set of specifics.
     *
     * @param navigationTolerance Tells how navigation should perform
     */
    public void setNavigationTolerance(NavigationTolerance navigationTolerance) {
        this.navigationTolerance = navigationTolerance;
    }

    /**
     * Children are transactions that follow their parent. This only works on "meta" transaction levels - real
     * transactions are never stored in meshes.
     * <p/>
     * TODO: What about conversation branches?? In the UI how would they look??
     * <p/>
     * IMPORTANT NOTE: You cannot modify this List to add or remove children to this Transaction. You
     * must use the other methods. If you do, you will mess up all of the parent/sequence number stuff. You
     * can however add or remove items to the descendent branches - changing the index of these
     * will not have any effect because the sequenceNumber field will not get updated.
     * <p/>
     * IMPORTANT NOTE: You cannot swap the children without calling the associated helper method.
     *
     * @return A List of Transactions. Each child must correspond with a conversation.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(name = "SVSE_CHILD_TXNS")
    @OrderBy("sequenceNumber ASC")
    public List<Transaction> getChildren() {
        try {
            return this.children;
        } catch (StackOverflowError e) {
            StringBuilder msg = new StringBuilder(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.5"));
            msg.append(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.6"));
            StackOverflowError soe = new StackOverflowError(msg.toString());
            soe.initCause(e);
            log.error(msg, soe);
            System.out.println(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.7", msg));
            throw soe;
        }

    }

    protected void setChildren(List<Transaction> children) {
        this.children = children;
    }

    /**
     * A utility method to swap the position of the two transactions.
     *
     * @param index1 The position of the first transaction to swap
     * @param index2 The position of the second transaction to swap
     */
    @SuppressWarnings({"MagicConstant"})
    public void swapChildren(int index1, int index2) {
        // This throws IndexOutOfBoundsException for an index outside children. Swapping an index
        // with itself only resequences.
        Transaction t1 = this.children.get(index1);
        this.children.set(index1, this.children.get(index2));
        this.children.set(index2, t1);
        this.resequenceTransactions(this.children);
    }

    /**
     * Internal method to associate a child to a parent. This will set the parent link on the child.
     * All responsibility for maintaining the referential integrity of the persistence system
     * falls to the caller.
     *
     * @param child The transaction to associate. This must be a non-specific.
     */
    protected void associateChild(Transaction child) {
        this.associateChild(child, -1);
    }

    /**
     * Internal method to associate a child to a parent. This will set the parent link on the child.
     * All responsibility for maintaining the referential integrity of the persistence system
     * falls to the caller.
     *
     * @param child The transaction to associate. This must be a non-specific.
     * @param index Where to insert the child - pass -1 to append.
     */
    @SuppressWarnings({"MagicConstant"})
    public void associateChild(Transaction child, int index) {
        // The child takes this transaction's conversation and traffic at attach time. Its own
        // descendants are not updated here; setParentTransaction does that afterwards.
        child.setParent(this);
        child.setConversation(this.getConversation());
        child.setTraffic(this.getTraffic());
        // Only -1 means append. Any other index goes straight to List.add and must lie within
        // 0..size.
        if (index == -1) {
            this.children.add(child);
        } else {
            this.children.add(index, child);
        }
        this.resequenceTransactions(this.children);
    }

    /**
     * Removes a child. This will clear the parent link on the child.
     * All responsibility for maintaining the referential integrity of the persistence system
     * falls to the caller.
     *
     * @param child The transaction to remove
     */
    public void disassociateChild(Transaction child) {
        if (child == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.8"));
        }
        // The parent link is compared by equals, which uses id when persisted, so a detached copy
        // with the same id is accepted.
        if (child.parent == null || !child.parent.equals(this)) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.9"));
        }

        // Only the parent link is cleared. The child keeps its conversation, traffic and depth.
        child.setParent(null);
        this.children.remove(child);
        this.resequenceTransactions(this.children);
    }

    /**
     * A List of meta "titles" for the variation transactions. These cannot represent actual previous
     * traffic - they have loose request definitions that are the expected types of requests.
     * <p/>
     * TODO: Model the tests as a list of parameterized calls?
     * <p/>
     * IMPORTANT NOTE: You cannot modify this List to add or remove specifics to this Transaction. You
     * must use the other methods. If you do, you will mess up all of the parent/sequence number stuff. You
     * can however add or remove items to the descendent branches - changing the index of these
     * will not have any effect because the sequenceNumber field will not get updated. Also, the
     * null contract of this List cannot be modified either
     *
     * @return A List of Transactions. Each Transaction must <strong>NOT</strong> have a corresponding live Traffic.
     */
    @PrivateOwned // we must delete specific if they are removed from the list, yet there are no "live" references to them
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(name = "SVSE_SPECIFIC_TXNS")
    @OrderBy("sequenceNumber ASC")
    public List<Transaction> getSpecifics() {
        return this.specifics;
    }

    protected void setSpecifics(List<Transaction> specifics) {
        this.specifics = specifics;
    }

    /**
     * A list of children that are guessed to be likely requests to follow this transaction based
     * on an analysis of the hypertext model tree. Can (but not necessarily) contain
     * children represented here.
     * <p/>
     * IMPORTANT NOTE: This can be manipulated by calling code without fixing up the parent/sequence fields
     * because it represents non-persisted children that are guesses about how the traffic model will look in
     * the future
     *
     * @return A list of child transactions
     */
    @Transient
    public List<Transaction> getSuggestedChildren() {
        return suggestedChildren;
    }

    /**
     * Get the request that this Transaction represents - if it is a meta Transaction
     * then this will be a template request and the parameters, headers, etc.
     * will be regular expressions.
     *
     * @return The Request, or null if none has been set.
     */
    @PrivateOwned
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    public Request getRequest() {
        return this.request;
    }

    /**
     * Set the request that this Transaction represents. Any request previously there will be
     * abandoned. This should not be null.
     *
     * @param request The Request.
     */
    public void setRequest(Request request) {
        this.request = request;
    }

    /**
     * Add a response to the list of possible results to return from this Transaction.
     *
     * @param response The response to add
     */
    public void addResponse(Response response) {
        // The response is linked back first, because the responses mapping is owned by the
        // response's transaction field.
        response.setTransaction(this);
        this.responses.add(response);
        this.resequenceResponses();
    }

    /**
     * Remove and abandon a response from this Transaction
     *
     * @param response The response to remove.
     */
    public void removeResponse(Response response) {
        // A response not in the list is still unlinked from its transaction, and the rest are
        // resequenced.
        this.responses.remove(response);
        response.setTransaction(null);
        this.resequenceResponses();
    }

    /**
     * Swap the order of the responses
     *
     * @param index1 The first index to swap
     * @param index2 The second index to swap
     */
    public void swapResponses(int index1, int index2) {
        // Out-of-range indexes throw IndexOutOfBoundsException before anything is resequenced.
        Collections.swap(this.responses, index1, index2);
        this.resequenceResponses();
    }

    /**
     * Get all responses that this Transaction can produce.
     * <p/>
     * IMPORTANT NOTE: you cannot use this list to add or remove or change the order of the list - because
     * doing so would not fixup the sequenceNumbers. Use the addResponse(), removeResponse() or swapResponses
     *
     * @return The responses
     * @see #addResponse(Response)
     * @see #removeResponse(Response) 
      */
    @PrivateOwned
    @OneToMany(mappedBy = "transaction", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("sequenceNumber ASC")
    public List<Response> getResponses() {
        return this.responses;
    }

    protected void setResponses(List<Response> responses) {
        this.responses = responses;
    }

    /**
     * <p/>
     * A shortcut method to determine if this ad-hoc transaction could be a specific for the given
     * meta transaction.
     * </p>
     *
     * @param theOther The meta transaction to check against.
     * @return true if the ad-hoc transaction represents traffic that could be part of
     *         a test for the parent transaction's test definitions.
     */
    boolean isCombineableWith(Transaction theOther) {
        return this.getRequest().isCombineableWith(theOther.getRequest());
    }

    /**
     * A utility method given a non-meta transaction will create a corresponding
     * meta-transaction. It is up to the client to persist the results.
     *
     * @return A meta-transaction that has a one to one relationship with this Transaction. Nothing is persisted.
     */
    public Transaction createMetaTransaction() {
        if (this.isMeta()) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.10"));
        }
        Transaction metaTransaction = new Transaction(true);
        metaTransaction.setAllowDupSpecifics(this.isAllowDupSpecifics());
        metaTransaction.setDeclineBeingCurrent(this.isDeclineBeingCurrent());
        // A new meta built from a specific always starts at CLOSE tolerance instead of the
        // constructor's DEFAULT.
        metaTransaction.setNavigationTolerance(NavigationTolerance.CLOSE);
        metaTransaction.setRequest(this.getRequest().createMetaRequest());
        metaTransaction.setEnabled(this.isEnabled());
        for (Response response : this.getResponses()) {
            metaTransaction.addResponse(response.createCopyForMeta());
        }
        return metaTransaction;
    }

    /**
     * A utility method given a meta-transaction will create a corresponding
     * specific transaction. It is up to the client to persist the results.
     *
     * @return A specific-transaction that has a one to one relationship with this Transaction. Nothing is persisted.
     */
    public Transaction createSpecificsTransaction() {
        if (!this.isMeta()) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.11"));
        }

        Transaction specific = new Transaction(false);
        // The request is copied as-is rather than turned into a meta request, so the specific
        // keeps the meta's request form.
        specific.setRequest(this.getRequest().createCopy());
        specific.setEnabled(this.isEnabled());
        for (Response response : this.getResponses()) {
            // This reuses the meta-style response copy, the same one used when building a meta.
            specific.addResponse(response.createCopyForMeta());
        }
        return specific;
    }

    /**
     * Create a copy of this transaction - does NOT persist it. Client code is responsible for doing that.
     * There is no parent, sequence number or children for the newly spawned transaction.
     *
     * @return a copy of this
     */
    Transaction createCopy() {
        // Parent, children, specifics, conversation and traffic are not copied, so the copy starts
        // unassociated at depth 0.
        Transaction copy = new Transaction(this.isMeta());
        copy.setAllowDupSpecifics(this.isAllowDupSpecifics());
        copy.setDeclineBeingCurrent(this.isDeclineBeingCurrent());
        copy.setNavigationTolerance(this.getNavigationTolerance());
        copy.setRequest(this.getRequest().createCopy());
        copy.setEnabled(this.isEnabled());
        for (Response response : this.getResponses()) {
            copy.addResponse(response.createCopy());
        }
        return copy;
    }

    /**
     * Produce a human readable String version of this Transaction from its
     * request, or a default description if there is no request.
     *
     * @return a non-null but possibly empty String
     */
    @Transient
    public String getHTMLString() {
        return this.getHTMLString(this.isMeta());
    }

    @Transient
    public String getHTMLString(boolean isMeta) {
        String ret;
        Request ourLatestRequest = this.getRequest();
        if (ourLatestRequest == null) {
            ret = DEFAULT_DESCRIPTION;
        } else {
            ret = ourLatestRequest.getHTMLString(isMeta);
        }
        return ret;
    }

    /**
     * A utility method to walk the tree and change depth from a given start. Each consecutive child (as well
     * as meta specifics) will get its depth value set to the incremented value of its parent. Note that
     * it is highly unlikely that the start depth will be 0 since depth 0 means <em>unassociated</em>.
     * Calling this with a start depth of 0 will make all members unassociated.
     *
     * @param startDepth The depth for the top level this - the top level will have the startDepth, and each child
     *                   will have depth+1
     */
    void changeDepthDeeply(int startDepth) {
        // Only meta transactions form the tree, so calling this on a specific throws.
        if (!this.isMeta()) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.12"));
        }
        this.setDepth(startDepth);
        for (Transaction specific : this.getSpecifics()) {
            specific.setDepth(startDepth);

        }
        // Specifics share the start depth, and children get one more. With a start of 1,
        // grandchildren are at 3.
        startDepth++;
        for (Transaction child : this.getChildren()) {
            child.changeDepthDeeply(startDepth);
        }
    }

    /**
     * Compare Transactions for equality. Uses database ID equality and must make
     * sure that hashCode uses the database ID as well.
     *
     * @param object The other object to compare against
     * @return true if this and other are the same from the database and false
     *         otherwise.
     */
    public boolean equals(Object object) {
        if (!(object instanceof Transaction)) {
            return false;
        }
        Transaction theOther = (Transaction) object;
        // Two unsaved transactions are equal only if they are the same object, and an unsaved one
        // never equals a saved one.
        if (this.getId() == null && theOther.getId() == null) {
            return super.equals(object);
        }
        if (this.getId() == null || theOther.getId() == null) {
            return false;
        }
        return this.getId().equals(theOther.getId());
    }

    /**
     * Return a hash that uses the database ID.
     *
     * @return A hash code based on a one to one relationship with the database ID.
     */
    public int hashCode() {
        // The hash changes once an id is assigned, so a transaction put in a hashed collection
        // before persisting can't be found there afterwards.
        return this.getId() == null ? super.hashCode() : this.getId().hashCode();
    }

    /**
     * Return a String representation of this Transaction
     *
     * @return A String description.
     */
    public String toString() {
        return ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Transaction.str.13", this.id, this.depth, this.meta, this.allowDupSpecifics, this.declineBeingCurrent, this.navigationTolerance);
    }

    private List<Transaction> suggestedChildren;
    private Long id;
}
