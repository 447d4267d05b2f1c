/*
 * Swing editor for a send-email test step. It builds a form with sender, recipients, subject,
 * message, an attachment table and an on-error node picker, fills it from the step's string
 * property map, and writes the map back on save. display() must run before anything else: its
 * first call resolves the controller and builds every widget through setup(), and each call
 * reloads values from the step. The "Attachments" value is the table's rows joined with '|'. A
 * send-test button checks required fields and mails the current form through SendEmailExecutor
 * using the selected connection asset, resolved in the asset context that configChanged keeps
 * current.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.AssetSelector;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.JTableButtonSupport;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class SendEmailStepEditor extends CustomEditor implements ConfigListener {

	@NonNls
	static public final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
	@NonNls
	static public final String CLASS = "com.obvelor.lisa.glass.SendEmailStepEditor";

	/**
	 * Null until the first display(); that null check is what makes setup() run only once.
	 */
	private SendEmailStepController stepController;
	/**
	 * Cached from the step controller; the send-test button uses it to reach the running test
	 * exec.
	 */
	protected TestCaseInfo tci;
	private PrefillCombo from;
	private PrefillCombo to;
	private PrefillCombo cc;
	private PrefillCombo bcc;
	private PrefillCombo subject;
	private LisaTextArea message;
	/**
	 * Created with an empty list at construction so the table built in setup() and the loader
	 * share one model instance.
	 */
	private EmailAttachmentsTableModel attachmentModel = new EmailAttachmentsTableModel(new LinkedList<String>());
	private BrandedTable attachmentTable;
	private NodeListDropdown onError = new NodeListDropdown(GlassModule.resources.get("email.if.env.error"));

	/**
	 * Replaced on every configuration change; the send-test button also passes it when resolving
	 * the connection asset.
	 */
	private AssetContext context;
	private AssetSelector<HtmlEmail> selector;
	
	/**
	 * Always returns null; the required-field checks in _isEditorValid run only before a test
	 * send.
	 */
	public String isEditorValid() {
		return null;
	}

	@Override
	public void display() {
		// Later calls skip widget creation and only reload field values from the step.
		if (stepController == null) {
			stepController = (SendEmailStepController) getController().getTestNode();
			tci = stepController.getTestCaseInfo();
			setup();
		}
		initializeUIFromNode(stepController.getStep());
	}

	@Override
	public void save() {
		// Relies on display() having run, since stepController and selector are only set there.
		SendEmailStep node = stepController.getStep();
		
		node.setEmailConnRefAsset(selector.getRefAsset());
		// The whole map is replaced, so keys the editor does not produce are dropped from the
		// step.
		Map<String,String> props = getPropertiesFromEditor();
		node.setProperties(props);
		
		node.setOnError(onError.getCurrentNodeName()); 
	}

	public void setOnError(String errorNode) {
		onError.setCurrElement(errorNode);
	}

	
	/**
	 * Address fields are trimmed while subject and message keep their whitespace; attachment rows
	 * are joined in table order, e.g. rows "a.txt" and "b.pdf" give "a.txt|b.pdf".
	 */
	private Map<String, String> getPropertiesFromEditor() {
		Map<String,String> props = new HashMap<String,String>();
		props.put("From", from.getText().trim());
		props.put("To", to.getText().trim());
		props.put("Cc", cc.getText().trim());
		props.put("Bcc", bcc.getText().trim());
		props.put("Subject", subject.getText());
		props.put("Message", message.getText());
		
		// The "Attachments" key is left out entirely when the table has no rows.
		if ((attachmentModel.getRowData()!=null)&& (attachmentModel.getRowCount()>0)) {
			Object[] attachments = attachmentModel.getRowData().toArray();
			StringBuilder sb = new StringBuilder();
			for (Object s : attachments) {
				if (sb.length()>0)  
					sb.append('|');
				sb.append(s);
			}
			props.put("Attachments", sb.toString());
		}
		return props;
	}

	/**
	 * Widgets must already exist, so this is only reached after setup() through display().
	 */
	private void initializeUIFromNode(SendEmailStep node) {
		// init connection ref ccombo and selection
		Asset<? extends HtmlEmail> connRefAsset = (Asset<? extends HtmlEmail>) node.getEmailConnRefAsset();
		// With no stored asset, the selector keeps whatever it last showed.
		if (connRefAsset != null) {
			selector.setSelectedAsset((Asset<HtmlEmail>) connRefAsset);
		} 
		
		// init props
		Map<String, String> props = node.getProperties();
		from.setText(props.get("From"));
		to.setText(props.get("To"));
		cc.setText(props.get("Cc"));
		bcc.setText(props.get("Bcc"));
		subject.setText(props.get("Subject"));
		message.setText(props.get("Message"));
		String attachmentsStr = props.get("Attachments");
		if (attachmentsStr!=null) {
			// The regex escapes the pipe because a bare | is alternation; String.split also drops
			// trailing empty pieces, so "a.txt|" yields just "a.txt".
			String[] attachments = attachmentsStr.split("\\|");
			// Copied into a LinkedList because Arrays.asList is fixed-size and addRow appends to
			// this list.
			attachmentModel.setRowData(new LinkedList(Arrays.asList(attachments)));
			attachmentModel.refresh();
		}

		// init onError ComboBox
		onError.setList(stepController.getTestCaseInfo().getNodes());
		String temp = node.getOnError();
		// A missing or empty on-error target falls back to "abort".
		if (StrUtil.isEmpty(temp))
			temp = "abort";
		onError.setCurrentNodeName(temp); 
	}

	/**
	 * Set up the GUI.
	 */
	private void setup() {
		setLayout(new BorderLayout());

		GridPanel paramPanel = new GridPanel(10);

		((TestNodeInfo) getController()).getTestCaseInfo().addConfigListener(this);
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
		selector = new AssetSelector<HtmlEmail>(context, new String[] { HtmlEmail.class.getName() });
		selector.setToolTipText(GlassModule.resources.get("email.connection.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.connection.label"), SwingConstants.RIGHT), selector);

		// Each field gets its own key, the runtime class name plus a suffix such as ".from".
		from = new PrefillCombo(getClass().getName() + ".from", null, LisaPrefs.getLisaPrefsObj(),true, paramPanel.getPanel());
		from.setTooltipText(GlassModule.resources.get("email.from.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.from.label"), SwingConstants.RIGHT), from.getComponent());

		to = new PrefillCombo(getClass().getName() + ".to", null, LisaPrefs.getLisaPrefsObj(), true, paramPanel.getPanel());
		to.setTooltipText(GlassModule.resources.get("email.to.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.to.label"), SwingConstants.RIGHT), to.getComponent());

		cc = new PrefillCombo(getClass().getName() + ".cc", null, LisaPrefs.getLisaPrefsObj(), true, paramPanel.getPanel());
		cc.setTooltipText(GlassModule.resources.get("email.cc.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.cc.label"), SwingConstants.RIGHT), cc.getComponent());

		bcc = new PrefillCombo(getClass().getName() + ".bcc", null, LisaPrefs.getLisaPrefsObj(), true, paramPanel.getPanel());
		bcc.setTooltipText(GlassModule.resources.get("email.bcc.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.bcc.label"), SwingConstants.RIGHT), bcc.getComponent());

		subject = new PrefillCombo(getClass().getName() + ".subject", null, LisaPrefs.getLisaPrefsObj(), true, paramPanel.getPanel());
		subject.setTooltipText(GlassModule.resources.get("email.subject.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.subject.label"), SwingConstants.RIGHT), subject.getComponent());

		message = new LisaTextArea(5, 25);
		message.setWrapStyleWord(true);
		message.setLineWrap(true);
		message.setToolTipText(GlassModule.resources.get("email.message.tooltip"));
		// Overrides the five rows given to the constructor.
		message.setRows(18);
		JScrollPane scrollPane = new JScrollPane(message);
		paramPanel.add(new JLabel(GlassModule.resources.get("email.message.label"), SwingConstants.RIGHT), scrollPane);

		attachmentTable = new BrandedTable(attachmentModel, attachmentModel, true, null);
		attachmentTable.getTable().setPreferredScrollableViewportSize(new Dimension(100, 90));
		attachmentTable.setToolTipText(GlassModule.resources.get("email.attachments.tooltip"));
		paramPanel.add(new JLabel(GlassModule.resources.get("email.attachments.label"), SwingConstants.RIGHT), attachmentTable);
		
		JButton browseButton = new JButton(GlassModule.resources
						.get("email.attachments.browse.button.label"));
		// Column 1 is drawn as this button; the model returns the button label for that column and
		// ignores writes to it.
		JTableButtonSupport.setTableColumnAsButton(browseButton, attachmentTable.getTable(),
				1, StripedListRenderer.getBackground("Table", 0),
				StripedListRenderer.getBackground("Table", 1));

		browseButton.setToolTipText(GlassModule.resources
				.get("email.attachments.browse.button.tooltip"));
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled or empty choice leaves the row unchanged; otherwise the path goes
				// into column 0 of the selected row.
				String attachFile = LisaBrowseForStreamButton.browseFilesystem(true,
						"", null, new SimpleFileFilter(new String[] { "*.*" },
								null), SendEmailStepEditor.this, null, false, null);
				if (attachFile != null && attachFile.length() > 0) {
					attachmentTable.getTable().setValueAt(attachFile, attachmentTable.getTable().getSelectedRow(), 0);
				}
			}
		});

				
		add(paramPanel.getPanel(), BorderLayout.CENTER);

		// add Send Test button at the bottom
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.PAGE_AXIS));
		JButton sendTestBtn = new JButton(GlassModule.resources.get("email.sendtest.label"));
		sendTestBtn.setToolTipText(GlassModule.resources.get("email.sendtest.tooltip"));
		sendTestBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stops before sending when a required field is missing, showing the combined
				// message instead.
				String msg = _isEditorValid();
				if (msg != null) {
					LisaGuiPanel.errorMsg(null, getName(), msg);
					return;
				}
				Map<String, String> mailProp = getPropertiesFromEditor();
				try {
					SendEmailExecutor mailExec = new SendEmailExecutor();
					// Sends what is in the editor now, not the saved step, so unsaved edits can be
					// tried.
					mailExec.sendEmail(tci.getTestExec(), mailProp, selector.getRefAsset().getAsset(context));
					LisaGuiPanel.infoMsg(null, getName(), GlassModule.resources.get("email.sent.success"));
				} catch (EmailException | IOException | LisaException e1) {
					LisaGuiPanel.errorMsg(null, getName(), GlassModule.resources.get("email.send.failed", e1.getMessage()), e1);
				}
			}
		});
		btnPanel.add(sendTestBtn);
		btnPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		// The picker must hold a value, and a property reference is accepted as one.
		onError.setAllowEmpty(false);
		onError.setAllowProperty(true);
		btnPanel.add(onError);

		add(btnPanel, BorderLayout.SOUTH);

	}

	/* editor specific validations */
	private String _isEditorValid() {
		// Builds a comma-separated list of missing items, e.g. empty From plus empty To, Cc and
		// Bcc gives the From label, ", " and the recipient text; any one of To, Cc or Bcc
		// suffices.
		String missing = "";
		if (StrUtil.isEmpty(from.getText()))
			missing += (missing.isEmpty() ? "" : ", ") +  GlassModule.resources.get("email.from.label");
		if (StrUtil.isEmpty(to.getText()) && StrUtil.isEmpty(cc.getText()) && StrUtil.isEmpty(bcc.getText()))
			missing += (missing.isEmpty() ? "" : ", ") + GlassModule.resources.get("email.recipient.missing");
		// Ends any cell edit in progress so a path still being typed is committed to the model
		// before the properties are read.
		SwingMisc.endTableCellEditing(attachmentTable.getTable());
		return missing.isEmpty() ? null : GlassModule.resources.get("email.required.field.missing", missing); 
	}
	
	/**
	 * When the config changes, we have to make sure to let the assets know.
	 * 
	 * @param newconfig
	 *            the new configuration
	 */
	public void configChanged(Configuration newconfig) {
		// The context is rebuilt for the new configuration even before the selector exists, so
		// setup-time state stays in step.
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig);
		// The selector is created in setup() after the listener is registered, so it can still be
		// null here.
		if (selector != null) {
			selector.assetContextChanged(context);
		}
	}

	@SuppressWarnings("serial")
	class EmailAttachmentsTableModel extends ListListTableModel {
		public EmailAttachmentsTableModel(List<String> rows) {
			List<String> colsList = new LinkedList<String>();
			colsList.add("");
			colsList.add("");
			setColumnHeaders(colsList);
			setRowData(rows);
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			try {
				// Writes past the last row are skipped and only logged at debug level.
				if (rows.size() <= rowIndex) {
					cat.debug("Ignoring attempt to assign value to non-existent row");
					return;
				}
				switch (columnIndex) {
				case 0:
					rows.set(rowIndex, aValue);
					fireTableCellUpdated(rowIndex, columnIndex);
					break;
				// Column 1 shows the button, so writes to it are discarded.
				case 1:
					break;
				}
			} catch (Throwable tw) {
				cat.error("Error:" + tw.getMessage(), tw);
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			try {
				switch (columnIndex) {
				case 0:
					// An out-of-range row throws here and the catch turns it into "".
					return rows.get(rowIndex);
				case 1:
					return GlassModule.resources
					.get("email.attachments.browse.button.label");
				}
				return "";
			} catch (Exception ex) {
				return "";
			}
		}

		/**
		 * Appends an empty path row for the user to fill in or browse; the row list must be
		 * mutable.
		 */
		public void addRow(JTable table) {
			List<String> rowsList = getRowData();
			rowsList.add(new String());
			refresh();
		}

		/**
		 * Double-clicks do nothing; paths are set by typing or the browse button.
		 */
		public void dblClick(JTable table, int row, int column) {}
	}
}
