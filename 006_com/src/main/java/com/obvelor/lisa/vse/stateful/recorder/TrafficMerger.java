package com.obvelor.lisa.vse.stateful.recorder;

import com.ca.sv.vsbuilder.VSTrafficHandler;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.TransactionNavigator;
import com.obvelor.lisa.vse.stateful.common.CommonUtils;
import com.obvelor.lisa.vse.stateful.common.MagicStringGenerator;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ProgressBar;
import com.obvelor.util.text.StringGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds or extends a service image from recorded traffic.  To create or
 * extend a service image with transactions, call one of the populateTraffic
 * methods, passing the iterators yourself or letting the traffic handler
 * given at construction supply them.
 * </p><p>
 * The "healing" flag controls what happens to a transaction whose request
 * matches an existing one: when healing, the existing transaction gets its
 * responses replaced from the new one.
 * </p>
 */
public final class TrafficMerger
{
  private static final Log log =
    LogFactory.getLog (TrafficMerger.class.getName ());
  /**
   * Read once when the class loads, so a change to the rule takes effect only for classes loaded
   * after it.
   */
  private static final boolean ensureBodyTypeConsistency =
          Rules.isEnsureBodyTypeConsistency();
  
  // Set during construction
  private VSTrafficHandler protocol;

  // Run variables to analyze transactions
  private ProgressBar progress;
  private AtomicBoolean canceled;
  private NavigationTolerance defaultNonLeafTolerance;
  private NavigationTolerance defaultLeafTolerance;
  private TestExec testExec;
  /**
   * Collects transactions rewritten for body type consistency, plus any nodes made from them;
   * never cleared, so it spans every populateTraffic call on this merger.
   */
  private List<Transaction> updatedForBodyTypeConsistency;

  // When true, a transaction matching an existing one is still added
  // if its responses differ.
  private boolean allowDupSpecifics = false;
  
  /**
   * Assigned to the protocol's or traffic handler's applyStructure.
   */
  private Consumer<List<Transaction>> structureProvider;
  
  // ========================================================================
  // Constructors
  // ========================================================================

  /**
   * Constructs this merger for use with transaction collection.
   *
   * @param protocol The protocol handler for recorded traffic
   * @param progress The progress bar.  Bumped for each transaction handled.
   * @param canceled If specified and something else sets this to "true", then
   *   no further transactions are taken from the iterators.
   *   If left as null, then null is treated as false.
   * @param defaultNonLeafTolerance The default tolerance for transactions other than
   *   leaf nodes.  If left as null, existing tolerances are unchanged on
   *   transaction addition.
   * @param defaultLeafTolerance The default tolerance for leaf nodes. If left as
   *   null, existing tolerances are unchanged on transaction addition.
   */
  public TrafficMerger (TransportProtocol protocol, ProgressBar progress,
                         AtomicBoolean canceled, NavigationTolerance defaultNonLeafTolerance,
                         NavigationTolerance defaultLeafTolerance)
  {
    // The shared constructor runs first; protocol and structureProvider stay null when a null
    // handler is passed, and populateTraffic(ServiceImage) then fails its state check.
    this(progress, canceled, defaultNonLeafTolerance, defaultLeafTolerance);
    this.protocol = protocol;
    if (protocol != null) {
      structureProvider = protocol::applyStructure;
    }
  }

  /**
   * See other constructor.
   */
  public TrafficMerger (VSTrafficHandler trafficHandler, ProgressBar progress,
                            AtomicBoolean canceled, NavigationTolerance defaultNonLeafTolerance,
                            NavigationTolerance defaultLeafTolerance)
  {
    this(progress, canceled, defaultNonLeafTolerance, defaultLeafTolerance);
    this.protocol = trafficHandler;
    if (trafficHandler != null) {
      structureProvider = trafficHandler::applyStructure;
    }
  }

  private TrafficMerger (ProgressBar progress,
                         AtomicBoolean canceled, NavigationTolerance defaultNonLeafTolerance,
                         NavigationTolerance defaultLeafTolerance)
  {
    this.progress = progress;
    this.canceled = canceled;
    this.defaultNonLeafTolerance = defaultNonLeafTolerance;
    this.defaultLeafTolerance = defaultLeafTolerance;
    
    // Every match and navigation call below is evaluated against this one TestExec.
    testExec = ProjectUtils.createTestExec ();
    updatedForBodyTypeConsistency = new LinkedList<Transaction>();
  }

  public void setAllowDupSpecifics(boolean allowDupSpecifics)
  {
    this.allowDupSpecifics = allowDupSpecifics;
  }
  
