/*
 * Named tree node that hands its parent a three-element array of the name and two empty strings.
 */
package com.obvelor.lisa.esb.webmethods.idata;

public class IDataArrayTreeNode extends IDataTreeNode {

  public IDataArrayTreeNode(String name) {
    super(new Object[] {name, "", ""});
  }
  
}
