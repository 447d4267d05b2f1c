/*
 * Reads and writes the responses wrapper of a transaction. It makes one ResponseContext per
 * response child and adds each Response to the transaction as soon as its start tag is seen. The
 * Response object is then filled in place while its element parses.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ResponsesContext extends DocumentParser.Context {

  private static final Tag RESPONSES_TAG = new Tag("responses", "rs");

  private Transaction transaction;

  static boolean canProcess(String tagName) {
    return RESPONSES_TAG.isUs(tagName);
  }

  static final void writeXML(PrintWriter out, Transaction txn, int indent, boolean verbose) {
    // With no responses the wrapper element is left out entirely, so an empty list writes nothing.
    if(txn.getResponses().size() > 0) {
      int nextIndent = verbose ? indent+2 : 0;
      
      XMLHelper.startTag(out, RESPONSES_TAG.getText(verbose), indent);

      for(Response response : txn.getResponses()) {
        ResponseContext.writeXML(out, response, nextIndent, verbose);
      }

      XMLHelper.endTag(out, RESPONSES_TAG.getText(verbose), indent);
    }
  }

  public ResponsesContext(Transaction tran) {
    this.transaction = tran;
  }

  @Override
  protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
    if(ResponseContext.canProcess(tag)) {
      ResponseContext context = new ResponseContext(attrs);

      // The response is added before its body and metadata are parsed; the same object is
      // completed afterwards.
      transaction.addResponse(context.getResponse());

      return context;
    }

    throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] { tag }));
  }
}
