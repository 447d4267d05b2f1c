/*
 * ISNode variant that stays visible unless its override applies.
 */
package com.obvelor.lisa.esb.webmethods.iserver;

public class ISPackageNode extends ISNode {

	public ISPackageNode(String name, String nameSpace) {
		super(name, nameSpace);		
	}
	
	/**
	 * When overrideShow is set, the stored show flag decides.
	 */
	@Override
	public boolean show() {
		if(overrideShow)
			return show;
		// always show packages
		return true;
	}
}