  // ========================================================================
  // Public Impl
  // ========================================================================

  /**
   * Same as populateTraffic(ConversationIterator, TransactionIterator, ServiceImage, boolean) with healing false
   *
   * @param conversationIterator Iterator of iterators.
   * @param statelessIterator Iterator of stand-alone transactions.
   * @param serviceImage The service image to create/extend.
   */
  @SuppressWarnings("resource")
  public final void populateTraffic (ConversationIterator conversationIterator,
                                     TransactionIterator statelessIterator, ServiceImage serviceImage)
  {
    populateTraffic (conversationIterator, statelessIterator, serviceImage, false);
  }

  /**
   * Given conversations and transactions, this method builds or extends
   * a service image from the transactions found from the given iterators.
   *
   * @param conversationIterator Iterator of iterators.
   * @param statelessIterator Iterator of stand-alone transactions.
   * @param serviceImage The service image to create/extend.
   * @param healing If true, a transaction matching an existing one replaces
   *   the responses of that existing transaction.
   */
  public final void populateTraffic (ConversationIterator conversationIterator,
                                     TransactionIterator statelessIterator,
                                     ServiceImage serviceImage,
                                     boolean healing)
  {
    // --------------------------------
    // First, log all of the conversations.
    // --------------------------------

    if (conversationIterator != null) {
      while (conversationIterator.hasNext ()) {
        TransactionIterator iterator = conversationIterator.next ();
        // Each conversation gets its own backtrace, so magic strings never span two conversations.
        mergeNextConversation (serviceImage, iterator, healing);
      }
    }

    // --------------------------------
    // Second, do the stand-alone transactions.
    // --------------------------------

    if (statelessIterator != null) {
      loadStatelessTransactions (serviceImage, statelessIterator, healing);
    }

    // Stamped even when both iterators are null or empty.
    serviceImage.setLastModified(new Date());
  }
  
  /**
   * The form of populateTraffic that is setup to use the VSTrafficHandler
   * constructors.
   * 
   * @param serviceImage The service image to create/extend.
   */
  public final void populateTraffic (ServiceImage serviceImage)
  {
    Preconditions.checkState (protocol != null,
      "Merger constructed without VSTrafficHandler.  Use other populateTraffic impls");
    // Must run before the iterators are taken so they see prepared traffic.
    protocol.prepareTrafficForMerging ();
    populateTraffic (protocol.getSessionIterator (), 
      protocol.getStatelessIterator (), serviceImage);
  }

  // ========================================================================
  /*
   * First, call the filters for building children, and then merge.
   */
  private void mergeNextConversation (ServiceImage serviceImage,
                                      TransactionIterator iterator,
                                      boolean isHealing)
  {
    LinkedList<Transaction> backtrace = new LinkedList <> ();
    List<Transaction> children = new LinkedList <> ();
    if (structureProvider != null) {
      // Drains the iterator into a list so the structure provider can reshape the whole
      // conversation before any merge.
      iterator = applyStructure (iterator);
    }

    Transaction transaction = getNextTransaction (iterator, children, backtrace);
    // A null first transaction also means the run was canceled, since getNextTransaction reports
    // cancel as end of input.
    if (transaction != null) { // If no transactions, then everything was filtered.
      // Only the starter's request is compared; the first conversation whose starter matches wins.
      Conversation conversation = findStarterMatch (serviceImage, transaction);
      if (conversation == null)
      {
        createNewConversation (serviceImage, iterator, transaction, children, backtrace);
      } else
      {
        mergeIntoConversation (conversation, iterator, transaction, children, backtrace, isHealing);
      }
    }
  }

  /*
   * If this traffic handler wants to take the raw traffic and proceed in a different way,
   * then honor that.
   */
  private TransactionIterator applyStructure(TransactionIterator iterator)
  {
    List<Transaction> list = new LinkedList<Transaction>();
    while (iterator.hasNext())
    {
      list.add(iterator.next());
    }
    
    if (structureProvider != null) {
      structureProvider.accept(list);
    }
    // The token pattern is read from the drained source iterator so it survives the rewrap.
    return new Wrapper(list, iterator.getTokenPattern());
  }
  
  private Conversation findStarterMatch(ServiceImage serviceImage, Transaction transaction)
  {
    Conversation conversation = null;
    Request seeker = transaction.getRequest();
    Iterator<Conversation> iterator = serviceImage.getConversations ().iterator ();
    while (iterator.hasNext ()) {
      Conversation conv = iterator.next ();
      Request matcher = conv.getStarter ().getRequest ();
      if (matcher.matches (testExec, seeker)) {
        conversation = conv;
        break;
      }
    }
    return conversation;
  }

