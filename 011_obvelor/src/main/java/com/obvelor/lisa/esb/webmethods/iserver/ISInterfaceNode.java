/*
 * ISNode variant that only passes its name and namespace to ISNode.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

public class ISInterfaceNode extends ISNode {
	
	public ISInterfaceNode(String name, String nameSpace) {
		super(name, nameSpace);
	}
}
