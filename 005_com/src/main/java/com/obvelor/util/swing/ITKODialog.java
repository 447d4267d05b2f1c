package com.obvelor.util.swing;

import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Category;

/**
 * Class that is home to common Dialog tasks.
 */
public class ITKODialog
{
	static Category cat = Category.getInstance("com.obvelor.lisa.util.swing.ITKODialog");
	/**
	 * make a dialog.
	 * @param ownerComponent of the dialog (can be Frame, Dialog, or null)
	 * @return the JDialog
	 */
	public static JDialog makeDialog(Component ownerComponent)
	{
		JDialog dlg;
		
		// findParentFrameOrDlg is read as a pair: slot 0 holds a frame owner, slot 1 a dialog
		// owner; a frame wins when both are set.
		Container[] owners = SwingMisc.findParentFrameOrDlg(ownerComponent);
		if(owners == null || owners.length == 0)
		{
			dlg = new MinDialog();
		}
		else
		{
			if(owners[0] != null)
			{ //frame
				dlg = new MinDialog((Frame)owners[0]);
			}
			else if(owners[1] != null)
			{ //dialog
				dlg = new MinDialog((Dialog)owners[1]);
			}
			else
			{
				// When neither owner is found, the first known frame becomes the owner so the
				// dialog is not left ownerless while other frames exist.
				if(Frame.getFrames() != null && Frame.getFrames().length > 0)
				{
					dlg = new MinDialog(Frame.getFrames()[0]);
				}
				else
				{
					dlg = new MinDialog();
				}
			}
		}

		// Positioning only happens for a real component; a null owner keeps the default location.
		if(ownerComponent != null)
		{
			dlg.setLocationRelativeTo(ownerComponent);
		}
		return dlg;
	}

	/**
	 * Adds the KeyStroke ENTER to fire this button
	 * @param butt to hook into
	 */
	public static void addEnterToButton(JButton butt)
	{
		addKeyToButton(butt, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	}

	/**
	 * Adds the KeyStroke ESC to fire this button
	 * @param butt to hook into
	 */
	public static void addEscToButton(JButton butt)
	{
		addKeyToButton(butt, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
	}

	/**
	 * Helper for the ActionListener.
	 */
	private static class ButtonListener extends SoftRefActionListener
	{
		/**
		 * Skips the click while the event source is a tree or table whose filter popup was
		 * recently showing, so ENTER there goes to the popup and not the button.
		 */
		public void actionPerformed(Object target, ActionEvent e)
		{
			JButton butt = (JButton)target;
			if(e.getSource() != null && e.getSource() instanceof Component && isOnFilterPopup((Component)e.getSource()))
			{
				return;
			}

			butt.doClick();
		}
	}

	/**
	 * Adds the keystroke to fire the button.
	 * @param butt what you want to click frmo the KeyStroke
	 * @param ks the key stroke to act on
	 */
	public static void addKeyToButton(JButton butt, KeyStroke ks)
	{
		ButtonListener bn = new ButtonListener();
		bn.setTarget(butt);
		// WHEN_IN_FOCUSED_WINDOW fires the key anywhere in the window, not only when the button
		// has focus.
		butt.registerKeyboardAction(bn, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Helper for filter popup enter key
	 * @param c the component that might be title popup filtering stuff
	 * @return true if so
	 */
	private static boolean isOnFilterPopup(Component c)
	{
		// Only ITKOTree and ITKOJTable report popup state; any other component is never treated as
		// being on a popup.
		if((c instanceof ITKOTree || c instanceof ITKOJTable) == false)
		{ //not some kind that knows about popups
			return false;
		}

		if(c instanceof ITKOJTable)
		{
			ITKOJTable tbl = (ITKOJTable)c;
			boolean show = tbl.wasRecentlyShowing();
			return show;
		}
		else
		{
			ITKOTree tree = (ITKOTree)c;
			boolean show = tree.wasRecentlyShowing();
			return show;
		}
	}

	/**
	 * Get multi-line text input.
	 * @param owner (can be null) for dialog.
	 * @param joptionPaneMsgType the same message type you'd pass for joptionpane.
	 * @param title of the dialog window
	 * @param prompt the description of what is needed
	 * @param prefill what should be default set to (can be null)
	 * @return input text, or null if canceled
	 * @see javax.swing.JOptionPane 
	 */
	public static String getMultiTextInput(Component owner, int joptionPaneMsgType, String title, String prompt, String prefill)
	{
		// The parent frame is looked up separately because showDialogBox takes a Frame, while
		// makeDialog may have given the dialog a Dialog owner.
		Frame f = SwingMisc.findParentFrame(owner);
		
		final JDialog dlg = makeDialog(owner);
		dlg.setTitle(title);
		
		final JTextArea ta = new JTextArea(5, 40);
		if(prefill != null)
		{
			ta.setText(prefill);
		}
		final JScrollPane jsp = new JScrollPane(ta);
		JOptionPane jop = new JOptionPane("", joptionPaneMsgType);
		Icon icon = jop.getIcon();

		JPanel whole = new JPanel(new BorderLayout());
		whole.add(new JLabel(icon), BorderLayout.WEST);

		JPanel center = new JPanel(new BorderLayout());
		Style.stylePanel(center, false);
		center.add(new JLabel(prompt), BorderLayout.NORTH);
		center.add(jsp, BorderLayout.CENTER);

		whole.add(center, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Disabling the text area is the only accept signal; the caller reads it after the
				// modal show returns, and Cancel or closing the window leaves it enabled and
				// yields null.
				ta.setEnabled(false);
				dlg.dispose();
			}
		});
		buttons.add(ok);
		ITKODialog.addEnterToButton(ok);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dlg.dispose();
			}
		});
		buttons.add(cancel);
		ITKODialog.addEscToButton(cancel);
		whole.add(buttons, BorderLayout.SOUTH);

