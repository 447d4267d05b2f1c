package com.obvelor.lisa.esb.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One named, typed value of a DataTree with its child nodes. An array node keeps the element type
 * and the number of dimensions of its raw array value.
 */
public class DataNode implements Serializable
{
	private String name;
	private Object value;
	private int type;
	private boolean arrayOrTableType;
	private int rawArrayType;
	private int rawArrayDemension;
	private List<DataNode> children = new ArrayList<DataNode>();

	public DataNode()
	{
	}

	public DataNode(String name, Object value, int type, boolean arrayOrTableType)
	{
		this.name = name;
		this.value = value;
		this.type = type;
		this.arrayOrTableType = arrayOrTableType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isArrayOrTableType()
	{
		return arrayOrTableType;
	}

	public int getRawArrayType()
	{
		return rawArrayType;
	}

	public void setRawArrayType(int rawArrayType)
	{
		this.rawArrayType = rawArrayType;
	}

	public int getRawArrayDemension()
	{
		return rawArrayDemension;
	}

	public void setRawArrayDemension(int rawArrayDemension)
	{
		this.rawArrayDemension = rawArrayDemension;
	}

	public List<DataNode> getChildren()
	{
		return children;
	}

	public void addChild(DataNode child)
	{
		children.add(child);
	}

	public int getNumberOfChildren()
	{
		return children.size();
	}

	public String toString()
	{
		return name + "=" + value;
	}
}
