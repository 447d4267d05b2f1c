/*
 * Base class for editor panels. Every panel shares the static manager, main panel and message
 * machinery. Visibility changes and keyboard-focus changes put the panel on a queue. One daemon
 * thread drains that queue and calls setDirtyBit on each queued panel; isDirty reads a separate
 * auto-refreshed flag. While a processing dialog is up, error, warning, info and question messages
 * are held in a static list and shown only after the dialog's task ends. detectFileModification
 * compares the file's timestamp with lastModifiedTime and calls reloadEditor, which subclasses
 * override.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.UserMessage;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LisaGuiPanel extends JPanel implements ContextHelpSupport {

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaGuiPanel");
	/**
	 * Static, so every panel shares it; each call to the two-argument constructor or to init
	 * replaces it for all panels.
	 */
	protected static LisaUIManager manager = null;
	protected static LisaMainPanel master = null;
	protected static Utilities os = new Utilities();
	private AutoRefreshObject dirtyFlag;

	/**
	 * Created lazily under dirtyCheckerLock and reset to null by stopDirtyCheckerThread, so the
	 * next check after a stop starts a fresh thread.
	 */
	private static DirtyChecker DIRTY_CHECKER;
	private static Lock dirtyCheckerLock = new ReentrantLock();

	private FocusTracker focusTracker;
	/**
	 * Plain flag written only through setDirtyBitTo; isDirty reads dirtyFlag instead, not this
	 * field.
	 */
	private boolean dirtyBit;
	private boolean destroyed;
	/**
	 * Set while a reload is in progress so nested or repeated detectFileModification calls skip
	 * the check until the flag is cleared on a later event-queue turn.
	 */
	protected boolean isDetectProcessing = false;
	/**
	 * Starts at 0. A missing file also reports 0 from File.lastModified, so it never differs by
	 * more than a second and never triggers a reload.
	 */
	protected long lastModifiedTime = 0;

	/**
	 * Overwrites the shared static manager and master for all existing panels, not just this one.
	 */
	public LisaGuiPanel(LisaUIManager mgr, LisaMainPanel m) {
		this.focusTracker = new FocusTracker();
		this.dirtyFlag = new AutoRefreshObject(0, new RefreshDirtyFlag(this));
		this.dirtyBit = false;
		this.destroyed = false;
		manager = mgr;
		master = m;
	}

	public LisaGuiPanel() {
		this.focusTracker = new FocusTracker();
		this.dirtyFlag = new AutoRefreshObject(0, new RefreshDirtyFlag(this));
		this.dirtyBit = false;
		this.destroyed = false;
	}

	public static void init(LisaUIManager mgr, LisaMainPanel m) {
		manager = mgr;
		master = m;
	}

	public abstract String getAppName();

	public String getFileName() {
		return null;
	}

	public boolean isDirty() {
		// A null value means the refreshed state is not available; the method then reports dirty,
		// so callers lean toward treating content as modified.
		Object obj = this.dirtyFlag.getObject();
		if (obj != null) {
			return ((Boolean) obj).booleanValue();
		} else {
			if (cat.isDebugEnabled()) {
				cat.debug("Unable to determine if the dirty bit's state, so playing it safe and returning 'true'");
			}
			return true;
		}
	}

	protected abstract boolean hasChanged();

	public abstract boolean closePanel(final boolean force);

	/** Whether the panel lets the program exit. */
	public boolean permissionToExit() {
		return true;
	}

	/**
	 * Runs the teardown at most once, always on the event thread, blocking a non-EDT caller until
	 * it finishes. Exceptions from invokeAndWait are swallowed, and the panel is marked destroyed
	 * anyway, so a later call does nothing.
	 */
	protected void destroy() {
		if (!this.destroyed) {
			if (SwingUtilities.isEventDispatchThread()) {
				this.doDestroyWork();
			} else {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							LisaGuiPanel.this.doDestroyWork();
						}
					});
				} catch (Throwable ignored) {
				}
			}
		}
		this.destroyed = true;
	}

	private void doDestroyWork() {
		// Detached first so focus events arriving during teardown no longer queue this panel for
		// dirty checks.
		this.focusTracker.setEngaged(false);
		this.removeAll();
		LisaFrame.getLisaMainPanel().removeAppPaneTab(this);
		LisaFrame.getLisaMainPanel().setCurrentZoomable(null);
		SwingMisc.forceSwingGC(this);
	}

	public boolean isProjectDependent() {
		return false;
	}

	public boolean isRegistryDependent() {
		return false;
	}

	public abstract String getContextHelpPage();

	public void add2CommandsMenu(JMenu commandsMenu) {
	}

	/**
	 * Walks the cause chain and stops at the first FileNotFoundException whose lowercased message
	 * contains the resource marker. From that message it cuts a shorter text, shows it in a
	 * not-writeable error and returns true. If no cause matches, it returns false and shows
	 * nothing.
	 */
	public final boolean nicerWriteErrorMsg(Throwable th) {
		Throwable throwable = th;
		while (throwable != null) {
			if (throwable instanceof FileNotFoundException
					&& throwable.getMessage().toLowerCase().indexOf(ModuleCore.resources.get("autogen.editor.RunDocEditor.str.7", new String[0])) >= 0) {
				String text = throwable.getMessage();
				int index = text.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.0", new String[0]));
				if (index < 0) {
					// indexOf returns -1 when the marker is absent, so start becomes 0 and the
					// whole message head is kept; when present, start is just past the marker.
					int start = text.indexOf("FileNotFoundException:");
					// Example: for "FileNotFoundException: /a/b" the literal is found at 0, and
					// its 22 characters put start at 22, just after the colon.
					start = start < 0 ? 0 : start + "FileNotFoundException:".length();
					// Without the closing text after start the message is cut to its end.
					int end = text.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.2", new String[0]));
					if (end < start) {
						end = text.length();
					}
					text = text.substring(start, end);
				} else {
					// When the first marker is present, only the text before it is kept.
					text = text.substring(0, index);
				}
				// Goes through errorMsg, so it is held back and shown later if a processing dialog
				// is active.
				errorMsg(LisaFrame.getInstance(), this.getAppName(), ModuleLegacy.resources.get("lisa.file.not.writeable.error", new String[]{ text }));
				return true;
			} else {
				throwable = throwable.getCause();
			}
		}
		return false;
	}

	public static void clearOldMenu(JMenu menu) {
		ActionManager.clearMenu(menu);
	}

	// called to setup the file menu when this panel is showing
	public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
		// to change this behavior, override this method in
		// subclasses (and be careful)
		open.setEnabled(false);
		save.setEnabled(false);
		saveAs.setEnabled(false);
		close.setEnabled(false);
		closeAll.setEnabled(false);
	}

	/**
	 * Listening is switched on or off with visibility before the panel is queued, so hidden panels
	 * stop queuing themselves on focus changes.
	 */
	public void setVisible(boolean visible) {
		this.focusTracker.setEngaged(visible);
		super.setVisible(visible);
		getDirtyChecker().check(this);
	}

	public void invokeDirtyCheck() {
		getDirtyChecker().check(this);
	}

	/**
	 * Empty hook called by the checker thread for each queued panel. It runs on that background
	 * thread, not the event thread, so overrides must not assume Swing thread confinement.
	 */
	public void setDirtyBit() {
	}

	public void setDirtyBitTo(boolean dirtyBit) {
		this.dirtyBit = dirtyBit;
	}

	public boolean getDirtyBit() {
		return this.dirtyBit;
	}

	/**
	 * Lazily creates the single shared checker, whose constructor starts its thread. The lock
	 * makes concurrent first calls share one instance.
	 */
	private static DirtyChecker getDirtyChecker() {
		dirtyCheckerLock.lock();
		try {
			if (DIRTY_CHECKER == null) {
				DIRTY_CHECKER = new DirtyChecker();
			}
			return DIRTY_CHECKER;
		} finally {
			dirtyCheckerLock.unlock();
		}
	}

	/**
	 * Detaches the checker under the lock but stops it outside it, so the join of up to 30 seconds
	 * does not block getDirtyChecker callers.
	 */
	public static void stopDirtyCheckerThread() {
		DirtyChecker dirtyChecker;
		dirtyCheckerLock.lock();
		try {
			dirtyChecker = DIRTY_CHECKER;
			DIRTY_CHECKER = null;
		} finally {
			dirtyCheckerLock.unlock();
		}
		if (dirtyChecker != null) {
			dirtyChecker.stop();
		}
	}

	/**
	 * Subscribes to the current focus manager's permanentFocusOwner and activeWindow properties
	 * and queues the enclosing panel on every change.
	 */
	private final class FocusTracker implements PropertyChangeListener {

		void setEngaged(boolean state) {
			// When Environment.isL2w() is true, no listeners are added or removed.
			if (Environment.isL2w()) return;

			KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

			if (state) {
				kfm.addPropertyChangeListener("permanentFocusOwner", this);
				kfm.addPropertyChangeListener("activeWindow", this);
			} else {
				kfm.removePropertyChangeListener("permanentFocusOwner", this);
				kfm.removePropertyChangeListener("activeWindow", this);
			}
		}

		public void propertyChange(PropertyChangeEvent event) {
			KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// dont care about component, just whether or not it is something
			// other than that of this panel;
			@SuppressWarnings("unused")
			Component component = kfm.getFocusOwner();
			// Every focus or window change queues the panel, whichever component gained focus.
			getDirtyChecker().check(LisaGuiPanel.this);
		}
	}

	/**
	 * One consumer thread takes panels from an unbounded queue and calls setDirtyBit on each. A
	 * panel queued several times is processed that many times.
	 */
	private static final class DirtyChecker implements Runnable {

		private LinkedBlockingQueue<LisaGuiPanel> queue = new LinkedBlockingQueue<LisaGuiPanel>();

		private final Thread thread = new Thread(this);

		private boolean stopped;

		DirtyChecker() {
			this.thread.setName("TestCaseEditor-DirtyChecker");
			this.thread.setDaemon(true);
			// The thread is created but not started under L2w; check also returns early there, so
			// the queue stays empty.
			if (!Environment.isL2w()) this.thread.start();
		}

		/**
		 * Sets stopped first, then interrupts to wake a blocked take, so run switches to
		 * non-blocking draining. If the thread is still alive after the join, an error is logged.
		 */
		public void stop() {
			if (!this.thread.isAlive()) return;
			synchronized (this) {
				this.stopped = true;
			}
			try {
				this.thread.interrupt();
				this.thread.join(30000);
			} catch (InterruptedException ignored) {
			}
			if (this.thread.isAlive()) {
				cat.error("Unable to stop dirty checked thread");
			}
		}

		void check(LisaGuiPanel editor) {
			synchronized (this) {
				// Requests arriving after stop are dropped rather than queued.
				if (this.stopped) return;
			}
			if (Environment.isL2w()) return;

			this.queue.offer(editor);
		}

		/**
		 * Until stopped, the loop blocks on take. Once stopped, it polls, processing whatever is
		 * already queued and ending when poll returns null.
		 */
		public void run() {
			boolean running = true;
			do {
				LisaGuiPanel editor = null;
				boolean stopped;
				try {
					synchronized (this) {
						stopped = this.stopped;
					}
					if (stopped) {
						editor = this.queue.poll();
					} else {
						editor = this.queue.take();
					}
				} catch (InterruptedException ie) {
					synchronized (this) {
						// Interrupted by stop: loop again so the queue is drained with poll
						// instead of blocking.
						if (this.stopped) {
							if (Thread.currentThread().isInterrupted()) {
							}
							// keep draining the queue without blocking
							continue;
						} else {
							// An interrupt without stop yields null, which ends the thread below.
							editor = null;
						}
					}
				}
				if (editor != null) {
					editor.setDirtyBit();
				} else {
					running = false;
				}
			} while (running);
		}
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.general", new String[0]);
	}

	public static void addDefaultMenu(JMenu commandsMenu) {
		JMenuItem empty = new JMenuItem(ModuleLegacy.resources.get("lgp.noCommandsAvail.menu", new String[0]));
		empty.setEnabled(false);
		commandsMenu.add(empty);
	}

	public LisaUIManager getManager() {
		return manager;
	}

	/**
	 * At most one processing dialog exists at a time; the synchronized accessors guard it.
	 */
	private static ProcessingDialog pdlg = null;

	private static synchronized ProcessingDialog makeProcessingDialog(Component owner, String title, String msg, boolean canCancel) {
		// A dialog is already active, so the caller gets null and runs its callback inline.
		if (pdlg != null) return null;
		pdlg = ProcessingDialog.makeProcessingDialog(owner, title, msg,
				ModuleLegacy.resources.get("pdlg.pleaseWait.prog", new String[0]), canCancel);
		return pdlg;
	}

	private static synchronized ProcessingDialog getProcessingDlg() {
		return pdlg;
	}

	private static synchronized void endProcessingDlg() {
		pdlg = null;
	}

	private static List<UserMessage> userMessages = new LinkedList<UserMessage>();

	private static ProcessingDialog lastProcessDialogStarted;

	private static void addUserMessage(UserMessage msg) {
		cat.debug("added a message");
		userMessages.add(msg);
	}

	/**
	 * Shows queued messages in order and removes each even when show throws, so a failing message
	 * is logged and never retried.
	 */
	private static void displayMsgs() {
		cat.debug("now doing display()");
		for (Iterator<UserMessage> i = userMessages.iterator(); i.hasNext();) {
			try {
				UserMessage message = i.next();
				message.show();
			} catch (Exception e) {
				cat.error("", e);
			} finally {
				i.remove();
			}
		}
	}

	/**
	 * Same as the five-argument form with cancelling disabled, plus timing in debug logs.
	 */
	public static void doProcessingDialog(String title, Component ownerComponent, String message, ProcessingCallback callback) throws Throwable {
		long s = System.currentTimeMillis();
		doProcessingDialog(title, ownerComponent, message, callback, false);
		long e = System.currentTimeMillis();
		if (cat.isDebugEnabled()) {
			cat.debug("Processing of " + message + " took " + (e - s) + " millis.");
		}
	}

	public static ProcessingDialog getLastProcessingDialogStarted() {
		return LisaGuiPanel.lastProcessDialogStarted;
	}

	public static void doProcessingDialog(String title, Component ownerComponent, String message, ProcessingCallback callback, boolean canCancel) throws Throwable {
		if (ProcessingDialog.getIcon() == null) {
			ProcessingDialog.setIcon(new ProcessingIcon());
		}
		ProcessingDialog dlg = makeProcessingDialog(ownerComponent, title, message, canCancel);
		// Becomes null when this call is nested inside an active dialog.
		lastProcessDialogStarted = dlg;
		if (dlg != null) {
			try {
				dlg.doTask(callback, null);
			} finally {
				// The active dialog is cleared before the flush, so messages raised while flushing
				// are shown directly instead of being added to the list being iterated.
				endProcessingDlg();
				displayMsgs();
			}
		} else {
			// Nested case: the callback runs on the caller's thread with a null argument. Messages
			// it raises still wait for the outer dialog to finish.
			callback.doCallback(null);
		}
	}

	public static synchronized void errorMsg(Component fromComp, String title, String msg) {
		errorMsg(fromComp, title, msg, null);
	}

	public static synchronized void errorMsgFile(Component fromComp, String title, String msg, Throwable tw) {
		// Only the first matching marker adds a localized prefix; otherwise the message passes
		// through unchanged.
		if (msg.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.3", new String[0])) > -1) {
			msg = ModuleLegacy.resources.get("editor.tced.noFileMsg", new String[0]) + " " + msg;
		} else if (msg.indexOf(ModuleCore.resources.get("autogen.gui.LisaGuiPanel.str.4", new String[0])) > -1) {
			msg = ModuleLegacy.resources.get("editor.tced.noFilePermMsg", new String[0]) + " " + msg;
		}

		errorMsg(fromComp, title, msg, tw);
	}

	public static synchronized void errorMsg(Component fromComp, String title, String msg, Throwable tw) {
		showMessage(fromComp, title, msg, UserMessage.ERROR_MSG, tw);
	}

	private static void showMessage(Component fromComp, String title, String msg, int type, Throwable tw) {
		// An out-of-memory cause replaces the message with a generic one and drops the throwable.
		// An InformativeException is logged, and its own message is shown without the throwable.
		if (tw != null && LisaException.isOutOfMemoryCause(tw)) {
			msg = ModuleLegacy.resources.get("gui.outofmem.err", new String[0]);
			tw = null;
		}
		else if (tw != null && tw instanceof InformativeException) {
			cat.error(tw.getMessage(), tw);
            msg = tw.getMessage();
            tw = null;
        }
		UserMessage um = new UserMessage(fromComp, type, title, msg, tw);
		ProcessingDialog pdlg = getProcessingDlg();
		// Held until doProcessingDialog finishes, then shown by displayMsgs.
		if (pdlg != null) {
			addUserMessage(um);
		} else {
			um.show();
		}
	}

	public static synchronized void warningMsg(Component fromComp, String title, String msg) {
		showMessage(fromComp, title, msg, UserMessage.WARNING_MSG, null);
	}

	public static void infoMsg(Component fromComp, String title, String msg) {
		baseMsg(fromComp, title, msg, UserMessage.INFO_MSG);
	}

	public static void plainMsg(Component fromComp, String title, String msg) {
		baseMsg(fromComp, title, msg, UserMessage.PLAIN_MESSAGE);
	}

	private static void baseMsg(Component fromComp, String title, String msg, int messgateType) {
		UserMessage um = new UserMessage(fromComp, messgateType, title, msg, null);
		// Checks and queues under the class lock used by the synchronized static methods, but
		// shows the message outside it, so a blocking dialog does not hold the lock.
		synchronized (LisaGuiPanel.class) {
			ProcessingDialog pdlg = getProcessingDlg();
			if (pdlg != null) {
				addUserMessage(um);
				return;
			}
		}
		um.show();
	}

	public static void infoQuestion(Component fromComp, String title, String msg, Runnable yes, Runnable no) {
		// The yes and no runnables go with the message, so a deferred question still runs them
		// once it is finally shown.
		UserMessage um = new UserMessage(fromComp, title, msg, yes, no);
		synchronized (LisaGuiPanel.class) {
			ProcessingDialog pdlg = getProcessingDlg();
			if (pdlg != null) {
				addUserMessage(um);
				return;
			}
		}
		um.show();
	}

	/**
	 * Only YES returns true; NO or closing the dialog returns false.
	 */
	public static boolean askYesNo(Component fromComp, String title, String question) {
		return JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static boolean askYesNoError(Component fromComp, String title, String question) {
		return JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns the raw JOptionPane option, including CLOSED_OPTION when the window is closed.
	 */
	public static int askYesNoClose(Component fromComp, String title, String question) {
		return JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(fromComp), question, title,
				JOptionPane.YES_NO_CANCEL_OPTION);
	}

	public static String getTextField(Component fromComp, String title, String prompt) {
		return getTextField(fromComp, title, prompt, null);
	}

	public static String getTextField(Component fromComp, String title, String prompt, String def) {
		// Returns null when the user cancels, and def is the initial text.
		String s = (String) JOptionPane.showInputDialog(SwingMisc.getOwnerWindow(fromComp), prompt,
				title, JOptionPane.QUESTION_MESSAGE, null, null, def);
		return s;
	}

	public static void doFirstTimeHelpMsgDlg(final Component owner, final String prefKey, final String title, final String msg) {
		Boolean doit = (Boolean) LisaPrefs.getPersistentPref(prefKey);
		// An unset preference counts as "show".
		if (doit == null) {
			doit = Boolean.TRUE;
		}
		if (doit.booleanValue() == false) {
			return;
		}
		// The dialog is built and shown through OnceShowingCallback rather than at once. Ticking
		// the box stores FALSE under prefKey, which suppresses it on later calls.
		OnceShowingCallback.addOnceShowingCallback(owner, new GenericEventSink.Listener() {
			@Override
			public void eventReceipt(Object event) {
				JCheckBox never = new JCheckBox(ModuleLegacy.resources.get("gui.lguip.donotshowagain", new String[0]));
				JPanel p = new JPanel(new BorderLayout());
				JLabel t = new JLabel(msg);
				p.add(t, BorderLayout.NORTH);
				p.add(never, BorderLayout.SOUTH);
				JOptionPane.showMessageDialog(owner, p, title, JOptionPane.INFORMATION_MESSAGE);
				if (never.isSelected()) {
					LisaPrefs.setPersistentPref(prefKey, Boolean.FALSE);
				}
			}
		});
	}

	public static boolean doFirstTimeAskYesNo(Component owner, String prefKey, String title, String question,
			boolean defaultResult) {
		Boolean doit = (Boolean) LisaPrefs.getPersistentPref(prefKey);
		// Once suppressed, the question is skipped and defaultResult is returned, not the answer
		// the user last gave.
		if (doit != null && doit.booleanValue() == false) {
			return defaultResult;
		}
		JCheckBox never = new JCheckBox(ModuleLegacy.resources.get("gui.lguip.donotshowagain", new String[0]));
		JPanel p = new JPanel(new BorderLayout());
		JLabel t = new JLabel(question);
		p.add(t, BorderLayout.NORTH);
		p.add(never, BorderLayout.SOUTH);
		boolean result = JOptionPane.showConfirmDialog(SwingMisc.getOwnerWindow(owner), p, title,
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
		if (never.isSelected()) {
			LisaPrefs.setPersistentPref(prefKey, Boolean.FALSE);
		}
		return result;
	}

	public static boolean makeSimpleDialog(Component owner, String title, Component left, Component center, Component right, boolean twoButtons) {
		JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(title);
		GridPanel gp = new GridPanel();
		// Null slots become empty labels so the grid row always has three cells.
		gp.add((left == null ? new JLabel() : left), (center == null ? new JLabel() : center), (right == null ? new JLabel() : right));

		OkCancelPanel okc = new OkCancelPanel();
		// Single-button mode hides Cancel and relabels OK.
		if (!twoButtons) {
			okc.getCancel().setVisible(false);
			okc.getOk().setText(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9", new String[0]));
		}
		okc.setActOnDialog(dlg);
		JPanel whole = new JPanel(new BorderLayout());
		whole.add(gp.getPanel(), BorderLayout.CENTER);
		whole.add(okc, BorderLayout.SOUTH);
		dlg.setContentPane(whole);
		SwingMisc.showDialogBox(dlg, true);
		// True unless the dialog reports cancel.
		return !okc.isCanceled();
	}

	public static boolean makeSimpleDialog(Component owner, String title, Component left, Component center, Component right, boolean twoButtons,
			Dimension size) {
		JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(title);
		JPanel whole = new JPanel(new BorderLayout());
		// Unlike the other overload, null parts are simply left out of the border layout, and size
		// is passed on to showDialogBox.
		if (left != null) {
			whole.add(left, BorderLayout.WEST);
		}
		if (center != null) {
			whole.add(center, BorderLayout.CENTER);
		}
		if (right != null) {
			whole.add(right, BorderLayout.EAST);
		}
		OkCancelPanel okc = new OkCancelPanel();
		if (!twoButtons) {
			okc.getCancel().setVisible(false);
			okc.getOk().setText(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9", new String[0]));
		}
		okc.setActOnDialog(dlg);
		whole.add(okc, BorderLayout.SOUTH);
		dlg.setContentPane(whole);
		SwingMisc.showDialogBox(SwingMisc.getOwnerWindow(owner), dlg, true, size);
		return !okc.isCanceled();
	}

	/**
	 * Checks whether the edited file was modified on disk and, if its modification time differs from the last known
	 * one by more than a second, asks the editor to reload it.
	 *
	 * @return whether the editor was reloaded
	 */
	public boolean detectFileModification() {
		String fileName = getFileName();
		if (fileName == null) {
			return false;
		}
		long currentModified = new File(fileName).lastModified();
		boolean reloaded = false;

		// Example: with lastModifiedTime 10000, a file time of 10500 differs by 500 and is
		// ignored; 12000 differs by 2000 and triggers reloadEditor.
		if (!this.isDetectProcessing && Math.abs(currentModified - this.lastModifiedTime) > 1000) {
			this.isDetectProcessing = true;
			reloaded = reloadEditor();
			if (!reloaded) {
				// A failed reload records the new time, so the same change is not offered again.
				// After a successful reload, this method leaves lastModifiedTime unchanged.
				this.lastModifiedTime = currentModified;
				// Cleared on a later event-queue turn rather than at once, so calls made before
				// queued events run are still skipped.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						LisaGuiPanel.this.isDetectProcessing = false;
					}
				});

			} else {
				final LisaGuiPanel me = this;
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						me.revalidate();
						me.repaint();
						// if the reload is successful, then it will also reset the isDetectProcessing to false
						LisaGuiPanel.this.isDetectProcessing = false;
					}
				});

			}
		}

		return reloaded;
	}

	/**
	 * Reports whether the reload was successful. The actual editor update belongs in subclass implementations.
	 *
	 * @return whether the editor was reloaded
	 */
	public boolean reloadEditor() {
		// Default reports success without changing anything.
		return true;
	}

	protected void addComponentsMouseListener() {
		this.addMouseListener(new LisaGuiPanelMouseListener(this));
		addComponentsMouseListener(this);
	}

	/**
	 * Walks the component tree depth-first and gives each descendant its own listener. Calling it
	 * again adds a second listener to every component.
	 */
	public void addComponentsMouseListener(Container comp) {
		Component[] components = comp.getComponents();
		for (Component component : components) {
			component.addMouseListener(new LisaGuiPanelMouseListener(this));
			if (component instanceof Container) {
				Component[] child = ((Container) component).getComponents();
				if (child != null && child.length > 0) {
					addComponentsMouseListener((Container) component);
				}
			}
		}
	}

	protected void setLastModified(String fileName) {
		if (fileName != null) {
			try {
				this.lastModifiedTime = new File(fileName).lastModified();
			} catch (Exception e) {
				cat.info("Unable to set lastmodified time for current file", e);
			}
		} else {
			// With no file name, the current clock time is recorded instead of a file timestamp.
			this.lastModifiedTime = System.currentTimeMillis();
		}
	}

}
