/*
 * Reads a remote server's namespace through a client Context and turns the replies into a Swing
 * tree of package, interface and service nodes. buildPackageList hangs one ISPackageNode per
 * package under a given root. addChildren fetches the nodes of a package or interface, recurses
 * into each interface, and builds service nodes whose input and output signatures become field
 * objects through addFields. A record reference in a signature is resolved with a further getNode
 * call, and a name-keyed map of the references being expanded stops a reference that points back
 * at itself from recursing forever. Each reply array is sorted by its name key before nodes are
 * added, so children appear in name order.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ISCommunicationUtils {

	/**
	 * Used only by getServicePipeline, to warn when no matching service is found.
	 */
	protected static Log log	= LogFactory.getLog("com.obvelor.lisa.esb.webmethods.iserver.ISCommunicationUtils");
      
    /**
     * Every invoke in this class passes this folder together with one of the SERVICE_ names below
     * as the service to call.
     */
    @NonNls
    public static final String WM_PRIVATE_NS_PKG   = "wm.server.ns";
  
    @NonNls
    public static final String SERVICE_GET_PACKAGES   = "getPackages";
    @NonNls
    public static final String SERVICE_GET_NODE      = "getNode";
    @NonNls
    public static final String SERVICE_GET_NODES     = "getNodes";
    /**
     * Input keys for getNodes (package, interface) and getNode (name); filter is not sent by this
     * class.
     */
    @NonNls
    public static final String SERVICE_PARAM_PACKAGE  = "package";
    @NonNls
    public static final String SERVICE_PARAM_INTERFACE = "interface";
    @NonNls
    public static final String SERVICE_PARAM_FILTER   = "filter";
    @NonNls 
    public static final String SERVICE_PARAM_NODE_NAME  = "name";
    @NonNls
    public static final String SERVICE_TYPE_FLOW      = "flow";
    @NonNls
    public static final String SERVICE_TYPE_JAVA     = "java";
    
    /**
     * Keys read from the getNodes and getNode replies; the node_type value decides which branch
     * addChildren takes for each node.
     */
    public static final String NODE_LIST_KEY      = "nodes";
    public static final String NODE_NODE_KEY       = "node";
    public static final String NODE_RECREF_KEY    = "rec_ref";
    public static final String NODE_TYPE_KEY       = "node_type";
    public static final String NODE_NAME_KEY           = "node_nsName";
    public static final String NODE_SVCTYPE_KEY        = "svc_type";
    /**
     * Values of node_type that addChildren acts on; a node with any other type is dropped from the
     * tree.
     */
    @NonNls
    public static final String NODE_TYPE_SERVICE    = "service";
    @NonNls
    public static final String NODE_TYPE_INTERFACE    = "interface";
    
    /**
     * A service record holds svc_sig, which holds sig_in and sig_out, and each of these holds a
     * rec_fields array of field records read with the keys below.
     */
    public static final String NODE_SVCSIG_KEY                = "svc_sig";
    public static final String NODE_SVCSIG_IN_KEY             = "sig_in";
    public static final String NODE_SVCSIG_OUT_KEY            = "sig_out";
    public static final String NODE_SVCSIG_REC_FIELDS_KEY     = "rec_fields";
    public static final String NODE_SVCSIG_REC_FIELD_COMMENT_KEY = "node_comment";
    public static final String NODE_SVCSIG_REC_FIELD_NAME_KEY  = "field_name";
    public static final String NODE_SVCSIG_REC_FIELD_TYPE_KEY  = "field_type";
    public static final String NODE_SVCSIG_REC_FIELD_DIM_KEY   = "field_dim";
    public static final String NODE_SVCSIG_REC_FIELD_NILLABLE_KEY = "nillable";
    /**
     * Values of field_type that addFields treats as nested records; any other type becomes a
     * simple or array field.
     */
    @NonNls
    public static final String NODE_SVCSIG_REC_FIELD_TYPE_RECORD = "record";
    @NonNls
    public static final String NODE_SVCSIG_REC_FIELD_TYPE_RECREF = "recref";
    
    /**
     * Keys of the getPackages reply: an array of package records, each with a name and a type.
     */
    public static final String PACKAGE_LIST_KEY          = "packages";
    public static final String PACKAGE_NAME_KEY          = "pkg_name";
    public static final String PACKAGE_TYPE_KEY          = "pkg_type";
    
    @NonNls
    public static final String STRING_TYPE         = "String";
    @NonNls
    public static final String INTEGER_TYPE       = "Integer";
    @NonNls
    public static final String SHORT_TYPE         = "Short";
    @NonNls
    public static final String LONG_TYPE          = "Long";
    @NonNls
    public static final String DOUBLE_TYPE        = "Double";
    @NonNls
    public static final String BOOLEAN_TYPE       = "Boolean";
    @NonNls
    public static final String FLOAT_TYPE         = "Float";
    @NonNls
    public static final String OBJECT_TYPE        = "Object";
    
    /**
    * Returns the package list in a TreeNode
    *
    * @param root DefaultMutableTreeNode (root node)
    * @param ctx Context
    * @return DefaultMutableTreeNode
    * @throws Exception
    */ 
    public static DefaultMutableTreeNode buildPackageList(DefaultMutableTreeNode root, Context ctx) throws Exception {
       
        // getPackages returns null only for a null context, so in that case the root comes back
        // unchanged; an unconnected context throws instead.
        IData pList = getPackages(ctx);
       
        if (pList == null)  return root;
       
        IDataCursor c = pList.getCursor();
        IData[] pkgs  = (IData[])IDataUtil.get(c, PACKAGE_LIST_KEY);
        // Sorting by package name makes the root's children come out in name order.
        pkgs = IDataUtil.sortIDataArrayByKey(pkgs, ISCommunicationUtils.PACKAGE_NAME_KEY, 0, null, false);
        c.destroy();
        c = null;
        
        IData pkg     = null;
        String name   = null;
        String type   = null;
        ISPackageNode isp = null;

        if (pkgs != null &&  pkgs.length > 0) {
            for (int i = 0; i < pkgs.length; i++) {
                pkg  = pkgs[i];
                // Each package gets its own cursor, which is destroyed at the end of the same
                // iteration.
                c    = pkg.getCursor();
                name = (String)IDataUtil.get(c, PACKAGE_NAME_KEY);
                type = (String)IDataUtil.get(c, PACKAGE_TYPE_KEY);
                isp = new ISPackageNode(name, type);
                root.add(isp);
                c.destroy();
                c = null;
            }
        }
        // return the root node
        return root;
    }
    
   /**
    * Fetches the nodes under packageName and interfaceName and attaches them to parent. Interfaces
    * become ISInterfaceNode subtrees, filled by a recursive call, and services become
    * ISServiceNode leaves carrying their signature fields. This costs one server call per
    * interface, and the depth of recursion follows how deeply interfaces are nested on the server.
    * A null context adds nothing.
    */
   public static void addChildren(ISNode parent, String packageName, String interfaceName, Context ctx) throws Exception {
       IData nList = getNodes(packageName, interfaceName, ctx);
       if (nList == null) return;
       
            IDataCursor c = nList.getCursor();
            IData[] nodes    = (IData[])IDataUtil.get(c, NODE_LIST_KEY);
            nodes = IDataUtil.sortIDataArrayByKey(nodes, ISCommunicationUtils.NODE_NAME_KEY, 0, null, false);
            c.destroy();
            c = null;
            
            IData node     = null;
            String name    = null;
            String type    = null;
            ISNode isn     = null;
                
            if (nodes != null && nodes.length > 0) {
                for (int i = 0; i < nodes.length; i++) {
                    node     = nodes[i];
                    c        = node.getCursor();
                    name     = (String)IDataUtil.get(c, NODE_NAME_KEY);
                    type     = (String)IDataUtil.get(c, NODE_TYPE_KEY);
                    if (type.equals(NODE_TYPE_INTERFACE)) {
                        isn = new ISInterfaceNode(name, type);
                        // The subtree is filled before it is attached to parent; the recursive
                        // call keeps packageName and passes the interface's own full name as the
                        // new interface to list.
                        addChildren(isn, packageName, name, ctx);                       
                        parent.add(isn);
                    } else if (type.equals(NODE_TYPE_SERVICE)) {
                        // The service is built from the same cursor, which stays open until
                        // addServiceChild returns and is destroyed just below.
                        addServiceChild(parent, c, ctx);
                    } 
                    c.destroy();
                    c = null;
                }
            }    
   }
   
   /**
    * Builds a service node from the current record's name, node_type and svc_type. When the record
    * has a signature, the node's inputs are filled from sig_in and its outputs from sig_out, and
    * either part may be absent. A null cursor or parent adds nothing. The caller owns cursor c;
    * only the signature cursor is destroyed here.
    */
   private static void addServiceChild(ISNode parent, IDataCursor c, Context ctx) throws Exception{
       if (c == null || parent == null) return;
       String name    = (String)IDataUtil.get(c, NODE_NAME_KEY);
       String type    = (String)IDataUtil.get(c, NODE_TYPE_KEY);
       String sType    = (String)IDataUtil.get(c, NODE_SVCTYPE_KEY);
       ISServiceNode service = new ISServiceNode(name, type, sType);
       
       IData svc_sig = (IData)IDataUtil.get(c, NODE_SVCSIG_KEY);
       if (svc_sig != null)  {
           IDataCursor inc = svc_sig.getCursor();
           IData sig_in = (IData)IDataUtil.get(inc, NODE_SVCSIG_IN_KEY);
           if (sig_in != null) addFields(service, sig_in, true, ctx);
           IData sig_out = (IData)IDataUtil.get(inc, NODE_SVCSIG_OUT_KEY);
           if (sig_out != null) addFields(service, sig_out, false, ctx);
           inc.destroy();
       }
       parent.add(service);
   }
   
    /**
     * @param service holder that will receive the fields specified on the idata signature sig
     * @param sig signature from IS
     * @param input true if the fields are from the input of the service otherwise it's the output of the service
     */
    private static void addFields(HoldsFields service, IData sig, boolean input, Context ctx) throws Exception{             
        // The map holds only the record references on the current expansion path, so each
        // signature starts from an empty map.
        addFields(service, sig, input, ctx, new HashMap<String, ISField>());    
    }
    
    /**
     * Reads sig's rec_fields array, sorted by field name, and turns each entry into a field added
     * to service as an input or an output, depending on the input flag. An inline record recurses
     * into its own entry. A record reference fetches the referenced node by name and recurses into
     * it. Nested calls always pass true, because ISRecordField keeps only input fields.
     */
    private static void addFields(HoldsFields service, IData sig, boolean input, Context ctx, Map<String, ISField> fieldStack) throws Exception {
        
        if (service == null || sig == null) return;
        
        IDataCursor c = sig.getCursor();
        IData field  = null;
        IData[] fields = (IData[])IDataUtil.get(c, NODE_SVCSIG_REC_FIELDS_KEY);
        fields = IDataUtil.sortIDataArrayByKey(fields, ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_NAME_KEY, 0, null, false);
        c.destroy();
        String name = null;
        String fieldType = null;
        String nodeType   = null;
        String fieldDim    = null;
        // fDim is declared outside the loop and is reset for each field. A field with no
        // dimension, or one that fails to parse, gets 0 and becomes a scalar field.
        int fDim = 0;
        String nill = null;
        ISField f = null;
        //loop through the fields of the signature
        if (fields != null && fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                field     = fields[i];
                c         = field.getCursor();
                /*
                 * Each field has
                 *    String key  = "field_name"
                 *    String key  = "field_type"
                 *    String key  = "field_dim"
                 *    String key  = "nillable"
                 *    
                 *    The following field may point to a record definition
                 *    String key of field that may contain the record def = "rec_ref"
                 * 
                 **/
                name        = (String)IDataUtil.get(c, ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_NAME_KEY);   
                fieldType   = (String)IDataUtil.get(c, ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_TYPE_KEY);
                fieldDim    = (String)IDataUtil.get(c, ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_DIM_KEY);
                fDim        = 0;
                
                try {
                    if (fieldDim != null) fDim = Integer.parseInt(fieldDim);
                    
                } catch (Exception ipe) {
                    //does nothing 
                }
                
                nodeType    = (String)IDataUtil.get(c, NODE_TYPE_KEY);
                nill        = (String)IDataUtil.get(c, ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_NILLABLE_KEY );
                
                //if it is a record
                if (fieldType.equals(ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_TYPE_RECORD)) {
                    f = new ISRecordField(name, fieldType, nill, fDim);
                    // An inline record's subfields live inside the same field entry, so the entry
                    // itself is passed on as the next signature; with field_dim "1" the record
                    // field gets dim 1.
                    addFields((ISRecordField)f, field, true, ctx,fieldStack);
                } else if (fieldType.equals(ISCommunicationUtils.NODE_SVCSIG_REC_FIELD_TYPE_RECREF)) { //if it is a record refference
                    String recRef = (String)IDataUtil.get(c, ISCommunicationUtils.NODE_RECREF_KEY);
                    // A reference already on the current path, such as a document whose field
                    // refers back to the same document, reuses the field object created higher up,
                    // so the structure refers back to itself rather than recursing without end.
                    if (fieldStack.containsKey(recRef)){
                        f = fieldStack.get(recRef);
                    }else{
                        // A reference field is built with dim 0, whatever field_dim says, and
                        // docRef keeps the referenced name.
                        f = new ISRecordField(name, fieldType, nill);
                        f.setDocRef(recRef);
                        // The referenced definition sits under the node key of the getNode reply,
                        // and its rec_fields become this field's subfields. If getNode returns
                        // null, which happens only for a null context, the field stays empty and
                        // is never put in the map. Reassigning field does not affect the loop,
                        // which already holds this entry's cursor.
                        field = ISCommunicationUtils.getNode(recRef,ctx);
                        if (field != null){
                            IDataCursor rc = field.getCursor();
                            field = (IData)IDataUtil.get(rc,ISCommunicationUtils.NODE_NODE_KEY);
                            rc.destroy();
                            // The entry is added before recursing and removed in finally, so it
                            // lives only while this reference is being expanded. Two sibling
                            // fields that refer to the same document are each fetched and expanded
                            // on their own, and an exception deeper down leaves no stale entry
                            // behind.
                            fieldStack.put(recRef, f);
                            try{
                                addFields((ISRecordField)f,field , true, ctx,fieldStack);  
                            }finally{
                                fieldStack.remove(recRef);
                            }
                        }
                    }
                } else {                             //if it is simple or array
                    // For example, field_type "String" with field_dim "1" gives an ISArrayField of
                    // dim 1, while dim "0", a missing dim or an unparsable dim gives a plain
                    // ISField.
                    if (fDim > 0) {
                        f = new ISArrayField(name, fieldType, nill, fDim);
                    } else {
                        f = new ISField(name, fieldType, nill);
                    }
                }        

                // Inside nested records input is always true, since ISRecordField.addOutField
                // discards whatever it is given.
                if (input) {
                    service.addInField(f);
                } else {
                    service.addOutField(f);
                }
                
                c.destroy();
                c = null;
            }
    	}
    }
    
    /**
     * A null context returns null so that callers stop quietly. A context that is not connected
     * raises InvalidRequestException with a message from the module resources. Otherwise
     * getPackages is invoked with empty input.
     */
    public static IData getPackages(Context ctx) throws Exception{
        if (ctx == null) return null;
       
        if (!ctx.isConnected()) 
            throw new InvalidRequestException(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISCommunicationUtils.str.13", new String[0]));
        return ctx.invoke(WM_PRIVATE_NS_PKG, SERVICE_GET_PACKAGES, IDataFactory.create());
		 
	}
	
    /**
     * The package value is sent as given. The interface key is always present, holding an empty
     * string whenever StrUtil.isEmpty reports interfaceName as empty. The null and connection
     * checks match getPackages.
     */
    public static IData getNodes(String packageName, String interfaceName, Context ctx) throws Exception{
    	if (ctx == null) return null; 
    	if (!ctx.isConnected()) 
            throw new InvalidRequestException(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISCommunicationUtils.str.13", new String[0]));
    	IData in = IDataFactory.create();
    	IDataCursor c = in.getCursor();
    	c.insertAfter(SERVICE_PARAM_PACKAGE, packageName);
    	if (!StrUtil.isEmpty(interfaceName)){
    		c.insertAfter(SERVICE_PARAM_INTERFACE, interfaceName);
    	} else {
    		c.insertAfter(SERVICE_PARAM_INTERFACE, "");
    	}
    	
    	// Destroying the cursor leaves the inserted values in the input record, which is then
    	// sent.
    	c.destroy();
		return ctx.invoke(WM_PRIVATE_NS_PKG, SERVICE_GET_NODES, in);
		 
	}
	
    /**
     * Looks up a single node by its full name; this class uses it to resolve record references.
     */
    public static IData getNode(String serviceName, Context ctx) throws Exception{
        if (ctx == null) return null;       
        if (!ctx.isConnected()) 
            throw new InvalidRequestException(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISCommunicationUtils.str.13", new String[0]));
        IData in = IDataFactory.create();
        IDataCursor c = in.getCursor();
        c.insertAfter(SERVICE_PARAM_NODE_NAME, serviceName);
        c.destroy();
        return ctx.invoke(WM_PRIVATE_NS_PKG, SERVICE_GET_NODE, in);
		 
	}
    
    /**
     * Loads everything under interfaceName, sent with an empty package, into a temporary interface
     * node. It then walks that subtree in preorder for the node named interfaceName + ":" +
     * serviceName, so "a.b" and "svc" look for "a.b:svc". A match that is not a service type or
     * not an ISServiceNode throws LisaException. No match logs a warning and returns null.
     */
    public static ISServiceNode getServicePipeline(String interfaceName, String serviceName, Context context)
            throws Exception {
        
        ISNode isn = new ISInterfaceNode(interfaceName, NODE_TYPE_INTERFACE);
        try {
            addChildren(isn, "", interfaceName, context);
        } finally {
            // The caller's context is disconnected even when loading fails, so the search below
            // works only on the tree that was built.
            context.disconnect();
        }

        String lookForName = interfaceName + ":" + serviceName;
        // getNextNode walks in preorder and stops after the last descendant of isn, so services
        // inside nested interfaces are searched too.
        for (ISNode child = (ISNode) isn.getFirstChild(); child != null; child = (ISNode) child.getNextNode()) {
            if (lookForName.equals(child.getName())) {
                if (!NODE_TYPE_SERVICE.equals(child.getType())) {
                    throw new LisaException(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISCommunicationUtils.str.14", 
                    		new String[] {interfaceName, serviceName, child.getType()}), null);

                }

                if (!(child instanceof ISServiceNode)) {
                    throw new LisaException(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISCommunicationUtils.str.15", 
                    		new Object[] {interfaceName, serviceName, ISServiceNode.class, child.getClass()}), null);
                }
                ISServiceNode isvc = (ISServiceNode) child;
                return isvc;
            }
        }
        log.warn("Unable to find service " + interfaceName + ":" + serviceName);
        return null;
    }
    
    /**
     * Connects to a fixed host, anonymously when the user string is empty, then builds the package
     * tree and discards it. Errors are printed, and the context is disconnected and cleaned up in
     * every case.
     */
    @NonNls
    public static void main(String[] args){
    	String user = "Administrator"; 
    	String password = "PASSWORD";
    	String host = "192.168.64.128";
        IData pList = IDataFactory.create();
        Context ctx = new Context();
        try {
            if (StrUtil.isEmpty(user)) {
                ctx.connect(host); 
            } else {
                ctx.connect(host,user,password);
            }
            buildPackageList(new DefaultMutableTreeNode(host), ctx);    

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ctx.disconnect();
            ctx.cleanUpConnection();
        }
    }
}
