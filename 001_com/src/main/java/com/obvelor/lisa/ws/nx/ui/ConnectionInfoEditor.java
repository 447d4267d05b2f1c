/*
 * A Swing panel for picking a WSDL location, then a service, port and operation from it, plus an
 * endpoint URL and an on-error node, and writing those choices back to an NxWSStep. A change to
 * the WSDL text goes through processWSDLChangeAndSelect into updateServiceList, updatePortList and
 * updateOperationList. Each of those starts its own worker thread and runs the next step as a
 * Runnable callback; the item listeners on the service and port combos rerun only the later steps.
 * display() seeds the combos with placeholder WSDL objects so the saved names show before the WSDL
 * loads, and save() copies the selections back to the step. The flags inDisplay, inMangle and
 * wsdlChanged decide when a text change starts a reload. Explorer mode leaves URLs unchanged and
 * sends the port address to an updater, while getting-started mode leaves out the operation,
 * on-error and endpoint rows.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.ca.l2w.Explorer;
import com.ca.lisa.core.config.util.ConfigUtils;
import com.ibm.wsdl.BindingImpl;
import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.PortImpl;
import com.ibm.wsdl.ServiceImpl;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.TwoStepWebService1;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.WSDLBundlerDialog;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillMenuCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Editor represents the WSDL, service, port, etc boxes 
 * NxWSStep
 */
public class ConnectionInfoEditor extends JPanel {
	/**
	 * logging
	 */
	private static final Log log = LogFactory.getLog(ConnectionInfoEditor.class
			.getName());
	
	/**
	 * extra node icon for UI
	 */
	public static ImageIcon configIcon = ModuleWS.resources.getIcon(
			"autogen.ws.nx.ui.ConnectionInfoEditor.str.0", new Object[0]);

	/**
	 * @lisa.suppresswarnings reason="Not a translated string"
	 */
	@NonNls
	public final static String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

	/**
	 * The WSDL location as the user sees it, which may hold state property references; every load
	 * expands it with parseInState first.
	 */
	private PrefillCombo wsdl;
	private PrefillCombo endpoint;
	/**
	 * Shows the endpoint text after property expansion, or a single space when expansion changes
	 * nothing.
	 */
	private JLabel endpointExpanded;
	private JComboBox service;
	private JComboBox port;
	private JComboBox operation;
	private NodeListDropdown onError;

	/**
	 * Status icons beside the combos: empty, progress, error or warning; serviceUpdate also
	 * carries the error and warning click handlers.
	 */
	private JLabel serviceUpdate;
	private JLabel portUpdate;
	private JLabel operationUpdate;
	/**
	 * Hidden until updateEndpoint finds that the selected port's address differs from an endpoint
	 * the user has changed; clicking it adopts that address.
	 */
	private JButton endpointUpdate;

	/**
	 * Opens actionMenu; determineConfigEnabled enables it only when the selected binding operation
	 * has an abstract operation.
	 */
	private JButton config;
	/**
	 * Set by edits to the WSDL text (except during mangle), then consumed by focus loss or Enter,
	 * so one run of typing causes one reload.
	 */
	private boolean wsdlChanged = false;
	private JPopupMenu actionMenu;
	private OldWSDLDialog oldWsdlDialog;
	private TestCaseInfo testCaseInfo;
	private WSDLProcessor editor;
	/**
	 * True while display() or processWSDLChange fills in the combos, so the WSDL item listener
	 * does not start a second reload; the last selection callback clears it.
	 */
	private boolean inDisplay = false;

	private boolean gettingStarted;

	/**
	 * Static, so one options object is shared by all instances; menu actions clone it before
	 * setting the full flag.
	 */
	private static WSDLSchemaUtils.BuildSampleOptions buildSampleOptions = new WSDLSchemaUtils.BuildSampleOptions();

