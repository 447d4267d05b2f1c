/*
 * Reads a delimited text file as a data set: the first line gives the column names, and each later
 * line becomes one record that maps column name to cell value, plus a row-number entry. Settings
 * come from XML elements, a parameter list or the setters. initParser opens the resolved location
 * through a CSVReader, reads the header into titles and sets haveInitialized, so repeat calls do
 * nothing until destroy or reset clears it. Single reads (getRecord), batch reads (getRecords),
 * full reads (getAllRecord) and queries (executeQuery) all drive the same forward-only reader.
 * They therefore share the parser position, linesRead and the current row.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.utils.DataSetQueryUtils;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.csv.CSVReader;
import com.obvelor.util.swing.InputDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * <p>
 * A delimited data source file.
 * </p>
 * 
 * @lisa.ta element="dataset" type="com.obvelor.lisa.test.DataFile" parent="lisa.tc"
 * @lisa.ta element="location" datatype="String"
 * @lisa.ta element="delim" datatype="String"
 * @lisa.ta element="bundle" datatype="boolean"
 */
@com.obvelor.lisa.annotations.DataSet(
		nameKey="com.obvelor.lisa.test.DataFile.name", 
		descriptionKey="com.obvelor.lisa.test.DataFile.description", 
		moduleKey="com.obvelor.lisa.core.ModuleCore", 
		category="knowndatasets", 
		controller="com.obvelor.lisa.editor.DataSetController", 
		editor="com.obvelor.lisa.editor.DefaultDataSetEditor") 
public class DataFile extends DataSetImpl implements Serializable,DataSetBatch {

    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.datafile.typeNameMsg");
	private static final Logger logger = Logger.getLogger(DataFile.class);
    /**
     * The browse button in DTOInputComponent uses this filter to offer files with the "txt"
     * extension.
     */
    public final static SimpleFileFilter txtFF = new SimpleFileFilter(new String[] { "txt" }, ModuleCore.resources.get("autogen.test.DataFile.str.0"));
    
    @NonNls public final static String LOCATION = "location";
    @NonNls public final static String CHARSET_TAG = "charset";
    @NonNls public final static String DELIM = "delim";
    @NonNls public final static String TAB_STR = "\t";
    @NonNls public final static String BUNDLE = "bundle";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Never null once setDelim has run, because a null value becomes ",".
     */
    private String delim;	
    /**
     * May hold state references; they are resolved against the test case properties each time the
     * file is opened or checked.
     */
    private String loc;
    private Charset charset;
	private boolean bundle;
	/**
	 * Header cells in file order; null after destroy until initParser runs again.
	 */
	private Vector<String> titles;
	// Column names keyed by column index, with the row number column last
	private Map<Integer,String> columnNamesRow = new HashMap<Integer,String> ();
	/**
	 * Transient, so the open reader is not serialized with the data set.
	 */
	protected transient CSVReader parser = null;
	protected transient Reader fileHandle;

    private static final long serialVersionUID = -2106875940672553448L;

    private String csvFileName;
	/**
	 * Counts the header plus the data lines read since the file was last opened;
	 * getNextRecordNoWrap and getSize depend on it.
	 */
	private int linesRead;
	/**
	 * Guards initParser against reopening; destroy and reset clear it.
	 */
	private boolean haveInitialized = false;
	
	public DataFile() throws RemoteException 
	{
	}


	@Override
    public synchronized ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		// An unset location shows as "" and an unset delimiter as ","; the delimiter choices are
		// none, comma, tab, colon and pipe.
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.datafile.fileparam"), LOCATION, loc == null ? "" : loc, InputStream.class, true));
		p.addParameter(new Parameter(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.6"), CHARSET_TAG, charset == null ? "" : charset.name(), Charset.class));
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.datafile.delimparam"),DELIM, delim == null ? "," : delim, new String[]{null, ",", TAB_STR, ":","|"}, true));
		return p;
	}
	/**
	 * Mapping null to "," means the CSVReader always receives a delimiter.
	 */
	public synchronized void setDelim(String s) {
		if (s == null)
			s= ",";
		else if(s.equalsIgnoreCase(TAB_STR))
			s = TAB_STR;
		delim = s;
	}
	
	public String getDelim() {
		return delim;
	}

	public synchronized void setLocation(String s) {
		loc = s;
	}
	public synchronized String getLocation() {
		return loc;
	}
    
    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }    

