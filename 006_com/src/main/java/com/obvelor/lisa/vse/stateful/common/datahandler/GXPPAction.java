/*
 * Holds one rule that runs an XPath query, with its own namespace prefix map, against a request
 * body and writes a non-empty result into a chosen part of the request. The query runs either on a
 * parsed DOM document or on the raw body string, and both paths then share one update step that
 * switches on the target's type. An editor checks a rule with isEditorValid, and the clipboard
 * classes copy lists of rules as XML.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.xml.XMLXPathUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;

public final class GXPPAction {

	/**
	 * Kinds of request field a result can be written to; each carries a display label read from
	 * module resources, which toString returns.
	 */
	public static enum DataType {
		OPERATION(ModuleVSE.resources.get("vse.stateful.common.datahandler.GXPPAction.DataType.OPERATION")),
		ARGUMENT(ModuleVSE.resources.get("vse.stateful.common.datahandler.GXPPAction.DataType.ARGUMENT")),
		ATTRIBUTE(ModuleVSE.resources.get("vse.stateful.common.datahandler.GXPPAction.DataType.ATTRIBUTE")),
		META_DATA(ModuleVSE.resources.get("vse.stateful.common.datahandler.GXPPAction.DataType.META_DATA")),
		REQUEST_BODY(ModuleVSE.resources.get("vse.stateful.common.datahandler.GXPPAction.DataType.REQUEST_BODY"));

		private String _name;

		DataType(String theName) {
			_name = theName;
		}

		public String toString() {
			return _name;
		}
	}

	/**
	 * Names the destination field: the type alone for operation and body, or the type plus a
	 * parameter name for argument, attribute and metadata.
	 */
	public static final class DataItem {
		private DataType _type;
		private String _name;

		/**
		 * The constructor stores both values as given, without the null and trim handling of the
		 * setters.
		 */
		DataItem(DataType theType, String theName) {
			_type = theType;
			_name = theName;
		}

		public DataType getType() {
			return _type;
		}

		public void setType(DataType theType) {
			// A null type falls back to REQUEST_BODY, so this setter never leaves the type null.
			_type = theType == null ? DataType.REQUEST_BODY : theType;
		}

		public boolean needsName() {
			return _type != DataType.OPERATION && _type != DataType.REQUEST_BODY;
		}

		public String getName() {
			return _name;
		}

		public void setName(String theName) {
			// Blank input clears the name to null; otherwise surrounding spaces are dropped, so "
			// id " becomes "id".
			_name = StrUtil.isEmpty(theName) ? null : theName.trim();
		}

		boolean isNotValid() {
			return needsName() && StrUtil.isEmpty(_name);
		}

		@Override
		public boolean equals(Object anObject) {
			if (anObject instanceof DataItem) {
				DataItem theOther = (DataItem) anObject;

				if (_type == theOther._type) {
					if (_name == null && theOther._name == null) {
						return true;
					} else if (_name == null || theOther._name == null) {
						return false;
					} else {
						return _name.equals(theOther._name);
					}
				}
			}

			return false;
		}

		@Override
		public int hashCode() {
			// Combines the type hash, shifted into the upper bits, with the name hash; items equal
			// under equals share type and name and so share this value.
			int result = _type.hashCode() << 16;

			if (_name != null) {
				result += _name.hashCode();
			}

			return result;
		}
	}

	/**
	 * By default a rule replaces the whole request body with its result. getTarget hands out this
	 * live item, which callers change in place.
	 */
	private DataItem _target = new DataItem(DataType.REQUEST_BODY, null);
	private String _query = null;
	/**
	 * Prefix to URI bindings passed to the query; insertion order is kept.
	 */
	private Map<String, String> _nsMap = new LinkedHashMap<String, String>();

	public DataItem getTarget() {
		return _target;
	}

	public String getQuery() {
		return _query;
	}

	public void setQuery(String theQuery) {
		_query = StrUtil.isEmpty(theQuery) ? null : theQuery;
	}

	public Map<String, String> getNSMap() {
		return _nsMap;
	}

	public void setNSMapFrom(Map<String, String> theMap) {
		// Replaces the contents rather than the map itself, so references obtained from getNSMap
		// stay current; null leaves the map empty.
		_nsMap.clear();

		if (theMap != null) {
			_nsMap.putAll(theMap);
		}
	}

	/**
	 * Returns the message for the first problem found, a missing target name before a missing
	 * query, or null when the rule is complete.
	 */
	String isEditorValid() {
		if (_target.isNotValid()) {
			return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPAction.str.0");
		} else if (StrUtil.isEmpty(_query)) {
			return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.GXPPAction.str.1");
		}

		return null;
	}

	boolean apply(Request theReq, Document theDoc) throws Exception {
		String val = XMLXPathUtils.makeStringResponse(XMLXPathUtils.executeXPath(_query, theDoc, _nsMap));

		// An empty result leaves the request untouched and reports false.
		if (StrUtil.isEmpty(val)) {
			return false;
		}

		updateRequest(theReq, val);

		return true;
	}

	boolean apply(Request theReq, String theBody) throws Exception {
		// Evaluates the query directly on the body text without building a DOM.
		String val = XMLXPathUtils.vtdXpath(theBody, _query, _nsMap);

		if (StrUtil.isEmpty(val)) {
			return false;
		}

		// The update holds the request's monitor, so concurrent calls of this method on one
		// request apply their updates one at a time.
		synchronized (theReq) {
			updateRequest(theReq, val);
		}

		return true;
	}

	/**
	 * Operation and body are overwritten with the value; argument, attribute and metadata each
	 * gain a new parameter named by the target.
	 */
	private void updateRequest(Request theReq, String theVal) {
		switch (_target.getType()) {
			case OPERATION:
				theReq.setOperation(theVal);
				break;
			case ARGUMENT:
				theReq.getArguments().addParameter(new Parameter(_target.getName(), theVal));
				break;
			case ATTRIBUTE:
				theReq.getAttributes().addParameter(new Parameter(_target.getName(), theVal));
				break;
			case META_DATA:
				theReq.getMetaData().addParameter(new Parameter(_target.getName(), theVal));
				break;
			case REQUEST_BODY:
				theReq.setBodyText(theVal);
				break;
			default:
				break;
		}
	}
}
