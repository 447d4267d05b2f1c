/*
 * Value tree node that also keeps an integer type code, meant to be one of the listed constants,
 * with the name and value passed to the parent constructor.
 */
package com.obvelor.lisa.esb.webmethods.idata;

public class IDataArrayValueTreeNode extends IDataValueTreeNode {
  
  public static final int STRING_TYPE = 1;
  public static final int INT_TYPE = 2;
  public static final int SHORT_TYPE = 3;
  public static final int LONG_TYPE = 4;
  public static final int DOUBLE_TYPE = 5;
  public static final int FLOAT_TYPE = 6;
  public static final int OBJECT_TYPE = 7;
  public static final int BYTE_TYPE = 8;
  
  protected int type = STRING_TYPE;
  
  public IDataArrayValueTreeNode(String name, Object value, int type) {
    super(name, value);
    // Any int is stored unchecked, and the STRING_TYPE default is always replaced here.
    this.type = type;
  }
  
  public int getType() {
    return type;
  }
  
}
