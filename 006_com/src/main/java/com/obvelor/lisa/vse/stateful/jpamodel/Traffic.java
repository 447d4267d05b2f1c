/*
 * Persists a recorded service image as a JPA entity mapped to SVSE_TRAFFIC, holding ordered
 * conversations, an ordered list of stateless transactions stored through a join table, snapshots
 * and two optional responses for unknown requests. The add and remove methods update both sides of
 * each link and renumber sequence numbers after every change, so the sequenceNumber @OrderBy
 * reloads the lists in the same order. Before insert, prePersist points each conversation and
 * stateless transaction back at this instance, and before delete, preRemove clears this instance's
 * join-table rows with a native query. Identity is the generated id once one is assigned, and the
 * object reference before that.
 */
package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "deprecation", "serial" })
@Entity
@Table(name = "SVSE_TRAFFIC")
public class Traffic implements Serializable {
    private Long id;
    private String serviceInfo;
    private Date created;
    private Date lastModified;
    private String notes;
    private String version;
    private List<Conversation> conversations = new ArrayList<Conversation>();
    private List<Transaction> statelessTransactions;
    private Set<Transaction> allTransactions;
    
    // Either may be null, and getURRAsList then returns an empty list for that kind.
    private Response unknownConversationalRequestResponse;
    private Response unknownStatelessRequestResponse;

    private List<Snapshot> snapshots=new ArrayList<Snapshot>();

    static private final long serialVersionUID = -3882571963820950348L;

    static private final Log logger = LogFactory.getLog("com.obvelor.lisa.vse.stateful.model.Traffic");


    // Both timestamps start as the same Date instance. The field initializer for conversations is
    // replaced here by a LinkedList, so list operations on new instances run on linked lists.
    public Traffic() {
        created = lastModified = new Date();
        conversations = new LinkedList<Conversation>();
        statelessTransactions = new LinkedList<Transaction>();
        version = System.getProperty("lisa.version.number","5.0");  //default to X.0
    }

    
    // Conversations map the relationship by their traffic field, so each child's back-reference
    // must be set before insert or its foreign key would be written empty.
    @PrePersist
    protected void prePersist()
    {
	for (Transaction t:getStatelessTransactions())
	{
	    t.setTraffic(this);
	}
	for (Conversation c:getConversations())
	{
	    c.setTraffic(this);
	}
    }
    // Runs before the entity is deleted and removes this traffic's rows from the
    // SVSE_STATELESS_TXNS join table, with the id concatenated into the SQL text.
    @PreRemove
    protected void preRemove()
    {
	Query q=JpaUtil.getVSEUtil().getEm().createNativeQuery("delete from SVSE_STATELESS_TXNS where TRAFFIC_ID = "+getId()+"");
	q.executeUpdate();
    }
    // Makes sequence numbers equal list positions, so after removing the middle of three
    // conversations the remaining two are numbered 0 and 1.
    private void resequenceConversations() {
        int size = getConversations().size();
        for (int i = 0; i < size; ++i) {
            getConversations().get(i).setSequenceNumber(i);
        }
    }

    private void resequenceStatelessTransactions() {
        int i = 0;
        for (Transaction t :  getStatelessTransactions()) {
            t.setSequenceNumber(i++);
        }
    }


    //getters and setters
    @Id @GeneratedValue(strategy=GenerationType.AUTO) @Column(name="TRAFFIC_ID")
    public Long    getId() {return id;}
    protected void setId(Long id) {this.id = id;}

    // Empty input is stored as null, as it is in the notes and version setters.
    @Column(name="SERVICE_INFO", unique=true, nullable=false)
    public String  getServiceInfo() {return serviceInfo;}
    public void    setServiceInfo(String serviceInfo) {
        this.serviceInfo = StrUtil.isEmpty(serviceInfo)? null : serviceInfo;
    }

    @Temporal(TemporalType.TIMESTAMP)  @Column(name="CREATED_ON")
    public Date    getCreated() {return created;}
    public void    setCreated(Date created) {this.created = created;}

    @Temporal(TemporalType.TIMESTAMP)   @Column(name="LAST_MODIFIED")
    public Date    getLastModified() {return lastModified;}
    public void    setLastModified(Date lastModified) {this.lastModified = lastModified;}

    @Lob @Column(length=2048)
    public String  getNotes() {return notes;}
    public void    setNotes(String notes) {this.notes = StrUtil.isEmpty(notes)? null : notes;}

    @Column(name="SERVICE_IMAGE_VERSION", length=8, nullable=true)
    public String  getVersion() {return version;}
    public void    setVersion(String version) {this.version = StrUtil.isEmpty(version)? null : version;}

    // A conversation already attached to another traffic is detached from it first, but only when
    // that traffic has an id that differs from this one's. If that traffic has no id yet, the
    // conversation is not removed from its list. The new conversation goes to the end and gets the
    // next number, so adding to three conversations gives it number 3.
    public void addConversation(Conversation conversation) {
        if ((conversation.getTraffic() != null) &&
             ((conversation.getTraffic().getId() != null) &&
              (!conversation.getTraffic().getId().equals(getId())))) 
        {
            conversation.getTraffic().removeConversation(conversation);
        }
        conversation.setTraffic(this);
        conversations.add(conversation);
        resequenceConversations();
    }

