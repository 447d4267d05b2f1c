/*
 * Runs one SAP remote function through JCo as a test step and returns its export and table outputs
 * as an XML string. execute first brings the stored parameter list into the V2 layout: an
 * RFC_Params_V2 marker, the LisaRfcName entry and an RFC_Import_Params XML string. openExec then
 * opens the destination and loads the function. setRecordParams and setParamVal fill its inputs
 * from XML, and after the call jcoParamListToXML, jcoFieldToElement and addRecordElement serialise
 * the results. getRfcNameList and getFuncInputParams open the same destination to list function
 * names and to return parameter lists. The two SimpleDateFormat fields are shared by the
 * input-parsing and output-formatting paths.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import nu.xom.Document;
import nu.xom.Elements;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

/**
 * Step for executing an SAP RFC
 */
@Step(nameKey = "com.obvelor.lisa.esb.sap.JCoRfcStep.name", descriptionKey = "com.obvelor.lisa.esb.sap.JCoRfcStep.description", 
	moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "SAP", 
	controller = "com.obvelor.lisa.esb.sap.JCoRfcStepController", 
	editor = "com.obvelor.lisa.esb.sap.JCoRfcStepEditor", 
	iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.rfc.execution"
	, iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sap.rfc.execution.lg"
	) 
public class JCoRfcStep extends JCoStepBase{
	@NonNls static final public String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	/**
	 * Key under which the function name is kept in the parameter list; getRfcName and
	 * convertNameParamsToV2 use the same literal directly.
	 */
	public static final String RFC_NAME = "LisaRfcName";
	/**
	 * Wraps the parameter list both in the saved step XML and in the request event raised by
	 * execute.
	 */
	private static final String RFC_NAME_PARAMS_TAG = "rfcNameParams";
	/**
	 * Root element for export parameters inside RFC_OUTPUT; table parameters go under the TABLES
	 * root that follows.
	 */
	private static final String RFC_EXPORT_OUTPUT_TAG = "OUTPUT";
	private static final String RFC_TABLE_OUTPUT_TAG = "TABLES";
	
	// Table records use generic name (i.e. <item>) since we never know what the actual underlying name will be
	private static final String RFC_TABLE_OUTPUT_RECORD_TAG = "item";
	
	// SAP dates come back as 8-digit YYYYMMDD
	private static final String DATE_FORMAT = "yyyyMMdd";
	/**
	 * Times are read and written as six digits, so 13:45:00 becomes 134500.
	 */
	private static final String TIME_FORMAT = "HHmmss";
	/**
	 * Both formatters are instance state used by setParamVal to parse input and by
	 * jcoFieldToElement to format output.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	private SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
	
	static {
		// Points the cat logger used throughout this class at this step's category.
		cat = LogFactory.getLog("com.obvelor.lisa.esb.sap.JCoRfcStep");
	}
	
	@Override
	public String getTypeName() {
		return ModuleESB.resources.get("com.obvelor.lisa.esb.sap.JCoRfcStep.name");
	}
	
	/**
	 * Holds the function name and its input XML; stays null until initialize finds the element or
	 * setRfcNameParams is called.
	 */
	private ParameterList rfcNameParams;
	
	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		super.initialize(test, node);
		
