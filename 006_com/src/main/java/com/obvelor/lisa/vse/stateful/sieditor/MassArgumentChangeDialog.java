/*
 * A modal dialog that finds request arguments across a whole service image by name and/or value
 * and applies the chosen edits to every match. The constructor builds rows that pair a checkbox
 * with an editor, and listeners tick a row's checkbox when its editor is touched. On "update",
 * isEditorValid checks the form, then doMassChange runs doCallback inside a processing dialog.
 * doCallback walks each conversation's starter tree and each stateless transaction, editing the
 * arguments of every transaction's request. The counters changedArguments and changedRequests are
 * reset before each run and drive the result message and showDialog's return value.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.stateful.common.MagicStringGenerator;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.text.RegexUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements ActionListener for the Update and Cancel buttons, and ProcessingCallback so that
 * doMassChange can hand itself to the processing dialog.
 */
final class MassArgumentChangeDialog extends JDialog implements ActionListener, ProcessingCallback {

	/**
	 * matches() reads the selected index as the match mode: 0 is exact equality, 1 is substring
	 * and 2 is a regular expression. The resource entries must stay in that order.
	 */
	private static final String[] MATCH_TYPES = ModuleLegacy.resources.getAll("vse.mass.change.request.arguments.search.type.");
	/**
	 * changeArgument reads index 0 of these combos as false and any higher index as true, for the
	 * magic-string, case-sensitive and numeric flags.
	 */
	private static final String[] MS_TYPES = ModuleLegacy.resources.getAll("vse.mass.change.request.arguments.ms.type.");
	private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);

	private ServiceImage	_si;
	private Request			_req;
	private JCheckBox		searchName;
	private JComboBox		nameSearchType;
	private JTextField		nameSearchText;
	private JCheckBox		searchValue;
	private JComboBox		valueSearchType;
	private JTextField		valueSearchText;
	private JCheckBox		changeName;
	private JTextField		newName;
	private JCheckBox		changeNameInSession;
	private JTextField		newNameInSession;
	private JCheckBox		changeOperator;
	private JComboBox		newOperator;
	private JCheckBox		changeValue;
	private JTextField		newValue;
	private JCheckBox		changeMagicString;
	private JComboBox		newMagicString;
	private JCheckBox		changeCaseSensitiveString;
	private JComboBox		newCaseSensitiveString;
	private JCheckBox		changeNumericString;
	private JComboBox		newNumericString;
	private JCheckBox		changeDatePattern;
	private JTextField		newDatePattern;
	/**
	 * Both counters are reset in doMassChange and incremented in applyChanges during the callback.
	 * changedArguments > 0 becomes showDialog's result.
	 */
	private transient int changedArguments;
	private transient int changedRequests;

	/**
	 * Returns true only if the last update run changed at least one argument. Cancelling, or never
	 * pressing Update, leaves the counter at its initial zero.
	 */
	static boolean showDialog(ServiceImage si, Request req, Parameter prototype) {
		MassArgumentChangeDialog dlg = new MassArgumentChangeDialog(si, req, prototype);
		SwingMisc.showDialogBox(dlg);
		return dlg.changedArguments > 0;
	}

	private MassArgumentChangeDialog(ServiceImage si, Request req, Parameter prototype) {
		super(LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), true);
		_si = si;
		_req = req;

		searchName = new JCheckBox(ModuleLegacy.resources.get("vse.mass.change.request.arguments.search.name"), true);
		nameSearchType = new JComboBox(MATCH_TYPES);
		// A prototype's key and value prefill the two search fields. The text is set before the
		// TextToCB listeners exist, so no event fires, and only name search starts ticked even
		// when a value is prefilled.
		nameSearchText = new JTextField(prototype==null ? null : prototype.getKey(), 16);
		searchValue = new JCheckBox(ModuleLegacy.resources.get("vse.mass.change.request.arguments.search.value"), false);
		valueSearchType = new JComboBox(MATCH_TYPES);
		valueSearchText = new JTextField(prototype==null ? null : prototype.getValue(), 16);
		changeName = new JCheckBox();
		newName = new JTextField(16);
		changeNameInSession = new JCheckBox();
		newNameInSession = new JTextField(16);
		changeOperator = new JCheckBox();
		newOperator = new JComboBox(ArgumentType.Operator.values());
		changeValue = new JCheckBox();
		newValue = new JTextField(16);
		changeMagicString = new JCheckBox();
		newMagicString = new JComboBox(MS_TYPES);
		changeCaseSensitiveString = new JCheckBox();
		newCaseSensitiveString = new JComboBox(MS_TYPES);
		changeNumericString = new JCheckBox();
		newNumericString = new JComboBox(MS_TYPES);
		changeDatePattern = new JCheckBox();
		newDatePattern = new JTextField(16);

		searchName.setMargin(EMPTY_MARGIN);
		searchValue.setMargin(EMPTY_MARGIN);
		changeName.setMargin(EMPTY_MARGIN);

		JComponent cp = (JComponent)getContentPane();
		OkCancelPanel okc = new OkCancelPanel(this);
		okc.getOk().setText(ModuleLegacy.resources.get("vse.mass.change.request.arguments.update"));
		// These action commands are the strings that actionPerformed dispatches on.
		okc.getOk().setActionCommand("update");
		okc.getCancel().setActionCommand("cancel");
		// Each add below passes a string key as the layout constraint that ExpressionLayout uses
		// to place the component.
		cp.setLayout(new ExpressionLayout("MassArgumentChangeDialog"));
		cp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		cp.add("sn", searchName);
		cp.add("nsType", nameSearchType);
		cp.add("nsText", nameSearchText);
		cp.add("sv", searchValue);
		cp.add("vsType", valueSearchType);
		cp.add("vsText", valueSearchText);
		cp.add("set", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set")));
		cp.add("sep", new JSeparator());
		cp.add("cn", changeName);
		cp.add("cnL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.name"), SwingConstants.RIGHT));
		cp.add("nn", newName);
		cp.add("cnis", changeNameInSession);
		cp.add("cnisL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.name.in.session"), SwingConstants.RIGHT));
		cp.add("nnis", newNameInSession);
		cp.add("co", changeOperator);
		cp.add("coL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.operator"), SwingConstants.RIGHT));
		cp.add("no", newOperator);
		cp.add("cv", changeValue);
		cp.add("cvL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.value"), SwingConstants.RIGHT));
		cp.add("nv", newValue);
		cp.add("cms", changeMagicString);
		cp.add("cmsL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.magic.string"), SwingConstants.RIGHT));
		cp.add("nms", newMagicString);
		cp.add("ccss", changeCaseSensitiveString);
		cp.add("ccsL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.case.sensitive.string"), SwingConstants.RIGHT));
		cp.add("ncss", newCaseSensitiveString);
		cp.add("cns", changeNumericString);
		cp.add("cnsL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.numeric.string"), SwingConstants.RIGHT));
		cp.add("nns", newNumericString);
		cp.add("cdp", changeDatePattern);
		cp.add("cdpL", new JLabel(ModuleLegacy.resources.get("vse.mass.change.request.arguments.set.date.pattern"), SwingConstants.RIGHT));
		cp.add("ndp", newDatePattern);
		cp.add("okc", okc);

		ITKODialog.assignEnterEscButtons(cp, okc.getOk(), okc.getCancel());
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Ties each editor to its checkbox so that typing text or picking a combo entry marks that
		// search or change as active.
		new TextToCB(searchName, nameSearchText);
		new TextToCB(searchValue, valueSearchText);
		new TextToCB(changeName, newName);
		new TextToCB(changeNameInSession, newNameInSession);
		new TextToCB(changeValue, newValue);
		new TextToCB(changeDatePattern, newDatePattern);
		new ActionToCB(changeOperator, newOperator);
		new ActionToCB(changeMagicString, newMagicString);
		new ActionToCB(changeCaseSensitiveString, newCaseSensitiveString);
		new ActionToCB(changeNumericString, newNumericString);
	}

	/**
	 * For "update", a validation error shows a message and leaves the dialog open for correction.
	 * "cancel" simply disposes it.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals("update")) {
			String err = isEditorValid();
			if (err == null) {
				doMassChange();
			}else{
				LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), err);
			}
		}else if (cmd.equals("cancel")) {
			dispose();
		}
	}

	/**
	 * Returns null when the form is usable, otherwise a localized error. At least one search must
	 * be ticked, and each ticked search needs text. Regex mode (index 2) must compile; for example
	 * a name search of "(" in regex mode fails here. Renaming needs a non-empty name, and at least
	 * one change must be ticked.
	 */
	private String isEditorValid() {
		if ((!searchName.isSelected() && !searchValue.isSelected()) ||
			(searchName.isSelected() && StrUtil.isEmpty(nameSearchText.getText())) ||
			(searchValue.isSelected() && StrUtil.isEmpty(valueSearchText.getText()))) {
			return ModuleLegacy.resources.get("vse.mass.change.request.arguments.cant.search");
		}
		if (searchName.isSelected() && nameSearchType.getSelectedIndex()==2) {
			try {
				RegexUtil.getPattern(nameSearchText.getText());
			}catch (Throwable th) {
				return ModuleLegacy.resources.get("vse.mass.change.request.arguments.bad.name.pattern");
			}
		}
		if (searchValue.isSelected() && valueSearchType.getSelectedIndex()==2) {
			try {
				RegexUtil.getPattern(valueSearchText.getText());
			}catch (Throwable th) {
				return ModuleLegacy.resources.get("vse.mass.change.request.arguments.bad.value.pattern");
			}
		}
		// Only the rename requires text. An empty value, name-in-session or date pattern is
		// accepted, and normalize turns a blank field into null.
		int n = 0;
		if (changeName.isSelected()) {
			if (StrUtil.isEmpty(newName.getText())) {
				return ModuleLegacy.resources.get("vse.mass.change.request.arguments.no.new.name");
			}
			n++;
		}
		if (changeNameInSession.isSelected()) n++;
		if (changeOperator.isSelected()) n++;
		if (changeValue.isSelected()) n++;
		if (changeMagicString.isSelected()) n++;
		if (changeCaseSensitiveString.isSelected()){ n++;}
		if (changeNumericString.isSelected()) n++;
		if (changeDatePattern.isSelected()) n++;
		if (n==0) {
			return ModuleLegacy.resources.get("vse.mass.change.request.arguments.no.sets");
		}
		return null;
	}

	private void doMassChange() {
		// Resetting here keeps counts from earlier runs from adding up when the user retries after
		// a zero-match run.
		changedArguments = 0;
		changedRequests = 0;
		try {
			// apply to all transactions in the service image
			LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.mass.change.request.arguments.working"), this, false);
		}catch (Throwable th) {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), ModuleLegacy.resources.get("vse.mass.change.request.arguments.update.error"), th);
			return;
		}
		// When nothing matched, answering yes returns and keeps the dialog open so the search can
		// be adjusted. Answering no falls through to dispose.
		if (changedArguments==0) {
			if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), ModuleLegacy.resources.get("vse.mass.change.request.arguments.retry"))) {
				return;
			}
		}else{
			// The singular message takes no counts. The plural one gets both numbers, for example
			// 5 arguments changed across 2 requests.
			String msg = changedArguments==1 ? ModuleLegacy.resources.get("vse.mass.change.request.arguments.one.affected") : ModuleLegacy.resources.get("vse.mass.change.request.arguments.many.affected", new Object[]{new Integer(changedArguments), new Integer(changedRequests)});
			LisaGuiPanel.infoMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.mass.change.request.arguments.title"), msg);
		}
		dispose();
	}

	/**
	 * The argument is ignored. Conversations without a starter are skipped.
	 */
	public void doCallback(Object arg0) {
		for (Conversation conv : _si.getConversations()) {
			TransactionNode start = conv.getStarter();
			if (start!=null) {
				processTransaction(start);
			}
		}
		for (TransactionNode tn : _si.getStatelessTransactions()) {
			processTransaction(tn);
		}
	}

	/**
	 * Depth-first and recursive: the node itself, then its specific transactions, then each child
	 * subtree. Recursion depth grows with tree depth.
	 */
	private void processTransaction(TransactionNode tn) {
		applyChanges(tn);
		for (Transaction t : tn.getSpecifics()) {
			applyChanges(t);
		}
		for (TransactionNode child : tn.getChildren()) {
			processTransaction(child);
		}
	}

	/**
	 * Adds every matching argument of one request to the totals. The request counts once however
	 * many of its arguments changed, and prepareForStorage runs only when at least one did.
	 */
	private void applyChanges(Transaction t) {
		int n = 0;
		Request req = t.getRequest();
		for (Parameter p : req.getArguments()) {
			if (changeArgument(p, t)) n++;
		}
		if (n>0) {
			changedArguments += n;
			changedRequests++;
			req.prepareForStorage();
		}
	}

	/**
	 * The ticked searches combine with AND, and unticked ones are ignored. Matching uses the
	 * argument's key and value before any edit below. A match always returns true, which counts as
	 * a change because validation requires at least one ticked change.
	 */
	private boolean changeArgument(Parameter p, Transaction t) {
		if ((searchName.isSelected() && !matches(p.getKey(), nameSearchType, nameSearchText)) ||
			(searchValue.isSelected() && !matches(p.getValue(), valueSearchType, valueSearchText))) return false;
		if (changeName.isSelected()) {
			// The new name is trimmed here, while the new value below is stored exactly as typed.
			p.setKey(newName.getText().trim());
		}
		if (changeNameInSession.isSelected()) {
			ArgumentType.getType(p).setNameInSession(normalize(newNameInSession));
		}
		if (changeOperator.isSelected()) {
			ArgumentType.getType(p).setOperator((ArgumentType.Operator)newOperator.getSelectedItem());
		}
		if (changeValue.isSelected()) {
			p.setValue(newValue.getText());
		}
		if (changeMagicString.isSelected()) {
			// After the flag is set, MagicStringGenerator is updated for this transaction and
			// argument.
			ArgumentType.getType(p).setMagicString(newMagicString.getSelectedIndex()>0);
			MagicStringGenerator.updateMagicStringsFromRequestArgument(t, p);
		}
		if (changeCaseSensitiveString.isSelected()) {
			ArgumentType.getType(p).setCaseSensitive(newCaseSensitiveString.getSelectedIndex() > 0);
		}
		if (changeNumericString.isSelected()) {
			ArgumentType.getType(p).setNumeric(newNumericString.getSelectedIndex()>0);
		}
		if (changeDatePattern.isSelected()) {
			ArgumentType.getType(p).setDatePattern(normalize(newDatePattern));
		}
		return true;
	}

	/**
	 * The search text is used untrimmed. For val "acctId" and q "acct", index 0 gives false and
	 * index 1 gives true. A regex that throws counts as no match instead of aborting the run.
	 */
	private boolean matches(String val, JComboBox mt, JTextField patt) {
		String q = patt.getText();
		switch (mt.getSelectedIndex()) {
			case 0:
				return val.equals(q);
			case 1:
				return val.indexOf(q)>=0;
			case 2:
				try {
					return RegexUtil.isMatch(q, val);
				}catch (Throwable th) {
					return false;
				}
		}
		return false;
	}

	/**
	 * Whitespace-only input yields null instead of an empty string. For example "  " gives null
	 * and " x " gives "x".
	 */
	private String normalize(JTextField fld) {
		String val = fld.getText().trim();
		return val.length()==0 ? null : val;
	}


	/**
	 * An insert always ticks the box. A removal unticks it only once the field is empty, so
	 * deleting part of the text keeps the row active. Attribute-only changedUpdate events are
	 * ignored.
	 */
	private static final class TextToCB implements DocumentListener {
		private JCheckBox box;
		private JTextField field;
		TextToCB(JCheckBox cb, JTextField tf) {
			box = cb;
			field = tf;
			tf.getDocument().addDocumentListener(this);
		}
		public void changedUpdate(DocumentEvent arg0) {
			// don't care
		}
		public void insertUpdate(DocumentEvent arg0) {
			box.setSelected(true);
		}
		public void removeUpdate(DocumentEvent arg0) {
			if (field.getText().length()==0) box.setSelected(false);
		}
	}

	/**
	 * Any action event from the combo ticks the box. Nothing here ever unticks it, so the user
	 * must clear the checkbox by hand.
	 */
	private static final class ActionToCB implements ActionListener {
		private JCheckBox box;
		ActionToCB(JCheckBox cb, JComboBox tf) {
			box = cb;
			tf.addActionListener(this);
		}
		public void actionPerformed(ActionEvent arg0) {
			box.setSelected(true);
		}
	}

}
