package com.obvelor.lisa.esb.webmethods.iserver;

import com.obvelor.util.StrUtil;

import java.util.ArrayList;

/**
 * Service node
 */
public class ISServiceNode extends ISNode implements HoldsFields{

	private String serviceType;
	private ArrayList inFields = new ArrayList();
	private ArrayList outFields = new ArrayList();
	
	public ISServiceNode(String name, String type, String serviceType){
		super(name, type);
		this.serviceType = serviceType;
	}
	
	/**
	 * Determines whether or not to show this node. Only supported service types will return true
	 * unless the show property is being overridden
	 * @return whether the node is shown
	 */
	public boolean show(){
		if (overrideShow)
			return show;
		return StrUtil.isStringInStrings(serviceType, supportedServiceTypes, false);
	}
	
	public void addInField(ISField field){
		inFields.add(field);
	}
	
	public void addOutField(ISField field){
		outFields.add(field);
	}
	
	/**
	 * Returns the live list, never null; changes made by a caller show up in this node.
	 */
	public ArrayList getInFields(){
		return inFields;
	}
	
	public ArrayList getOutFields(){
		return outFields;
	}
	
	public String getServiceType(){
		return serviceType;
	}
	
	public void setServiceType(String serviceType){
		this.serviceType = serviceType;
	}
}
