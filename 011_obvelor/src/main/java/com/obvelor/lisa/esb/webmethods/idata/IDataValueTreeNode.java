package com.obvelor.lisa.esb.webmethods.idata;

/** This class implements an individual element of an IData.
 *  each of these has a 'name' and a 'value'.  For each of these,
 *	the column "0" is name, and column "1" is value.
 */
public class IDataValueTreeNode extends IDataTreeNode
{
    /**
     * Column 0 holds the name and column 1 the value, as tree2IData reads them.
     */
    public IDataValueTreeNode(String name, Object value) {
    	super(new Object[]{name, value});
    }
}
