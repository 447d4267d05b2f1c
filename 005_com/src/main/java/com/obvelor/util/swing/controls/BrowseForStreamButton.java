/*
 * Fills an edit box (a JTextField, JComboBox or PrefillComboPanel) with a path chosen from the
 * file system, a directory, the classpath or a typed URL, and offers the same dialogs as static
 * helpers. An instance shows either a plain Browse button or a combo of source types. Picking a
 * combo entry runs the matching dialog through doPopup, after which the combo returns to index 0.
 * The static dialogs read and write a last-used path per type (1 file, 2 classpath, 3 URL) in the
 * session-state object from Dependencies, so each dialog starts where the previous one of its kind
 * ended. File dialogs use either the AWT FileDialog or JFileChooser, chosen by a system property.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Dependencies;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillComboPanel;
import com.obvelor.util.swing.UserMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowseForStreamButton {
	protected static Log cat = LogFactory.getLog("com.obvelor.util.swing.controls.BrowseForStreamButton");

	/**
	 * Combo entry inserted at index 1 when the constructor's includeDirBrowser is true; doPopup
	 * routes it to dir().
	 */
	public static final String DIRECTORY_TYPE = "Directory";

	private JComboBox browseCombo;
	private JButton browseButton;
	/**
	 * Per-instance fallback start path, separate from the session-state paths; set by
	 * handlePopupSelect and used when the edit box is empty or names a path that does not exist.
	 */
	private String lastPath;
	private SimpleFileFilter fileFilter;
	private boolean open;
	private Component editBox;
	/**
	 * Shared default filter, created lazily by getXMLFileFilter.
	 */
	private static SimpleFileFilter defFileFilter;
	private boolean returnURL = false;
	private boolean doClasspath = true;
	private boolean doURL = true;
	private static final String LISA_UI_USE_NATIVE_FILE_DIALOG = "lisa.ui.useNativeFileDialog";
	/** whether the native file dialog is used when the property lisa.ui.useNativeFileDialog is not set ("true" or "false") */
	public static String DEFAULT_USE_NATIVE_FILE_DIALOG = "false";
	/**
	 * Applied to the combo only inside getComponent, so setIcons must be called before
	 * getComponent to take effect.
	 */
	BrowseComboCellRenderer cellRenderer;

	public void setReturnURL(boolean returnURL) {
		this.returnURL = returnURL;
	}

	/**
	 * The item list depends only on the pair doClasspath/doURL, using the same four-way table as
	 * setDoURL, so the final list does not depend on call order. Replacing the model also drops
	 * any Directory entry the constructor inserted.
	 */
	public void setDoClasspath(boolean doClasspath) {
		this.doClasspath = doClasspath;

		String[] list;

		if (!doClasspath && !doURL) {
			list = StreamHelp.TYPE_LIST_BF;
		} else if (!doClasspath && doURL) {
			list = StreamHelp.TYPE_LIST_BFC;
		} else if (doClasspath && !doURL) {
			list = StreamHelp.TYPE_LIST_BFU;
		} else {
			list = StreamHelp.TYPE_LIST;
		}

		browseCombo.setModel(new DefaultComboBoxModel<>(list));
	}

	public void setDoURL(boolean doURL) {
		this.doURL = doURL;

		String[] list;

		if (!doClasspath && !doURL) {
			list = StreamHelp.TYPE_LIST_BF;
		} else if (!doClasspath && doURL) {
			list = StreamHelp.TYPE_LIST_BFC;
		} else if (doClasspath && !doURL) {
			list = StreamHelp.TYPE_LIST_BFU;
		} else {
			list = StreamHelp.TYPE_LIST;
		}

		browseCombo.setModel(new DefaultComboBoxModel<>(list));
	}

	/**
	 * @param type       0 or 1 for the file system, 2 for the classpath, 3 for a URL
	 * @param open       true to open a file, false to save a file
	 * @param title      the title of the dialog
	 * @param cur        the "current" selection if any
	 * @param fileFilter a SimpleFileFilter used for file and save operations
	 * @param closeTo    a Component that owns the dialog
	 * @return abstracted path to selected file stream or null on cancel
	 */
	public static String doBrowserDialog(int type, boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo) {
		// Passes no default save file name.
		return doBrowserDialog(type, open, title, cur, fileFilter, closeTo, null);
	}

	/**
	 * @param type       0 or 1 for the file system, 2 for the classpath, 3 for a URL
	 * @param open       true to open a file, false to save a file
	 * @param title      the title of the dialog
	 * @param cur        the "current" selection if any
	 * @param fileFilter a SimpleFileFilter used for file and save operations
	 * @param closeTo    a Component that owns the dialog
	 * @return abstracted path to selected file stream or null on cancel
	 */
	public static String doBrowserDialog(int type, boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo, String defaultSaveFileName) {
		// Save is accepted only for type 1; a save request with type 0, 2 or 3 is logged and
		// returns null.
		if (!open && type != 1) {
			cat.error("We don't support save browsing for classpath or URL.");
			return null;
		}
		switch (type) {
		case 0:
		case 1:
			return browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName);
		case 2:
			return browseClasspath(title, cur, closeTo);
		case 3:
			return browseForURL(title, cur, closeTo);
		}
		// Any type outside 0 to 3 returns null.
		return null;
	}

	/**
	 * choose a file for open or save
	 * 
	 * @param open
	 * @param title
	 * @param fileFilter
	 * @param closeTo
	 * @return chosen file
	 */
	public static String browseFilesystem(boolean open, String title, SimpleFileFilter fileFilter, Component closeTo,
			String defaultSaveFileName) {
		// These overloads all fill in missing arguments as null or false and end in the
		// multi-select variant.
		return browseFilesystem(open, title, null, fileFilter, closeTo, defaultSaveFileName);
	}

	/**
	 * choose a file for open or save
	 * 
	 * @param open
	 * @param title
	 * @param fileFilter
	 * @param closeTo
	 * @return chosen file
	 */
	public static String browseFilesystem(boolean open, String title, SimpleFileFilter fileFilter, Component closeTo) {
		return browseFilesystem(open, title, null, fileFilter, closeTo, null);
	}

	/**
	 * choose a file for open or save
	 * 
	 * @param open
	 * @param title
	 * @param fileFilter
	 * @param closeTo
	 * @return chosen file
	 */
	public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo) {
		return browseFilesystem(open, title, cur, fileFilter, closeTo, null);
	}
	
	/**
	 * choose a file for open or save
	 * 
	 * @param open
	 * @param title
	 * @param fileFilter
	 * @param closeTo
	 * @return chosen file
	 */
	public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo, String defaultSaveFileName) {
		return browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName, false);
	}

	/**
	 * choose a file for open or save
	 * 
	 * @param open
	 * @param title
	 * @param fileFilter
	 * @param closeTo
	 * @return chosen file
	 */
	public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo, String defaultSaveFileName, boolean doUrl) {
		// Single-select call; a non-null result then holds exactly one path.
		String[] files = browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName, doUrl, false);
		return files == null ? null : files[0];
	}

	/**
	 * choose one file, or with multiSelect several, for open or save
	 * 
	 * @return the chosen files, null on cancel
	 */
	public static String[] browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
			Component closeTo, String defaultSaveFileName, boolean doUrl, boolean multiSelect) {
		File[] shownFiles = null;

		// A null filter becomes the shared default, so the later getDescription and
		// getPrimaryExtension calls always have a filter.
		if (fileFilter == null) {
			fileFilter = getXMLFileFilter();
		}

		assert (fileFilter != null);

		// The start directory is the stored file path, replaced by the preferred directory when
		// the stored path is not under it. For example, a stored path of /home/u/x with a
		// preferred directory of /work gives /work, while a stored /work/a is kept.
		if (StrUtil.isEmpty(cur)) {
			cur = getLastPath(1);

			if ((Dependencies.getSessionStateObj() != null) && (Dependencies.getPreferredDirKey() != null)) {
				String prefDir = (String) Dependencies.getSessionStateObj()
						.getObjectFromState(Dependencies.getPreferredDirKey());
				if ((prefDir != null) && ((cur == null) || !cur.startsWith(prefDir))) {
					cur = prefDir;
				}
			}
		}

		if (StrUtil.isEmpty(title)) {
			title = open ? "Open" : "Save";
		}

		// Boolean.valueOf gives true only for "true" in any letter case, so any other value, or
		// the default "false", selects JFileChooser.
		if (Boolean.valueOf(Environment.getProperty(LISA_UI_USE_NATIVE_FILE_DIALOG, DEFAULT_USE_NATIVE_FILE_DIALOG))) {
			Window window = SwingUtilities.getWindowAncestor(closeTo);
			FileDialog chooser;
			// FileDialog needs a Frame or Dialog owner; any other ancestor is cast to Dialog.
			if (window instanceof Frame) {
				chooser = new FileDialog((Frame) window);
			} else {
				chooser = new FileDialog((Dialog) window);
			}
			chooser.setDirectory(cur);
			// The filter is installed only when it has a description, in both dialog kinds.
			if (fileFilter.getDescription() != null) {
				chooser.setFilenameFilter(buildFilter(fileFilter));
			}
			chooser.setLocationRelativeTo(closeTo);
			chooser.setModal(true);
			chooser.setResizable(true);
			chooser.setMode(open ? FileDialog.LOAD : FileDialog.SAVE);
			chooser.setMultipleMode(multiSelect);
			// The native dialog prefills the name only when saving, while the JFileChooser branch
			// prefills it for open as well.
			if (!open && defaultSaveFileName != null) {
				chooser.setFile(defaultSaveFileName);
			}
			chooser.setTitle(title);
			chooser.setVisible(true);
			String s = chooser.getFile();
			String d = chooser.getDirectory();
			// A cancelled FileDialog reports a null file or directory.
			if ((s == null) || (d == null)) {
				return null;
			}
			// In single mode the path is rebuilt from the directory and file name the dialog
			// reports.
			shownFiles = multiSelect ? chooser.getFiles() : new File[] { new File(d, s) };
		} else {
			JFileChooser chooser = new JFileChooser(cur);
			if (null != defaultSaveFileName) {
				chooser.setSelectedFile(new File(defaultSaveFileName));
			}
			chooser.setDialogTitle(title);
			chooser.setMultiSelectionEnabled(multiSelect);
			if (open) {
				chooser.setApproveButtonText("Open");
			} else {
				chooser.setApproveButtonText("Save");
			}
			if (fileFilter.getDescription() != null) {
				chooser.addChoosableFileFilter(fileFilter);
			}

			int option = 0;
			if (open) {
				option = chooser.showOpenDialog(closeTo);
			} else {
				option = chooser.showSaveDialog(closeTo);
			}

			// Cancel and error both return null without touching the stored last path.
			if (option != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			shownFiles = multiSelect ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };
		}

		// Each file goes through chosenPath; one failure, such as a missing file or a declined
		// overwrite, discards the whole selection.
		String[] result = new String[shownFiles.length];
		for (int i = 0; i < shownFiles.length; i++) {
			result[i] = chosenPath(shownFiles[i], open, title, fileFilter, closeTo, doUrl);
			if (result[i] == null) {
				return null;
			}
		}
		return result;
	}

	/**
	 * Normalises one chosen file: it adds the save extension, checks existence or confirms an
	 * overwrite, stores the last path and optionally converts the result to a URL. It returns null
	 * on any refusal or IOException.
	 */
	private static String chosenPath(File shownFile, boolean open, String title, SimpleFileFilter fileFilter,
			Component closeTo, boolean doUrl) {
		try {
			// getCanonicalPath can throw IOException, which the catch below turns into null.
			String newF = shownFile.getCanonicalPath();
			if (cat.isDebugEnabled()) {
				cat.debug("Lastpath is " + getLastPath(1));
			}
			if (StrUtil.isEmpty(newF)) {
				return null;
			}

			// Example: when saving with primary extension "xml", "report" becomes "report.xml",
			// while "report.xml" stays unchanged. Opening never changes the name.
			String saveExtn = fileFilter.getPrimaryExtension();
			// if the user is saving a file without the relevant extension, add the extension
			if (!open && !StrUtil.isEmpty(saveExtn)) {
				saveExtn = "." + saveExtn;
				if (!newF.endsWith(saveExtn)) {
					newF += saveExtn;
				}
			}
			boolean exists = StreamHelp.checkFileStreamExists(newF);

			// When opening a path that is not found, it retries relative to the stored directory,
			// for example "a.xml" with last path /data gives /data/a.xml. The error names the path
			// as first computed.
			if (open && !exists) {
				// user might have used a relative path, check path relative to lastPath
				String checkThis = newF;
				if (!new File(newF).isAbsolute() && (getLastPath(1) != null)) {
					checkThis = getLastPath(1) + "/" + newF;
				}

				exists = StreamHelp.checkFileStreamExists(checkThis);
				if (!exists) {
					JOptionPane.showMessageDialog(closeTo, StrUtil.get("odd.notexist.error.arg1", new Object[] { newF }),
							title, JOptionPane.ERROR_MESSAGE);
					return null;
				}
				newF = checkThis;
			} else if ((!open) && exists) {
				int resp = JOptionPane.showConfirmDialog(closeTo, StrUtil.get("odd.overwrite.ask"), title,
						JOptionPane.YES_NO_OPTION);
				if (resp != JOptionPane.YES_OPTION) {
					return null;
				}
			}

			// if this is a save and the new file didn't specify the full path,
			// add the last path.
			if ((!open && !exists) && (!(new File(newF)).isAbsolute()) && (getLastPath(1) != null)) {
				newF = getLastPath(1) + "/" + newF;
			}

			// For type 1 setLastPath stores the containing directory, not the file.
			setLastPath(1, newF);
			if (!doUrl) {
				return newF;
			}
			// Example: /tmp/a.xml becomes file:/tmp/a.xml through File.toURI.
			return new File(newF).toURI().toURL().toString();
		} catch (IOException ioe) {
			cat.error("Could not read file name.", ioe);
			return null;
		}
	}

	/**
	 * given a Component return the window which contains the component.
	 * 
	 * @param parentComponent the Component for which to locate a graphical window
	 *                        to hang off
	 * @return the window that will host this component
	 * @throws java.awt.HeadlessException if headless mode
	 */
	public static Window getWindowForComponent(Component parentComponent) throws HeadlessException {
		// Walks up the parent chain to the first Frame or Dialog. A null component, or a chain
		// with no such window, ends at JOptionPane's root frame.
		if (parentComponent == null) {
			return JOptionPane.getRootFrame();
		}
		if ((parentComponent instanceof Frame) || (parentComponent instanceof Dialog)) {
			return (Window) parentComponent;
		}
		return getWindowForComponent(parentComponent.getParent());
	}

	/**
	 * Adapts a SimpleFileFilter to the FilenameFilter that FileDialog needs by rebuilding the File
	 * from directory and name.
	 */
	public static FilenameFilter buildFilter(final SimpleFileFilter fileFilter) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return fileFilter.accept(new File(dir, name));
			}
		};
	}

	/**
	 * Opens the classpath tree at the given entry, or else at the last stored classpath entry, and
	 * stores the chosen qualified name for next time.
	 */
	public static String browseClasspath(String title, String cur, Component closeTo) {

		ClasspathDlg dlg = ClasspathDlg.makeClasspathDlg(closeTo, ClasspathFilter.getNoFilter());
		dlg.setTitle(title);

		if (StrUtil.isEmpty(cur)) {
			cur = getLastPath(2);
		}
		if (!StrUtil.isEmpty(cur)) {
			dlg.getClasspathTree().setCurrentEntry(cur);
		}

		ClassReference pe = dlg.getClassReferenceFromUser();

		if (pe == null) {
			return null;
		}

		String s = pe.getQualifiedName();
		setLastPath(2, s);

		return s;
	}

	public static String browseForURL(String title, String cur, Component closeTo) {

		if (title == null) {
			title = "";
		}

		if (StrUtil.isEmpty(cur)) {
			String lp = getLastPath(3);
			// A stored value is offered only if it contains "://", so plain file paths are not
			// prefilled.
			if (!StrUtil.isEmpty(lp) && lp.indexOf("://") > -1) {
				cur = lp;
			}
		}

		String s = (String) JOptionPane.showInputDialog(closeTo, "URL: ", title, JOptionPane.QUESTION_MESSAGE, null,
				null, cur);

		// Cancel gives null; an empty entry is returned as "" and is not stored, because
		// setLastPath ignores empty values.
		if (s == null) {
			return null;
		}

		setLastPath(3, s);

		return s;
	}

	/**
	 * browseForFileOrDirectory
	 * 
	 * @param title
	 * @param cur     the initial path, if any
	 * @param closeTo
	 * @return the chosen file or directory, or null on cancel
	 */
	public static File browseForFileOrDirectory(String title, String cur, Component closeTo) {
		// Both public helpers differ only in the JFileChooser selection mode they pass.
		return browseForDir(title, cur, closeTo, JFileChooser.FILES_AND_DIRECTORIES);
	}

	/**
	 * browseForDirectory
	 * 
	 * @param title
	 * @param cur
	 * @param closeTo
	 * @return the chosen directory, or null on cancel
	 */
	public static File browseForDirectory(String title, String cur, Component closeTo) {
		return browseForDir(title, cur, closeTo, JFileChooser.DIRECTORIES_ONLY);
	}

	/**
	 * browseForDir
	 * 
	 * @param title
	 * @param cur
	 * @param closeTo
	 * @param fileSelectionMode one of JFileChooser.FILES_AND_DIRECTORIES,
	 *                          JFileChooser.FILES_ONLY,
	 *                          JFileChooser.DIRECTORIES_ONLY
	 * @return the chosen file, or null on cancel
	 */
	private static File browseForDir(String title, String cur, Component closeTo, int fileSelectionMode) {
		if (Boolean.valueOf(Environment.getProperty(LISA_UI_USE_NATIVE_FILE_DIALOG, DEFAULT_USE_NATIVE_FILE_DIALOG))) {
			// This property makes the AWT dialog pick directories on macOS and is switched back
			// off after the modal dialog closes. On this path fileSelectionMode is ignored and cur
			// is passed as the file name, not the directory.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			Window window = SwingUtilities.getWindowAncestor(closeTo);
			FileDialog chooser;
			if (window instanceof Frame) {
				chooser = new FileDialog((Frame) window);
			} else {
				chooser = new FileDialog((Dialog) window);
			}
			chooser.setLocationRelativeTo(closeTo);
			chooser.setModal(true);
			chooser.setResizable(true);
			chooser.setMode(FileDialog.LOAD);
			chooser.setFile(cur);
			chooser.setTitle(title);
			chooser.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			String s2 = chooser.getFile();
			String d = chooser.getDirectory();
			if ((s2 == null) || (d == null)) {
				return null;
			}
			return new File(d, s2); // returns a Directory rather than file
		} else {
			JFileChooser chooser = new JFileChooser();

			// Unlike browseFilesystem, the stored last path is not consulted: an empty cur falls
			// back to the preferred directory, then to ".".
			String curDir = cur;
			if (StrUtil.isEmpty(cur)) {
				if ((Dependencies.getSessionStateObj() != null) && (Dependencies.getPreferredDirKey() != null)) {
					curDir = (String) Dependencies.getSessionStateObj()
							.getObjectFromState(Dependencies.getPreferredDirKey());
				}
				if (StrUtil.isEmpty(curDir)) {
					curDir = ".";
				}
			}
			chooser.setCurrentDirectory(new File(curDir));

			chooser.setDialogTitle(title);
			chooser.setFileSelectionMode(fileSelectionMode);

			if (chooser.showOpenDialog(closeTo) == JFileChooser.APPROVE_OPTION) {
				return chooser.getSelectedFile();
			}
		}

		return null;
	}

	public BrowseForStreamButton(boolean open, Component editBox) {
		this(open, null, editBox);
	}

	public BrowseForStreamButton(boolean open, SimpleFileFilter ff, Component editBox) {
		this(open, ff, editBox, false);
	}

	public BrowseForStreamButton(boolean open, SimpleFileFilter ff, Component editBox, boolean includeDirBrowser) {
		this(open, ff, editBox, includeDirBrowser, StreamHelp.TYPE_LIST);
	}

	/**
	 * All constructors end here; the shorter ones default to no filter, no directory entry and
	 * StreamHelp.TYPE_LIST.
	 */
	public BrowseForStreamButton(boolean open, SimpleFileFilter ff, Component editBox, boolean includeDirBrowser,
			String[] types) {
		fileFilter = ff;
		this.editBox = editBox;
		this.open = open;

		// setupCombo sizes the combo from its first item, so it runs before the Directory entry is
		// added at index 1.
		browseCombo = new JComboBox(types);
		setupCombo(browseCombo);
		if (includeDirBrowser) {
			browseCombo.insertItemAt(BrowseForStreamButton.DIRECTORY_TYPE, 1);
		}

		browseCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events act. The reset to index 0 in doPopup fires another SELECTED
				// event for item 0, which doPopup ignores.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (e.getItem() != null) {
						doPopup((String) e.getItem());
					}
				}
			}
		});

		browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fileSystem();
			}
		});

		// The default filter is applied after construction, so the listeners above never see a
		// null filter.
		if (fileFilter == null) {
			fileFilter = getXMLFileFilter();
		}
	}

	public Component getComponent() {
		// The plain button is returned only when both classpath and URL browsing are off.
		if (!doURL && !doClasspath) {
			return browseButton;
		} else {
			if (cellRenderer != null && browseCombo != null) {
				browseCombo.setRenderer(cellRenderer);
			}
			return browseCombo;
		}
	}

	public void setFileFilter(SimpleFileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	public void setIcons(ImageIcon file, ImageIcon cpath, ImageIcon url) {
		cellRenderer = new BrowseComboCellRenderer(file, cpath, url);
	}

	public void setIcons(ImageIcon file, ImageIcon cpath, ImageIcon url, ImageIcon dir) {
		cellRenderer = new BrowseComboCellRenderer(file, cpath, url, dir);
	}

	/**
	 * Item 0 does nothing. Resetting to index 0 afterwards lets the same entry be picked again,
	 * because JComboBox fires SELECTED only when the selection changes.
	 */
	private void doPopup(String item) {
		if (item.equals(StreamHelp.TYPE_LIST[0])) {
			return;
		}

		if (item.equals(BrowseForStreamButton.DIRECTORY_TYPE)) {
			dir();
		} else if (item.equals(StreamHelp.TYPE_LIST[1])) {
			fileSystem();
		} else if (item.equals(StreamHelp.TYPE_LIST[2])) {
			classPath();
		} else if (item.equals(StreamHelp.TYPE_LIST[3])) {
			url();
		}

		browseCombo.setSelectedIndex(0);
	}

	/**
	 * Starts at the edit-box text when it names an existing path, otherwise at lastPath. The
	 * chosen directory is written to the edit box but not stored in lastPath.
	 */
	public void dir() {
		String cur = "";
		File f;
		cur = getEditBoxText();
		if (StrUtil.isEmpty(cur)) {
			cur = lastPath;
		} else {
			f = new File(cur);
			if (!f.exists()) {
				cur = lastPath;
			}
		}
		f = browseForDirectory("", cur, editBox);
		if (f == null) {
			return;
		}
		setEditBoxText(f.getAbsolutePath());
	}

	private void fileSystem() {
		String cur = "";
		String newFile = "";

		cur = getEditBoxText();
		if (StrUtil.isEmpty(cur)) {
			cur = lastPath;
		} else {
			File f = new File(cur);
			if (!f.exists()) {
				cur = lastPath;
			}
		}

		try {
			Component to = editBox;
			// The enclosing window of the edit box owns the dialog, replacing the initial editBox
			// value.
			to = SwingUtilities.getAncestorOfClass(java.awt.Window.class, editBox);

			newFile = browseFilesystem(open, null, cur, fileFilter, to, null, returnURL);
			// newFile is null if nothing was selected
			if (newFile == null) {
				return;
			}
			handlePopupSelect(1, newFile);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(editBox, ex.toString(), "Error browsing", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Writes the chosen value to the edit box, then records it. With returnURL set for type 1, the
	 * URL is turned back into a canonical file path before storing, and a failed conversion keeps
	 * the URL string.
	 */
	private void handlePopupSelect(int type, String newFile) {
		setEditBoxText(newFile);
		lastPath = newFile;

		if (type == 1 && returnURL) {
			try {
				lastPath = new File(new URI(lastPath)).getCanonicalPath();
			} catch (IOException e) {
				;
			} catch (URISyntaxException e) {
				;
			}
		}
		setLastPath(type, lastPath);
	}

	private void classPath() {
		// The dialog opens at this instance's lastPath, not at the edit-box text.
		String s = browseClasspath(open ? "Open" : "Close", lastPath, browseCombo);
		if (s == null) {
			return;
		}

		handlePopupSelect(2, s);
	}

	/**
	 * It only shows an instruction message; the user types the URL into the edit box, and nothing
	 * is written or stored here.
	 */
	private void url() {
		UserMessage um = new UserMessage(browseCombo, UserMessage.INFO_MSG, "Browser",
				"Please use your web browser or other means to find the URL to the resource, then paste or type it here.",
				null);
		um.show();
	}

	/**
	 * Created on first call and shared by every instance that has no filter of its own.
	 */
	public static SimpleFileFilter getXMLFileFilter() {
		if (defFileFilter == null) {
			defFileFilter = new SimpleFileFilter(new String[] { "xml", "html", "properties" },
					"XML/HTML/Properties Documents");
		}

		return defFileFilter;
	}

	private String getEditBoxText() {
		if (editBox instanceof JTextField) {
			return ((JTextField) editBox).getText();
		}
		if (editBox instanceof JComboBox) {
			return (String) ((JComboBox) editBox).getSelectedItem();
		}
		if (editBox instanceof PrefillComboPanel) {
			PrefillCombo pfc = ((PrefillComboPanel) editBox).getPrefillCombo();
			return pfc.getText();
		}
		// For any other component type, callers treat "unknown!" as a path. It usually does not
		// exist as a file, so they fall back to lastPath.
		return "unknown!";
	}

	/**
	 * Component types other than the three listed are silently ignored.
	 */
	protected void setEditBoxText(String s) {
		if (editBox instanceof JTextField) {
			((JTextField) editBox).setText(s);
		} else if (editBox instanceof JComboBox) {
			((JComboBox) editBox).setSelectedItem(s);
		} else if (editBox instanceof PrefillComboPanel) {
			PrefillCombo pfc = ((PrefillComboPanel) editBox).getPrefillCombo();
			pfc.setText(s);
		}
	}

	/**
	 * Returns "" when the session object or file-path key is missing; otherwise it returns the
	 * stored value, which may be null if nothing was stored. The file-path key is checked even
	 * when reading the classpath or URL keys.
	 */
	public static String getLastPath(int type) {
		String lastPath = "";
		String key = getRightKey(type);
		if ((Dependencies.getSessionStateObj() != null) && (Dependencies.getLastPathKey() != null)) {
			lastPath = (String) Dependencies.getSessionStateObj().getObjectFromState(key);
		}
		return lastPath;
	}

	/**
	 * Empty values are ignored. For type 1 a non-directory is reduced to its parent, for example
	 * /data/a.xml is stored as /data; this also applies to paths that do not exist.
	 */
	public static void setLastPath(int type, String lastPath) {
		String key = getRightKey(type);
		if (!StrUtil.isEmpty(lastPath) && (Dependencies.getSessionStateObj() != null)
				&& (Dependencies.getLastPathKey() != null)) {
			if (type == 1) {// just a dir, not a file
				File f = new File(lastPath);
				if (!f.isDirectory()) {
					lastPath = f.getParent();
				}
			}
			Dependencies.getSessionStateObj().putObjectInState(key, lastPath);
		}
	}

	/**
	 * Every type other than 1 and 3, including 0, maps to the classpath key.
	 */
	private static String getRightKey(int type) {
		if (type == 1) {
			return Dependencies.getLastPathKey();
		} else if (type == 3) {
			return Dependencies.getLastURLKey();
		} else {
			return Dependencies.getLastCPKey(); // classpath
		}
	}

	/**
	 * Demo: a modal dialog with a text field and an open-mode browse control; its OK button does
	 * nothing.
	 */
	public static void main(String[] args) {
		JDialog dlg = new JDialog();
		JPanel p = new JPanel(new GridBagLayout());

		JTextField tf = new ITKOTextField(20);
		BrowseForStreamButton but = new BrowseForStreamButton(true, tf);
		GridBagHelper.addRow2GB(p, new JLabel("File:"), tf, but.getComponent());

		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				;
			}
		});
		bottom.add(ok);

		JPanel all = new JPanel(new BorderLayout());
		all.add(p, BorderLayout.CENTER);
		all.add(bottom, BorderLayout.SOUTH);
		dlg.setContentPane(all);
		dlg.setModal(true);
		dlg.pack();
		dlg.show();
	}

// these two methods size the combo to its first item and widen its popup to fit the items

	private static void setupCombo(JComboBox combo) {
		// A throwaway combo holding only the first item supplies the preferred width, so the
		// visible control is only as wide as that item.
		JComboBox temp = new JComboBox();
		temp.addItem(combo.getItemAt(0));

		Dimension pref = temp.getPreferredSize();

		combo.setMinimumSize(new Dimension(pref.width, temp.getMinimumSize().height));
		combo.setPreferredSize(pref);

		setupCombo0(combo);
	}

	private static void setupCombo0(JComboBox comboBox) {
		comboBox.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				JComboBox box = (JComboBox) e.getSource();
				// The UI's first accessible child is the popup in the usual Swing look-and-feels;
				// any other result leaves the popup unchanged.
				Object comp = box.getUI().getAccessibleChild(box, 0);
				if (!(comp instanceof JPopupMenu)) {
					return;
				}
				// The popup's first child is resized to the UI's preferred width, which fits the
				// widest item, but never narrower than the box. Example: a box 40 wide with items
				// needing 120 gives 120; items needing 30 keep 40.
				JComponent scrollPane = (JComponent) ((JPopupMenu) comp).getComponent(0);
				Dimension size = new Dimension();
				size.width = box.getUI().getPreferredSize(box).width;
				size.height = scrollPane.getPreferredSize().height;
				if (size.width < box.getSize().width) {
					size.width = box.getSize().width;
				}
				scrollPane.setPreferredSize(size);
				scrollPane.setSize(size);
				scrollPane.setMaximumSize(size);
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

	}
}
