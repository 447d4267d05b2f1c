/*
 * Shows a parsed HTML document as an expandable Swing JTree inside a scrolling panel. The
 * constructor's init makes the parser's current tag the root, and insertChildren adds one
 * TagTreeNode per HTML_Node child. getTagTreeNode hangs an "Attributes" branch and a text leaf
 * under each tag node. Every HTMLTreeNode keeps its source HTML_Tag, and searching, selection
 * reports and findTreeNodeFor all rely on it. Search walks visible rows from a start node and
 * records lastSearch and lastFind, so F3 resumes after the previous hit while the menu-shortcut F
 * prompts for a new term.
 */
package com.obvelor.util.html;

import com.obvelor.util.swing.SimpleSearchDialog;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Category;

/**
 * Swing component to display an HTML document in a tree format.
 * The root of the tree is an HTML node.
 */
public class HTMLTree extends JPanel
{

    /**
     * Used for debug traces of selection lookups and for errors caught in getSelectedNode.
     */
    protected static Category cat = Category.getInstance( "com.obvelor.lisa.util.html.HTMLTree" );

    /**
     * Common view of the three node kinds; getType returns one of the *_NODE constants, which
     * callers use as an index into types.
     */
    public interface HTMLTreeNode {
        HTML_Tag getTag();
        int getType();
        String getName();
    }

    /**
     * These values index the types array below, so their order must match it.
     */
    public static final int TAG_NODE = 0;
    public static final int ATTRIB_NODE = 1;
    public static final int TEXT_NODE = 2;

    public static final String[] types = { "Tag", "Attribute", "Text" };

    /**
     * Label of the plain DefaultMutableTreeNode grouping a tag's attributes; it is not an
     * HTMLTreeNode, so search, selection and findTreeNodeFor skip it.
     */
    public static final String ATTRIBUTES = "Attributes";

    /**
     * Tree node for a tag; its user object is the display label built in getTagTreeNode.
     */
    public class TagTreeNode
        extends DefaultMutableTreeNode
        implements HTMLTreeNode
    {
        HTML_Tag t;
        public TagTreeNode( HTML_Tag t, Object userObject ) {
            super( userObject );
            this.t = t;
        }
        public HTML_Tag getTag() { return t; }
        public int getType() { return TAG_NODE; }
        public String getName() { return t.getName(); }
    }
    /**
     * Leaf for one attribute; getName is the attribute key and the user object is the "key=value"
     * label.
     */
    public class AttributeTreeNode
        extends DefaultMutableTreeNode
        implements HTMLTreeNode
    {
        HTML_Tag t;
        String attrib;
        String value;

        public AttributeTreeNode( HTML_Tag t, String attribute, String value, Object userObject ) {
            super( userObject );
            this.attrib = attribute;
            this.value = value;
            this.t = t;
        }
        public HTML_Tag getTag() { return t; }
        public int getType() { return ATTRIB_NODE; }
        public String getName() { return attrib; }
        public String getValue() { return value; }
    }
    /**
     * Leaf for a tag's text; getName gives the owning tag's name, so search matches on getText
     * instead.
     */
    public class TextTreeNode
        extends DefaultMutableTreeNode
        implements HTMLTreeNode
    {
        HTML_Tag t;
        String text;

        public TextTreeNode( HTML_Tag t, String text, Object userObject ) {
            super( userObject );
            this.text = text;
            this.t = t;
        }
        public HTML_Tag getTag() { return t; }
        public int getType() { return TEXT_NODE; }
        public String getName() { return t.getName(); }
        public String getText() { return text; }
    }

    private JTree tree;

    private DefaultTreeModel treeModel;

    /**
     * Set only when the parser holds at least one tag; otherwise it stays null, which
     * findTreeNodeFor checks.
     */
    private TagTreeNode root;

    private HTML_Parser p;

    /**
     * Find-again state: lastSearch changes only after a hit, and lastFind becomes null after a
     * miss so the next F3 prompts again.
     */
    private String lastSearch = null;
    private HTMLTreeNode lastFind = null;

    /**
     * The parser must already be loaded, because init reads its count and current tag right away.
     */
    public HTMLTree( HTML_Parser p ) {
        this.p = p;

        init();
    }

    public JTree getTree() { return tree; }

