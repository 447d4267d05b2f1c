package com.obvelor.lisa.esb.webmethods.idata;

import com.obvelor.lisa.esb.webmethods.iserver.ISArrayField;
import com.obvelor.lisa.esb.webmethods.iserver.ISField;
import com.obvelor.lisa.esb.webmethods.iserver.ISRecordField;
import com.obvelor.lisa.esb.webmethods.iserver.ISServiceNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IDataUtils
{
	protected static Log log = LogFactory.getLog(IDataUtils.class);
	
      /** the marker for anonymous '[n]' array elements **/
      public static final String ITEM_NAME_MARKER = "item[n]"; //$NON-NLS-1$
	
	
	public static final String INPUT_FIELDS = "INPUT";
	public static final String OUTPUT_FIELDS = "OUPUT";
	
	/**
	 * Transform an IData into a tree structure
	 * @param name the name of the pipeline
	 * @param idata the IData to transform
	 * @return the top node in the tree
	 */
    public static IDataTreeNode IData2Tree(String name, IData idata)
    {
	  // A null or empty pipeline name falls back to "top" so the root node always has a label.
	  if(StrUtil.isEmpty(name)) name = "top";
	  IDataTreeNode root = new IDataObjectTreeNode(name);
	  // A null IData yields an empty root node rather than null, so callers can always render the
	  // result.
	  if(idata == null) return root;

	  try
	  {
	    IDataCursor c = idata.getCursor();
		IDataTreeNode child = null;
		String key = null;
		Object value = null;
		while(c.next())
		{
		    key = c.getKey();
		    value = c.getValue();
		    if (value instanceof IData)
		    {
		        // Nested documents recurse and keep their own key as the node name.
		        child = IData2Tree(key, (IData)value);
			}
		    else if(value instanceof IData[])
		    {
		        child = new IDataArrayTreeNode(key);
		        IData[]ar = (IData[])value;
		        // Null entries in a document list are skipped, so the tree can have fewer children
		        // than the array has elements.
		        for(int i = 0; i < ar.length; i++)
		        	if(ar[i] != null)
		        		child.add(IData2Tree(ITEM_NAME_MARKER, ar[i]));
		    }
		    else if(value != null && value.getClass().isArray()) {
		    	// the last argument is the element type code of the array
		    	if(value instanceof String[]) {
				    child = new IDataArrayValueTreeNode(key, value, 1);
		    	}
			    else if(value instanceof Integer[]) {
				    child = new IDataArrayValueTreeNode(key, value, 2);
		    	}
			    else if(value instanceof Short[]) {
				    child = new IDataArrayValueTreeNode(key, value, 3);
		    	}
			    else if(value instanceof Long[]) {
				    child = new IDataArrayValueTreeNode(key, value, 4);
		    	}			            
			    else if(value instanceof Double[]) {
				    child = new IDataArrayValueTreeNode(key, value, 5);
		    	}			             
			    else if(value instanceof Float[]) {
				    child = new IDataArrayValueTreeNode(key, value, 6);
		    	}
			    else if(value instanceof Byte[]) {
				    child = new IDataArrayValueTreeNode(key, value, 8);
		    	}			    			    			    		
			    else {
				    // Any other array type, including primitive arrays and String[][], gets the
				    // generic code 7.
				    child = new IDataArrayValueTreeNode(key, value, 7);
		        }
		    }
		    else {
		    	child = new IDataValueTreeNode(key, value);
		    }
		    root.add(child);
		}
		// The cursor is only destroyed when the walk completes; after an exception the partial
		// tree is still returned.
		c.destroy();
	   }
	   catch (Throwable t) {
		  // Errors are logged and swallowed, so a failure shows up as a truncated tree, not an
		  // exception.
		  log.error("Failed to render the Pipeline. ", t );
	   }
	   return root;
	}
    
    /**
     * get an IData based on a tree structure
     * @param root the tree node to start the conversion
     * @return the IData generated based on the tree structure 
     */
    public static IData tree2IData(IDataTreeNode root) {
        // Null in gives null out, unlike IData2Tree which never returns null.
        if(root == null) return null;
        IData idata = IDataFactory.create();
        try
        {
            IDataTreeNode child = null;
            IDataCursor c = idata.getCursor();
            String key = null;
            Object value = null;
            Enumeration nodes = root.children();
            while(nodes.hasMoreElements())
            {
                child = (IDataTreeNode)nodes.nextElement();
                // Column 0 of every node holds the key and column 1 the value, the layout
                // IDataValueTreeNode sets up.
                key = (String)child.getValueAt(0);
                value = child.getValueAt(1);
                if(child instanceof IDataObjectTreeNode) {
                	// Object nodes become nested IData; their column 1 value is ignored.
                	c.insertAfter(key, tree2IData(child));
                	continue;
                }
                else if(child instanceof IDataArrayTreeNode) {
                    Enumeration e = child.children();
                    // The array is sized from the child count, so every child of an array node
                    // becomes one element and no element is left null.
                    IData[] arin = new IData[child.getChildCount()];
                    int i = 0;
                    IDataTreeNode arc = null;
                    while(e.hasMoreElements()) {
                        arc = (IDataTreeNode)e.nextElement();
                        arin[i] = tree2IData(arc);
                        i++;
                    }
                    c.insertAfter(key, arin);
                    continue;
                }
                // Plain value and value-array nodes are inserted with their stored object as is.
                c.insertAfter(key, value);
            }
            c.destroy();
        }
        catch (Throwable t) {
            log.error("Failed to render the Pipeline. ", t );
        }
        return idata;
    }
	
    /**
     * Verify an IData object for references of style '{{ Some IN STATE VALUE }}' in String objects
     * if there is, look up the value in the state and replace the ref in the IData
     * @param pipe the IData to verify
     * @param ts the TestExec object where to get the values from the state
     * @return the IData with the values replaced where applied
     * @throws Exception
     */
    public static IData preparePipeline2Invoke(IData pipe, TestExec ts) throws Exception {
        // Builds a new IData instead of changing the input, so the original pipeline keeps its
        // references.
        if(pipe == null) return null;
        IData out = IDataFactory.create();
        IDataCursor outCurser = out.getCursor();
	  try
	  {
	    IDataCursor c = pipe.getCursor();
		String key = null;
		Object value = null;
		Object data = null;
		while(c.next())
			{
		    key = c.getKey();
		    value = c.getValue();
		    if (value instanceof IData)
		    {
		        data = preparePipeline2Invoke((IData)value, ts);
			}
		    else if(value instanceof IData[])
		    {
		        IData[]ar = (IData[])value;
		        IData[]arin = new IData[ar.length];
		        for(int i = 0; i < ar.length; i++)
		        {
		        	// Null list entries stay null because the recursive call returns null for
		        	// them.
		        	arin[i] = preparePipeline2Invoke(ar[i], ts);
		        }
		        data = arin;
		    }
		    else if (value instanceof String)
		    {
		    	String lu = (String)value;
		    	// A whole-string reference like "{{name}}" is replaced by the raw state value; for
		    	// "{{x}}" the key looked up is "x".
		    	if(lu.startsWith("{{") && ((String)value).endsWith("}}")) {
                      data = ts.getStateValue(lu.substring(2, lu.length() - 2));
		    		
                      // Simple scalar values are turned into strings; other objects, and null, are
                      // inserted unchanged.
                      if(data != null)
                    	  if(data instanceof String 
                    			  || data instanceof Integer 
                    			  || data instanceof Double
                    			  || data instanceof Float 
                    			  || data instanceof Short) data = data.toString();
		    	}
		    	else {
                      // Strings that are not a single reference go through parseInState, which may
                      // expand references embedded in text.
                      data = ts.parseInState(lu);
		    	}   
			}
		    else {
		    	// Everything else, including arrays and null, is handled by processState2Props.
		    	data = processState2Props(value, ts);	    	
		    }
		    outCurser.insertAfter(key, data);
		}
		c.destroy();
		outCurser.destroy();
	   }
	   catch (Exception t) {
		  log.error("Failed to prepare the Pipeline. ", t );
		  // The exception is logged and rethrown, so callers never get a half-built pipeline.
		  throw t;
	   }
        return out;
    }
    
    private static Object processState2Props(Object value, TestExec ts) {
        Object out = value;
            // Boxed numeric arrays hold no references and are returned as the same object.
            if(value instanceof Short[]
                 || value instanceof Integer[]
                 || value instanceof Long[]
                 || value instanceof Double[]
                 || value instanceof Float[]
                 || value instanceof Byte[]
               ) return out;
            if(value instanceof String) {
                String s = (String)value;
                // Empty strings are returned unchanged and never looked up in state.
                if(!StrUtil.isEmpty(s)) {
                    if(((String)value).startsWith("{{") && ((String)value).endsWith("}}")) {
                          out = ts.getStateValue(s.substring(2, s.length() - 2));
                    }
                    else {
                        out = ts.parseInState(s);
                    }
                }
            }
            else if(value instanceof String[][]) {
                // Each row is sized to its own length below.
                out = new String[((String[][])value).length][];
                int i = 0;
                for(Object o : ((String[][])value)) {
                    int ri = 0;
                    if(o != null) ((Object[][])out)[i] = new String[((String[])o).length];
                    for(Object rowo : ((String[])o)) {
                        ((Object[][])out)[i][ri] = asString(processState2Props(rowo, ts));
                        ri++;
                    }
                    i++;
                }
            }
            else if(value instanceof String[]) {
                out = new String[((Object[])value).length];
                int i = 0;
                for(Object o : ((Object[])value)) {
                    ((Object[])out)[i] = asString(processState2Props(o, ts));
                    i++;
                }
             }
        // Values of any other type are returned unchanged.
        return out;
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString();
    }
    
    /**
     * get the XML representation of an IData object
     * @param idata the IData object to convert
     * @return the XML string 
     * @throws Exception
     */
	public static String getXMLFromIData(IData idata) throws Exception
	{
	  ByteArrayOutputStream bs = null;
	  try
	  {
          // The buffer grows as needed; 63 is only the starting capacity.
          bs = new ByteArrayOutputStream(63);
		  saveIData2Stream(bs, idata);
	    }
	   catch (Exception e) {
		  log.error("Failed to format XML. ", e );
		  throw e;
	   }
	  finally {
       if(bs != null) bs.close();
	  }
	  // On an encoding failure the error is logged and rethrown.
	  if(bs != null) return bs.toString();
	  else return null;
	}
	

	/**
	 * Get an IData from an XML string
	 * this is the document specified with the standard IDataXMLCoder
	 * @param xml the xml (string) to use to convert to an IData
	 * @return the IData object 
	 * @throws Exception
	 */
	public static IData getIDataFromXML(String xml) throws Exception
	{
	  ByteArrayInputStream bis = null;
	  IData idata = null;
	  try
	  {
	     // Uses the platform default charset to turn the XML into bytes.
	     bis =new ByteArrayInputStream(xml.getBytes());
		 idata = loadIDataFromStream(bis);
	   }
	   catch (Exception e) {
		  log.error("Failed to format XML. ", e );
	   }
	  finally {
       if(bis != null) bis.close();
	  }

	  // Returns null if decoding failed, since the exception is logged and not rethrown.
	  return idata;
	}	

	/**
	 * Load an IData from an XML File
	 * @param fileURI the absolute uri of the file (on the local machine) to load the IData from
	 * @return the IData 
	 * @throws Exception
	 */
	public static IData loadIDataFromFile(String fileURI) throws Exception
	{
	    // The file stream is handed to the coder and closed here afterwards.
	    FileInputStream fis = new FileInputStream(fileURI);
	    try {
	        IData pipeline = new IDataXMLCoder().decode(fis);
	        return pipeline;
	    }
	    finally {
	        fis.close();
	    }
	}
	
	/**
	 * Load an IData from the IData standard XML document
	 * @param stream the input stream to read the XML document from
	 * @return the IData 
	 * @throws Exception
	 */
	public static IData loadIDataFromStream(InputStream stream) throws Exception
	{
	    IData pipeline = new IDataXMLCoder().decode(stream);
	    return pipeline;
	}
	
	/**
	 * Save an IData object as a standard XML IData document
	 * @param fileURI the location of the file to write the XML to
	 * @param idata the IData object to save
	 * @throws Exception
	 */
	public static void saveIData2File(String fileURI, IData idata) throws Exception
	{
		// The output stream is closed here after encoding.
		FileOutputStream fos = new FileOutputStream(fileURI);
		try {
			new IDataXMLCoder().encode(fos, idata);
		}
		finally {
			fos.close();
		}
	}

	/**
	 * Save the IData XML document to an output stream
	 * @param stream the output stream to write to
	 * @param idata the IData object to seialize
	 * @throws Exception
	 */
	public static void saveIData2Stream(OutputStream stream, IData idata) throws Exception
	{
	    new IDataXMLCoder().encode(stream, idata);
	}

    /**
     * Create an IData structure based on a local representation of the fields in an IO pipeline of a service
     * @param currentSelectedServiceFields a hash map where the INPUT_FIELDS key holds a list of ISField
     * objects specifying the fields in the input pipeline of a service
     * @param currIData the IData to add the missing input fields to; a new one is created if null
     * @return the IData with the missing input fields added
     */
	public static IData mergeFields2IData(HashMap currentSelectedServiceFields, IData currIData) {
        // Returns currIData unchanged, possibly null, when there is no field map.
        if(currentSelectedServiceFields == null || currentSelectedServiceFields.size() == 0) return currIData;
        // get input fields and create a pipeline out of it
        ArrayList inFields = (ArrayList)currentSelectedServiceFields.get(IDataUtils.INPUT_FIELDS);
        if(inFields != null && inFields.size() > 0){
            // A new IData is created only when there are input fields to add.
            if(currIData == null) currIData = IDataFactory.create();
            //add in any missing fields
            IDataCursor c = currIData.getCursor();
            ISField f = null;
            Object o = null;
            for(Iterator i = inFields.iterator(); i.hasNext(); ) {
                f = (ISField)i.next();
                o = IDataUtil.get(c, f.getName());
                // Fields already present with a non-null value are kept; only missing or null ones
                // are filled in.
                if(o != null) continue;
                else if(f instanceof ISRecordField) {
                    addRecordField((ISRecordField)f, c);
                }
                else if(f instanceof ISArrayField)    {
                    IDataUtil.put(c, f.getName(), createTypedArrayFromFieldType(f));
                }                
                else {
                    // Scalar fields are added with a null value as a placeholder.
                    IDataUtil.put(c, f.getName(), null);
                }
            }
            c.destroy();
        }
        return currIData;
	}
	
	private static void addRecordField(ISRecordField rf, IDataCursor parent) {
        // Tracks the records being expanded by identity so that a record containing itself is not
        // expanded forever.
        addRecordField(rf, parent, new IdentityHashMap<ISRecordField,ISRecordField>());
	}
	
	private static void addRecordField(ISRecordField rf, IDataCursor parent, IdentityHashMap<ISRecordField,ISRecordField> fieldStack) {
        ArrayList list = rf.getFields();
        IData f = IDataFactory.create();
        if(list.size() > 0){
            IDataCursor c = f.getCursor();
            ISField isf = null;
            for(Iterator i = list.iterator(); i.hasNext(); ) {
                isf = (ISField)i.next();
                if(isf instanceof ISRecordField) {
                	ISRecordField field = (ISRecordField)isf;
                	
                	// A record already on the current path is skipped with a warning instead of
                	// recursing.
                	if(fieldStack.containsKey(field)) {
                		log.warn("Unable to add recursive field: " + isf.getName());
                	} else {
                		fieldStack.put(field, field);
                		try {
                			addRecordField(field, c, fieldStack);
                		} finally {
                			// Removed in finally so the same record can still appear again in
                			// sibling branches.
                			fieldStack.remove(field);
                		}
                	}
                }
                else if(isf instanceof ISArrayField)    {
                    IDataUtil.put(c, isf.getName(), createTypedArrayFromFieldType(isf));
                }
                else {
                    IDataUtil.put(c, isf.getName(), null);
                }
            }
            c.destroy();
        }
        // A record with dimension above zero is wrapped as a one-element document list holding the
        // template.
        if(rf.getDim() > 0) {
            //create another IData and add f
            IData[] idarr = new IData[1];
            idarr[0] = f;
            IDataUtil.put(parent, rf.getName(), idarr);
        }
        else {
            IDataUtil.put(parent, rf.getName(), f);
        }
	}
	
    private static Object[] createTypedArrayFromFieldType(ISField f){
        // Always builds zero-length arrays; only the element type depends on the field type.
        int size = 0;
        // Type names are matched ignoring case; unknown types fall back to Object[].
        if(f.getType().equalsIgnoreCase("String")) {
            return new String[size];
        }
        else if(f.getType().equalsIgnoreCase("Integer")) {
            return new Integer[size];
        }
        else if(f.getType().equalsIgnoreCase("Short")) {
            return new Short[size];
        }
        else if(f.getType().equalsIgnoreCase("Long")) {
            return new Long[size];
        }
        else if(f.getType().equalsIgnoreCase("Double")) {
            return new Double[size];
        }
        else if(f.getType().equalsIgnoreCase("Float")) {
            return new Float[size];
        }
        //return empty - size array
        return new Object[size];
    }
	
	  /**
	   * Checks whether the Integration Server classes can be loaded
	   * through the environment's class loader.
	   */
	  public static boolean verifyClassesAvailable() {
		  try {
			  // Both classes must load through the environment class loader, not this class's own
			  // loader.
			  Class.forName("com.wm.data.IData",true, Environment.getClassLoader());
			  Class.forName("com.wm.app.b2b.client.Context", true, Environment.getClassLoader());
			  return true;
		  }
		  catch(Exception e) {
			  log.error("Integration Server classes are needed: ", e);
		  }
		  return false;
	  }
	  
	  /**
	   * Static function to take a ISServiceNode and create a map of IN, OUT fields.
	   * 
	   * @param serviceNode the service whose fields are mapped
	   * @return a map of the input and output field lists
	   */
	  public static HashMap getServiceFieldsMap(ISServiceNode serviceNode) {
			// Keys are present only for non-null lists, so callers must handle a missing INPUT or
			// OUTPUT entry.
			HashMap out = new HashMap();
			ArrayList l = serviceNode.getInFields();
			if(l != null) { out.put(INPUT_FIELDS, l);}
			l = serviceNode.getOutFields();
			if(l != null) {out.put(OUTPUT_FIELDS, l);}
			return out;			
	  }	
}
