package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.MaxPreferredWidthTextField;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements an editor plugin for string payloads. It is up to each individual
 * payload to handle changes, set button enabled, etc.
 */
public final class StringPlugin extends AbstractEditorPluginState {

	private StringPayload payload;
	private JTextField editor;

	/**
	 * Returns whether or not these two strings are considered different. Empty
	 * and null strings are treated alike, and differences in newlines are
	 * ignored.
	 * 
	 * @param payloadPerspective
	 *            the original string
	 * @param editorPerspective
	 *            the new string
	 * @return 'true' if the two strings are different
	 */
	public static boolean areDifferent(String payloadPerspective, String editorPerspective) {
		// Both empty or both null counts as unchanged, for example null against "".
		if (StrUtil.isEmpty(payloadPerspective) && StrUtil.isEmpty(editorPerspective)) {
			return false;
		}

		// Exactly one side is empty: this is always a change, and it also guarantees that both
		// strings are non-empty further down.
		if ((StrUtil.isEmpty(payloadPerspective) && !StrUtil.isEmpty(editorPerspective))
				|| (!StrUtil.isEmpty(payloadPerspective) && StrUtil.isEmpty(editorPerspective))) {
			return true;
		}

		// Here both strings are non-empty, so only a difference other than newlines counts as a
		// change. For example, "a\r\nb" against "a\nb" is not different.
		return !StrUtil.equalsIgnoreNewlines(payloadPerspective, editorPerspective);
	}

	/**
	 * Creates an editor pane for the passed payload.
	 * 
	 * @param assetContext
	 *            the current context
	 * @param payload
	 *            the payload to edit
	 */
	public StringPlugin(final AssetContext assetContext, StringPayload payload) {
		this(assetContext, payload, 0);
	}

	/**
	 * Creates an editor pane for the passed payload.
	 * 
	 * @param assetContext
	 *            the current context
	 * @param payload
	 *            the payload to edit
	 * @param payloadSize
	 *            the number of columns to display in the editor text field
	 */
	public StringPlugin(final AssetContext assetContext, final StringPayload payload, final int payloadSize) {
		super(assetContext);
		this.payload = payload;

		// A size of zero or less means no column count was given, so a field that limits its
		// preferred width is used instead.
		this.editor = payloadSize > 0 ? new JTextField(payloadSize) : new MaxPreferredWidthTextField();
		this.editor.setEditable(true);
		this.editor.setText(payload.getString());
		this.editor.setCaretPosition(0);
	}

	/**
	 * Returns the current value of the plug-in, the text of the editor.
	 * 
	 * @return the current value of the parameter
	 */
	@Override
	public Object getValue() {
		// This returns the editor's live text, untrimmed, which may differ from what
		// updatePayload() would store.
		return this.editor.getText();
	}

	/**
	 * Sets the current text of the editor.
	 * 
	 * @param newValue
	 *            the new value of this parameter
	 */
	public void setValue(String newValue) {
		// Push this through to the GUI
		this.editor.setText(newValue);
	}

	/** {@inheritDoc} */
	@Override
	protected void registerFireChange() {
		// Every document edit (insert, remove or attribute change) fires a change, so listeners
		// see each keystroke.
		this.editor.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(final DocumentEvent e) {
				fireChange();
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				fireChange();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				fireChange();
			}

		});
	}

	/**
	 * Checks the stored string and makes sure it is empty
	 * 
	 * @return true is the stored string is empty
	 */
	protected boolean isEmpty() {
		// This checks the payload as stored, not the editor's current text.
		return payload.isEmpty();
	}

	/**
	 * Returns the string payload editor for display.
	 * 
	 * @return the editor component
	 */
	@Override
	public JComponent getComponent() {
		return editor;
	}

	/**
	 * Tells us to see if we have changed. If we return false then we do not
	 * need to call updatePayload
	 * 
	 * @return true has the editor changed the payload
	 * @see #updatePayload
	 */
	@Override
	public boolean hasChanged() {
		// Leading or trailing spaces still count as a change here even though updatePayload()
		// trims them, so hasChanged() can return true for an edit that stores the same value.
		return areDifferent(payload.getString(), editor.getText());
	}

	/**
	 * Take the contents of the editor and set it into the payload. Empty
	 * contents are stored as null, other contents are trimmed.
	 * 
	 * @see #hasChanged
	 */
	@Override
	public void updatePayload() {
		String newContents = (editor == null) ? null : editor.getText();
		// Empty text becomes null. Text made only of spaces is not empty, so it is trimmed to ""
		// and stored as "" rather than null.
		if (StrUtil.isEmpty(newContents)) {
			newContents = null;
		} else {
			// Always trim the contents because this is a string
			newContents = newContents.trim();
		}

		payload.setString(newContents);
	}

}
