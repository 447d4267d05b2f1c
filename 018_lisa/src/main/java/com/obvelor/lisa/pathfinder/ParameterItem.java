/*
 * Mutable holder for a parameter's key and value, the transaction frames it came from, and whether
 * it belongs in a data set.
 */
package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.List;

public class ParameterItem{
	private String key;
	private String value;
	private List<TransactionFrame> sourceList = new ArrayList<TransactionFrame>();
	private boolean isDataset=false;	

	/**
	 * The source list starts with the given frame, even when that frame is null.
	 */
	public ParameterItem(String key,String value,boolean isDataset,TransactionFrame source) {
		super();
		this.setKey(key);
		this.setValue(value);
		this.setDataset(isDataset);
		sourceList.add(source);
	}
	
	/**
	 * Defaults isDataset to true, overriding the field's false initializer.
	 */
	public ParameterItem(String key,String value,TransactionFrame source) {
		this(key,value,true,source);
	}
	
	/**
	 * Returns the live list, so callers can append further source frames.
	 */
	public List<TransactionFrame> getSourceList() {
		return sourceList;
	}
	/**
	 * Replaces the list reference, so later additions go into the caller's list.
	 */
	public void setSourceList(List<TransactionFrame> sourceList) {
		this.sourceList = sourceList;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isDataset(){
		return isDataset;
	}
	
	public void setDataset(boolean isDataset) {
		this.isDataset = isDataset;
	}
	
	
}