	/**
	 * Weak-keyed set of ports already given the unsupported label; add returns false for a port
	 * seen before, so filterPorts renames each parsed Port only once across repeated runs, and the
	 * lock covers the worker threads that call it.
	 */
	private static final Set<Port> renamedPorts = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Port, Boolean>()));

	private SoapMessageBuildOptionsDialog optionsDialog;

	/**
	 * Told serviceChanged and portChanged as the list-update chain advances; the calls happen on
	 * the worker threads.
	 */
	List<ServicePortChangeListener> portChangeListeners = new ArrayList<ServicePortChangeListener>();

	private JMenuItem buildSoapResponseMenuItem;

	private JMenuItem buildFullSoapResponseMenuItem;

	/**
	 * The endpoint and WSDL combos, which share opacity setup, combo setup and history saving.
	 */
	private PrefillCombo[] combos;

	/**
	 * The address of the port last handled by updateEndpoint outside getting-started mode; used to
	 * tell whether the endpoint text still equals the earlier default.
	 */
	private String wsdlEndpoint;
	
	/**
	 * The selected port's address, recorded in getting-started mode too; getWsdlEndpoint returns
	 * it.
	 */
	private String rawWsdlEndpoint;

	/**
	 * The step last passed to display(); the selection callbacks read the saved names from it, so
	 * display() must run before any reload.
	 */
	private NxWSStep node;

	/**
	 * True only while the mangle popup rewrites a combo's text, so that rewrite neither marks
	 * wsdlChanged nor reloads the WSDL.
	 */
	private boolean inMangle;

	private UDDIInfoEditor uddiInfoEditor;

	/**
	 * Both adapters are attached to serviceUpdate and show the stored error or warning when it is
	 * clicked.
	 */
	private ErrorMouseAdapter serviceError = new ErrorMouseAdapter();
	private WarnMouseAdapter warnError = new WarnMouseAdapter();

	private boolean explorer;

	/**
	 * Receives each selected port's address in explorer mode.
	 */
	private Explorer.EndPointUpdater updater;

	/**
	 * constructor
	 * @param testCaseInfo current test case
	 * @param nxWSStepEditor step editor instance
	 */
	public ConnectionInfoEditor(TestCaseInfo testCaseInfo,
			WSDLProcessor nxWSStepEditor) {
		this(testCaseInfo, nxWSStepEditor, false);
	}

	/**
	 * constructor
	 * @param testCaseInfo current test case
	 * @param nxWSStepEditor step editor instance
	 * @param gettingStarted true if we are in gettin started mode
	 */
	public ConnectionInfoEditor(TestCaseInfo testCaseInfo,
			WSDLProcessor nxWSStepEditor, boolean gettingStarted) {
		this(testCaseInfo, nxWSStepEditor, gettingStarted, false, null);
	}

	/**
	 * constructor
	 * @param testCaseInfo current test case
	 * @param nxWSStepEditor step editor instance
	 * @param gettingStarted true if we are in gettin started mode
	 * @param explorer true if used by the explorer, which leaves URLs as they are
	 * @param updater receives the endpoint of the selected port in explorer mode
	 */
	public ConnectionInfoEditor(TestCaseInfo testCaseInfo,
			WSDLProcessor nxWSStepEditor, boolean gettingStarted, boolean explorer, Explorer.EndPointUpdater updater) {
		super();

		this.testCaseInfo = testCaseInfo;
		editor = nxWSStepEditor;
		this.gettingStarted = gettingStarted;
		this.explorer = explorer;
		this.updater = updater;
		// setup() reads gettingStarted and explorer, so the fields must be assigned before it
		// runs.
		setup();
	}

	/**
	 * @return the current test case info
	 */
	public TestCaseInfo getTestCaseInfo() {
		return testCaseInfo;
	}

	/**
	 * setup methods
	 */
	private void setup() {
		// Builds the controls and listeners first and then places them in one GridBagLayout.
		setLayout(new GridBagLayout());
		wsdl = new PrefillCombo("wsdl.url.key", null,
				TwoStepWebService1.PRE_DEF_WSDLS, LisaPrefs.getLisaPrefsObj(),
				false, null);
		endpoint = new PrefillCombo("ws.url.key", null, LisaPrefs
				.getLisaPrefsObj(), false, null);
		endpointExpanded = new MaxPreferredWidthLabel(200);
		endpointExpanded.setForeground(Color.DARK_GRAY);
		// Every change to the endpoint text refreshes the expanded preview below it.
		endpoint.addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateExpandedEndpoint();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateExpandedEndpoint();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateExpandedEndpoint();
			}
		});

		// The popup for converting between literal and property form is added only in normal step
		// editing.
		if (!gettingStarted && !explorer) {
			// worry about unmangling stored data
			addMangleMenu(endpoint, false);
			addMangleMenu(wsdl, true);
		}

		combos = new PrefillCombo[] { endpoint, wsdl };
		// Non-opaque combo components let the panel background show through.
		for (PrefillCombo combo : combos) {
			final Component comp = combo.getComponent();
			if (comp instanceof JComponent) {
				((JComponent) comp).setOpaque(false);
			}
		}

		// Filesystem browse filtered to xml, wsdl, xsd and zip; setWSDLUrl ignores a null, empty
		// or unchanged result.
		wsdl.addAction(ModuleWS.resources.get(
				"autogen.dynexec.axis.TwoStepWebService1.str.15"),
				ModuleLegacy.resources.getIcon("icon.browse"),
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String url = LisaBrowseForStreamButton
								.browseFilesystem(
										true,
										ModuleWS.resources
												.get("autogen.dynexec.axis.TwoStepWebService1.str.16"),
										null,
										new SimpleFileFilter(
												new String[] { "xml", "wsdl",
														"xsd", "zip" },
												ModuleWS.resources
														.get("autogen.dynexec.axis.TwoStepWebService1.str.21")),
										ConnectionInfoEditor.this, null, true);
						setWSDLUrl(url);
					}
				});
		// The search and earlier-WSDL actions are added only when Environment.isL2w() is false.
		if (!Environment.isL2w()) {
			wsdl.addAction(ModuleWS.resources
					.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.1"),
					ModuleLegacy.resources.getIcon("icon.magnifier"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// Does nothing until an editor has been attached with
							// setUddiInfoEditor.
							if (uddiInfoEditor != null) {
								uddiInfoEditor.preformUDDISearch();
							}
						}
					});
			wsdl.addAction(ModuleWS.resources
					.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.2"), ModuleLegacy.resources
					.getIcon("icon.browse"), new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog is created once and reused for later selections.
					if (oldWsdlDialog == null) {
						oldWsdlDialog = OldWSDLDialog.createDialog(
								ConnectionInfoEditor.this, true);
					}

					String url = oldWsdlDialog.getSelection();
					setWSDLUrl(url);
				}
			});
		}

		wsdl.addAction(ModuleWS.resources
				.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.3"),
				ModuleLegacy.resources.getIcon("icon.browse"),
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The bundler starts from the expanded WSDL location, and its bundle URL
						// then replaces the WSDL text through setWSDLUrl.
						WSDLBundlerDialog bundlerDialog = WSDLBundlerDialog
								.createDialog(ConnectionInfoEditor.this, true,
										getTestCaseInfo().getTestExec());
						bundlerDialog.setWSDLUrl(getTestCaseInfo()
								.getTestExec().parseInState(wsdl.getText()));
						String url = bundlerDialog.getBundleURL();
						setWSDLUrl(url);
					}
				});

		JButton refreshButton = ButtonManager.makeIconButton(ModuleWS.resources
				.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.4"),
				ModuleWS.resources
						.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.5"),
				"wsdlcache");
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The refresh button is the only caller here that passes true as resetCache down
				// to editor.processNewWSDL.
				processWSDLChangeAndSelect(true);
			}
		});

		// The three combos hold WSDL objects, not strings, and the renderers below turn them into
		// text.
		service = new LisaComboBox();
		port = new LisaComboBox();
		operation = new LisaComboBox();

		service.setRenderer(new DefaultListCellRenderer() {
			/**
			 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
			 *      java.lang.Object, int, boolean, boolean)
			 */
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Services show only the local part of their QName, so two services with the same
				// local name in different namespaces look the same.
				if (value instanceof Service) {
					value = ((Service) value).getQName().getLocalPart();
				}
				return super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
			}
		});
		port.setRenderer(new DefaultListCellRenderer() {
			/**
			 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
			 *      java.lang.Object, int, boolean, boolean)
			 */
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Any value that is not a Port, such as null, goes to the default renderer
				// unchanged.
				if (value instanceof Port) {
					value = ((Port) value).getName();
				}
				return super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
			}
		});
		operation.setRenderer(new DefaultListCellRenderer() {
			/**
			 * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
			 *      java.lang.Object, int, boolean, boolean)
			 */
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				if (value instanceof BindingOperation) {
					value = ((BindingOperation) value).getName();
				}
				return super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);
			}
		});

		serviceUpdate = new JLabel(NxWSStepEditor.emptyIcon);
		portUpdate = new JLabel(NxWSStepEditor.emptyIcon);
		operationUpdate = new JLabel(NxWSStepEditor.emptyIcon);

		endpointUpdate = ButtonManager.makeIconButton(ModuleWS.resources
				.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.7"),
				ModuleWS.resources
						.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.8"),
				"updateendpoint");
		endpointUpdate.setVisible(false);
		endpointUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Replaces the endpoint with the property form of the last WSDL address, then
				// hides the button whether or not it replaced anything.
				if (wsdlEndpoint != null && wsdlEndpoint.trim().length() > 0) {
					endpoint.setText(makeAutoPropsEndpoint(wsdlEndpoint));
				}
				endpointUpdate.setVisible(false);
			}
		});

		config = ButtonManager.makeIconButton(ModuleWS.resources
				.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.10"),
				ModuleLegacy.resources.getIcon("ws.nx.step.config.icon"),
				"buildsoapsample");
		config.setEnabled(false);

		actionMenu = new JPopupMenu();
		JMenuItem buildSoapRequestMenuItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.12"));
		buildSoapRequestMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cloning keeps the shared static options unchanged when this item sets its own
				// full flag.
				WSDLSchemaUtils.BuildSampleOptions options = (WSDLSchemaUtils.BuildSampleOptions) buildSampleOptions
						.clone();
				options.setFull(false);
				// The first argument is true for the two request items and false for the two
				// response items.
				editor.buildSampleSoapMessage(true, options);
			}
		});
		actionMenu.add(buildSoapRequestMenuItem);
		JMenuItem buildFullSoapRequestMenuItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.13"));
		buildFullSoapRequestMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WSDLSchemaUtils.BuildSampleOptions options = (WSDLSchemaUtils.BuildSampleOptions) buildSampleOptions
						.clone();
				options.setFull(true);
				editor.buildSampleSoapMessage(true, options);
			}
		});
		actionMenu.add(buildFullSoapRequestMenuItem);

		buildSoapResponseMenuItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.14"));
		buildSoapResponseMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WSDLSchemaUtils.BuildSampleOptions options = (WSDLSchemaUtils.BuildSampleOptions) buildSampleOptions
						.clone();
				options.setFull(false);
				editor.buildSampleSoapMessage(false, options);
			}
		});
		actionMenu.add(buildSoapResponseMenuItem);
		buildFullSoapResponseMenuItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.15"));
		buildFullSoapResponseMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WSDLSchemaUtils.BuildSampleOptions options = (WSDLSchemaUtils.BuildSampleOptions) buildSampleOptions
						.clone();
				options.setFull(true);
				editor.buildSampleSoapMessage(false, options);
			}
		});
		actionMenu.add(buildFullSoapResponseMenuItem);
		actionMenu.addSeparator();
		JMenuItem buildOptions = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.16"));
		buildOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A null result from the dialog leaves the shared options as they were.
				if (optionsDialog == null) {
					optionsDialog = SoapMessageBuildOptionsDialog
							.createDialog(ConnectionInfoEditor.this);
				}
				WSDLSchemaUtils.BuildSampleOptions options = optionsDialog
						.getResult(buildSampleOptions);
				if (options != null) {
					buildSampleOptions = options;
				}
			}
		});
		actionMenu.add(buildOptions);

		config.addMouseListener(new MouseAdapter() {
			/**
			 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				// The response items show only when editor.isPro() is true, and the menu is
				// right-aligned under the button: a 24-pixel button and a 180-pixel menu give x =
				// 24 - 180 = -156, with y at the button height plus 1.
				if (config.isEnabled()) {
					buildSoapResponseMenuItem.setVisible(editor.isPro());
					buildFullSoapResponseMenuItem.setVisible(editor.isPro());
					actionMenu.show(config, config.getWidth()
							- actionMenu.getPreferredSize().width, config
							.getHeight() + 1);
				}
			}
		});

		wsdl.addItemListener(new ItemListener() {
			/**
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Picking a WSDL from the dropdown reloads it, unless display() or a mangle action
				// is setting the text.
				if (!inDisplay && !inMangle) {
					processWSDLChangeAndSelect();
				}
			}
		});
		wsdl.addDocumentListener(new DocumentListener() {
			/**
			 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void insertUpdate(DocumentEvent e) {
				wsdlChanged = !inMangle;
			}

			/**
			 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void removeUpdate(DocumentEvent e) {
				wsdlChanged = !inMangle;
			}

			/**
			 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
			 */
			@Override
			public void changedUpdate(DocumentEvent e) {
				wsdlChanged = !inMangle;
			}
		});
		wsdl.addFocusListener(new FocusListener() {
			/**
			 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
			 */
			@Override
			public void focusGained(FocusEvent e) {
				// we don't care
			}

			/**
			 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
			 */
			@Override
			public void focusLost(FocusEvent e) {
				// Focus loss and Enter both reload only if the text was edited since the last
				// reload, then clear the flag.
				if (wsdlChanged) {
					processWSDLChangeAndSelect();
					wsdlChanged = false;
				}
			}
		});
		wsdl.getCombo().getEditorTextComponent().addActionListener(
				new ActionListener() {
					/**
					 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
					 */
					@Override
					public void actionPerformed(ActionEvent e) {
						if (wsdlChanged) {
							processWSDLChangeAndSelect();
							wsdlChanged = false;
						}
					}
				});

		service.addItemListener(new ItemListener() {
			/**
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(ItemEvent e) {
				// When the selection moves from one item to another, the DESELECTED event comes
				// with a non-null selection and is skipped, so the chain runs once on SELECTED; a
				// DESELECTED with nothing selected, after the list has been cleared, still runs
				// it.
				if (e.getStateChange() == ItemEvent.DESELECTED
						&& service.getSelectedItem() != null) {
					return;
				}
				updatePortList(new Runnable() {
					@Override
					public void run() {
						// portChanged is sent from the operation-list thread after the list is
						// built, while serviceChanged is sent once that thread has been started.
						updateOperationList(new Runnable() {
							@Override
							public void run() {
								processOperationChange();
								for (ServicePortChangeListener listener : portChangeListeners) {
									listener
											.portChanged(getSelectedPort());
								}
							}
						});
						for (ServicePortChangeListener listener : portChangeListeners) {
							listener.serviceChanged(getSelectedService());
						}
					}
				});
			}
		});
		port.addItemListener(new ItemListener() {
			/**
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Same filter as the service listener; updateEndpoint runs on this thread before
				// the operation list is rebuilt.
				if (e.getStateChange() == ItemEvent.DESELECTED
						&& port.getSelectedItem() != null) {
					return;
				}
				updateEndpoint();
				updateOperationList(new Runnable() {
					@Override
					public void run() {
						processOperationChange();
						for (ServicePortChangeListener listener : portChangeListeners) {
							listener.portChanged(getSelectedPort());
						}
					}
				});
			}
		});
		operation.addItemListener(new ItemListener() {
			/**
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A new operation may rebuild the sample request and changes whether config is
				// enabled.
				processOperationChange();
				determineConfigEnabled();
			}
		});

		onError = new NodeListDropdown(false, true);

		ComboUtils.setupCombo(onError.getComboBox());
		ComboUtils.setupCombo(service);
		ComboUtils.setupCombo(port);
		ComboUtils.setupCombo(operation);
		for (PrefillCombo combo : combos) {
			ComboUtils.setupPrefillCombo(combo);
		}

		// Labels and status icons take columns 0, 2, 3, 4 and 6 of rows 0 to 3; the fields added
		// further down take columns 1 and 5 with weightx 1, so those columns share the extra
		// width.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.BASELINE_LEADING;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 5, 5, 0);
		JLabel wsdlLabel = new LisaLabel(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.17"));
		add(wsdlLabel, gbc);

		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 5, 0);
		JLabel serviceLabel = new LisaLabel(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.18"));
		add(serviceLabel, gbc);
		gbc.gridx += 2;
		gbc.insets = new Insets(0, 0, 5, 0);
		add(serviceUpdate, gbc);

		gbc.gridx++;
		gbc.gridx++;
		gbc.insets = new Insets(0, 5, 5, 0);
		JLabel portLabel = new LisaLabel(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.19"));
		add(portLabel, gbc);
		gbc.gridx += 2;
		gbc.insets = new Insets(0, 0, 0, 5);
		add(portUpdate, gbc);

		// The operation row and the endpoint label row are laid out only outside getting-started
		// mode.
		if (!gettingStarted) {
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.insets = new Insets(0, 5, 5, 0);
			JLabel operationLabel = new LisaLabel(
					ModuleWS.resources
							.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.20"));
			add(operationLabel, gbc);
			gbc.gridx += 2;
			gbc.insets = new Insets(0, 0, 0, 0);
			add(config, gbc);
			gbc.gridx++;

			add(operationUpdate, gbc);

			gbc.gridx++;
			gbc.insets = new Insets(0, 5, 5, 0);
			if (!explorer) {
				add(new LisaLabel(
						ModuleWS.resources
								.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.21")),
						gbc);
			}

			gbc.gridy++;
			gbc.gridx = 0;
			gbc.insets = new Insets(0, 5, 0, 0);
			if (!explorer) {
				add(new LisaLabel(
						ModuleWS.resources
								.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.22")),
						gbc);
			}
		}

		// Second pass: the WSDL combo spans columns 1 to 5 with the refresh button at column 6,
		// and service and port sit at columns 1 and 5.
		gbc.gridy = 0;
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 5, 5, 0);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = 5;
		add(wsdl.getComponent(), gbc);
		gbc.gridwidth = 1;
		gbc.gridx += 5;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 0, 5, 3);
		add(refreshButton, gbc);
		gbc.weightx = 1.0;
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy++;
		gbc.insets = new Insets(0, 5, 0, 0);
		add(service, gbc);
		gbc.gridx += 4;
		add(port, gbc);

		if (!gettingStarted) {
			gbc.gridy++;
			gbc.gridx = 1;
			add(operation, gbc);
			gbc.gridx += 4;
			if (!explorer) {
				add(onError, gbc);
			}
			gbc.gridy++;
			gbc.gridx = 1;
			gbc.gridwidth = 5;
			gbc.weightx = 1.0;
			if (!explorer) {
				add(endpoint.getComponent(), gbc);
			}
			gbc.gridy++;
			if (!explorer) {
				add(endpointExpanded, gbc);
			}
			// Steps back up from the preview row so the endpoint update button sits at column 6,
			// right of the endpoint field.
			gbc.gridy--;
			gbc.gridx = 6;
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(0, 0, 0, 1);
			if (!explorer) {
				add(endpointUpdate, gbc);
			}
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
		}

		// An empty strut at row 5 with weighty 1 takes the spare height, which keeps the rows
		// packed at the top.
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridy = 5;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1;
		gbc.weighty = 1;

		JPanel strut = new JPanel(null);
		strut.setOpaque(false);
		add(strut, gbc);
	}

	/**
	 * parseInState expands property references; a single space instead of empty text keeps the
	 * label one line high while it shows nothing.
	 */
	private void updateExpandedEndpoint() {
		String expanded = getTestCaseInfo().getTestExec().parseInState(
				endpoint.getText());
		if (expanded.equals(endpoint.getText())) {
			endpointExpanded.setText(" ");
		} else {
			endpointExpanded.setText(expanded);
		}
	}

	/**
	 * The endpoint is stored in property form (outside explorer mode), and the update hint is
	 * hidden because the value was set on purpose.
	 */
	public void setEndpoint(String url) {
		endpoint.setText(makeAutoPropsEndpoint(url));
		endpointUpdate.setVisible(false);
	}

	/**
	 * Reloads directly and clears wsdlChanged, so the document events from setText do not start a
	 * second reload on focus loss.
	 */
	public void setWSDLUrl(String url) {
		if (url != null && url.length() > 0 && !wsdl.getText().equals(url)) {
			wsdl.setText(url);
			processWSDLChangeAndSelect();
			wsdlChanged = false;
		}
	}

	public void setUddiInfoEditor(UDDIInfoEditor uddiInfoEditor) {
		this.uddiInfoEditor = uddiInfoEditor;
	}

	/**
	 * A BindingOperation without an abstract operation, such as a placeholder built by display(),
	 * which never has one set, leaves config disabled.
	 */
	private void determineConfigEnabled() {
		boolean enabled = false;
		Object item = operation.getSelectedItem();
		if (item != null && item instanceof BindingOperation) {
			BindingOperation op = (BindingOperation) item;
			enabled = op.getOperation() != null;
		}
		config.setEnabled(enabled);
	}

	private void addMangleMenu(final PrefillCombo combo, final boolean wsdl) {
		// The tooltip shows the expanded text only when expansion changes it, and shows none
		// otherwise.
		combo.getCombo().setDynamicToolTip(new PrefillMenuCombo.DynamicToolTip() {
			@Override
			public String getToolTipText() {
				if (combo.getText().equals(
						testCaseInfo.getTestExec().parseInState(combo.getText()))) {
					return null;
				} else {
					return testCaseInfo.getTestExec().parseInState(combo.getText());
				}
			}
		});
		JPopupMenu mangleMenu = new JPopupMenu();

		final JMenuItem mangleItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.23"));
		mangleItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// inMangle stays true only while setText runs, so the listeners ignore this
				// rewrite.
				inMangle = true;
				combo
						.setText(wsdl ? makeAutoPropsWSDL(combo.getText())
								: makeAutoPropsEndpoint(combo.getText()));
				inMangle = false;
			}
		});
		mangleMenu.add(mangleItem);

		final JMenuItem unmangleItem = new JMenuItem(
				ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.24"));
		unmangleItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				inMangle = true;
				// Replaces the property references with their current values from the test's
				// state.
				combo.setText(testCaseInfo.getTestExec().parseInState(combo.getText()));
				inMangle = false;
			}
		});
		mangleMenu.add(unmangleItem);

		combo.getCombo().getEditorComponent().addMouseListener(
				new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						// The trigger is checked on both press and release because platforms
						// differ on which mouse event is the popup trigger.
						if (e.isPopupTrigger()) {
							showMangleMenu(e, mangleItem, combo, unmangleItem,
									mangleMenu);
						}
					}

					@Override
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showMangleMenu(e, mangleItem, combo, unmangleItem,
									mangleMenu);
						}
					}
				});
	}

	private void showMangleMenu(MouseEvent e, JMenuItem mangleItem,
			PrefillCombo combo, JMenuItem unmangleItem, JPopupMenu mangleMenu) {
		// Exactly one item is enabled: convert when the text holds no state reference, expand when
		// it does.
		mangleItem.setEnabled(!TestExec.hasState(combo.getText()));
		unmangleItem.setEnabled(TestExec.hasState(combo.getText()));
		mangleMenu.show(combo.getCombo().getEditorComponent(), e.getX(), e
				.getY());
	}

	/**
	 * Puts a saved step into the controls; the lists are then rebuilt from the WSDL, and inDisplay
	 * stays true until the last selection callback.
	 */
	public void display(NxWSStep node, Controller controller) {
		inDisplay = true;
		if (controller != null) {
			onError.setList(controller.getTestNode().getTestCaseInfo()
					.getNodes());
		}
		wsdl.setText(node.getWSDL());
		wsdl.reset();
		endpoint.setText(node.getEndpoint());
		endpoint.reset();
		// Placeholders are built only for what was saved: a service needs a namespace and name, a
		// port needs a service, and an operation needs a port. For example, namespace urn:x,
		// service S, port P and an empty operation show S and P while the operation combo keeps
		// its earlier model.
		if (node.getService() != null && node.getService().length() > 0
				&& node.getTargetNamespace() != null) {
			QName serviceQName = new QName(node.getTargetNamespace(), node
					.getService());
			Service tempService = new ServiceImpl();
			tempService.setQName(serviceQName);
			if (node.getPort() != null && node
					.getPort().length() > 0) {
				Port tempPort = new PortImpl();
				Binding tempBinding = new BindingImpl();
				tempPort.setName(node.getPort());
				// The empty binding lets the placeholder operation be attached to the port the
				// same way a parsed WSDL would attach it.
				tempPort.setBinding(tempBinding);
				tempService.addPort(tempPort);
				if (node.getOperation() != null && node
						.getOperation().length() > 0) {
					BindingOperation tempBindingOperation = new BindingOperationImpl();
					tempBindingOperation.setName(node.getOperation());
					tempBinding.addBindingOperation(tempBindingOperation);
					operation.setModel(new DefaultComboBoxModel(
							new BindingOperation[] { tempBindingOperation }));
					operation.setSelectedItem(tempBindingOperation);
				}
				port.setModel(new DefaultComboBoxModel(new Port[] { tempPort }));
				port.setSelectedItem(tempPort);
			}
			service.setModel(new DefaultComboBoxModel(
					new Service[] { tempService }));
			service.setSelectedItem(tempService);
		}
		// this will dig into the wsdl for any missing info
		this.node = node;
		processWSDLChangeAndSelect(false);
		onError.setCurrentNodeName(node.getOnError());
	}

	private void processWSDLChangeAndSelect() {
		processWSDLChangeAndSelect(false);
	}

	/**
	 * Each callback reselects the saved name once its list has been rebuilt; service matches by
	 * full QName, port and operation by name. A DefaultComboBoxModel built from an array already
	 * selects its first item, so a saved name missing from the new list leaves the first item
	 * selected.
	 */
	private void processWSDLChangeAndSelect(boolean resetCache) {
		processWSDLChange(new Runnable() {
			@Override
			public void run() {
				if (!StrUtil.isEmpty(node.getTargetNamespace())
						&& !StrUtil.isEmpty(node
								.getService())) {
					QName serviceQName = new QName(node
							.getTargetNamespace(), node.getService());
					for (int i = 0; i < service.getItemCount(); i++) {
						Object o = service.getItemAt(i);
						if (o instanceof Service) {
							Service s = (Service) o;
							if (s.getQName().equals(serviceQName)) {
								service.setSelectedItem(s);
								break;
							}
						}
					}
				} else {
					// With no saved name, the first item is selected, or nothing when the list is
					// empty.
					if (service.getModel().getSize() > 0) {
						service.setSelectedIndex(0);
					} else {
						service.setSelectedItem(null);
					}
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (!StrUtil
						.isEmpty(node.getPort())) {
					for (int i = 0; i < port.getItemCount(); i++) {
						Object o = port.getItemAt(i);
						if (o instanceof Port) {
							Port s = (Port) o;
							if (s.getName().equals(
									node.getPort())) {
								port.setSelectedItem(s);
								break;
							}
						}
					}
				} else {
					if (port.getModel().getSize() > 0) {
						port.setSelectedIndex(0);
					} else {
						port.setSelectedItem(null);
					}
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (!StrUtil
						.isEmpty(node.getOperation())) {
					for (int i = 0; i < operation.getItemCount(); i++) {
						Object o = operation.getItemAt(i);
						if (o instanceof BindingOperation) {
							BindingOperation s = (BindingOperation) o;
							if (s.getName()
									.equals(
											node
													.getOperation())) {
								operation.setSelectedItem(s);
								break;
							}
						}
					}
				} else {
					if (operation.getModel().getSize() > 0) {
						operation.setSelectedIndex(0);
					} else {
						operation.setSelectedItem(null);
					}
				}
				// This is the last step of the chain, so clearing inDisplay here covers every item
				// event fired while the lists were filled.
				determineConfigEnabled();
				inDisplay = false;
			}
		}, resetCache);
	}

	/**
	 * Returns null when valid, otherwise a message; only the on-error node is checked, and only
	 * outside getting-started mode.
	 */
	public String isEditorValid() {
		if (!gettingStarted) {
			if (!onError.isNodeValid()) {
				return ModuleLegacy.resources
						.get("axis.wsnodeed.neednodeMsg");
			}
		}
		return null;
	}

	public void save(NxWSStep node) {
		String mangledWsdl = wsdl.getText();
		// In getting-started mode a WSDL without state references is stored in property form; the
		// history entry is always the expanded URL.
		if (gettingStarted && !TestExec.hasState(mangledWsdl)) {
			mangledWsdl = makeAutoPropsWSDL(mangledWsdl);
		}

		node.setWSDL(mangledWsdl);
		
		wsdl.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(
				wsdl.getText()));

		if (!gettingStarted) {
			node.setEndpoint(endpoint.getText());
			endpoint.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(
					endpoint.getText()));
		}

		// The service is stored as namespace and local part. With no port, the port and operation
		// are blanked; with no service, all four are blanked; in getting-started mode the
		// operation is left alone when a port is selected.
		Object o = service.getSelectedItem();
		if (o instanceof Service) {
			Service selectedService = (Service) o;
			node.setService(selectedService
					.getQName().getLocalPart());
			node.setTargetNamespace(selectedService
					.getQName().getNamespaceURI());
			Object o2 = port.getSelectedItem();
			if (o2 instanceof Port) {
				Port selectedPort = (Port) o2;
				node.setPort(selectedPort
						.getName());
				if (!gettingStarted) {
					Object o3 = operation.getSelectedItem();
					if (o3 instanceof BindingOperation) {
						BindingOperation selectedBindingOperation = (BindingOperation) o3;
						node.setOperation(selectedBindingOperation.getName());
					} else {
						node.setOperation("");
					}
				}
			} else {
				node.setPort("");
				node.setOperation("");
			}
		} else {
			node.setTargetNamespace("");
			node.setService("");
			node.setPort("");
			node.setOperation("");
		}
		if (!gettingStarted) {
			node.setOnError(onError.getCurrentNodeName());
		}

		// Records each non-empty combo's expanded text in its history.
		for (PrefillCombo combo : combos) {
			if (!StrUtil.isEmpty(combo.getText())) {
				combo.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(combo.getText()));
			}
		}
	}

	private void processWSDLChange(final Runnable postServiceAction,
			final Runnable postPortAction, final Runnable postOpAction,
			boolean resetCache) {
		// Outside getting-started mode the WSDL text is first rewritten in property form;
		// inDisplay is set first so that rewrite does not fire the item listener's reload, and it
		// stays set until the operation callback clears it.
		if (!gettingStarted && !inDisplay) {
			inDisplay = true;
			wsdl.setText(makeAutoPropsWSDL(wsdl.getText()));
		}
		// Order: load services, run postServiceAction, rebuild ports, run postPortAction, rebuild
		// operations, then process the operation with postOpAction; each list step runs on its own
		// thread.
		updateServiceList(new Runnable() {
			@Override
			public void run() {
				if (postServiceAction != null) {
					postServiceAction.run();
				}
				updatePortList(new Runnable() {
					@Override
					public void run() {
						if (postPortAction != null) {
							postPortAction.run();
						}
						updateOperationList(new Runnable() {
							@Override
							public void run() {
								processOperationChange(postOpAction);
								for (ServicePortChangeListener listener : portChangeListeners) {
									listener.portChanged(getSelectedPort());
								}
							}
						});
					}
				});
				for (ServicePortChangeListener listener : portChangeListeners) {
					listener.serviceChanged(getSelectedService());
				}
			}
		}, resetCache);
	}

	private void processOperationChange() {
		processOperationChange(null);
	}

	/**
	 * The sample request is rebuilt only when the request is empty or still equals the last
	 * generated sample, so a request the user has edited is kept; runAfter runs at the end in
	 * every mode.
	 */
	private void processOperationChange(Runnable runAfter) {
		if (!gettingStarted) {
			BindingOperation selectedBindingOperation = (BindingOperation) operation
					.getSelectedItem();
			Port selectedPort = (Port) port.getSelectedItem();
			editor.processOperationChange(selectedPort,
					selectedBindingOperation);
			String currentXML = editor.getRequestText();
			if (StrUtil.isEmpty(currentXML)
					|| editor.equalsLastSample(currentXML)) {
				editor.buildSampleSoapMessage(true, buildSampleOptions,
						runAfter);
			}
		}
		if (runAfter != null) {
			runAfter.run();
		}
	}

	/**
	 * Fills the operation list with the {@link BindingOperation}s of the
	 * currently selected {@link Port}. If no port and no service is selected
	 * and the WSDL defines no services, all {@link BindingOperation}s of the
	 * WSDL are listed and a warning is shown.
	 */
	private void updateOperationList(Runnable runAfter) {
		// The progress icon is set on the calling thread; the worker clears the warning and
		// attaches warnError to serviceUpdate the first time only.
		operationUpdate.setIcon(NxWSStepEditor.progressIcon);

		new Thread() {
			/**
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
				warnError.setWarning(null);
				if (!hasMouseListener(warnError)) {
					serviceUpdate.addMouseListener(warnError);
				}
				try {
					if (!gettingStarted) {
						Port selectedPort = getSelectedPort();
						if (selectedPort != null) {
							operation.setModel(new DefaultComboBoxModel(
									selectedPort.getBinding()
											.getBindingOperations().toArray(
													new BindingOperation[0])));
						} else if ((null == getSelectedService())
								&& editor.getWsdlResults() != null) {
							Map<QName, Service> servicesMap = WSDLSchemaUtils.getAllServices(editor.getWsdlResults().getDefinition());
							// A null services map, or one with services while none is selected,
							// gives an empty operation list.
							if (servicesMap != null
									&& servicesMap.values().size() == 0) {
								operation
										.setModel(new DefaultComboBoxModel(
												WSDLSchemaUtils
														.getAllOperations(editor
																.getWsdlResults()
																.getDefinition())
														.toArray(
																new BindingOperation[0])));

								String warnMsg = ModuleWS.resources.get(
									"autogen.ws.nx.ui.ConnectionInfoEditor.str.25");
								serviceUpdate
									.setToolTipText(ModuleWS.resources
										.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.26")
										+ warnMsg);
								warnError.setWarning(warnMsg);
								serviceUpdate.setCursor(Cursor
										.getPredefinedCursor(Cursor.HAND_CURSOR));
								serviceUpdate
									.setIcon(NxWSStepEditor.warnIcon);
							} else {
								operation
										.setModel(new DefaultComboBoxModel());
							}
						} else {
							operation.setModel(new DefaultComboBoxModel());
						}
						determineConfigEnabled();
						operationUpdate.setIcon(resultsIcon);
					}
					if (runAfter != null) {
						runAfter.run();
					}
				} finally {
					// The finally block restores the icon even if building the list or running
					// runAfter throws.
					operationUpdate.setIcon(resultsIcon);
				}
			}
		}.start();
	}

	/**
	 * Like the other two getters, this returns null when the combo holds nothing or holds an
	 * object of another type.
	 */
	public Port getSelectedPort() {
		Object item = port.getSelectedItem();
		if (item instanceof Port) {
			return (Port) item;
		} else {
			return null;
		}
	}

	public BindingOperation getSelectedOperation() {
		Object o = operation.getSelectedItem();
		if (o instanceof BindingOperation) {
			return (BindingOperation) o;
		} else {
			return null;
		}
	}

	public Service getSelectedService() {
		Object item = service.getSelectedItem();
		if (item instanceof Service) {
			return (Service) item;
		} else {
			return null;
		}
	}

	public void addPortChangeListener(ServicePortChangeListener l) {
		portChangeListeners.add(l);
	}

	public void removePortChangeListener(ServicePortChangeListener l) {
		portChangeListeners.remove(l);
	}

	/**
	 * Queries the WSDLResults for the {@link Port}s that correspond to the
	 * currently selected {@link Service}
	 */
	private void updatePortList(Runnable runAfter) {
		// The port list comes from filterPorts; runAfter selects a port before updateEndpoint
		// reads the selection.
		portUpdate.setIcon(NxWSStepEditor.progressIcon);

		new Thread() {
			/**
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
				try {
					Object item = service.getSelectedItem();
					if (item instanceof Service) {
						Service selectedService = (Service) item;
						port.setModel(new DefaultComboBoxModel(
								filterPorts(selectedService).toArray(new Port[0])));
					} else {
						port.setModel(new DefaultComboBoxModel());
					}
					portUpdate.setIcon(resultsIcon);
					if (runAfter != null) {
						runAfter.run();
					}
					updateEndpoint();
				} finally {
					portUpdate.setIcon(resultsIcon);
				}
			}
		}.start();
	}

	/**
	 * A port is supported when its binding holds a SOAP 1.1 or SOAP 1.2 element before any HTTP
	 * element, because an HTTP element ends the scan. Unsupported ports are relabelled and added
	 * after the supported ones: SOAP port A, HTTP port B and port C with no binding give A, B',
	 * C'.
	 */
	private static List<Port> filterPorts(Service selectedService) {
		List<Port> results = new ArrayList<Port>();
		List<Port> unsupported = new ArrayList<Port>();
		for (Object o : selectedService.getPorts().values()) {
			if (o instanceof Port) {
				Port port = (Port)o;
				Binding binding = port.getBinding();
				if (null == binding) {
					unsupported.add(port);
					continue;
				}
				if (null == binding.getExtensibilityElements()) {
					unsupported.add(port);
					continue;
				}
				Iterator i = binding.getExtensibilityElements().iterator();
				boolean ok = false;
				while (i.hasNext()) {
					Object obj = i.next();
					if (obj instanceof SOAPBinding) {
						ok = true;
						break;
					} else if (obj instanceof SOAP12Binding) {
						ok = true;
						break;
					} else if (obj instanceof HTTPBinding) {
						break;
					}
				}
				if (ok) {
					results.add(port);
				} else {
					unsupported.add(port);
				}
			}
		}
		for (Port port : unsupported) {
			if (renamedPorts.add(port)) {
				port.setName(ModuleWS.resources
						.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.27",
								new String[] { port.getName() }));
			}
			results.add(port);
		}
		return results;
	}

	/**
	 * Loads the expanded WSDL on a worker thread and lists its services; runAfter runs afterwards
	 * even when loading fails.
	 */
	private void updateServiceList(Runnable runAfter,
			final boolean resetCache) {
		serviceUpdate.setIcon(NxWSStepEditor.progressIcon);
		serviceUpdate.setCursor(Cursor.getDefaultCursor());

		new Thread() {
			/**
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				String fullWsdlUrl = getTestCaseInfo().getTestExec().parseInState(wsdl.getText());
				ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
				// The TestExec kept by WebServiceNode for this thread is swapped for this test's
				// during the load and restored in finally.
				TestExec oldTestExec = WebServiceNode.getTestExecFromThread();
				serviceUpdate.setToolTipText(null);
				serviceError.setError(null);
				if (!hasMouseListener(serviceError)) {
					serviceUpdate.addMouseListener(serviceError);
				}

				try {
					// An empty expanded URL clears the services without calling the processor.
					if (StrUtil.isEmpty(fullWsdlUrl)) {
						service.setModel(new DefaultComboBoxModel());
					} else {
						WebServiceNode.setupJustTestExec(getTestCaseInfo().getTestExec());
						editor.processNewWSDL(fullWsdlUrl, resetCache);
						Map<QName, Service> servicesMap = WSDLSchemaUtils
								.getAllServices(editor.getWsdlResults()
										.getDefinition());
						service.setModel(new DefaultComboBoxModel(
							servicesMap.values().toArray(new Service[0])));
						wsdl.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(
								wsdl.getText()));
					}
				} catch (WSDLException | IOException | RuntimeException e) {
					log.error("Unable to process wsdl", e);
					resultsIcon = NxWSStepEditor.errorIcon;
					serviceUpdate.setToolTipText(ModuleWS.resources
							.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.26")
							+ e.getLocalizedMessage());
					serviceError.setError(e);
					serviceUpdate.setCursor(Cursor
							.getPredefinedCursor(Cursor.HAND_CURSOR));
				} finally {
					WebServiceNode.setupJustTestExec(oldTestExec);
					serviceUpdate.setIcon(resultsIcon);
				}

				if (runAfter != null) {
					runAfter.run();
				}
			}
		}.start();
	}

	/**
	 * Searches only serviceUpdate's listeners, the label both adapters are attached to, and
	 * compares by equals, which for these adapters is identity.
	 */
	private boolean hasMouseListener(MouseAdapter ma) {
		MouseListener[] ms = serviceUpdate.getMouseListeners();
		for (MouseListener m : ms) {
			if (m.equals(ma)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the selected port's raw address, then outside getting-started mode decides whether
	 * to replace the endpoint or show the update button.
	 */
	private void updateEndpoint() {
		Object item = port.getSelectedItem();
		if (item != null && item instanceof Port) {
			Port selectedPort = (Port) item;
			rawWsdlEndpoint = WSUtilities.getSOAPBindingAddr(selectedPort);
		}
		if (gettingStarted) {
			return;
		}
		String endpointURL;
		if (item != null && item instanceof Port) {
			Port selectedPort = (Port) item;
			endpointURL = WSUtilities.getSOAPBindingAddr(selectedPort);
			log.debug("updateEndpoint with url= " + endpointURL);
			if(explorer) {
				updater.update(endpointURL);
			}
			// The comparisons pass save as false. The text is left alone when it already equals
			// this address in property form, as written, or after expansion.
			if (endpoint.getText().equals(makeAutoPropsEndpoint(endpointURL,false))) {
				// already the default, so leave it
			} else if (endpoint.getText().equals(endpointURL)) {
				// they already put in the raw version, so just leave it
			} else if (getTestCaseInfo().getTestExec().parseInState(endpoint.getText()).equals(
					endpointURL)) {
				// they already put in the auto-prop version, so just leave it
			} else {
				if ((endpointURL != null && endpointURL.length() > 0)) {
					// Replaces the text only if it is empty or still the default from the previous
					// port: with earlier address A and text equal to A in property form, a port
					// with address B gets B in property form, but a custom C keeps C and shows the
					// button.
					if (endpoint.getText().length() == 0
							|| (wsdlEndpoint != null && endpoint.getText()
									.equals(makeAutoPropsEndpoint(wsdlEndpoint,false)))) {
						endpoint.setText(makeAutoPropsEndpoint(endpointURL));
						endpointUpdate.setVisible(false);
					} else {
						endpointUpdate.setVisible(true);
						endpointUpdate
								.setToolTipText(ModuleWS.resources
										.get(
												"autogen.ws.nx.ui.ConnectionInfoEditor.str.28",
												new String[] { endpointURL }));
					}
				}
			}
			// Recorded last, so the next port change compares against this address.
			wsdlEndpoint = endpointURL;
		}

	}

	/**
	 * Explorer mode returns URLs unchanged. The one-argument forms pass save as true and are used
	 * for text placed in the fields; updateEndpoint's comparisons use the two-argument form with
	 * false.
	 */
	private String makeAutoPropsEndpoint(String url) {
		if(explorer) {
			return url;
		} else {
			return makeAutoPropsEndpoint(url, true);
		}
	}
	
	private String makeAutoPropsEndpoint(String url,boolean save) {
		if(explorer) {
			return url;
		} else {
			return ConfigUtils.makeAutoPropsEndpoint(url, save,getTestCaseInfo());
		}
	}
	private String makeAutoPropsWSDL(String url) {
		if(explorer) {
			return url;
		} else {
			return makeAutoPropsWSDL(url, true);
		}
	}
	
	private String makeAutoPropsWSDL(String url,boolean save) {
		if(explorer) {
			return url;
		} else {
			try {
				url = ConfigUtils.autoPropURL(url, getTestCaseInfo(),save);
			} catch (Exception e) {
				// A failed conversion is logged at info level and the URL is returned as given.
				log
						.info("Could not autoparse for configuration: "
								+ e.getMessage(), e);
			}
		}
		return url;
	}

	/**
	 * Returns the WSDL text as shown, which may hold unexpanded state references.
	 */
	public String getWsdl() {
		return wsdl.getText();
	}

	/**
	 * Returns null until a port has been selected.
	 */
	public String getWsdlEndpoint() {
		return rawWsdlEndpoint;
	}
	
	/**
	 * Shows the last WSDL load error in a dialog when the service status icon is clicked; a null
	 * error shows nothing.
	 */
	private class ErrorMouseAdapter extends MouseAdapter {
		private Exception e;

		/**
		 * sets the error
		 * @param e exception that occured
		 */
		public synchronized void setError(Exception e) {
			this.e = e;
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			if (e != null) {
				LisaGuiPanel
						.errorMsg(
								ConnectionInfoEditor.this,
								ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.ErrorMouseAdapter.str.0"),
								e.getLocalizedMessage(), e);
			}
		}
	}
	
	/**
	 * Shows the no-services warning from updateOperationList when the service status icon is
	 * clicked; a null warning shows nothing.
	 */
	private class WarnMouseAdapter extends MouseAdapter {
		private String warn;
		public synchronized void setWarning(String warn) {
			this.warn = warn;
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			if (warn != null) {
				LisaGuiPanel
					.warningMsg(
						ConnectionInfoEditor.this,
						ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.WarnMouseAdapter.str.0"),
						warn);
			}
		}
	}

	/**
	 * Combo box that replaces a negative width with 1 before computing the
	 * baseline.
	 */
	private class LisaComboBox extends JComboBox {
		/**
		 * JComponent.getBaseline throws IllegalArgumentException for a negative width, and the
		 * BASELINE_LEADING anchor makes the layout ask for baselines.
		 */
		@Override
		public int getBaseline(int width, int height) {
			if (width < 0) {
				width = 1;
			}
			return super.getBaseline(width, height);
		}
	}

	/**
	 * Implementations are called from the list-update worker threads, with a null service or port
	 * when nothing is selected.
	 */
	public interface ServicePortChangeListener {
		public void serviceChanged(Service service);

		public void portChanged(Port port);
	}
}
