package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.Caret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A dialog for selecting token boundaries for one token.
 */
public class TokenBoundaryDialog extends JDialog implements ActionListener, CaretListener {
	/**
	 * logger
	 */
	private static Log log = LogFactory.getLog(TokenBoundaryDialog.class.getName());
	
	/**
	 * The highlight attribute used to show that nothing is selected.
	 */
	private static final SimpleAttributeSet EMPTY_ATTR_SET = new SimpleAttributeSet();
	
	/**
	 * The highlight for token.
	 */
	private static final SimpleAttributeSet TOKEN_HIGHLIGHT = new SimpleAttributeSet();
	static {
		StyleConstants.setBackground(TOKEN_HIGHLIGHT, Color.yellow);
	}
	
	/**
	 * The highlight for the token boundaries.
	 */
	private static final SimpleAttributeSet BOUNDARY_HIGHLIGHT = new SimpleAttributeSet();
	static {
		StyleConstants.setBackground(BOUNDARY_HIGHLIGHT, new Color(135, 206, 235));
	}
	
	/**
	 * The text passed in for processing, from which the text in the text pane is the result of.
	 */
	private String realText;
	
	/**
	 * The start index of the token we're trying to identify.
	 */
	private int tokenStart;
	
	/**
	 * The length of the token we're trying to identify.
	 */
	private int tokenLength;
	
	/**
	 * The start index of our token's left boundary. Zero-length means that the token has no left
	 * boundary, and the portion of text before our token's start will be used.
	 */
	private int leftStart;
	
	/**
	 * The length of our token's left boundary.
	 */
	private int leftLength;
	
	/**
	 * The start index of our token's right boundary. Zero-length means that the token has no right
	 * boundary, and the portion of text behind the token will be assumed to be everything up to a
	 * fixed_AfterToken.
	 */
	private int rightStart;
	
	/**
	 * The length of our token's right boundary.
	 */
	private int rightLength;
	
	/**
	 * Our token's left boundary. May be null if the token uses all text up to the start of the
	 * token.
	 */
	private String leftTokenBoundary;
	
	/**
	 * Our token's right boundary. May be null if the token uses all text after to the end of the
	 * token.
	 */
	private String rightTokenBoundary;
	
	/**
	 * A text pane which displays the text and highlighting for token boundaries.
	 */
	private JTextPane textPane;
	
	/**
	 * Mark the boundary and update display to highlight the boundaries chosen.
	 */
	private JButton markBoundary;
	
	/**
	 * Clear the boundaries which have been chosen and update the display to remove highlighting
	 * changes.
	 */
	private JButton clearBoundaries;
	
	/**
	 * Our ok cancel panel.
	 */
	protected OkCancelPanel okc;
	
