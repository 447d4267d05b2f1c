/*
 * Lets the user pick recorded transactions, shows XML taken from a chosen part of each request,
 * and turns XPath queries built on that XML into GXPPAction entries in the protocol handler's
 * action list. The constructor builds everything through setup: two transaction lists
 * (conversational and stateless), a source chooser made of a type combo and a name field, an XPath
 * builder with a popup of target types, and a tray holding the handler editor. Selecting a list
 * entry or changing the source runs updateXMLText, which feeds the builder; adding a query
 * refreshes the editor and opens the tray the first time. The list models are installed only on
 * the first activate call, and save stores the editor's contents only after it validates them.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TransactionList;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.xml.XPathBuilderEvent;
import com.obvelor.lisa.xml.XPathBuilderListener;
import com.obvelor.lisa.xml.XPathBuilderPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.text.RegexUtil;
import com.garvarix.asc.rotate.JVerticalButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wizard wrapper for DPH editor
 */
public class XMLPayloadParserDPHWizardPanel extends WizardStep implements XPathBuilderListener, ListSelectionListener {
    private static final Log log = LogFactory.getLog(XMLPayloadParserDPHWizardPanel.class.getName());

    /**
     * Client property key that attaches a DataType to each popup menu item, so the one shared
     * addAction listener can tell which target type was picked.
     */
    static private final String TYPE_PROPERTY = "lisa.data.type";

    private RecordingWizard wizard;
    private XMLPayloadParserDataProtocolHandler protocol;

	private ListListModel<Marker> conversationalModel;
    private JList conversationalList;
	private ListListModel<Marker> statelessModel;
    private JList statelessList;
    /**
     * The list that last fired a selection; updateXMLText falls back to it when called with null,
     * so a source change reloads XML for the same transaction.
     */
    private JList lastSelectedList;

    private JComboBox readFrom;
    private JTextField sourceName;
    private JButton setDocSource;
    private XPathBuilderPanel builder;
    private JButton addXPathB;
    private JPopupMenu popup;
    private TrayPanel trayPanel;
    private JVerticalButton showEditor;
    private GXPPDPHEditor editor;
    /**
     * firstTime makes activate load the list models only once; autoShowEditor makes the tray open
     * by itself only on the first added query, and later additions just refresh the editor.
     */
    private boolean firstTime;
    private boolean autoShowEditor;

    /**
     * Builds a name from an XPath, for example "string(/env/body/orderId)": the string wrapper is
     * stripped to "/env/body/orderId", runs of non-word characters become "_" giving
     * "_env_body_orderId", then one leading and one trailing underscore are dropped, giving
     * "env_body_orderId".
     */
    private static String deriveName(String xPath){
        String arg = RegexUtil.replaceAll("string\\(([^()]*)\\)", "$1", xPath);
        arg = RegexUtil.replaceAll("[^\\w\\d_]+", "_", arg);
        arg = RegexUtil.replace("^_?(.*?)_?$", "$1", arg);
        return arg;
    }

    public XMLPayloadParserDPHWizardPanel(RecordingWizard wizard, XMLPayloadParserDataProtocolHandler protocol){
        this.wizard = wizard;
        this.protocol = protocol;
        firstTime = true;
        autoShowEditor = true;
        // All components are built here, but the lists stay without data until activate reads them
        // from the wizard's line judge.
        setup(wizard.getTransportProtocol());
    }

