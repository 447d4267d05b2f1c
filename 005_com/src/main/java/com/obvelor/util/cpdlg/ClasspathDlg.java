package com.obvelor.util.cpdlg;

import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * A class used to prompt a user for a Java class from the classpath.
 *
 * <P><B>Note:</B> The static <B>prepareForUse()</B> method should be called
 * before using this class the first time in order to preparse the classpath
 * and have the processing overhead occur at a convenient time.
 *
 * <P>Typical use:
 * <BR><BR>try {
 * <BR>&nbsp;  ClasspathDlg.prepareForUse();
 * <BR>&nbsp;  .
 * <BR>&nbsp;  .
 * <BR>&nbsp;  .
 * <BR>&nbsp;  String cn = ClasspathDlg.makeClasspathDlg(comp, ClasspathFilter.getClassFilter()).getClassFromUser();
 * <BR>&nbsp;  .
 * <BR>&nbsp;  .
 * <BR>&nbsp;  .
 * <BR>}
 */
public class ClasspathDlg extends JDialog {

	/** A filter constant for only classes. */
	public static final String CLASSES_ONLY = "class";
        
	/** A filter constant for classes with an xml variant as well. */
        public static final String CLASSES_AND_XML = "classxml";
    
	/** A filter constant for using NO filter. */
        public static final String  NO_FILTER = null;
    
	/** Static reference to default last bounds  */
	private static Rectangle lastBounds = null;

	/** Reference to self */
	private ClasspathDlg me = this;
	private ClasspathFilter cp_filter = null;
	private ClasspathTree cpTree = null;
	private boolean isAllOk = false;
	private MouseListener mouseListener;
    private JPanel spots;
    private List<JButton> extraButtons = new ArrayList<JButton>();

	/**
	 * <P><B>Method must be called before being used; it parses the classpath.</B>
	 *
	 */
	public static void prepareForUse() {
		new ThreadedParser(false, PackageBrowser.getDefaultInstance());
	}

	/**
	 * The instance forms act on the given PackageBrowser but do not depend on this dialog's state.
	 */
	public void prepareForUse(PackageBrowser pp) {
		new ThreadedParser(false, pp);
	}

	/**
	 * Method can be used to reparse the classpath.
	 *
	 */
	public static void forceClasspathRefresh() {
		new ThreadedParser(true, PackageBrowser.getDefaultInstance());
	}

	public void forceClasspathRefresh(PackageBrowser pp) {
		new ThreadedParser(true, pp);
	}

	/**
	 * Method to get an instance of this class.<BR><B>Note:</B> This method should not be used
	 * before the <B>prepareForUse()</B> method is called once.
     * @param comp the component to base the dialog in.
	 * @param fltr the filter to use
	 * @return an instance of this class
	 */
	public static ClasspathDlg makeClasspathDlg(Component comp, ClasspathFilter fltr) {
		ClasspathDlg dlg = null;
        // One of the two returned containers is expected to be non-null: a frame in slot 0 is
        // preferred, otherwise slot 1 is cast to a JDialog.
        Container[] ces = SwingMisc.findParentFrameOrDlg(comp);
        if (ces[0] != null) {
    		dlg = new ClasspathDlg((Frame)ces[0], fltr);
        } else {
    		dlg = new ClasspathDlg((JDialog)ces[1], fltr);
        }
		return dlg;
	}

	/**
	 * Method to get an instance of this class.<BR><B>Note:</B> This method should not be used
	 * before the prepareForUse() method is called once.
	 * @param owner
	 * @param fltr
	 */
	private ClasspathDlg(Dialog owner, ClasspathFilter fltr) {
		super(owner);
		setClasspathFilter(fltr);
		setTitle("Class Path Navigator");
		setup();
	}

        private ClasspathDlg(Frame owner, ClasspathFilter fltr) {
                super(owner);
                setClasspathFilter(fltr);
                setTitle("Class Path Navigator");
                setup();
        }

	/**
	 * Method to get a class name from the user.
	 *
	 * @return a class object or null if no object is selected.
	 */
	public ClassReference getClassReferenceFromUser() {
		// Modal must be set before setVisible, so that setVisible blocks here until close()
		// disposes the dialog and isAllOk holds the answer.
		setModal(true);

		// Bounds are static, so every dialog opens at the size and place of the last one closed;
		// only the first ever dialog is packed.
		if (lastBounds != null)
			setBounds(lastBounds);
		else
			pack();

		setVisible(true);
		// A cancel or window close leaves isAllOk false, so null is returned even if a class is
		// selected in the tree.
		if (!isAllOk())
			return null;
		return cpTree.getCurrentJavaClass();
	}

