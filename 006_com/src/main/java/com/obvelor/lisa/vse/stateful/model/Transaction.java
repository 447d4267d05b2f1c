package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.VSResponse;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A recorded request with its ordered responses. It sits either as a specific under a
 * TransactionNode or, when it is itself a node, as a child of one.
 */
public class Transaction extends IdObject implements ServiceImageVisitable, NotedObject {
  private static final Logger log = LoggerFactory.getLogger(Transaction.class);

  private static final String ALLOW_DUPS_MD = "lisa.vse.private.allow.dups";

  private static final String DECLINE_CURRENT_MD = "lisa.vse.private.decline.current";

  /**
   * Shared by every instance across threads. Ids start at 1 and each constructor takes the next
   * one.
   */
  private static AtomicLong nextId = new AtomicLong(1);
  private long creationTime;
  private TransactionNode parent;
  protected Request request;
  private List<Response> responses;
  private boolean enabled;
  /**
   * Transient, so it is never serialized and reads back as null after deserialization.
   */
  private transient List<Transaction> suggestedChildren;

  private String conversationName;

  private String notes;

  private String requestFilename;

  /**
   * Promote a {@link Request} and 0 to many {@link Response}s to a {@link Transaction}.
   *
   * @param request   the Request
   * @param responses the Responses
   * @return the new Transaction
   */
  public static Transaction promote(Request request, Response... responses) {
    log.trace("(promote)");
    Transaction transaction = new Transaction();
    // The request is linked back before it is assigned, so its transaction points here even though
    // the constructor's default request is discarded.
    request.setTransaction(transaction);
    transaction.request = request;
    if (responses != null) {
      for (Response response : responses) {
        if (response != null) {
          transaction.addResponse(response);
        }
      }
    }
    return transaction;
  }

  /**
   * Promote a {@link Request} and 0 to many {@link TransientResponse}s to a {@link Transaction}.
   *
   * @param request   the Request
   * @param responses the TransientResponses
   * @return the new Transaction
   */
  public static Transaction promote(Request request, TransientResponse... responses) {
    log.trace("(promote)");
    // Null entries stay null here and promote(Request, Response...) then skips them. An empty or
    // null array reaches it as null.
    Response[] realResponses = null;
    if (responses != null && responses.length > 0) {
      realResponses = new Response[responses.length];
      for (int loop = 0; loop < responses.length; ++loop) {
        realResponses[loop] = (responses[loop] == null) ? null : new Response(responses[loop]);
      }
    }
    return promote(request, realResponses);
  }

  public Transaction() {
    log.trace("(Transaction#ctor)");
    creationTime = System.nanoTime();
    parent = null;
    request = new Request();
    responses = new LinkedList<Response>();
    enabled = true;
    suggestedChildren = null;

    request.setTransaction(this);
    // Copy and promote paths also draw an id here. fromVSTransaction and the TransactionNode copy
    // constructor overwrite it afterwards.
    setId(nextId.getAndAdd(1));
  }

  public long getCreationTime() {
    return creationTime;
  }

  public String getTag() {
    // The depth counts this node (or its parent for a plain transaction) plus every ancestor. A
    // root node gives "TXN_1" and a parentless plain transaction gives "TXN_0".
    TransactionNode node = (this instanceof TransactionNode) ? (TransactionNode) this : parent;
    int depth = 0;
    while (node != null) {
      node = node.getParent();
      ++depth;
    }
    return "TXN_" + depth + "";
  }

  public boolean isTransactionTemplate() {
    return false;
  }

  public TransactionNode getParent() {
    return parent;
  }

  public void setParentTransaction(TransactionNode parent) {
    setParentTransaction(parent, -1);
  }