	/**
	 * Construct.
	 * 
	 * @param owner
	 *            The frame which owns this dialog.
	 * @param text
	 *            The text which was used to find this token.
	 * @param start
	 *            The start index in text of the token.
	 * @param length
	 *            The length of the text in text of the token.
	 */
	@SuppressWarnings("nls")
	public TokenBoundaryDialog(JFrame owner, String text, int start, int length) {
		// Set up the baseline.
		super(owner, ModuleLegacy.resources.get("vse.recorder.token.boundary.title"), true);
		realText = text;
		tokenStart = start;
		tokenLength = length;
		// Set up components.
		textPane = new JTextPane();
		markBoundary = ButtonManager.makeIconButton(
			ModuleLegacy.resources.get("vse.recorder.token.boundary.mark.tip"),
			ModuleLegacy.resources.getIcon("vse.recorder.token.boundary.mark"), "mark");
		clearBoundaries = ButtonManager.makeIconButton(
			ModuleLegacy.resources.get("vse.recorder.token.boundary.clear.tip"),
			ModuleLegacy.resources.getIcon("vse.recorder.token.boundary.clear"),
			ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.1"));
		// TODO make monospaced?
		textPane.setText(text);
		textPane.setEditable(false);
		// Prepare to layout.
		@SuppressWarnings("hiding")
		JComponent content = (JComponent)getContentPane();
		okc = new OkCancelPanel(this);
		content.setLayout(new ExpressionLayout());
		content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Add and layout instructions label.
		content.add(
			new JLabel(ModuleLegacy.resources.get("vse.recorder.token.boundary.instructions")),
			"name = 'inst'; place: rx = parent.rx");
		// Add and layout text pane.
		content.add(new JScrollPane(textPane),
			"name = 'text'; y = inst.by + 3; place: rx = mark.x - 4; by = okc.y - 4;");
		// Add and layout buttons.
		content.add(markBoundary, "name = 'mark'; y = inst.by + 3; size: x = text.rx + 4; "
			+ "place: x = parent.rx - w");
		content.add(clearBoundaries, "name = 'clear'; x = mark.x; y = mark.by + 4");
		content.add(okc, "name = 'okc'; size: y = text.by + 4; place: y = parent.by - h; "
			+ "rx = parent.rx");
		// Pre-select known boundary conditions.
		handlePreselection(text);
		// Highlight marks.
		applyHighlights();
		// Display dialog.
		setSize(640, 480);
		setLocationRelativeTo(owner);
		ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
		// Now we can get events.
		textPane.addCaretListener(this);
		markBoundary.addActionListener(this);
		clearBoundaries.addActionListener(this);
	}
	
	/**
	 * Handles preselection of common boundary conditions.
	 * 
	 * @param text
	 *            The text.
	 */
	private void handlePreselection(String text) {
		if (tokenStart > 0) {
			// tokenStart > 0 guarantees this index is valid. Only the one character just before
			// the token picks the heuristic.
			char ch = text.charAt(tokenStart - 1);
			switch (ch) {
			case '=':
				// Probably either an XML attribute, or something like 'foo=bar'.
				preselectAssignment(text);
				break;
			case '"':
				// Probably either an XML attribute, or something like 'foo="bar"'.
				preselectQuoted(text);
				break;
			case '>':
				// We might be an XML element.
				preselectXML(text);
				break;
			default:
				break;
			}
		} else {
			// A token at index 0 needs no left boundary, so only a trailing ',' or ';' is
			// considered.
			preselectEnder(text, ",;");
		}
	}
	
	/**
	 * Handles preselection of the scenario where foo=bar.
	 * 
	 * @param text
	 *            The text to use for preselection.
	 */
	private void preselectAssignment(String text) {
		// Search to the left.
		int s = tokenStart - 1;
		// The pre-decrement skips the '=' at tokenStart - 1, then walks left over identifier
		// characters. s stops at the first non-identifier character, or at -1.
		while (--s >= 0 && Character.isJavaIdentifierPart(text.charAt(s)))
			;
		// A difference of 1 means no identifier came before '=', so no left boundary is chosen.
		// Example: "id=5" with the token at 3 ends with s = -1, giving a left boundary of "id="
		// with length 3.
		if (tokenStart - s > 1) {
			leftStart = s + 1;
			leftLength = tokenStart - s - 1;
		}
		// Possibly preselect a ; end character.
		preselectEnder(text, ";");
	}
	
	/**
	 * Handles preselection of enders.
	 * 
	 * @param text
	 *            The text to use for preselection.
	 * @param enders
	 *            The set of valid enders.
	 */
	private void preselectEnder(String text, String enders) {
		// Possibly preselect a ender.
		int end = tokenStart + tokenLength;
		// Only a single ender character right after the token is chosen, so the right boundary
		// length is always 1.
		if (end < text.length() && enders.indexOf(text.charAt(end)) >= 0) {
			rightStart = end;
			rightLength = 1;
		}
	}
	
	/**
	 * Handles preselections for xml elements.
	 * 
	 * @param text
	 *            The text to use for preselection.
	 */
	private void preselectXML(String text) {
		int end = tokenStart + tokenLength;
		// A preceding '>' alone is not enough; the token must be followed directly by '<' to look
		// like element text.
		if (end >= text.length() || text.charAt(end) != '<') {
			return;
		}
		// Find the index of the previous < from our token end (or minus one if no such character).
		int l = tokenStart;
		int r = end;
		// Scans left from the token for the nearest '<', which is taken as the start of the
		// opening tag. l ends at -1 if there is none.
		while (--l >= 0 && text.charAt(l) != '<')
			;
		// Find the > which starts from the token.
		while (++r < text.length() && text.charAt(r) != '>')
			;
		// If they're both valid positions, then we preselect the boundaries.
		if (l >= 0 && r < text.length()) {
			leftStart = l;
			leftLength = tokenStart - l;
			// TODO what if there is more XML after the token?
			rightStart = end;
			// The right boundary covers the closing tag through its '>' inclusive, hence the +1.
			// Example: "<a>x</a>" with the token at 3 gives rightStart 4 and rightLength 4.
			rightLength = r - end + 1;
		}
	}
	
	/**
	 * Handles preselections for xml attributes.
	 * 
	 * @param text
	 *            The text to use for preselection.
	 */
	private void preselectQuoted(String text) {
		// If the character past our end is a quote.
		int end = tokenStart + tokenLength;
		if (end < text.length() && text.charAt(end) == '"') {
			// If the character before our start is an =
			int s = tokenStart - 2;
			// s > 0 rather than s >= 0, so an '=' at index 0 is never taken as the start of an
			// attribute.
			if (s > 0 && (text.charAt(s) == '=')) {
				// Find the left start.
				while (--s >= 0 && Character.isJavaIdentifierPart(text.charAt(s)))
					;
				// If there is a length, then preselect.
				if (tokenStart - s > 2) {
					leftStart = s + 1;
					leftLength = tokenStart - s - 1;
					rightStart = end;
					rightLength = 1;
				}
			}
		}
	}
	
	/**
	 * Apply selections.
	 */
	private void applyHighlights() {
		StyledDocument document = textPane.getStyledDocument();
		Caret caret = textPane.getCaret();
		// Get the number of CRLFs.
		int sa = IdentifyTokensPanel.getCRLFCount(realText, tokenStart);
		// Remove any and all old styles.
		document.setCharacterAttributes(0, document.getLength(), EMPTY_ATTR_SET, true);
		// Style the token with a background, adjusted for CRLF.
		document.setCharacterAttributes(tokenStart - sa, tokenLength, TOKEN_HIGHLIGHT, true);
		// Apply style to left and right boundaries.
		if (leftLength > 0) {
			// Each boundary gets its own CRLF count because it starts at a different offset than
			// the token.
			int la = IdentifyTokensPanel.getCRLFCount(realText, leftStart);
			document.setCharacterAttributes(leftStart - la, leftLength, BOUNDARY_HIGHLIGHT, true);
		}
		if (rightLength > 0) {
			int ra = IdentifyTokensPanel.getCRLFCount(realText, rightStart);
			document.setCharacterAttributes(rightStart - ra, rightLength, BOUNDARY_HIGHLIGHT, true);
		}
		// Move the cursor to the right spot.
		caret.setDot(caret.getDot());
		// Set our button state (mark disabled, clear maybe enabled).
		markBoundary.setEnabled(false);
		// Clear is only useful when at least one boundary exists.
		clearBoundaries.setEnabled(leftLength > 0 || rightLength > 0);
	}
	
	/**
	 * Gets the left token boundary pattern, if any.
	 * 
	 * @return The left token boundary pattern, if any.
	 */
	String getLeftTokenBoundary() {
		return leftTokenBoundary;
	}
	
	/**
	 * Gets the right token boundary pattern, if any.
	 * 
	 * @return The right token boundary pattern, if any.
	 */
	String getRightTokenBoundary() {
		return rightTokenBoundary;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
	 */
	@SuppressWarnings("nls")
	public void caretUpdate(CaretEvent event) {
		// Figure out selection.
		int start = textPane.getSelectionStart();
		int end = textPane.getSelectionEnd();
		boolean canMark = false;
		// If we have a selection.
		if (start != end) {
			// Normalize beginning and end.
			if (start > end) {
				int hold = end;
				end = start;
				start = hold;
			}
			// Convert text pane offsets to offsets in the original text.
			start = toRealOffset(start);
			end = toRealOffset(end);
			// Okay, the selection is real, we can enable it if it does not include the token.
			if (start < tokenStart) {
				// The end can be equal because we'll use the token as right end, but this cannot
				// have a start in the middle of the token.
				canMark = end <= tokenStart + tokenLength;
			} else {
				// If have not created a left boundary, we'll start right in at the end of the
				// token.
				canMark = end > tokenStart + tokenLength;
			}
		}
		// Enable this button if we think we can do it, otherwise don't.
		markBoundary.setEnabled(canMark);
	}
	
	/**
	 * Processes the clicking of buttons.
	 */
	@SuppressWarnings("nls")
	public void actionPerformed(ActionEvent event) {
		// Get the command.
		String command = event.getActionCommand();
		// If we demand to mark the boundary, then figure out which side the selection is on and
		// what the bounds are, highlight it.
		if (command.equals("mark")) {
			markBoundarySelection();
		}
		// If we demand to clear the boundary, then clear all boundary highlighting, and so on.
		else if (command.equals(ModuleVSE.resources
			.get("autogen.vse.stateful.jpamodel.DataModel.str.1"))) {
			clearBoundarySelection();
		}
		// Make sure that our boundaries are correct before exiting.
		else if (command.equals(ModuleLegacy.resources.get("common.ok.b"))) {
			// Do the verification, get the resulting possible error message.
			String message = verify();
			// A null result means the check passed. Only then are the boundary strings set and the
			// dialog closed.
			if (message == null) {
				// None, so that means we are good to go.
				dispose();
			} else {
				// Show that we have an error to correct.
				LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("vse.recorder.token.boundary.title"),
					message);
			}
		}
		// Clear the boundaries and exit.
		else if (command.equals(ModuleLegacy.resources.get("common.cancel.b"))) {
			// On cancel the fields are reset but verify() does not run, so the getters return
			// whatever an earlier OK left, or null.
			clearBoundarySelection();
			dispose();
		}
	}
	
	/**
	 * Checks selection and applies to boundaries.
	 */
	private void markBoundarySelection() {
		// Figure out selection.
		int start = textPane.getSelectionStart();
		int end = textPane.getSelectionEnd();
		// If we have a selection.
		if (start != end) {
			// Normalize beginning and end.
			if (start > end) {
				int hold = end;
				end = start;
				start = hold;
			}
			// Convert text pane offsets to offsets in the original text.
			start = toRealOffset(start);
			end = toRealOffset(end);
			// We're before the token begins.
			if (start < tokenStart) {
				// The left boundary always runs up to tokenStart, so the token and its left
				// boundary are contiguous.
				leftStart = start;
				leftLength = tokenStart - start;
			} else {
				// The right boundary is pinned to the token's end, whatever the selection's start,
				// so the boundary is always adjacent to the token.
				rightStart = tokenStart + tokenLength;
				rightLength = end - rightStart;
			}
			// Highlight them.
			applyHighlights();
		}
	}
	
	/**
	 * Converts an offset in the text pane to the matching offset in the original text.
	 * 
	 * @param paneOffset
	 *            The offset in the text pane.
	 * @return The offset in the original text.
	 */
	private int toRealOffset(int paneOffset) {
		int real = 0;
		for (int p = 0; p < paneOffset && real < realText.length(); p++) {
			if (realText.charAt(real) == '\r' && real + 1 < realText.length()
				&& realText.charAt(real + 1) == '\n') {
				real++;
			}
			real++;
		}
		return real;
	}
	
	/**
	 * Clears selection and removes from boundaries.
	 */
	private void clearBoundarySelection() {
		// Reset the boundaries.
		rightLength = 0;
		rightStart = 0;
		leftLength = 0;
		leftStart = 0;
		// Removes the highlights.
		applyHighlights();
	}
	
	/**
	 * Verifies that what the user has done is reasonable.
	 * 
	 * @return An error, if any.
	 */
	private String verify() {
		String text = realText;
		// Some verification of data.
		if (leftLength == 0 && tokenStart > 0) {
			return ModuleLegacy.resources.get("vse.recorder.token.boundary.need.left");
		}
		// The right side is only optional when the token runs to the very end of the text; an
		// empty left boundary is likewise allowed only when the token starts at index 0.
		if (rightLength == 0 && tokenStart + tokenLength < text.length()) {
			return ModuleLegacy.resources.get("vse.recorder.token.boundary.need.right");
		}
		// If we are thus far good, set up.
		leftTokenBoundary = leftLength == 0 ? null : text.substring(leftStart, leftStart
			+ leftLength);
		rightTokenBoundary = rightLength == 0 ? null : text.substring(rightStart, rightStart
			+ rightLength);
		// We're okay.
		return null;
	}
}