	public synchronized boolean isBundle() {
		return bundle;
	}

	/**
	 * Only initialize(Element) sets this, from the bundle element.
	 */
	private synchronized void setBundle(boolean b) {
		this.bundle = b;
	}

	/**
	 * Opens a reader on the resolved location
	 */
    private Reader loadFromExternal() throws IOException 
	{
    	// The resolved path is kept in csvFileName, and the charset is passed through as stored,
    	// which may be null.
    	csvFileName = TestExec.parseInState(loc, getTestCaseProps());
        return StreamHelp.toReader(csvFileName, charset);
    }
    
    @Override
    public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException 
    {
		  // Random mode is delegated to getRandomRecord; otherwise lines are read in order.
		  if(isRandom())
			  return getRandomRecord(testState);	
		  else
			  return getNextRecord(testState);
    }
    
    /**
	 * This returns the next row (record) in the csv file. returns null at end of file when an at-end action is set
	 */
    @Override
	protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException 
	{
		// Opens the file lazily on the first read, and again after destroy has closed it.
		if(parser == null)
		{	
			try 
			{
				initParser();
			} 
			catch (TestDefException e) 
			{
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
			}
		}
		
		// A null state becomes an empty map so the state values can still be applied.
		if(testState == null)
			testState = Collections.emptyMap(); 
		
		// This throwaway TestExec exists only so that state references inside each cell can be
		// substituted.
		TestExec testExec = new TestExec (new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"), null, -1, -1);
		testExec.setStateValues(testState, false, false);
		
		LinkedHashMap<String,String> ret = new LinkedHashMap<String,String>();
		
		int nextRow = getNextRow(testState);

		// Past the last row with an at-end action set, no line is read and null marks the end of
		// data. With no action, reading continues and the wrap-around below takes over.
		if(isAfterLastRow(nextRow))
		{
			if(getAtend() != null)
			{
				return null;
			}
		}
		
		// The parser reads strictly in sequence and does not seek, so nextRow only sets the
		// current row and the row-number value.
		nextRow = makeValidNextRow(nextRow);
		setCurrentRow(nextRow);
		
		try 
		{
			// A null line means end of file.
			String[] cols = parser.getLine();
			if(cols == null)
			{
				if(getAtend() != null)
				{
					return null;
				}

				logger.debug("delimited data set ran out of values and was told to start over, so starting over");
				//we're told to start over, so start over:
				reset(); // this closes the parser and re-initializes it
				nextRow = 0;
				setCurrentRow(nextRow);
				cols = parser.getLine();
				
				// Still null after reopening means the file has a header and no data rows.
				if(cols == null)
				{
					String msg = ModuleCore.resources.get("autogen.test.DataFile.str.4", new String[]{getName()});
					logger.warn(msg);
					throw new TestRunException(msg, new NullPointerException());
				}
			}

			// Example: with three data rows, linesRead is 1 after the header and 2, 3, 4 after
			// each read. On the fourth call the reader wraps: the reopen sets it back to 1 and
			// this line makes it 2, which is not above 4. getNextRecordNoWrap uses that drop to
			// detect the restart.
			linesRead++;
			
			// Short rows fill the missing columns with "" through the caught index exception, and
			// cells beyond the header are ignored.
			for (int i = 0; i < titles.size(); i++) 
			{
				try
				{
					ret.put(titles.get(i), testExec.parseInState(cols[i]));
				}
				catch(IndexOutOfBoundsException e)
				{
					ret.put(titles.elementAt(i), "");
				}
			}
			
			// The key is the data set name plus "_RowNum", and the value is 1-based: row 0 gives
			// "1".
			ret.put(getName()+"_RowNum", String.valueOf(nextRow+1));//row num starts at 1
		} 
		catch (IOException e) 
		{
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.5"), e);
		} 
		return ret;
	}
	
    /**
	 * This returns the next row (record) in the csv file. returns null at end of file when an at-end action is set
	 */
    private Map<Object, Object> getNextRecord(Map<Serializable, Serializable> testState,String recordKey) throws TestRunException, RemoteException 
	{
		if(parser == null)
		{	
			try 
			{
				initParser();
			} 
			catch (TestDefException e) 
			{
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
			}
		}
		
		if(testState == null)
			testState = Collections.emptyMap(); 
		
		TestExec testExec = new TestExec (new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"), null, -1, -1);
		testExec.setStateValues(testState, false, false);
		
		LinkedHashMap<Object,Object> ret = new LinkedHashMap<Object,Object>();
		
		int nextRow = getNextRow(testState);

		if(isAfterLastRow(nextRow))
		{
			if(getAtend() != null)
			{
				return null;
			}
		}
		
		nextRow = makeValidNextRow(nextRow);
		setCurrentRow(nextRow);
		
		try 
		{
			String[] cols = parser.getLine();
			if(cols == null)
			{
				if(getAtend() != null)
				{
					return null;
				}

				logger.debug("delimited data set ran out of values and was told to start over, so starting over");
				//we're told to start over, so start over:
				reset(); // this closes the parser and re-initializes it
				nextRow = 0;
				setCurrentRow(nextRow);
				cols = parser.getLine();
				
				if(cols == null)
				{
					String msg = ModuleCore.resources.get("autogen.test.DataFile.str.4", new String[]{getName()});
					logger.warn(msg);
					throw new TestRunException(msg, new NullPointerException());
				}
			}

			linesRead++;
			
			for (int i = 0; i < titles.size(); i++) 
			{
				try
				{
					// With COLUMN_NUMBER the keys are Integer column positions instead of names,
					// matching the header map built by ensureColumnNamesRow.
					if(recordKey.equals(COLUMN_NUMBER)){
    					ret.put(i, testExec.parseInState(cols[i]));
					}
					else{
						ret.put(titles.get(i), testExec.parseInState(cols[i]));
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					if(recordKey.equals(COLUMN_NUMBER)){
						ret.put(i, "");
					}
					else{
						ret.put(titles.elementAt(i), "");
					}
				}
			}

			if(recordKey.equals(COLUMN_NUMBER)){
		    	// The row number goes under key titles.size(), one past the last column, where
		    	// ensureColumnNamesRow puts "RowNum".
		    	ret.put(titles.size(), String.valueOf(nextRow+1));//row num starts at 1
			}else{
				ret.put(getName()+"_RowNum", String.valueOf(nextRow+1));//row num starts at 1
			}
			
		} 
		catch (IOException e) 
		{
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.5"), e);
		} 
		return ret;
	}
    
	/**
	 * This returns the title of the csv file
	 */
	public synchronized Vector<String> getTitle() throws TestRunException 
	{
		// Returns the live vector, which is null before the first open and after destroy.
		return titles;
	}
	
	/**
	 * Like getNextRecord, but returns null when linesRead did not advance, that is when reading
	 * started over from the first row.
	 */
	private Map<String, ?> getNextRecordNoWrap(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException
	{
		int lastLines = linesRead;
		Map<String, ?> rec = getNextRecord(testState);
		return linesRead <= lastLines ? null : rec;
	}

    public synchronized List<List<String>> getAllRecord() throws TestRunException 
    {
    	try {
			List<List<String>> allRecords = new ArrayList<List<String>>();
			// Does nothing if the file is already open, so collection starts from the reader's
			// current position rather than from the first row.
			initParser();
			
			// A null state becomes an empty map inside getNextRecord. The loop ends at the null
			// returned at end of file, or when reading starts over from the first row.
			Map rec = getNextRecord(null);
			
			while(rec != null && !rec.isEmpty())
			{
				List<String> rowList = new ArrayList<String>();
				int count = 0;
				// The record is a LinkedHashMap, so values come in column order with the
				// row-number string last; each row list has titles.size()+1 entries.
				for(final Object val : rec.values())
				{
					count++;
					try
					{
						rowList.add((String)val);
					}
					catch(IndexOutOfBoundsException e)
					{
						rec.put(titles.elementAt(count), "");
					}
				}
				allRecords.add(rowList);
				
				// The no-wrap read stops after the last line instead of cycling forever when no
				// at-end action is set.
				rec = getNextRecordNoWrap(null);
			}
			
			return allRecords;
		} 
		catch (Exception e) 
		{
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.6"), e);
		}
    }	
	
	/**
	 * closes reader
	 */
    @Override
	public synchronized void destroy() 
	{
		try 
		{
			// The flags and titles are cleared only when a parser was open, so a later read or
			// initParser reopens the file from its start.
			if (parser != null) 
			{
				parser.close();
				parser = null;
				haveInitialized = false;
				titles = null;
			}
		} 
		catch (IOException e) 
		{
			logger.debug("Couldn't close data file: " + e.getMessage(), e);
		}
		try {
			super.destroy();
		} catch (RemoteException e) {
			// RemoteException is rethrown unchecked because destroy declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Intiailize method of the interface
	 */
	@Override
	public synchronized void initialize(Element dataset, Map tcProps) throws TestDefException {

		try {
			setLocation(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, LOCATION)));
            setCharset(StreamHelp.getCharset(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, CHARSET_TAG))));
			setDelim(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, DELIM)));
			// The bundle flag falls back to false when its text is absent or not a boolean.
			setBundle(StrUtil.safeBooleanValue(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, BUNDLE)), false));