		// If the element is absent, rfcNameParams keeps its current value.
		Element e = XMLUtils.findChildElement(node, RFC_NAME_PARAMS_TAG);
		if (e!=null) rfcNameParams = new ParameterList(e);
	}
	
	/** write out the sub-element data */
	@Override
	public void writeSubXML(PrintWriter pw) {
		super.writeSubXML(pw);
		
		// The open and close tags are written even when the list is null, so an empty element is
		// saved in that case.
		XMLUtils.streamOpenTag(pw, RFC_NAME_PARAMS_TAG);
		if(rfcNameParams != null) {
			rfcNameParams.writeXML(pw, 4);
		}
		XMLUtils.streamCloseTag(pw, RFC_NAME_PARAMS_TAG);
	}
	
	/**
	 * Uses the configured function name as the step name, for example BAPI_X gives BAPI_X; a null
	 * list or an empty name falls back to getTypeName.
	 */
	public String generateName() {
		StringBuilder buf = new StringBuilder();
		ParameterList rfcNameParam = getRfcNameParams();
		if (rfcNameParam != null) {
			String rfcName = getRfcName(rfcNameParam);
			if (!StringUtils.isEmpty(rfcName)) {					
				buf.append (rfcName);
			}
		}
		
		if (buf.length() == 0) {
			buf.append(getTypeName());
		}
		
		return buf.toString();				
	}	
	
	public void execute(TestExec ts) throws TestRunException {
		// Fails before any destination is touched when the JCo classes cannot be found.
		if (!verifyClassesAvailable()) {
			String msg = ModuleESB.resources.get("sap.jco.base.jco.jars.missing");
			cat.error(msg);
			throw new TestRunException(msg, null);
		}
		
		try {			
			// The measured time covers conversion, opening the destination and the remote call,
			// and is reported in milliseconds.
			long start = System.currentTimeMillis();
			
			// Convert parameters stored in the older format
			ParameterList rfcNameParamsV2 = rfcNameParams;
			// A list without the RFC_Params_V2 marker is in the older layout; conversion builds a
			// new list and leaves the field unchanged, so it is repeated on every run.
			if (!rfcNameParams.containsKey("RFC_Params_V2")) {
				rfcNameParamsV2 = convertNameParamsToV2(rfcNameParams);
			}
			
			String jcoRfcOut = openExec(ts, rfcNameParamsV2);
			ts.setLastResponse(jcoRfcOut);
			long stop = System.currentTimeMillis();
						
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf((stop - start)));
			
			// The request event carries the V2 parameters wrapped in an rfcNameParams element.
			String request = "<" + RFC_NAME_PARAMS_TAG + ">" 
				+ rfcNameParamsV2.writeXMLString(0) + "</" + RFC_NAME_PARAMS_TAG + ">";
			ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), request);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), jcoRfcOut);
		} catch (Exception ioe) {
			String msg = LisaException.exceptionToString(getTypeName(), ModuleESB.resources.get("sap.jco.base.exe.fail"), getName(), ioe);
			raiseNodeFailedEvent(ts, getErrorNode(), getName(), msg, null);
			ts.setLastResponse(msg);
		}
	}
	
	/**
	 * Produces <?xml version="1.0"?><RFC_OUTPUT><OUTPUT>…</OUTPUT><TABLES>…</TABLES></RFC_OUTPUT>
	 * and wraps every exception in TestRunException. The destination and step context are closed
	 * on every path.
	 */
	public String openExec(TestExec ts, ParameterList rfcNameParams) throws Exception{
		String jcoRfcOut = "";
		AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
		RuntimeAsset<? extends JCoDestination> clone = null;
		JCoDestination destination = null;
        try {
        	// The destination reference asset is cloned and evaluated against ts before opening;
        	// the same clone must later be passed to closeAsset.
        	clone = (RuntimeAsset<? extends JCoDestination>)AssetUtils.cloneAndEvaluateAsset(context, ts, getDestRefAsset(), null);
        	destination = (JCoDestination)context.getAssetRuntime().openAsset(context, clone, null);        	
				
			// Target events report the host and destination key of the configured destination
			// asset.
			JCoDestinationAsset destAsset = getDestAsset();
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.host"), destAsset.getHost());
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, ModuleESB.resources.get("sap.jco.base.destination.key"), destAsset.getDestinationKeyName());
			
			// Send the function name instead of a request
			String rfcName = ts.parseInState(getRfcName(rfcNameParams));
			
			// The name has already passed through parseInState, so it is resolved from the test
			// state before being reported and looked up.
			ts.raiseEvent(TestEvent.EVENT_CALL, ModuleESB.resources.get("sap.jco.rfc.rfcname"), rfcName);
			
			// Load the function from the SAP repository
			JCoFunction function = destination.getRepository().getFunction(rfcName);
			// A function the repository cannot find throws here; the catch below rewraps it with
			// the generic failure message.
			if (function==null){
				String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.missing", rfcName);
				cat.error(msg);
				throw new TestRunException(msg, null);
			}
			
			// Set input parameters
			fillFuncParameters(ts, function, rfcNameParams);
			
			// Execute the RFC
			function.execute(destination);
			
			// Get responses from the export and table parameter lists
			JCoParameterList jcoRfcExportOut = function.getExportParameterList();
			// Either list may be null when the function has no such parameters, and a null list
			// adds no section. A function with only exports yields
			// <RFC_OUTPUT><OUTPUT>…</OUTPUT></RFC_OUTPUT>.
			JCoParameterList jcoRfcTableOut = function.getTableParameterList();
			StringBuffer sb= new StringBuffer();
			sb.append("<?xml version=\"1.0\"?>");
			sb.append("<RFC_OUTPUT>");
			if (jcoRfcExportOut!=null) {
				sb.append(jcoParamListToXML(RFC_EXPORT_OUTPUT_TAG, jcoRfcExportOut));
			}
			if (jcoRfcTableOut!=null) {
				sb.append(jcoParamListToXML(RFC_TABLE_OUTPUT_TAG, jcoRfcTableOut));		
			}
				
			sb.append("</RFC_OUTPUT>");
			jcoRfcOut = sb.toString();
		} catch (RuntimeException e) {
			String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.failed");
			cat.error(msg, e);
			throw new TestRunException(msg, e);
		}
		catch (Exception e) {
			String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.failed");
			cat.error(msg, e);
			throw new TestRunException(msg, e);
        } finally {
    		try {
    			// closeAsset runs only when opening succeeded; the inner finally closes the step
    			// context even if closeAsset throws.
    			if (destination!=null) context.getAssetRuntime().closeAsset(context, clone, destination, null);  
    		} finally {
    			DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
    		}
		}
		return jcoRfcOut;
	}
	
	/**
	 * Each field becomes an element named after the field. Its position i is passed along so that
	 * structures and tables can be fetched by index, which relies on index order matching iterator
	 * order.
	 */
	private String jcoParamListToXML(String rootTagName, JCoParameterList jcoParamList) {
		nu.xom.Element rootElement = new nu.xom.Element(rootTagName);
		
		int i = 0;
		Iterator<JCoField> iterFields = jcoParamList.iterator();
		while(iterFields.hasNext()) {
			JCoField field = iterFields.next();
			
			// Each field will have its name unknown to us, let's make it the actual tag name
			nu.xom.Element fieldElement = new nu.xom.Element(field.getName());
			rootElement.appendChild(fieldElement);
			jcoFieldToElement(jcoParamList, i, field, fieldElement);			
			i++;
		}		
		return rootElement.toXML();		
	}
	
	/**
	 * Chooses a conversion by JCo type code. Scalar codes become text, and a null value becomes
	 * empty text. Code 17 is read as a structure and code 99 as a table, and both nest child
	 * elements. An unhandled code is only logged, which leaves the element empty.
	 */
	private void jcoFieldToElement(JCoRecord record, int fieldIndex, JCoField field, nu.xom.Element fieldElement) {
		int fieldType = field.getType();
		Object fieldVal = field.getValue();
		switch (fieldType) {
			case 0:
				case 6:
				case 29: {
					fieldElement.appendChild((fieldVal!=null)?(String)fieldVal:"");
					break;
				}
			case 2:
			case 23:
			case 24: {
				fieldElement.appendChild((fieldVal!=null)?((BigDecimal)fieldVal).toString():"");
				break;
			}
			case 1: {
				// Dates are written in the yyyyMMdd pattern.
				fieldElement.appendChild((fieldVal!=null)?dateFormat.format((Date)fieldVal):"");
				break;
			}
			case 3: {
				fieldElement.appendChild((fieldVal!=null)?timeFormat.format((Date)fieldVal):"");
				break;
			}
			case 4: {
				// Bytes become uppercase hex, so bytes 0x0a and 0xff give 0AFF.
				fieldElement.appendChild((fieldVal!=null)?new String(Hex.encodeHex((byte[])fieldVal)).toUpperCase():"");						
				break;
			}
			case 30: {
				// TODO : This may not work properly for binary blob transmissions
				fieldElement.appendChild((fieldVal!=null)?new String((byte[])fieldVal):"");						
				break;
			}
			case 7: {
				fieldElement.appendChild((fieldVal!=null)?((Double)fieldVal).toString():"");
				break;
			}
			case 8:
			case 9:
			case 10: {
				fieldElement.appendChild((fieldVal!=null)?((Integer)fieldVal).toString():"");						
				break;
			}
			case 17: {
				// The structure is fetched by position from the enclosing record, and its fields
				// are written as child elements of this field's element.
				JCoRecord recordEmbedded = record.getStructure(fieldIndex);
				if (recordEmbedded != null) {
					addRecordElement(recordEmbedded, fieldElement);
				}
				break;
			}
			case 99: {
				// Each row becomes an <item> child. setRow moves the table's cursor so that
				// addRecordElement reads that row, and an empty table leaves the element without
				// children.
				JCoTable tableEmbedded = record.getTable(fieldIndex);
				if (tableEmbedded!=null && !tableEmbedded.isEmpty()) {				
					int numRows = tableEmbedded.getNumRows();
					for (int i = 0; i < numRows; i++) {
						nu.xom.Element tableElementEmbedded = new nu.xom.Element(RFC_TABLE_OUTPUT_RECORD_TAG);
						fieldElement.appendChild(tableElementEmbedded);
						
						tableEmbedded.setRow(i);
						addRecordElement(tableEmbedded, tableElementEmbedded);
						
					}
				}
				
				break;
			}
			default:
				cat.error("SAP RFC input parameter type not handled by Lisa: " + fieldType);
		}
	}
	
	/**
	 * Works together with jcoFieldToElement so that structures and tables nested to any depth are
	 * written recursively; the counter keeps positions aligned with iterator order.
	 */
	private void addRecordElement(JCoRecord recordEmbedded, nu.xom.Element fieldElement) {
		int fieldIndexEmbedded = 0;
		Iterator<JCoField> iterFields = recordEmbedded.iterator();
		while (iterFields.hasNext()) {
			JCoField fieldEmbedded = iterFields.next();
			nu.xom.Element fieldElementEmbedded = new nu.xom.Element(fieldEmbedded.getName());
			fieldElement.appendChild(fieldElementEmbedded);
			
			this.jcoFieldToElement(recordEmbedded, fieldIndexEmbedded, fieldEmbedded, fieldElementEmbedded);
			fieldIndexEmbedded++;
		}
	}
	
	/**
	 * Runs RFC_FUNCTION_SEARCH with the filter and returns the FUNCNAME values sorted. An empty
	 * list comes back when there is no destination reference, when the search function is missing,
	 * or when it has no table parameters.
	 */
	public ArrayList<String> getRfcNameList(TestExec ts, String rfcNameFilter) throws Exception {
		ArrayList <String> retRfcNameList = new ArrayList<String>();
		AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
		RuntimeAsset<? extends JCoDestination> clone = null;
		JCoDestination destination = null;
        try {
        	
        	// If the destination ref. is not specified (i.e. empty), return the empty list		
			if (getDestRefAsset()==null) return retRfcNameList;
			
        	clone = (RuntimeAsset<? extends JCoDestination>)AssetUtils.cloneAndEvaluateAsset(context, ts, getDestRefAsset(), null);
        	destination = (JCoDestination)context.getAssetRuntime().openAsset(context, clone, null);        	
				
			// Load the RFC_FUNCTION_SEARCH function from the SAP repository
			JCoFunction function = destination.getRepository().getFunction("RFC_FUNCTION_SEARCH");
			if (function!=null) {
				// Set the filter term, matching all functions when none is given
				JCoParameterList importParams = function.getImportParameterList();
				// A null or empty filter is replaced by * to match every function.
				if (StringUtils.isEmpty(rfcNameFilter)) rfcNameFilter = "*";
				
				importParams.setValue("FUNCNAME", rfcNameFilter);
				
				// Run the RFC_FUNCTION_SEARCH function
				function.execute(destination);
				
				JCoParameterList tableParams = function.getTableParameterList();
				if (tableParams != null) {
					JCoTable funcTable = tableParams.getTable("FUNCTIONS");
					int numRows = funcTable.getNumRows();
					// Each row is scanned field by field until FUNCNAME is found; a row without it
					// adds nothing.
					for (int i = 0; i < numRows; i++) {
						funcTable.setRow(i);
						
						// Find the FUNCNAME field of the current row and take its string value
						JCoRecordFieldIterator fieldIter = funcTable.getRecordFieldIterator();
						while (fieldIter.hasNextField()){
							JCoField field = fieldIter.nextField();
							if (field.getName().equals("FUNCNAME")) {
								String funcName = field.getString();
								retRfcNameList.add(funcName);
								break;
							}
						}
					}
					// Names are sorted in natural String order.
					Collections.sort(retRfcNameList);
				}
				
			}
        } catch (Exception e) {
			// Rethrown unchanged; the finally block still releases the destination and context.
			throw e;
        } finally {
    		try {
    			if (destination!=null) context.getAssetRuntime().closeAsset(context, clone, destination, null);  
    		} finally {
    			DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
    		}
		}		
		return retRfcNameList;
	}
	
	/**
	 * Returns the function's import and table parameter lists under RFC_Import_Params and
	 * RFC_Table_Params, the same keys fillFuncParameters looks up in the step parameters. A null
	 * list has no entry in the map.
	 */
	public HashMap <String, JCoParameterList> getFuncInputParams(TestExec ts, String rfcName) throws Exception {
		HashMap <String, JCoParameterList> retParameterMap = new HashMap <String, JCoParameterList>();
		AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).getStepContext(ts);
		RuntimeAsset<? extends JCoDestination> clone = null;
		JCoDestination destination = null;
        try {
        	
        	// If the destination ref. is not specified (i.e. empty), return nothing		
			if (getDestRefAsset()==null) return retParameterMap;
			
        	clone = (RuntimeAsset<? extends JCoDestination>)AssetUtils.cloneAndEvaluateAsset(context, ts, getDestRefAsset(), null);
        	destination = (JCoDestination)context.getAssetRuntime().openAsset(context, clone, null);        	
				
			// Load the function from the SAP repository
			JCoFunction function = destination.getRepository().getFunction(rfcName);
			if (function==null){
				String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.missing", rfcName);
				cat.error(msg);
				throw new TestRunException(msg, null);
			}
		
			// Get regular imported parameters (non-table type)
			JCoParameterList importParams = function.getImportParameterList();
			if (importParams != null) {
				retParameterMap.put("RFC_Import_Params", importParams);
			}
			
			// Get table imported parameters
			JCoParameterList tableParams = function.getTableParameterList();
			if (tableParams != null) {		
				// Add table parameters map to import parameter list map
				retParameterMap.put("RFC_Table_Params", tableParams);
			}
				
        } catch (Exception e) {
			throw e;
        } finally {
    		try {
    			if (destination!=null) context.getAssetRuntime().closeAsset(context, clone, destination, null);  
    		} finally {
    			DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts).closeStepContext(ts);
    		}
		}		
		return retParameterMap;
	}
	
	/**
	 * Returns null for a null list or when the key is absent.
	 */
	private static String getRfcName(ParameterList rfcNameParams){
		String rfcName = null;
		if (rfcNameParams != null){
			rfcName = rfcNameParams.get("LisaRfcName");
		}
		return rfcName;					
	}
	
	/**
	 * Turns an old flat list such as {LisaRfcName=F, A=1} into {RFC_Params_V2="", LisaRfcName=F,
	 * RFC_Import_Params="<RFC_Import_Params>…</RFC_Import_Params>"}. LisaRfcName is removed from a
	 * clone rather than from the argument.
	 */
	private ParameterList convertNameParamsToV2(ParameterList rfcNameParams) {
		ParameterList retParams = new ParameterList();
		ParameterList rfcParamsClone = (ParameterList)rfcNameParams.clone();
		
		String rfcName = getRfcName(rfcParamsClone);
		
		retParams.addParameter(new Parameter("RFC_Params_V2", ""));
		if (rfcName!=null) {
			retParams.addParameter(new Parameter("LisaRfcName", rfcName));
			rfcParamsClone.removeParameter("LisaRfcName");
		}
		
		nu.xom.Element importParamsRoot = new nu.xom.Element("RFC_Import_Params");
		
		// The remaining entries and the name go to the editor's V1 reader, whose returned element
		// is used as the import root.
		importParamsRoot = JCoRfcStepEditor.getRfcImportParamsFromParameterListV1(importParamsRoot, rfcName, rfcParamsClone);
		
		Document paramsDoc = new Document(importParamsRoot);			
		String paramsXml = paramsDoc.getRootElement().toXML();
		
		// The import XML is stored as a plain string value, the form fillFuncParametersByParamType
		// later reads back.
		retParams.addParameter(new Parameter("RFC_Import_Params", paramsXml));
		return retParams;
	}
	
	/**
	 * Does nothing if either argument is null; import parameters are filled before table
	 * parameters.
	 */
	private void fillFuncParameters(TestExec ts, JCoFunction function, ParameterList rfcNameParams) throws Exception{
		if (function != null && rfcNameParams != null) {
			String funcName = function.getName();
			
			// Get regular imported parameters (non-table type)
			JCoParameterList importParams = function.getImportParameterList();
			if (importParams != null) {
				fillFuncParametersByParamType (ts, funcName, importParams, rfcNameParams, "RFC_Import_Params");
			}
			
			// Get table imported parameters
			JCoParameterList tableParams = function.getTableParameterList();
			if (tableParams != null) {
				fillFuncParametersByParamType (ts, funcName, tableParams, rfcNameParams, "RFC_Table_Params");
			}
		}
	}
	
	private void fillFuncParametersByParamType (TestExec ts, String funcName, JCoParameterList pmObj, ParameterList rfcNameParams, String paramTypeName) throws Exception {
		// If the parameter is missing or its XML cannot be turned into an element, this list is
		// skipped and its fields keep their JCo defaults.
		Parameter params = rfcNameParams.getParameter(paramTypeName);
		if (params != null) {
			nu.xom.Element paramsElement = JCoRfcStepEditor.getParamsElementFromParameter(params);
			if (paramsElement != null) {				
				setRecordParams(ts, funcName, pmObj, paramsElement);
			}
		}		
	}
	
	/**
	 * Matches the XML child elements to record fields by name. A non-table field takes the first
	 * matching child, while a table field (code 99) takes every matching child, and each of those
	 * appends a row. fieldIndex follows iterator order.
	 */
	private void setRecordParams(TestExec ts, String funcName, JCoRecord recObj, nu.xom.Element paramsElement) throws TestRunException, SAXException, IOException {		
		int fieldIndex = 0;
		Iterator<JCoField> iterFields = recObj.iterator();
		while (iterFields.hasNext()) {	
			JCoField field = iterFields.next();
			
			String fieldName = field.getName();
			int fieldType = field.getType();
			if (fieldType!=99) {
				// Normal one occurrence fields
				nu.xom.Element paramField = paramsElement.getFirstChildElement(fieldName);
				if (paramField != null) {
					setParamVal(ts, funcName, recObj, fieldIndex, fieldName, fieldType, paramField);
				}
			} else {
				// Table fields
				nu.xom.Elements paramRecs = paramsElement.getChildElements(fieldName);
				// For example, three ITEMS children, one of which holds only empty leaves, append
				// two rows.
				int recSize = paramRecs.size(); 
				for (int i = 0; i < recSize; i++) {
					nu.xom.Element paramRec = paramRecs.get(i);
					// Ignore empty records
					if (!isEmptyRec(paramRec)) {
						setParamVal(ts, funcName, recObj, fieldIndex, fieldName, fieldType, paramRec);
					}
				}
			}
			fieldIndex++;
		}
	}
	
	/**
	 * Resolves scalar values through the test state and converts them by type code. Structure and
	 * table codes pass the element itself down to setRecordParams. Conversion errors become
	 * TestRunException naming the function, field and resolved value.
	 */
	private void setParamVal(TestExec ts, String funcName, JCoRecord recObj, int fieldIndex, String fieldName, int fieldType, nu.xom.Element paramField) throws TestRunException, SAXException, IOException {		
		String fieldVal = null;
		try {	
			if (fieldType != 17 && fieldType != 99) {
				fieldVal = paramField.getValue();
				fieldVal = ts.parseInState(fieldVal);
				// A value that is empty after resolution leaves the field untouched. Whitespace is
				// not empty and is passed on to conversion.
				if (StringUtils.isEmpty(fieldVal)) {
					return;
				}
			}				
			
			// Watch out for all kinds of non-string primitives !
			// Check the JCoField type to handle accordingly
			switch(fieldType) {
				case 0:
				case 6:
				case 29:
				{
					recObj.setValue(fieldIndex, fieldVal);
					break;
				}
				case 1: {
					// Expects yyyyMMdd; text that cannot be parsed raises ParseException, and the
					// message adds the expected pattern.
					recObj.setValue(fieldIndex, dateFormat.parse(fieldVal));								
					break;
				}
				case 3: {
					recObj.setValue(fieldIndex, timeFormat.parse(fieldVal));								
					break;
				}
				case 2: 
				case 23:
				case 24: {
					// Non-numeric text raises NumberFormatException, reported by the handler
					// below.
					recObj.setValue(fieldIndex, new BigDecimal(fieldVal));
					break;
				}
				case 7: {
					recObj.setValue(fieldIndex, Double.parseDouble(fieldVal));
					break;
				}
				case 4: {	
					// Hex text with an odd length or a non-hex digit raises DecoderException; 0AFF
					// yields two bytes.
					recObj.setValue(fieldIndex, Hex.decodeHex(fieldVal.toCharArray()));								
					break;
				}
				case 8:
				case 9:
				case 10: {
					// Text such as 12a raises NumberFormatException.
					recObj.setValue(fieldIndex, Integer.parseInt(fieldVal));								
					break;
				}
				case 30: {
					// TODO : This may not work properly for binary blob transmissions
					recObj.setValue(fieldIndex, fieldVal.getBytes());								
					break;
				}
				case 17: {
					JCoRecord objEmbedded = recObj.getStructure(fieldIndex);
					if (objEmbedded != null) {
						setRecordParams(ts, funcName, objEmbedded, paramField);
					}
					break;
				}
				case 99: {
					JCoTable tableEmbedded = recObj.getTable(fieldIndex);
					if (tableEmbedded != null) {
						// appendRow adds a row and makes it current, so the recursive call fills
						// that new row; this runs once per non-empty matching element.
						tableEmbedded.appendRow();
						setRecordParams(ts, funcName, tableEmbedded, paramField);
					}					
					break;
				}
				default:
					cat.error("SAP RFC input parameter type not handled by Lisa: " + fieldType);
			}			
		} catch (ParseException e) {
			String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.bad.param", funcName, fieldName, fieldVal);
			if (fieldType==1 || fieldType==3) {				
				String format = (fieldType==1)?DATE_FORMAT:TIME_FORMAT;
				msg += " " + ModuleESB.resources.get("sap.jco.rfc.jco.function.bad.param.format", format);
			}
			cat.error(msg);
			throw new TestRunException(msg, null);
		} catch (NumberFormatException e) {		
			String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.bad.param", funcName, fieldName, fieldVal);
			cat.error(msg);
			throw new TestRunException(msg, null);
		} catch (DecoderException e) {
			String msg = ModuleESB.resources.get("sap.jco.rfc.jco.function.bad.param", funcName, fieldName, fieldVal);
			if (fieldType==4) {				
				msg += " " + ModuleESB.resources.get("sap.jco.rfc.jco.function.bad.param.format.hex");
			}
			cat.error(msg);
			throw new TestRunException(msg, null);
		}		
	}
	
	/**
	 * A leaf is empty when its text is empty; an element with children is empty only if every
	 * child is empty, checked recursively. <R><A/><B></B></R> is empty, while <R><A>1</A></R> is
	 * not.
	 */
	private boolean isEmptyRec(nu.xom.Element paramRec) {
		boolean retVal = true;		
		Elements children = paramRec.getChildElements();
		int childCount = children.size(); 
		if (childCount != 0) {
			for (int i = 0; i < childCount; i++) {	
				if (!isEmptyRec(children.get(i))) {
					// Not all record elements are empty
					retVal = false;
					break;
				}				
			} 			
		} else {
			retVal = StringUtils.isEmpty(paramRec.getValue());	
		}
		return retVal;
	}
	
	public ParameterList getRfcNameParams() {
		return rfcNameParams;
	}

	public void setRfcNameParams(ParameterList rfcNameParams) {
		this.rfcNameParams = rfcNameParams;
	}
}
