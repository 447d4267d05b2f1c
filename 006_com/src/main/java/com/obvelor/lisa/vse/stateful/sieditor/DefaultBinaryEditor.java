/*
 * Shows a response body in an inner binary data editor, with a button bar for loading bytes from a
 * file, saving them to a file and opening an input dialog, plus a clickable label that picks the
 * character set from a popup list. setResponse or setBody stores the incoming bytes as a baseline
 * and passes them to the inner editor. hasChanged compares that baseline with the editor's current
 * data, and save writes the edited bytes back to the response and makes them the new baseline.
 * Button clicks arrive through actionPerformed and charset picks through valueChanged.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Default binary editor
 */
public final class DefaultBinaryEditor
	extends Editor
	implements ActionListener, ListSelectionListener {

	/**
	 * Written in place of a null editor result, so saving an empty body produces a zero-length
	 * file.
	 */
	private static final byte[] EMPTY_DATA = new byte[0];

	/**
	 * Baseline for hasChanged; null when the response or body given was null.
	 */
	private byte[] originalBody;

	private boolean editable = true;

	private JButton load;
	private JButton save;
	private JButton input;
	private ListListModel charsetModel;
	private JLabel charset;
	/**
	 * Created at field initialisation, before the constructor body runs, so the charset label can
	 * read its current charset.
	 */
	private GenericBinaryDataEditor editor = new GenericBinaryDataEditor(this);
	private JList charsetList;
	private JPopupMenu popup;

	/**
	 * Constructor
	 */
	public DefaultBinaryEditor() {
		super(new ExpressionLayout());
		load = ButtonManager.makeIconButton(Strings.get("vse.sieditor.response.binary.load.tip"),
			Strings.get("vse.sieditor.response.binary.load.icon"), "load");
		save = ButtonManager.makeIconButton(Strings.get("vse.sieditor.response.binary.save.tip"),
			Strings.get("vse.sieditor.response.binary.save.icon"), "save");
		input = ButtonManager.makeIconButton(Strings.get("vse.sieditor.response.binary.input.tip"),
			Strings.get("vse.sieditor.response.binary.input.icon"), "input");
		charset = new JLabel(editor.getCharset().displayName());
		charsetModel = new ListListModel(new LinkedList());
		charsetList = new JList(charsetModel);
		popup = new JPopupMenu();

		// Stays disabled until setCanInput(true) is called.
		input.setEnabled(false);
		charsetList.setVisibleRowCount(7);
		charsetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		charsetList.addListSelectionListener(this);
		popup.add(new JScrollPane(charsetList));

		charset.setToolTipText(Strings.get("vse.sieditor.response.binary.charset.tip"));
		charset.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		charset.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
					showCharsetList();
				}
			}
		});

		LisaGradientPanel bp = new LisaGradientPanel(
			ClientUtils.generalThemeStart.brighter(),
			ClientUtils.generalThemeEnd.brighter());

		bp.setLayout(new ExpressionLayout());
		bp.add(load, "name = 'load'; h = max(h, save.h, input.h)");
		bp.add(save, "name = 'save'; x = load.rx + 2; h = load.h");
		bp.add(input, "name = 'input'; x = save.rx + 2; h = load.h");
		bp.add(
			charset,
			"name = 'cs'; size: x = (input.rx + 8) | 0; place: x = parent.rx - w - 4; y = (parent.h - h) / 2");

		add(bp, "name = 'buttons'; place: rx = parent.rx");
		// The editor fills the area from one pixel below the button panel down to the bottom of
		// this panel.
		add(editor, "name = 'editor'; y = buttons.by + 1; place: rx = parent.rx; by = parent.by");

		// Save stays disabled until a body has been set.
		save.setEnabled(false);
		load.addActionListener(this);
		save.addActionListener(this);
		input.addActionListener(this);
	}

	/**
	 * Returns <code>true</code> if editable.
	 * @return boolean
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set editability.
	 * @param edit boolean
	 */
	public void setEditable(boolean edit) {
		this.editable = edit;
		// Only the buttons are hidden; the charset label stays clickable when not editable.
		load.setVisible(edit);
		save.setVisible(edit);
		input.setVisible(edit);
		revalidate();
		repaint();
	}

	/**
	 * {@inheritDoc}
	 * @param r
	 */
	@Override
	public void setResponse(Response r) {
		super.setResponse(r);
		setBody((r == null) ? null : r.getBodyBytes());
	}

	/**
	 * Set the body
	 * @param b byte[]
	 */
	public void setBody(byte[] b) {
		// set the pristine
		originalBody = b;
		editor.setData(originalBody);
		// Enabled even for a null body, because saveToFile writes EMPTY_DATA in that case.
		save.setEnabled(true);
	}

	/**
	 * Set if the input is enabled
	 * @param e boolean
	 */
	void setCanInput(boolean e) {
		input.setEnabled(e);
	}

	private void showCharsetList() {
		// Detached while the list is rebuilt and preselected, so these programmatic selection
		// changes do not reach valueChanged, which would close the popup and reset the charset.
		charsetList.removeListSelectionListener(this);
		charsetModel.clear();
		// Rebuilt on every opening from the full set of charsets the JVM reports.
		charsetModel.addAll(Charset.availableCharsets().values());
		popup.pack();
		charsetList.setSelectedValue(editor.getCharset(), true);
		charsetList.addListSelectionListener(this);

		LisaGradientPanel bp = (LisaGradientPanel)load.getParent();
		Dimension d = popup.getPreferredSize();
		// Aligns the popup's right edge with the panel's right edge and places it just below the
		// panel; for a 600-pixel panel and a 200-pixel popup, x is 400.
		int x = bp.getWidth() - d.width;
		int y = bp.getY() + bp.getHeight();
		popup.show(this, x, y);
	}
	public void valueChanged(ListSelectionEvent e) {
		// Skips intermediate events while the selection is still changing, so the charset is
		// applied once.
		if (e.getValueIsAdjusting()) {
			return;
		}

		if (e.getSource() == charsetList) {
			popup.setVisible(false);
			editor.setCharset((Charset)charsetList.getSelectedValue());
			charset.setText(editor.getCharset().displayName());
		}
	}

	/**
	 * Handle the buttons
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();

		if (s == load) {
			loadFromFile();
		} else if (s == save) {
			saveToFile();
		} else if (s == input) {
			editor.doInputDialog();
		}
	}

	private void loadFromFile() {
		String f = BrowseForStreamButton.browseFilesystem(true,
			Strings.get("vse.sieditor.response.binary.load"),
			SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());

		// An empty or null path means the dialog was cancelled.
		if (!StrUtil.isEmpty(f)) {
			try {
				// Loaded bytes go only to the editor, not to originalBody, so hasChanged reports a
				// change until save is called.
				editor.setData(StreamHelp.readFileAsBytes(f));
			} catch (Throwable t) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
					ServiceImageEditor.TITLE,
					Strings.get("vse.sieditor.response.binary.load.error") + f, t);
			}
		}
	}

	private void saveToFile() {
		String f = BrowseForStreamButton.browseFilesystem(false,
			Strings.get("vse.sieditor.response.binary.save"),
			SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());

		if (!StrUtil.isEmpty(f)) {
			try {
				byte[] data = editor.getData();
				StreamHelp.writeFileOfStreamContents(f, (data == null) ? EMPTY_DATA : data);
			} catch (Throwable t) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
					ServiceImageEditor.TITLE,
					Strings.get("vse.sieditor.response.binary.save.error") + f, t);
			}
		}
	}


	// Editor imp

	/**
	 * {@inheritDoc}
	 * @return
	 */
	@Override
	public boolean hasChanged() {
		// Arrays.equals treats two nulls as equal but a null and an empty array as different.
		return !Arrays.equals(originalBody, editor.getData());
	}

	/**
	 * Apply changes to the response
	 */
	@Override
	public void save() {
		if (response != null) {
			// The assignment makes the saved bytes the new baseline, so hasChanged then compares
			// against them; with no response nothing is stored.
			response.setBodyBytes(originalBody = editor.getData());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void destroy() {
		// Drops the baseline before the superclass cleanup runs.
		originalBody = null;
		super.destroy();
	}
}