  /**
   * An index that is negative or not below the current size appends. A node goes into the parent's
   * children and a plain transaction into its specifics.
   */
  public void setParentTransaction(TransactionNode parent, int childIndex) {
    boolean isNode = (this instanceof TransactionNode);
    TransactionNode node = (isNode ? (TransactionNode) this : null);

    if (isNode) {
      // Walking up the new parent's chain stops a node from becoming its own ancestor, which would
      // make getTag and getConversation loop forever.
      for (TransactionNode test = parent; test != null; test = test.getParent()) {
        if (node.equals(test)) {
          throw new IllegalArgumentException(
              ModuleVSE.resources.get("autogen.vse.stateful.model.Transaction.str.0")

          );
        }
      }
    }

    TransactionNode oldParent = this.parent;
    if (oldParent != null) {
      if (isNode) {
        // Detaching from the old parent happens before any insertion, so moving within the same
        // parent does not leave a duplicate.
        oldParent.getChildren().remove(node);
        node.setConversation(null);
      } else {
        oldParent.getSpecifics().remove(this);
      }
    }

    this.parent = parent;
    if (parent != null) {
      if (isNode) {
        if (childIndex >= 0 && childIndex < parent.getChildren().size()) {
          parent.getChildren().add(childIndex, node);
        } else {
          parent.getChildren().add(node);
        }
        // The node and its whole subtree take the parent's conversation.
        node.setConversation(parent.getConversation());
      } else {
        if (childIndex >= 0 && childIndex < parent.getSpecifics().size()) {
          parent.getSpecifics().add(childIndex, this);
        } else {
          parent.getSpecifics().add(this);
        }
      }
    }
  }

  public List<Transaction> getSuggestedChildren() {
    return suggestedChildren;
  }

  public void setSuggestedChildren(List<Transaction> suggestedChildren) {
    this.suggestedChildren = suggestedChildren;
  }

  public Request getRequest() {
    return request;
  }

  public List<Response> getResponses() {
    return responses;
  }

  public void addResponse(Response response) {
    response.setTransaction(this);
    responses.add(response);
  }

  public void removeResponse(Response response) {
    responses.remove(response);
  }

