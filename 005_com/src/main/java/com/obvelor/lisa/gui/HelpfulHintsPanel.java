/*
 * Displays a side panel of HTML help hints with a title bar whose close button toggles the hints
 * view in the main panel. The first text is a resource message that gets a file URL to the local
 * documentation index. Other code sets new HTML through the static setViewContent or clearView,
 * which only store it in a shared static field. Each pulse, after the constructor registers the
 * panel with Pulse, copies that field into the editor pane when it differs from the last text
 * shown. Activated links are rewritten by massageURL and opened in the browser.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows helpful hints
 */
public class HelpfulHintsPanel extends JPanel implements PulseCallback {
	// logger
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.HelpfulHintsPanel");

	// local vars
	protected HelpfulHintsPanel me = null;

	// messages

	protected static HHJEditorPane messScreen;
	/**
	 * Set to the scroll pane built last; the pane, the scroll pane and both message strings are
	 * static, so every instance shares them and updates reach only the most recently built panel.
	 */
	protected static JScrollPane sp;
	/**
	 * HTML waiting to be shown on the next pulse.
	 */
	protected static String showMsg = "";
	/**
	 * Last HTML copied into the pane. Both fields start empty and so match, which keeps the first
	 * hint text until someone sets new content.
	 */
	protected static String lastMsg = "";

	/**
	 * Constructor
	 */
	public HelpfulHintsPanel() {
		// Any failure while building, such as forming the documentation URL, is logged and leaves
		// the panel partly built.
		try {
			me = this;
			init();
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("gui.hhp.launchprob"), ex);
		}
	}

	/**
	 * Sets up the components
	 */
	private void init() throws Exception {
		setLayout(new BorderLayout());

		// Title
		JButton close = ButtonManager.makeIconButton(ModuleLegacy.resources.get("helphints.close.tt"), ModuleLegacy.resources.getIcon("icon.x"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LisaFrame.getLisaMainPanel().toggleHelpHintsView();
			}
		});

		JPanel tp = (JPanel) ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("helphints.title"));
		tp.add(close, BorderLayout.EAST);
		add(tp, BorderLayout.NORTH);

		// Builds the documentation path, with ".." used when LISA_HOME is unset; for example
		// "/opt/lisa" gives "/opt/lisa/doc/index.html", or "index_ws.html" when the edition is 0.
		String s = Environment.lisaProps.getProperty("LISA_HOME", "..");
		if (!s.endsWith(File.separator)) {
			s = s + File.separator;
		}
		s = s + "doc" + File.separator + "";

		if (Environment.getEdition() == 0) {
			s = s + "index_ws.html";
		} else {
			s = s + "index.html";
		}

		File f = new File(s);

		// The file URL becomes the single argument for the resource message that forms the first
		// HTML.
		String[] props = { f.toURI().toURL().toString() };
		String data = ModuleLegacy.resources.get("gui.hh.msg.1", props);

		messScreen = new HHJEditorPane("text/html", data);
		messScreen.setEditable(false);

		JScrollPane jp = new JScrollPane(messScreen);
		sp = jp;
		add(jp, BorderLayout.CENTER);

		messScreen.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(final HyperlinkEvent e) {
				if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
					// Only ACTIVATED events open a link; a link with no URL is logged at debug
					// level and ignored.
					String url = e.getURL() == null ? null : massageURL(e.getURL().toString());
					if (url == null) {
						cat.debug("We got a null URL from HH panel.");
					} else {
						ClientUtils.launchBrowser(me, url);
					}
				}
			}
		});

		// Register for periodic content updates
		Pulse.addSwingObject(this, 2);
	}

	/**
	 * Called through Pulse because of the registration in init.
	 */
	@Override
	public void pulse() {
		checkForUpdate();
	}

	/**
	 * See if we need to do stuff
	 */
	private synchronized void checkForUpdate() {
		// Nothing can be shown until init has created the pane.
		if (messScreen == null) {
			return;
		}
		String msg = showMsg;
		// Text is replaced only when it changed, so an unchanged message keeps its scroll
		// position; after a change the caret goes to 0 to show the top.
		if (!lastMsg.equals(msg)) {
			messScreen.setText(msg);
			lastMsg = msg;
			messScreen.setCaretPosition(0);
		}
	}

	/**
	 * Link fix for strange links.
	 */
	private String massageURL(String s) {
		try {
			if (s == null || s.length() == 0) {
				return null;
			}
			if (s.startsWith("file:/") && s.charAt(6) != '/') {
				if (Utilities.isOSX() || Utilities.isUnix()) {
					s = "file:///" + s.substring(6) + "";
				} else {
					s = "file://" + s.substring(6) + "";
				}
			}
			return s;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Sets the content shown on the next pulse
	 * 
	 * @param message => HTML to show
	 */
	public static void setViewContent(String message) {
		showMsg = message;
	}

	/**
	 * To clear the view
	 */
	public static void clearView() {
		showMsg = "<HTML></HTML>";
	}

}
