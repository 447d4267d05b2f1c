/*
 * Supplies a Swing panel for browsing a JNDI naming service and keeps a chosen text field in step
 * with its selection. The static factory reads the context's provider URL and initial context
 * factory to pick a concrete subclass, which fills the browser in refresh and reports its
 * selection through getSelectedName. Tree-based subclasses call commonTreeInit, whose selection
 * listener calls sync to copy the selected full name into the field given to setSyncComponent.
 * makeFullName and equalsFullName convert between tree paths and slash-separated names, and
 * findNodeForFullName uses the second to locate a node.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.corba.CorbaNameServiceBrowserPanel;
import com.obvelor.lisa.dynexec.corba.SunAppServerNameServiceBrowserPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Enumeration;

import javax.naming.Context;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Return an appropriate GUI element to browse the user's enteprise name
 * service.
 */
public abstract class NameServiceBrowserPanel extends JPanel
{
    /**
     * Return the GUI element for browsing any Java naming spi.
     */
    public static NameServiceBrowserPanel factory(Context ctx)
    {
        // Each environment lookup has its own try, so a failure on one still lets the other be
        // read; a failed lookup or a non-String value leaves that variable null.
        String urlS = null;
        try
        {
            urlS = (String)ctx.getEnvironment().get(Context.PROVIDER_URL);
        }
        catch (Exception ex) {}
        String clsS = null;
        try
        {
            clsS = (String)ctx.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY);
        }
        catch (Exception ex) {}
        
