/*
 * Plugs test-run statistics into the metrics framework by giving a type name, a default set of
 * three collectors (instances, average time and steps per second), and a dialog for adding one
 * more collector of a chosen kind.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class TRIIntegration implements MetricIntegration {
	public String getTypeName() {
		return Strings.get("stats.trii.title");
	}
	
	/**
	 * The steps-per-second collector has already been given a formatter by init; the "######.###"
	 * format set here replaces it.
	 */
	public List getDefaultMetrics() {
		List l = new ArrayList();
		TRIMetricCollector m = new TRIMetricCollector( TRIMetricCollector.INSTANCES );
		l.add(m);
		m = new TRIMetricCollector(TRIMetricCollector.AVGTIME);
		l.add(m);
		m = new TRIMetricCollector(TRIMetricCollector.STEPS_PER_SECOND);
		NumberFormat decimal = new DecimalFormat("######.###");
		m.setPreferredFormatter(decimal);		
		l.add(m);
		return l;
	}
	
	public MetricCollector[] addNewCollectors(Component parent) {
		String s = (String) JOptionPane.showInputDialog(
			    parent,
			    Strings.get("stats.trii.selectmet"),
			    Strings.get("stats.trii.title"),
			    JOptionPane.QUESTION_MESSAGE,
			    null,
			    TRIMetricCollector.allTypes,
			    "");
		// A cancelled dialog (null) or an empty choice returns null rather than an empty array.
		if ( (s == null) || (s.length()==0) ) return null;
		int type = 0;
		// Maps the chosen label back to its index. If no label matches, type stays 0 (instances);
		// if labels repeat, the last match wins.
		for ( int i=0; i<TRIMetricCollector.allTypes.length; i++ ) {
			if ( s.equals(TRIMetricCollector.allTypes[i]) ) type = i;
		}
		TRIMetricCollector m = new TRIMetricCollector(type);
		return new MetricCollector[]{ m }; 
		
	}	
}
