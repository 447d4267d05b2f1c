/*
 * Parses one transaction element and writes transactions back out, in a verbose form with full
 * names and indentation and in a compact form with short names. createTransaction builds a
 * Transaction from an opening tag's attributes. A context instance then routes nested children,
 * specifics, responses and request elements to their own contexts. When the request element
 * completes, it attaches the request to the in-memory transaction or, when transactionId is set,
 * to the stored row. The id-based writers read each transaction inside a rolled-back JPA
 * transaction before recursing, while the entity-based writers walk in-memory objects.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Request;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This is the context for a transaction. It handles transactions embedded
 * within itself: for meta transactions, it handles the transactions under the
 * children/specifics elements; for all transactions, it handles the request
 * under the request element and the responses under the responses element.
 * <p>
 * if transactionID is not null it is used to store the request when parsing
 * is done to the correct DB transaction
 */
public final class TransactionContext extends DocumentParser.Context {
  /**
   * Names come in verbose and compact pairs. Indenting writers use the verbose names and writeXML
   * uses the compact ones. The reader accepts either tag, but each tag form must carry its own
   * attribute names.
   */
  @NonNls
  private static final String TRANSACTION_TAG_VERBOSE = "transaction";
  @NonNls
  private static final String CHILDREN_TAG_VERBOSE = "children";
  @NonNls
  private static final String SPECIFICS_TAG_VERBOSE = "specifics";
  @NonNls
  private static final String RESPONSES_TAG_VERBOSE = "responses";
  @NonNls
  private static final String TRANSACTION_TAG_COMPACT = "t";
  @NonNls
  private static final String CHILDREN_TAG_COMPACT = "ch";
  @NonNls
  private static final String SPECIFICS_TAG_COMPACT = "sp";
  @NonNls
  private static final String RESPONSES_TAG_COMPACT = "rs";
  @NonNls
  private static final String META_ATTR_VERBOSE = "meta";
  @NonNls
  private static final String META_ATTR_COMPACT = "m";
  @NonNls
  private static final String ALLOW_DUPS_ATTR_VERBOSE = "allowDupSpecifics";
  @NonNls
  private static final String ALLOW_DUPS_ATTR_COMPACT = "ads";
  @NonNls
  private static final String DECLINE_BEING_CURRENT_ATTR_VERBOSE = "declineBeingCurrent";
  @NonNls
  private static final String DECLINE_BEING_CURRENT_ATTR_COMPACT = "dbc";
  @NonNls
  private static final String NAVIGATION_TOLERANCE_ATTR_VERBOSE = "navigationTolerance";
  @NonNls
  private static final String NAVIGATION_TOLERANCE_ATTR_COMPACT = "n";
  /**
   * Shared by both forms. The reader applies it only when non-empty, and the writers emit it only
   * as false, so a missing attribute leaves the Transaction's own default.
   */
  @NonNls
  private static final String ENABLED_ATTR = "enabled";
  /**
   * Receives a request found directly under this element when transactionId is null; it is also
   * handed to the specifics and responses contexts.
   */
  private Transaction transaction;
  /**
   * When non-null, the request is saved to the stored transaction with this id instead of the
   * transaction field, and children elements are only routed when it is set.
   */
  private Long transactionId;
  /**
   * Passed unchanged to the contexts created for children and specifics.
   */
  private boolean doingConversational;
  /**
   * Children and specifics elements reach their child contexts only when this is true; otherwise
   * they fall through to the request branch.
   */
  private boolean doingMetas;
  /**
   * The request created by the latest getNextContext call, kept so childElementComplete can attach
   * it when its element ends.
   */
  private Request request;
  
  /**
   * How strictly createTransaction checks the meta attribute: YES demands a meta transaction, NO
   * forbids the attribute, and MAYBE takes either and, in the verbose form, also skips the
   * navigation tolerance check.
   */
  enum DoingMeta {
    YES,
    NO,
    MAYBE
  }
  
