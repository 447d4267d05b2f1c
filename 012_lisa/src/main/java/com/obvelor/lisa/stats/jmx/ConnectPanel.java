/*
 * Lets the user pick a JMX connector type and edit its parameters, then test the connection before
 * accepting it. The constructor loads every available connector from JMXFactory into a map keyed
 * by type name, fills a combo box with those names, and shows the selected connector's parameters.
 * The jmx field always tracks the connector behind the current selection, and getJMXAccess saves
 * the edits into it, resolves property references and runs testConnect. doDialog wires this panel
 * into a dialog whose OK button sets allOK only after a successful test, and returns the panel or
 * null.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.ParameterPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Bring up this panel to configure a connection to a JMX Agent.
 * 
 */
@SuppressWarnings({ "PMD.ExcessiveImports",
      "PMD.SingularField",
      "FCBL_FIELD_COULD_BE_LOCAL"
})
public class ConnectPanel extends JPanel {

   /** Dialog title. */
   private static final String title = "JMX Metric Connection Info";

   /** Available connectors by type name. */
   private Map allConnectors;

   /** Choices. */
   private JComboBox connCB; // NOPMD

   /** Props. */
   private ParameterPanel paramPanel;

   /** Cache. */
   private JMXConnection jmx;

   /** OK? */
   private boolean allOK;

   /** Static for Dialog. */
   public static ConnectPanel doDialog(Component owner) {
      final JDialog dlg = ITKODialog.makeDialog(owner);
      dlg.setTitle("Select and Configure JMX Agent");

      final ConnectPanel connectPanel = new ConnectPanel();
      OkCancelPanel okc = new OkCancelPanel();
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(connectPanel, BorderLayout.CENTER);
      panel.add(okc, BorderLayout.SOUTH);
      panel.setPreferredSize(new Dimension(550, 300));
      panel.setSize(new Dimension(550, 300));
      ITKODialog.assignEnterEscButtons(panel, okc.getOk(), okc.getCancel());

      dlg.setContentPane(panel);

      // Failed validation and a failed connection both show an error and leave the dialog open.
      // Only a successful test sets allOK and closes it.
      okc.getOk().addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            String msg = connectPanel.isEditorValid();
            if (null != msg) {
               LisaGuiPanel.errorMsg(dlg, title, msg);
               return;
            }

            try {
               // getJMXAccess throws when testConnect fails, so setAllOK is reached only after a
               // working connection.
               connectPanel.getJMXAccess();
               connectPanel.setAllOK(true);
            } catch (Throwable ex) {
               LisaGuiPanel.errorMsg(dlg, title, "Unable to connect to JMX Agent.: " + ex.getMessage(), ex);
               return;
            }

            dlg.dispose();
         }
      });

      // Cancel never sets allOK, so doDialog then returns null.
      okc.getCancel().addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            dlg.dispose();
         }
      });

      SwingMisc.showDialogBox(dlg);

      // Null means the dialog closed without a successful test connection.
      if (!connectPanel.isAllOK()) {
         return null;
      }
      return connectPanel;
   }

   /** Build it up. */
   public ConnectPanel() {
      // The connector map must be filled before setup, which builds the combo box from its keys.
      allConnectors = JMXFactory.getAllJMXConnectors();
      setup();
      // Shows the parameters for the first selection. Later changes come through the item
      // listener.
      doConnectorPanel();
   }

   /** Lay out the connector chooser and the parameter panel. */
   private void setup() {
      JPanel top = new JPanel(new GridBagLayout());
      // getAllJMXConnectors returns a TreeMap, so the type names appear in sorted order.
      final String[] types = (String[]) allConnectors.keySet().toArray(new String[allConnectors.size()]);
      connCB = new JComboBox(types);
      GridBagHelper.addRow2GB(top, "Select JMX Connector: ", connCB);
      connCB.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent event) {
            // Swing fires one event for the deselected item and one for the selected item, so this
            // runs twice per change. Each run reads the current selection, so the result is the
            // same.
            doConnectorPanel();
         }
      });

      paramPanel = new ParameterPanel();
      setLayout(new BorderLayout());
      add(top, BorderLayout.NORTH);
      add(paramPanel, BorderLayout.CENTER);
   }

   /** Show the parameters of the selected connector. */
   private void doConnectorPanel() {
      String type = (String) connCB.getSelectedItem();
      // With no connectors loaded the combo box is empty, nothing is selected, and jmx stays null.
      if (type == null) {
         return;
      }
      jmx = (JMXConnection) allConnectors.get(type); // should always be there
      paramPanel.setParameterList(jmx.getProps());
   }

   /**
    * Only can really tell when trying...
    * @return null if ok or error
    */
   public String isEditorValid() {
      return paramPanel.isEditorValid();
   }

   /** Apply the edited parameters and test the connection. */
   public JMXConnection getJMXAccess() throws Throwable {
      // The panel's edits must be saved before the loop reads the connector's props, or it would
      // see the old values.
      paramPanel.save(); // update latest values
      // now grab the props from the param panel
      ParameterList pList = jmx.getProps();
      for (int i = 0; i < pList.size(); i++) {
         Parameter param = pList.get(i);
         // Each value is overwritten with its resolved form, so the connector keeps the looked-up
         // values, not the original references.
         param.setValue(TestExec.lookupLisaPropsValue(param.getValue()));
      }

      if (Utilities.isOSX()) {
         // no processing dialog on OSX
         jmx.testConnect();
      } else {
         LisaGuiPanel.doProcessingDialog(title, this, "Connecting to JMX Agent...", new ProcessingCallback() {
            public void doCallback(Object arg) throws Throwable {
               jmx.testConnect();
            }
         }, true);
      }

      // This is the same object held in jmx, which getCachedJMXAccess also returns.
      return jmx;
   }

   /** The currently selected connection. */
   public JMXConnection getCachedJMXAccess() {
      return jmx;
   }

   /** Set. */
   public void setAllOK(boolean ok) {
      allOK = ok;
   }

   /** Whether the connection was accepted. */
   public boolean isAllOK() {
      return allOK;
   }

}
