package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * A conversation is a collection of related {@link Transaction} objects that
 * all occur in the same context.
 */
@Entity
@Table(name = "SVSE_CONVERSATIONS")
public class Conversation implements Serializable {

	/**
	 * The tag used in XML files.
	 */
	static final String CONVERSATION_TAG = "conversation";

	private static final long serialVersionUID = -5973789608541853151L;

	/** Serial conversation ID */
	private Long id;

	/** Type of this Conversation */
	private Type type;

	/** Optional token generation pattern */
	private String tokenPattern;

	/** Non-required name */
	private String name;

	/**
	 * Transaction that (optionally) starts this conversation.
	 * 
	 * @see #quitters
	 * @see #resetters
	 */
	private Transaction starter;

	/**
	 * Transactions that reset this conversation.
	 * <p>
	 * A Conversation may have no resetters.
	 */
	private List<Transaction> resetters;

	/**
	 * Transactions that quit this conversation.
	 * <p>
	 * A Conversation may have multiple quitters
	 */
	private List<Transaction> quitters;
	
	/** Sequence number - this value is not published to external clients. */
	private int sequenceNumber = 0;

	/** Conversation types */
	public enum Type {
		/** Conversation using instances instead of tokens. */
		INSTANCE,
		/** Conversation using tokens. */
		TOKEN
	}

	/** Default constructor */
	public Conversation() {
		// A new conversation is instance-based until setType changes it; lists start empty so
		// getters never return null before persistence fills them.
		type = Type.INSTANCE;
		resetters = new LinkedList<Transaction>();
		quitters = new LinkedList<Transaction>();
	}

	/** @return the sequence number NOT for public use */
	@Column(name = "SEQUENCE_NUMBER")
	protected int getSequenceNumber() {
		return sequenceNumber;
	}

	protected void setSequenceNumber(int i) {
		sequenceNumber = i;
	}
	
	
	/** @return serial ID */
	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "CONVERSATION_ID")
	public Long getId() {
		return id;
	}

	protected void setId(Long i) {
		id = i;
	}

	/** @return the traffic */
	@ManyToOne(optional = false, cascade = { CascadeType.PERSIST } )
	@JoinColumn(name="TRAFFIC_ID")
	public Traffic getTraffic() {
		return traffic;
	}

	/** Set traffic */
	public void setTraffic(Traffic traffic) {
		this.traffic = traffic;
	}
	
	private Traffic traffic; 
	
	/** @return the non-required name */
	@Column(name = "CONVERSATION_NAME", unique = false, nullable = true)
	public String getName() {
		return name;
	}

	/** @param nm name */
	public void setName(String nm) {
		// Empty strings are stored as null, so an absent name and a blank name map to the same
		// database value.
		name = StrUtil.isEmpty(nm) ? null : nm;
	}
	
	/** @return the type */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	public Type getType() {
		return type;
	}

	/** Set type */
	public void setType(Type t) {
		if (t == null) {
			throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Conversation.str.0"));
		}
		type = t;
	}

	/** @return the (optional) token generation pattern */
	@Column(name = "TOKEN_GEN_PATTERN")
	public String getTokenPattern() {
		return tokenPattern;
	}

	/** @param s token generation pattern */
	public void setTokenPattern(String s) {
		// Same normalization as the name: empty patterns become null.
		tokenPattern = StrUtil.isEmpty(s) ? null : s;
	}

	/**
	 * @return the one and only starter transaction, or null if there is none
	 */
	@PrivateOwned
	@OneToOne(fetch = FetchType.LAZY, optional = true, cascade = CascadeType.ALL)
	@JoinColumn(name = "STARTER_TXN_ID")
	public Transaction getStarter() {
		return starter;
	}

	/** Sets the transaction that starts this conversation */
	public void setStarter(Transaction h) {
		if (h != null) {
			// The starter is owned privately and cascaded on every operation, so it must point
			// back to this conversation before being persisted with it.
			h.setConversation(this);
			// starter Transaction detaches from creating Transaction.
			h.setParentTransaction(null);
		}
		starter = h;
	}


	@ManyToMany(fetch=FetchType.LAZY)
    @JoinTable(	
		name = "SVSE_CONV_TXN_RESETTERS", 
        joinColumns = 
        	@JoinColumn(name = "CONVERSATION_ID"), 
        inverseJoinColumns = 
        	@JoinColumn(name = "TRANSACTION_ID")
    )
	public List<Transaction> getResetters() {
		return resetters;
	}

	protected void setResetters(List<Transaction> t) {
		resetters = t;
		// Called when the persistence layer supplies the list; back-links each resetter to this
		// conversation and its current traffic.
		attach(resetters);
	}

	@ManyToMany(fetch=FetchType.LAZY)
    @JoinTable(	
		name = "SVSE_CONV_TXN_QUITTERS", 
        joinColumns = 
        	@JoinColumn(name = "CONVERSATION_ID"), 
        inverseJoinColumns = 
        	@JoinColumn(name = "TRANSACTION_ID")
    )
	public List<Transaction> getQuitters() {
		return quitters;
	}

	protected void setQuitters(List<Transaction> t) {
		quitters = t;
		attach(quitters);
	}
	
	/**
	 * Copies only type and token pattern; id, name, traffic, starter, resetters, quitters and
	 * sequence number are left at their defaults.
	 */
	Conversation createCopy() {
		Conversation cc = new Conversation();
		cc.setType(getType());
		cc.setTokenPattern(getTokenPattern());

		return cc;
	}

	@Transient
	public ParameterList getMetaData() {
		return new ParameterList();
	}

	protected void setMetaData(ParameterList pl) {
	}
	
	/**
	 * Uses the traffic set at call time, so traffic should be set before the lists are assigned; a
	 * null traffic is passed on as null.
	 */
	private void attach(List<Transaction> txs) {
		for(Transaction t: txs) {
			t.setConversation(this);
			t.setTraffic(getTraffic());
		}
	}
	
	/** @return true if equality */
	public boolean equals(Object o) {
		if (o instanceof Conversation) {
			Conversation rep = (Conversation) o;
			// without ids on both sides, fall back to identity
			if (getId() == null && rep.getId() == null) {
				// Two unsaved instances are equal only if they are the same object.
				return super.equals(o);
			} else if (getId() == null || rep.getId() == null) {
				// A saved and an unsaved conversation are never equal.
				return false;
			}
			return getId().equals(rep.getId());
		}
		return false;
	}

	/** @return hashcode, based on an ID */
	public int hashCode() {
		// Unsaved conversations all hash to 0, which keeps this consistent with equals; the hash
		// changes once an id is assigned, so avoid holding unsaved instances in hash sets across
		// persist.
		return id != null ? id.hashCode() : 0;
	}

	/** Human-readable info string */
	public String toString() {
		return ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Conversation.str.1",
								System.identityHashCode(this), id, traffic, type, tokenPattern, starter, sequenceNumber
				);
	}
	@NonNls private static final String TYPE_ATTR = "type";

	@NonNls
	static final String TOKEN_PATTERN_ATTR = "tokenPattern";
}
