package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * Actual integration plugin for snmp.
 */
public class SNMPIntegration implements MetricIntegration 
{
    /**
     * Name of this.
     * @return String
     */
    public String getTypeName() throws Exception 
    {
        return( Strings.get( "stats.snmp.title" ) );
    }

    /**
     * Get the metrics that defaults for this system.
     * @return List
     */
    public List getDefaultMetrics() 
    {
        // SNMP contributes no default metrics; a new empty list is returned on each call.
        return( new ArrayList() );
    }

    /**
     * Get metric collectors that we can add.
     * @return MetricCollector[]
     */
    public MetricCollector[] addNewCollectors( Component par ) 
    {
        // get a nice main frame so the dlg is modal
        Frame f = SwingMisc.findParentFrame( par );
        // create the dlg to go
        SNMPAddDlg dlg = new SNMPAddDlg( f );
        // show it
        SwingMisc.showDialogBox( f, dlg );
        // get the results -- null if the dlg got cancelled
        if( !dlg.saved )
            return( null );
        // make this one metric
        SNMPCollector m = new SNMPCollector( dlg.host, dlg.oid, dlg.scale, dlg.community, dlg.port, dlg.snmpv1 );
        // Replaces the "SNMP:" + oid name that the constructor assigned with the name entered in
        // the dialog.
        m.setName( dlg.name );
        // all done
        return( new MetricCollector[]{ m } );
    }
}