  public void swapResponses(int index1, int index2) {
    Collections.swap(responses, index1, index2);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  boolean isCombineableWith(Transaction theOther) {
    return getRequest().isCombineableWith(theOther.getRequest());
  }

  /**
   * <p>
   * Based on what processing has been done to this node,
   * make sure it has the correct MetaData to be able
   * to be rebuilt exactly as it is how.
   * </p>
   *
   * @return True if this node flagged as allowing dups.
   */
  public boolean isAllowDupSpecifics() {
    // Only the key's presence counts. Its value is ignored.
    return request.getMetaData().containsKey(ALLOW_DUPS_MD);
  }

  public void setAllowDupSpecifics(boolean allowDupSpecifics) {
    if (allowDupSpecifics) {
      request.getMetaData().setParameterValue(ALLOW_DUPS_MD, "true");
    } else {
      request.getMetaData().removeParameter(ALLOW_DUPS_MD);
    }
  }

  /**
   * <p>
   * Based on what processing has been done to this node,
   * make sure it has the correct MetaData to be able
   * to be rebuilt exactly as it is how.
   * </p>
   *
   * @return True if this node flagged as declining being current.
   */
  public boolean isDeclineBeingCurrent() {
    return request.getMetaData().containsKey(DECLINE_CURRENT_MD);
  }

  public void setDeclineBeingCurrent(boolean declineBeingCurrent) {
    if (declineBeingCurrent) {
      request.getMetaData().setParameterValue(DECLINE_CURRENT_MD, "true");
    } else {
      request.getMetaData().removeParameter(DECLINE_CURRENT_MD);
    }
  }

  public void prepareForStorage() {
    request.prepareForStorage();
    for (Response response : responses) {
      response.prepareForStorage();
    }
  }

  /**
   * The copy gets a fresh id and no parent. Suggested children and notes are not carried over.
   */
  public Transaction createCopy() {
    Transaction transaction = new Transaction();
    transaction.copyFrom(this);
    return transaction;
  }

  /**
   * <p>
   * Replaces the {@link #getRequest() request} and {@link #getResponses() responses} from another transaction.
   * </p>
   *
   * @param transaction The Transaction to get it from.
   */
  public void replaceRequestAndResponsesFrom(Transaction transaction) {
    replaceRequestFrom(transaction);
    replaceResponsesFrom(transaction);
  }

  /**
   * <p>
   * Replaces a {@link #getRequest() request} from another transaction.
   * </p>
   *
   * @param transaction The Transaction to get it from.
   */
  public void replaceRequestFrom(Transaction transaction) {
    // The copy is re-pointed at this transaction, so the source keeps its own request.
    request = transaction.getRequest().createCopy();
    request.setTransaction(this);
  }

  /**
   * <p>
   * Replaces the {@link #getResponses() responses} from another transaction.
   * </p>
   *
   * @param transaction The Transaction to get it from.
   */
  public void replaceResponsesFrom(Transaction transaction) {
    responses.clear();
    for (Response response : transaction.responses) {
      addResponse(response.createCopy());
    }
  }

  protected void copyFrom(Transaction transaction) {
    request = transaction.request.createCopy();
    request.setTransaction(this);
    for (Response response : transaction.responses) {
      addResponse(response.createCopy());
    }
    enabled = transaction.enabled;
  }

  public void ensureLoaded() {
    request.ensureBodyIsPresent();
    for (Response response : responses) {
      response.ensureBodyIsPresent();
    }
  }

  public String getHTMLString() {
    return getHTMLString(false);
  }

  public String getHTMLString(boolean assumeMeta) {
    return request.getHTMLString(assumeMeta);
  }

  /**
   * An IOException returns whatever was written so far, possibly an empty or partial string.
   */
  public String toJSONString() {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try {
      JsonGenerator generator = factory.createJsonGenerator(writer);
      generator.writeStartObject();

      generator.writeNumberField("id", getId());
      if (this instanceof TransactionNode) {
        NavigationTolerance nt = ((TransactionNode) this).getNavigationTolerance();
        generator.writeStringField("navigationTolerance", (nt == null) ? "<stateless>" : nt.name());
      }
      generator.writeObjectFieldStart("request");
      request.toJSONString(generator, true);
      generator.writeEndObject();

      generator.close();
    } catch (IOException ignore) {
    }
    return writer.toString();
  }

  @Override
  public long getMemoryUsed() {
    // Fixed sizes are estimates: 8 bytes per long or reference and 1 per boolean.
    return super.getMemoryUsed()

        + request.getMemoryUsed()
        + getMemoryUsed(responses)

        + 8 // this.creationTime
        + 8 // this.parent
        + 8 // this.responses
        + 1; // this.enabled
  }

  public static Transaction fromVSTransaction(VSTransaction vsTxn) {
    Transaction txn = new Transaction();

    // Set the id to start everything off.
    txn.setId(vsTxn.getId());

    // Recreate the request.
    txn.getRequest().setBinary(vsTxn.getRequest().isBinary());
    txn.getRequest().setBody(vsTxn.getRequest().getBody(), vsTxn.getRequest().getCharset());
    txn.getRequest().setOperation(vsTxn.getRequest().getOperation());
    txn.getRequest().setArguments(getParameterList(vsTxn.getRequest().getArguments()));
    txn.getRequest().setAttributes(getParameterList(vsTxn.getRequest().getAttributes()));
    txn.getRequest().setMetaData(getParameterList(vsTxn.getRequest().getMetaData()));
    txn.getRequest().setMatchTolerance(MatchTolerance.fromCodeText(vsTxn.getRequest().getMatchText()));

    // Add the responses.
    List<VSResponse> responses = vsTxn.getResponses();
    for (VSResponse response : responses) {
      Response resp = new Response();
      resp.setMetaData(getParameterList(response.getMetaData()));
      resp.setBinary(response.isBinary());
      resp.setBody(response.getBody(), response.getCharset());
      resp.setThinkTimeSpec(response.getThinkTimeSpec());
      txn.addResponse(resp);
    }

    return txn;
  }

  private static ParameterList getParameterList(Map<String, Object> map) {
    ParameterList list = new ParameterList();
    list.addAll(map);
    return list;
  }

  /**
   * Get the ConversationName.
   *
   * @return the conversationName
   */
  public String getConversationName() {
    // Null until set. This field is separate from the node's Conversation object.
    return this.conversationName;
  }

  /**
   * Set the ConversationName.
   *
   * @param conversationName The conversationName to set.
   */
  public void setConversationName(String conversationName) {
    this.conversationName = conversationName;
  }

  /**
   * Get the Notes.
   *
   * @return the notes
   */
  @Override
  public String getNotes() {
    return this.notes;
  }

  /**
   * Set the Notes.
   *
   * @param notes The notes to set.
   */
  @Override
  public void setNotes(String notes) {
    this.notes = StrUtil.isEmpty(notes) ? null : notes;
  }

  @Override
  public void accept(SIVisitor v) {
    // Order: the transaction, then its request, then each response, then afterVisit.
    v.onVisit(this);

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

  /**
   * Get the RequestFilename.
   *
   * @return the requestFilename
   */
  public String getRequestFilename() {
    return this.requestFilename;
  }

  /**
   * Set the RequestFilename.
   *
   * @param requestFilename The requestFilename to set.
   */
  public void setRequestFilename(String requestFilename) {
    this.requestFilename = requestFilename;
  }
}
