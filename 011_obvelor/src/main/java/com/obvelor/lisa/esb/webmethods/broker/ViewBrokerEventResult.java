/*
 * Result panel for a broker event, with one tab holding a read-only tree view and another holding
 * the event's XML in a read-only editor. setResult stores the event, and display then fills both
 * tabs from it, or shows an empty state when there is no event. The tree view is a non-editable
 * BrokerEventRendererPanel that is reused across results instead of being rebuilt.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import COM.activesw.api.client.BrokerEvent;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.gui.ViewResultsPanel;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewBrokerEventResult extends ViewResultsPanel {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.broker.ViewBrokerEventResult"); //$NON-NLS-1$
    private BrokerEventRendererPanel eventOutputRenderer;
    private JPanel eventHolder = new JPanel(new BorderLayout(0, 0));
    private BrokerEvent event;
    private JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    /**
     * Built by makeIntegratorPanel in setup, then added to or removed from the tabs by display.
     */
    private Component integratorPane;
    private JPanel sourcePane = null;
    private NetBeansEditorPanel xmlEditor = null;

    public ViewBrokerEventResult(ViewResultMasterPanel mp) {
        super(mp);
        setup();
    }

    protected void setup() {
        setLayout(new BorderLayout(0, 0));
        integratorPane = makeIntegratorPanel();
        // false makes the renderer read-only, which also turns off array editing through its
        // button bar.
        eventOutputRenderer = new BrokerEventRendererPanel(ModuleESB.resources.get("autogen.esb.webmethods.broker.ViewBrokerEventResult.str.0",new String[] {}), false); //$NON-NLS-1$

        eventHolder.add(eventOutputRenderer, BorderLayout.CENTER);


        sourcePane = new JPanel(new BorderLayout(0, 0));
        xmlEditor = new NetBeansEditorPanel(EditorType.HTML);
        xmlEditor.setEditable(false);
        sourcePane.add(xmlEditor, BorderLayout.CENTER);

        tabs.add(ModuleESB.resources.get("autogen.esb.webmethods.broker.ViewBrokerEventResult.str.1", new String[] {}), eventHolder); //$NON-NLS-1$
        tabs.add(ModuleESB.resources.get("autogen.esb.webmethods.broker.ViewBrokerEventResult.str.2", new String[] {}), sourcePane); //$NON-NLS-1$
        add(tabs, BorderLayout.CENTER);
    }

    public void setResult(Object o) {
        // A non-BrokerEvent result is ignored, and any earlier event stays in place.
        if (o != null && o instanceof BrokerEvent)
            event = (BrokerEvent) o;
    }

    public void display() {
        if (event == null) {
            showNothingDoing(this);
            xmlEditor.setText(""); //$NON-NLS-1$
        } else {
            // The holder is emptied and the same renderer added back, so the tab always holds
            // exactly one renderer loaded with the current event.
            eventHolder.removeAll();
            try {
                eventOutputRenderer.setEventObject(event);
            } catch (Exception e) {
                log.error("Failed to set BrokerEvent object for view: ", e); //$NON-NLS-1$
            }
            eventHolder.add(eventOutputRenderer, BorderLayout.CENTER);


            try {
                // If XML conversion fails, the editor shows a localized message with the exception
                // text instead of the XML.
                xmlEditor.setText(BEUtils.getXMLFromEvent(event));
            } catch (Exception e) {
                xmlEditor.setText(ModuleESB.resources.get("autogen.esb.webmethods.broker.ViewBrokerEventResult.str.3", new String[] { e.getMessage() })); //$NON-NLS-1$
            }
            // The caret moves to the start so the text view opens at the top.
            xmlEditor.setCaretPosition(0);
            SwingMisc.repaintContainer(this);


            if (integratorPane != null) {
                boolean show = updateIntegratorPanel(integratorPane);
                show = false;
                if (!show)
                    tabs.remove(integratorPane);
                else {
                    // The pane is added as the last tab only when it is not already last. An index
                    // of -1 means it is absent, so nothing needs removing first.
                    int index = tabs.indexOfComponent(integratorPane);
                    if (index != tabs.getComponentCount() - 1) {
                        if (index != -1)
                            tabs.remove(index);
                        tabs.addTab(ModuleLegacy.resources.get("pathf.title", new String[] {}), integratorPane); //$NON-NLS-1$
                    }
                }
            }
        }

    }

}
