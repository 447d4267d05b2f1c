/*
 * Writes a stored service image (a Traffic entity) out as XML and, as a DocumentParser context,
 * sends each child tag of that element to a sub-context when reading it back. writeXML reads
 * scalar fields and child ids inside a JPA transaction, rolls it back and clears the entity
 * manager, then has the other contexts write each child by id. writeRawTrafficXML flattens every
 * transaction reachable from stateless transactions and conversation starters into one rawTraffic
 * list, loading each transaction in its own JPA transaction. When parsing, the id given to the
 * constructor is handed to every sub-context.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Conversation;
import com.obvelor.lisa.vse.stateful.jpamodel.Request;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.jpamodel.Traffic;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.xml.sax.Attributes;

public final class TrafficContext extends DocumentParser.Context {

  /**
   * Tag names are shared by the writer methods and getNextContext, so an element written here is
   * routed back to the matching context on read.
   */
  private static final String NOTES_TAG = "notes";
  private static final String CONVERSATIONS_TAG = "conversations";
  private static final String STATELESS_TAG = "statelessTransactions";
  private static final String UCRR_TAG = "unknownConversationalResponse";
  private static final String USRR_TAG = "unknownStatelessResponse";

  /**
   * Service image id passed to every sub-context that getNextContext creates.
   */
  private Long serviceImageId;
  
  public static final void writeXML(PrintWriter writer, Long serviceImageId, int indent, boolean verbose) {
    String serviceInfo = null;
    String notes = null;
    Date created = null;
    Date lastModified = null;
    String version = null;
        
    final EntityManager mgr = JpaUtil.getVSEUtil().getEm();
    mgr.getTransaction().begin();
    
    // serviceImageId must name a stored Traffic, because find returns null for an unknown id and
    // the getters below would then fail.
    Traffic serviceImage = mgr.find(Traffic.class, serviceImageId);
    serviceInfo = serviceImage.getServiceInfo();
    created = serviceImage.getCreated();
    lastModified = serviceImage.getLastModified();
    version = serviceImage.getVersion();
    notes = serviceImage.getNotes();
    Response ucrr = serviceImage.getUnknownConversationalRequestResponse();
    Response usrr = serviceImage.getUnknownStatelessRequestResponse();
    // Only ids are kept past the rollback, and each child writer below loads its own entity again
    // from an id.
    List<Long> conversationIds = new ArrayList<Long>(serviceImage.getConversations().size());
    List<Long> statelessIds = new ArrayList<Long>(serviceImage.getStatelessTransactions().size());
    
    Map<String, String> attributes = new LinkedHashMap<String, String>();

    // Example: with indent 4, the notes and wrapper tags go at 6 and each conversation or
    // transaction goes at 8.
    final int nextIndent = indent + 2;
    final int nextNextIndent = nextIndent + 2;
    for(Conversation conversation : serviceImage.getConversations()) {
      conversationIds.add(conversation.getId());
    }

    for(Transaction transaction : serviceImage.getStatelessTransactions()) {
      statelessIds.add(transaction.getId());
    }
    
    // Rollback ends this read-only transaction without committing, and clear detaches the loaded
    // graph before the child writers start their own lookups.
    mgr.getTransaction().rollback();
    mgr.clear();

    // LinkedHashMap keeps the attributes in the order they are set here.
    XMLHelper.setAttr(attributes, "serviceInfo",    serviceInfo);
    XMLHelper.setAttr(attributes, "created",        created);
    XMLHelper.setAttr(attributes, "lastModified",   lastModified);
    XMLHelper.setAttr(attributes, "version",        version);
    
    XMLHelper.startTag(writer, "serviceImage", attributes, indent);
    XMLHelper.writeValue(writer, NOTES_TAG, notes, nextIndent);

    // An empty collection writes no wrapper element at all, so a reader sees no conversations tag.
    if(conversationIds.size() > 0) {
      XMLHelper.startTag(writer, CONVERSATIONS_TAG, null, nextIndent);
      for(Long id : conversationIds) {
        ConversationsContext.writeXML(writer, id, nextNextIndent, verbose);
      }
      XMLHelper.endTag(writer, CONVERSATIONS_TAG, nextIndent);
    }
    
    if(statelessIds.size() > 0) {
      XMLHelper.startTag(writer, STATELESS_TAG, null, nextIndent);
      
      for(Long id : statelessIds) {
        // The verbose writer takes the nesting indent, but the plain writer is passed no indent.
        if(verbose) {
          TransactionContext.writeVerboseXML(writer, id, nextNextIndent);
        } else {
          TransactionContext.writeXML(writer, id);
        }
      }
      XMLHelper.endTag(writer, STATELESS_TAG, nextIndent);
    }
    
    // The unknown-response elements are written only when the entity has that response.
    if(ucrr != null) {
      XMLHelper.startTag(writer, UCRR_TAG, null, nextIndent);

      if (verbose) {
        ResponseContext.writeVerboseXML(writer, ucrr.getId());
      } else {
        ResponseContext.writeXML(writer, ucrr.getId());
      }

      XMLHelper.endTag(writer, UCRR_TAG, nextIndent);
    }
    
    if(usrr != null) {
      XMLHelper.startTag(writer, USRR_TAG, null, nextIndent);

      if (verbose) {
        ResponseContext.writeVerboseXML(writer, usrr.getId());
      } else {
        ResponseContext.writeXML(writer, usrr.getId());
      }

      XMLHelper.endTag(writer, USRR_TAG, nextIndent);
    }
    
    XMLHelper.endTag(writer, "serviceImage", indent);
  }
  
  public static final void writeRawTrafficXML(PrintWriter writer, Long serviceImageId) {
    final EntityManager mgr = JpaUtil.getVSEUtil().getEm();
    mgr.getTransaction().begin();

    Traffic serviceImage = mgr.find(Traffic.class, serviceImageId);

    // collect the ids of all transactions first, walking specifics and children
    List<Long> allTransactionIds = new ArrayList<Long>();
    // Ids are listed with all stateless trees first, then the tree of each conversation starter,
    // and the output keeps that order.
    for (Transaction stateless : serviceImage.getStatelessTransactions()) {
      addRecursively(allTransactionIds, stateless);
    }
    for (Conversation conv : serviceImage.getConversations()) {
      Transaction starter = conv.getStarter();
      // A conversation with no starter adds nothing to the list.
      if (starter != null) {
        addRecursively(allTransactionIds, starter);
      }
    }

    mgr.getTransaction().rollback();
    mgr.clear();

    // Raw output uses fixed indents of 0 and 2 rather than a caller-supplied indent.
    XMLHelper.startTag(writer, "rawTraffic", null, 0);

    // each transaction is loaded and written in its own JPA transaction
    for (Long id : allTransactionIds) {
      // Begin, rollback and clear run for each id, so the entity manager holds only one
      // transaction's graph at a time.
      mgr.getTransaction().begin();
      XMLHelper.startTag(writer, "transaction", null, 2);
      Transaction trans = mgr.find(Transaction.class, id);

      writeRawRequestXML(trans, writer);
      writeRawResponsesXML(trans, writer);
      
      XMLHelper.endTag(writer, "transaction", 2);
      mgr.getTransaction().rollback();
      mgr.clear();
    }


    XMLHelper.endTag(writer, "rawTraffic", 0);
  }

  /**
   * Writes every response of the transaction with its think time, its binary flag as "true" or
   * "false", its encoded body and its metadata list.
   */
  private static void writeRawResponsesXML(Transaction trans, PrintWriter writer) {
    XMLHelper.startTag(writer, "responses", null, 2);
    for (Response res : trans.getResponses()) {
      // A HashMap gives no fixed attribute order, unlike the LinkedHashMap in writeXML.
      Map<String, String> attrs = new HashMap<String, String>();
      attrs.put("thinkTime", res.getThinkTimeSpec());
      attrs.put("binary", String.valueOf(res.isBinary()));
      
      XMLHelper.startTag(writer, "response", attrs, 2);
      // The body start tag is written by hand so the encoded text follows it directly, and the end
      // tag is written with indent 0.
      writer.write("<body>");
      writer.write(XMLUtils.encodeString(res.getBody()));
      XMLHelper.endTag(writer, "body", 0);
      
      ParameterListContext.writeVerboseXML(writer, "metaData", res.getMetaData(), 2);
      XMLHelper.endTag(writer, "response", 2);
    }
    XMLHelper.endTag(writer, "responses", 2);
  }

  private static void writeRawRequestXML(Transaction trans, PrintWriter writer) {
    Map<String, String> requestAttrs = new HashMap<String, String>();
    Request req = trans.getRequest();
    requestAttrs.put("operation", req.getOperation());
    // Calls name() on the match tolerance, so a request must have a non-null tolerance.
    requestAttrs.put("matchTolerance", req.getMatchTolerance().name());

    XMLHelper.startTag(writer, "request", requestAttrs, 2);
    ParameterListContext.writeVerboseXML(writer, "arguments", req.getArguments(), 2);
    ParameterListContext.writeVerboseXML(writer, "attributes", req.getAttributes(), 2);
    ParameterListContext.writeVerboseXML(writer, "metaData", req.getMetaData(), 2);

    XMLHelper.endTag(writer, "request", 2);
  }

  /**
   * Pre-order walk: the transaction's own id, then each specific's subtree, then each child's
   * subtree. Example: A with specific B (which has child D) and child C yields A, B, D, C.
   */
  private static void addRecursively(List<Long> list, Transaction transaction) {
    list.add(transaction.getId());
    for (Transaction t : transaction.getSpecifics()) {
      addRecursively(list, t);
    }
    for (Transaction t : transaction.getChildren()) {
      addRecursively(list, t);
    }
  }

  public TrafficContext(Long serviceImageId) {
    this.serviceImageId = serviceImageId;
  }

  /**
   * Each known tag gets a new context bound to serviceImageId. An unknown tag throws
   * IllegalArgumentException with a localized message that includes the tag.
   */
  protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception {
    if (NOTES_TAG.equals(tag)) {
      return new NotesContext(serviceImageId);
    } 
    
    if(CONVERSATIONS_TAG.equals(tag)) {
      return new ConversationsContext(serviceImageId);
    }
    
    if(STATELESS_TAG.equals(tag)) {
      // Stateless transactions are parsed as child transactions with both null arguments and
      // DoingMeta.YES.
      return new ChildTransactionContext(serviceImageId, null, null, false, TransactionContext.DoingMeta.YES);
    }

    if(UCRR_TAG.equals(tag)) {
      // The flag is true for the conversational unknown response and false for the stateless one.
      return new UnknownResponseContext(serviceImageId, true);
    }

    if(USRR_TAG.equals(tag)) {
      return new UnknownResponseContext(serviceImageId, false);
    } 

    throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", //$NON-NLS-1$
     new String[] {tag}));
  }

}
