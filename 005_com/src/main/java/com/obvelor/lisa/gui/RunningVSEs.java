/*
 * Lists virtual service environments in a table of name and service count that refreshes itself in
 * the background. setup builds an empty table through buildVSETable and places it above a
 * ServiceControlPanel, and Pulse then calls pulse, which refreshes only while the panel is
 * visible. Each refresh reads the registry's environments on a new thread and keeps those
 * authorized by the user's granted resources. It then posts the resulting rows to the Swing event
 * thread, which swaps them into the existing model.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A panel showing the virtual service environments known to the registry
 *
 */
final class RunningVSEs extends JPanel implements PulseCallback
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog("com.obvelor.lisa.gui.RunningVSEs");

    /**
     * Reset to an empty list on each refresh; nothing fills or reads it.
     */
    private List<VirtualServiceEnvironment> environments;
    /**
     * Created by the first refresh and reused afterwards; only its model's row vector changes.
     */
    private JTable vseTable;

    RunningVSEs( final LisaUIManager manager )
    {
        setup();
        Pulse.addSwingObject( this, 10 );
    }

    @Override public void pulse()
    {
        if (isVisible()) {
            buildVSETable();
        }
    }

    /**
     * Syncs up the display with the registry
     */
    private void buildVSETable()
    {
        environments = new ArrayList<VirtualServiceEnvironment>();
        final String[] columns = { ModuleLegacy.resources.get( "rvse.server.col", new String[0] ), ModuleLegacy.resources.get( "rvse.services.col", new String[0] ) };
        // The table starts empty; each refresh sizes its rows to the authorized environments found.
        if (vseTable == null) {
            // Starts with zero rows; rows appear only once a refresh finds a registry.
            vseTable = new RunningVSEsJTable( new DefaultTableModel( new String[ 0 ][ columns.length ], columns ) );
            StripedTableCellRenderer.installInTable( vseTable, ClientUtils.LISTCOLOR1, Color.black, new Color( 240, 240, 163 ), Color.black );
            vseTable.setGridColor( Color.gray );
        }

        Thread t = new Thread() {
            @Override public void run()
            {
                try {
                    // collects the virtual service environments with their labs
                    final TestRegistry tr = TestAdmin.getTestRegistry();
                    // Stays empty when there is no registry, so the loop adds no rows and the
                    // event-thread step does nothing.
                    Map<String, VirtualServiceEnvironment> vse = new HashMap<String, VirtualServiceEnvironment>();
                    if (tr != null) {
                        vse = tr.getVirtualServiceEnvironmentsWithLab();
                    }

                    List<IResource> vseResources = TestAdmin.getResourcesFromGrantedResourceGroups( IResource.ResourceTypes.RESOURCE_TYPE_VSE );

                    String lastExStr = null;
                    final List<String[]> rows = new ArrayList<String[]>();
                    for (Map.Entry<String, VirtualServiceEnvironment> x : vse.entrySet()) {
                        VirtualServiceEnvironment env = x.getValue();

                        // The map key is turned into a lab name by LabUtils.getOrMakeLabName and
                        // checked, together with the environment's service name, against the
                        // granted VSE resources; an unauthorized environment produces no row.
                        if (LisaSecurityManager.isResourceAuthorized( env.getServiceName().getName(), LabUtils.getOrMakeLabName( x.getKey() ), vseResources )) {
                            String[] rowData = new String[ columns.length ];
                            // The row is added before it is filled, so an environment whose query
                            // fails still appears, with placeholder texts in both cells.
                            rows.add( rowData );
                            try {
                                rowData[ 0 ] = env.getName();
                                rowData[ 1 ] = String.valueOf( env.getServices().size() );
                            }
                            catch (Exception ex) {
                                // environment could not be queried, show placeholders and log each distinct error once
                                rowData[ 0 ] = ModuleLegacy.resources.get( "rvse.mia", new String[0] );
                                rowData[ 1 ] = ModuleLegacy.resources.get( "common.na", new String[0] );
                                String currExStr = ex.toString();
                                // Only a change in the exception text is logged: failures A, A, A
                                // log once, while A, B, A log three times, because lastExStr is
                                // updated only when an entry is written.
                                if (!currExStr.equals( lastExStr )) {
                                    log.error( ModuleLegacy.resources.get( "gui.vses.badvsedata", new String[0] ), ex );
                                    lastExStr = currExStr;
                                }
                            }
                        }
                    }

                    // Sized exactly to the authorized rows: 3 authorized out of 5 environments
                    // gives a 3-row array with no padding.
                    final String[][] testData = rows.toArray( new String[ rows.size() ][] );

                    // using the SwingUtils invoke later because that make sure that the model is refreshed
                    // on the correct thread i.e. swing thread
                    SwingUtilities.invokeLater( new Runnable() {
                        @Override public void run()
                        {
                            // Without a registry the table keeps its previous rows rather than
                            // being cleared.
                            if (tr != null) {
                                DefaultTableModel model = (DefaultTableModel) vseTable.getModel();
                                int currentSize = model.getRowCount();
                                int selected = vseTable.getSelectedRow();
                                if (currentSize > 0) {
                                    model.getDataVector().removeAllElements();
                                }

                                if (testData.length > 0) {
                                    // Writing to the model's own data vector fires no event, which
                                    // is why fireTableDataChanged follows.
                                    model.getDataVector().addAll( ClientUtils.convertToVector( testData ) );
                                }

                                model.fireTableDataChanged();
                                // Selection is restored only when the row count is unchanged: with
                                // 4 rows before and after and row 2 selected, row 2 is selected
                                // again, while going from 4 to 5 rows does not restore it.
                                if (selected != -1 && currentSize == testData.length) {
                                    vseTable.getSelectionModel().setSelectionInterval( selected, selected );
                                }
                            }
                        }
                    } );
                }
                catch (Exception ex) {
                    // Failures before the event-thread step, such as in the registry or resource
                    // lookup, are logged and leave the table untouched.
                    log.error( ModuleLegacy.resources.get( "gui.vses.badvsedata", new String[0] ), ex );
                }
            }
        };
        t.start();
    }

    /**
     * Intializes the panel.
     */
    private void setup()
    {
        try {
            setLayout( new BorderLayout() );
            // Must come before the scroll pane is built, because this call is what creates
            // vseTable.
            buildVSETable();
            add( new JScrollPane( vseTable ), BorderLayout.CENTER );
            add( new ServiceControlPanel( vseTable, 0, 3 ), BorderLayout.SOUTH );
        }
        catch (Exception ex) {
            // Errors during setup go to LisaGuiPanel.errorMsg with the exception text instead of
            // escaping the constructor.
            String msg = ModuleLegacy.resources.get( "rvse.init.errorex", new String[0] ) + " " + ex.getMessage();
            LisaGuiPanel.errorMsg( this, ModuleLegacy.resources.get( "rvse.title", new String[0] ), msg, ex );
        }
    }
}
