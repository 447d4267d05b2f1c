/*
 * Maps an editor caret to the DOM node under it, and parses XML text into an XMLDiffDocument. The
 * parse output is the document type that getNodeAtCaretPosition searches, so callers normally
 * parse the editor's text first and then query it by caret.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.util.NoOpErrorHandler;
import com.obvelor.lisa.util.Position;
import com.obvelor.lisa.xml.dom.XMLPositionParser;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffDocument;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffParser;

import java.io.StringReader;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;

import org.apache.log4j.Logger;
import org.netbeans.editor.BaseDocument;
import org.netbeans.editor.Utilities;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Utils {
  private static final Logger logger = Logger.getLogger(Utils.class);
  
  /**
   * Returns null when there is no editor pane. Otherwise it converts the caret into a 1-based line
   * and column Position and lets XMLPositionParser find the node at that point in xmldoc.
   */
  public static Node getNodeAtCaretPosition(JEditorPane editorPane, XMLDiffDocument xmldoc) throws BadLocationException {
    if (editorPane == null)
      return null;

    int caretPosition = editorPane.getCaretPosition();

    // When text is selected, the later of dot and mark is used, so a selection resolves to the
    // node at its end rather than its start.
    if (caretPosition < editorPane.getCaret().getMark())
      caretPosition = editorPane.getCaret().getMark();

    BaseDocument document = (BaseDocument) editorPane.getDocument();
    int lineNumber = Utilities.getLineOffset(document, caretPosition) + 1;

    // For example, offset 15 on a line that starts at offset 10 gives column 15 - 10 + 1 = 6.
    int columnNumber = (caretPosition - Utilities.getRowStartFromLineOffset(document, lineNumber - 1)) + 1;

    Position caretPos = new Position(lineNumber, columnNumber);
    return XMLPositionParser.getNodeAtPosition(caretPos, xmldoc);
  }

  /**
   * Any exception, including malformed XML, is logged at debug level and yields null, so callers
   * must check for null.
   */
  public static XMLDiffDocument parse(String xmlString, XMLDiffOptions options) {
    try {
      // The text is split into lines as well as parsed, so the parser can work with line-based
      // positions.
      XMLDiffParser xmlParser = new XMLDiffParser(IOUtils.readLines(xmlString), options);
      xmlParser.setErrorHandler(new NoOpErrorHandler());
      xmlParser.parse(new InputSource(new StringReader(xmlString)));

      return xmlParser.getDocument();
    } catch (Exception e) {
      logger.debug("Couldn't parse XML.", e);
    }

    return null;
  }

  private Utils() {
  }
}