			// New Data Set won't be created without the location
			if (getName() == null || getLocation() == null){
			    // In the GUI a missing name or location only shows a warning and returns, leaving
			    // the file unopened; without a GUI it is a definition error.
			    if(LicenseHelper.isGUI())
			    {
	                JOptionPane.showMessageDialog(LisaFrame.getMe(), 
                        ModuleCore.resources.get("autogen.test.DataFile.str.18"), 
	                    ModuleCore.resources.get("autogen.test.DataFile.str.10"),
	                    JOptionPane.WARNING_MESSAGE);
			        return;
			    }
			    
				throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
			}

			// A location that does not resolve yet is kept without opening, so the first read can
			// open it lazily.
			if(verifyFileExists() == false)
				return;
				
			initParser();
		} 
		catch(TestDefException e) 
		{
			// Rethrown unchanged so the generic handler below does not wrap it a second time.
			throw e;
		}
		catch (Exception ex) 
		{
			throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.readprob"), ex);
		}

	}
	
	private boolean verifyFileExists() throws TestDefException, TestRunException
	{
		// Existence is checked on the resolved path, while loc keeps its unresolved form.
		String nl = TestExec.parseInState(loc, getTestCaseProps());
		if(StreamHelp.checkFileStreamExists(nl) == false )
		{
			// In local mode or without a GUI, only log a warning and return.
			if(isLocal() || LicenseHelper.isGUI() == false){
				// Headless runs and local mode cannot prompt, so they only log the problem and
				// leave resolution to run time.
				String msg = "The path: " + loc + " used in dataset: " + name +" cannot be resolved statically. It is possible that it may be resolved at runtime. If it does not; please change the path to a valid value.";
				logger.warn(msg);	
				return false;
			}
			
			// The dialog is prefilled with the resolved path and offers a text field plus a browse
			// button.
			String newLocation = InputDialog.showInputDialog(LisaFrame.getMe(),
                    ModuleCore.resources.get("autogen.test.DataFile.str.7"),
					ModuleCore.resources.get("autogen.test.DataFile.str.8"), 0, new DTOInputComponent(TestExec.parseInState(loc, getTestCaseProps())), false);

			// Cancelling, or entering the same path (ignoring case), ends the prompt with a
			// warning and skips opening.
			if(newLocation == null || loc.equalsIgnoreCase(newLocation))
			{
				JOptionPane.showMessageDialog(LisaFrame.getMe(), 
                    ModuleCore.resources.get("autogen.test.DataFile.str.9", new String[]{loc,name,System.getProperty("line.separator")}),
					ModuleCore.resources.get("autogen.test.DataFile.str.10"),
					JOptionPane.WARNING_MESSAGE);
				
				return false;
			}
			
			// The user's text replaces the stored location and is checked again, so the prompt
			// repeats until the path exists or the user gives up.
			loc = newLocation;
			// The recursive result is returned, so a later cancel still skips the data set.
			return verifyFileExists();
		}
		
		return true;
	}
	
	@Override
	public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException {

		// Unlike the XML path, location and delimiter are resolved against the test state before
		// being stored; the charset is not.
		setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
        setCharset(StreamHelp.getCharset(pl.getParameterValue(CHARSET_TAG)));
		setDelim(ts.parseInState(pl.getParameterValue(DELIM)));
		validateLocationAndInitializeParser();
	}
	
	private void validateLocationAndInitializeParser() throws TestDefException{
		// An empty location is rejected before any attempt to open the file.
		if (getLocation() == null || getLocation().length() == 0){
			throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
		}

		try {
			initParser();
		}
		catch (TestDefException e) {
			throw e;
		} catch (Exception e){
			// Any other failure while opening is reported with the same message as a missing
			// location.
			throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
		}
	}
	/**
	 * Utility Component to Browse for or type a file location.
	 */
	public static class DTOInputComponent extends JPanel implements InputDialog.InputComponent {
		private JTextField tf;

		private transient LisaBrowseForStreamButton dot;

		public DTOInputComponent(String loc) {
			super(new GridBagLayout());
			tf = new JTextField(loc, 35);

			// The browse button writes the chosen location into the text field, which getInput
			// then reads.
			dot = new LisaBrowseForStreamButton(true, txtFF, tf, false);
			dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);

			// The text field takes all spare width, while the button keeps its natural size with a
			// 5-pixel gap.
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			add(tf, gbc);

			gbc.insets = new Insets(0, 5, 0, 0);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			add(dot.getComponent(), gbc);
		}

		public String getInput() {
			return tf.getText();
		}

		public JComponent getComponent() {
			return this;
		}
	}


	/**
	 * Checks if this data set is valid. Throws if the location is empty or
	 * cannot be read, or if the delimiter is empty.
	 */
	private void checkValid(Map<?, ?> testState) throws TestDefException {
		String dsName = StrUtil.safeString(name);
		
		// The location is resolved before the existence check, so a reference that resolves to
		// nothing fails as empty.
		String sLoc = TestExec.parseInState(loc, getTestCaseProps());
		
		String sDelim = null;
		synchronized (delim) {
			// The delimiter is resolved the same way, so a reference that resolves to an empty
			// string is rejected below.
			sDelim = TestExec.parseInState(delim, getTestCaseProps());
		}	
		
		if (StrUtil.isEmpty(sLoc)) {
			logger.warn("For the Delimited File data set '" + dsName + "', "
					+ "Location value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.12"), null);
		} else {
			if (!StreamHelp.checkFileStreamExists(sLoc)) {
				logger.warn("For the Delimited File data set '" + dsName + "', "
						+ "the file does not exist or could not be read.");
				throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.13"), null);
			}
		}

		if (StrUtil.isEmpty(sDelim)) {
			logger.warn("For the Delimited File data set '" + dsName + "', "
					+ "the Delimiter value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.14"), null);
		}
	}

	@Override
	public synchronized void reset() 
	{
		logger.debug("CSV data set reset");
		if(parser != null)
		{	
			try 
			{
				parser.close();
			} 
			catch (IOException e) 
			{
				logger.warn("Trouble closing the csv parser!", e);
			}
		}
		
		// Cleared before initParser so that it really reopens the file instead of returning early.
		haveInitialized = false;
		
		// try to re-init parser, otherwise throw
		try 
		{
			// Reopening reads the header again and sets linesRead back to 1.
			initParser();
		} 
		catch (TestDefException e) 
		{
			logger.warn("Trouble resetting the csv parser!", e);
			// Wrapped unchecked because reset declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	private synchronized void initParser() throws TestDefException
	{
		if (haveInitialized) return;

		// Titles are replaced before opening, so a failed open leaves an empty header list rather
		// than the old one.
		titles = new Vector<String>();
		try
		{
			fileHandle = loadFromExternal();
			// Starts at 0 so that, after the header line below, linesRead is 1.
			linesRead = 0;
			parser = new CSVReader(fileHandle, delim);
			
			String[] colNames = parser.getLine();
			// An empty file (null line) or a blank first line (one empty cell) has no usable
			// header and is rejected.
			if(!isValidLine(colNames))
			{
				parser.close();
				parser = null;
				throw new TestDefException(ModuleCore.resources.get("autogen.test.DataFile.str.15"), null);
			}

			for(final String title : colNames)
			{
				titles.add(title);
			}
			linesRead++;
			
			// A fresh map makes ensureColumnNamesRow rebuild the header row for the file just
			// opened.
			columnNamesRow = new HashMap<Integer,String>();
			// Set only after the header has been read without error.
			haveInitialized = true;
		}
		catch (IOException e) 
		{
			throw new TestDefException(ModuleCore.resources.get("autogen.test.DataFile.str.16"), e);
		}
	}
	
	private boolean isValidLine(String[] line)
	{
		if(line != null && !(line.length == 1 && line[0].equals("")))
		{
			return true;
		}
		
		return false;
	}

	@Override
	public synchronized int getSize() 
	{
		// Example: after the header and three data reads, linesRead is 4 and the size reported is
		// 5.
		return linesRead+1;
	}

	@Override
	public synchronized void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException 
	{
		try {
			// The location and delimiter are checked before opening, so a bad setting is reported
			// as invalid rather than as a read failure.
			checkValid(testState);
			initParser();
		} 
		catch (TestDefException e) 
		{
			logger.warn("DataFile Data set '" + name + "' is invalid.");
			throw new TestRunException(e.getMessage(), e);
		}
		
		// An open file whose header yields no columns is still treated as an error.
		if(titles == null || titles.size() == 0)
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17",new String[] {loc}), null);
	}
	
	@Override
	public Iterable<Map<String, ? extends Object>> getRecords(Map<Serializable, Serializable> testState, int offset, int limit) throws RemoteException, TestRunException
	{
		List<Map<String, ?>> records = new ArrayList<Map<String, ?>>();
		Map<String, ? extends Object> currentRecord = null;

		// The reader only moves forward, so it is reopened when the current row is already past
		// the offset.
		initializeOrReloadFile(offset);

		// Rows below the offset are read and dropped but still count toward limit. For example, if
		// the rows read are 0 to 4 with offset 2 and limit 5, only rows 2, 3 and 4 are returned.
		for(int i = 0; i < limit; i++)
		{
			currentRecord = getNextRecord(testState);
			if(currentRecord == null)
			{
				break;
			}
			if(getCurrentRow() >= offset)
			{
				records.add(currentRecord);
			}
		}
		
		return records;
	}
	/**
	 * Returns records keyed by column index when recordKey is "columnNumber",
	 * preceded by a row of column names; otherwise keyed by column name.
	 */
	@Override
	public Iterable<Map<?, ?>> getRecords(Map<Serializable, Serializable> testState, int offset, int limit, String recordKey)
			throws RemoteException, TestRunException {
		
		List<Map<?, ?>> records = new ArrayList<Map<?, ?>>();
		Map<?, ?> currentRecord = null;

		initializeOrReloadFile(offset);

		// In column-number mode the column-name row is placed first in the result.
		if(recordKey.equals(COLUMN_NUMBER))
			ensureColumnNamesRow(records);
		
		for(int i = 0; i < limit; i++)
		{
			currentRecord = getNextRecord(testState, recordKey);
			if(currentRecord == null)
			{
				break;
			}
			
			if(getCurrentRow() >= offset)
			{
				records.add(currentRecord);
			}

			
		}
		// A result holding only the column-name row is emptied, so an empty list means there are
		// no data rows.
		if(recordKey.equals(COLUMN_NUMBER) && records.size() == 1)
			records.clear();
		return records;
	}
	
	private void ensureColumnNamesRow(List<Map<?, ?>> records) {
		// The column-name row is built once per opened file and shared by every result list. It is
		// rebuilt after the file is reopened.
		synchronized (columnNamesRow) {
			if(columnNamesRow.isEmpty())
			{	
				for(String key: titles) {
					// indexOf gives the first position, so a repeated column name maps only to its
					// first index and later positions get no entry.
					columnNamesRow.put(titles.indexOf(key), key);
				}
	    		// For RowNum column in this map. keeping key as size()
				columnNamesRow.put(titles.size(), "RowNum");
			}
			// The same map instance is added to every result list that asks for it.
			records.add(columnNamesRow);
		}
		
	}
	private void initializeOrReloadFile(int offset) throws TestRunException {
		try {
			// The first batch call opens the file through initialize, which also sets the type.
			if( !haveInitialized )
				initialize();
			else if(getCurrentRow() > offset) {
				reloadDataFile();
			}
		}
		catch(Exception e){
			// The cause is wrapped, or the exception itself when it has no cause.
			throw new TestRunException("Error in reloading data file", e.getCause() != null ? e.getCause() : e);
		}
	}

	private void reloadDataFile() throws Exception {
		// Closes and clears the reader, then opens the file again from its header.
		destroy();
		initialize();
	}


	@Override
	public synchronized void initialize() throws Exception 
	{
		// The type is recorded as this class's name before the location is checked and the file
		// opened.
		super.setType(DataFile.class.getName());
		validateLocationAndInitializeParser();
	}
	
	@Override
	public Map<String, ? extends Object> executeQuery(Map<Serializable, Serializable> testState, String query)
			throws RemoteException, TestRunException
	{
		try{
			if(!haveInitialized)
				initialize();
			else if(getCurrentRow() != -1)
				reloadDataFile();
		}
		catch(Exception e) {
			throw new TestRunException("Error initializing DataFile ", e.getCause() != null ? e.getCause() : e);
			}
		
		// Column names in the query are checked against titles, which the open above has loaded.
		Map<String, String> queryRecord = constructQueryRecord(query);
		
		Map<String, ?> matchingRecord = getNextRecord(testState);
		
		while(matchingRecord != null)
		{
			int matchedParamCount = 0;
			// match the queryRecord with each record entry map
			for(Map.Entry<String, String> queryEntry : queryRecord.entrySet())
			{
				String queryKey = queryEntry.getKey();
				
				// Values must match exactly, case included, and a record without the column fails.
				if(matchingRecord.containsKey(queryKey) && matchingRecord.get(queryKey).equals(queryEntry.getValue()))
				{
					matchedParamCount++;
				}
				else
				{
					// As soon as any query parameter fails to match, break the check for this entry
					break;
				}
			}
			// A record is returned only when every query term matched.
			if(matchedParamCount == queryRecord.size())
				return matchingRecord;
			
			// The no-wrap read ends the search at end of file instead of cycling back to the first
			// row.
			matchingRecord = getNextRecordNoWrap(testState);
		}
		
		// No match gives an empty map rather than null.
		return Collections.emptyMap();
	}

	private Map<String, String> constructQueryRecord(String query) throws TestRunException{
		
		// Terms are kept in column-name order, and a repeated column name keeps its last value.
		Map<String,String> queryRecord = new TreeMap<String, String>();
		String [] nameValuePairs = DataSetQueryUtils.getQueryParamStrings(query);
		DataSetQueryUtils.QueryParam queryParam = new DataSetQueryUtils.QueryParam();
		
		for(String nameValuePair : nameValuePairs)
		{
			try {
				queryParam = DataSetQueryUtils.parseQueryParam(nameValuePair);
			} catch (UnsupportedEncodingException e) {
				throw new TestRunException("Error decoding nameValuePair " + nameValuePair, e);
			}
			
			if(!titles.contains(queryParam.getName()))
				throw new TestRunException("query contains a non-existent column name: " + queryParam.getName(), new RuntimeException("Column not found " + queryParam.getName()));
			
			queryRecord.put(queryParam.getName(), queryParam.getValue());
		}
		
		return queryRecord;
	}
	
}
