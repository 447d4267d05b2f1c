/*
 * Swing editor for a file-reading test step, with a form for the file location, charset, property
 * key, binary and cache flags, and the step to run on failure. display builds the form on first
 * use, fills it from the controller's attributes and selects the step's on-error target; save
 * writes the form back. The try-it button loads the file in a processing dialog, shows the result,
 * and can store it in the test state under the property key. An icon beside the cache checkbox
 * shows the outcome of the last load and resets when the file text no longer matches the name that
 * was loaded.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileNodeEditor extends CustomEditor implements NodeDropdownCallback {

	
	@NonNls
  public static final String	CLASS	= "com.obvelor.lisa.editor.FileNodeEditor";

	private static final long serialVersionUID = 1L;
	
	protected static Log cat = LogFactory.getLog(CLASS);
	
	/**
	 * Set by setup from the controller's test node, and used for every attribute read and write,
	 * the loaded result and the test case info.
	 */
	protected transient AbstractFileNodeController<FileNode>	ni;
	
	protected JTextField	fileTF;
	protected JTextField	propKeyTF;
	protected CharsetComboBox charset;
	/**
	 * When false, the charset row is left out of the form and display and save neither read nor
	 * write the charset attribute.
	 */
	private boolean useCharset = true;
	protected JCheckBox		binary;
	
	protected JLabel cacheLabel;
	protected JCheckBox		cache;
	
	protected ViewResultMasterPanel	rv;
	private NodeListDropdown	onFail;
	
	/**
	 * File name after state substitution, captured by tryLoad; fireChange compares the current
	 * parsed name against it.
	 */
	private String loadedFileName;
	/**
	 * Last icon passed to setIcon, shown again when the file text returns to the loaded name.
	 */
	private ImageIcon loadedFileIcon;
	private ImageIcon emptyIcon = ModuleLegacy.resources.getIcon("icon.recorder.proxinit");
	private ImageIcon warnIcon = ModuleLegacy.resources.getIcon("qsp.warning.icon");
	private String tooltip = ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache.icon.tooltip");

	public FileNodeEditor() {
	
	}
	/**
	 * FileNode can read text and binary.
	 * @param useCharset pass true to show the charset combo box, else false
	 */
	public FileNodeEditor(boolean useCharset) {
		this.useCharset = useCharset;
	}
	

	private void setup() {
		ni = (AbstractFileNodeController<FileNode>)getController().getTestNode();
		fileTF = new ITKOTextField(30);
		GridBagHelper.setCenterComponentBoundaries(fileTF, 30, 50);
		propKeyTF = new JTextField(20);
		charset = new CharsetComboBox();
		JButton autodetectButton = ButtonManager.makePlainTextButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.13"));
		
		// Uses the parsed name, so state references in the text are resolved before detection.
		autodetectButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				String fn = getParsedFileName();
				charset.tryDetect(fn);
			}
		});
		
		binary = new JCheckBox(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.0"));
		binary.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				charset.setEnabled(!binary.isSelected());
			}
		});
		
		cacheLabel = new JLabel();
		// right-justify the icon in the label, so it appears as
		// part of the checkbox next to it
		cacheLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// setIcon dereferences cacheLabel, so this call must come after the label is created.
		setIcon(emptyIcon);
				
		cache = new JCheckBox(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache"));
		// The tooltip is filled with the cache size and duration limits and the names of the two
		// properties that set them.
		cache.setToolTipText(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache.tooltip", FileNode.CacheSize, FileNode.CacheDuration, "FileNode.cache.max.size.mb", "FileNode.cache.duration.mins"));
		
		onFail = new NodeListDropdown(false, true);
		LisaBrowseForStreamButton dotdotdot = new LisaBrowseForStreamButton(true, SimpleFileFilter.allFilesFilter, fileTF);
		dotdotdot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		JButton tryIt = new JButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.1"));
		tryIt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				tryLoad();
			}
		});

		JPanel top = new JPanel(new BorderLayout(0, 0));
		top.setBorder(Borders.createGroupBox(null));
		int i = 2;
		// True only when the runtime class is FileNodeEditor itself, so subclasses get a form
		// without the binary and cache rows.
		boolean notSubType = getClass().isAssignableFrom(FileNodeEditor.class);
		if (notSubType)
			i++;
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.filenoded.fileL"), fileTF, dotdotdot.getComponent());
		if (useCharset)
			gp.add(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.6"), charset, autodetectButton);
		gp.add(ModuleLegacy.resources.get("editor.filenoded.propkeyL"), propKeyTF, tryIt);
		if (notSubType)
			gp.add(binary);
		if (notSubType)
			gp.add(cacheLabel, cache);
		gp.add(ModuleLegacy.resources.get("editor.filenoded.onfailL"), onFail);
		top.add(gp.getPanel(), BorderLayout.NORTH);

		rv = new ViewResultMasterPanel(false, true);

		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(rv, BorderLayout.CENTER);
	}

	protected void tryLoad() {
		// Captured before the dialog runs so that later edits compare against the name actually
		// requested.
		loadedFileName = getParsedFileName();
		try {
			LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.2"), this, ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.3"), new ProcessingCallback() {
				public void doCallback(Object arg0) throws Throwable {
					String fn = loadedFileName;
					try {
						Object s = FileNode.fetchFile(fn, binary.isSelected(), (Charset)charset.getSelectedItem());
						// Shows the warning icon when FileNode.isOverMax reports the fetched
						// content, otherwise the empty icon.
						setIcon(FileNode.isOverMax(s) ? warnIcon : emptyIcon);
						if (s instanceof String)
							s = StrUtil.safeString(s);
						ni.setRet(s);
						rv.setNodeInfo(ni.getTestCaseInfo(), ni);
						String key = propKeyTF.getText();
						// The result goes into the test state only when a property key was
						// entered.
						if (!StrUtil.isEmpty(key))
							ni.getTestCaseInfo().getTestExec().setStateValue(key, s, false);
					} catch (Exception e) {
						setIcon(emptyIcon);
						LisaGuiPanel.errorMsg(FileNodeEditor.this, AbstractFileNodeController.NAME, ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.4", e.getMessage()), e);
					}
				}
			}, false);
		} catch (ProcessingDialogCancelledException pce) {
			// Cancelling or any other failure of the dialog leaves the empty icon; errors inside
			// the callback are already reported there.
			setIcon(emptyIcon);
		} catch (Throwable t) {
			setIcon(emptyIcon);
		}
	}

	public void display() {
		// fileTF is null only before the first display, so the components are built once.
		if (fileTF == null)
			setup();
		FileNode n = ni.getStep();
		fileTF.setText((String)ni.getAttribute("Loc"));
		// Any edit of the file text re-evaluates the cache icon through fireChange.
		fileTF.getDocument().addDocumentListener(new DocumentListener(){
			public void changedUpdate(DocumentEvent arg0) {
				fireChange();
			}
			public void insertUpdate(DocumentEvent arg0) {
				fireChange();
			}
			public void removeUpdate(DocumentEvent arg0) {
				fireChange();
			}});

		if (useCharset)
			charset.setSelectedItem(StreamHelp.getCharset((String)ni.getAttribute("charset")));
		propKeyTF.setText((String)ni.getAttribute("PropKey"));
		binary.setSelected((Boolean)ni.getAttribute("binary"));

		Object attribute = ni.getAttribute("cache");
		// With no cache attribute, the checkbox keeps its current state.
		if (attribute != null)
			cache.setSelected((Boolean)attribute);

		onFail.setList(ni.getTestCaseInfo().getNodes());
		// An empty on-error target is replaced by "abort" before it is selected in the dropdown.
		if (StrUtil.isEmpty(n.getOnError())) n.setOnError("abort");
		onFail.setCurrElement(n.getOnError());
		rv.setNodeInfo(ni.getTestCaseInfo(), ni);
	}
	//first detect if the filename is the one that was successfully loaded
	private void fireChange() {
		// if nothing loaded, just use the empty icon
		if (loadedFileName == null)
			setIcon(emptyIcon);
		else {
			String s = getParsedFileName();
			// For example, after loading "data.txt" with a warning, typing "data.tx" shows the
			// empty icon, and restoring "data.txt" brings back the warning.
			setIcon(loadedFileName.equals(s) ? loadedFileIcon : emptyIcon);
		}
	}
	private void setIcon(ImageIcon icon) {
		this.loadedFileIcon = icon;
		cacheLabel.setIcon(icon);
		// Only a non-empty icon carries the tooltip, so the blank placeholder shows none.
		cacheLabel.setToolTipText(icon.equals(emptyIcon) ? null : tooltip);
	}

	/**
	 * Returns the message for the first failed check, in order location and then failure step, or
	 * null when both pass.
	 */
	public String isEditorValid() {
		if (fileTF.getText().length() < 1)
			return ModuleLegacy.resources.get("editor.filenoded.needlocationMsg");
		if (StrUtil.isEmpty(onFail.getCurrentNodeName()))
			return ModuleLegacy.resources.get("editor.filenoded.needErrNodeErr");
		return null;
	}

	public void save() {
		FileNode n = ni.getStep();
		ni.putAttribute("Loc", fileTF.getText());
		if (useCharset) {
			Object selectedItem = charset.getSelectedItem();
			// Only a selected Charset is written; otherwise the stored charset attribute is left
			// unchanged.
			if (selectedItem instanceof Charset) {
				Charset item = (Charset)selectedItem;
				ni.putAttribute("charset", item.name());
			}
		}
		ni.putAttribute("PropKey", propKeyTF.getText());
		ni.putAttribute("binary", Boolean.valueOf(binary.isSelected()));
		ni.putAttribute("cache", Boolean.valueOf(cache.isSelected()));
		n.setOnError(onFail.getCurrentNodeName());
	}

	public String toString() {
		return ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.5", ni.getAttribute("Loc"));
	}
	public void newItemSelected(Object o) {
	}
	/**
	 * Dropdown entries are labelled by the test node's name.
	 */
	public String makeLE(Object o) {
		TestNode n = (TestNode)o;
		return n.getName();
	}
	
	/**
	 * An empty file name is returned as is; otherwise state references in the text are substituted
	 * through the test exec.
	 */
	private String getParsedFileName(){
		String fn = fileTF.getText();
		if ((fn != null) && fn.length() > 0){
			fn = ni.getTestCaseInfo().getTestExec().parseInState(fn);
		}
		return fn;
	}
}
