/*
 * Swing table model that shows one JMX attribute per row, taken from a list of
 * ObjectAttributeInfo, across five columns. Name, type and description come straight from each
 * row, while the current value is read from the agent through the held JMXConnection each time a
 * cell is drawn. Only the value-type column can be edited: it shows a type name from
 * MetricCollector's table, and an edited name is turned back into that table's int code.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.stats.MetricCollector;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model listing the attributes of a JMX object.
 * 
 */
public class AttributeListTableModel extends AbstractTableModel {

   /** Logging. */
   private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.jmx");

   /** Column headers. */
   private static final String[] COLUMNS = { "Name", "Type",
         "Description", "Current Value", "Value Type" };
   
   /** Column indexes. */
   public final static int NAME_COL = 0, TYPE_COL = 1, DESC_COL = 2,
         VALUE_COL = 3, VALUETYPE_COL = 4;

   /** link back to jmx. */
   private JMXConnection jmx;
   
   /** all the attributes. */
   private List attribs;

   /**
    * Starts with an empty list so getRowCount returns 0 before any attributes are given.
    */
   public AttributeListTableModel() { 
      attribs = new LinkedList();
   }

   public AttributeListTableModel(JMXConnection jmx, List attribs) {
      setAttributes(jmx, attribs);
   }

   /**
    * The list is kept as given, not copied, so later changes to it show once refresh tells the
    * table listeners to re-read every cell.
    */
   public void setAttributes(JMXConnection jmx, List attribs) {
      this.jmx = jmx;
      this.attribs = attribs;
      refresh();
   }
   
   public void refresh() {
      fireTableDataChanged();
   }

   public int getRowCount() {
      return this.attribs.size();
   }

   /**
    * Reports five columns, including VALUETYPE_COL (4), which getValueAt, setValueAt and
    * isCellEditable handle.
    */
   public int getColumnCount() {
      return COLUMNS.length;
   }

   public Object getValueAt(int row, int col) {
      // Every element of the list must be an ObjectAttributeInfo, or this cast throws
      // ClassCastException.
      ObjectAttributeInfo fullrow = (ObjectAttributeInfo) this.attribs.get(row);
      switch (col) {
         case NAME_COL:
            return fullrow.getAttribName();
         case TYPE_COL:
            return fullrow.getAttribType();
         case DESC_COL:
            return fullrow.getAttribDesc();
         // The value is fetched again on each call, so every repaint of this cell queries the
         // agent.
         case VALUE_COL:
            try {
               Object rv = fullrow.getValue(jmx);
               return rv;
            } catch (Exception ex) {
               if (log.isDebugEnabled())
                  log.debug("Unable to get attribute value: " + ex.getMessage(), ex);
            }
            // Reached only when reading the value threw: the cell shows this text instead of
            // passing the exception to Swing, and the cause is logged only at debug level.
            return "(Unable to read Attribute)";
         case VALUETYPE_COL:
            // The int value type is an index into VALUETYPE_STRINGS, and setValueAt maps names
            // back through convertValueType, so the two must agree on the same codes.
            String typName = MetricCollector.VALUETYPE_STRINGS[fullrow.getValueType()];
            return typName;
      }
      // Returned only for a column index outside 0 to 4.
      return "";
   }

   /** Only the value type column can be changed. */
   public void setValueAt(Object aValue, int row, int col) {
      ObjectAttributeInfo fullrow = (ObjectAttributeInfo) this.attribs.get(row);
      switch (col) {
         case VALUETYPE_COL:
            String typName = aValue.toString();
            // The edited cell value is turned into a type name with toString, so any object that
            // prints as a known type name is accepted.
            int typ = MetricCollector.convertValueType(typName);
            fullrow.setValueType(typ);
            break;
      }
   }

   /**
    * The current value and value type columns report Object, leaving rendering to the table's
    * default for that class.
    */
   public Class getColumnClass(int col) {
      switch (col) {
         case NAME_COL:
            return String.class;
         case TYPE_COL:
            return String.class;
         case DESC_COL:
            return String.class;
         default:
            return Object.class;
      }
   }

   public boolean isCellEditable(int row, int col) {
      return col == VALUETYPE_COL;
   }
   
   public String getColumnName(int col) {
      return COLUMNS[col];
   }

}
