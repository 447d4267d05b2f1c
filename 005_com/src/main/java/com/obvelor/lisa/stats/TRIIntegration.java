/*
 * Offers test-run-info metric collectors: a fixed default set, plus one more picked by the user
 * from a dialog that lists TRIMetricCollector.allTypes. The new collector's type is the index of
 * the picked entry in that array.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class TRIIntegration implements MetricIntegration {

    public String getTypeName() {
        return ModuleLegacy.resources.get("stats.trii.title"); //$NON-NLS-1$
    }

    public List getDefaultMetrics() {
        List l = new ArrayList();
        TRIMetricCollector m;
        m = new TRIMetricCollector(TRIMetricCollector.INSTANCES);
        l.add(m);
        m = new TRIMetricCollector(TRIMetricCollector.AVGTIME);
        l.add(m);
        m = new TRIMetricCollector(TRIMetricCollector.STEPS_PER_SECOND);
        // The pattern from resources replaces the formatter that the constructor already set for
        // the steps-per-second type.
        NumberFormat decimal = new DecimalFormat(ModuleLegacy.resources.get("autogen.stats.TRIIntegration.str.0")); //$NON-NLS-1$
        m.setPreferredFormatter(decimal);
        l.add(m);
        return l;
    }

    public MetricCollector[] addNewCollectors(Component parent) {

        I18nString s = (I18nString) javax.swing.JOptionPane.showInputDialog(parent, ModuleLegacy.resources.get("stats.trii.selectmet"), //$NON-NLS-1$
                ModuleLegacy.resources.get("stats.trii.title"), javax.swing.JOptionPane.QUESTION_MESSAGE, null, //$NON-NLS-1$
                TRIMetricCollector.allTypes, ""); //$NON-NLS-1$
        // A cancelled dialog yields null, and null is returned so that no collector is added.
        if (s == null) {
            return null;
        }
        int type = 0;
        // The dialog returns one of the array's own entries, so a match by reference finds its
        // index. With no match the type stays 0, the instances metric.
        for (int i = 0; i < TRIMetricCollector.allTypes.length; i++) {
            if (s == TRIMetricCollector.allTypes[i]) {
                type = i;
            }
        }
        TRIMetricCollector m = new TRIMetricCollector(type);
        return new MetricCollector[] { m };
    }

}