  private void createNewConversation(ServiceImage serviceImage, TransactionIterator iterator,
                                     Transaction transaction, List<Transaction> children,
                                     LinkedList<Transaction> backtrace)
  {
    // ----------------------------
    // No conversation starter found, so make a new one
    // ----------------------------

    Conversation conversation = serviceImage.addConversation ();
    String conversationName = transaction.getConversationName ();
    if (conversationName != null) {
      conversation.setName (conversationName);
    }
    TransactionNode node = promoteToNode (null, transaction);

    String tokenPattern = iterator.getTokenPattern ();
    
    // A starter must be able to become current, whatever its transaction asked for.
    node.setDeclineBeingCurrent (false);
    if (tokenPattern != null) {
      conversation.setType (Conversation.Type.TOKEN);
      conversation.setTokenPattern (tokenPattern);
    }
    conversation.setStarter (node);
    transaction.setParentTransaction (node);

    createLinearBranch (iterator, node, children, backtrace);
  }
  
  private void mergeIntoConversation(Conversation conversation, TransactionIterator iterator,
                                     Transaction transaction,
                                     List<Transaction> children,
                                     LinkedList<Transaction> backtrace,
                                     boolean isHealing)
  {
    // ----------------------------
    // Since this conversation already exists, see if
    // a new token pattern needs to be combined
    // ----------------------------

    if (conversation.getType() == Conversation.Type.TOKEN) {
      String oldPattern = conversation.getTokenPattern ();
      String newPattern = iterator.getTokenPattern ();
      // An empty new pattern leaves the stored pattern untouched.
      if (!StrUtil.isEmpty (newPattern)) {
        conversation.setTokenPattern (StringGenerator.mergePatterns (oldPattern, newPattern));
      }
    }

    // ----------------------------
    // Now see where we can go combining transactions from the merger
    // ----------------------------

    TransactionNode node = conversation.getStarter ();
    wireInto (node, transaction, isHealing);
    mergePreStructuredChildren (node, children, backtrace, isHealing);
    
    // Walks down the existing tree as long as nodes match; the first miss turns the rest of the
    // conversation into a new branch.
    while ((transaction = getNextTransaction (iterator, children, backtrace)) != null) {
      TransactionNode nextNode = TransactionNavigator.matchTransactionNode(testExec,  node, transaction);
      if (nextNode == null) {
        nextNode = promoteToNode (node, transaction); // Add the node
        transaction.setParentTransaction (nextNode);
        
        // ----------------------------
        // No match, so the rest of the conversation becomes a new branch.
        // ----------------------------
        
        if (nextNode.isDeclineBeingCurrent())
        {
          // applyMagic pushed this transaction; it is popped so that later transactions do not
          // treat it as a parent.
          backtrace.removeFirst(); // Declining nodes are not kept on the backtrace
          bump();
        } else
        {
          // Consumes the rest of the iterator, so the loop ends after this call.
          createLinearBranch (iterator, nextNode, children, backtrace);
        }
      } else {
        wireInto(nextNode, transaction, isHealing);
        if (nextNode.isDeclineBeingCurrent())
        {
          backtrace.removeFirst(); // Declining nodes are not kept on the backtrace
        } else
        {
          // node advances only for nodes that can be current, so a declining node never becomes
          // the parent of later transactions.
          mergePreStructuredChildren (nextNode, children, backtrace, isHealing);
          node = nextNode;
        }
      }
    }
  }
  
  private void wireInto(TransactionNode node, Transaction transaction, boolean isHealing)
  {
    Transaction matched = TransactionNavigator.matchTransaction(testExec, node, transaction);
    
    // Add the transaction unless it matches an existing one; when healing,
    // the existing one takes over the new responses instead.
    if ((matched == null) || canAddAsDuplicate(node, transaction)) {
      transaction.setParentTransaction (node);
    } else {
      if (matched != null && isHealing) {
        matched.replaceResponsesFrom(transaction);
      }
    }
    // Bumped whether the transaction was added, healed or dropped.
    bump();
  }
  