	/**
	 * Method to get a class name from the user.
	 * @return a class object or null if no object is selected.
	 */
	public String getClassFromUser() {
		ClassReference cj = getClassReferenceFromUser();
		if (cj == null)
			return null;
		return cj.getName();
	}

	/**
	 * Method to set the filter used by this tree
	 * @param fltr
	 */
	public void setClasspathFilter(ClasspathFilter fltr) {
		this.cp_filter = fltr;
	}

	/**
	 * Also called by refresh(), so it clears the content pane and rebuilds the tree, the button
	 * panel and all listeners from scratch.
	 */
	protected void setup() {
		setLocationRelativeTo(getOwner());
		Container pane = getContentPane();
		pane.removeAll();
		pane.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// Create tree
		{
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.weighty = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(5, 5, 0, 5);

			// The tree reads the filter's current root, so the filter must be set before setup()
			// runs; setting a new filter later has no effect until setup() runs again.
			cpTree = new ClasspathTree(cp_filter);
			cpTree.render();
			JTree tree = cpTree.getTree();
			mouseListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					// Only a left-button double click on a node that holds a class closes the
					// dialog as OK; double clicks on package nodes just expand or collapse them.
					if ((evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
					{
						if (evt.getClickCount() == 2 && cpTree.getCurrentJavaClass() != null) {
							close(true);
						}
					}
				}
			};
			tree.addMouseListener(mouseListener);

			pane.add(cpTree, gbc);
		}

		{
			spots = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                        
                        JButton refr = new JButton("Refresh");
                        spots.add(refr);
                        refr.setToolTipText("Reload the Classpath (will take several seconds)");
                        refr.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});
                        
			JButton val = new JButton("OK");
			spots.add(val);
			val.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					close(true);
				}
			});

			JButton exec = new JButton("Cancel");
			spots.add(exec);
			exec.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					close(false);
				}
			});

			// The window close box goes through close(false), so the bounds are saved and the
			// result is a cancel, as with the Cancel button.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					close(false);
				}
			});

			gbc.insets = new Insets(0, 5, 5, 5);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 1;
			gbc.weighty = 0;
			gbc.anchor = GridBagConstraints.EAST;
			pane.add(spots, gbc);
		}
                
                // re-add the custom buttons to the rebuilt button panel
                for (JButton b :  extraButtons)
                {
                    spots.add(b);
                }
	}
    
	public void refresh() {
		// The filter rebuilds its tree first; setup() then wraps the new root in a fresh tree
		// view.
		cp_filter.refresh();              
		setup();
        Graphics g = me.getGraphics();
        try {
            me.paint(g);
        } finally {
            if (g != null) g.dispose();
        }
        Graphics g2 = me.getGraphics();
        try {
            me.paintAll(g2);
        } finally {
            if (g2 != null) g2.dispose();
        }
    }
    
    /**
     * Must be called after construction, since spots is created in setup(); the button is also
     * kept so it survives a refresh.
     */
    public void addButton(JButton b)
    {
        extraButtons.add(b);
        spots.add(b);
		Container pane = getContentPane();
        JComponent jc = (JComponent)pane;
        jc.revalidate();
        jc.repaint();
    }

	public ClasspathTree getClasspathTree() {
		return cpTree;
	}

	/**
	 * Method determines if the users last interaction was okay.
	 */
	public boolean isAllOk() {
		return isAllOk;
	}

	private void close(boolean ok) {
		isAllOk = ok;
		// Saved before dispose so the next dialog reopens at this size and place.
		lastBounds = getBounds();
		// The listener is removed so a disposed dialog is not kept reachable from the tree.
		cpTree.getTree().removeMouseListener(mouseListener);
		dispose();
	}


	public static void main(String[] args) {
		try {
			JFrame f = new JFrame();
			f.setBounds(10, 10, 640, 480);
			f.setVisible(true);

			ClasspathFilter cp1 = new ClasspathFilter("Filter", "class", "com", null, false, PackageBrowser.getDefaultInstance());
			// The Frame constructor is private; main can use it only because it is in the same
			// class.
			ClasspathDlg dlg = new ClasspathDlg(f, cp1);
			dlg.setTitle("Find Class...");
			String cn = dlg.getClassFromUser();
			System.out.println("Got class: " + cn);
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