        if(clsS!=null && clsS.indexOf("sun.jndi.")>-1 && urlS!=null && urlS.startsWith("iiop"))
            return new SunAppServerNameServiceBrowserPanel();
        if(clsS!=null && clsS.indexOf("ibm.websphere")>-1)
            return new WebsphereNameServiceBrowserPanel();
        if(urlS!=null && urlS.startsWith("iiop"))
            return new CorbaNameServiceBrowserPanel();
        return new JNDINameServiceBrowserPanel();
    }

    /**
     * Get tree or list or whatever browser is used.
     */
    public abstract Component getListComponent();
    /**
     * Refresh all names into browser.
     */
    public abstract void refresh(Context ctx, String typeName) throws Exception;
    /**
     * Set selected name as a full name.
     */
    public abstract boolean setSelectedName(String selName);
    /**
     * Get selected name as a full name.
     */
    public abstract String getSelectedName();
    
    /** Name for the root of the tree: the provider URL, or a default label. */
    protected String getRootTreeName(Context ctx)
    {
        String urlS = null;
        try
        {
            urlS = (String)ctx.getEnvironment().get(Context.PROVIDER_URL);
        }
        catch (Exception ex)
        {
            // A localized default label is used only when reading the environment throws; if it
            // succeeds with no provider URL, null is returned.
            urlS = ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNameServiceBrowserDialog.str.2");
        }
        return urlS;
    }

    /**
     * Sync our selected value to their text field.
     */
    public void setSyncComponent(JTextField c)
    {
        // The argument must not be null, since it is written at once when a name is already
        // selected; later changes reach it through sync.
        syncComponent = c;

        // sync with init
        String nm = getSelectedName();
        if(nm!=null) syncComponent.setText(nm);
    }

    /**
     * Init common params for tree browsers
     */
    protected void commonTreeInit(JTree tree)
    {
        // Replaces any previous model, leaving a single root whose user object is the empty
        // string.
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("")));
        tree.setRootVisible(true);
        tree.setCellRenderer(new NSTreeCellRenderer());
        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // Runs on every selection change, including a cleared selection, after which
                // getSelectedName may return null and sync writes nothing.
                sync();
            }
        });
    }

    /**
     * Sync our selected value to their text field.
     */
    protected void sync()
    {
        if(syncComponent!=null)
        {
            String nm = getSelectedName();
            if(nm!=null) syncComponent.setText(nm);
        }
    }

    /**
     * Go from a full name to a tree node.
     */
    protected DefaultMutableTreeNode findNodeForFullName(DefaultMutableTreeNode root, String fname)
    {
        // Nodes are visited level by level from the root, so the match nearest the root is
        // returned; null means no node matches.
        for (
            Enumeration e=root.breadthFirstEnumeration();
            e.hasMoreElements();
           )
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            if(equalsFullName(node, fname)) return node;
        }
        return null;
    }
    
    /**
     * Tell if this node represents this full name.
     */
    protected boolean equalsFullName(DefaultMutableTreeNode node, String fname)
    {
        String name = String.valueOf(node.getUserObject());
        // A quick pre-check: the name must end with this node's own text before the path is
        // compared level by level.
        if(fname.endsWith(name)==false) return false;
        // For example, node b under a under root r has path [r, a, b]; "r/a/b" becomes "r,a,b",
        // splits into three pieces that each match, giving true, while "a/b" also ends with "b"
        // but has two pieces against three levels and fails.
        fname = fname.replace('/',',');
        String[] name1 = StrUtil.makeArrayFromCommas(fname);
        Object[] name2 = node.getUserObjectPath();
        if(name1.length != name2.length) return false;
        for(int i=0; i<name1.length; i++)
        {
            if(name1[i].equals(String.valueOf(name2[i]))==false)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Get full name to describe a node.
     */
    protected String makeFullName(DefaultMutableTreeNode node)
    {
        Object[] name = node.getUserObjectPath();
        // A root without a provider URL has a null user object, written as equalsFullName reads
        // it. A tree rooted at a/b gives "a/b", the form equalsFullName parses back.
        StringBuilder fname = new StringBuilder(String.valueOf(name[0]));
        for(int i=1; i<name.length; i++)
        {
            fname.append("/").append(name[i].toString());
        }
        return fname.toString();
    }

    /**
     * For tester usage.
     */
    @NonNls
	public static void main(String[] args)
    {
        try
        {
            new Environment("test");
            TestExec ts = TestExec.makeSimpleTestExec();

            final JFrame f = new JFrame();
            f.setSize(640, 480);

            String url = "jnp://localhost:1099";
            String nfact = "org.jnp.interfaces.NamingContextFactory";

            String prefixes = null;
            // Connects to a JNP naming service on the local machine with no package prefixes and
            // an empty user and password, then lets the factory pick the panel.
            Context ctx = EJBNode.getContext(ts, url, nfact, prefixes, "", "");

            final NameServiceBrowserPanel p = NameServiceBrowserPanel.factory(ctx);
            f.setContentPane(p);
            f.setVisible(true);
            // The frame is shown before refresh, so the tree fills while visible; any failure is
            // only printed.
            p.refresh(ctx, null);
        }
        catch(Throwable tw)
        {
            tw.printStackTrace();
        }
    }

    /**
     * Text field mirrored by sync; sync does nothing while it is null, before setSyncComponent is
     * called.
     */
    protected JTextField syncComponent;
    
    /**
     * Draws each node as a label: a node without a parent gets the root icon, a node with children
     * the folder icon, and a childless node the object icon. The icons are static and shared by
     * every renderer.
     */
    static class NSTreeCellRenderer extends JLabel implements TreeCellRenderer
    {
        private static ImageIcon root = ModuleLegacy.resources.getIcon("icon.tctree.ejbNode");
        private static ImageIcon folder = ModuleJ2EE.resources.getIcon("autogen.ejb.NameServiceBrowserPanel.NSTreeCellRenderer.str.0");
        private static ImageIcon nObject = ModuleLegacy.resources.getIcon("icon.call-root");
        private static Icon dLeaf = new DefaultTreeCellRenderer().getLeafIcon();
        private boolean selected;
        
        public Component getTreeCellRendererComponent(JTree tree, Object value,
              boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Kept so paint knows whether to draw the dashed outline.
            selected = sel;
            // The dark highlight appears only while the tree has focus; a selected cell in an
            // unfocused tree stays transparent with black text.
            if(sel && tree.hasFocus())
            {
                setOpaque(true);
                setBackground(ClientUtils.DARK_BLUE);
                setForeground(ClientUtils.WHITE);
            }
            else
            {
                setOpaque(false);
                setForeground(Color.BLACK);
            }
        
            if(value!=null && value instanceof TreeNode)
            {
                setText(value.toString());
                TreeNode dn = (TreeNode)value;
                if(dn.getParent()==null) setIcon(root); // special case!!
                else if(dn.getChildCount()>0) setIcon(folder);
                else setIcon(nObject);
            }
            else
            {
                setIcon(dLeaf);
                setText(ModuleLegacy.resources.get("dynexec.exectreepanel.nullvalgiven"));
            }
            return this;
        }

        public void paint(Graphics g)
        {
            super.paint(g);
            if (selected)
            {
                int imageOffset = getLabelStart();
                g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
                BasicGraphicsUtils.drawDashedRect(g ,imageOffset ,0 , getWidth() - imageOffset ,getHeight());
            }
            // After the label paints, the icon column is filled white, two pixels wider than the
            // icon, and the icon drawn again, so no selection background shows behind the icon.
            g.setColor(ClientUtils.WHITE);
            final Icon ic = getIcon();
            if(ic!=null)
            {
                g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
                getIcon().paintIcon(this, g, 0, 0);
            }
        }
        private int getLabelStart()
        {
            Icon currentI = getIcon();
            // The outline starts at the icon width plus one less than the icon-text gap; a
            // 16-pixel icon with gap 4 gives 19. Without an icon or text it starts at 0.
            if (currentI != null && getText() != null)
                return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
            return 0;
        }
    }
}
