/*
 * Converts Broker data between four shapes: live BrokerEvent objects, BrokerTypeDef definitions,
 * editor trees built from BETreeNode subclasses, and serializable DataNode trees. The
 * event-to-tree and definition-to-tree methods walk fields by name and recurse into nested
 * structures. dataTree2BrokerEvent and tree2BrokerEvent go the other way, choosing a typed setter
 * from each node's numeric field type. Values bound for an event can pass through
 * processState2Props for test-state substitution, and array values become typed Java arrays
 * through getTypedArrayFromObjectArray. prefillBrokerEvent2Editor merges a captured event tree
 * into the editor's current tree before showing it. Every converter except dataTree2BrokerEvent
 * catches failures, logs them and returns what it had built so far.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import COM.activesw.api.client.BrokerDate;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerField;
import COM.activesw.api.client.BrokerTypeDef;
import COM.activesw.api.client.NativeStruct;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.common.data.DataNode;
import com.obvelor.lisa.esb.common.data.DataTree;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static members and keeps no state beyond the logger; the numeric codes compared
 * throughout are the values read from getFieldType and BrokerField.type, and the same code picks
 * the setter in both event-building methods.
 */
public class BEUtils
{
  protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.broker.BEUtils");
  /**
   * The converters below compare and build with the literal "item[n]" rather than this constant,
   * so changing the constant alone does not rename sequence items.
   */
  public static final String ITEM_NAME_MARKER = "item[n]";
  
  
  /**
   * Copies an editor tree into a DataNode tree, taking each node's name from column 0 and its
   * value from column 1. Returns null for a null root; if a step throws, the error is logged and
   * the partly filled node is returned, or null if building the root itself failed.
   */
  public static DataNode tree2DataTree(BETreeNode root)
  {
    if (root == null)
    {
      return null;
    }
    
    DataNode event = null;
    try
    {
      Object inVal = root.getValueAt(1);
      boolean arrayOrTable = false;
      // A root whose own value is a Java array is flagged as array-or-table, the same way
      // array-valued children are flagged below.
      if ((inVal != null) && (inVal.getClass().isArray())) {
        arrayOrTable = true;
      }
      event = new DataNode(stringValue(root.getValueAt(0)), inVal, root.getType(), arrayOrTable);
      
      BETreeNode child = null;
      String key = null;
      Object value = null;
      int type = 66;
      
      Enumeration nodes = root.children();
      while (nodes.hasMoreElements())
      {
        child = (BETreeNode)nodes.nextElement();
        key = stringValue(child.getValueAt(0));
        value = child.getValueAt(1);
        type = child.getType();
        
        // A struct with children recurses; an empty struct becomes a leaf that keeps its own value
        // and type, so it still appears in the result.
        if ((child instanceof BEStructTreeNode))
        {
          if (child.getChildCount() > 0)
          {
            event.addChild(tree2DataTree(child));
          }
          else
          {
            event.addChild(new DataNode(key, value, type, false));
          }
        }
        else if ((child instanceof BEStructArrayTreeNode))
        {
          // A struct-array node becomes a 129-typed DataNode whose value is an ArrayList of the
          // converted item subtrees, in child order; dataTree2Tree and dataTree2BrokerEvent
          // recognise this shape by the ArrayList value.
          DataNode cNode = new DataNode(key, null, 129, true);
          ArrayList<DataNode> items = new ArrayList();
          for (int i = 0; i < child.getChildCount(); i++) {
            items.add(tree2DataTree((BETreeNode)child.getChildAt(i)));
          }
          cNode.setValue(items);
          event.addChild(cNode);
        }
        else if ((value != null) && (value.getClass().isArray()))
        {
          // Array values keep the tree node's type as the raw element type. getArrayDepth gives 1
          // for a reference array and 0 for a primitive one, and dataTree2BrokerEvent later passes
          // that number as the dimension to getTypedArrayFromObjectArray.
          DataNode dn = new DataNode(key, value, 129, true);
          dn.setRawArrayType(type);
          dn.setRawArrayDemension(getArrayDepth(value));
          event.addChild(dn);
        }
        else
        {
          event.addChild(new DataNode(key, value, type, false));
        }
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to create DataTree structure for storage. ", t);
    }
    return event; }
  
  /**
   * Rebuilds an editor tree from a DataNode tree. With no parent it creates the root, named "top"
   * when the name is empty: a struct-array node when structArrayValue is set, otherwise a struct
   * node. It then converts each child of tree. With a parent, it builds the subtree as a struct
   * array, adds it to the parent and returns the parent.
   */
  public static BETreeNode dataTree2Tree(String name, DataNode tree, BETreeNode parent, boolean structArrayValue) {
    BETreeNode root = null;
    try
    {
      if (parent == null)
      {
        if (StrUtil.isEmpty(name)) {
          name = "top";
        }
        if (structArrayValue)
        {
          root = new BEStructArrayTreeNode(name, 129);
          

          // The ArrayList items of a struct-array DataNode are appended to that same node's
          // children so the loop below converts them; this changes the caller's DataNode.
          Object itemsValue = tree.getValue();
          if ((itemsValue instanceof ArrayList))
          {
            ArrayList<DataNode> items = (ArrayList)itemsValue;
            for (DataNode item : items) {
              tree.addChild(item);
            }
          }
        }
        else
        {
          root = new BEStructTreeNode(name);
        }
      }
      else {
        root = parent;
        if (tree != null)
        {
          // The parent is returned at once, so the field loop below never runs against the parent
          // itself.
          root.add(dataTree2Tree(name, tree, null, true));
          return root;
        }
      }
      if (tree == null)
        return root;
      BETreeNode child = null;
      
      int type = 66;
      

      for (DataNode field : tree.getChildren())
      {

        type = field.getType();
        // Types 130 and 32767 recurse as struct nodes. Items made by eventDef2DataTree and
        // event2DataTree are named item[n] with type 130, so each item of a struct array becomes
        // its own struct node here.
        if ((type != 130) && (type != 32767))
        {
          // Type 129 or the array flag selects an array node. An ArrayList value means a struct
          // array and recurses. A null value gets an empty placeholder:
          // creatArrayValuePlaceHolder(0, 0) falls to its default and returns an empty Object
          // array. Any other value is used as the array, with the stored raw element type.
          if ((type == 129) || (field.isArrayOrTableType()))
          {
            Object o = field.getValue();
            if ((o != null) && ((o instanceof ArrayList)))
            {
              child = dataTree2Tree(field.getName(), field, null, true);
            }
            else
            {
              if (field.getValue() == null)
              {
                child = new BEArrayValueTreeNode(field.getName(), creatArrayValuePlaceHolder(0, 0), field.getRawArrayType());
              }
              else
              {
                child = new BEArrayValueTreeNode(field.getName(), field.getValue(), field.getRawArrayType());
              }
            }
          }
          else {
            child = new BEValueTreeNode(field.getName(), field.getValue(), type);
          }
        }
        else
        {
          child = dataTree2Tree(field.getName(), field, null, false);
        }
        root.add(child);
      }
    }
    catch (Throwable t) {
      log.error("Failed to render tree from tree data structure. ", t);
    }
    
    return root;
  }
  
  /**
   * Builds a DataNode template from a Broker type definition, with empty strings as scalar values
   * and empty placeholders for scalar sequences. Without a parent it makes a new root and fills it
   * from the definition's fields; a root named item[n] is typed 130, so dataTree2Tree treats it as
   * a struct.
   */
  public static DataNode eventDef2DataTree(String name, BrokerTypeDef eventDef, DataNode parent) {
    DataNode root = null;
    
    try
    {
      if (parent == null)
      {
        if (StrUtil.isEmpty(name)) {
          name = "top";
        }
        
        root = new DataNode();
        root.setName(name);
        if (name.equals("item[n]")) {
          root.setType(130);
        }
      } else {
        // With a parent, the definition's own type, read with getFieldType(null), decides what
        // goes under the parent: a leaf with an empty value for a non-struct type, otherwise a new
        // subtree. Execution then continues, so the definition's fields are also added directly to
        // the parent. A null eventDef throws here, and the parent is returned unchanged after
        // logging.
        root = parent;
        
        short valType = eventDef.getFieldType(null);
        if ((valType != 130) && (valType != 32767))
        {
          root.addChild(new DataNode(name, "", valType, false));
        }
        else {
          root.addChild(eventDef2DataTree(name, eventDef, null));
        }
      }
      if (eventDef == null)
        return root;
      String[] fields = eventDef.getFieldNames(null);
      DataNode child = null;
      short type = 66;
      
      BrokerTypeDef fDef = null;
      BrokerTypeDef fDef2 = null;
      
      for (String field : fields)
      {
        // For a type 129 field, the element type is read from the sequence definition under the
        // field name "[0]".
        type = eventDef.getFieldType(field);
        fDef = eventDef.getFieldDef(field);
        

        if ((type != 130) && (type != 32767))
        {
          if (type == 129)
          {

            short dt = fDef.getFieldType("[0]");
            // Struct elements are described by one template item, an item[n] subtree built from
            // the element definition. It is stored in an ArrayList as the value, the same shape
            // tree2DataTree gives struct arrays.
            if ((dt == 32767) || (dt == 130))
            {

              child = new DataNode(field, null, type, true);
              

              fDef2 = fDef.getFieldDef("[0]");
              ArrayList<DataNode> items = new ArrayList();
              items.add(eventDef2DataTree("item[n]", fDef2, null));
              child.setValue(items);
            }
            else {
              // Scalar elements get an empty Object array placeholder. The element type is
              // recorded as both the node type and the raw array type, with dimension 0.
              child = new DataNode(field, creatArrayValuePlaceHolder(0, 0), dt, true);
              child.setRawArrayType(dt);
              child.setRawArrayDemension(0);
            }
          }
          else {
            child = new DataNode(field, "", type, false);
          }
        }
        else
        {
          // Struct and event fields recurse without a parent, and the child is then given the
          // field's own type, 130 or 32767, so later conversions can tell the two apart.
          child = eventDef2DataTree(field, fDef, null);
          child.setType(type);
        }
        
        root.addChild(child);
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to render the Broker DocType definition to a dataTree Structure. ", t);
    }
    
    return root;
  }
  

  /**
   * Captures a live BrokerEvent as a DataNode tree holding its actual values, in the same shapes
   * eventDef2DataTree uses for a definition; the parent branch behaves as it does there.
   */
  public static DataNode event2DataTree(String name, BrokerEvent event, DataNode parent)
  {
    DataNode root = null;
    
    try
    {
      if (parent == null)
      {
        if (StrUtil.isEmpty(name)) {
          name = "top";
        }
        
        root = new DataNode();
        root.setName(name);
        if (name.equals("item[n]")) {
          root.setType(130);
        }
      } else {
        root = parent;
        
        short valType = event.getFieldType(null);
        if ((valType != 130) && (valType != 32767))
        {
          root.addChild(new DataNode(name, "", valType, false));
        }
        else {
          root.addChild(event2DataTree(name, event, null));
        }
      }
      if (event == null)
        return root;
      String[] fields = event.getFieldNames(null);
      DataNode child = null;
      int type = 66;
      
      BrokerField fDef = null;
      
      for (String field : fields)
      {
        type = event.getFieldType(field);
        

        if ((type != 130) && (type != 32767))
        {
          if (type == 129)
          {

            // A NativeStruct[] sequence value marks a sequence of structs. Its elements are read
            // again as events and each is converted into an item[n] subtree.
            fDef = event.getSequenceField(field, 0, -1);
            if ((fDef.value != null) && ((fDef.value instanceof NativeStruct[])))
            {

              child = new DataNode(field, null, type, true);
              ArrayList<DataNode> items = new ArrayList();
              for (BrokerEvent be : event.getStructSeqFieldAsEvents(field, 0, -1)) {
                items.add(event2DataTree("item[n]", be, null));
              }
              child.setValue(items);
            }
            else if (fDef.value == null)
            {
              // An absent sequence value becomes an empty Object array placeholder, with the
              // field's type as the raw array type, so the field still appears. A present value is
              // kept as returned, with dimension 0.
              child = new DataNode(field, creatArrayValuePlaceHolder(0, 0), fDef.type, true);
              child.setRawArrayType(fDef.type);
              child.setRawArrayDemension(0);
            }
            else {
              child = new DataNode(field, fDef.value, fDef.type, true);
              child.setRawArrayType(fDef.type);
              child.setRawArrayDemension(0);
            }
          }
          else {
            fDef = event.getField(field);
            child = new DataNode(field, fDef.value, fDef.type, false);
          }
        }
        else
        {
          fDef = event.getField(field);
          // Struct and event field values are cast to BrokerEvent and converted without a parent.
          // If the value is not a BrokerEvent, the ClassCastException ends the loop, is logged,
          // and the fields converted so far are returned.
          child = event2DataTree(field, (BrokerEvent)fDef.value, null);
        }
        
        root.addChild(child);
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to render the Broker DocType definition. ", t);
    }
    
    return root;
  }
  

  /**
   * Builds a BrokerEvent whose type name is the root node's name, setting one field per child.
   * Unlike the other converters, it rethrows any Exception after logging it. A null ts skips state
   * substitution.
   */
  public static BrokerEvent dataTree2BrokerEvent(DataNode root, TestExec ts)
    throws Exception
  {
    if (root == null)
    {
      return null;
    }
    
    BrokerEvent event = null;
    try
    {
      event = new BrokerEvent(null, root.getName());
      

      String key = null;
      Object value = null;
      int type = 66;
      

      for (DataNode child : root.getChildren())
      {
        key = child.getName();
        value = child.getValue();
        type = child.getType();
        if ((ts != null) && 
          (value != null)) {
          // Substitution runs before the shape checks, so a {{key}} string whose state value is an
          // ArrayList or an array is handled by the sequence branches below.
          value = processState2Props(value, ts);
        }
        
        // An ArrayList value marks a struct sequence; otherwise a node with children is sent as a
        // single nested struct.
        if ((child.getNumberOfChildren() > 0) || ((value != null) && ((value instanceof ArrayList))))
        {
          if ((value instanceof ArrayList))
          {
            ArrayList<DataNode> items = (ArrayList)value;
            BrokerEvent[] arin = new BrokerEvent[items.size()];
            int i = 0;
            for (DataNode arc : items)
            {
              // Each item is renamed to the field name before conversion, so every element event
              // takes the field name as its type name; the rename changes the caller's DataNode
              // items.
              arc.setName(key);
              arin[i] = dataTree2BrokerEvent(arc, ts);
              i++;
            }
            

            event.setStructSeqFieldFromEvents(key, 0, -1, -1, arin);
          }
          else
          {
            event.setStructFieldFromEvent(key, dataTree2BrokerEvent(child, ts));
          }
        }
        else if ((value != null) && (value.getClass().isArray()))
        {
          // The stored raw dimension and raw element type drive the conversion, and the same raw
          // type picks the sequence setter. For example, raw type 4 casts to int[] and calls
          // setIntegerSeqField. An unlisted raw type stores stringValue of the array as a single
          // string field.
          Object arr = getTypedArrayFromObjectArray(value, child.getRawArrayDemension(), child.getRawArrayType(), ts);
          switch (child.getRawArrayType())
          {
          case 1: 
            event.setByteSeqField(key, 0, -1, -1, (byte[])arr);
            break;
          case 2: 
            event.setShortSeqField(key, 0, -1, -1, (short[])arr);
            break;
          case 4: 
            event.setIntegerSeqField(key, 0, -1, -1, (int[])arr);
            break;
          case 8: 
            event.setLongSeqField(key, 0, -1, -1, (long[])arr);
            break;
          case 20: 
            event.setFloatSeqField(key, 0, -1, -1, (float[])arr);
            break;
          case 24: 
            event.setDoubleSeqField(key, 0, -1, -1, (double[])arr);
            break;
          case 33: 
            event.setBooleanSeqField(key, 0, -1, -1, (boolean[])arr);
            break;
          case 40: 
            event.setDateSeqField(key, 0, -1, -1, (BrokerDate[])arr);
            break;
          // Character sequences are sent from the converted array, element by element.
          case 49: 
            event.setUCCharSeqField(key, 0, -1, -1, (char[])arr);
            break;
          case 50: 
            event.setUCCharSeqField(key, 0, -1, -1, (char[])arr);
            break;
          case 65: 
            event.setStringSeqField(key, 0, -1, -1, (String[])arr);
            break;
          case 66: 
            event.setUCStringSeqField(key, 0, -1, -1, (String[])arr);
            break;
          default: 
            event.setStringField(key, stringValue(value));
          }
        }
        else if (value != null)
        {
          // Scalars are parsed from their string form according to the node's type. For example,
          // type 4 with value "42" calls setIntegerField(key, 42). A value that does not parse
          // throws, as does an empty string for types 49 or 50 at charAt(0); both are rethrown
          // after logging.
          switch (type)
          {
          case 1: 
            event.setByteField(key, Byte.parseByte(stringValue(value)));
            break;
          case 2: 
            event.setShortField(key, Short.parseShort(stringValue(value)));
            break;
          case 4: 
            event.setIntegerField(key, Integer.parseInt(stringValue(value)));
            break;
          case 8: 
            event.setLongField(key, Long.parseLong(stringValue(value)));
            break;
          case 20: 
            event.setFloatField(key, Float.parseFloat(stringValue(value)));
            break;
          case 24: 
            event.setDoubleField(key, Double.parseDouble(stringValue(value)));
            break;
          case 33: 
            event.setBooleanField(key, Boolean.parseBoolean(stringValue(value)));
            break;
          case 40: 
            event.setDateField(key, toBrokerDate(value));
            break;
          case 49: 
            event.setUCCharField(key, stringValue(value).charAt(0));
            break;
          case 50: 
            event.setUCCharField(key, stringValue(value).charAt(0));
            break;
          case 65: 
            event.setStringField(key, stringValue(value));
            break;
          case 66: 
            event.setUCStringField(key, stringValue(value));
            break;
          // Types 130 and 32767 reach this switch only for a childless node with a plain,
          // non-array value, and they recurse on that same node to build the nested event.
          case 130: 
            event.setStructFieldFromEvent(key, dataTree2BrokerEvent(child, ts));
            break;
          case 32767: 
            event.setEventField(key, dataTree2BrokerEvent(child, ts));
            break;
          default: 
            event.setStringField(key, stringValue(value));
          }
        }
      }
    }
    catch (Exception e)
    {
      log.error("Failed to render the Broker Event. ", e);
      // Rethrowing passes the original parse or cast failure to the caller instead of returning a
      // partly built event.
      throw e;
    }
    
    return event;
  }
  

  // With a TestExec, a value wrapped in {{ }} is read straight from the test state; any other string gets state substitution.
  private static Object processState2Props(Object value, TestExec ts)
  {
    Object out = value;
    if ((ts != null) && (value instanceof String))
    {
      String s = (String)value;
      if (!StrUtil.isEmpty(s)) {
        // The delimiters are stripped with substring(2, length - 2). For example, "{{orderId}}"
        // (length 11) looks up state key "orderId". A non-String or empty value is returned
        // unchanged.
        if ((((String)value).startsWith("{{")) && (((String)value).endsWith("}}"))) {
          out = ts.getStateValue(s.substring(2, s.length() - 2));
        } else {
          out = ts.parseInState(s);
        }
      }
    }
    return out;
  }
  
  /**
   * Returns a default-filled array of the Java type matching a Broker type code, the same mapping
   * the sequence setters use; codes not listed, such as 0 or 129, give an Object array. With size
   * 0, the result is an empty array of that type.
   */
  public static Object creatArrayValuePlaceHolder(int type, int size)
  {
    switch (type)
    {
    case 1: 
      return new byte[size];
    case 2: 
      return new short[size];
    case 4: 
      return new int[size];
    case 8: 
      return new long[size];
    case 20: 
      return new float[size];
    case 24: 
      return new double[size];
    case 33: 
      return new boolean[size];
    case 40: 
      return new BrokerDate[size];
    case 49: 
    case 50: 
      return new char[size];
    case 65: 
    case 66: 
      return new String[size];
    }return new Object[size];
  }
  
  /**
   * Serializes the raw event object itself; convertBrokerEvent2String serializes a DataTree built
   * from the event instead.
   */
  public static String getXMLFromEvent(BrokerEvent event) throws Exception
  {
    return XMLObjectSerialization.safeObjectToXML(event);
  }
  
  /**
   * Merges nu into orig in place by matching each child of nu to the first child of orig with the
   * same name. If the match is an array or table with a value, nu's list items are appended when
   * both values are ArrayLists, and nothing changes otherwise. A non-array match recurses. An
   * unmatched child of nu is added to orig by reference. A null argument makes this a no-op.
   */
  private static void mergeEvents(DataNode nu, DataNode orig) {
    if ((nu == null) || (orig == null)) {
      return;
    }
    String key = null;
    boolean add = true;
    for (DataNode nd : nu.getChildren())
    {
      key = nd.getName();
      for (DataNode od : orig.getChildren()) {
        if (od.getName().equals(key))
        {



          if ((od.isArrayOrTableType()) && (od.getValue() != null))
          {
            if (((od.getValue() instanceof ArrayList)) && (nd.getValue() != null) && ((nd.getValue() instanceof ArrayList)))
            {

              ((ArrayList)od.getValue()).addAll((ArrayList)nd.getValue());
            }
          }
          else {
            mergeEvents(nd, od);
          }
          // The flag is reset after each child, so a match suppresses adding only that one child.
          add = false;
          break; }
      }
      if (add)
        orig.addChild(nd);
      add = true;
    }
  }
  
  /**
   * Replaces the panel's content with its current tree merged with the wrapper's event tree. The
   * panel tree is read back into DataNodes first, so values already in the panel are kept and
   * fields found only in the wrapper's tree are added. Does nothing if the panel or the wrapper is
   * null.
   */
  public static void prefillBrokerEvent2Editor(BrokerEventRendererPanel brokerEventPanel, BrokerEventWrapper currentBrokerEventWrapper, TestNodeInfo ni, String dest) throws Exception
  {
    if ((brokerEventPanel == null) || (currentBrokerEventWrapper == null)) {
      return;
    }
    DataTree dt = currentBrokerEventWrapper.getEventTree();
    DataNode currDn = tree2DataTree(brokerEventPanel.getRootTreeNode());
    
    if (dt != null) {
      DataNode newDn = dt.getRootElement();
      mergeEvents(newDn, currDn);
    }
    
    DataTree tree = new DataTree();
    tree.setRootElement(currDn);
    brokerEventPanel.setEventObject(tree);
    brokerEventPanel.setTitle(dest);
  }
  
  /**
   * Converts an array of strings or other values into a typed Java array for a Broker type code,
   * running each element through processState2Props first. Returns null when in is null or not an
   * array. Element failures are not caught here: a null or unparsable numeric element throws,
   * while Boolean.parseBoolean turns anything but "true" (any case) into false.
   */
  public static Object getTypedArrayFromObjectArray(Object in, int dim, int type, TestExec ts)
  {
    Object out = null;
    if ((in != null) && (in.getClass().isArray()))
    {
      Object[] arr = null;
      // A primitive input is boxed element by element through java.lang.reflect.Array, so the code
      // below can treat every input as Object[].
      if ((in instanceof Object[])) {
        arr = (Object[])in;
      } else {
        arr = new Object[Array.getLength(in)];
        for (int i = 0; i < arr.length; i++) {
          arr[i] = Array.get(in, i);
        }
      }
      
      // Empty input still yields an array of the target type, so the typed sequence setters in
      // dataTree2BrokerEvent get the class they cast to.
      if ((arr != null) && (arr.length == 0))
      {
        // The dim value matters only here. For example, type 4 with dim 3 gives new int[0][3], a
        // zero-length outer array; a dim of 0 or 1 gives a flat empty array.
        switch (type)
        {
        case 1: 
          if (dim > 1) {
            out = new byte[0][dim];
          } else
            out = new byte[0];
          break;
        case 2: 
          if (dim > 1) {
            out = new short[0][dim];
          } else
            out = new short[0];
          break;
        case 4: 
          if (dim > 1) {
            out = new int[0][dim];
          } else
            out = new int[0];
          break;
        case 8: 
          if (dim > 1) {
            out = new long[0][dim];
          } else
            out = new long[0];
          break;
        case 20: 
          if (dim > 1) {
            out = new float[0][dim];
          } else
            out = new float[0];
          break;
        case 24: 
          if (dim > 1) {
            out = new double[0][dim];
          } else
            out = new double[0];
          break;
        case 33: 
          if (dim > 1) {
            out = new boolean[0][dim];
          } else
            out = new boolean[0];
          break;
        case 40: 
          if (dim > 1) {
            out = new BrokerDate[0][dim];
          } else
            out = new BrokerDate[0];
          break;
        case 49: 
        case 50: 
          if (dim > 1) {
            out = new char[0][dim];
          } else
            out = new char[0];
          break;
        case 65: 
        case 66: 
          if (dim > 1) {
            out = new String[0][dim];
          } else
            out = new String[0];
          break;
        default: 
          if (dim > 1) {
            out = new Object[0][dim];
          } else
            out = new Object[0];
          break;
        }
      } else {
        // A primitive input has already been copied into arr above, so rows is its length.
        Object[][] arrL = (Object[][])null;
        if ((in instanceof Object[][])) {
          arrL = (Object[][])in;
        }
        int rows = 0;
        if (arr != null) {
          rows = arr.length;
        }
        int cols = 1;
        if ((arrL != null) && (arrL[0] != null)) {
          cols = arrL[0].length;
        }
        // The column count comes from the first row, so every row needs at least that many
        // entries. A one-column table is flattened: {{"1"},{"2"}} with type 4 becomes arr
        // {"1","2"} and then int[]{1, 2}. With two columns, the same type gives an int[rows][2]
        // filled cell by cell.
        if ((arrL != null) && (cols == 1)) {
          arr = new Object[rows];
          for (int r = 0; r < rows; r++) {
            arr[r] = arrL[r][0];
          }
          arrL = null;
        }
        

        switch (type)
        {
        case 1: 
          // A single column is stored as a flat array; a one-column table was flattened into arr
          // above.
          if (cols > 1) {
            out = new byte[rows][cols];
          } else
            out = new byte[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((byte[][])out)[r][c] = Byte.parseByte(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((byte[])out)[r] = Byte.parseByte(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 2: 
          if (cols > 1) {
            out = new short[rows][cols];
          } else
            out = new short[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((short[][])out)[r][c] = Short.parseShort(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((short[])out)[r] = Short.parseShort(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 4: 
          if (cols > 1) {
            out = new int[rows][cols];
          } else
            out = new int[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((int[][])out)[r][c] = Integer.parseInt(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((int[])out)[r] = Integer.parseInt(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 8: 
          if (cols > 1) {
            out = new long[rows][cols];
          } else
            out = new long[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((long[][])out)[r][c] = Long.parseLong(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((long[])out)[r] = Long.parseLong(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 20: 
          if (cols > 1) {
            out = new float[rows][cols];
          } else
            out = new float[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((float[][])out)[r][c] = Float.parseFloat(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((float[])out)[r] = Float.parseFloat(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 24: 
          if (cols > 1) {
            out = new double[rows][cols];
          } else
            out = new double[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((double[][])out)[r][c] = Double.parseDouble(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((double[])out)[r] = Double.parseDouble(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 33: 
          if (cols > 1) {
            out = new boolean[rows][cols];
          } else
            out = new boolean[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((boolean[][])out)[r][c] = Boolean.parseBoolean(stringValue(processState2Props(arrL[r][c], ts)));
              }
            } else
              ((boolean[])out)[r] = Boolean.parseBoolean(stringValue(processState2Props(arr[r], ts)));
          }
          break;
        case 40: 
          if (cols > 1) {
            out = new BrokerDate[rows][cols];
          } else
            out = new BrokerDate[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((BrokerDate[][])out)[r][c] = toBrokerDate(processState2Props(arrL[r][c], ts));
              }
            } else
              ((BrokerDate[])out)[r] = toBrokerDate(processState2Props(arr[r], ts));
          }
          break;
        case 49: 
        case 50: 
          if (cols > 1) {
            out = new char[rows][cols];
          } else
            out = new char[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((char[][])out)[r][c] = stringValue(processState2Props(arrL[r][c], ts)).charAt(0);
              }
            } else
              ((char[])out)[r] = stringValue(processState2Props(arr[r], ts)).charAt(0);
          }
          break;
        case 65: 
        case 66: 
          if (cols > 1) {
            out = new String[rows][cols];
          } else
            out = new String[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((String[][])out)[r][c] = stringValue(processState2Props(arrL[r][c], ts));
              }
            } else
              ((String[])out)[r] = stringValue(processState2Props(arr[r], ts));
          }
          break;
        // Unlisted type codes keep the substituted values as plain Objects, without parsing.
        default: 
          if (cols > 1) {
            out = new Object[rows][cols];
          } else
            out = new Object[rows];
          for (int r = 0; r < rows; r++)
          {
            if (arrL != null) {
              for (int c = 0; c < cols; c++) {
                ((Object[][])out)[r][c] = processState2Props(arrL[r][c], ts);
              }
            } else
              ((Object[])out)[r] = processState2Props(arr[r], ts);
          }
        }
      }
    }
    return out;
  }
  
  /**
   * Null and primitive arrays return 0, and reference-type arrays return 1 from the first test.
   */
  private static int getArrayDepth(Object in)
  {
    if (in == null)
      return 0;
    if ((in instanceof Object[]))
      return 1;
    if ((in instanceof Object[][]))
    {
      Object[] a = ((Object[][])in)[0];
      if (a != null) {
        return a.length;
      }
    }
    return 0;
  }
  
  /**
   * Returns true only when both named classes load and initialize through the environment class
   * loader; a ClassNotFoundException is logged and gives false.
   */
  public static boolean verifyClassesAvailable()
  {
    try
    {
      Class.forName("com.wm.data.IData", true, Environment.getClassLoader());
      Class.forName("com.wm.app.b2b.client.Context", true, Environment.getClassLoader());
      return true;
    } catch (Exception e) {
      log.error("Integration Server classes are needed: ", e);
    }
    return false;
  }
  
  /**
   * Returns null for null input or for anything that is not a BrokerEvent. In XML mode, the event
   * is captured with event2DataTree under the root name "top", wrapped in a DataTree and
   * serialized, with a UTF-8 XML declaration prepended when the output lacks one. Otherwise the
   * event's own toString() is used.
   */
  public static String convertBrokerEvent2String(Object e, boolean XML)
  {
    String out = null;
    if (e != null)
    {
      if ((e instanceof BrokerEvent))
      {
        if (XML) {
          DataNode dn = event2DataTree(null, (BrokerEvent)e, null);
          DataTree dt = new DataTree();
          dt.setRootElement(dn);
          out = XMLObjectSerialization.safeObjectToXML(dt);
          if (!out.startsWith("<?xml")) {
            out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + out;
          }
        } else {
          out = ((BrokerEvent)e).toString();
        }
      } else {
        log.debug("Tried to convert an object that was not a BrokerEvent so we ignored it.");
      }
    }
    return out;
  }
  
  /**
   * Returns null for null, so callers that parse the result or call charAt on it throw for a null
   * value.
   */
  private static String stringValue(Object value) {
    return value == null ? null : (value instanceof String) ? (String)value : value.toString();
  }
  
  /**
   * Date, Calendar and BrokerDate values go to the matching BrokerDate constructor; anything else
   * is converted with stringValue and passed to the String constructor.
   */
  private static BrokerDate toBrokerDate(Object value) {
    if ((value instanceof Date)) {
      return new BrokerDate((Date)value);
    } else if ((value instanceof Calendar)) {
      return new BrokerDate((Calendar)value);
    } else if ((value instanceof BrokerDate)) {
      return new BrokerDate((BrokerDate)value);
    }
    return new BrokerDate(stringValue(value));
  }
  
  /**
   * Builds a BrokerEvent directly from an editor tree, using column 0 of the root as the event
   * type name. Unlike dataTree2BrokerEvent, it does no state substitution, because
   * getTypedArrayFromObjectArray gets a null TestExec. It also swallows any failure after logging
   * and returns the event built so far.
   */
  public static BrokerEvent tree2BrokerEvent(BETreeNode root)
  {
    if (root == null)
    {
      return null;
    }
    BrokerEvent event = null;
    try
    {
      event = new BrokerEvent(null, stringValue(root.getValueAt(0)));
      BETreeNode child = null;
      
      String key = null;
      Object value = null;
      int type = 66;
      
      Enumeration nodes = root.children();
      while (nodes.hasMoreElements())
      {
        child = (BETreeNode)nodes.nextElement();
        key = stringValue(child.getValueAt(0));
        value = child.getValueAt(1);
        type = child.getType();
        // Children whose value column is null are left out of the event entirely.
        if (value == null)
        {
          continue;
        }
        if ((child instanceof BEStructTreeNode))
        {
          if (child.getChildCount() > 0)
          {
            // A struct whose first child is a struct-array node is sent as a nested event. Every
            // child becomes one element, set as a struct sequence named after the first child on a
            // wrapper event of that same name, and the wrapper becomes struct field key. For
            // example, struct "orders" holding struct-array "line" sets orders to an event "line"
            // whose field "line" holds the elements.
            if ((child.getChildAt(0) instanceof BEStructArrayTreeNode))
            {
              Enumeration e = child.children();
              BrokerEvent[] arin = new BrokerEvent[child.getChildCount()];
              int i = 0;
              BETreeNode arc = null;
              BrokerEvent arrEvent = null;
              String arrEventKey = null;
              while (e.hasMoreElements())
              {
                arc = (BETreeNode)e.nextElement();
                if (arrEventKey == null)
                {
                  arrEventKey = stringValue(arc.getValueAt(0));
                  arrEvent = new BrokerEvent(null, arrEventKey);
                }
                arin[i] = tree2BrokerEvent(arc);
                i++;
              }
              
              arrEvent.setStructSeqFieldFromEvents(arrEventKey, 0, -1, -1, arin);
              event.setStructFieldFromEvent(key, arrEvent);
            }
            else
            {
              event.setStructFieldFromEvent(key, tree2BrokerEvent(child));
            }
          }
          else {
            event.setStructFieldFromEvent(key, tree2BrokerEvent(child));
          }
        }
        else if ((value != null) && (value.getClass().isArray()))
        {
          // The depth is 1 or 0 here, and either value makes an empty array a flat empty typed
          // array.
          value = getTypedArrayFromObjectArray(value, getArrayDepth(value), type, null);
          switch (type)
          {
          case 1: 
            event.setByteSeqField(key, 0, -1, -1, (byte[])value);
            break;
          case 2: 
            event.setShortSeqField(key, 0, -1, -1, (short[])value);
            break;
          case 4: 
            event.setIntegerSeqField(key, 0, -1, -1, (int[])value);
            break;
          case 8: 
            event.setLongSeqField(key, 0, -1, -1, (long[])value);
            break;
          case 20: 
            event.setFloatSeqField(key, 0, -1, -1, (float[])value);
            break;
          case 24: 
            event.setDoubleSeqField(key, 0, -1, -1, (double[])value);
            break;
          case 33: 
            event.setBooleanSeqField(key, 0, -1, -1, (boolean[])value);
            break;
          case 40: 
            event.setDateSeqField(key, 0, -1, -1, (BrokerDate[])value);
            break;
          case 49: 
            event.setUCCharSeqField(key, 0, -1, -1, (char[])value);
            break;
          case 50: 
            event.setUCCharSeqField(key, 0, -1, -1, (char[])value);
            break;
          case 65: 
            event.setStringSeqField(key, 0, -1, -1, (String[])value);
            break;
          case 66: 
            event.setUCStringSeqField(key, 0, -1, -1, (String[])value);
            break;
          default: 
            event.setStringField(key, stringValue(value));
          }
        }
        else
        {
          switch (type)
          {
          case 1: 
            event.setByteField(key, Byte.parseByte(stringValue(value)));
            break;
          case 2: 
            event.setShortField(key, Short.parseShort(stringValue(value)));
            break;
          case 4: 
            event.setIntegerField(key, Integer.parseInt(stringValue(value)));
            break;
          case 8: 
            event.setLongField(key, Long.parseLong(stringValue(value)));
            break;
          case 20: 
            event.setFloatField(key, Float.parseFloat(stringValue(value)));
            break;
          case 24: 
            event.setDoubleField(key, Double.parseDouble(stringValue(value)));
            break;
          case 33: 
            event.setBooleanField(key, Boolean.parseBoolean(stringValue(value)));
            break;
          case 40: 
            // Dates are parsed from the string form instead of going through toBrokerDate, so a
            // Date or Calendar value passes through its toString() first.
            event.setDateField(key, new BrokerDate(stringValue(value)));
            break;
          case 49: 
            event.setUCCharField(key, stringValue(value).charAt(0));
            break;
          case 50: 
            event.setUCCharField(key, stringValue(value).charAt(0));
            break;
          case 65: 
            event.setStringField(key, stringValue(value));
            break;
          case 66: 
            event.setUCStringField(key, stringValue(value));
            break;
          case 130: 
            event.setStructFieldFromEvent(key, tree2BrokerEvent(child));
            break;
          case 32767: 
            event.setEventField(key, tree2BrokerEvent(child));
            break;
          default: 
            event.setStringField(key, stringValue(value));
          }
        }
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to render the Broker Event. ", t);
    }
    
    return event;
  }
  

  /**
   * Renders a live BrokerEvent as an editor tree, mirroring event2DataTree node for node. With a
   * parent and an event, it adds the event as a struct-array subtree and returns the parent.
   */
  public static BETreeNode event2Tree(String name, BrokerEvent event, BETreeNode parent, boolean structArrayValue)
  {
    BETreeNode root = null;
    try
    {
      if (parent == null)
      {
        if (StrUtil.isEmpty(name)) {
          name = "top";
        }
        if (structArrayValue)
        {
          root = new BEStructArrayTreeNode(name, 129);
        }
        else
        {
          root = new BEStructTreeNode(name);
        }
      }
      else {
        root = parent;
        if (event != null)
        {
          root.add(event2Tree(name, event, null, true));
          return root;
        }
      }
      if (event == null) {
        return root;
      }
      String[] fields = event.getFieldNames(null);
      BETreeNode child = null;
      int type = 66;
      
      BrokerField fDef = null;
      
      for (String field : fields)
      {
        type = event.getFieldType(field);
        

        if ((type != 130) && (type != 32767))
        {
          if (type == 129)
          {

            fDef = event.getSequenceField(field, 0, -1);
            if ((fDef.value != null) && ((fDef.value instanceof NativeStruct[])))
            {

              // Each struct sequence element becomes an item subtree under a struct-array node for
              // the field.
              child = new BEStructArrayTreeNode(field, type);
              for (BrokerEvent be : event.getStructSeqFieldAsEvents(field, 0, -1)) {
                // Items are built as struct nodes named item[n], because structArrayValue is
                // false.
                child.add(event2Tree("item[n]", be, null, false));
              }
            }
            else if (fDef.value == null)
            {
              // type is 129 here, which creatArrayValuePlaceHolder maps to its default, so an
              // absent sequence shows as an empty Object array tagged with fDef.type.
              child = new BEArrayValueTreeNode(field, creatArrayValuePlaceHolder(type, 0), fDef.type);
            }
            else {
              child = new BEArrayValueTreeNode(field, fDef.value, fDef.type);
            }
          }
          else {
            fDef = event.getField(field);
            child = new BEValueTreeNode(field, fDef.value, fDef.type);
          }
        }
        else
        {
          fDef = event.getField(field);
          // A struct or event value that is not a BrokerEvent fails the cast; the failure is
          // logged and the tree built so far is returned.
          child = event2Tree(field, (BrokerEvent)fDef.value, null, false);
        }
        
        root.add(child);
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to render the Broker DocType definition. ", t);
    }
    
    return root;
  }
  
  /**
   * Renders a Broker type definition as an editor tree of empty values. Without a parent, it
   * creates a struct root with one node per field. With a parent, it adds a single node for the
   * definition under that parent and returns at once, which is how struct-array element fields are
   * filled in below.
   */
  public static BETreeNode eventDef2Tree(String name, BrokerTypeDef eventDef, BETreeNode parent)
  {
    BETreeNode root = null;
    try
    {
      if (parent == null)
      {
        if (StrUtil.isEmpty(name)) {
          name = "top";
        }
        
        root = new BEStructTreeNode(name);
      } else {
        root = parent;
        
        // A non-struct definition becomes a value node with an empty string, and a struct or event
        // definition becomes a new struct subtree under this name. A null eventDef throws here,
        // and the parent is returned after logging.
        short valType = eventDef.getFieldType(null);
        if ((valType != 130) && (valType != 32767))
        {
          root.add(new BEValueTreeNode(name, "", valType));
        }
        else {
          root.add(eventDef2Tree(name, eventDef, null));
        }
        return root;
      }
      if (eventDef == null) {
        return root;
      }
      String[] fields = eventDef.getFieldNames(null);
      BETreeNode child = null;
      int type = 66;
      
      BrokerTypeDef fDef = null;
      BrokerTypeDef fDef2 = null;
      
      String[] fDefNames = null;
      
      for (String field : fields)
      {
        type = eventDef.getFieldType(field);
        fDef = eventDef.getFieldDef(field);
        

        if ((type != 130) && (type != 32767))
        {
          if (type == 129)
          {

            fDefNames = fDef.getFieldNames(null);
            short dt = fDef.getFieldType("[0]");
            if ((dt == 32767) || (dt == 130))
            {

              child = new BEStructArrayTreeNode(field, type);
              

              fDef2 = fDef.getFieldDef("[0]");
              fDefNames = fDef2.getFieldNames(null);
              // Each element field is added through the parent branch, which adds a value node or
              // a struct for it.
              for (String fName : fDefNames) {
                eventDef2Tree(fName, fDef2.getFieldDef(fName), child);
              }
            }
            else {
              // Scalar sequences get an empty typed placeholder; for example, element type 4 gives
              // int[0].
              child = new BEArrayValueTreeNode(field, creatArrayValuePlaceHolder(dt, 0), dt);
            }
          }
          else {
            child = new BEValueTreeNode(field, "", type);
          }
        }
        else
        {
          // Struct and event fields recurse without a parent, producing a struct node named after
          // the field.
          child = eventDef2Tree(field, fDef, null);
        }
        

        root.add(child);
      }
    }
    catch (Throwable t)
    {
      log.error("Failed to render the Broker DocType definition. ", t);
    }
    
    return root;
  }
}
