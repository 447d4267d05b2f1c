/*
 * Lets the user pick a Swagger document, has a FromSwaggerProtocolHandler parse it, and shows the
 * parsed endpoint, the request and response MIME type choices, and one checkbox per method to
 * mock. display binds the handler and fills the panel from its saved state. Browsing, refreshing
 * or picking a combo entry runs userChoseNewSwaggerEndpoint, which validates the text, calls
 * parseSWAGGER, turns parse failures into exceptions, and then either rebuilds the lists from the
 * handler or clears them and shows an error. The handler is shared state: the MIME combos write
 * selections back into it, and getMethodsToTest reads the checked boxes.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.quickstart.OptionsPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.vse.swagger.SwaggerEndpoint;
import com.obvelor.lisa.vse.swagger.SwaggerException;
import com.obvelor.lisa.vse.swagger.SwaggerMethod;
import com.obvelor.lisa.vse.swagger.SwaggerMimeType;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.ui.NxWSStepEditor;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;
import com.obvelor.util.swing.controls.Hyperlink;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwaggerPanel extends JPanel implements ActionListener {
	

	/**
	 * Shows a SwaggerMimeType by its getMimeType() value. Any other value, including null from an
	 * empty combo, goes to the default renderer unchanged.
	 */
	private class MimeTypeRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			
			Object item = value;
			if( item instanceof SwaggerMimeType ) {
				item = ((SwaggerMimeType) item).getMimeType();
			}
			
			return super.getListCellRendererComponent(list, item, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Clamps a negative width to 1 before asking Swing for the baseline, because
	 * JComponent.getBaseline rejects negative sizes with an IllegalArgumentException.
	 */
	private class LisaComboBox extends JComboBox {
		public int getBaseline(int width, int height) {
			if (width < 0) {
				width = 1;
			}
			return super.getBaseline(width, height);
		}
	}
	private static final long serialVersionUID = -6917436504057950590L;

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

	/**
	 * Shared logger for validation and parse errors.
	 */
	private static Log log = LogFactory.getLog(SwaggerPanel.class.getName());

	/**
	 * Passed as the first argument to PrefillCombo, together with the LisaPrefs object.
	 */
	private static final String FILE_KEY = "com.ca.sv.swagger.swaggerfile";

	/**
	 * Pre-built list of SWAGGER files for quick inclusion.
	 */
	public static final String[] PRE_DEF_STATICLIST = StrUtil.makeArrayFromCommas(System.getProperty(
			"lisa.example.swaggers", ""));

	/**
	 * Zero margins are applied to each method checkbox so the vertical list stays compact.
	 */
	private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * Its trimmed text is both the source that gets parsed and the value compared with
	 * savedSwaggerURL.
	 */
	private PrefillCombo swagger;

	/**
	 * Read-only field that shows the parsed endpoint's display URL; clearMostFields empties it.
	 */
	private JTextField endpoint;

	/**
	 * Shows the progress icon while parsing, then the empty or error icon; after an error,
	 * endpointError makes it clickable.
	 */
	private JLabel endpointUpdate;

	/**
	 * Single-space text keeps the row height when idle; ErrorDisplayer turns it into a red,
	 * clickable parse-error line.
	 */
	private JLabel status;

	private JTabbedPane requestTabs;

	private Hyperlink all;

	private Hyperlink none;

	/**
	 * Must hold only MethodCheckBox children, since setTestMethods and getMethodsToTest cast every
	 * component.
	 */
	private JPanel methods;

	/**
	 * Trimmed handler URL recorded by display; together with savedSwaggerEndpoint it decides
	 * whether earlier method selections are restored.
	 */
	private String savedSwaggerURL;

	/**
	 * Items are SwaggerMimeType objects taken from the handler's option lists.
	 */
	private JComboBox requestType = new JComboBox();
	private JComboBox responseType = new JComboBox();
	private JScrollPane methodsScrollPane;
	private ErrorDisplayer errorDisplayer;
	/**
	 * A single instance is reused across attempts and attached to endpointUpdate only once.
	 */
	private ErrorMouseAdapter endpointError = new ErrorMouseAdapter();
	private SwaggerEndpoint savedSwaggerEndpoint;
	/**
	 * Set only by display; every parse, MIME selection and method lookup goes through it.
	 */
	private FromSwaggerProtocolHandler handlerInstance;

	/**
	 * Writes the user's request MIME choice into the handler. Only SELECTED events count, so the
	 * DESELECTED event for the old item is ignored.
	 */
	private ItemListener requestMIMEListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if( e.getStateChange() == ItemEvent.SELECTED) {
				handlerInstance.setSelectedRequestMimeType( (SwaggerMimeType) SwaggerPanel.this.requestType.getSelectedItem() );
			}
		}
	};
	/**
	 * Same as the request listener, for the response MIME combo.
	 */
	private ItemListener responseMIMEListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if( e.getStateChange() == ItemEvent.SELECTED) {
				handlerInstance.setSelectedResponseMimeType( (SwaggerMimeType) SwaggerPanel.this.responseType.getSelectedItem() );
			}
		}
	};
	

	
	/**
	 * Builds and wires the components, then places them with ExpressionLayout strings that refer
	 * to components by their 'name' values, so those names must stay consistent across the add
	 * calls.
	 */
	public SwaggerPanel() {
		super(new ExpressionLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		JLabel fileLabel = new LisaLabel(ModuleWS.resources
				.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.str.17"));
		// PrefillCombo is built with the preference key, the predefined list and the LisaPrefs
		// object.
		swagger = new PrefillCombo(FILE_KEY, null, PRE_DEF_STATICLIST, LisaPrefs.getLisaPrefsObj(), false, null);
		Component comp = swagger.getComponent();
		if (comp instanceof JComponent) {
			((JComponent) comp).setOpaque(false);
		}
		// The browse action opens a file chooser limited to json and yaml and hands the result to
		// setSwaggerUrl, which ignores a null or empty result and unchanged text.
		swagger.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"),
				ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String url = LisaBrowseForStreamButton.browseFilesystem(
								true,
								ModuleWS.resources.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.str.16"),
								null,
								new SimpleFileFilter(new String[] {"json", "yaml"}, 
										ModuleWS.resources.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.str.21")),
								SwaggerPanel.this, null, true);
						SwaggerPanel.this.setSwaggerUrl(url);
					}
				});
		JButton refreshButton = ButtonManager.makeIconButton(ModuleWS.resources
				.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.str.4"), ModuleWS.resources.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.5"),
				"swaggercache");
		// Refresh always reparses, even when the text has not changed.
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				userChoseNewSwaggerEndpoint();
			}
		});
		JLabel endpointLabel = new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.22"));
		// Starts with a single space and is not editable; only parse results ever fill it.
		endpoint = new JTextField(" ");
		endpoint.setEnabled(true);
		endpoint.setEditable(false);
		endpoint.setVisible(true);
		endpointUpdate = new JLabel(NxWSStepEditor.emptyIcon);
		// Picking an entry reparses; display removes this listener while it sets the text itself.
		swagger.addItemListener(swaggerListener);
		requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
		all = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-all"));
		none = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-none"));
		status = new JLabel(" ", SwingConstants.CENTER);
		errorDisplayer = new ErrorDisplayer(status);
		// BoxLayout needs a reference to its target, so the panel is created first and its layout
		// is set later.
		methods = new JPanel(null);
		methodsScrollPane = new JScrollPane(methods);
		requestTabs.addTab(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.rest.method"), methodsScrollPane);
		all.setAlwaysUnderlined(true);
		none.setAlwaysUnderlined(true);
		methods.setLayout(new BoxLayout(methods, BoxLayout.Y_AXIS));
		
		requestType.setRenderer( new MimeTypeRenderer() );
		responseType.setRenderer( new MimeTypeRenderer() );
		
		// The label width is the widest of the two labels, so the file and endpoint fields start
		// at the same x.
		add(fileLabel, "name = 'fileLabel'; w = max (w, fileLabel.w, endpointLabel.w); h = max(h, file.h)");
		add(swagger.getComponent(),
				"name = 'file'; x = fileLabel.rx + 4; y = fileLabel.y; h = fileLabel.h; place: rx = refreshButton.x - 4");
		add(refreshButton,
				"name = 'refreshButton'; y = fileLabel.y; h = fileLabel.h; size: x = file.rx + 4; place: x = parent.rx - w");
		add(endpointLabel, "name ='endpointLabel'; y = fileLabel.by + 4; w = fileLabel.w; h = max(h, file.h)");
		add(endpoint,
				"name ='endpoint'; x = endpointLabel.rx + 4; y = endpointLabel.y; h = endpointLabel.h; w = file.w - 20");
		add(endpointUpdate,
				"name ='endpointUpdate' y = endpointLabel.y; h = endpointLabel.h; place: x = parent.rx - w - 20");
		
		add( new LisaLabel( ModuleWS.resources.get("com.obvelor.lisa.vse.stateful.protocol.http.SwaggerPanel.requestType")),
				"name ='requestTypeLabel'; y = endpointLabel.by + 4; h = max(h, file.h)" );
		// Each MIME combo is half the file field width, minus the label width, plus 37; for
		// example, a 400-pixel field and an 80-pixel label give 400/2 - 80 + 37 = 157.
		add( requestType, "name ='requestType'; x = requestTypeLabel.rx + 4; y = requestTypeLabel.y; h = requestTypeLabel.h; w = file.w / 2 - requestTypeLabel.w + 37");
		add( new LisaLabel( ModuleWS.resources.get("com.obvelor.lisa.vse.stateful.protocol.http.SwaggerPanel.responseType")),
				"name ='responseTypeLabel'; y = requestTypeLabel.y; x = requestType.rx + 4; h = max(h, file.h)" );
		add( responseType, "name ='responseType'; x = responseTypeLabel.rx + 4; y = responseTypeLabel.y; h = responseTypeLabel.h; w = file.w / 2 - requestTypeLabel.w + 37");
		
		add(new JLabel(ModuleLegacy.resources.get("qsp.new.nxws.test.test.what.rest"), SwingConstants.RIGHT),
				"name = 'testWhat'; y = requestTypeLabel.by + 4; h = max(h, all.h, none.h) ");
		add(all,
				"name = 'all'; y = testWhat.y; h = testWhat.h;  size: x = testWhat.rx + 8; place: x = refreshButton.rx -w - 20 - none.w");
		add(none, "name ='none'; y = testWhat.y; h = testWhat.h; size: x = all.rx + 8; place: x = refreshButton.rx - w");
		add(requestTabs, "name ='operations'; y = testWhat.by + 2; place: rx = parent.rx; by = parent.by ");
		// These stay disabled until a parse succeeds, because before that there are no boxes to
		// toggle.
		all.setEnabled(false);
		none.setEnabled(false);
		all.addActionListener(this);
		none.addActionListener(this);
		OptionsPanel.clearOpacity(this);
	}

	/**
	 * Binds the handler and fills the panel from its state. A null handler changes nothing and
	 * keeps the previous binding.
	 */
	public void display(FromSwaggerProtocolHandler protocolHandler) {
	
		if (protocolHandler != null) {
			// Detached so that setting the combo text below does not start a reparse.
			swagger.getCombo().removeItemListener(swaggerListener);

			handlerInstance = protocolHandler;
			
			// Only a non-empty URL is copied; otherwise the combo keeps its current text.
			if (protocolHandler.getSwaggerUrl() != null
					&& !protocolHandler.getSwaggerUrl().isEmpty()) {
				swagger.setText(protocolHandler.getSwaggerUrl());
				savedSwaggerURL = protocolHandler.getSwaggerUrl().trim();
			}

			SwaggerEndpoint swaggerEndpoint = protocolHandler
					.getSwaggerEndpoint();
			// The endpoint is remembered only when its display URL is non-empty. setName sets the
			// component name, not the visible text, which updateUIFromHandlerState fills in.
			if (swaggerEndpoint != null) {
				String swaggerEndpointName = swaggerEndpoint.getDisplayUrl();
				if (swaggerEndpointName != null
						&& !swaggerEndpointName.isEmpty()) {
					savedSwaggerEndpoint = swaggerEndpoint;
					endpoint.setName(swaggerEndpointName);
					swagger.saveThisEntry(swagger.getText());
				}
			}

			swagger.reset();
			// The lists are filled only if the handler already holds a parsed endpoint.
			if (protocolHandler.getSwaggerEndpoint() != null) {
				updateUIFromHandlerState();
			}
			
			swagger.addItemListener(swaggerListener);
		}

	}

	/**
	 * True only when both values are non-null, non-empty and equal. For example,
	 * ("a.json","a.json") gives true, while ("","") gives false.
	 */
	public boolean isSwaggerUrlEqual(String swagger1, String swagger2) {
		if (swagger1 != null && !swagger1.isEmpty()) {
			if (swagger2 != null && !swagger2.isEmpty()) {
				if (swagger1.equals(swagger2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares display URLs with the same rules: a null endpoint or an empty URL on either side
	 * gives false.
	 */
	public boolean isSwaggerEndpointEqual(SwaggerEndpoint endpoint1,
			SwaggerEndpoint endpoint2) {

		if (endpoint1 != null && endpoint1.getDisplayUrl() != null
				&& !endpoint1.getDisplayUrl().isEmpty()) {
			if (endpoint2 != null && endpoint2.getDisplayUrl() != null
					&& !endpoint2.getDisplayUrl().isEmpty()) {
				if (endpoint1.getDisplayUrl().equals(endpoint2.getDisplayUrl())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Needs a handler with a non-null endpoint, since one is read directly on the next line.
	 * display checks this, and userChoseNewSwaggerEndpoint only gets here after
	 * updateUIWithAnyErrorsFromParse has passed.
	 */
	private void updateUIFromHandlerState() {
		this.endpoint.setText(handlerInstance.getSwaggerEndpoint()
				.getDisplayUrl());
		swagger.saveThisEntry(swagger.getText().trim());

		List<SwaggerMethod> swaggermethods = null;
		SwaggerEndpoint endpoint = getSelectedEndpoint();
		if (endpoint != null) {
			swaggermethods = handlerInstance.getAllMethods();
		}

		// With no methods, nothing below runs, so the old boxes and MIME items remain.
		if (swaggermethods != null && swaggermethods.size() != 0) {
			all.setEnabled(true);
			none.setEnabled(true);

			methods.removeAll();
			for (SwaggerMethod method : swaggermethods) {
				// Methods with an empty display name get no checkbox and so can never be tested.
				if (StrUtil.isEmpty(method.getDisplayName())) {
					continue;
				}

				// Boxes start checked; a saved selection below can override this.
				MethodCheckBox box = new MethodCheckBox(method, true);
				box.setMargin(EMPTY_INSETS);
				box.setOpaque(false);

				// Earlier choices are restored only while the combo still names the URL and
				// endpoint recorded by display, matched by display name. For example, saved [GET
				// /a] against loaded [GET /a, POST /b] leaves GET /a checked and POST /b
				// unchecked; after parsing a different source, every box stays checked.
				if (handlerInstance.getMethodsToMock() != null) {
					if (isSwaggerUrlEqual(swagger.getText().trim(),
							savedSwaggerURL)
							&& isSwaggerEndpointEqual(endpoint,
									savedSwaggerEndpoint)) {
						boolean inlist = false;
						for (SwaggerMethod m : handlerInstance
								.getMethodsToMock()) {
							if (m.getDisplayName().equals(
									method.getDisplayName())) {
								inlist = true;
								break;
							}
						}
						box.setSelected(inlist);
					}
				}

				methods.add(box);
			}
			
			// Detached while refilling, because the first addItem into an empty JComboBox selects
			// that item and fires SELECTED, which would overwrite the handler's stored choice.
			this.requestType.removeItemListener( requestMIMEListener );
			this.requestType.removeAllItems();
			handlerInstance.getRequestMimeTypeOptions().forEach( (swaggerMimeType) -> this.requestType.addItem( swaggerMimeType ) );
			// The handler's choice is restored if it has one. Otherwise the combo's default, the
			// first option or null if there are none, is written back so both agree.
			if (null != handlerInstance.getSelectedRequestMimeType()) {
				this.requestType.setSelectedItem(handlerInstance.getSelectedRequestMimeType());
			} else {
				handlerInstance.setSelectedRequestMimeType((SwaggerMimeType) requestType.getSelectedItem());
			}
			this.requestType.addItemListener( requestMIMEListener );
			
			// Same refill sequence for the response types.
			this.responseType.removeItemListener( responseMIMEListener );
			this.responseType.removeAllItems();
			handlerInstance.getResponseMimeTypeOptions().forEach( (swaggerMimeType) -> this.responseType.addItem( swaggerMimeType ) );
			if (null != handlerInstance.getSelectedResponseMimeType()) {
				this.responseType.setSelectedItem(handlerInstance.getSelectedResponseMimeType());
			} else {
				handlerInstance.setSelectedResponseMimeType((SwaggerMimeType) responseType.getSelectedItem());
				
			}
			this.responseType.addItemListener( responseMIMEListener );

			
			
			// Children changed after the panel was shown, so layout and painting must be redone.
			this.endpoint.revalidate();
			this.endpoint.repaint();
			methods.revalidate();
			methods.repaint();
		}
	}

	/**
	 * Returns the trimmed text converted to a path against the project root. Empty text shows an
	 * error through setSwaggerParseError and throws, which stops the parse.
	 */
	private String validateDidUserChooseValidSwaggerURL() throws Exception {
		String fullSwaggerUrl = swagger.getText().trim();
		if (fullSwaggerUrl != null) {
			fullSwaggerUrl = fullSwaggerUrl.trim();
			if (StrUtil.isEmpty(fullSwaggerUrl)) {
				Exception exp = new Exception(
						ModuleWS.resources
								.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.err.5"));
				setSwaggerParseError(exp);
				throw exp;
			}

			fullSwaggerUrl = ProjectManager.convertPropertyStringToPath(
					fullSwaggerUrl, PanelUtils.computeProjectRoot());
		} else {
			Exception exp = new Exception(
					ModuleWS.resources
							.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.err.5"));
			setSwaggerParseError(exp);
			throw exp;
		}
		return fullSwaggerUrl;
	}

	/**
	 * Turns the handler's last parse result into a thrown exception. An exception status other
	 * than RESOURCE_OPEN_FAIL is reported with the parse-fail message.
	 */
	public void updateUIWithAnyErrorsFromParse() throws Exception {
		// A non-empty localized message means failure and is shown to the user; the unlocalized
		// text goes only to the log.
		String errMsgLoc = "";
		String errMsgunLoc = "";
		if (handlerInstance.getLastSwaggerException() != null) {
			SwaggerException.Status status = handlerInstance.getLastSwaggerException()
					.getStatus();
			// A resource that could not be opened gets its own message; every other status shares
			// a second one.
			if (status == SwaggerException.Status.RESOURCE_OPEN_FAIL) {
				errMsgLoc = ModuleWS.resources
						.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.err.1");
			} else {
				errMsgLoc = ModuleWS.resources
						.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.err.3");
			}
		} else if (handlerInstance.getSwaggerEndpoint() == null) {
			errMsgLoc = ModuleWS.resources
					.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.err.4");
			errMsgunLoc = "No endpoint defined in the SWAGGER";
		}

		if (!errMsgLoc.isEmpty()) {
			log.error(errMsgunLoc);
			Exception exp = new Exception(errMsgLoc);
			setSwaggerParseError(exp);
			throw exp;
		} else {
			// On success, the status line is cleared and select-all/none become usable.
			this.status.setText(" ");
			all.setEnabled(true);
			none.setEnabled(true);
		}
	}

	/**
	 * Called when the user has selected a new Swagger source. Parses it and
	 * refreshes the panel, or shows the error that occurred.
	 */
	protected void userChoseNewSwaggerEndpoint() {
		// Clears the previous error state first, so a stale error is no longer shown or clickable
		// during the new attempt.
		errorDisplayer.deactivate();
		endpointUpdate.setIcon(NxWSStepEditor.progressIcon);
		endpointUpdate.setCursor(Cursor.getDefaultCursor());
		// Stays the empty icon on success, so the progress icon is replaced by a blank one at the
		// end.
		ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
		endpointUpdate.setToolTipText(null);
		endpointError.setError(null);
		// Add the error listener only once
		if (!hasMouseListener(endpointError)) {
			endpointUpdate.addMouseListener(endpointError);
		}
		try {
			String fullSwaggerUrl = validateDidUserChooseValidSwaggerURL();
			if (null != handlerInstance && null != fullSwaggerUrl
					&& !fullSwaggerUrl.isEmpty()) {
				handlerInstance.parseSWAGGER(fullSwaggerUrl);
			}
			updateUIWithAnyErrorsFromParse();
		} catch (Exception e) {
			
			e.printStackTrace();
			resultsIcon = NxWSStepEditor.errorIcon;
			endpointUpdate
					.setToolTipText(ModuleWS.resources
							.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.26")
							+ e.getLocalizedMessage());
			endpointError.setError(e);
			endpointUpdate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			endpointUpdate.setIcon(resultsIcon);
			
			clearMostFields();
			
			return;
		}
		
		// Reached only when updateUIWithAnyErrorsFromParse found an endpoint and no exception.
		updateUIFromHandlerState();
		
		
		endpointUpdate.setIcon(resultsIcon);
	}

	/**
	 * Logs a non-empty message, clears the lists, and turns the status line into a clickable
	 * error.
	 */
	void setSwaggerParseError(Exception exception) {

		if (exception != null && !StrUtil.isEmpty(exception.getMessage())) {
			log.error(exception.getMessage());
		}
		clearMostFields();

		errorDisplayer.activate(exception);
	}

	/**
	 * Keeps the combo text so the user can correct it and try again; clearAllFields also empties
	 * it.
	 */
	private void clearMostFields() {
		all.setEnabled(false);
		none.setEnabled(false);

		this.requestType.removeAllItems();
		this.responseType.removeAllItems();
		methods.removeAll();
		endpoint.setText("");

		methods.revalidate();
		methods.repaint();
	}

	private void clearAllFields() {
		clearMostFields();
		swagger.setText("");
	}

	/**
	 * Switches to the methods tab so the change is visible, then sets every checkbox.
	 */
	private void setTestMethods(boolean test) {
		requestTabs.setSelectedComponent(methodsScrollPane);
		for (int loop = 0; loop < methods.getComponentCount(); loop++) {
			((JCheckBox) methods.getComponent(loop)).setSelected(test);
		}
	}

	/**
	 * Returns null if this editor is valid, otherwise, something to display
	 */
	public String isEditorValid() {
		// If the text is empty or differs from the handler's URL, the handler state is dropped so
		// the next step reparses. For example, with "a.yaml" parsed and "b.yaml" typed but not
		// refreshed, b.yaml gets parsed here.
		String currentSwaggerUrl = swagger.getText().trim();
		if (currentSwaggerUrl.isEmpty()
				|| !currentSwaggerUrl.equals(handlerInstance.getSwaggerUrl())) {
			handlerInstance.clearState();
		}

		// A parse failure is shown in the panel rather than thrown; the check below then reports
		// the missing definition.
		if (handlerInstance.getSwaggerEndpoint() == null) {
			userChoseNewSwaggerEndpoint();
		}

		// The editor is valid only with an endpoint and at least one checked method.
		if (handlerInstance != null && handlerInstance.getSwaggerEndpoint() != null) {
			if (getMethodsToTest().size() == 0) {
				String err = ModuleLegacy.resources
						.get("qsp.new.nxws.test.missing.tests.rest");
				log.error(err);
				return err;
			}
			return null;
		}
		String err = ModuleLegacy.resources
				.get("qsp.new.nxws.test.missing.def.swagger");
		log.error(err);
		return err;
	}

	/**
	 * MouseAdapter does not override equals, so this matches the same instance, and only among
	 * endpointUpdate's listeners.
	 */
	private boolean hasMouseListener(MouseAdapter ma) {
		MouseListener[] ms = endpointUpdate.getMouseListeners();
		for (MouseListener m : ms) {
			if (m.equals(ma)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the endpoint of the current handler, if any
	 */
	public SwaggerEndpoint getSelectedEndpoint() {
		// Returns null before display has bound a handler.
		if (handlerInstance != null) {
			return handlerInstance.getSwaggerEndpoint();
		}
		return null;
	}

	/**
	 * Clears the lists and error-free fields but keeps the combo text.
	 */
	public void reset() {
		clearMostFields();
	}

	/**
	 * Gets the methods to test
	 */
	public List<SwaggerMethod> getMethodsToTest() {
		// Returns a fresh list of checked methods in display order; it is empty when no methods
		// are loaded.
		List<SwaggerMethod> toTest = new ArrayList<SwaggerMethod>();
		for (int loop = 0; loop < methods.getComponentCount(); loop++) {
			MethodCheckBox box = (MethodCheckBox) methods.getComponent(loop);
			if (box.isSelected()) {
				toTest.add(box.getMethod());
			}
		}
		return toTest;
	}

	/**
	 * Only the all and none links are registered; any other source does nothing.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == all) {
			setTestMethods(true);
		} else if (source == none) {
			setTestMethods(false);
		}
	}

	/**
	 * Keeps the last parse exception and makes the status label open it in a dialog when clicked.
	 */
	private static final class ErrorDisplayer extends MouseAdapter {
		private JLabel status;
		private Exception exception;

		ErrorDisplayer(JLabel status) {
			this.status = status;
		}

		/**
		 * Stores the exception, shows the red error text with a hand cursor, and starts listening
		 * for clicks.
		 */
		void activate(Exception exception) {
			this.exception = exception;
			status.setText(ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"));
			status.setForeground(Color.red);
			status.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			status.addMouseListener(this);
		}

		/**
		 * Restores the idle look and stops listening, so clicks on an empty status line do
		 * nothing.
		 */
		void deactivate() {
			this.exception = null;
			status.setText(" ");
			status.setForeground(UIManager.getColor("Label.foreground"));
			status.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			status.removeMouseListener(this);
		}

		/**
		 * Only a single left click opens the dialog.
		 */
		public void mouseClicked(MouseEvent event) {
			if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) {
				LisaGuiPanel.errorMsg(
						LisaFrame.getInstance(),
						ModuleWS.resources
								.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.ErrorDisplayer.str.1"),
						ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"), exception);
			}
		}
	}

	/**
	 * Check box of swagger methods
	 */
	static class MethodCheckBox extends JCheckBox {
		private static final long serialVersionUID = 4510181219680442360L;

		private SwaggerMethod method;

		/**
		 * The checkbox label is the method's display name; the method itself is kept so
		 * getMethodsToTest can return it.
		 */
		public MethodCheckBox(SwaggerMethod method, boolean selected) {
			super(method.getDisplayName(), selected);
			this.method = method;
		}

		public SwaggerMethod getMethod() {
			return method;
		}
	}

	/**
	 * A null or empty URL is ignored, and so is text equal to the current entry. Anything else
	 * replaces the text and reparses.
	 */
	public void setSwaggerUrl(String url) {

		if (url != null && url.length() > 0) {

			if (!swagger.getText().equals(url)) {
				swagger.setText(url);
				userChoseNewSwaggerEndpoint();
			}
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor registers it.
	 */
	private ItemListener swaggerListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				userChoseNewSwaggerEndpoint();
			}

		}
	};

	/**
	 * Holds the last failure shown on endpointUpdate. setError(null) at the start of each attempt
	 * makes releases do nothing until a new error is set.
	 */
	private class ErrorMouseAdapter extends MouseAdapter {
		private Exception e;

		public synchronized void setError(Exception e) {
			this.e = e;
		}

		public void mouseReleased(MouseEvent event) {
			if (e != null) {
				LisaGuiPanel
						.errorMsg(
								SwaggerPanel.this,
								ModuleWS.resources
										.get("autogen.vse.stateful.protocol.http.SWAGGERPanel.ErrorMouseAdapter.str.0"),
								e.getLocalizedMessage(), e);
			}
		}
	}
}
