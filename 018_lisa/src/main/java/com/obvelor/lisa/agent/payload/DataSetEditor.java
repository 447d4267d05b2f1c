/*
 * Empty panel; its constructor accepts a DataSet but adds nothing.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.remote.transactions.trackers.DataSet;

import javax.swing.JPanel;

final class DataSetEditor extends JPanel {
	
	DataSetEditor(DataSet dataSet)
	{}

}