    // Throws IllegalStateException, with a localized message, when the conversation is not in the
    // list. Otherwise it clears the back-reference and closes the numbering gap.
    public void removeConversation(Conversation conversation) {
        if (!conversations.contains(conversation)) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Traffic.str.1", new String[0]));
        }
        conversations.remove(conversation);
        conversation.setTraffic(null);
        resequenceConversations();
    }

    // Sorted by sequenceNumber on load, which is why every add and remove renumbers the list.
    @OneToMany(cascade=CascadeType.ALL, mappedBy="traffic", fetch=FetchType.LAZY) @OrderBy("sequenceNumber ASC")
    public List<Conversation> getConversations() {return conversations;}
    protected void            setConversations(List<Conversation> conversations) {this.conversations = conversations;}

    public void addStatelessTransaction(Transaction transaction) {
        addStatelessTransaction(transaction, getStatelessTransactions().size());
    }

    // Only meta transactions are accepted, and any other transaction raises
    // IllegalArgumentException. Accepted ones lose their conversation and navigation tolerance and
    // are inserted at index, which must lie between 0 and the list size or List.add throws.
    // Inserting at 0 into a list numbered a0 and b1 renumbers it to new 0, a 1, b 2.
    public void addStatelessTransaction(Transaction transaction, int index) {
        if (!transaction.isMeta()) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Traffic.str.2", new String[0]));
        }
        transaction.setTraffic(this);
        transaction.setNavigationTolerance(null);
        transaction.setConversation(null);
        statelessTransactions.add(index, transaction);
        resequenceStatelessTransactions();
    }

    // No membership check is made: an absent transaction leaves the list unchanged but still has
    // its traffic cleared.
    public void removeStatelessTransaction(Transaction transaction) {
        statelessTransactions.remove(transaction);
        resequenceStatelessTransactions();
        transaction.setTraffic(null);
    }

    // Stored through the SVSE_STATELESS_TXNS join table, whose rows preRemove deletes directly.
    @ManyToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY) 
    	@JoinTable
	(
		name="SVSE_STATELESS_TXNS",
		joinColumns={@JoinColumn(name="TRAFFIC_ID")}, 
		inverseJoinColumns={@JoinColumn(name="TRANSACTION_ID")} 
	) 
	@OrderBy("sequenceNumber ASC")
	public synchronized List<Transaction> getStatelessTransactions() { return statelessTransactions; };
    protected void setStatelessTransactions(List<Transaction> transactions) { this.statelessTransactions = transactions; };

    @ManyToOne(cascade=CascadeType.ALL, fetch=FetchType.LAZY) @JoinColumn(name="UNK_CONV_RESPONSE")
    public Response getUnknownConversationalRequestResponse() { return unknownConversationalRequestResponse; }
    public void setUnknownConversationalRequestResponse(Response unknownConversationalRequestResponse) { this.unknownConversationalRequestResponse = unknownConversationalRequestResponse; }

    @ManyToOne(cascade=CascadeType.ALL, fetch=FetchType.LAZY) @JoinColumn(name="UNK_STLS_RESPONSE")
    public Response getUnknownStatelessRequestResponse() { return unknownStatelessRequestResponse; };

    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.LAZY)
    protected Set<Transaction> getAllTransactions() { return allTransactions; };
    protected void setAllTransactions(Set<Transaction> s) {allTransactions=s;};
    public void setUnknownStatelessRequestResponse(Response unknownStatelessRequestResponse) { this.unknownStatelessRequestResponse = unknownStatelessRequestResponse; };


    static public List<TransientResponse> makeTransientResponseList(List<Response> list){
       List<TransientResponse> ret= new ArrayList<TransientResponse>(list.size());
       for (Response r:list)
	   {	ret.add(null); }
       
       return  ret;
       }


    // Takes snapshots from the head of this list one at a time, re-points each to newOwner and
    // appends it there, so their order is kept and this list ends empty.
    public void moveSnapshotsTo(Traffic newOwner) {
	while (getSnapshots().size()>0)
	{
	    Snapshot snapshot=getSnapshots().remove(0);
	    snapshot.setTraffic(newOwner);
	    newOwner.getSnapshots().add(snapshot);
	}
    }
    
    @OneToMany(mappedBy="traffic", cascade=CascadeType.ALL, fetch=FetchType.LAZY)
    @OrderBy("dateCreated ASC")
    public List<Snapshot> getSnapshots() {return snapshots;}
    protected void setSnapshots(List<Snapshot> snapshots) {this.snapshots = snapshots;}
    
    // Wraps a working copy of the chosen response in a one-element fixed-size list, or returns the
    // immutable empty list when that response is null.
    public List<TransientResponse> getURRAsList(boolean conversational)
    {
	Response response;
	if (conversational)
	    response=getUnknownConversationalRequestResponse();
	else
	    response=getUnknownStatelessRequestResponse();

	if (response!=null)
	    return Arrays.asList(new TransientResponse[]{response.createWorkingCopy()});
	else
	    {return Collections.emptyList();}
    }

    
    // Two unsaved instances are equal only if they are the same object. Two saved ones are equal
    // when their ids match, and an unsaved instance never equals a saved one.
    @Override public boolean equals(Object object) {
        if (object instanceof Traffic) {
            Traffic theOther = (Traffic) object;
            if  ((getId() == null) && (theOther.getId() == null)) {
                return super.equals(object);
            }
            if  ((getId() != null) && (theOther.getId() != null)) {
                return getId().equals(theOther.getId());
            }
        }
        return false;
    }

    // Follows equals: the identity hash while id is null and the id's hash afterwards, so the
    // value changes when persistence assigns the id.
    @Override public int hashCode() {
        return (getId() == null) ? super.hashCode() : getId().hashCode();
    }

    @Override public String toString() {
	// Formats the localized text with the identity hash, id and service info, so unsaved instances
	// can be told apart.
	return ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Traffic.str.3", new Object[]{System.identityHashCode(this),id,serviceInfo});
    }
}
