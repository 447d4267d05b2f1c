/*
 * Builds a panel and an OK/Cancel dialog for choosing a remote Unix host, its login and the
 * metrics to collect from it, and returns the choice as a UnixMetricSetModel. During setup, every
 * XML file in a configured folder is parsed and indexed by the text of its Platform element.
 * Picking a platform in the combo box parses that file again and fills a check-box table with one
 * row per metric, while rowCollectorSets records which collector set each row came from. OK closes
 * the dialog only after validateInputs finds host, user and password filled and at least one box
 * checked. doDialog then turns each checked row into a UnixMetricModel, taking command settings
 * from the row's collector set and parsing settings from its MetricDef.
 */
package com.obvelor.lisa.stats.unix.component;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.unix.model.MetricCollectorSet;
import com.obvelor.lisa.stats.unix.model.MetricDef;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AuthPanel  extends JPanel {
        
	    /**
	     * Logger named by the class's full name, given as a string.
	     */
	    protected static Log log = LogFactory
		    .getLog("com.obvelor.lisa.stats.unix.component.AuthPanel");

	    private JPanel authDetailPanel;

        private JPanel selMetrixPanel;

        /**
         * Combo of platform names; its first item is a prompt, not a platform.
         */
        private JComboBox connCB;
        
        private ParameterList ps;

        /**
         * Static, so each AuthPanel built replaces all three; doDialog reads them after the dialog
         * closes, so they are the fields of the most recently constructed panel.
         */
        private static ITKOTextField hostField, userField, passwordField;
        
		/**
		 * Maps the text of each XML file's Platform element to that file's absolute path; filled
		 * by fetchPlatformFiles.
		 */
		private Map<String, String> platformFiles;
		
		/**
		 * Used when the property stats.unix.xml.folder is not set.
		 */
		private static final String DEFAULT_DIR_LOCATION = "{{LISA_HOME}}/umetrics";
		
		/**
		 * Column 0 holds the check box state and the others hold text; MetricsTableModel reads
		 * this array for its column count and headers.
		 */
		String[] columnNames = {"","Metric Name","Metric Description","Command"};
		
		JTable table;
		
		/**
		 * Rows for the current platform; MetricsTableModel keeps this same array, so check box
		 * edits land here.
		 */
		private Object[][] tableData;
		
		/**
		 * Parallel to the table rows: entry i is the collector set that row i was built from,
		 * which doDialog uses to look up that row's MetricDef.
		 */
		private MetricCollectorSet[] rowCollectorSets;
		
	/**
         * Default constructor.
         */
        public AuthPanel() {
            super();
            // Builds every child component and reads the platform folder on the way, so
            // constructing the panel does file I/O.
            setup();
        }

        /**
         * Static helper for external callers to show the GUI.
         * @param owner the parent component
         * @return model containing the connection data and the selected metrics, or null when cancelled.
         */
        public static UnixMetricSetModel doDialog(Component owner) {
            final JDialog dlg = ITKODialog.makeDialog(owner);
            dlg.setTitle(Strings.get("stats.unix.specify.remote.machine"));
            final AuthPanel authPanel = new AuthPanel();
            // One-element array so the anonymous OK listener can set a flag that this method reads
            // later; a captured local boolean would have to be final.
            final boolean[] okPressed = {false};
            OkCancelPanel okcPanel = new OkCancelPanel();
            JPanel p = new JPanel(new BorderLayout());
            
            p.add(authPanel, BorderLayout.CENTER);
            p.add(okcPanel, BorderLayout.SOUTH);
            
            p.setPreferredSize(new Dimension(550,300));
            p.setSize(new Dimension(550,300));
            ITKODialog.assignEnterEscButtons(p, okcPanel.getOk(), okcPanel.getCancel());
            dlg.setContentPane(p);
            okcPanel.getOk().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Invalid input keeps the dialog open; validateInputs has already shown the
                    // error message.
                    if(authPanel.validateInputs()) {
                        okPressed[0] = true;
                        dlg.dispose();
                    }
                }
            });
            okcPanel.getCancel().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dlg.dispose();
                }
            });
            // The values below are read once this call returns. Cancel and closing the window
            // reach this point too and give null instead of a model.
            SwingMisc.showDialogBox(dlg);
            if(!okPressed[0]) {
                return null;
            }
            /**
             * the dialog has been closed; collect the entered values
             */     
            UnixMetricSetModel umm = new UnixMetricSetModel();
            umm.setHost(hostField.getText());
            umm.setUname(userField.getText());
            umm.setPassword(passwordField.getText());
            
            // The cast holds here because OK only succeeds if validateInputs found a checked row,
            // and rows exist only once doRenderMetricsPanel has installed a MetricsTableModel.
            MetricsTableModel mtm = (MetricsTableModel)authPanel.table.getModel();
            List<UnixMetricModel> metricDeflst = new ArrayList<UnixMetricModel>();
            for(int i=0;i<mtm.getRowCount();i++){
            	// Column 0 holds Booleans; parsing their text and comparing the result with a
            	// boxed true picks out the checked rows.
            	if(new Boolean(mtm.getValueAt(i,0).toString()).equals(true)){
            		// rowCollectorSets holds, for each row, the collector set it came from.
            		MetricCollectorSet metricCollector = authPanel.rowCollectorSets[i];
            		// Column 1 is the metric name, which is the key for fetching its definition
            		// from the same collector set.
            		MetricDef md = metricCollector.getMetric(mtm.getValueAt(i, 1).toString());
            		UnixMetricModel metricModel = new UnixMetricModel();
            		// Command-level settings come from the collector set, while the per-metric
            		// parsing fields (offsets, tokenizer, decimals, gauge) come from the
            		// MetricDef.
            		metricModel.setCmdName(metricCollector.getCmdName());
            		metricModel.setCommandLine(metricCollector.getCmdLine());
            		metricModel.setIgnoreLineCount(metricCollector.getIgnoreLineCount());
            		metricModel.setIgnoreTokenList(metricCollector.getIgnoreTokenList());
            		metricModel.setDecimalPlaces(md.getDecimalPlaces());
            		metricModel.setDescription(md.getDescription());
            		metricModel.setEndOffset(md.getEndOffset());
            		metricModel.setStartOffset(md.getStartOffset());
            		metricModel.setGauge(md.isGauge());
            		metricModel.setName(md.getName());
            		metricModel.setUseTokenizer(md.isUseTokenizer());
            		metricModel.setTokenDelimeter(md.getTokenDelimeter());
            		metricModel.setTokenIndex(md.getTokenIndex());
            		metricModel.setContinous(metricCollector.isContinous());
            		metricDeflst.add(metricModel);
            	}
            }
            umm.setMetrics(metricDeflst);   
            return umm;            
        }

        /**
         * Ensure that the data in the fields is "good."
         */
        private boolean validateInputs() {
           
            // All three fields must be non-empty as judged by StrUtil.isEmpty; if any is empty, a
            // message is shown and false is returned.
            if (StrUtil.isEmpty(hostField.getText()) || StrUtil.isEmpty(userField.getText()) || StrUtil.isEmpty(passwordField.getText()) ) {
                LisaGuiPanel.errorMsg(this, Strings.get("stats.unix.metric.title"), Strings.get("stats.unix.specify.credentials"));
                return false;
            }
            
            /**
             * check if some checkbox has been clicked.
             */
            MetricsTableModel mtm = table.getModel() instanceof MetricsTableModel ? (MetricsTableModel)table.getModel() : new MetricsTableModel(new Object[0][0]);
            // Returns true at the first checked row.
            for(int counter=0;counter<mtm.getRowCount();counter++){            	
            	if(new Boolean(mtm.getValueAt(counter,0).toString()).equals(true)){            		
            		return true;
            	}
            }            
            LisaGuiPanel.errorMsg(this,Strings.get("stats.unix.metric.title") , Strings.get("stats.unix.metric.not.selected"));            
            return false;
        }

        /**
         * Set the GUI up.
         */

        private void setup() {
            JPanel top = new JPanel(new GridBagLayout());
            
            // Must run before the combo box is built, because its items come from the keys of
            // platformFiles.
            fetchPlatformFiles();
            
            List platformTypes=new ArrayList();
            platformTypes.add(Strings.get("stats.unix.select.platform"));
            // Platform names follow HashMap key order, not file order or alphabetical order.
            platformTypes.addAll(Arrays.asList(platformFiles.keySet().toArray()));            
                      
            // The constructor selects the prompt item before the listener below is added, so no
            // table is loaded until the user picks an entry.
            connCB = new JComboBox(platformTypes.toArray());
            GridBagHelper.addRow2GB(top, "", connCB);

            connCB.setAlignmentX(Component.CENTER_ALIGNMENT);
           
           // Every selection, including picking the prompt again, reloads the table from the file
           // mapped to that entry.
           connCB.addActionListener (new ActionListener () {
	        		public void actionPerformed(ActionEvent e) {
	               		JComboBox cb = (JComboBox)e.getSource();
	               		String platform = (String)cb.getSelectedItem();
	               		doRenderMetricsPanel(platform);
	        		}			
	        	});            
	        
            JPanel centerPanel = new JPanel();
            // Two rows in one column, with 2 px horizontal and 10 px vertical gaps: credentials
            // above, metric table below.
            centerPanel.setLayout(new GridLayout(2,1,2,10)); 

            authDetailPanel = new JPanel(new GridBagLayout());            
            // Replaces the shared static fields with new ones belonging to this panel.
            hostField = new ITKOTextField(ClientUtils.FW_MEDIUM);
            userField = new ITKOTextField(ClientUtils.FW_MEDIUM);
            passwordField = new ITKOTextField(ClientUtils.FW_MEDIUM);

            GridBagHelper.addRow2GB(authDetailPanel, Strings.get("stats.unix.host"), hostField);
            GridBagHelper.addRow2GB(authDetailPanel, Strings.get("stats.unix.user"), userField);
            GridBagHelper.addRow2GB(authDetailPanel, Strings.get("stats.unix.password"), passwordField);

            TitledBorder authBorder = new TitledBorder(Strings.get("stats.unix.authpanel.title"));
            authBorder.setTitleFont(new Font("", Font.PLAIN, 10));
            authDetailPanel.setBorder(authBorder);
            
            selMetrixPanel = new JPanel();
            selMetrixPanel.setLayout(new BorderLayout());            
            
            TitledBorder selMetPanBorder = new TitledBorder(Strings.get("stats.unix.metricspanel.title"));
            selMetPanBorder.setTitleFont(new Font("", Font.PLAIN, 10));
            selMetrixPanel.setBorder(selMetPanBorder);
            
            // Starts with JTable's default empty model, which validateInputs treats as having no
            // rows.
            table = new JTable();            
            
            JScrollPane scrollPane = new JScrollPane(table);
            selMetrixPanel.add(scrollPane);

            this.setLayout(new BorderLayout());
            centerPanel.add(authDetailPanel);
            centerPanel.add(selMetrixPanel);

           
            this.add(top, BorderLayout.NORTH);
            this.add(centerPanel, BorderLayout.CENTER);

        }
        
        /**
         * Renders the metrics panel for the selected platform
         * @param platform
         */
        private void doRenderMetricsPanel(final String platform){
        	String metricFile = platformFiles.get(platform);
        	// Cleared first, so if the file cannot be read or parsed the table stays empty and
        	// rows from the earlier platform can no longer be checked.
        	table.setModel(new DefaultTableModel());
        	try{
        		Document metricDoc = XMLUtils.openXMLDoc(metricFile);
        		// The row count is taken from the Metric nodes found here; rows are then filled in
        		// the order of the collector sets and of each set's metrics map.
        		List metricListforCount = XMLUtils.getChildNodeList(metricDoc.getDocumentElement(), "Metric", false);
        		List metricCollectorList = XMLUtils.getChildNodeList(metricDoc.getDocumentElement(), "MetricCollectorSet", false);
        		Iterator metricCollLstItr = metricCollectorList.iterator();
        		int rowCount=0;
        		// one row per metric, one column per table column
        		tableData = new Object[metricListforCount.size()][columnNames.length];
        		MetricCollectorSet[] rowSets = new MetricCollectorSet[metricListforCount.size()];
        		// A fresh table is built for each platform choice, so checks made for an
        		// earlier platform are discarded.
        		while(metricCollLstItr.hasNext()){
        			Element metricCollElement = (Element)metricCollLstItr.next();
            		// Each MetricCollectorSet element becomes one collector set built for this
            		// platform, and every metric it holds becomes one row.
            		MetricCollectorSet collectorSet = new MetricCollectorSet(platform,metricCollElement);
            		java.util.Iterator collectorSetItr = collectorSet.getMetrics().entrySet().iterator();
            		while (collectorSetItr.hasNext()) {
            			java.util.Map.Entry pairs = (java.util.Map.Entry)collectorSetItr.next();
            			MetricDef metricDef =(MetricDef)pairs.getValue();            			
            			// Every row starts unchecked.
            			tableData[rowCount][0] = new Boolean(false);
            			tableData[rowCount][1] = metricDef.getName();
            			// Newlines are removed and both ends trimmed so the description fits on
            			// one table line.
            			tableData[rowCount][2] = StrUtil.trimBoth(StrUtil.stripNewLines(metricDef.getDescription()));
            			tableData[rowCount][3] = collectorSet.getCmdName();
            			rowSets[rowCount] = collectorSet;
            		    rowCount++;
            		}
        		}
        		MetricsTableModel mtm = new MetricsTableModel(tableData);
        		// Assigned just before the new model so that rows and collector sets match; after
        		// a parse failure the earlier array remains, but the empty table keeps it from
        		// being read.
        		rowCollectorSets = rowSets;
        		table.setModel(mtm);
        		formatTable();
        	} 
        	catch (FileNotFoundException fe){
        		log.error("The file " + metricFile + " cannot be found",fe);
        	}
        	catch(IOException io){
        		log.error("Cannot open the file " + metricFile,io);
        	}
        	catch(SAXException se){
        		log.error("Cannot parse the file "  + metricFile,se);
        	}
        }
        
        private void formatTable() {
            // Turning auto-resize off keeps the computed widths; the scroll pane scrolls sideways
            // when they exceed its width.
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            for (int i = 0; i < table.getColumnCount(); i++) {
                DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
                TableColumn col = colModel.getColumn(i);
                int width = 0;
                TableCellRenderer renderer = col.getHeaderRenderer();
                // Get maximum width of column data
                for (int r = 0; r < table.getRowCount(); r++) {
                    renderer = table.getCellRenderer(r, i);
                    Component comp = renderer.getTableCellRendererComponent(table, table.getValueAt(r, i), false, false, r, i);
                    width = Math.max(width, comp.getPreferredSize().width);
                }            
                // Adds 5 px of padding: if the cells render 40, 72 and 55 px wide, the column gets
                // 77; with no rows it gets 5.
                width+=5;
                col.setPreferredWidth(width);
            }
        }
        
        /**
         * Method to fetch platform names from the xml files.
         * This method sets the ditionary of platforms and their 
         * associated files.
         */
        private void fetchPlatformFiles(){
           // The folder comes from the property stats.unix.xml.folder, defaulting to
           // DEFAULT_DIR_LOCATION.
           String dirLocation = Environment.lisaProps.getProperty("stats.unix.xml.folder", DEFAULT_DIR_LOCATION);         
           // The value is passed through TestExec.lookupLisaPropsValue before it is used as a
           // path.
           dirLocation = TestExec.lookupLisaPropsValue(dirLocation);       
           File xmlFolder = new File(dirLocation);
           // listFiles returns null when the path is not a directory or cannot be read; that case
           // reaches the error dialog in the else branch.
           File[] fileList = xmlFolder.listFiles();
           platformFiles = new HashMap<String,String>();
           if(fileList!=null){
        	   for(int counter=0;counter<fileList.length;counter++) {           
                   File file = fileList[counter];
                   if(isXMLFile(file.getName())) {
                	  try{
	                	  Document metricDoc = XMLUtils.openXMLDoc(file.getCanonicalPath());
	                	  // The Platform text becomes the map key; a file later in listFiles order
	                	  // with the same text replaces the earlier path.
	                	  String platform = XMLUtils.findChildGetItsText(metricDoc.getDocumentElement(),"Platform");
	                	  platformFiles.put(platform, file.getAbsolutePath());  
                	  } 
	        		  catch (FileNotFoundException fe){
	           			log.error("The file " + file.getAbsolutePath() + " cannot be found",fe);
	           		  }
	           		  catch(IOException io){
	           			log.error("Cannot open the file " + file.getAbsolutePath(),io);
	           		  }
	           		  catch(SAXException se){
	           			log.error("Cannot parse the file "  + file.getAbsolutePath(),se);
	           		  }
                   }
               }
        	} else {
        		// Shows only the folder's last name component, not its full path.
        		LisaGuiPanel.errorMsg(this,Strings.get("stats.unix.metric.title") , 
        		        Strings.get("stats.unix.no.files.or.directory", new String[]{xmlFolder.getName()}));
        	}
        }
        
        /**
         * 
         * @param fileName
         * @return true if the file name ends with "xml" (case-insensitive)
         */
        private boolean isXMLFile(String fileName){
        	boolean isXmlFile=false;
        	// Names shorter than three characters cannot end in xml.
        	if(fileName.length()<3)
        	    return isXmlFile;
        	// Only the last three characters are compared, with no check for a dot: "data.XML" and
        	// "myxml" both pass, while "data.xsd" fails.
        	String fileExtension = fileName.substring(fileName.length()-3,fileName.length());
        	isXmlFile = fileExtension.equalsIgnoreCase("xml")?true:false;
        	return isXmlFile;
        }
        
        /**
         * Handle the custom data display for the metrics table.
         */
        class MetricsTableModel extends AbstractTableModel {
            /**
             * The same array object that was passed in; setValueAt writes straight through to it.
             */
            private Object[][] data;
            public MetricsTableModel(Object [][]data){
                this.data = data;
            }
            public int getColumnCount(){
                return columnNames.length;
            }
            public int getRowCount(){
                return data.length;
            }  
            public String getColumnName(int col) {
                return columnNames[col];
            }                  
            public Object getValueAt(int row, int col) {                
                return data[row][col];
            }
            /**
             * The column class comes from the value in row 0: Boolean for column 0, so JTable
             * draws and edits it as a check box, and String for the text columns.
             */
            public Class getColumnClass(int c) {
                return getValueAt(0, c).getClass();
            }
            /**
             * Only the check box column is editable.
             */
            public boolean isCellEditable(int row, int col) {
                boolean returnValue = false;
                if(col==0)
                    returnValue = true;
                return returnValue;
            }             
            public void setValueAt(Object value, int row, int col) {                
                data[row][col] = value;
                // Notifies listeners so the table repaints the changed cell.
                fireTableCellUpdated(row, col);
            }    
            
        }
}
