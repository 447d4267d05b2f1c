/*
 * Builds and drives a Swing editor for a raw SOAP call step. On first display it lazily lays out
 * fields for the endpoint, SOAP action, content type, on-error step, request XML and response
 * discarding, then copies the step's stored values into them; save(RawSOAPNode) copies them back.
 * The Test button validates the fields, saves them into a fresh node, runs it on the test case's
 * executor, stores the response on the controller and opens it in a tray. Edited endpoint text is
 * passed through ConfigUtils.makeAutoPropsEndpoint when committed, with two shared flags keeping
 * the editor's own rewrites from counting as user edits.
 */
package com.obvelor.lisa.ws;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillMenuCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.garvarix.asc.rotate.JVerticalButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UI for a raw SOAP caller. See the isEditorValid, save, display methods for the
 * interesting property functionality.
 *
 */

public class RawSOAPNodeEditor extends CustomEditor {

    @NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.RawSOAPNodeEditor";
    /**
     * Logger named after CLASS; used for the debug record when reading a request file fails.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    public static final String NAME = RawSOAPNodeController.NAME;

    /**
     * Assigned in setup() by casting the editor controller's test node, so that node must be a
     * RawSOAPNodeController.
     */
    private RawSOAPNodeController nodeController;

    // dialog stuff
    private PrefillCombo urlCB = null;
    private PrefillCombo actionTF = null;

    private NetBeansEditorPanel soapRequestTA = null;
    private TrayPanel trayPanel;
    private JVerticalButton responseButton;

    private ViewResultMasterPanel resultView = null;

    private JComboBox contentType;
    private NodeListDropdown onError;

    private JCheckBox discardResponse;

    /**
     * True only while this class itself sets the endpoint text, so the document listener does not
     * mistake that change for a user edit.
     */
    private boolean inMangle=false;
    /**
     * Raised by user edits to the endpoint text and consumed by processEndpointChange(); display()
     * clears it after loading stored text.
     */
    private boolean endpointChanged=false;

    /**
     * Shows the endpoint after parseInState expansion, or a single space when expansion changes
     * nothing; the space keeps the label one text line tall.
     */
    private JLabel endpointExpanded;

    private HTTPHeadersPanel headersPanel;