  /**
   * Builds an unsaved Transaction from a transaction or t tag. It throws IllegalArgumentException
   * for any other tag, for a meta attribute that breaks doingMeta, or for a tolerance that is not
   * a NavigationTolerance constant name.
   */
  static final Transaction createTransaction(String tag, Attributes attributes, boolean conversational, DoingMeta doingMeta) {
    boolean meta, ads, dbc;
    NavigationTolerance navigationTolerance = null;
    // Read before the tag split because enabled has the same name in both forms.
    String enabledText = attributes.getValue(ENABLED_ATTR);
    if (TRANSACTION_TAG_VERBOSE.equals(tag)) {
      String metaText = attributes.getValue(META_ATTR_VERBOSE);
      String adsText = attributes.getValue(ALLOW_DUPS_ATTR_VERBOSE);
      String dbcText = attributes.getValue(DECLINE_BEING_CURRENT_ATTR_VERBOSE);
      String navTolText = attributes.getValue(NAVIGATION_TOLERANCE_ATTR_VERBOSE);
      switch (doingMeta) {
        case YES:
          // Verbose flags are true only for the text true in any case, so under YES meta="yes"
          // throws here.
          if (!"true".equalsIgnoreCase(metaText))
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.11",new String[] { META_ATTR_VERBOSE }));
          break;
        case NO:
          // Under NO the attribute must be absent or empty; even meta="false" is rejected.
          if (!StrUtil.isEmpty(metaText))
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.12",new String[] { META_ATTR_VERBOSE }));
          break;
      }
      meta = "true".equalsIgnoreCase(metaText);
      ads = "true".equalsIgnoreCase(adsText);
      dbc = "true".equalsIgnoreCase(dbcText);
      // Outside MAYBE the tolerance must be present exactly when the transaction is both
      // conversational and meta. A conversational meta transaction without it gives true == true
      // and throws, and a non-meta transaction with it gives false == false and throws.
      if (doingMeta != DoingMeta.MAYBE && StrUtil.isEmpty(navTolText) == (conversational && meta))
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.13",new String[] { NAVIGATION_TOLERANCE_ATTR_VERBOSE }));
      if (!StrUtil.isEmpty(navTolText)) {
        try {
          // valueOf needs the exact constant name, so a case difference fails; any failure is
          // rethrown carrying the offending text.
          navigationTolerance = NavigationTolerance.valueOf(navTolText);
        } catch (Throwable t) {
          throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.14",new String[] { navTolText }));
        }
      }
      Transaction transaction = new Transaction(meta);
      transaction.setAllowDupSpecifics(ads);
      transaction.setDeclineBeingCurrent(dbc);
      transaction.setNavigationTolerance(navigationTolerance);
      // An absent or empty value keeps the Transaction's default; any text other than true, in
      // some case, disables it.
      if (!StrUtil.isEmpty(enabledText)) {
        transaction.setEnabled("true".equalsIgnoreCase(enabledText));
      }
      return transaction;
    } else if (TRANSACTION_TAG_COMPACT.equals(tag)) {
      String metaText = attributes.getValue(META_ATTR_COMPACT);
      String adsText = attributes.getValue(ALLOW_DUPS_ATTR_COMPACT);
      String dbcText = attributes.getValue(DECLINE_BEING_CURRENT_ATTR_COMPACT);
      String navTolText = attributes.getValue(NAVIGATION_TOLERANCE_ATTR_COMPACT);
      switch (doingMeta) {
        case YES:
          // In the compact form a flag is set by the attribute being present with an empty value,
          // so under YES m="" passes, while a missing m or m="true" throws.
          if (!"".equalsIgnoreCase(metaText))
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.15",new String[] { META_ATTR_COMPACT }));
          break;
        case NO:
          // Under NO the compact attribute must be missing altogether, since even an empty value
          // means meta.
          if (metaText != null)
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.12",new String[] { META_ATTR_COMPACT }));
          break;
      }
      // The compact writer emits these flags only with an empty value, so any other text,
      // including true, reads as false.
      meta = "".equals(metaText);
      ads = "".equalsIgnoreCase(adsText);
      dbc = "".equalsIgnoreCase(dbcText);
      // No check here ties the tolerance to conversational meta transactions.
      if (!StrUtil.isEmpty(navTolText)) {
        try {
          navigationTolerance = NavigationTolerance.valueOf(navTolText);
        } catch (Throwable t) {
          throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.TransactionContext.str.14",new String[] { navTolText }));
        }
      }
      Transaction transaction = new Transaction(meta);
      transaction.setAllowDupSpecifics(ads);
      transaction.setDeclineBeingCurrent(dbc);
      // Only an explicit value is set, so a missing n keeps the Transaction's own tolerance,
      // whereas the verbose branch sets null.
      if (navigationTolerance != null)
        transaction.setNavigationTolerance(navigationTolerance);
      if (!StrUtil.isEmpty(enabledText)) {
        transaction.setEnabled("true".equalsIgnoreCase(enabledText));
      }
      return transaction;
    } else
      throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0",new String[] { tag }));
  }

