/*
 * Shows one side of a captured transaction frame (the request, the second request or the response)
 * and picks a view from the frame's category and the shape of its data. A card panel holds the
 * views: syntax-highlighted text, an XML tree, a grid of result tables, two stack viewers, an
 * image and, when one can be built, an embedded browser. setData stores the frame and side, always
 * loads the prettified data into the text area, then shows the card of the first branch that
 * matches. setShowRaw redraws from the stored frame, so it relies on an earlier setData call.
 * clear empties the views' contents but does not change which card is shown.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.management.StackTraceViewer;
import com.obvelor.lisa.remote.devconsole.ui.ISwingBrowser;
import com.obvelor.lisa.remote.devconsole.ui.JsonPrinter;
import com.obvelor.lisa.remote.devconsole.ui.SwingBrowserFactory;
import com.obvelor.lisa.remote.devconsole.ui.XMLTree;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.remote.transactions.trackers.ResultSetColumn;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

@SuppressWarnings("serial")
public class TransactionDataViewer extends JComponent {
    
    /**
     * Tree nodes whose label ends in "..." get PRIVATE_ICON and all other nodes get PUBLIC_ICON.
     */
    private static final Icon PUBLIC_ICON = AgentConsole.getIcon("public.png");
    private static final Icon PRIVATE_ICON = AgentConsole.getIcon("private.png");
    private static final Icon EXTERNAL_ICON = AgentConsole.getIcon("write.png");
    
    private AgentConsole    m_mainConsole;
    private String          m_data;
    /**
     * Cards are keyed "xml", "tree", "grid", "stack", "superstack", "img" and "browser", and
     * setData switches between them by these names.
     */
    private JPanel          m_cPanel   = new JPanel(new CardLayout());
    private XMLTree         m_tree      = new XMLTree();
    private RSyntaxTextArea m_output    = new RSyntaxTextArea();
    /**
     * May be null, so each use checks it first; without a browser the "browser" card is never
     * added, and HTML data falls through to a later branch.
     */
    private ISwingBrowser   m_browser   = SwingBrowserFactory.newBrowser();
    private StackTraceViewer m_stackViewer;
    private SuperStackViewer m_superStackViewer;
    private JPanel          m_dsPanel   = new JPanel(new GridLayout(0, 1));
    private JLabel          m_image     = new JLabel();
    /**
     * Taken from the frame state in setData.
     */
    private String          m_url;
    /**
     * m_showRaw, m_frame and m_reqreq2resp are kept so that setShowRaw can rebuild the same view
     * with a different mode.
     */
    private boolean         m_showRaw;
    private TransactionFrame m_frame;
    private int              m_reqreq2resp;
    
    public TransactionDataViewer(AgentConsole mainConsole) {
        m_mainConsole = mainConsole;
        m_stackViewer = new StackTraceViewer(mainConsole, null);
        m_superStackViewer = new SuperStackViewer(mainConsole);
        if (m_browser != null) {
            m_browser.setInteractive(false);
        }

        setLayout(new BorderLayout());
        setBorder(null);
        
        if (AgentConsole.isApplet()) {
            setBackground(Color.white);
            m_cPanel.setBackground(Color.white);
        }

        m_output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        m_output.setEditable(false);
        m_output.setCodeFoldingEnabled(true);
        m_output.setAntiAliasingEnabled(true);
        m_output.setBorder(null);
        m_output.addHyperlinkListener(new HyperlinkListener(){
            public void hyperlinkUpdate(HyperlinkEvent e) {
                e.getDescription();
            }});
        
        m_tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(
                
                JTree tree,
                Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
                
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                
                String ts = value != null ? value.toString() : null;
                // The icon depends only on the node's string form; a null value gets the public
                // icon.
                setIcon(ts != null && ts.endsWith("...") ? PRIVATE_ICON : PUBLIC_ICON);
                
                return this;
            }});
        
        RTextScrollPane outputScrollPane = new RTextScrollPane(m_output);
        outputScrollPane.getViewport().setBackground(Color.WHITE);
        outputScrollPane.setBorder(null);
        
        JButton external = new JButton("View Externally", EXTERNAL_ICON);
        external.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                try {
                    String compare = m_output.getText().trim().toLowerCase();
                    String suffix = compare.startsWith("<html") || compare.startsWith("<!doctype html") ? ".html" : ".xml";
                    File resp = File.createTempFile("lisa", suffix);
                    resp.deleteOnExit();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resp));
                    String html = XMLUtils.fixResponseLinks(m_output.getText(), m_url);
                    bos.write(html.getBytes());
                    bos.flush();
                    bos.close();
                    BrowserUtils.launch(resp.getAbsolutePath());
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }});

        JPanel outputPanel = new JPanel(new BorderLayout());
        outputPanel.add(outputScrollPane, BorderLayout.CENTER);
        
        JScrollPane treeScrollPane = new JScrollPane(m_tree);
        treeScrollPane.getViewport().setBackground(Color.WHITE);
        treeScrollPane.setBorder(null);
        
        m_dsPanel.setBackground(Color.white);
        JScrollPane gridScrollPane = new JScrollPane(m_dsPanel);
        gridScrollPane.getViewport().setBackground(Color.WHITE);
        gridScrollPane.setBorder(null);
       
        JScrollPane imgScrollPane = new JScrollPane(m_image);
        imgScrollPane.getViewport().setBackground(Color.WHITE);
        imgScrollPane.setBorder(null);
        
        // The card names used here must match the strings passed to CardLayout.show in setData.
        m_cPanel.add(outputPanel, "xml");
        m_cPanel.add(treeScrollPane, "tree");
        m_cPanel.add(gridScrollPane, "grid");
        m_cPanel.add(m_stackViewer, "stack");
        m_cPanel.add(m_superStackViewer, "superstack");
        m_cPanel.add(imgScrollPane, "img");
        if (m_browser != null) m_cPanel.add((JComponent)m_browser, "browser");
        
        add(m_cPanel, BorderLayout.CENTER);
    }
    
    /**
     * Sets whether to show the data as XML or in the "friendly" formats.
     * @param showRaw true to always show the raw XML view
     */
    public void setShowRaw(boolean showRaw) {
        // Redraws at once; this needs a frame from a previous setData call.
        m_showRaw = showRaw;
        setData(m_frame, m_reqreq2resp);
    }
    
    /**
     * Sets whether to show the request, request2, response by an integer value, 
     * and the TransactionFrame.
     * @param frame The TransactionFrame being displayed in the viewer.
     * @param reqreq2resp 0 for the request, 1 for request2, 2 for the response.
     */
    public void setData(TransactionFrame frame, int reqreq2resp) {
        m_frame = frame;
        m_reqreq2resp = reqreq2resp;

        // Only 0, 1 and 2 choose a side; any other value leaves m_data as it was from the previous
        // call.
        if (reqreq2resp == 0) {
            m_data = frame.getRequest();
        }
        if (reqreq2resp == 1) {
            m_data = frame.getRequest2();
        }
        if (reqreq2resp == 2) {
            m_data = frame.getResponse();
        }
        // A missing side becomes "" so the startsWith and contains checks below never meet a null.
        if (m_data == null) {
            m_data = "";
        }

        // The text area always gets this prettified form first; only the SQL and JSON branches
        // later replace its text, so every other branch that shows the "xml" card displays this
        // text.
        String xml = this.m_data.trim().replaceAll("&", "&amp;");
        xml = StringUtils.toUnescapedXMLString(xml);
        xml = StringUtils.toUnescapedXMLString(xml);
        xml = XMLUtils.prettify(xml);
                
        m_output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
        m_output.setText(xml);
        m_output.setCaretPosition(0);
        
        m_url = frame.getState() != null ? XMLUtils.getUrl(frame.getState()) : null;
        
        // The branches below are tried in order and only the first match runs; raw mode wins over
        // every other view.
        CardLayout cl = (CardLayout)m_cPanel.getLayout();
        
        if (m_showRaw) {
            cl.show(m_cPanel, "xml");
        }
        else if (reqreq2resp == 0 && frame.getCategory() == TransactionFrame.CATEGORY_JDBC) {
            m_output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
            StatementInfo si = new StatementInfo().fromXML(m_data);
            m_output.setText(si.toString(true));
            if (si.getProcDef() != null) {
                m_output.setText(m_output.getText() + "\n\n/*\n" + si.getProcDef() + "\n*/");
            }
            m_output.setCaretPosition(0);
            cl.show(m_cPanel, "xml");
        }
        else if (reqreq2resp == 2 && (frame.getCategory() == TransactionFrame.CATEGORY_JCA || frame.getCategory() == TransactionFrame.CATEGORY_JDBC) && (m_data.startsWith("<ResultSet>") || m_data.startsWith("<MultiSet>") || m_data.startsWith("<multiset>"))) {
            m_dsPanel.removeAll();
            MultiDataSet mds = new MultiDataSet().fromXML(m_data);
            List dsList = mds.getDataSets();
            Map ucMap = mds.getUpdateCounts();
            // Data sets and update counts share one index range: with 2 data sets and 1 update
            // count, i runs 0 to 2, and each index yields either a table with columns or, failing
            // that, an update count.
            for (int i = 0; i < dsList.size() + ucMap.size(); i++) {
                DataSet ds = mds.getDataSetAtIndex(i);
                if (ds != null && ds.getColumns().length > 0) {
                    m_dsPanel.add(buildDSPanel(ds));
                } else {
                    int uc = mds.getUpdateCountAt(i);
                    // -1 means there is no update count at this index, so nothing is added for it.
                    if (uc != -1) {
                        RSyntaxTextArea output = new RSyntaxTextArea();
                        output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
                        output.setEditable(false);
                        output.setText(String.valueOf(uc));
                        
                        JPanel kvPanel = new JPanel(new BorderLayout());
                        // The label numbers the result by its position in the combined range (i +
                        // 1), not by its position among update counts.
                        kvPanel.add(new JLabel(" Update Count: " + String.valueOf(i + 1)), BorderLayout.NORTH);
                        kvPanel.add(new RTextScrollPane(output), BorderLayout.CENTER);
                        
                        m_dsPanel.add(kvPanel);
                    }
                }
            }
            
            //add in the out-params:
            for (Iterator it = mds.getOutParams().entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                if (e.getValue() instanceof DataSet) {
                    DataSet ds = (DataSet)e.getValue();
                    m_dsPanel.add(buildDSPanel(ds));
                } else {
                    //if it's a non-dataset outparam, like a string:
                    JPanel kvPanel = new JPanel(new BorderLayout());
                    RSyntaxTextArea output = new RSyntaxTextArea();
                    output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
                    output.setEditable(false);
                    
                    // Because getValue returns Object, String.valueOf uses the array's toString
                    // for arrays; the two checks below turn char and byte arrays into their actual
                    // text, with bytes decoded in the platform default charset.
                    String val = String.valueOf(e.getValue());
                    if (e.getValue() instanceof char[]) {
                        val = new String((char[])e.getValue());
                    }
                    if (e.getValue() instanceof byte[]) {
                        val = new String((byte[])e.getValue());
                    }
                    
                    output.setText(val);
                    
                    kvPanel.add(new JLabel(" OutParam: " + String.valueOf(e.getKey())), BorderLayout.NORTH);
                    kvPanel.add(new RTextScrollPane(output), BorderLayout.CENTER);
                    
                    m_dsPanel.add(kvPanel);
                }
            }
            cl.show(m_cPanel, "grid");
        }
        else if (reqreq2resp == 0 && frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE) {
            String state = frame.getState();
            if (state != null && state.startsWith("<stack>")) {
                IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo(frame.getAgentGuid());
                // The cuts go by length alone, so the state must be exactly "<stack><![CDATA[" +
                // trace + "]]></stack>"; for example "<stack><![CDATA[at x]]></stack>" leaves "at
                // x".
                String stack = state.substring("<stack>".length(), state.length() - ("</stack>".length()));
                stack = stack.substring("<![CDATA[".length(), stack.length() - ("]]>".length()));
                m_stackViewer.reload(info, stack);
                cl.show(m_cPanel, "stack");
            }
            else if (state != null && state.startsWith("<superstack>")) {
                // The agent id is set on the parsed view so the viewer can resolve frames against
                // the agent that sent them.
                StackView view = new StackView().fromXML(state);
                view.setAgentGuid(frame.getAgentGuid());
                m_superStackViewer.load(view);
                cl.show(m_cPanel, "superstack");
            }
        }
        else if (frame.getCategory() == TransactionFrame.CATEGORY_LOGGING) {
        	// Logging data is always shown as the prettified text, even if it looks like HTML or
        	// JSON.
        	cl.show(m_cPanel, "xml");
        }
        else if (m_data.startsWith("<Implicit")) {
            // Data starting with "<Implicit" is loaded into the tree and fully expanded.
            m_tree.load(m_data);
            m_tree.expandAll();
            cl.show(m_cPanel, "tree");
        }
        else if (frame.getCategory() == TransactionFrame.CATEGORY_GUI && reqreq2resp == 0) {
            // If Base64 decoding fails, the empty array is kept and the image card shows an empty
            // icon.
            byte[] raw = new byte[0];
            try {
                raw = Base64.decode(m_data);
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
            ImageIcon image = new ImageIcon(raw);
            m_image.setIcon(image);
            cl.show(m_cPanel, "img");
        }
        else if ((frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP || frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) && m_browser != null && m_data.toLowerCase().contains("</html>")) {
            String url = frame.getDisplay();
            // The URL is taken from the first "http:" or "https:" in the display text; if there
            // is none, the data is loaded without a base element.
            int urlStart = url.indexOf("http:");
            int secureStart = url.indexOf("https:");
            if (secureStart != -1 && (urlStart == -1 || secureStart < urlStart)) {
                urlStart = secureStart;
            }
            String data = urlStart != -1 ? insertBase(m_data, url.substring(urlStart)) : m_data;
            m_browser.load(data);
            cl.show(m_cPanel, "browser");
        }
        else if ((frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP || frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) && m_data.trim().startsWith("{") && m_data.trim().endsWith("}")) {
        	m_output.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
        	try {
	        	m_output.setText(JsonPrinter.prettyPrint(m_data));
	        	m_output.setCaretPosition(0);
        	}catch(Exception e){}
            cl.show(m_cPanel, "xml");
        }
        else {
            cl.show(m_cPanel, "xml");
        }
    }

    /**
     * Builds a read-only table for one data set; each row must be an Object[] in column order, and
     * the header tooltip shows a column's name and type name.
     */
    private JComponent buildDSPanel(DataSet ds) {
        Vector<String> columns = new Vector<String>();
        Vector<Vector> rows = new Vector<Vector>();
        
        final ResultSetColumn[] cols = ds.getColumns();
        
        for (ResultSetColumn col : cols ) {
            columns.add(col.getName());
        }
        for (Object row : ds.getRows()) {
            rows.add(new Vector(Arrays.asList((Object[])row)));
        }
        TableModel model = new DefaultTableModel(rows, columns) {
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable gridOutput = new JTable(model) {
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    public String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        // Converts the view index to the model index so the tooltip stays correct
                        // after the user drags columns into a new order.
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        return cols[realIndex].getName() + " (" + cols[realIndex].getTypeName() + ")";
                    }
                };
            }
        };
        JScrollPane sp = new JScrollPane(gridOutput);
        sp.getViewport().setBackground(Color.white);
        
        return sp;
    }
    
    /**
     * Clears the TransactionDataViewer.
     */
    public void clear() {
        // Empties the text, tree, grid, image and super-stack views; the plain stack viewer and
        // the current card are left unchanged.
        m_output.setText("");
        m_tree.clear();
        m_dsPanel.removeAll();
        m_image.setIcon(null);
        m_superStackViewer.clear();
    }
    
    /**
     * Adds a base element so relative links in the HTML resolve against url; data that already has
     * a "<base " tag is returned unchanged, and so is data with neither a head nor an html tag.
     */
    private String insertBase(String data, String url) {
        if (data.toLowerCase().contains("<base ")) {
            return data;
        }
        int headStart = data.toLowerCase().indexOf("<head>");
        if (headStart != -1) {
            // 6 is the length of "<head>", so the base element goes directly after the opening
            // head tag.
            return data.substring(0, headStart + 6) + "<base href=\"" + url + "\"/>" + data.substring(headStart + 6);
        }
        int htmlStart = data.toLowerCase().indexOf("<html");
        if (htmlStart != -1) {
            // The search for ">" starts at the html tag, so attributes are skipped: in "<html
            // lang=en><body>" htmlEnd is 13 and a new head element is inserted before "<body>".
            int htmlEnd = data.indexOf(">", htmlStart);
            if (htmlEnd != -1) {
                return data.substring(0, htmlEnd + 1) + "<head><base href=\"" + url + "\"/></head>" + data.substring(htmlEnd + 1);
            }
        }
        return data;
    }
}
