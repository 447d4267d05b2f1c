/*
 * Plugs TIBCO Hawk into LISA as a metric source. It supplies a type name, no default metrics, and
 * an interactive way to create collectors. addNewCollectors first checks that Hawk classes can be
 * loaded. It then reads connection settings from TibHawkAddDialog for either RV or server-URL
 * transport and lets the user pick monitors through Walker. Finally it creates one
 * TibHawkCollector per chosen monitor, all sharing one HawkConnection.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricIntegration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TibHawkIntegration implements MetricIntegration {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.tibco.hawk.TibHawkIntegration");

    public String getTypeName() throws Exception {
        return Strings.get("TIBCO Hawk");
    }

    /**
     * An empty list means no Hawk metrics are offered by default.
     */
    public List getDefaultMetrics() {
        return (new LinkedList());
    }

    public MetricCollector[] addNewCollectors(Component par) {
        // A failed class check or a cancelled dialog returns null, while a failure inside Walker
        // returns an empty array instead.
        if (!verifyClassesAvailable()) {
                LisaGuiPanel.infoMsg(par, "TIBCO Hawk", "The TIBCO classes we need are missing.  Please get the following jars from the Hawk install and put them in LISA_HOME/lib or add them to the CLASSPATH for LISA:  console.jar, talon.jar, util.jar.  \n\nNOTE: You may also need the jars to act as a RV and EMS client.");
                return null;
        }
        //-- Pop a dialog and get our hawk connection info--//
        Frame f = SwingMisc.findParentFrame(par);
        TibHawkAddDialog dlg = new TibHawkAddDialog(f);
        SwingMisc.showDialogBox(f, dlg);
        if (!dlg.saved) return null;

        HawkConnection connection = null;
        if(dlg.isRVTransport()) {
            connection = new HawkConnection(dlg.getHawkDomain(),
                                            dlg.getRvService(),
                                            dlg.getRvNetwork(),
                                            dlg.getRvDaemon());
        }
        else {
           connection = new HawkConnection(dlg.getHawkDomain(),
                                           dlg.getServerURL(),
                                           dlg.getUserName(),
                                           dlg.getPassword(),
                                           dlg.getSSLParameters());
        }

        //--Let the user pick monitors from the connection--//
        try {
            List l = Walker.doDialog(par, connection);
            MetricCollector[] mcs = new MetricCollector[l.size()];

            for(int i = 0; i < l.size(); i++) {
                HawkMonitorInfo m = (HawkMonitorInfo)l.get(i);
                // Every collector receives the same HawkConnection instance; each one builds its
                // own from those settings in init.
                mcs[i] = new TibHawkCollector(connection, m);
            }
            return mcs;
        } catch (LisaException e) {
            LisaGuiPanel.errorMsg(par, "TIBCO Hawk Viewer", e.getMessage(), e);
            return new MetricCollector[0];
        }
    }

    /**
     * Loads and initializes one Hawk console class through LISA's class loader. A missing class,
     * or a LinkageError such as a failing static initializer or a missing dependency, returns
     * false.
     */
    public static boolean verifyClassesAvailable() {
       try {
          Class.forName("COM.TIBCO.hawk.console.hawkeye.AgentMonitorListener", true, Environment.getClassLoader());
       } catch (Exception e) {
          return false;
       } catch (LinkageError e) {
          return false;
       }
       return true;
    }
}
