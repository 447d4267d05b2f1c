package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provide a browsable set of objects under SNMP that you can add (and the tree format makes it
 * simpler to do so.
 */
public class SNMPObjectTreeView extends JPanel 
{
    protected static Log cat = LogFactory.getLog( "com.obvelor.lisa.stats.SNMPObjectTreeView" );

    protected IObjectNodeViewer viewer;
    protected String mibsdoc;

    /**
     * Creates the snmp view.
     * @param viewer
     */
    public SNMPObjectTreeView( IObjectNodeViewer viewer )
    {
        this.viewer = viewer;
        try
        {
            // If the MIB file cannot be read, mibsdoc stays null and getNodes later falls into its
            // error branch and shows the "no mibs" node.
            getMIBs();
        }
        catch( Exception ex ){}
        // find the nodes of objects under SNMP
        JTree tree = new ITKOTree( getNodes() );
        tree.setToolTipText( Strings.get( "stats.snmpobjtv.treehelp" ));
        DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
        r.setOpenIcon( ResourceLoader.loadIcon( "subgroup.gif" ) );
        r.setClosedIcon( ResourceLoader.loadIcon( "subgroup.gif" ) );
        r.setLeafIcon( ResourceLoader.loadIcon( "table.gif" ) );
        tree.setCellRenderer( r );
        tree.setEditable( false );
        tree.setShowsRootHandles( true );
        tree.addTreeSelectionListener( new TableTreeListener() );
        setLayout( new BorderLayout() );
        JScrollPane jp = new JScrollPane( tree );
        add( jp, BorderLayout.CENTER );
    }

    /**
     * Get the existing nodes for the tree structure.
     */
    private DefaultTreeModel getNodes()
    {
        // the outer node is always this
        DefaultMutableTreeNode top = new DefaultMutableTreeNode( new StatsNodeItem( Strings.get( "stats.snmpobjtv.mibgrps" ), null, null, null, false ) );
        DefaultMutableTreeNode parent = top;
		// Only "mib" elements become group nodes; each "object" inside one becomes a selectable
		// leaf.
		DefaultMutableTreeNode node = null;

        try
        {
            // build the XML doc and process it
            Document doc = XMLUtils.openXMLDocFromStrBuffer( mibsdoc );
            Element e = doc.getDocumentElement();
            // getElementsByTagName searches all descendants, so nested "mib" or "object" elements
            // are picked up as well.
            NodeList names = e.getElementsByTagName( "mib" );
            if( names != null )
            {
		        for( int i = 0; i < names.getLength(); i++ )
                {
                    Element q = (Element)names.item( i );
                    // this is the outer layer of node
                    node = new DefaultMutableTreeNode( new StatsNodeItem( q.getAttribute( "name" ), null, null, null, false ) );
                    // get all the object sub elements
                    NodeList os = q.getElementsByTagName( "object" );
                    // for each one
                    Element g = null;
                    for( int j = 0; j < os.getLength(); j++ )
                    {
                        g = (Element)os.item( j );
                        // the descriptions (some will be blank)
                        NodeList ds = g.getElementsByTagName( "description" );
                        Element a = null;
                        NodeList ns = null;
                        Node n = null;
                        String sDesc = null;

                        // check every description; the last one examined decides the value
                        for( int z = 0; ; z++ )
                        {
                            // don't walk off this set
                            a = (Element)ds.item( z );
                            if( a == null )
                                break;
                            // for each text item, see if you can have something to display.
                            ns = a.getChildNodes();
                            // Takes the first text or CDATA child that is not blank. sDesc is
                            // cleared after each child that fails, so whitespace-only text never
                            // becomes the description.
                            for( int k = 0; ; k++ )
                            {
                                n = ns.item( k );
                                if( n == null )
                                    break;
                                if( ( n.getNodeType() == Node.TEXT_NODE ) || ( n.getNodeType() == Node.CDATA_SECTION_NODE ) )
                                {
                                    sDesc = n.getNodeValue();
                                }
                                if( ( sDesc != null ) &&  ( sDesc.trim().length() > 0 ) )
                                    break;

                                sDesc = null;
                            }
                        }
                        // all the stuff we need to use the object
                        node.add( new DefaultMutableTreeNode( new StatsNodeItem( g.getAttribute( "name" ),
                                                                                 g.getAttribute( "mib-name" ),
                                                                                 g.getAttribute( "oid" ),
                                                                                 sDesc,
                                                                                 true ) ) );
                    }
                    // each MIB is a separate node as well
                    parent.add( node );
                }
            }
        }
        // log the error -- show no mibs
		catch( IOException ex )
        {
			cat.error( Strings.get( "stats.snmpobjtv.badbuild" ), ex );
            top = new DefaultMutableTreeNode( new StatsNodeItem( Strings.get( "stats.snmpobjtv.nomibs"), null, null, null, false ));
            parent = top;
		}
        // log the error -- show no mibs
		catch( SAXException ex )
        {
			cat.error( Strings.get( "stats.snmpobjtv.badbuild" ), ex );
            top = new DefaultMutableTreeNode( new StatsNodeItem( Strings.get( "stats.snmpobjtv.nomibs" ), null, null, null, false ) );
            parent = top;
		}
        // On a parse failure parent was pointed at the replacement node, so the model's root is
        // always the node that was built.
        return( new DefaultTreeModel( parent ) );
    }

    /**
     * Load the file of mibs into the doc.
     */
    private void getMIBs() throws Exception
    {
        byte b[] = null;
        int act = 0;
        try
        {
            // load the whole file
            String path = Environment.getLisaHomeFile( "mibdefs.xml" );
            InputStream is = StreamHelp.fileOpener( path );
            BufferedInputStream bis = new BufferedInputStream( is );
            // Sizes the buffer from available() and calls read only once, so the file is expected
            // to arrive in a single read. The bytes are decoded with the platform default charset.
            int av = bis.available();
            b = new byte[ av ];
            act = bis.read( b, 0, av );
            bis.close();
            mibsdoc = new String( b, 0, act );
        }
        catch( Exception ex )
        {
			cat.error( Strings.get( "stats.snmpobjtv.badload" ), ex );
            throw( ex );
        }
    }

    /**
     * When the user has selected something, show it.
     */
    public void showSelectedObject( TreeSelectionEvent e )
    {
        // parse the object and show it
        String n = null;
        try
        {
            if( cat.isDebugEnabled() )
                cat.debug( "Clicked on a step: " + e.getPath().toString() );
            TreePath tp = e.getPath();
            // The last path component is the node that was clicked; group nodes are not objects
            // and are ignored.
            DefaultMutableTreeNode dmt = (DefaultMutableTreeNode)tp.getPathComponent( tp.getPath().length - 1 );
            StatsNodeItem ni = (StatsNodeItem)dmt.getUserObject();
            if( ni.isObject )
            {
                viewer.showObjectNode( ni );
            }
        }
        catch( Exception ex )
        {
            // n is never assigned, so the logged message always ends in "null".
            cat.error( Strings.get( "stats.snmpobjtv.showprob" ) + " " + n, ex );
        }
    }

    /**
     * Main entry point for debugging.
     */
	public static void main( String args[] )
	{
	}

    /**
     * Used to show a lefthand MIB to the user.
     */
    class TableTreeListener implements TreeSelectionListener 
    {
        /**
         * A val changed.  Show it on the right (if possible/valid).
         */
        public void valueChanged( TreeSelectionEvent e ) 
        {
            showSelectedObject( e );
        }
    }

}
