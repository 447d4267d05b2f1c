/*
 * Shows the result of XML Schema validation of a DOM document as a summary label plus a table of
 * messages, and lets users jump from a message to its node. validate serializes the DOM to text
 * and reparses that text into a position-aware DOMEx document. It then compiles the schemas and
 * validates the same text, all through one shared ValidationErrorHandler. That handler maps each
 * reported line and column back to a DOMEx node. Afterwards the panel refreshes and returns the
 * XPaths of the distinct nodes that had messages. Clicking a node cell notifies registered
 * listeners with that node's XPath.
 */
package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.util.Position;
import com.obvelor.lisa.util.Tuple3;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.dom.DOMExDocument;
import com.obvelor.lisa.xml.dom.DOMExParser;
import com.obvelor.lisa.xml.dom.XMLPositionParser;
import com.obvelor.lisa.xml.validation.ValidationUtils;
import com.obvelor.lisa.xml.validation.XmlSchemaResourceResolver;
import com.obvelor.lisa.xml.xmldiff.IdentityHashSet;
import com.obvelor.lisa.xml.xpath.XPathUtils;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.View;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchema;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidationResultsPanel extends JPanel {

  /**
   * Receives the XPath built by XPathUtils.computeXPath(node, true) for the node cell the user
   * clicked.
   */
  public interface ValidationResultsNodeSelectedEventListener extends EventListener {
    void validationResultsNodeSelected(String nodePath);
  }

  /**
   * Severity of a message; its constant name, via toString, is what the type column shows.
   */
  private static enum Category {
    ERROR,
    FATAL_ERROR,
    WARNING,
    INFO
  }

  /**
   * Read-only model over (exception, category, node) messages; the three column constants are
   * model indexes, which the mouse listeners compare against after converting view columns.
   */
  private static class ResultsTableModel extends DefaultTableModel {

    final static int typeColumnIndex = 0;
    final static int descriptionColumnIndex = 1;
    final static int nodeColumnIndex = 2;

    private static final String[] columnNames = {
        ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.1"), //$NON-NLS-1$
        ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.ResultsTableModel.str.0"), //$NON-NLS-1$
        ModuleXML.resources.get("autogen.xml.editor.XMLEditor.XMLTreeTableModel.str.0") //$NON-NLS-1$
    };

    /**
     * Holds the very list object the handler returns, so clearing the handler also empties this
     * list, without firing a table event.
     */
    private List<Tuple3<SAXException, Category, Node>> messageList;

    @Override
    public int getColumnCount() {
      return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
      return columnNames[column];
    }

    @Override
    public int getRowCount() {
      // Stays null until the first setMessageList, which gives an empty table.
      return messageList != null ? messageList.size() : 0;
    }

    @Override
    public Object getValueAt(int row, int column) {
      Tuple3<SAXException, Category, Node> message = messageList.get(row);
      switch (column) {
        case typeColumnIndex:
          return message.getSecond().toString();
        case descriptionColumnIndex:
          // Returns the exception itself; MessageTableCellRenderer turns it into text through
          // toString.
          return message.getFirst();
        case nodeColumnIndex:
          // May be null when the error position could not be mapped to a node, or for the
          // schema-source failure message.
          return message.getThird();
      }
      return null;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    public void setMessageList(List<Tuple3<SAXException, Category, Node>> messageList) {
      this.messageList = messageList;
      fireTableDataChanged();
    }

    /**
     * Yields one XPath per distinct node, in message order. The identity set merges repeats of the
     * same node object and skips null nodes. For example, messages on nodes A, A, null and B give
     * two paths, for A and B.
     */
    public List<String> getInvalidNodeXPaths() {
      List<String> invalidNodeXPaths = new ArrayList<String>();
      if (messageList != null) {
        Set<Node> visitedNodes = new IdentityHashSet<Node>();
        for (Tuple3<SAXException, Category, Node> message : messageList) {
          Node node = message.getThird();
          if (node != null && !visitedNodes.contains(node)) {
            invalidNodeXPaths.add(XPathUtils.computeXPath(node, true));
            visitedNodes.add(node);
          }
        }
      }
      return invalidNodeXPaths;
    }
  }

  /**
   * Draws the message as HTML so long text wraps, and grows the row to fit the wrapped text.
   */
  private static class MessageTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
        int column) {
      // Escaping stops characters such as < and & in the error text from being read as markup.
      String htmlValue = "<html>" + //$NON-NLS-1$
          (value != null ? StringEscapeUtils.escapeHtml(value.toString()) : "") + //$NON-NLS-1$
          "</html>"; //$NON-NLS-1$
      Component tableCellRendererComponent = super.getTableCellRendererComponent(table, htmlValue, isSelected, hasFocus, row,
          column);
      // Runs on every paint, so narrowing the column makes the row taller and widening it makes
      // the row shorter.
      table.setRowHeight(row, computePreferredHeight(table.getColumnModel().getColumn(column).getWidth()));
      return tableCellRendererComponent;
    }

    private int computePreferredHeight(int preferredWidth) {
      // Reads the HTML View that Swing's label UI stores under the "html" client property for text
      // starting with <html>. The super call above must run first so the View matches this value.
      View view = (View) getClientProperty("html"); //$NON-NLS-1$
      // Fixing the width with zero height lets the View report the height the wrapped text needs.
      view.setSize(preferredWidth, 0);
      return (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
    }
  }

  private static class NodeTableCellRenderer extends ITKOJTable.DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
        int column) {
      // Shows a non-null node's name in blue as a link cue; a null node shows a resource text
      // instead.
      Node node = (Node) value;
      if (node != null) {
        value = "<html><font color=blue>" + node.getNodeName() + "</font></html>"; //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        value = ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.NodeTableCellRenderer.str.1"); //$NON-NLS-1$
      }
      return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }

  /**
   * Records each SAX callback as a message instead of throwing, so parsing, schema compilation and
   * validation continue and every problem is collected.
   */
  public static class ValidationErrorHandler implements ErrorHandler {

    private List<Tuple3<SAXException, Category, Node>> exceptionList = new ArrayList<Tuple3<SAXException, Category, Node>>();
    private DOMExDocument domExDocument;

    @Override
    public void error(SAXParseException exception) throws SAXException {
      exceptionList.add(new Tuple3<SAXException, Category, Node>(exception, Category.ERROR, getNode(exception)));
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
      exceptionList.add(new Tuple3<SAXException, Category, Node>(exception, Category.FATAL_ERROR, getNode(exception)));
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
      exceptionList.add(new Tuple3<SAXException, Category, Node>(exception, Category.WARNING, getNode(exception)));
    }

    public List<Tuple3<SAXException, Category, Node>> getExceptionList() {
      return exceptionList;
    }

    public void clearExceptionsList() {
      exceptionList.clear();
    }

    public void setDomExDocument(DOMExDocument domExDocument) {
      this.domExDocument = domExDocument;
    }

    /**
     * Returns null when no document is set or when either position number is -1, meaning unknown.
     * Otherwise it maps the one-based line and column to a node of the current DOMEx document.
     */
    private Node getNode(SAXException saxException) {
      if (saxException instanceof SAXParseException && domExDocument != null) {
        SAXParseException saxParseException = (SAXParseException) saxException;
        if (saxParseException.getLineNumber() > -1 && saxParseException.getColumnNumber() > -1) {
          int oneBasedLineNumber = saxParseException.getLineNumber();
          int oneBasedColumnNumber = saxParseException.getColumnNumber();
          Position position = new Position(oneBasedLineNumber, oneBasedColumnNumber);
          return XMLPositionParser.getNodeAtPosition(position, domExDocument);
        }
      }
      return null;
    }
  }

  private class ResultsTableMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      Point point = mouseEvent.getPoint();
      // Converting the view column to a model index keeps detection of the node column working
      // after the user reorders columns.
      int columnIndex = resultsTable.convertColumnIndexToModel(resultsTable.columnAtPoint(point));
      if (columnIndex == ResultsTableModel.nodeColumnIndex) {
        int rowIndex = resultsTable.rowAtPoint(point);
        // rowAtPoint gives -1 below the last row, where there is nothing to select.
        if (rowIndex > -1) {
          Node node = (Node) resultsTableModel.getValueAt(rowIndex, columnIndex);
          if (node != null) {
            fireValidationResultsNodeSelected(node);
          }
        }
      }
    }
  }

  private class ResultsTableMouseMotionListener extends MouseMotionAdapter {

    @Override
    public void mouseMoved(MouseEvent mouseEvent) {
      Point point = mouseEvent.getPoint();
      int columnIndex = resultsTable.convertColumnIndexToModel(resultsTable.columnAtPoint(point));
      if (columnIndex == ResultsTableModel.nodeColumnIndex) {
        int rowIndex = resultsTable.rowAtPoint(point);
        if (rowIndex > -1) {
          Node node = (Node) resultsTableModel.getValueAt(rowIndex, columnIndex);
          if (node != null) {
            resultsTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
          }
        }
      }
      // Every other position resets the cursor, so the hand shows only over node cells with a
      // node.
      resultsTable.setCursor(Cursor.getDefaultCursor());
    }
  }

  private static final Logger logger = Logger.getLogger(ValidationResultsPanel.class);
  
  /**
   * One instance gathers messages from reparsing, source building, schema compilation and document
   * validation; validate clears it at the start of each run.
   */
  private final ValidationErrorHandler validationErrorHandler = new ValidationErrorHandler();

  private ResultsTableModel resultsTableModel = new ResultsTableModel();
  private JTable resultsTable;
  private JScrollPane resultsTableScrollPane;
  private JLabel summaryResultsLabel;

  /**
   * Stays false until a validation runs and picks which summary text updateComponents shows.
   */
  private boolean validationPerformed;

  public ValidationResultsPanel() {
    super();
    initComponents();
  }

  public void addValidationResultsNodeSelectedEventListener(ValidationResultsNodeSelectedEventListener listener) {
    listenerList.add(ValidationResultsNodeSelectedEventListener.class, listener);
  }

  public void removeValidationResultsNodeSelectedEventListener(ValidationResultsNodeSelectedEventListener listener) {
    listenerList.remove(ValidationResultsNodeSelectedEventListener.class, listener);
  }

  private void initComponents() {
    setLayout(new BorderLayout());
    resultsTable = new JTable(resultsTableModel);
    resultsTable.addMouseListener(new ResultsTableMouseListener());
    resultsTable.addMouseMotionListener(new ResultsTableMouseMotionListener());
    resultsTable.getColumnModel().getColumn(ResultsTableModel.descriptionColumnIndex)
        .setCellRenderer(new MessageTableCellRenderer());
    resultsTable.getColumnModel().getColumn(ResultsTableModel.nodeColumnIndex).setCellRenderer(new NodeTableCellRenderer());
    resultsTableScrollPane = new JScrollPane(resultsTable);
    add(initTopPanel(), BorderLayout.NORTH);
    updateComponents();
  }

  private JPanel initTopPanel() {
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    summaryResultsLabel = new JLabel();
    topPanel.add(summaryResultsLabel);
    return topPanel;
  }

  /**
   * Removing the scroll pane first means it is added at most once. The table appears only when a
   * validation ran and produced messages.
   */
  private void updateComponents() {
    remove(resultsTableScrollPane);
    if (isValidationPerformed()) {
      if (validationErrorHandler.getExceptionList().isEmpty()) {
        summaryResultsLabel.setText(ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.str.0")); //$NON-NLS-1$
      } else {
        summaryResultsLabel.setText(ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.str.1")); //$NON-NLS-1$
        resultsTableModel.setMessageList(validationErrorHandler.getExceptionList());
        add(resultsTableScrollPane, BorderLayout.CENTER);
      }
    } else {
      summaryResultsLabel.setText(ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.str.2")); //$NON-NLS-1$
    }
    revalidate();
    repaint();
  }

  /**
   * The order matters: clear old messages, serialize, build the position document, compile the
   * schemas, and only then validate. Returns the invalid nodes' XPaths from the refreshed model.
   */
  public List<String> validate(List<XmlSchema> xmlSchemaList, DOMSource domSource) throws SAXException, IOException {
    validationErrorHandler.clearExceptionsList();
    String xml = DOMUtils.serializeDOM(domSource.getNode());
    // Must come before compilation and validation so getNode has a document for mapping positions.
    createDOMExDocument(xml);
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    factory.setErrorHandler(validationErrorHandler);
    // Resolves the schemas' external references during compilation from the given schema list.
    factory.setResourceResolver(new XmlSchemaResourceResolver(xmlSchemaList, null));
    javax.xml.transform.Source[] sources = getSources(xmlSchemaList);
    Schema schema = factory.newSchema(sources);
    // Any message from reparsing, source building or schema compilation skips document validation,
    // leaving those messages as the only results.
    if (validationErrorHandler.getExceptionList().isEmpty()) {
      // Schema has no invalid elements -- test the xml document
      Validator validator = schema.newValidator();
      validator.setErrorHandler(validationErrorHandler);

      // Validates the serialized text rather than the DOMSource, so reported lines and columns
      // match the DOMEx document built from that text.
      validator.validate(new StreamSource(new StringReader(xml)));
    }
    setValidationPerformed(true);
    updateComponents();
    return resultsTableModel.getInvalidNodeXPaths();
  }

  /**
   * A failure here is recorded as an ERROR with no node instead of being thrown. Whatever sources
   * were collected are returned, and the recorded message stops document validation in validate.
   */
  private Source[] getSources(List<XmlSchema> xmlSchemaList) {
    List<Source> sourceList = new ArrayList<Source>();
    try {
      sourceList.addAll(ValidationUtils.getMinimumSources(xmlSchemaList));
    } catch (Exception e) {
      Tuple3<SAXException, Category, Node> message = new Tuple3<SAXException, Category, Node>(
          new SAXException(ModuleXML.resources.get("autogen.xml.editor.ValidationResultsPanel.str.3"), e), Category.ERROR, //$NON-NLS-1$
          null);
      validationErrorHandler.getExceptionList().add(message);
    }
    return sourceList.toArray(new Source[sourceList.size()]);
  }

  public boolean isValidationPerformed() {
    return validationPerformed;
  }

  public void setValidationPerformed(boolean validationPerformed) {
    this.validationPerformed = validationPerformed;
    // Refreshes at once: false shows the not-validated text and hides the table.
    updateComponents();
  }

  /**
   * Parses with namespaces on and with the shared handler, so well-formedness problems become
   * messages. On a SAXException the document is cleared, so later messages get no node.
   */
  private void createDOMExDocument(String xml) throws IOException {
    String[] lineData = IOUtils.readLines(xml);
    DOMExParser domExParser = new DOMExParser(lineData);
    domExParser.setErrorHandler(validationErrorHandler);
    try {
      domExParser.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
      domExParser.parse(new InputSource(new StringReader(xml)));
      validationErrorHandler.setDomExDocument(domExParser.getDocument());
    } catch (SAXException e) {
      logger.debug("Couldn't parse XML document.", e); //$NON-NLS-1$
      validationErrorHandler.setDomExDocument(null);
    }
  }

  private void fireValidationResultsNodeSelected(Node node) {
    String xPath = XPathUtils.computeXPath(node, true);
    Object[] listeners = listenerList.getListenerList();
    // Each listener occupies two elements - the first is the listener class and the second is the listener instance
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ValidationResultsNodeSelectedEventListener.class) {
        ((ValidationResultsNodeSelectedEventListener) listeners[i + 1]).validationResultsNodeSelected(xPath);
      }
    }
  }
}
