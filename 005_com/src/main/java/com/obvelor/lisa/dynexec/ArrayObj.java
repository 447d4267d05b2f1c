package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An array: one DynObject for each element.
 */
public class ArrayObj extends DynObject {
	private static final long serialVersionUID = 1L;

	static final String ITEMS_TAG = "Items";

	private List<DynObject> arrayValues = new ArrayList<DynObject>();

	public ArrayObj(Class cls) {
		super(cls);
	}

	public List<DynObject> getArrayValues() {
		return arrayValues;
	}

	public void setValue(Object value) {
		super.setValue(value);
		arrayValues = new ArrayList<DynObject>();
		if (value == null)
			return;
		Class ct = value.getClass().getComponentType();
		for (int i = 0; i < Array.getLength(value); i++) {
			Object o = Array.get(value, i);
			arrayValues.add(makeDynObjectFrom(o == null || ct.isPrimitive() ? ct : o.getClass(), o));
		}
	}

	public void reconstitute(TestExec ts) throws DynExecEx {
		Object p = getPropValue(ts);
		if (p != null) {
			value = p;
		} else if (!isNull) {
			Object a = Array.newInstance(getValueClass().getComponentType(), arrayValues.size());
			for (int i = 0; i < arrayValues.size(); i++) {
				DynObject d = arrayValues.get(i);
				d.reconstitute(ts);
				Array.set(a, i, d.getValue());
			}
			value = a;
		}
		super.reconstitute(ts);
	}

	public void fillAllPropertiesReferenced(Collection c) {
		for (DynObject d : arrayValues)
			d.fillAllPropertiesReferenced(c);
		super.fillAllPropertiesReferenced(c);
	}

	public void fillAllPropertiesSet(Collection c) {
		for (DynObject d : arrayValues)
			d.fillAllPropertiesSet(c);
		super.fillAllPropertiesSet(c);
	}

	protected void readSubXML(Element e, ClassLoader loader, boolean loadClasses) throws DynExecEx {
		Element items = XMLUtils.findChildElement(e, ITEMS_TAG);
		if (items != null)
			for (Element de : XMLUtils.findChildElements(items, DYNOBJECT_TAG))
				arrayValues.add(readDynObject(de, loader, loadClasses));
	}

	protected void writeSubXML(PrintWriter pw) {
		XMLUtils.streamOpenTag(pw, ITEMS_TAG);
		for (DynObject d : arrayValues)
			d.writeXML(pw);
		XMLUtils.streamCloseTag(pw, ITEMS_TAG);
	}

	public DynObjectEditorBase getSwingEditor(boolean readOnly) {
		return new DynObjectEditorBase(readOnly);
	}

	public Object clone() throws CloneNotSupportedException {
		ArrayObj d = (ArrayObj) super.clone();
		d.arrayValues = new ArrayList<DynObject>();
		for (DynObject o : arrayValues)
			d.arrayValues.add((DynObject) o.clone());
		return d;
	}
}
