/*
 * Builds a Swing panel of three checkboxes that choose which parts of a message count as
 * arguments, and moves their values to and from JmsRecorderProperties. Selecting argumentsAll
 * clears and disables the other two boxes, and unselecting it enables them again.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.util.swing.GridPanel;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JmsAdvancedPanelProvider {

    private static Log logger = LogFactory.getLog(JmsAdvancedPanelProvider.class);

    protected JCheckBox argumentsAll = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.0"));
    protected JCheckBox argumentsProps = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.1"));
    protected JCheckBox argumentsCID = new JCheckBox(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.2"));

    private JPanel panel;


    public JmsAdvancedPanelProvider() {
    }

    /**
     * Provides the {@link JPanel} for advanced setup, creating it on first use.
     * @return JPanel the panel for Advanced setup
     */
    public JPanel getPanel() {

        // The panel, and with it the change listener, is built only on the first call; later calls
        // return the same instance.
        if (panel == null) {
            panel = getAdvancedSetupPanel();
        }
        return panel;
    }

    protected JPanel getAdvancedSetupPanel() {

        GridPanel gp = new GridPanel();

        gp.add(argumentsAll);
        gp.add(argumentsProps);
        gp.add(argumentsCID);

        // This listener exists only after the panel has been built, so any state set before then
        // gets no automatic enabling or disabling.
        argumentsAll.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                if (argumentsAll.isSelected()) {
                    argumentsProps.setSelected(false);
                    argumentsProps.setEnabled(false);
                    argumentsCID.setSelected(false);
                    argumentsCID.setEnabled(false);
                } else {
                    argumentsProps.setEnabled(true);
                    argumentsCID.setEnabled(true);
                }
            }
        });

        return gp.getPanel();
    }

    /**
     * All three boxes get the same flag, whatever the current state of argumentsAll.
     */
    public void setEnabled(boolean enb) {

        argumentsAll.setEnabled(enb);
        argumentsProps.setEnabled(enb);
        argumentsCID.setEnabled(enb);
    }

    public void readFromDestinationProperties(JmsRecorderProperties dp) {

        argumentsAll.setSelected(dp.isArgumentsAll());
        argumentsProps.setSelected(dp.isArgumentsProperties());
        argumentsCID.setSelected(dp.isArgumentsCorrelationId());
        // Enabled state is recomputed here because the listener may not be attached yet, or may
        // not fire when argumentsAll keeps its state. The stored Props and CID values are loaded
        // even when All is checked, which can leave them selected but disabled.
        argumentsProps.setEnabled(!argumentsAll.isSelected());
        argumentsCID.setEnabled(!argumentsAll.isSelected());
    }

    public void writeToDestinationProperties(JmsRecorderProperties dp) {
        // The three flags are copied exactly as the boxes show them, so a properties object can
        // record All together with the other two flags.
        dp.setArgumentsAll(argumentsAll.isSelected());
        dp.setArgumentsProperties(argumentsProps.isSelected());
        dp.setArgumentsCorrelationId(argumentsCID.isSelected());

    }
}
