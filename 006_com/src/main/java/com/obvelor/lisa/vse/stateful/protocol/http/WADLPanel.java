/*
 * Builds a Swing panel where the user picks a WADL source, parses it through a WadlHelper, chooses
 * one of the parsed endpoints and ticks which of that endpoint's methods to test. Control runs
 * from display(handler), which restores a saved URL, endpoint and method list, into
 * processWADLChangeAndSelect, which parses the current text, refills the endpoint combo and
 * selects an endpoint, and then into checkEndpointChanged, which rebuilds one checkbox per method.
 * The saved URL, saved endpoint and saved method list are shared state: they only steer the
 * selections while the combo text and the selected endpoint still match them. Parse failures
 * appear in two places, the status label through ErrorDisplayer and the icon beside the endpoint
 * combo through ErrorMouseAdapter, and both open a detail dialog when clicked.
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
import com.obvelor.lisa.vse.wadl.helper.WadlEndpoint;
import com.obvelor.lisa.vse.wadl.helper.WadlHelper;
import com.obvelor.lisa.vse.wadl.helper.WadlMethod;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WADLPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = -6917436504057950590L;

	/**
	 * The copyright message
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    private static Log log = LogFactory.getLog(WADLPanel.class.getName());

    /**
     * Passed to the PrefillCombo as its key, together with the shared LISA preferences object.
     */
    private static final String FILE_KEY = "com.ca.sv.wadl.wadlfile";
    
    /**
     * Comma-separated entries from the system property lisa.example.wadls, offered as predefined
     * choices in the WADL combo.
     */
    public static final String[] PRE_DEF_STATICLIST = StrUtil.makeArrayFromCommas(System.getProperty("lisa.example.wadls", ""));

    /**
     * Zero margins keep the method checkboxes tightly stacked in the vertical BoxLayout.
     */
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    private PrefillCombo wadl;
	private JComboBox endpoint;
	private JLabel endpointUpdate;
    private JLabel status;
    private JTabbedPane requestTabs;
    private Hyperlink all;
    private Hyperlink none;
    private JPanel methods;
    /**
     * Trimmed URL taken from the protocol handler in display; saved endpoint and method selections
     * apply only while the combo text still equals this value.
     */
    private String savedWadlURL = null;
    private String previousWadlURL = null;
    private WadlEndpoint previousWadlEndpoint = null;
    private JScrollPane methodsScrollPane;
    private ErrorDisplayer errorDisplayer;
    /**
     * One shared instance; hasMouseListener checks for it before adding, so repeated parses never
     * attach it to endpointUpdate twice.
     */
    private ErrorMouseAdapter endpointError = new ErrorMouseAdapter();
	/**
	 * Methods the handler last chose to test; checkEndpointChanged matches them against newly
	 * parsed methods by operation name, not by object identity.
	 */
	private List<WadlMethod> methodsToMockNames;
	private WadlEndpoint savedWadlEndpoint;
	/**
	 * Holds the result of the last parse; getEndpointMap, checkEndpointChanged and isEditorValid
	 * all read from it.
	 */
	private WadlHelper wadlHelper;

    public WADLPanel() {
        super(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        
        wadlHelper = new WadlHelper();

        JLabel fileLabel = new LisaLabel(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.str.17"));
        // History key, predefined list and preferences object let the combo offer earlier and
        // example WADL locations.
        wadl = new PrefillCombo(FILE_KEY, null, PRE_DEF_STATICLIST,
        						LisaPrefs.getLisaPrefsObj(), false, null);
        Component comp = wadl.getComponent();
        if (comp instanceof JComponent) {
            ((JComponent) comp).setOpaque(false);
        }
        // Browse action opens a file chooser limited to xml, wadl, xsd and zip files; setWADLUrl
        // ignores a null, empty or unchanged result, so cancelling the dialog changes nothing.
        wadl.addAction(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.15"),
                ModuleLegacy.resources.getIcon("icon.browse"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String url = LisaBrowseForStreamButton.browseFilesystem(true,
                                ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.str.16"),
                                null,
                                new SimpleFileFilter(new String[] { "xml", "wadl", "xsd", "zip" },
                                		ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.str.21")),
                                		WADLPanel.this, null, true);
                        setWADLUrl(url);
                    }
                });
        JButton refreshButton = ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.str.4"),
                ModuleWS.resources.getIcon("autogen.ws.nx.ui.ConnectionInfoEditor.str.5"), "wadlcache");
        // Refresh re-parses the current text even when it has not changed, which is the only way
        // to pick up edits to the WADL itself.
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                processWADLChangeAndSelect();
            }
        });
        
		JLabel endpointLabel = new LisaLabel(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.22"));
		endpoint = new LisaComboBox();
		// Renders each WadlEndpoint by its name; other values, such as a null selection, fall
		// through to the default rendering.
		endpoint.setRenderer(new DefaultListCellRenderer() {
			  private static final long serialVersionUID = 1L;

			  public Component getListCellRendererComponent(JList list, 
				      Object value, int index, boolean isSelected, boolean cellHasFocus) {
				  if (value instanceof WadlEndpoint) {
				      value = ((WadlEndpoint)value).getName();
				  }
				  return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			  }
		});
		
		endpointUpdate = new JLabel(NxWSStepEditor.emptyIcon);

        // Any item event from the WADL combo triggers a full re-parse and reselection.
        wadl.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				processWADLChangeAndSelect();
			}
        });
		
        // The listener does not filter by event state, so it can run on deselection as well;
        // checkEndpointChanged reads the current selection each time anyway.
        endpoint.addItemListener(new ItemListener() {
        	@Override
            public void itemStateChanged(ItemEvent e) {
    			checkEndpointChanged();
            }
        });

        requestTabs = new AnimatedJTabbedPane(JTabbedPane.TOP);
        all = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-all"));
        none = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.select-none"));
        status = new JLabel(" ", SwingConstants.CENTER);
        errorDisplayer = new ErrorDisplayer(status);
        // Every child added here must be a MethodCheckBox, because getMethodsToTest and
        // setTestMethods cast each component.
        methods = new JPanel(null);
        methodsScrollPane = new JScrollPane(methods);
        requestTabs.addTab(
        		ModuleWS.resources.get("autogen.vse.stateful.protocol.http.rest.method"),
                        methodsScrollPane);
        all.setAlwaysUnderlined(true);
        none.setAlwaysUnderlined(true);
        methods.setLayout(new BoxLayout(methods, BoxLayout.Y_AXIS));
        // The ExpressionLayout constraints give both labels the wider label's width and stretch
        // the file combo up to the refresh button.
        add(fileLabel, "name = 'fileLabel'; w = max (w, fileLabel.w, endpointLabel.w); h = max(h, file.h)");
        add(wadl.getComponent(), "name = 'file'; x = fileLabel.rx + 4; y = fileLabel.y; h = fileLabel.h; "
                + "place: rx = refreshButton.x - 4");
        add(refreshButton, "name = 'refreshButton'; y = fileLabel.y; h = fileLabel.h; size: x = file.rx + 4; "
                + "place: x = parent.rx - w");
        add(endpointLabel, "name ='endpointLabel'; y = fileLabel.by + 4; w = fileLabel.w; h = max(h, file.h)");
        add(endpoint, "name ='endpoint';"
        		+ " x = endpointLabel.rx + 4;"
        		+ " y = endpointLabel.y;"
        		+ " h = endpointLabel.h;"
        		+ " w = file.w"
        		);
        add(endpointUpdate, "name ='endpointUpdate'"
        		+ " y = endpointLabel.y;"
        		+ " h = endpointLabel.h;"
        		+ " size: x = endpoint.rx + 4;"
        		+ " place: x = parent.rx - w"
        		);
        add(new JLabel(ModuleLegacy.resources.get("qsp.new.nxws.test.test.what.rest"),
                       SwingConstants.RIGHT),
                "name = 'testWhat'; y = endpointLabel.by + 4; h = max(h, all.h, none.h) ");
        add(all, "name = 'all'; y = testWhat.y; h = testWhat.h; "
                + " size: x = testWhat.rx + 8; place: x = endpoint.rx -w - 20 - none.w");
        add(none, "name ='none'; y = testWhat.y; h = testWhat.h; size: x = all.rx + 8; " + "place: x = endpoint.rx - w");
        add(requestTabs, "name ='operations'; y = testWhat.by + 2; " + "place: rx = parent.rx; by = parent.by ");
        // The select-all and select-none links stay disabled until processNewWADL finishes a parse
        // that yields endpoints.
        all.setEnabled(false);
        none.setEnabled(false);
        all.addActionListener(this);
        none.addActionListener(this);
        // Runs the initial parse of whatever text the combo starts with.
        display(null);
        OptionsPanel.clearOpacity(this);
    }

    /**
     * Display a wadl
     * 
     * @param protocolHandler The protocol handler associated with this request.  This may be null
     */
    public void display(FromWADLProtocolHandler protocolHandler) {
        // A null handler skips the restore step, but the combo is still reset and parsed below.
        if (protocolHandler != null)
        {
        	if ((protocolHandler.getWadlUrl() != null) && (!protocolHandler.getWadlUrl().isEmpty()))
        	{
        		wadl.setText(protocolHandler.getWadlUrl());
        		// Stored trimmed so it compares equal to the trimmed combo text in isWadlUrlEqual.
        		savedWadlURL = protocolHandler.getWadlUrl().trim();
        	}
    		WadlEndpoint wadlEndpoint = protocolHandler.getWadlEndpoint();
    		if (wadlEndpoint != null)
    		{
    			String wadlEndpointName = wadlEndpoint.getName(); 
				if ((wadlEndpointName != null) && (!wadlEndpointName.isEmpty()))
				{
	        		savedWadlEndpoint = wadlEndpoint;
					// A one-entry model makes the saved endpoint selectable before any parse;
					// processWADLChangeAndSelect replaces this model afterwards.
					Map<String, WadlEndpoint> endpointMap = new HashMap<String, WadlEndpoint>();
					endpointMap.put(wadlEndpoint.getName(), wadlEndpoint);
		            endpoint.setModel(new DefaultComboBoxModel(endpointMap.values().toArray(new WadlEndpoint[] {})));
		            endpoint.setSelectedItem(wadlEndpoint);
		            wadl.saveThisEntry(wadl.getText());
				}
    		}

        	// Only a non-empty list replaces methodsToMockNames; a null or empty list leaves the
        	// earlier saved selection in place.
        	if (protocolHandler.getMethodsToTest() != null &&
        			protocolHandler.getMethodsToTest().size() > 0)
        		setMethodsToMock( protocolHandler.getMethodsToTest() );
        }
        wadl.reset();
        processWADLChangeAndSelect();
    }

    /**
     * Returns true only for two non-null, non-empty, identical strings; ("", "") and (null, null)
     * both give false.
     */
    public boolean isWadlUrlEqual(String wadl1, String wadl2) {
    	boolean ret = false;
    	if ((wadl1 != null) && (!wadl1.isEmpty()) &&
    			(wadl2 != null) && (!wadl2.isEmpty())) {
    		if (wadl1.equals(wadl2)) {
    			ret = true;
    		}
    	}
    	return ret;
    }

    /**
     * Endpoints count as equal by name alone, so an endpoint from a fresh parse matches the saved
     * one whenever their names agree.
     */
    public boolean isWadlEndpointEqual(WadlEndpoint endpoint1, WadlEndpoint endpoint2) {
    	boolean ret = false;
    	if ((endpoint1 != null) && (endpoint1.getName() != null) && (!endpoint1.getName().isEmpty()) &&
    			(endpoint2 != null) && (endpoint2.getName() != null) && (!endpoint2.getName().isEmpty())) {
    		if (endpoint1.getName().equals(endpoint2.getName())) {
    			ret = true;
    		}
    	}
    	return ret;
    }

    /**
     * Clears earlier error displays, parses the current text, refills the endpoint model, picks a
     * selection and then rebuilds the method checkboxes; on failure it shows the error icon and
     * returns early.
     */
    private void processWADLChangeAndSelect() {
        errorDisplayer.deactivate();
        endpointUpdate.setIcon(NxWSStepEditor.progressIcon);
        endpointUpdate.setCursor(Cursor.getDefaultCursor());
        String fullWadlUrl = wadl.getText().trim();
        ImageIcon resultsIcon = NxWSStepEditor.emptyIcon;
        endpointUpdate.setToolTipText(null);
        endpointError.setError(null);
        if (!hasMouseListener(endpointError)) {
            endpointUpdate.addMouseListener(endpointError);
        }
        Map<String, WadlEndpoint> endpointMap = null;
        try {
    		// Empty text is not an error: it just empties the endpoint list.
    		if (!StrUtil.isEmpty(fullWadlUrl)) {
    			processNewWADL(fullWadlUrl);
    			endpointMap = getEndpointMap();
    			if (endpointMap != null) {
    				endpoint.setModel(new DefaultComboBoxModel(endpointMap.values().toArray(new WadlEndpoint[] {})));
    			} else {
    				endpoint.setModel(new DefaultComboBoxModel());
    			}
    	        // The text is only saved to the combo's history once the parse has succeeded.
    	        wadl.saveThisEntry(wadl.getText().trim());
    		} else {
    			endpoint.setModel(new DefaultComboBoxModel());
    		}
    	} catch (Exception e) {
            // On failure the endpoint model and the method checkboxes keep what they held before,
            // and checkEndpointChanged is not called.
            log.error("Unable to process wadl ", e);
            resultsIcon = NxWSStepEditor.errorIcon;
            endpointUpdate.setToolTipText(ModuleWS.resources.get("autogen.ws.nx.ui.ConnectionInfoEditor.str.26")
                    + e.getLocalizedMessage());
            endpointError.setError(e);
            endpointUpdate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            endpointUpdate.setIcon(resultsIcon);
            return;
        }
    	endpointUpdate.setIcon(resultsIcon);
		// Selection rule: the saved endpoint is restored only when it exists and the URL is
		// unchanged; otherwise the first endpoint is taken. For example, with saved "prod",
		// unchanged URL and endpoints "dev","prod", "prod" is selected, but if the URL changed,
		// "dev" is selected.
		if (endpoint.getModel().getSize() > 0) {
			if ((savedWadlEndpoint != null) && isWadlUrlEqual(wadl.getText().trim(), savedWadlURL)) {
				if ((endpointMap != null) && (endpointMap.size() > 0)) {
					String wadlEndpointName = savedWadlEndpoint.getName(); 
					if ((wadlEndpointName != null) && (!wadlEndpointName.isEmpty())) {
						// Map keys are unique, so at most one entry can match the saved name.
						Iterator it =  endpointMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, WadlEndpoint> pairs = (Map.Entry<String, WadlEndpoint>)it.next();
							String endpointName = pairs.getKey();
							WadlEndpoint wadlEndpoint = pairs.getValue();
							if (wadlEndpointName.equals(endpointName)) {
								endpoint.setSelectedItem(wadlEndpoint);
							}
						}
					} else {
						// A saved endpoint with no name cannot be matched, so the first endpoint
						// is used.
						endpoint.setSelectedIndex(0);
					}
				} else {
					String wadlEndpointName = savedWadlEndpoint.getName();
					if ((wadlEndpointName != null) && (!wadlEndpointName.isEmpty())) {
		    			if ((wadlEndpointName != null) && (!wadlEndpointName.isEmpty())) {
		    				endpointMap = new LinkedHashMap<String,WadlEndpoint>();
		    				endpointMap.put(wadlEndpointName,  savedWadlEndpoint);
		        			endpoint.setModel(
		        					new DefaultComboBoxModel(endpointMap.values().toArray(new WadlEndpoint[] {})));
		        			endpoint.setSelectedItem(savedWadlEndpoint);
		    			} else {
		    				endpoint.setSelectedItem(null);
		    			}
					} else {
						endpoint.setSelectedItem(null);
					}
				}
			} else {
				endpoint.setSelectedIndex(0);
			}
		} else {
			endpoint.setSelectedItem(null);
		}
		// Called explicitly because no selection event fires when the selected item stays the
		// same.
		checkEndpointChanged();
    }

	/**
	 * Rebuilds the checkbox list only when the selected endpoint has at least one method;
	 * otherwise the panel keeps its old checkboxes.
	 */
	public void checkEndpointChanged() {
		List<WadlMethod> wadlmethods = null;
		WadlEndpoint endpoint = getSelectedEndpoint();
		if (endpoint != null) {
			wadlmethods = wadlHelper.getMethods(endpoint);
		}

		if ((wadlmethods != null) && (wadlmethods.size() != 0)) {
            methods.removeAll();
        	for (WadlMethod method : wadlmethods) {
		        String verb = method.getVerb();
		        String url = method.getURI();
        		// Methods missing a verb or a URI get no checkbox and so can never be returned by
        		// getMethodsToTest.
        		if ((verb != null) && (!StrUtil.isEmpty(verb)) &&
        		    (url != null) && (!StrUtil.isEmpty(url))) {
        			// New boxes start checked; the saved selection overrides this only when both
        			// the URL and the endpoint match what display restored.
        			MethodCheckBox box = new MethodCheckBox(method, true);
                    box.setMargin(EMPTY_INSETS);
                    box.setOpaque(false);
                    if ((methodsToMockNames != null) &&
                    		isWadlUrlEqual(wadl.getText().trim(), savedWadlURL) &&
                    	isWadlEndpointEqual(getSelectedEndpoint(), savedWadlEndpoint)
                  	) {
                    	boolean inlist = false;
                    	for (WadlMethod m : methodsToMockNames) {
                    		// Uses the same operation-name form as the checkbox label, so a saved
                    		// method matches a parsed one that shows the same text.
                    		if (FromWADLProtocolHandler.getOperationNameFromMethod(m, false).equals(FromWADLProtocolHandler.getOperationNameFromMethod(method, false))) {
                        		inlist = true;
                    			break;
                    		}
                    	}
                    	
                        box.setSelected(inlist);
                    }
                    methods.add(box);
        		}
        	}
            methods.revalidate();
            methods.repaint();
		}
	}

	/**
	 * Trims the text, rejects an empty value, resolves property references against the project
	 * root and parses through wadlHelper. A failed parse or a WADL with no endpoints raises an
	 * exception with a localized message after logging the unlocalized detail, and success clears
	 * the status line and enables the select links.
	 */
	public void processNewWADL(String fullWadlUrl) throws Exception {
        String wadlResource = fullWadlUrl;
        if (wadlResource != null) {
            wadlResource = wadlResource.trim();
            if (StrUtil.isEmpty(wadlResource)) {
                Exception exp = new Exception(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.err.5"));
                setWadlParseError(exp);
                throw exp;
            }
            wadlResource = ProjectManager.convertPropertyStringToPath(wadlResource, PanelUtils.computeProjectRoot());

            List<WadlEndpoint> endpoints = null;
            // This initial value is always replaced by the parse result.
            WadlHelper.WADL_Status rc = WadlHelper.WADL_Status.OPEN_FAIL;
            String errMsgLoc="";
            String errMsgunLoc="";

    		rc = wadlHelper.parse(wadlResource);
    		
            if(rc != WadlHelper.WADL_Status.SUCCESS) {
            	errMsgLoc = FromWADLProtocolHandler.getParseError(rc);
            	errMsgunLoc = wadlHelper.getLastError();
            } else {
            	endpoints = wadlHelper.getEndpoints();
            	if ((endpoints == null) || (endpoints.size() == 0)){
            		errMsgLoc = ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.err.4");
            		errMsgunLoc = "No endpoints defined in the WADL";
            	}
            }
            
            // A message set in either failure branch marks the parse as failed.
            if (!errMsgLoc.isEmpty()) {
                log.error(errMsgunLoc); // non-localized error
                Exception exp = new Exception(errMsgLoc); // localized error
                setWadlParseError(exp);
                throw exp;
            } else {
                status.setText(" ");
                all.setEnabled(true);
                none.setEnabled(true);
            }
        } else {
            Exception exp = new Exception(ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.err.5"));
            setWadlParseError(exp);
            throw exp;
        }
    }

    /**
     * Logs the message when one exists, disables the select links and turns the status label into
     * a clickable error line.
     */
    void setWadlParseError(Exception exception) {
        if((exception != null) && (!StrUtil.isEmpty(exception.getMessage()))) {
            log.error(exception.getMessage());
        }
        clearMostFields();
        errorDisplayer.activate(exception);
    }

    private void clearMostFields() {
        all.setEnabled(false);
        none.setEnabled(false);
    }

    /**
     * Switches to the methods tab first so the user sees the boxes change, then sets every
     * checkbox the same way.
     */
    private void setTestMethods(boolean test) {
        requestTabs.setSelectedComponent(methodsScrollPane);
        for (int loop = 0; loop < methods.getComponentCount(); loop++) {
            ((JCheckBox) methods.getComponent(loop)).setSelected(test);
        }
    }

    /**
     * Return null if the editors status is valid, otherwise a reason as to why its not valid 
     * @return Return null if the editors status is valid, otherwise a reason as to why its not valid 
     */
    public String isEditorValid() {
//	    Make sure the WADL defines endpoints
    	if (wadlHelper == null || (wadlHelper.getEndpoints() == null) || (wadlHelper.getEndpoints().size() == 0)) {
    		// Judged on the endpoints the helper reports from its last parse.
    		String err = ModuleLegacy.resources.get("qsp.new.nxws.test.missing.def.wadl");
            log.error(err);
            return err;
    	}
//	    Make sure they select tests from the WADL
        else if (getMethodsToTest().size() == 0) {
            // Counts only checkboxes that are currently ticked for the endpoint now shown.
            String err = ModuleLegacy.resources.get("qsp.new.nxws.test.missing.tests.rest");
            log.error(err);
            return err;
        } 
        return null;      // valid
    }

    /**
     * ErrorMouseAdapter does not override equals, so this match is by identity.
     */
    private boolean hasMouseListener(MouseAdapter ma) {
        MouseListener[] ms = endpointUpdate.getMouseListeners();
        for (MouseListener m : ms) {
            if (m.equals(ma))
                return true;
        }
        return false;
    }

    /**
     * A LinkedHashMap keeps parse order, and duplicate names collapse: for endpoints A, B, A2
     * where A2 is also named "A", the result is "A"→A2, "B"→B, in that order.
     */
    public Map<String, WadlEndpoint> getEndpointMap() {
        Map<String, WadlEndpoint> endpointMap = new LinkedHashMap<String, WadlEndpoint>();
        if (wadlHelper != null) {
        	List<WadlEndpoint> endpoints = wadlHelper.getEndpoints();
            if ((endpoints != null) && (endpoints.size() != 0)) {
            	for (WadlEndpoint endpoint : endpoints) {
            		endpointMap.put(endpoint.getName(), endpoint);
            	}
            }
        }
        return endpointMap;
    }

    /**
     * Returns null when nothing is selected, which also covers an empty model.
     */
    public WadlEndpoint getSelectedEndpoint() {
		Object item = endpoint.getSelectedItem();
		if (item instanceof WadlEndpoint) {
			return (WadlEndpoint)item;
		}
    	return null;
    }

    /**
     * Only disables the select links; the WADL text, endpoints and checkboxes are left as they
     * are.
     */
    public void reset() {
        clearMostFields();
    }

    /**
     * Methods come back in checkbox order, which follows the order getMethods returned.
     */
    public List<WadlMethod> getMethodsToTest() {
      List<WadlMethod> toTest = new ArrayList<WadlMethod>();
        for (int loop = 0; loop < methods.getComponentCount(); loop++) {
            MethodCheckBox box = (MethodCheckBox) methods.getComponent(loop);
            if (box.isSelected()) {
                toTest.add(box.getMethod());
            }
        }
        return toTest;
    }

    public String getWadlUrl() {
        String fullWsdlUrl = wadl.getText().trim();
        return fullWsdlUrl;
    }

    /**
     * Handles only the two hyperlinks, which are the only sources registered with this panel.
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
     * Shows parse errors in the status label. processWADLChangeAndSelect calls deactivate before
     * each parse, so a listener added by activate is removed again before the next error can add
     * one.
     */
    private static final class ErrorDisplayer extends MouseAdapter {
        private JLabel status;
        private Exception exception;

        ErrorDisplayer(JLabel status) {
            this.status = status;
        }

        void activate(Exception exception) {
            this.exception = exception;
            status.setText(ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"));
            status.setForeground(Color.red);
            status.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            status.addMouseListener(this);
        }

        void deactivate() {
            exception = null;
            status.setText(" ");
            status.setForeground(UIManager.getColor("Label.foreground"));
            status.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            status.removeMouseListener(this);
        }

        public void mouseClicked(MouseEvent event) {
            // Only a single left click opens the dialog with the stored exception.
            if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
                		ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.ErrorDisplayer.str.1"),
                		ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"),
                        exception);
            }
        }
    }

    /**
     * Checkbox that carries its WadlMethod and is labelled with the method's operation name.
     */
    static class MethodCheckBox extends JCheckBox {
    	private static final long serialVersionUID = 4510181219680442360L;

		private WadlMethod method;

        public MethodCheckBox(WadlMethod method, boolean selected) {
            super(FromWADLProtocolHandler.getOperationNameFromMethod(method, false), selected);
            this.method = method;
        }

        public WadlMethod getMethod() {
            return method;
        }
    }

	/**
	 * Copies the given list into a new list, so later changes to the caller's list do not affect
	 * the panel; a null argument fails in the loop.
	 */
	public void setMethodsToMock(List<WadlMethod> operationsToMock) {
		methodsToMockNames = new ArrayList<WadlMethod>();
		for (WadlMethod operation : operationsToMock)
		{
			methodsToMockNames.add(operation);
		}
	}

	public void setWADLUrl(String url)
	{
		// Ignores null, empty or unchanged URLs; otherwise it sets the text and re-parses right
		// away.
		if((url != null) && (url.length() > 0) && (!wadl.getText().equals(url))) {
            wadl.setText(url);
            processWADLChangeAndSelect();
        }
	}

    /**
     * Attached to the endpoint status icon; a release opens a dialog only while an error is
     * stored, and each parse clears it with setError(null).
     */
    private class ErrorMouseAdapter extends MouseAdapter {
        private Exception e;

        public synchronized void setError(Exception e) {
            this.e = e;
        }

        public void mouseReleased(MouseEvent event) {
            if (e != null) {
                LisaGuiPanel.errorMsg(WADLPanel.this,
                		ModuleWS.resources.get("autogen.vse.stateful.protocol.http.WADLPanel.ErrorMouseAdapter.str.0"),
                		e.getLocalizedMessage(), e);
            }
        }
    }

    private class LisaComboBox extends JComboBox {
        // Negative widths are replaced so the baseline can still be computed
        @SuppressWarnings("unused")
        public int getBaseline(int width, int height) {
            // Swing's getBaseline rejects negative sizes, so for example -1 becomes 1, while zero
            // passes through unchanged.
            if (width < 0) width = 1;
            return super.getBaseline(width, height);
        }
    }

	/**
	 * Gives callers the same helper whose last parse fills this panel.
	 */
	public WadlHelper getWadlHelper() {
		return wadlHelper;
	}

}