    private void setup(TransportProtocol transportProtocol){
        // Both lists are built over the same transport protocol and handler, and this panel
        // listens to both, so a selection in either one drives the XML view.
        conversationalList = new TransactionList(transportProtocol, protocol, true);
        conversationalList.addListSelectionListener(this);
        statelessList = new TransactionList(transportProtocol, protocol, true);
        statelessList.addListSelectionListener(this);
		readFrom = new JComboBox(GXPPDPHEditor.SOURCES);
        sourceName = new JTextField(8);
        // Shared by the type combo and the name field: a combo change first decides whether a name
        // is allowed, then the type and name are written into the handler's source and the XML is
        // reloaded for the last selected transaction.
        ActionListener uxtAction = new ActionListener(){
            public void actionPerformed(ActionEvent event){
                if (event.getSource() == readFrom)
                    crossVerify();
                setDocumentSource();
                updateXMLText(null);
            }
        };
        readFrom.addActionListener(uxtAction);
        sourceName.addActionListener(uxtAction);

		setDocSource = ButtonManager.makeIconButton(
                ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.5"),
                ModuleLegacy.resources.getIcon("icon.plus-light"),
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        setDocumentSource();
                    }
                });

        builder = new XPathBuilderPanel(true);
        builder.addXPathBuilderListener(this);

        addXPathB = ButtonManager.makeIconButton(
                ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.6"),
                ModuleLegacy.resources.getIcon("icon.plus-light"),
                new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        // Right-aligns the popup with the button's right edge and places it just
                        // below; the coordinates are in the button's parent, which is the
                        // component passed to show.
                        int x = addXPathB.getX()+addXPathB.getWidth()-popup.getPreferredSize().width;
                        int y = addXPathB.getY()+addXPathB.getHeight();
                        popup.show(addXPathB.getParent(),x,y);
                    }
                });
        // Stays disabled until updateXMLText finds a non-empty body to query.
        addXPathB.setEnabled(false);
        builder.addItem2QueryButtonPanel(addXPathB);

        JMenuItem item;
        item = new JMenuItem(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.7"));
		JMenuItem item2 = new JMenuItem(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.8"));
		JMenuItem item3 = new JMenuItem(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.9"));
		JMenuItem item4 = new JMenuItem(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.10"));
		JMenuItem item5 = new JMenuItem(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.11"));

        // One listener serves all five items, reading the chosen type back from the item's client
        // property.
        ActionListener addAction = new ActionListener(){
            public void actionPerformed(ActionEvent event){
                JMenuItem item = (JMenuItem) event.getSource();
				GXPPAction.DataType type = (GXPPAction.DataType)item.getClientProperty(TYPE_PROPERTY);
                addXPath(type);
            }
        };
		item.putClientProperty(TYPE_PROPERTY, GXPPAction.DataType.OPERATION);
        item.addActionListener(addAction);
		item2.putClientProperty(TYPE_PROPERTY, GXPPAction.DataType.ARGUMENT);
        item2.addActionListener(addAction);
		item3.putClientProperty(TYPE_PROPERTY, GXPPAction.DataType.ATTRIBUTE);
        item3.addActionListener(addAction);
		item4.putClientProperty(TYPE_PROPERTY, GXPPAction.DataType.META_DATA);
        item4.addActionListener(addAction);
		item5.putClientProperty(TYPE_PROPERTY, GXPPAction.DataType.REQUEST_BODY);
        item5.addActionListener(addAction);

        popup = new JPopupMenu();
        popup.add(item);
        popup.add(item2);
        popup.add(item3);
        popup.add(item4);
        popup.add(item5);
        popup.pack();

        // Displays the handler's current contents; it is refreshed after each change and saved on
        // list selection and in save.
        editor = new GXPPDPHEditor(protocol, false);

        trayPanel = new TrayPanel(builder);
		trayPanel.setTitleComponent(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.12")));
        showEditor = new JVerticalButton(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.12"),null,4);
        showEditor.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent event){
                toggleEditor();
            }
        });
        JPanel trayHolder = new JPanel();
        trayHolder.setLayout(new ExpressionLayout());
        // The tray takes the holder's width minus the vertical button and a gap, and the button
        // sits at the holder's right edge.
        trayHolder.add(trayPanel, "name = 'tray'; place: w = (parent.w - editorButton.w) - 2; by = parent.by");
        trayHolder.add(showEditor, "name = 'editorButton'; size: x = tray.rx + 4; place: x = parent.rx - w");

        setLayout(new ExpressionLayout());

        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.13")), "name = 'conversationTitle'; place: w = parent.w/2");
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.14")), "name = 'statelessTitle'; x = conversationTitle.rx + 2; rx = parent.rx");
        add(new JScrollPane(conversationalList), "name = 'conversation'; x = conversationTitle.x; y = conversationTitle.by + 1; place: rx = conversationTitle.rx");
        add(new JScrollPane(statelessList), "name = 'stateless'; x = statelessTitle.x; y = statelessTitle.by + 1; by = conversation.by; place: rx = statelessTitle.rx");

        // The row height is the tallest of the label, combo, name label, name field and button, so
        // every control on the row lines up.
        add(new JLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.4")), "name = 'rfl'; y = conversation.by + 1; h = max(h, rf.h, snl.h, sn.h, sds.h)");
        add(readFrom, "name = 'rf'; x = rfl.rx + 4; y = rfl.y; h = rfl.h");
		add(new JLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPDPHEditor.str.5")), "name = 'snl'; x = rf.rx + 4; y = rfl.y; h = rfl.h");
        add(sourceName, "name = 'sn'; x = snl.rx + 4; y = rfl.y; h = rfl.h; place: rx = sds.x - 4");
        add(setDocSource, "name = 'sds'; y = rfl.y + ((rfl.h - h) / 2); size: x = sn.rx + 4; place: x = parent.rx - w");

        add(trayHolder, "name = 'trayHolder'; y = rfl.by + 2; place: rx = parent.rx; by = parent.by");
        setBorder(BorderFactory. createEmptyBorder(0, 4, 4, 4));
        // Brings the name field's enabled state in line with the combo's initial selection.
        crossVerify();
    }

    /**
     * OPERATION and REQUEST_BODY take no source name, so for them the field is cleared and
     * disabled; any other type leaves it enabled.
     */
    private void crossVerify(){
		GXPPAction.DataType type = (GXPPAction.DataType)readFrom.getSelectedItem();
		boolean needsName = (type != GXPPAction.DataType.OPERATION) && (type != GXPPAction.DataType.REQUEST_BODY);
        if (!needsName)
            sourceName.setText(null);
        sourceName.setEnabled(needsName);
    }

    /**
     * Changes the handler's source item in place; the trimmed text is stored, so a blank field
     * gives an empty name, and the tray is not auto-opened here.
     */
    private void setDocumentSource(){
		GXPPAction.DataType type = (GXPPAction.DataType)readFrom.getSelectedItem();
        String name = sourceName.getText().trim();
		GXPPAction.DataItem source = protocol.getSource();
        source.setType(type);
        source.setName(name);
        noteDPHChanged(false);
    }

    /**
     * Always refreshes the editor; the tray opens by itself only when a query was added and this
     * has not yet happened.
     */
    private void noteDPHChanged(boolean checkForShow){
        editor.refresh();
        if (checkForShow && autoShowEditor){
            trayPanel.openTray(editor);
            autoShowEditor = false;
        }
    }

    private void toggleEditor(){
        if (trayPanel.isTrayOpen())
            trayPanel.closeTray();
        else
            trayPanel.openTray(editor);
    }

    public Component getHeaderComponent(){
		return new TextMessage(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.15"), true).getComponent();
    }

    /**
     * Each call re-marks the wizard's displays for this handler and refreshes the editor. The
     * default selection is deferred to a later event-queue turn, and picking index 0 fires
     * valueChanged, which loads that transaction's XML; conversational entries win over stateless
     * ones, and nothing is selected when both lists are empty.
     */
    public void activate(){
        if (firstTime){
            LineJudge lineJudge = wizard.getLineJudge();
			List<Marker> conv = lineJudge.getConversationalTransactions();
			List<Marker> stls = lineJudge.getStatelessTransactions();
            conversationalList.setModel(conversationalModel = new ListListModel(conv));
            statelessList.setModel(statelessModel = new ListListModel(stls));
            firstTime = false;
        }
        wizard.resetAllMarkerDisplays(protocol);
        editor.refresh();
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if (conversationalModel.getSize() > 0)
                    conversationalList.setSelectedIndex(0);
                else if (statelessModel.getSize() > 0)
                    statelessList.setSelectedIndex(0);
            }
        });
    }

	/**
	 * Any failure, including from parsing the builder's control text, lands in the catch, which
	 * reports it and adds no action.
	 */
	private void addXPath(GXPPAction.DataType targetType){
        try{
            String xPath = builder.getCurrentXPath();
            String control = builder.getControlText();
			// The parsed document is not kept; if the control text fails to parse, the throw skips
			// everything that follows.
			XMLUtils.openXMLDocFromStrBuffer(control, false);
			GXPPAction action = new GXPPAction();
			GXPPAction.DataItem target = action.getTarget();
            target.setType(targetType);
            // Only targets whose type needs a name get one, derived from the XPath and made unique
            // among targets of the same type.
            if (target.needsName()){
                String name = forceUniqueName(targetType, deriveName(xPath));
                target.setName(name);
            }
            action.setQuery( xPath);
            action.setNSMapFrom( builder.getNamespaceMappings());
            protocol.getActionList().add(action);
            noteDPHChanged(true);
        } catch(Throwable th){
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE,
                    ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.XMLPayloadParserDPHWizardPanel.str.16"), th);
        }
    }

	/**
	 * If "orderId" is taken it tries "orderId2", then "orderId3", and so on, returning the first
	 * free one; a free name is returned unchanged.
	 */
	private String forceUniqueName(GXPPAction.DataType type, String name){
        if (isNameUsed(type, name)){
            String baseName = name;
            int suffix = 2;
            do{
                name = baseName+suffix;
                suffix++;
            } while(isNameUsed(type, name));
        }
        return name;
    }

	private boolean isNameUsed(GXPPAction.DataType type, String name){
		for (GXPPAction action : protocol.getActionList()){
			GXPPAction.DataItem target = action.getTarget();
            // Names clash only within the same type and only for targets that need a name, so one
            // name may appear under different types.
            if (target.getType().equals(type) && target.needsName() && target.getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Returns true only when the editor validates and has been saved; otherwise the validation
     * message is shown and nothing is stored.
     */
    public boolean save(){
        String message = editor.isEditorValid();
        if (message == null)
            editor.save();
        else
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
        return message == null;
    }

    /**
     * Builder events need no handling here; the required listener methods are left empty.
     */
    public void xpathExecuted(XPathBuilderEvent evt){
    }

    public void namespaceMappingsChanged(Map<String, String> newSelections){
    }

    /**
     * Intermediate adjusting events are skipped. Pending editor changes are saved only when they
     * validate, and invalid edits are left unsaved without any message before the new selection's
     * XML is loaded.
     */
    public void valueChanged(ListSelectionEvent event){
        if (!event.getValueIsAdjusting()){
            if (editor.isEditorValid() == null)
                editor.save();
            updateXMLText((JList) event.getSource());
        }
    }

    /**
     * A null source means "reuse the last list"; with no selection, or an OPERATION source that
     * has no case in the switch, body stays null.
     */
    private void updateXMLText(JList source){
        if (source == null)
            source = lastSelectedList;
        else
            lastSelectedList = source;
        String body = null;
        if (source != null){
			Marker marker = (Marker)source.getSelectedValue();
            if (marker != null){
                Transaction transaction =
                        marker.getTransaction(wizard.getRecordingSession().getTestExec(), wizard.getTransportProtocol(),
                        protocol);
                Request request = transaction.getRequest();
				GXPPAction.DataItem item = protocol.getSource();
                String name = item.getName();
                // The source item decides which part of the request supplies the XML: the whole
                // body, or the named argument, attribute or metadata entry.
                switch (item.getType()){
					case REQUEST_BODY:
                        body = request.getBodyText();
                        break;
					case ARGUMENT:
                        body = request.getArguments().get(name);
                        break;
					case ATTRIBUTE:
                        body = request.getAttributes().get(name);
                        break;
					case META_DATA:
                        body = request.getMetaData().get(name);
                        break;
                }
            }
            // A final copy is needed for the anonymous Runnable; the builder is updated later on
            // the event queue.
            final String fb = body;
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    builder.setXMLText(fb);
                }
            });
        }
        // Adding a query is enabled only when there is non-empty XML text to run it against.
        addXPathB.setEnabled(!StrUtil.isEmpty(body));
    }
}