    public DefaultTreeModel getTreeModel() { return treeModel; }

    /**
     * Returns null when nothing is selected, when the Attributes grouping node is selected, or
     * when any Throwable is caught and logged.
     */
    public HTMLTreeNode getSelectedNode()
    {
        try
            {
                TreePath tp = tree.getSelectionPath();
                if( tp == null )
                    {
                        cat.debug( "getCurrentSelectedTag() with no selection" );
                        return null;
                    }

                Object lpc = tp.getLastPathComponent();

                if( !( lpc instanceof HTMLTreeNode ) )
                    {
                        cat.debug( "getCurrentSelectedTag() with non-XMLTreeNode as current" );
                        return null;
                    } // if
                HTMLTreeNode n = (HTMLTreeNode)lpc;
                if( cat.isDebugEnabled() )
                    cat.debug( "getCurrentSelectedTag() returned a " +
                               types[n.getType()] + " tag with a name " +
                               n.getName() );
                return n;
            }
        catch( Throwable tw )
            {
                cat.error( "getCurrentSelectedTag()", tw );
                return null;
            }
    }

    /**
     * The loop starts at the row after fromHere, so fromHere itself is never tested, and JTree
     * rows cover only visible nodes, so collapsed subtrees are skipped. Matching is a
     * case-sensitive substring test. With wrap, one retry starts from root with wrap false, which
     * ends any recursion; for example, starting from the last row finds nothing, then rows 1
     * onward are scanned.
     */
    public HTMLTreeNode searchTreeFor( HTMLTreeNode fromHere, String token, boolean wrap )
    {
        DefaultMutableTreeNode from = (DefaultMutableTreeNode)fromHere;

        TreePath selection = new TreePath( from.getPath() );
        int srow = tree.getRowForPath( selection );
        while( ++srow < tree.getRowCount() )
            {
                TreePath tp = tree.getPathForRow( srow );
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)tp.getLastPathComponent();

                if( !( n instanceof HTMLTreeNode ) ) continue;

                if( n instanceof TagTreeNode )
                    {
                        TagTreeNode ttn = (TagTreeNode)n;
                        if( findTokenInThis( ttn.getName(), token ) )
                            return ttn;
                    }
                else if( n instanceof AttributeTreeNode )
                    {
                        AttributeTreeNode atn = (AttributeTreeNode)n;
                        if( findTokenInThis( atn.getName(), token ) )
                            return atn;
                        if( findTokenInThis( atn.getValue(), token ) )
                            return atn;
                    }
                else if( n instanceof TextTreeNode )
                    {
                        TextTreeNode ttn = (TextTreeNode)n;
                        if( findTokenInThis( ttn.getText(), token ) )
                            return ttn;
                    }

            } //while
        if( wrap ) return searchTreeFor( root, token, false );
        else return null;
    }

    /**
     * A null string never matches; an empty token matches every non-null string, since indexOf
     * returns 0 for it.
     */
    protected static boolean findTokenInThis( String inthis, String token )
    {
        if( inthis == null ) return false;
        return inthis.indexOf( token ) > -1;
    }

    /**
     * With an empty parser the panel shows an empty JTree with no key bindings and root stays
     * null.
     */
    protected void init() {
        if( p.count() > 0 ) {
            root = new TagTreeNode( p.getCurrentTag(), "HTML" );

            treeModel = new DefaultTreeModel( root );

            // Attributes and text are already children of root here, so insertChildren appends the
            // HTML children after them.
            insertChildren( p.getCurrentNode(), root );

            tree = new JTree( treeModel );
            HTMLTreeCellRenderer r = new HTMLTreeCellRenderer();
            tree.setCellRenderer( r );
            tree.setShowsRootHandles( true );

            // Expand the tree
            for( int i = 0; i < tree.getRowCount(); i += 1 ) {
                // getRowCount grows as rows expand, so the loop also reaches newly shown rows and
                // ends with the whole tree open.
                tree.expandRow( i );
            }

            // Menu shortcut plus F always asks for a new search term.
            tree.registerKeyboardAction( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        doSearch(false);
                    }
                },KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),KeyEvent.VK_UNDEFINED );
            // F3 repeats the last term from the last hit, or prompts when there is none.
            tree.registerKeyboardAction( new ActionListener() {
                    public void actionPerformed( ActionEvent e ) {
                        doSearch(true);
                    }
                },KeyStroke.getKeyStroke( KeyEvent.VK_F3, 0 ),KeyEvent.VK_UNDEFINED );
        } else
            tree = new JTree( new Vector() ); // Empty tree

        // This local p is the scroll pane, hiding the parser field of the same name.
        JScrollPane p = new JScrollPane( tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );

        setLayout( new BorderLayout() );
        add( p, BorderLayout.CENTER );
    }

    /**
     * A new search starts at root, which the row scan never tests; a repeat starts just after
     * lastFind. Both wrap around once.
     */
    private void doSearch(boolean again)
    {
        HTMLTreeNode from = root;
        String find;
        if (!again || lastSearch==null || lastFind==null) {
            SimpleSearchDialog ssd = new SimpleSearchDialog();
            find = ssd.doSearchDlg(tree);
        } else {
            find = lastSearch;
            from = lastFind;
        }
        lastFind = searchTreeFor(from,find,true);
        if (lastFind==null)
            JOptionPane.showMessageDialog(null,"Nothing found.");
        else {
            lastSearch = find;
            setSelectedNode(lastFind);
        }
    }

    /**
     * n must be a node of this tree, since it is cast to DefaultMutableTreeNode and its path is
     * selected and scrolled into view.
     */
    public void setSelectedNode(HTMLTreeNode n)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)n;
        TreePath selection = new TreePath( node.getPath() );
        tree.setSelectionPath( selection );
        tree.scrollPathToVisible( selection );
    }

    /**
     * Recursively insert the children
     */
    protected void insertChildren( HTML_Node htmlNode, TagTreeNode treeNode ) {

        // Children go after the node's existing children: a tag with an Attributes branch and a
        // text leaf already has 2, so its first HTML child is inserted at index 2.
        if( htmlNode == null ) return;

        // catck the children
        Vector children = htmlNode.getChildren();

        // have to account for the number of nodes we're inserting
        int add = treeNode.getChildCount();

        // for each child
        for( int i = 0; i < children.size(); i++ ) {
            // get the children
            HTML_Node c = (HTML_Node)children.elementAt( i );

            // create a new branch
            TagTreeNode newBranch = getTagTreeNode( c.getContent() );

            // insert the children
            treeNode.insert( newBranch, i + add );

            // wind through all the "grandchildren"
            if( c.getChildren().size() > 0 )
                insertChildren( c, newBranch );
        } // for children
    } // insertChildren


    /**
     * Builds the tree node for a tag, with its attributes and text as children.
     *
     * @param t HTML_Tag to be parsed
     * @return TreeNode that represents this tag
     */
    protected TagTreeNode getTagTreeNode( HTML_Tag t ) {
        // Counts children added so far, so the Attributes branch takes index 0 when present and
        // the text leaf follows it.
        int inserted = 0;
        // create a branch for this node with some fun descriptive text
        TagTreeNode n = new TagTreeNode( t, t.getName().toUpperCase() + " " + t.number );

        // do the attributes sub-branch
        DefaultMutableTreeNode attribs = new DefaultMutableTreeNode( ATTRIBUTES );

        // births the attributes sub-branch
        Hashtable ht = t.getAttributes();

        // wind through the attributes
        Enumeration e = ht.keys();
        // Attribute order follows the Hashtable's key enumeration, not the order in the source.
        int i = 0;
        while( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            // Display label; a key "rows" with value "15" gives "rows=15".
            String a = key + "=" + ht.get(key);
            AttributeTreeNode attrib = new AttributeTreeNode(t,key,(String)ht.get(key),a);
            attribs.insert( attrib, i++ );
        } // while there are attributes

        // if attributes, add them to the body of node
        if( i > 0 ) n.insert( attribs, inserted++ );

        // add the text node
        if( t.text != null && t.text.length() > 0 ) {
            // The text is kept as a String for searching, while t.text itself is the user object.
            TextTreeNode text = new TextTreeNode(t,t.text.toString(),t.text);
            n.insert( text, inserted++);
        }

        return n;
    } // getTagTreeNode()

    /**
     * Given a tag find the TagTreeNode that goes with it.
     * @param t the tag
     * @return the TagTreeNode or null
     */
    public TagTreeNode findTreeNodeFor( HTML_Tag t ) {
        // Breadth-first order visits a tag's node before its attribute and text nodes, which carry
        // the same tag, so the first match found is the TagTreeNode the cast expects.
        if( root == null ) return null;

        Enumeration e = root.breadthFirstEnumeration();

        // wind through the nodes
        while( e.hasMoreElements() ) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
            if( !( n instanceof HTMLTreeNode ) ) continue;
            HTMLTreeNode ttn = (HTMLTreeNode)n;
            if( ttn.getTag() != null && ttn.getTag().equals( t ) ) {
                return (TagTreeNode)n;
            } // if we've found a TreeNode that holds the same Tag object
        }

        // didn't find it => return
        return null;
    }

    protected void showCurrentNode() {
        HTMLTreeNode htn = getSelectedNode();
        if( htn == null ) return;
        // types is indexed by getType, so the message names the node kind.
        String msg = "You selected a/an "+types[htn.getType()]+" with name "+
            htn.getName()+" in Node " + htn.getTag().toString();
        JOptionPane.showMessageDialog(this,msg,"HTML Tree",JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Sample page shown by main when no file argument is given.
     */
    static String page =
        "<html>"+
        "  <head><title>FFCTextField I18N Test</title></head>"+
        "   <body>"+
        "     <FORM NAME=\"f954A101E0BE700E68330B36606000000\" Method=POST Action=\"boundtest.jsp\">"+
        "  <INPUT TYPE=\"TEXT\" NAME=\"FFCCMD954A101E0BE700E68330B36606000000|0000000|000000a|FFCTextField\" VALUE=\"\" >"+
        " <INPUT TYPE=\"SUBMIT\" NAME=\"FFCCMD954A101E0BE700E68330B36606000000|0000000|000000a|Submit\" VALUE=\"Submit\" >"+

        "<CENTER>"+
        "<select name=\"category_list\" onchange=\"redirect();\">"+
        "\t<option value=\"\">Exterior View of</option><option value=\"\">-----------</option>"+
        "\t<option value=\"/suvs/escape/\">&nbsp;&nbsp;&nbsp;&nbsp;Escape</option>"+
        "\t<option value=\"/suvs/explorersport/\">&nbsp;&nbsp;&nbsp;&nbsp;Explorer Sport</option>"+
        "\t<option value=\"/suvs/explorersporttrac/\">&nbsp;&nbsp;&nbsp;&nbsp;Explorer Sport Trac</option>"+
        " </select>"+
        "</CENTER>"+

        "<textarea name=\"Body\" rows=15 cols=80 wrap=virtual></textarea>"+

        "<INPUT TYPE=\"HIDDEN\" VALUE=\"3\" NAME=\"WJBCLICK0.y\">" +
        "<b>Search:</b>&nbsp;<input type=radio name=c checked value=\"news\">&nbsp;Stories&nbsp;&nbsp;<input type=radio name=c value=\"news_photos\">&nbsp;Photos&nbsp;&nbsp;<input type=radio name=c value=\"fullcov\">&nbsp;Full Coverage"+
        " <input type=hidden name=n value=20>"+
        " </FORM>"+
        "   </body>"+
        " </html>";

    /**
     * Driver method to test this
     */
    public static void main( String[] args )
    {
        // The first argument is a file to load; a second one replaces the file name as the window
        // title. Failures go to the console and to an error dialog.
        try {
            String html;
            String title;
            if( args.length == 0 ) {
                html = page;
                title = "Sample HTML File";
            } else {
                html = HTML_Parser.readAFile( args[0] );
                if( args.length==2 ) title = args[1];
                else title = args[0];
            }

            HTML_Parser p = new HTML_Parser();
            p.load( html );

            JFrame f = new JFrame( title );
            f.setSize( 640,480 );
            f.setContentPane( new HTMLTree( p ) );
            f.setVisible( true );
        } catch( Exception e ) {
            System.out.println( "Exception building tree" );
            e.printStackTrace();
            JOptionPane.showMessageDialog( null, "Exception: " + e.toString(), "HTMLTree", JOptionPane.ERROR_MESSAGE );
        }
    }
} // HTMLTree class