    /**
     * Runs once, from display() while urlCB is still null, and creates every field the other
     * methods read, so no other method may be used before the first display().
     */
    private void setup() {
        nodeController = (RawSOAPNodeController)getController().getTestNode();

        urlCB = new PrefillCombo("ws.url.key", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        actionTF = new PrefillCombo("wsa.action", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
        onError = new NodeListDropdown(false, true);

        urlCB.setWidth(20);
        addMangleMenu(urlCB);
        // Each insert, removal or attribute change marks the endpoint as user-edited unless
        // inMangle is set, then refreshes the expanded-endpoint label.
        urlCB.addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				endpointChanged=!inMangle;
				updateExpandedEndpoint();
			}
			public void removeUpdate(DocumentEvent e) {
				endpointChanged=!inMangle;
				updateExpandedEndpoint();
			}
			public void changedUpdate(DocumentEvent e) {
				endpointChanged=!inMangle;
				updateExpandedEndpoint();
			}
        });
        // Choosing an item, leaving the field and pressing Enter in its editor all commit a
        // pending edit through processEndpointChange().
        urlCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				processEndpointChange();
			}
        });
        urlCB.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				processEndpointChange();
			}
        });
        urlCB.getCombo().getEditorTextComponent().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				processEndpointChange();
			}
        });

        endpointExpanded = new JLabel(" ");
        endpointExpanded.setForeground(Color.DARK_GRAY);
        
        JPanel sReqPanel = new JPanel(new BorderLayout());
        soapRequestTA = new NetBeansEditorPanel(EditorType.XML);
        soapRequestTA.setEditable(true);
        soapRequestTA.setText(ModuleLegacy.resources.get("ws.node.putsoaphere"));
        sReqPanel.add(soapRequestTA, BorderLayout.CENTER);
        
        discardResponse = new JCheckBox(ModuleWS.resources.get("autogen.ws.RawSOAPNodeEditor.str.0"));
        discardResponse.setToolTipText(ModuleWS.resources.get("autogen.ws.RawSOAPNodeEditor.str.1"));
        
        JButton fillButton = new JButton(ModuleLegacy.resources.get("ws.node.readfromfileB"));
        fillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readFileIntoTA();
            }
        });
        
        JButton testButton = new JButton(ModuleLegacy.resources.get("ws.node.testB"));
        testButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                testExec();
            }
        });
        
        JButton adv = new JButton(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.5"));
        adv.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		doAdvancedDlg();
        	}
        });

        contentType = new JComboBox();
        contentType.addItem("text/xml; charset=UTF-8");
        contentType.addItem("application/soap+xml; charset=UTF-8");
        contentType.setSelectedIndex(0);
        contentType.setToolTipText(ModuleWS.resources.get("autogen.ws.RawSOAPNodeEditor.str.2"));
        // The tooltip is looked up with the 1-based position of the choice, so picking the second
        // entry (index 1) passes 2 to the resource.
        contentType.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent event) {
        		int point = contentType.getSelectedIndex()+1;
        		contentType.setToolTipText(ModuleWS.resources.get("autogen.ws.RawSOAPNodeEditor.str.3", point));
        	}
        });

        JPanel base = new JPanel(new BorderLayout());

        JPanel center = new JPanel(new ExpressionLayout());
        // ExpressionLayout constraints refer to other components by name; the label column takes
        // the widest of urlL, actionL and ctL, and the endpoint field stretches to the right edge.
        center.add(new LisaLabel(ModuleLegacy.resources.get("ws.node.urlL")),
            "name = 'urlL'; y = 4; w = max(w, actionL.w, ctL.w); h = max(h, url.h)");
        center.add(urlCB.getComponent(), "name = 'url'; y = urlL.y; x = urlL.rx + 4; h = urlL.h; place: rx = parent.rx");
        center.add(endpointExpanded, "name = 'endpoint'; x = urlL.rx + 8; y = urlL.by + 4; place: rx = parent.rx");
        center.add(new LisaLabel(ModuleLegacy.resources.get("ws.node.actionL")), "name = 'actionL'; y = endpoint.by + 4; w = urlL.w; h = max(h, ex.h, endpoint.h)");
        // The action row splits the url width in thirds: with url.w = 300, action is 96 wide at
        // actionL.rx + 4, the on-error label starts at actionL.rx + 102 and the dropdown at
        // actionL.rx + 202.
        center.add(actionTF.getComponent(), "name = 'action'; h = actionL.h; x = actionL.rx + 4; w=(url.w/3) - 4; place: y = actionL.y;");
        center.add(new LisaLabel(ModuleLegacy.resources.get("ws.node.onex")), "name = 'exL'; h = actionL.h; x = actionL.rx + (url.w/3 + 2); w=(url.w/3) - 4; place: y = actionL.y;");
        center.add(onError, "name = 'ex'; h = actionL.h; x = actionL.rx + (url.w/3 * 2 + 2); place: rx = parent.rx; y = actionL.y;");
        center.add(new LisaLabel(ModuleLegacy.resources.get("ws.node.contentType")), "name = 'ctL'; y = actionL.by + 4; w = urlL.w; h = max(h, ct.h, adv.h)");
        center.add(contentType, "name = 'ct'; h = ctL.h; x=ctL.rx + 4; w=(url.w/2); place: y = ctL.y;");
        center.add(adv, "name = 'adv'; h = ctL.h; x=ctL.rx + (url.w/2 + 2); place: rx = parent.rx; y = ctL.y;");
        center.add(sReqPanel, "name = 'req'; y = ctL.by + 4; place: rx = parent.rx; by = parent.by");

        resultView = new ViewResultMasterPanel(false, true);

        trayPanel = new TrayPanel(center);
        trayPanel.setTitleComponent(ClientUtils.makeTitleLabel(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.30")));

        base.add(trayPanel, BorderLayout.CENTER);
        
        JPanel buttons = new JPanel(new ExpressionLayout());
        // An empty panel spanning the full width gives the row a reference width; the checkbox
        // takes 20% of it and each button 40%.
        buttons.add(new JPanel(), "name = 'wide'; x=0; y = 0; h = 0; place: rx = parent.rx;");
        buttons.add(discardResponse, "name = 'drCB'; y = 0; h = max(h, fBtn.h, tBtn.h); w=wide.w*0.2;");
        buttons.add(fillButton, "name='fBtn'; x = drCB.rx + 4; y=drCB.y;  w=wide.w*0.4;");
        buttons.add(testButton, "name='tBtn'; x = fBtn.rx + 4; y=drCB.y;  w=wide.w*0.4; place: rx = parent.rx; y = drCB.y;");
        base.add(buttons, BorderLayout.SOUTH);

        responseButton = new JVerticalButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.30"), null, SwingConstants.RIGHT);
        responseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				toggleResponse();
			}
		});

        setLayout(new ExpressionLayout());
        // The main panel fills the space up to 4 pixels left of the vertical response button,
        // which is pinned to the right edge.
        add(base, "name = 'base'; place: rx = response.x - 4; by = parent.by");
        add(responseButton, "name = 'response'; size: x = base.rx + 4; place: x = parent.rx - w");
        
        headersPanel = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custhttphdr"));

        SwingMisc.repaintContainer(this);
    }
    
    /**
     * Expands property references in the endpoint through the test executor; when the result
     * equals the raw text the label shows a single space instead.
     */
    private void updateExpandedEndpoint() {
    	String expanded = getTestCaseInfo().getTestExec().parseInState(urlCB.getText());
    	if (expanded.equals(urlCB.getText())) {
    		endpointExpanded.setText(" ");
    	} else {
    		endpointExpanded.setText(expanded);
    	}
    }

    /**
     * Acts only on a pending user edit: the flag is cleared and inMangle raised before setText,
     * because setText fires document events that would otherwise mark the text as edited again.
     */
    private void processEndpointChange() {
    	if (endpointChanged) {
    		inMangle=true;
    		endpointChanged=false;
			urlCB.setText(ConfigUtils.makeAutoPropsEndpoint(urlCB.getText(), true, getTestCaseInfo()));
    		inMangle=false;
    	}
    }
    
    private TestCaseInfo getTestCaseInfo() {
    	return getController().getTestNode().getTestCaseInfo();
    }

    /**
     * The response button alternates between showing the result view in the tray and closing the
     * tray.
     */
    private void toggleResponse() {
    	if (trayPanel.isTrayOpen()) {
    		trayPanel.closeTray();
        } else {
        	trayPanel.openTray(resultView);
        }
    }
    
    @Override
    public void destroy() {
    	super.destroy();
 		// An editor already destroyed has a null resultView, so a second destroy() returns here;
 		// the tray's parent is assumed non-null when it is detached.
 		if(resultView == null) {
			return;
		}
		resultView.destroy();
 	 	resultView = null;

 	 	if (trayPanel != null) {
            trayPanel.removeAll();
            trayPanel.getParent().remove(trayPanel);
            trayPanel = null;
        }
    }

    /**
     * The same headersPanel is placed in every dialog, so edits made there persist in it until
     * save(RawSOAPNode) copies them onto a node.
     */
    private void doAdvancedDlg() {
    	
        JTabbedPane tabs = new JTabbedPane();
        tabs.add(ModuleLegacy.resources.get("editor.urltransed.custhttphdr"), headersPanel);
        LisaGuiPanel.makeSimpleDialog(this,
        		ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.20"),
                null, tabs, null, true);
    }

    private void readFileIntoTA() {
        try {
            String fileName = BrowseForStreamButton.browseFilesystem(true, NAME, null, soapRequestTA);
            // A null name means the file browse was cancelled, and the request text is left
            // unchanged.
            if (fileName == null) {
                return;
            }
            String soap = StreamHelp.readFileIntoString(fileName);
            soapRequestTA.setText(soap);
            if (soap != null && soap.length() > 0) {
                // Moves the caret to the top so a long loaded request is shown from its beginning.
                soapRequestTA.setCaretPosition(0);
            }
        } catch (IOException e) {
            // Read errors are logged and shown to the user; the text area keeps whatever it held
            // before.
            cat.debug("Error getting file: " + e.getMessage(), e);
            LisaGuiPanel.errorMsg(this, NAME, "Error getting file: " + e.getMessage(), e);
        }
    }

    /**
     * Validation comes first; the fields are then saved into a new RawSOAPNode rather than the
     * controller's step, so a failed run leaves the stored step untouched.
     */
    private void testExec() {
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, NAME, msg);
            return;
        }
        RawSOAPNode sn = new RawSOAPNode();
        save(sn);
        try {
            sn.execute(nodeController.getTestCaseInfo().getTestExec());
            // The last response is normalised for the controller: an XMLResultsCache is kept as
            // is, any other object is wrapped via toString(), and null becomes an empty cache.
            Object lastResponse = nodeController.getTestCaseInfo().getTestExec().getLastResponse();
            if (lastResponse instanceof XMLResultsCache) {
                XMLResultsCache cache = (XMLResultsCache)lastResponse;
                nodeController.setRet(cache);
            } else if (lastResponse != null) {
                nodeController.setRet(new XMLResultsCache(lastResponse.toString()));
            } else {
                nodeController.setRet(new XMLResultsCache(""));
            }
        } catch (Throwable e) {
            LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("ws.node.badtestMsg") + " " + e.getMessage(), e);
            return;
        }
        // After a successful run the response is recorded as this node's response and the fields
        // are written to the real step, then reloaded and the result tray opened.
        save();
        display();
        trayPanel.openTray(resultView);
    }

    public void display() {
        if(urlCB == null) {
            setup();
        }
        RawSOAPNode sn = nodeController.getStep();
        urlCB.setText(safeGet(sn.getBaseURL()));
        // Loading the stored URL fires document events that set endpointChanged, so it is cleared
        // here to keep stored text from being rewritten on the next focus loss.
        endpointChanged=false;
        urlCB.reset();
        actionTF.setText(safeGet(sn.getSoapAction()));

        String tmp = safeGet(sn.getSoapRequest());
        soapRequestTA.setText(tmp);
        
        discardResponse.setSelected(sn.isDiscardResponse());
        
        // The combo box is not editable, so a stored content type missing from its two entries
        // leaves the current selection unchanged.
        contentType.setSelectedItem(sn.getContentType());
        
        // The on-error choices are reloaded from the test case's current nodes on every display,
        // so newly added steps show up.
        onError.setList(nodeController.getTestCaseInfo().getNodes());
        onError.setCurrentNodeName(sn.getOnError());
        
        if (tmp != null && tmp.length() > 0) {
            soapRequestTA.setCaretPosition(0);
        }
        resultView.setNodeInfo(nodeController.getTestCaseInfo(), nodeController);
        headersPanel.setHeaders(sn.getCustomHTTPHeaders().getHeaders());
    }

    /**
     * Maps null to the empty string so the text fields never receive null from the step.
     */
    private String safeGet(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    /**
     * Returns null when all checks pass, otherwise the message for the first failure in the order
     * URL, request, on-error step; whitespace-only text counts as empty.
     */
    public String isEditorValid() {
        if (urlCB.getText().trim().length() < 1) {
            return NAME + ModuleLegacy.resources.get("ws.node.needurlMsg");
        }

        if (soapRequestTA.getText().trim().length() < 1) {
            return NAME + ModuleLegacy.resources.get("ws.node.needsoapMsg");
        }
        
        if (! onError.isNodeValid()) {
            return NAME + ModuleLegacy.resources.get("ws.node.needOnError");
        }
        
        return null;
    }

    public void save() {
        nodeController.getTestCaseInfo().getTestExec().saveNodeResponse(
            nodeController.getName(), nodeController.getRet());
        save(nodeController.getStep());
    }

    /**
     * Writes every field onto the given node; getSelectedItem() is not null because setup()
     * selects the first content type.
     */
    public void save(RawSOAPNode sn) {
    	
    	sn.setDiscardResponse(discardResponse.isSelected());
        sn.setBaseURL(urlCB.getText());
        sn.setSoapAction(actionTF.getText());
        sn.setContentType(contentType.getSelectedItem().toString());
        sn.setSoapRequest(soapRequestTA.getText());
        headersPanel.save(sn.getCustomHTTPHeaders());
        sn.setOnError(onError.getCurrentNodeName());
        urlCB.saveCurrentEntry();
    }

    @Override
	public String toString() {
        return NAME + nodeController.getStep().toString();
    }
    
	/**
	 * The tooltip shows the expanded endpoint only when expansion changes the text, and returns
	 * null otherwise.
	 */
	private void addMangleMenu(final PrefillCombo combo) {
		combo.getCombo().setDynamicToolTip(new PrefillMenuCombo.DynamicToolTip() {
			public String getToolTipText() {
				if (combo.getText().equals(getTestCaseInfo().getTestExec().parseInState(combo.getText()))) {
					return null;
				} else {
					return getTestCaseInfo().getTestExec().parseInState(combo.getText());
				}
			}
		});
		final JPopupMenu mangleMenu = new JPopupMenu();
		final JMenuItem mangleItem = new JMenuItem(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.23"));
		mangleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both menu actions set inMangle around setText so these rewrites are not treated
				// as user edits awaiting processEndpointChange().
				inMangle=true;
				combo.setText(ConfigUtils.makeAutoPropsEndpoint(combo.getText(), true, getTestCaseInfo()));
				inMangle=false;
			}
		});
		mangleMenu.add(mangleItem);
		final JMenuItem unmangleItem = new JMenuItem(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.24"));
		unmangleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				inMangle=true;
				combo.setText(getTestCaseInfo().getTestExec().parseInState(combo.getText()));
				inMangle=false;
			}
		});
		mangleMenu.add(unmangleItem);
		// The popup trigger is checked on both press and release because Swing platforms report it
		// on different mouse events.
		combo.getCombo().getEditorComponent().addMouseListener(
				new MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showMangleMenu(e, mangleItem, combo, unmangleItem, mangleMenu);
						}
					}
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							showMangleMenu(e, mangleItem, combo, unmangleItem, mangleMenu);
						}
					}
				});
	}

	/**
	 * Exactly one of the two items is enabled, depending on whether TestExec.hasState finds
	 * property references in the current text.
	 */
	private void showMangleMenu(MouseEvent e, JMenuItem mangleItem, PrefillCombo combo, JMenuItem unmangleItem, JPopupMenu mangleMenu) {
		mangleItem.setEnabled(! TestExec.hasState(combo.getText()));
		unmangleItem.setEnabled(TestExec.hasState(combo.getText()));
		mangleMenu.show(combo.getCombo().getEditorComponent(), e.getX(), e.getY());
	}
}
