/*
 * A modal dialog that collects a client name and a list of IDL paths, validates the name, and runs
 * CorbaClientGenerator in a temp directory. On success it appends an IDLStubInfo to the persistent
 * pref array stored under REGISTERED_CORBA_KEY. The add, delete and generate handlers all share
 * listModel. The generate handler sets generated just before hiding, so a caller shows the dialog
 * and then reads isGenerated to learn whether a jar was made and registered.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.test.Environment;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CorbaClientGeneratorDialog extends JDialog {

	private static final Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.corba.CorbaClientGeneratorDialog");
	/**
	 * The pref key holds an IDLStubInfo[] for every generated client. It is read to reject
	 * duplicate names and rewritten one entry longer after each generation.
	 */
	public static final String REGISTERED_CORBA_KEY = "registered.corba.services";
	/**
	 * Becomes true only after a generate run completes without throwing. Cancel and failures leave
	 * it unchanged.
	 */
	boolean generated = false;
	
	/**
	 * The typed name becomes both the package suffix and the jar base name: "bank" gives
	 * com.obvelor.corbagen.bank and bank.jar.
	 */
	JTextField name = new JTextField();
	
	DefaultListModel listModel; 
	/**
	 * The model holds path strings, and the add handler keeps them unique.
	 */
	JList files = new JList(listModel = new DefaultListModel() ); 
	/**
	 * Top and left gaps of 5. The next constant adds a right gap for the right-hand column.
	 */
	public static final Insets TOP_LEFT = new Insets(5,5,0,0);
	public static final Insets TOP__LEFT__RIGHT = new Insets(5,5,0,5);
	private JButton addButton;
	private JButton deleteButton;
	private JButton generateButton;
	/**
	 * The path of the most recently added file, used as the chooser's starting point next time.
	 * JFileChooser uses the parent directory when it is given a file.
	 */
	private String lastPath;
	public static final String COM_ITKO_CORBAGEN = "com.obvelor.corbagen.";
	
	
	/**
	 * Both constructors create a modal dialog, so showing it blocks until hide() is called.
	 */
	public CorbaClientGeneratorDialog(Frame owner) throws HeadlessException {
		super(owner, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.0"), true);
		init();
	}

	public CorbaClientGeneratorDialog(Dialog owner) throws HeadlessException {
		super(owner, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.0"), true);
		init();
	}

	/**
	 * Rows: 0 holds the name label and field, 1 holds the IDL label and the list (the only row
	 * with vertical weight, so it absorbs resizing), 2 holds the add/delete panel in column 1, and
	 * 3 holds generate/cancel across the full width.
	 */
	private void init() {
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = gbc.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = gbc.NONE;
		gbc.weightx = 0d;
		gbc.weighty = 0d;
		gbc.insets = TOP_LEFT;
		JLabel comp = new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.1"));
		comp.setToolTipText(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.2"));
		contentPane.add(comp, gbc);
		gbc.gridx++;
		gbc.fill = gbc.HORIZONTAL;
		gbc.weightx = 1d;
		gbc.insets = TOP__LEFT__RIGHT;
		contentPane.add(name, gbc);
		JLabel comp2 = new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.3"));
		gbc.fill = gbc.NONE;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 0d;
		gbc.insets = TOP_LEFT;
		contentPane.add(comp2, gbc);
		gbc.gridx++;
		gbc.weightx = 1d;
		gbc.weighty = 1d;
		gbc.fill = gbc.BOTH;
		gbc.insets = TOP__LEFT__RIGHT;
		contentPane.add(new JScrollPane(files), gbc);
		gbc.gridy++;
		gbc.gridx = 1;
		gbc.weighty = 0d;
		gbc.fill = gbc.HORIZONTAL;
		JPanel buttons = new JPanel(new GridBagLayout());
		GridBagConstraints gbc2 = new GridBagConstraints();
		
		deleteButton = new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.4"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Removes every selected entry by value, which is unambiguous because the list
				// never holds duplicates.
				Object[] selectedValues = files.getSelectedValues();
				for (int i=0;i<selectedValues.length;i++) {
					Object selectedValue = selectedValues[i];
					listModel.removeElement(selectedValue);
				}
			}
			
		});
		addButton = new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.5"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setDialogTitle(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.6"));
				fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				fileChooser.setFileFilter(new FileFilter() {
					public boolean accept(File f) {
						// Directories stay visible so the user can navigate, and .idl is matched
						// case-insensitively, so "A.IDL" is shown.
						return (f!=null  && (f.isDirectory() || f.getName().toLowerCase().endsWith(".idl")));
					}

					public String getDescription() {
						return ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.3");
					}});

				
				if (lastPath!=null)
					fileChooser.setCurrentDirectory(new File(lastPath));
				fileChooser.setMultiSelectionEnabled(true);
				int returnValue = fileChooser.showDialog(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.8"));
				CorbaClientGeneratorDialog.this.toFront();
				if (returnValue==JFileChooser.APPROVE_OPTION) {
					File[] selectedFiles = fileChooser.getSelectedFiles();
					for (int i=0; i < selectedFiles.length; i++) {
						File selectedFile = selectedFiles[i]; 
						// Directories returned by the chooser are skipped, and paths already in
						// the list are not added again. lastPath ends up as the last file in the
						// selection.
						if (selectedFile!=null && selectedFile.isFile()) {
							String path = selectedFile.getPath();
							lastPath = path;
							if (!listModel.contains(path))
								listModel.addElement(path);
						}
					}
				}
			}});

		
		gbc2.anchor = gbc2.NORTHWEST;
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		gbc2.insets = new Insets(3,3,0,0);
		gbc2.weightx = 0d;
		buttons.add(addButton, gbc2);
		gbc2.gridx++;
		buttons.add(deleteButton, gbc2);
		gbc2.gridx++;
		gbc2.insets = new Insets(0,0,0,0);
		gbc2.fill = gbc2.HORIZONTAL;
		gbc2.weightx = 1;
		gbc2.weighty = 0;
		JPanel strut = new JPanel();
		strut.setLayout(null);
		strut.setOpaque(false);
		buttons.add(strut, gbc2);
		contentPane.add(buttons, gbc);
		
		
		JPanel buttons2 = new JPanel(new GridBagLayout());
		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.fill = GridBagConstraints.HORIZONTAL;
		gbc3.anchor = GridBagConstraints.NORTHEAST;
		gbc3.gridx = 0;
		gbc3.gridy = 0;
		gbc3.weightx = 1d;
		JPanel strut2 = new JPanel();
		strut2.setLayout(null);
		strut2.setOpaque(false);
		buttons2.add(strut2, gbc3);
		gbc3.fill = GridBagConstraints.NONE;
		gbc3.anchor = GridBagConstraints.NORTHEAST;
		gbc3.gridx++;
		gbc3.weightx = 0d;
		gbc3.insets = new Insets(0,0,0,5);

		generateButton = new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.9"));
		generateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String textName = CorbaClientGeneratorDialog.this.name.getText();
				// Checks run in order: blank, invalid package name, already registered. Each shows
				// an error and returns with the dialog still open. The package check uses the
				// untrimmed text, so "bank " fails because a space is not an identifier part.
				if (textName==null||textName.trim().length()==0) {
					JOptionPane.showMessageDialog(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.10"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.11"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				try {
					CorbaClientGenerator.checkPackageNameValid(textName);
				} catch (IllegalArgumentException invalidArgument) {
					JOptionPane.showMessageDialog(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.12"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.11"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				IDLStubInfo[] stubs = (IDLStubInfo[]) LisaPrefs.getPersistentPref(REGISTERED_CORBA_KEY);
				if (stubs!=null) {
					for (int i = 0; i < stubs.length; i++) {
						IDLStubInfo stub  = stubs[i];
						// Stored entries keep the bare name as their client jar, so this compares
						// name to name.
						if (stub.getClientJar().equals(textName)) {
							JOptionPane.showMessageDialog(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.13"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.11"), JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}
				// A wait cursor goes on both owner and dialog. The finally block restores both on
				// every path, including early failures.
				CorbaClientGeneratorDialog.this.getOwner().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				CorbaClientGeneratorDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					File tmp = Environment.getTempDir();
					// The generator adds corbatmp below this directory, and cleanup true deletes
					// that subtree afterwards.
					File subtmp = new File(""+tmp.getCanonicalPath() + "/corbaGen");
					if (!(subtmp.isDirectory() || subtmp.mkdirs())) {
						throw new IOException(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.15", new Object[]{subtmp}));
					}
					
					List idls = new ArrayList();
					// Copies paths in list order, which is the order the generator compiles them.
					for (int i = 0; i < listModel.getSize(); i++) {
						idls.add(listModel.get(i));
					}
					String [] idlFiles = (String[]) idls.toArray(new String[0]);
					// Includes and prefixes are empty, so only each IDL file's own dir is
					// searched. A name of "bank" gives package com.obvelor.corbagen.bank and jar
					// bank.jar. Cleanup true deletes the temp tree afterwards.
					CorbaClientGenerator.generateCorbaClient(subtmp.getCanonicalPath(), idlFiles, new String[0], new String[0], "com.obvelor.corbagen."+textName, ""+textName+".jar", true );

					// save it in Lisa Preferences
					IDLStubInfo[] stubs1 = (IDLStubInfo[]) LisaPrefs.getPersistentPref(REGISTERED_CORBA_KEY);
					// Prefs are read again after generation. The new array is one longer with old
					// entries copied first and the new entry last, and with no prior prefs it has
					// a single slot.
					IDLStubInfo[] newstubs;
					if (stubs1!=null) {
						newstubs = new IDLStubInfo[stubs1.length+1];
						System.arraycopy(stubs1, 0, newstubs, 0, stubs1.length);
					}
					else {
						newstubs = new IDLStubInfo[1];
					}
					IDLStubInfo idlStubInfo = new IDLStubInfo();
					idlStubInfo.setClientJar(textName);
					idlStubInfo.setIdlfiles(idlFiles);
					idlStubInfo.setPrefixPkg("com.obvelor.corbagen."+textName);
					newstubs[newstubs.length-1] = idlStubInfo;
					// Prefs are written only after generation returned, so a failed run registers
					// nothing.
					LisaPrefs.setPersistentPref(REGISTERED_CORBA_KEY, newstubs);

					for (int i = 0; i < newstubs.length; i++) {
						IDLStubInfo newstub = newstubs[i];
						log.debug("saving " + newstub);
					}
					// Set before hide so that the value is already true when the modal show
					// returns to the caller.
					generated = true;
					CorbaClientGeneratorDialog.this.hide();
				} catch (NoClassDefFoundError e1) {
					LisaGuiPanel.errorMsg(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.17"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.18"), e1);
				} catch (Throwable ex) {
					LisaGuiPanel.errorMsg(CorbaClientGeneratorDialog.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.19"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.20"), ex);
				} finally {
					CorbaClientGeneratorDialog.this.getOwner().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					CorbaClientGeneratorDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}

		});
		buttons2.add(generateButton, gbc3);
		gbc3.gridx++;
		// One action is shared by the cancel button and the Escape key binding. It hides the
		// dialog without touching generated.
		Action cancelAction = new AbstractAction(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.21")) {
			public void actionPerformed(ActionEvent e) {
				CorbaClientGeneratorDialog.this.hide();
			}};
		final JButton cancelButton = new JButton(cancelAction);
		Utils.registerEscapeKeyAction(this, "Close"+getClass().getName(), cancelAction);
		buttons2.add(cancelButton, gbc3);
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.weightx = 1d;
		// REMAINDER makes the bottom button row span every column.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(10,5,5,5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		contentPane.add(buttons2, gbc);
		// Packs to preferred size first, then centres on the owner.
		pack();
		setLocationRelativeTo( getOwner() );
	}

	/**
	 * Once true it stays true for this instance, since nothing resets it.
	 */
	public boolean isGenerated() {
		return generated;
	}

}
