package com.obvelor.lisa.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A data set editor that can convert its data to another data set.
 */
public abstract class DataSetConverterEditor extends BaseDataSetEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a button that runs {@link #runConversion()}
	 */
	protected JButton createDataSheetConverterButton(String text, String toolTip) {
		JButton b = new JButton(text);
		b.setToolTipText(toolTip);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runConversion();
			}
		});
		return b;
	}

	protected abstract void runConversion();
}
