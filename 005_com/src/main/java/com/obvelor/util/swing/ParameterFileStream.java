/*
 * Edits a file-path parameter as a text field with a " ... " button that opens a JFileChooser.
 * setParameter picks open or save mode from whether the parameter's type object is an
 * OutputStream, allows directories when the key is "file-dirPath", and fills the field. The chosen
 * file's canonical path is written into the field through setTextOfCenterComp, and save copies the
 * field text into the parameter.
 */
package com.obvelor.util.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Will do a paramter editor for a JFileChooser -- if the parameter type is an
 * OutputStream a save dialog is shown, otherwise an open dialog.
 * 
 * If the parameter has the key "file-dirPath" then directories can be chosen
 * as well as files.
 * 
 */
public class ParameterFileStream
		implements
			ParameterCustomEditor {
	private boolean openMode = true;

	Parameter p = null;
	JTextField tf;
	JButton dot;
	/**
	 * Only ever set to true, so once a file-dirPath parameter has been set on this editor,
	 * directories stay selectable for any later parameter.
	 */
	boolean fileDir = false;

	private static final Logger LOGGER = Logger.getLogger(ParameterFileStream.class);

	public void setParameter(Parameter p) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("setParameter(): " + p);
		}

		this.p = p;

		if (p.getType() instanceof OutputStream) {
			openMode = false;
		} else {
			openMode = true;
		}

		if (p.getKey().equals("file-dirPath")) {
			fileDir = true;
		}

		// The field and button are built once and reused when setParameter is called again, and
		// the button listener reads whatever the field holds at click time.
		if (tf == null) {
			tf = new JTextField(20);
		}
		if (dot == null) {
			dot = new JButton(" ... ");
			dot.setBorder(BorderFactory.createEtchedBorder());
			dot.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doFileChooser(tf.getText());
				}
			});
		}
		tf.setText(p.getValue());
	}

	public Component getLeftComponent(Style s) {
		JLabel l = new JLabel(p.getName());
		return l;
	}

	public Component getCenterComponent(Style s) {
		return tf;
	}

	public Component getRightComponent(Style s) {
		return dot;
	}

	public void display() {
		setTextOfCenterComp(p.getValue());
	}

	public String validate() {
		if (p.isEnableValidation() && StrUtil.isEmpty(tf.getText())) {
			return "'" + p.getName() + "' should not be empty.";
		}

		return null;
	}

	public void save() {
		p.setValue(tf.getText());
	}

	private void doFileChooser(String cur) {
		try {
			JFileChooser chooser;

			// A non-empty field value becomes the chooser's starting location; otherwise the
			// chooser opens at its default directory.
			if (cur != null && cur.length() > 0) {
				chooser = new JFileChooser(cur);
			} else {
				chooser = new JFileChooser();
			}

			chooser.setApproveButtonText("Select");

			if (fileDir) {
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			}

			int option;
			if (this.openMode) {
				option = chooser.showOpenDialog(this.dot);
			} else {
				option = chooser.showSaveDialog(this.dot);
			}

			if (option == JFileChooser.APPROVE_OPTION) {
				File shownFile = chooser.getSelectedFile();
				setTextOfCenterComp(shownFile.getCanonicalPath());
			}
		} catch (IOException ex) {
			// A failure resolving the canonical path is rethrown unchecked, and the field keeps
			// its old text.
			throw new RuntimeException(ex);
		}
	}

	protected void setTextOfCenterComp(String shownFile) {
		this.tf.setText(shownFile);
	}
}
