/*
 * Shows one side of a transaction frame in a card-switched panel, choosing a view from the frame's
 * category and the payload's leading text. setData always loads the prettified text into the
 * syntax editor first, then may replace it or switch to a formatted-SQL editor, a result-set grid,
 * an XML tree, a stack-trace tree or an image card. Two private SAX handlers feed the SQL and
 * result-set parsers. viewToNode builds the tree that the stack renderer draws. setData also sets
 * the URL field that the "View Externally" button later reads when it writes the editor text to a
 * temporary file.
 */
package com.obvelor.lisa.remote.client.swing;

import com.obvelor.lisa.remote.client.dev.AgentConsole;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class TransactionDataViewer extends JComponent {
  
  /**
   * Icons shared by both tree renderers; THIS_ICON and PUBLIC_ICON load the same image, as do
   * LOCAL_ICON and PRIVATE_ICON.
   */
  private static final Icon PUBLIC_ICON = AgentConsole.getIcon("public.png");
  private static final Icon PRIVATE_ICON = AgentConsole.getIcon("private.png");
  private static final Icon THIS_ICON = AgentConsole.getIcon("public.png");
  private static final Icon ARG_ICON = AgentConsole.getIcon("protected.png");
  private static final Icon LOCAL_ICON = AgentConsole.getIcon("private.png");
  private static final Icon EX_ICON = AgentConsole.getIcon("error.png");
  private static final Icon EXTERNAL_ICON = AgentConsole.getIcon("write.png");
  

  /**
   * Editor behind the "xml" card; it shows XML, stack text and formatted SQL, and its document's
   * syntax is switched per payload.
   */
  private SourceCodeEditor m_output = new SourceCodeEditor();
  private XMLTree m_tree = new XMLTree();
  private JTable m_gridOutput = new JTable();
  private SyntaxDocument m_doc = new SyntaxDocument();
  private JTree m_stack = new JTree();
  private JLabel m_image = new JLabel();
  private JPanel m_outputPanel = new JPanel(new BorderLayout());
  private JToolBar m_otb = new JToolBar();
  
  /**
   * Base URL taken from the last frame's state, used to rewrite links when the output is opened
   * externally; null when that frame had no state.
   */
  private String m_url;

  
  public TransactionDataViewer() {
    // Each view below is added under a card name ("xml", "tree", "grid", "stack", "img"), and
    // setData switches cards with exactly these strings.
    setLayout(new CardLayout());

    m_doc.setSyntax(SyntaxFactory.getSyntax("xml"));
    m_output.setDocument(m_doc);
    m_output.setEditable(false);
    SyntaxGutter gutter = new SyntaxGutter(m_output);
    SyntaxGutterBase gutterBase = new SyntaxGutterBase(gutter);

    // In the XML tree, labels ending in "..." get the private icon and all other labels get the
    // public one.
    m_tree.setCellRenderer(new DefaultTreeCellRenderer() {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        
        String ts = (value != null) ? value.toString() : null;
        setIcon((ts != null && ts.endsWith("...")) ? PRIVATE_ICON : PUBLIC_ICON);
        
        return this;
      }
    });

    // clear out the stack tree node
    m_stack.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
    m_stack.setRootVisible(false);
    m_stack.setShowsRootHandles(true);
    m_stack.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    m_stack.setCellRenderer(new StackTreeCellRenderer());
    

    JScrollPane outputScrollPane = new JScrollPane(m_output);
    outputScrollPane.getViewport().setBackground(Color.WHITE);
    
    JButton external = new JButton("View Externally", EXTERNAL_ICON);
    external.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // Lowercasing after trimming makes the HTML check case-insensitive and tolerant of
          // leading whitespace; anything else is saved as .xml.
          String compare = m_output.getText().trim().toLowerCase();
          String suffix = (compare.startsWith("<html") || compare.startsWith("<!doctype html")) ?  ".html" : ".xml";
          
          // The temp file is removed when the JVM exits, so the browser can still read it after
          // this handler returns.
          File resp = File.createTempFile("lisa", suffix);
          resp.deleteOnExit();
          
          BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resp));
          // Links are rewritten against the URL stored by the most recent setData call; getBytes
          // uses the platform default charset.
          String html = XMLUtils.fixResponseLinks(m_output.getText(), m_url);
          bos.write(html.getBytes());
          bos.flush();
          bos.close();
          
          BrowserUtils.launch(resp.getAbsolutePath());            
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    });
    m_otb.setFloatable(false);
    m_otb.add(Box.createHorizontalGlue());
    m_otb.add(external);
    
    m_outputPanel.add(outputScrollPane, BorderLayout.CENTER);
    outputScrollPane.setRowHeaderView(gutter);
    outputScrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, gutterBase);
    JScrollPane treeScrollPane = new JScrollPane(m_tree);
    treeScrollPane.getViewport().setBackground(Color.WHITE);
    JScrollPane gridScrollPane = new JScrollPane(m_gridOutput);
    gridScrollPane.getViewport().setBackground(Color.WHITE);
    JScrollPane stackScrollPane = new JScrollPane(m_stack);
    stackScrollPane.getViewport().setBackground(Color.WHITE);
    JScrollPane imgScrollPane = new JScrollPane(m_image);
    imgScrollPane.getViewport().setBackground(Color.WHITE);

    add(m_outputPanel, "xml");
    add(treeScrollPane, "tree");
    add(gridScrollPane, "grid");
    add(stackScrollPane, "stack");
    add(imgScrollPane, "img");
  }

  /**
   * param request is whether to load the request or response into the viewer
   */
  public void setData(TransactionFrame frame, boolean request) {
    // A missing payload becomes the empty string, so every branch below can call startsWith and
    // length without a null check.
    String data = request ? frame.getRequest() : frame.getResponse();
    if (data == null) {
      data = "";
    }
    // Every ampersand is escaped before prettifying, including ones that already start an entity:
    // "&lt;" becomes "&amp;lt;".
    String xml = data.trim().replaceAll("&", "&amp;");
    xml = XMLUtils.prettify(xml);
    
    // The prettified text is loaded as the default, so branches that only switch cards, and the
    // final else, show it; later branches may overwrite it.
    m_doc.setSyntax(SyntaxFactory.getSyntax("xml"));
    m_output.setText(xml);
    
    CardLayout cl = (CardLayout) getLayout();
    // A JDBC request is reformatted from the raw, unescaped data; an empty payload gives an empty
    // editor instead of running the parser.
    if (request && frame.getCategory() == TransactionFrame.CATEGORY_JDBC) {
      m_doc.setSyntax(SyntaxFactory.getSyntax("pl-sql"));
      m_output.setText((data.length() > 0) ? parseSQL(data) : "");
      cl.show(this, "xml");          
    } else if (!request && (frame.getCategory() == TransactionFrame.CATEGORY_JCA || frame.getCategory() == TransactionFrame.CATEGORY_JDBC) && data.startsWith("<ResultSet>")) {
      Vector columns = new Vector();
      Vector rows = new Vector();
      
      parseResultSet(data, columns, rows);

      // load column and row data
      m_gridOutput.setModel(new DefaultTableModel(rows, columns));
      cl.show(this, "grid");
    } else if (request && frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE) {
      String state = frame.getState() != null ? frame.getState() : "";
      
      if (state.startsWith("<stack>")) {
        m_output.setText(state);
        cl.show(this, "xml");
      } else if (state.startsWith("<superstack>")) {
        StackView view = new StackView().fromXML(state);
        
        DefaultTreeModel model = (DefaultTreeModel) m_stack.getModel();
        model.setRoot(viewToNode(view));
        model.reload();
        
        cl.show(this, "stack");
      }
    } else if (data.startsWith("<Implicit")) {
      m_tree.load(data);
      m_tree.expandAll();
      
      cl.show(this, "tree");
    } else if (frame.getCategory() == TransactionFrame.CATEGORY_GUI && request) {
      // GUI requests carry a Base64 image. If decoding fails, the empty array is kept and the
      // label shows an empty icon.
      byte[] raw = new byte[0];
      try {
        raw = Base64.decode(data);
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      ImageIcon image = new ImageIcon(raw);
      m_image.setIcon(image);

      cl.show(this, "img");
    } else {
      cl.show(this, "xml");
    }
    
    // visibility handling for the external button
    if (xml.startsWith("<")) {
      m_outputPanel.add(m_otb, BorderLayout.PAGE_END);
    } else {
      m_outputPanel.remove(m_otb);
    }
    
    // prepare the external viewer
    m_url = frame.getState() != null ? XMLUtils.getUrl(frame.getState()) : null;
  }
  
  /**
   * Empties every view. The visible card, the toolbar and the stored URL are left as they are.
   */
  public void clear() {
    m_output.setText("");
    m_tree.clear();
    m_gridOutput.setModel(new DefaultTableModel());
    m_image.setIcon(null);

    DefaultTreeModel model = (DefaultTreeModel) m_stack.getModel();
    model.setRoot(new DefaultMutableTreeNode());
    model.reload();
  }
  
  
  /**
   * parse the SQL and param XML into a SQL strings
   * @param input SQL data
   * @return SQL query string
   */
  private static String parseSQL(String input) {
    // SAX fills sql and params through QueryHandler; a parse error is printed and whatever was
    // collected so far is still formatted.
    StringBuffer sql = new StringBuffer();
    List params = new ArrayList();
    try {
            XMLReader xr = XMLReaderFactory.createXMLReader();
            // do not resolve external entities in transaction data
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            QueryHandler handler = new QueryHandler(sql, params);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse( new InputSource(new StringReader(input)) );
    } catch (Exception e) {
      System.err.println("Error parsing sql data: " + e);
    }
    
    StringBuffer out = new StringBuffer();
    // Each '?' is replaced by the next parameter in order, and surplus '?' are kept. For example,
    // "a=? and b=?" with ["1","x"] becomes "a=1 and b=x".
    char[] ins = sql.toString().toCharArray();
    int j = 0;
    for (int i = 0; i < ins.length; i++) {
      if (ins[i] == '?' && j < params.size()) {
        out.append(params.get(j++));
      } else {
        out.append(ins[i]);
      }
    }
    
    String fsql = out.toString();
    // The first pass puts a line break and tab after each SELECT, INSERT, UPDATE or DELETE keyword
    // and after each comma. The second pass puts FROM, WHERE and the other clause words on their
    // own line with the rest indented. For example, "select a, b from t" becomes "select
    // \r\n\ta,\r\n\t b\r\nfrom\r\n\tt".
    fsql = fsql.replaceAll("((?i)select |insert (?:into)?|update |delete |,)", "$1\r\n\t");
    fsql = fsql.replaceAll(" ((?i)from|where|group by|order by|set|values|inner join|left outer join|right outer join) ", "\r\n$1\r\n\t");
    
    return fsql;
  }

  /**
   * parse ResultSet XML data
   * @param xml ResultSet xml data
   * @param columns the set to load the column data into
   * @param rows the set to load the row data into
   */
  private static void parseResultSet(String xml, Vector columns, Vector rows) {
    // Columns and rows are filled in place, so a parse error leaves whatever was read before the
    // failure in the grid.
    try {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      // do not resolve external entities in transaction data
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      RSHandler handler = new RSHandler(columns, rows);
      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);
      xr.parse( new InputSource(new StringReader(xml)) );
    } catch (Exception e) {
      System.err.println("Error parsing sql data: " + e);
    }
  }
  
  /**
   * convert the StackView down to a tree node hierarchy
   * @param view the stack view
   * @return the root of the converted stack hierarchy
   */
  private static DefaultMutableTreeNode viewToNode(StackView view) {
    // The first child holds the thrown class and the exception. One child follows per frame,
    // holding a "this" entry, then the arguments, then the locals. Variable nodes are created with
    // allowsChildren false.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("", true);
    
    root.add(new DefaultMutableTreeNode((new StackFrameView()).new StackFrameVariable(view.getTclazz(), view.getException(), true), true));
    
    Iterator i = view.getFrames().iterator();
    while (i.hasNext()) {
      StackFrameView frame = (StackFrameView) i.next();
      DefaultMutableTreeNode frameNode = new DefaultMutableTreeNode(frame, true);
      
      frameNode.add(new DefaultMutableTreeNode((new StackFrameView()).new StackFrameVariable("this", frame.getSource(), true), false));
      
      Iterator j = frame.getArgs().iterator();
      while (j.hasNext()) {
        frameNode.add(new DefaultMutableTreeNode(j.next(), false));
      }

      j = frame.getLocals().iterator();
      while (j.hasNext()) {
        frameNode.add(new DefaultMutableTreeNode(j.next(), false));
      }
      
      root.add(frameNode);
    }
    
    return root;
  }
  
  /**
   * Renderer for stack trace tree
   */
  private static class StackTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      Object uo = node.getUserObject();
      
      // Row 0 is the exception entry because the root is hidden, so it always gets the error icon,
      // as do frame nodes.
      if (uo instanceof StackFrameView || row == 0) {
        setIcon(EX_ICON);
      } else {
        if (uo instanceof StackFrameView.StackFrameVariable) {
          StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable) uo;

          if (var.getValue() instanceof String) {
            String val = (String) var.getValue();
            // For example, <Implicit type="java.lang.String">abc</Implicit> yields the type
            // between the quotes after "type=" and the text between '>' and the closing tag. That
            // gives the label "name {java.lang.String}:abc".
            int idx1 = val.indexOf("type=");
            int idx2 = val.indexOf(">", idx1);

            if (idx1 != -1 && idx2 != -1) {
              String type = val.substring(idx1 + "type=".length() + 1, idx2 - 1);
              val = val.substring(idx2 + 1, val.length() - "</Implicit>".length());  //$NON-NLS-1$

              // final value format
              String text = var.getName() + " {" + type + "}:" + val;
              setText(text);
              setToolTipText(text);
            }
          }
          
          // "this" gets its own icon among argument entries; anything not marked as an argument
          // gets the local icon.
          if (var.isArg()) {
            setIcon("this".equals(var.getName()) ? THIS_ICON : ARG_ICON);
          }
          if (!var.isArg()) {
            setIcon(LOCAL_ICON);
          }
        }
      }
      return this;
    }
  }
  
  /**
   * Collects the SQL text and its parameter values from query XML.
   */
  private static class QueryHandler extends DefaultHandler {

    private StringBuffer m_sql;
    private List m_params;

    /**
     * The flags record whether the parser is inside Query or Value text. m_index counts the Value
     * elements already closed.
     */
    private boolean m_inSql;
    private boolean m_inParam;
    private int m_index;

    public QueryHandler(StringBuffer sql, List params) {
      m_sql = sql;
      m_params = params;
    }

    public void startElement(String uri, String name, String qName, Attributes atts) {
      if ("Query".equals(name)) {
        m_inSql = true;
      }

      if ("Value".equals(name)) {
        m_inParam = true;
      }
    }

    public void endElement(String uri, String name, String qName) {
      if ("Query".equals(name)) {
        m_inSql = false;
      }

      if ("Value".equals(name)) {
        m_inParam = false;

        // If a Value had no text, characters never added its entry. The empty string added here
        // keeps later parameters lined up with their '?'.
        m_index++;

        if (m_index > m_params.size()) {
          m_params.add("");
        }
      }
    }

    /**
     * SAX may deliver one text run in several calls. Query text is concatenated, and the calls
     * within one Value are joined into a single parameter entry.
     */
    public void characters(char[] ch, int start, int length) {
      if (m_inSql) {
        m_sql.append(new String(ch, start, length));
      }

      if (m_inParam) {
        String text = new String(ch, start, length);
        // When the list is longer than the count of closed Values, the current Value already has
        // an entry, so this chunk is appended to it.
        if (m_params.size() > m_index) {
          text = m_params.remove(m_params.size() - 1) + text;
        }
        m_params.add(text);
      }
    }
  }
  
  /**
   * Collects the columns and rows from ResultSet XML.
   */
  private static class RSHandler extends DefaultHandler {
    private Vector m_columns;
    private Vector m_rows;
    /**
     * Row currently being filled; it is replaced on each Row start and added to the rows list on
     * its end.
     */
    private Vector m_curRow;
    private boolean m_inColumn;
    private boolean m_inCell;

    public RSHandler(Vector columns, Vector rows) {
      m_columns = columns;
      m_rows = rows;
    }

    public void startElement(String uri, String name, String qName, Attributes atts) {
      if (name.equals("Column")) {
        m_inColumn = true;
      }

      if (name.equals("Cell")) {
        m_inCell = true;
      }

      if (name.equals("Row")) {
        m_curRow = new Vector();
      }
    }

    public void endElement(String uri, String name, String qName) {
      if (name.equals("Column")) {
        m_inColumn = false;
      }

      if (name.equals("Cell")) {
        m_inCell = false;
      }

      if (name.equals("Row")) {
        m_rows.add(m_curRow);
      }
    }

    /**
     * Each text callback inside Column or Cell adds a new entry, so one callback becomes one
     * column header or one cell.
     */
    public void characters(char[] ch, int start, int length) {
      if (m_inColumn) {
        m_columns.add(new String(ch, start, length));
      }

      if (m_inCell) {
        m_curRow.add(new String(ch, start, length));
      }
    }
  }

}