  @SuppressWarnings("unchecked")
  private boolean canAddAsDuplicate(TransactionNode node, Transaction txn)
  {
    final boolean result; 
    
    if (allowDupSpecifics || node.isAllowDupSpecifics())
    {
      // Once set, the node keeps allowing duplicates for later merges even if this merger does
      // not.
      node.setAllowDupSpecifics(true);
      
      int nodeRespSize = node.getResponses().size();
      int respSize = txn.getResponses().size();
      // A different response count counts as a difference without comparing bodies.
      if (nodeRespSize != respSize) {
        result = true;
      } else {
        boolean isDiff = false;
        
        // Responses are compared by position, so the same bodies in another order count as
        // different.
        for (int loop = 0; loop < nodeRespSize; loop ++) {
          Response nodeResp = node.getResponses().get(loop);
          Response resp = txn.getResponses().get(loop);
          if (!nodeResp.bodiesAreEqual (resp)) {
            isDiff = true;
            break;
          }
        }
        result = isDiff;
      }
    } else
    {
      result = false;
    }
    return result;
  }
  
  private void bump()
  {
    if (progress != null) {
      progress.bump();
    }
  }

  // ========================================================================

    /*
     * Do straight-forward insertion of the remaining transactions as a
     * linear chain below the given node.
     */
  private void createLinearBranch (TransactionIterator iterator,
                                   TransactionNode node,
                                   List<Transaction> children,
                                   LinkedList<Transaction> backtrace)
  {
    // Pre-structured children are never healed inside a new branch, because nothing there can
    // match yet.
    mergePreStructuredChildren (node, children, backtrace, false);
    bump();

    Transaction transaction;
    while ((transaction = getNextTransaction (iterator, children, backtrace)) != null) {
      TransactionNode nextNode = promoteToNode (node, transaction);
      transaction.setParentTransaction (nextNode);
      
      if (nextNode.isDeclineBeingCurrent())
      {
        backtrace.removeFirst(); // Declining nodes are not kept on the backtrace
      } else
      {
        node = nextNode;
        mergePreStructuredChildren (node, children, backtrace, false);
      }

      bump();
    }
  }
    
  /*
   * Given a list of children, pre-add all of them to the given transaction node
   * themselves preparing them for combining in.
   */
  @SuppressWarnings("unchecked")
  private void mergePreStructuredChildren (TransactionNode node, List<Transaction> children,
                                           LinkedList<Transaction> backtrace,
                                           boolean isHealing)
  {
    Iterator<Transaction> iterator = children.iterator ();
    while (iterator.hasNext ()) {
      Transaction transaction = iterator.next ();
      List<Transaction> suggested = transaction.getSuggestedChildren ();
      // Pushes this child onto the backtrace; the removeFirst at the end of the loop pops it once
      // its own children are done.
      applyMagic (transaction, backtrace);
      TransactionNode nextNode = TransactionNavigator.matchTransactionNode(testExec, node, transaction);
      if (nextNode == null)
      {
        nextNode = promoteToNode (node, transaction);
        transaction.setParentTransaction (nextNode);
        bump();
      } else
      {
        wireInto(nextNode, transaction, isHealing);
      }

      // Suggested children were read before applyMagic and matching, so their own nested children
      // keep their structure.
      if (suggested != null && suggested.size () > 0) {
        if (transaction.isDeclineBeingCurrent())
        {
          log.error("Transaction " + transaction + " is marked to never be current and has children which is not allowed.  Children are being moved up.");
          // A declining transaction cannot parent, so its children go to the current node instead.
          mergePreStructuredChildren(node, suggested, backtrace, isHealing);
        } else
        {
          mergePreStructuredChildren (nextNode, suggested, backtrace, isHealing);
        }
      }
      
      // Now that the children of this transaction have been handled, remove
      // the topmost entry from the backtrace.
      backtrace.removeFirst ();
    }
  }

  // ========================================================================

  private void loadStatelessTransactions (ServiceImage serviceImage,
                                          TransactionIterator iterator,
                                          boolean isHealing)
  {
    LinkedList<Transaction> backtrace = new LinkedList <> ();
    List<Transaction> children = new LinkedList <> ();
    Transaction transaction; 
    while ((transaction = getNextTransaction (iterator, children, backtrace)) != null) {

      // Stateless transactions are matched on the request alone, across all stateless nodes.
      TransactionNode node = TransactionNavigator.findStatelessTransactionNode(testExec, serviceImage, transaction.getRequest());

      if (node == null) {
        node = promoteToNode (null, transaction); // Add the node
        transaction.setParentTransaction (node);
        serviceImage.addStatelessTransaction(node);
      } else
      {
        Transaction match =
          TransactionNavigator.matchTransaction(testExec, node, transaction);
        // Unlike wireInto, healing is checked before the duplicate test, so when healing, a
        // matched transaction is never added as a duplicate.
        if (isHealing && match != null)
        {
          match.replaceResponsesFrom(transaction);
        } else if ((match == null) || canAddAsDuplicate(node, transaction)) {
          transaction.setParentTransaction(node);
        }
      }
      
      bump ();
      // Each stateless transaction stands alone, so no magic strings carry over from one to the
      // next.
      backtrace.clear (); // Leaf node.  No child holding the parent.
    }
  }