  /**
   * Writes the stored transaction with this id and, recursively, its children, specifics, request
   * and responses in verbose form. Each level nests by XMLHelper.INDENT; for example indent 0 puts
   * the children wrapper at 2 and each child transaction at 4.
   */
  public static final void writeVerboseXML(PrintWriter out, Long transactionId, int indent) {
    // All needed values are copied into locals and id lists inside this JPA transaction. It is
    // then rolled back, since nothing changes, and it is closed before the nested writes, each of
    // which opens its own.
    JpaUtil.getVSEUtil().getEm().getTransaction().begin();
    // find returns null for an unknown id, and the next line then throws NullPointerException.
    Transaction transaction = JpaUtil.getVSEUtil().getEm().find(Transaction.class, transactionId);
    boolean meta = transaction.isMeta();
    boolean ads = transaction.isAllowDupSpecifics();
    boolean dbc = transaction.isDeclineBeingCurrent();
    boolean enabled = transaction.isEnabled();
    NavigationTolerance navigationTolerance = transaction.getNavigationTolerance();
    Request request = transaction.getRequest();
    // Only ids are kept so the nested writers can reload each entity after clear() has detached
    // this one; of the request, only its id is used later.
    List<Long> childrenIds = new ArrayList<Long>(transaction.getChildren().size());
    List<Long> specificsIds = new ArrayList<Long>(transaction.getSpecifics().size());
    List<Long> responseIds = new ArrayList<Long>(transaction.getResponses().size());
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    int nextIndent = indent+XMLHelper.INDENT;
    int nextNextIndent = nextIndent+XMLHelper.INDENT;
    for(Transaction child: transaction.getChildren())
      childrenIds.add(child.getId());
    for(Transaction specific: transaction.getSpecifics())
      specificsIds.add(specific.getId());
    for(Response response: transaction.getResponses())
      responseIds.add(response.getId());
    JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
    JpaUtil.getVSEUtil().getEm().clear(); // detatch result variables
    // setAttr drops false and null, so only true flags and a set tolerance appear, as true and as
    // the constant name.
    XMLHelper.setAttr(attributes, META_ATTR_VERBOSE, meta);
    XMLHelper.setAttr(attributes, ALLOW_DUPS_ATTR_VERBOSE, ads);
    XMLHelper.setAttr(attributes, DECLINE_BEING_CURRENT_ATTR_VERBOSE, dbc);
    XMLHelper.setAttr(attributes, NAVIGATION_TOLERANCE_ATTR_VERBOSE, navigationTolerance);
    if (!enabled) {
      attributes.put(ENABLED_ATTR, "false");
    }
    XMLHelper.startTag(out, TRANSACTION_TAG_VERBOSE, attributes, indent);
    writeVerboseXML(out, CHILDREN_TAG_VERBOSE, childrenIds, nextIndent, nextNextIndent);
    writeVerboseXML(out, SPECIFICS_TAG_VERBOSE, specificsIds, nextIndent, nextNextIndent);
    if (request != null)
      RequestContext.writeVerboseXML(out, request.getId(), nextIndent);
    // An empty list produces no wrapper element at all.
    if (responseIds.size() > 0) {
      XMLHelper.startTag(out, RESPONSES_TAG_VERBOSE, null, nextIndent);
      for(Long id: responseIds)
        ResponseContext.writeVerboseXML(out, id, nextNextIndent);
      XMLHelper.endTag(out, RESPONSES_TAG_VERBOSE, nextIndent);
    }
    XMLHelper.endTag(out, TRANSACTION_TAG_VERBOSE, indent);
  }
  /**
   * Compact counterpart of the id-based writer. Every element is written at indent 0, and flags
   * are written as empty-valued attributes only when true, matching how createTransaction reads
   * the compact form.
   */
  public static final void writeXML(PrintWriter out, Long transactionId) {
    JpaUtil.getVSEUtil().getEm().getTransaction().begin();
    Transaction transaction = JpaUtil.getVSEUtil().getEm().find(Transaction.class, transactionId);
    boolean meta = transaction.isMeta();
    boolean ads = transaction.isAllowDupSpecifics();
    boolean dbc = transaction.isDeclineBeingCurrent();
    boolean enabled = transaction.isEnabled();
    NavigationTolerance navigationTolerance = transaction.getNavigationTolerance();
    Request request = transaction.getRequest();
    List<Long> childrenIds = new ArrayList<Long>(transaction.getChildren().size());
    List<Long> specificsIds = new ArrayList<Long>(transaction.getSpecifics().size());
    List<Long> responseIds = new ArrayList<Long>(transaction.getResponses().size());
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    for(Transaction child: transaction.getChildren())
      childrenIds.add(child.getId());
    for(Transaction specific: transaction.getSpecifics())
      specificsIds.add(specific.getId());
    for(Response response: transaction.getResponses())
      responseIds.add(response.getId());
    JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
    JpaUtil.getVSEUtil().getEm().clear(); // detatch result variables
    if (meta)
      XMLHelper.setAttr(attributes, META_ATTR_COMPACT, "");
    if (ads)
      XMLHelper.setAttr(attributes, ALLOW_DUPS_ATTR_COMPACT, "");
    if (dbc)
      XMLHelper.setAttr(attributes, DECLINE_BEING_CURRENT_ATTR_COMPACT, "");
    // A DEFAULT tolerance is left out. A null one passes this test, but setAttr then skips it, so
    // it is left out too.
    if (navigationTolerance != NavigationTolerance.DEFAULT)
      XMLHelper.setAttr(attributes, NAVIGATION_TOLERANCE_ATTR_COMPACT, navigationTolerance);
    if (!enabled) {
      attributes.put(ENABLED_ATTR, "false");
    }
    XMLHelper.startTag(out, TRANSACTION_TAG_COMPACT, attributes, 0);
    writeXML(out, CHILDREN_TAG_COMPACT, childrenIds);
    writeXML(out, SPECIFICS_TAG_COMPACT, specificsIds);
    if (request != null)
      RequestContext.writeXML(out, request.getId());
    if (responseIds.size() > 0) {
      XMLHelper.startTag(out, RESPONSES_TAG_COMPACT, null, 0);
      for(Long id: responseIds)
        ResponseContext.writeXML(out, id);
      XMLHelper.endTag(out, RESPONSES_TAG_COMPACT, 0);
    }
    XMLHelper.endTag(out, TRANSACTION_TAG_COMPACT, 0);
  }
  /**
   * Writes one wrapper element holding a verbose transaction for each id, or nothing for an empty
   * list; deeper nesting comes from recursion through the id-based writer.
   */
  private static void writeVerboseXML(PrintWriter out,
      String tag, List<Long> ids,
      int indent, int nextIndent) {
    if (ids.size() > 0) {
    XMLHelper.startTag(out, tag, null, indent);
    for(Long id: ids)
      writeVerboseXML(out, id, nextIndent);
    XMLHelper.endTag(out, tag, indent);
    }
  }
  /**
   * Compact form of the wrapper writer, at indent 0 and likewise silent for an empty list.
   */
  private static void writeXML(PrintWriter out,
      String tag, List<Long> ids) {
    if (ids.size() > 0) {
      XMLHelper.startTag(out, tag, null, 0);
      for(Long id: ids)
        writeXML(out, id);
      XMLHelper.endTag(out, tag, 0);
    }
  }
  /**
   * Writes an in-memory transaction in verbose form without touching the database, nesting its
   * specifics, request and responses.
   */
  public static final void writeVerboseXML(PrintWriter out,
      Transaction transaction,
      int indent) {
    boolean meta = transaction.isMeta();
    boolean ads = transaction.isAllowDupSpecifics();
    boolean dbc = transaction.isDeclineBeingCurrent();
    NavigationTolerance navigationTolerance = transaction.getNavigationTolerance();
    Request request = transaction.getRequest();
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    int nextIndent = indent+XMLHelper.INDENT;
    int nextNextIndent = nextIndent+XMLHelper.INDENT;
    XMLHelper.setAttr(attributes, META_ATTR_VERBOSE, meta);
    XMLHelper.setAttr(attributes, ALLOW_DUPS_ATTR_VERBOSE, ads);
    XMLHelper.setAttr(attributes, DECLINE_BEING_CURRENT_ATTR_VERBOSE, dbc);
    XMLHelper.setAttr(attributes, NAVIGATION_TOLERANCE_ATTR_VERBOSE, navigationTolerance);
    XMLHelper.startTag(out, TRANSACTION_TAG_VERBOSE, attributes, indent);
    writeVerboseXML(SPECIFICS_TAG_VERBOSE, transaction.getSpecifics(), nextIndent, nextNextIndent, out);
    if (request != null)
      RequestContext.writeVerboseXML(out, request, nextIndent);
    if (transaction.getResponses().size() > 0) {
      XMLHelper.startTag(out, RESPONSES_TAG_VERBOSE, null, nextIndent);
      for(Response response: transaction.getResponses())
        ResponseContext.writeVerboseXML(out, response, nextNextIndent);
      XMLHelper.endTag(out, RESPONSES_TAG_VERBOSE, nextIndent);
    }
    XMLHelper.endTag(out, TRANSACTION_TAG_VERBOSE, indent);
  }
  /**
   * Compact counterpart of the entity-based writer, using the same attribute rules as the id-based
   * compact writer.
   */
  public static final void writeXML(PrintWriter out, Transaction transaction) {
    boolean meta = transaction.isMeta();
    boolean ads = transaction.isAllowDupSpecifics();
    boolean dbc = transaction.isDeclineBeingCurrent();
    NavigationTolerance navigationTolerance = transaction.getNavigationTolerance();
    Request request = transaction.getRequest();
    Map<String, String> attributes = new LinkedHashMap<String, String>();
    if (meta)
      XMLHelper.setAttr(attributes, META_ATTR_COMPACT, "");
    if (ads)
      XMLHelper.setAttr(attributes, ALLOW_DUPS_ATTR_COMPACT, "");
    if (dbc)
      XMLHelper.setAttr(attributes, DECLINE_BEING_CURRENT_ATTR_COMPACT, "");
    if (navigationTolerance != NavigationTolerance.DEFAULT)
      XMLHelper.setAttr(attributes, NAVIGATION_TOLERANCE_ATTR_COMPACT, navigationTolerance);
    XMLHelper.startTag(out, TRANSACTION_TAG_COMPACT, attributes, 0);
    writeXML(SPECIFICS_TAG_COMPACT, transaction.getSpecifics(), out);
    if (request != null)
      RequestContext.writeXML(out, request);
    if (transaction.getResponses().size() > 0) {
      XMLHelper.startTag(out, RESPONSES_TAG_COMPACT, null, 0);
      for(Response response: transaction.getResponses())
        ResponseContext.writeXML(out, response);
      XMLHelper.endTag(out, RESPONSES_TAG_COMPACT, 0);
    }
    XMLHelper.endTag(out, TRANSACTION_TAG_COMPACT, 0);
  }
  /**
   * The parameter order differs from the id-based helper because List<Long> and List<Transaction>
   * erase to the same type. Without it the two overloads would clash.
   */
  private static void writeVerboseXML(String tag, List<Transaction> children, int indent, int nextIndent, PrintWriter out) {
    if (children.size() > 0) {
      XMLHelper.startTag(out, tag, null, indent);
      for(Transaction transaction: children)
        writeVerboseXML(out, transaction, nextIndent);
      XMLHelper.endTag(out, tag, indent);
    }
  }
  /**
   * Parameter order keeps this overload apart from the id-based compact helper after erasure.
   */
  private static void writeXML(String tag, List<Transaction> children, PrintWriter out) {
    if (children.size() > 0) {
      XMLHelper.startTag(out, tag, null, 0);
      for(Transaction transaction: children)
        writeXML(out, transaction);
      XMLHelper.endTag(out, tag, 0);
    }
  }
  public TransactionContext(Transaction transaction, Long transactionId, boolean doingConversational, boolean doingMetas) {
    this.transaction = transaction;
    this.transactionId = transactionId;
    this.doingConversational = doingConversational;
    this.doingMetas = doingMetas;
    this.request = null;
  }
  @Override
  protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception {
    // Clearing first means that when a children, specifics or responses element completes,
    // childElementComplete finds no request and attaches nothing.
    request = null; // just in case
    // Children are read only for a stored transaction and get their parent only by id.
    // DoingMeta.YES is the value under which createTransaction demands a meta attribute.
    if ((CHILDREN_TAG_VERBOSE.equals(tag) || CHILDREN_TAG_COMPACT.equals(tag)) && doingMetas && transactionId != null)
      return new ChildTransactionContext(null, transactionId, null, doingConversational, DoingMeta.YES);
    // Specifics receive both the id and the in-memory transaction, plus DoingMeta.NO, under which
    // createTransaction rejects a meta attribute.
    if ((SPECIFICS_TAG_VERBOSE.equals(tag) || SPECIFICS_TAG_COMPACT.equals(tag)) && doingMetas)
      return new ChildTransactionContext(null, transactionId, transaction, doingConversational, DoingMeta.NO);
    if (RESPONSES_TAG_VERBOSE.equals(tag) || RESPONSES_TAG_COMPACT.equals(tag)) {
      return new ResponsesContext(transaction, transactionId);
    }
    // Any other tag is taken as the request element; the created request is remembered until the
    // element completes.
    request = RequestContext.createRequest(tag, attributes);
    return new RequestContext(request);
  }
  @Override
  protected void childElementComplete(String tag) {
    // With an id, the request is written to the stored parent in its own committed JPA
    // transaction, and clear() then detaches the loaded parent. Without an id, it is set on the
    // in-memory transaction.
    if (request != null && transactionId != null) {
      JpaUtil.getVSEUtil().getEm().getTransaction().begin();
      Transaction parent = JpaUtil.getVSEUtil().getEm().find(Transaction.class, transactionId);
      parent.setRequest(request);
      JpaUtil.getVSEUtil().getEm().getTransaction().commit();
      JpaUtil.getVSEUtil().getEm().clear(); // detatch result variables
    } else if (request != null)
      transaction.setRequest(request);
  }
}
