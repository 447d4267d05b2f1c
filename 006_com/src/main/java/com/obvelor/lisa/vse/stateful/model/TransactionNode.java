/*
 * A Transaction that acts as a tree node: it owns ordered child nodes, a list of specific
 * transactions, a navigation tolerance and a conversation reference shared down the tree.
 * Transaction.setParentTransaction edits the children and specifics lists and calls
 * setConversation, so a subtree takes its parent's conversation. The duplicate and decline flags
 * live in fields here, while a plain Transaction keeps them in request metadata. The copy helpers
 * build either an EXACT-match specific transaction or a node copy with its specifics.
 */
package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionNode extends Transaction {
  private Conversation conversation = null;
  private NavigationTolerance navigationTolerance = NavigationTolerance.DEFAULT;
  private List<TransactionNode> children = new LinkedList<TransactionNode>();
  /**
   * A CopyOnWriteArrayList lets accept and createNodeCopy iterate a snapshot while specifics are
   * added or removed elsewhere.
   */
  private List<Transaction> specifics = new CopyOnWriteArrayList<Transaction>();

  private boolean allowDupSpecifics = false;
  private boolean declineBeingCurrent = false;

  public TransactionNode() {
    // empty
  }

  public TransactionNode(Transaction transaction) {
    this();

    // Only a plain Transaction can be converted; passing a node throws IllegalStateException.
    if (transaction instanceof TransactionNode) {
      throw new IllegalStateException(ModuleVSE.resources
          .get("autogen.vse.stateful.model.TransactionNode.str.0"));
    }

    setId(transaction.getId());
    // A converted node starts at CLOSE, not the DEFAULT set on the field.
    setNavigationTolerance(NavigationTolerance.CLOSE);
    request = transaction.getRequest().createCopyForNode();
    for (Response response : transaction.getResponses()) {
      addResponse(response.createCopy());
    }
    setEnabled(transaction.isEnabled());
    // Reads the source's metadata-backed flags through its own getters and stores them in this
    // node's fields via the overrides below.
    setAllowDupSpecifics(transaction.isAllowDupSpecifics());
    setDeclineBeingCurrent(transaction.isDeclineBeingCurrent());
  }

  /**
   * This is a transaction template.
   *
   * @return {@code true}
   */
  @Override
  public boolean isTransactionTemplate() {
    return true;
  }

  public Conversation getConversation() {
    // With no conversation of its own, the node asks its parent, recursing up the chain; a root
    // with none yields null.
    if (conversation == null) {
      return (getParent() == null) ? null : getParent().getConversation();
    }
    return conversation;
  }

  void setConversation(Conversation conversation) {
    this.conversation = conversation;
    // Recurses through every descendant, so the whole subtree gets the same value; passing null
    // clears it throughout.
    for (TransactionNode child : children) {
      child.setConversation(conversation);
    }
  }

  public NavigationTolerance getNavigationTolerance() {
    return navigationTolerance;
  }

  public void setNavigationTolerance(NavigationTolerance navigationTolerance) {
    this.navigationTolerance = navigationTolerance;
  }

  public List<TransactionNode> getChildren() {
    return children;
  }

  public List<Transaction> getSpecifics() {
    return specifics;
  }

  @Override
  public boolean isAllowDupSpecifics() {
    return allowDupSpecifics;
  }

  @Override
  public void setAllowDupSpecifics(boolean allowDupSpecifics) {
    this.allowDupSpecifics = allowDupSpecifics;
  }

  @Override
  public boolean isDeclineBeingCurrent() {
    return declineBeingCurrent;
  }

  @Override
  public void setDeclineBeingCurrent(boolean declineBeingCurrent) {
    this.declineBeingCurrent = declineBeingCurrent;
  }

  public Transaction createSpecificTransaction() {
    Transaction transaction = new Transaction();
    transaction.request = request.createCopy();
    // The specific copy always matches EXACTLY, whatever the node's own tolerance; it starts with
    // no parent.
    transaction.request.setMatchTolerance(MatchTolerance.EXACT);
    for (Response response : getResponses()) {
      transaction.addResponse(response.createCopy());
    }
    transaction.setEnabled(isEnabled());
    return transaction;
  }

  public TransactionNode createNodeCopy() {
    TransactionNode node = new TransactionNode();
    // copyFrom brings over the request, responses and enabled flag; the node-only fields are
    // copied next, while children and the conversation are not copied.
    node.copyFrom(this);
    node.navigationTolerance = navigationTolerance;
    node.allowDupSpecifics = allowDupSpecifics;
    node.declineBeingCurrent = declineBeingCurrent;
    for (Transaction specific : specifics) {
      node.getSpecifics().add(specific.createCopy());
    }
    return node;
  }

  @Override
  public String getHTMLString() {
    // Nodes always render with assumeMeta set to true.
    return getHTMLString(true);
  }

  @Override
  public long getMemoryUsed() {
    return super.getMemoryUsed()

        + getMemoryUsed(children)
        + getMemoryUsed(specifics)

        // this.conversation is ignored
        + 8
        + 8
        + 2; // this.allowDupSpecifics and this.declineBeingCurrent
  }

  @Override
  public void accept(SIVisitor v) {
    // Visit order is: this node, each child subtree, each specific, then the request, the
    // responses and finally afterVisit.
    v.onVisit(this);

    if (getChildren() != null) {
      for (TransactionNode tn : getChildren()) {
        tn.accept(v);
      }
    }

    if (getSpecifics() != null) {
      for (Transaction t : getSpecifics()) {
        t.accept(v);
      }
    }

    if (getRequest() != null) {
      getRequest().accept(v);
    }

    if (getResponses() != null) {
      for (Response response : getResponses()) {
        response.accept(v);

      }
    }
    v.afterVisit(this);
  }
}