  // ========================================================================

  private Transaction getNextTransaction (TransactionIterator iterator,
                                          List<Transaction> children,
                                          LinkedList<Transaction> backtrace)
  {
    // ------------------------
    // First locate the next transaction
    // ------------------------
    
    if ((canceled != null) && (canceled.get () == true)) {
      // A cancel ends every loop that reads through here, leaving whatever was merged so far in
      // the image.
      return null; // Simulate EOF
    }

    if (!iterator.hasNext ()) { return null; }

    children.clear ();
    Transaction transaction = iterator.next ();
    List<Transaction> suggested = transaction.getSuggestedChildren ();
    if (suggested != null) {
      children.addAll (suggested);
      // The suggested children move into the shared children list and are cleared on the
      // transaction, so they are not handled a second time.
      transaction.setSuggestedChildren (null);
    }

    // Dates are generalized and magic strings created before any matching, so matching sees the
    // generalized form.
    applyMagic (transaction, backtrace);
    return transaction;
  }
  
  private void applyMagic(Transaction transaction,  LinkedList<Transaction> backtrace)
  {
    if (ensureBodyTypeConsistency && CommonUtils.ensureBodyTypeConsistency(transaction))
    {
      updatedForBodyTypeConsistency.add(transaction);
    }
    
    // First convert all dates over
    VSEDateUtil.generalizeDates(transaction);
    
    // Put the transaction on top of the backtrace.
    backtrace.addFirst (transaction);
    
    // Generate any magic strings from the backtrace.
    MagicStringGenerator.createMagicStrings (backtrace.iterator ());
  }
  
  private TransactionNode promoteToNode(TransactionNode parent, Transaction transaction)
  {
    TransactionNode node = new TransactionNode (transaction);

    // ---------------------
    // Set tolerance for this node and its parent.
    // 1. This node is the leaf, so it defaults to leaf's tolerance if specified
    // 2. The parent is not a leaf, so use the non-leaf tolerance if specified.
    // ---------------------

    if (defaultLeafTolerance != null) {
      node.setNavigationTolerance (defaultLeafTolerance);
    }

    if (parent != null) {
      if ((defaultNonLeafTolerance != null) &&
          (parent.getNavigationTolerance () != defaultNonLeafTolerance))
      {
        // The parent now has a child, so it moves to the non-leaf tolerance; the identity check
        // skips the set when that exact object is already in place.
        parent.setNavigationTolerance (defaultNonLeafTolerance);
      }
    }

    node.setParentTransaction (parent);
    
    if (ensureBodyTypeConsistency && updatedForBodyTypeConsistency.contains(transaction))
    {
      // Keeps the node beside its transaction so callers of getBodyTypeConsistencyTransactions see
      // both.
      updatedForBodyTypeConsistency.add(node);
    }
    return node;
  }
  
  // ========================================================================

  public List<Transaction> getBodyTypeConsistencyTransactions ()
  {
    // The live list is returned, so changes by the caller show up in this merger.
    return updatedForBodyTypeConsistency;
  }

  // ========================================================================

  public static interface ConversationIterator extends Iterator<TransactionIterator> {}
  public static interface TransactionIterator extends Iterator<Transaction>
  {
    /*
     * The token pattern of this conversation, or null if it is not a
     * token conversation.
     */
    String getTokenPattern ();
  }
  
  // ========================================================================
  
  public static final class Wrapper implements TransactionIterator
  {
    private Iterator<Transaction> iterator;
    private String tokenPattern;
    public Wrapper (List<Transaction> list, String tokenPattern)
    {
      this.tokenPattern = tokenPattern;
      // The iterator is taken at construction, so changing the list afterwards may make next throw
      // ConcurrentModificationException.
      iterator = list.iterator ();
    }

    @Override
    public boolean hasNext ()
    {
      return iterator.hasNext ();
    }

    @Override
    public Transaction next ()
    {
      if (iterator.hasNext()) {
        return iterator.next();
      } else {
        throw new NoSuchElementException (
          ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.0", new String[0]));
      }
    }

    @Override
    public void remove ()
    {
      throw new UnsupportedOperationException (
        ModuleVSE.resources.get("autogen.vse.stateful.protocol.LineJudge.SessionsIterator.str.1", new String[0]));
    }

    @Override
    public String getTokenPattern ()
    {
      return tokenPattern;
    }
  }

  // ========================================================================

}