		dlg.setContentPane(whole);

		// Must be modal (true) so the enabled check below runs only after the dialog is closed.
		SwingMisc.showDialogBox(f, dlg, true);
		if(cat.isDebugEnabled())cat.debug("We got ta.isEnabled() of " + ta.isEnabled());
		// the OK button disables the text area to mark acceptance
		if(!ta.isEnabled())
		{
			return ta.getText();
		}
		return null;
	}
	
	//============================================================
	// Key Binding stuff

	/**
	 * Key listener that clicks a JButton when its key stroke is pressed or typed.
	 */
	static class ButtonBinder implements KeyListener
	{
		private JButton button;
		private KeyStroke ks;

		public ButtonBinder(JButton button, KeyStroke ks)
		{
			this.button = button;
			this.ks = ks;
		}

		public KeyStroke getKs()
		{
			return ks;
		}

		public void keyTyped(KeyEvent e)
		{
			testIt(e);
		}
		public void keyPressed(KeyEvent e)
		{
			testIt(e);
		}
		public void keyReleased(KeyEvent e)
		{
		}

		/**
		 * Called for both keyPressed and keyTyped; consuming the event on a match keeps the same
		 * stroke from clicking twice or reaching the component.
		 */
		private void testIt(KeyEvent e)
		{
			Component c = (Component)e.getSource();

			// For the case of a combo box in dropdown mode
			if(c instanceof JComboBox)
			{
				// An open combo box dropdown keeps its keys, so ENTER picks the item instead of
				// clicking the button.
				if (((JComboBox)c).isPopupVisible()) return;
			}
			
			KeyStroke tester = KeyStroke.getKeyStrokeForEvent(e);
			if (tester.equals(ks))
			{
				if(isOnFilterPopup(c)) return;
				button.doClick();
				e.consume();
			}
		}
	};

	/**
	 * Bind the enter key to the ok button and the esc key to the cancel button,
	 * in the specified Container. Be sure to unbind the components (probably in
	 * a popUpMenuWillBecomeInvisible!)
	 * 
	 * @param holder Container to bind to (Note: should be de-referenced later)
	 * @param ok JButton to invoke on ENTER
	 * @param cancel JButton to invoke on ESC
	 */
	public static void assignEnterEscButtons(Container holder, JButton ok, JButton cancel)
	{
		if(ok != null)
		{
			assignKeyStrokeToButton(holder, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ok);
		}
		if(cancel != null)
		{
			assignKeyStrokeToButton(holder, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
		}
	}

	/**
	 * Assigns the specified JButton to be triggered on a certain key stroke
	 * 
	 * @param forPanel Container to bind to (Note: should be de-referenced later)
	 * @param ks Key to bind to
	 * @param button JButton to invoke
	 */
	public static void assignKeyStrokeToButton(Container forPanel, KeyStroke ks, JButton button)
	{
		// Older JVMs skip binding entirely; callers get no keys and no error.
		if (!Utilities.isJVMVersion14Plus())
		{
			cat.debug("Key binding not supported on 1.3.1 b/c 1.3.1 doesn't support key binding");
			return;
		}

		// One binder is shared by every child so the duplicate check in setKeyListener matches it
		// by key stroke.
		final ButtonBinder bb = new ButtonBinder(button, ks);

		// Set the key listener in all child components
		for (int i=0; i<forPanel.getComponentCount(); i++)
		{
			setKeyListener(forPanel.getComponent(i), bb);
		}

		// Add container listener to add key listener as necessary
		forPanel.addContainerListener(new ContainerListener()
		{
			public void componentAdded(ContainerEvent event)
			{
				setKeyListener(event.getComponent(), bb);
			}

			public void componentRemoved(ContainerEvent event)
			{
			}
		});
	}

	/**
	 * Helper method to recursively add keyListeners.
	 * 
	 * @param c Component to add to
	 * @param kl keyListener to add
	 * @see KeyListener
	 */
	private static void setKeyListener(Component c, ButtonBinder kl)
	{
		// Children are walked before the focus check, so descendants of a non-focusable container
		// are still bound.
		if (c instanceof Container)
		{
			// recursively add for each embedded component
			Container holder = (Container)c;
			for (int i=0; i<holder.getComponentCount(); i++)
			{
				setKeyListener(holder.getComponent(i), kl);
			}
		}

		// Make sure it's a component type we should bind to
		if (!c.isFocusable() || c instanceof JButton)
		{
			// Don't bind to buttons
			return;
		}

		// Make sure there is not an existing identical key listener
		KeyListener[] keys = c.getKeyListeners();
		// Any ButtonBinder with the same key stroke blocks the add, even one for another button,
		// so the first binding for a key wins.
		for (int i=0; i<keys.length; i++)
		{
			KeyListener key = keys[i];
			if (key instanceof ButtonBinder)
			{
				ButtonBinder bb = (ButtonBinder)key;
				if (bb.getKs().equals(kl.getKs())) return;
			}
		}
		c.addKeyListener(kl);
	}

	//============================================================
	/**
	 * Clear the enter key command added for dropdown support. (Must call this
	 * in the popupWillBecomeInvisible() to allow enter keys to flow through
	 * normally again!)
	 * 
	 * @param component The Container to clear components inside (usually a
	 *            dialog containing the text box)
	 */
	public static void clearEnterBinding(Component component)
	{
		clearKeyBindings(component, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	}

	/**
	 * Clears key bindings on intelligent components (no JButton but JText)
	 * 
	 * @param component top level component to start
	 * @param keystroke key to clear
	 */
	private static void clearKeyBindings(Component component, KeyStroke keystroke)
	{
		// Mirrors setKeyListener's walk and filter so every binder it added for this stroke can be
		// found and removed.
		if (component instanceof Container)
		{
			Container container = (Container)component;
			for (int loop = 0; loop < container.getComponentCount(); loop++)
				clearKeyBindings(container.getComponent(loop), keystroke);
		}

		// Make sure it's some kind of component type we should clear
		if (!component.isFocusable() || component instanceof JButton) return;

		// Remove the key listeners bound to this keystroke
		KeyListener[] listeners = component.getKeyListeners();
		for (int loop = 0; loop < listeners.length; loop++)
		{
			if (listeners[loop] instanceof ButtonBinder)
			{
				ButtonBinder binder = (ButtonBinder)listeners[loop];
				if (binder.getKs().equals(keystroke))
				{
					component.removeKeyListener(binder);
				}
			}
		}
	}

	//============================================================
	
	/**
	 * Get a file location - this browses for a file.
	 * @param title of dialog
	 * @param save if true, then its save, else open.
	 * @param parent the parent component to lock to (can be null)
	 * @param asXML set to true to have it ask to save as XML, else CSV.
	 * @return the file (asks if it needs to replace), or null if canceled
	 * @throws Exception on error
	 */
	public static File getAFile(String title, boolean save, Component parent, boolean asXML) throws Exception
	{
		// Starts in the last path used by BrowseForStreamButton (slot 1), or the default directory
		// when that is empty.
		String path = BrowseForStreamButton.getLastPath(1);
		JFileChooser fc;
		if(StrUtil.isEmpty(path))
		{
			fc = new JFileChooser();
		}
		else
		{
			fc = new JFileChooser(path);
		}
		
		FileFilter sff;
		if(asXML)
		{
			sff = new SimpleFileFilter(new String[] { "xml", "html" }, StrUtil.get("cu.xmlhtmldocs"));
		}
		else
		{
			sff = new SimpleFileFilter(new String[] { "csv" }, StrUtil.get("cu.csvdocs"));
		}
		fc.addChoosableFileFilter(sff);
		if(title != null)fc.setDialogTitle(title);
		File f = null;
		// Loops until a file is chosen; declining to overwrite an existing file reopens the
		// chooser, and cancel returns null.
		while(f == null)
		{
			int option;
			if(save)
			{
				option = fc.showSaveDialog(parent);
			}
			else
			{
				option = fc.showOpenDialog(parent);
			}
			if(option != JFileChooser.APPROVE_OPTION)
			{
				return null;
			}
			f = fc.getSelectedFile();
			if(save)
			{
				if(f.exists() && JOptionPane.showConfirmDialog(parent, StrUtil.get("cu.fileOverwirte.ask"), title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				{
					cat.info(StrUtil.get("gui.cliutils.didnotoverwrite") + " " + f.getPath());
					f = null;
				}
			}
		}
		return f;
	}
	
	/**
	 * Private Dialog that does not do layout while it is smaller than its
	 * minimum size, and grows to that size instead.
	 */
	private static final class MinDialog extends JDialog
	{
		MinDialog() throws HeadlessException
		{
		}

		MinDialog(Frame owner)
		{
			super(owner);
		}

		MinDialog(Dialog owner)
		{
			super(owner);
		}

		/**
		 * Below the minimum size the dialog is grown to it instead of laid out; each dimension
		 * keeps its current value when that is already larger, e.g. min 300x200 at 250x400 becomes
		 * 300x400.
		 */
		public void doLayout()
		{
			Dimension size = getMinimumSize();
			if (getWidth() >= size.width && getHeight() >= size.height)
			{
				super.doLayout();
			}
			else
			{
				size.width = StrictMath.max(size.width, getWidth());
				size.height = StrictMath.max(size.height, getHeight());
				// don't layout, but ensure it's set to the minimum size
				this.setSize(size);
			}
		}
	}

}
