package com.obvelor.lisa.test;

import java.util.Map;

/**
 * The run time view of a model execution that nodes, filters and assertions work against.
 * Implemented by {@link TestExec}.
 */
public interface ITestExec {

	void raiseEvent(int event, String shortDesc, String longDesc, Throwable throwable);

	void raiseEvent(int event, String shortDesc, String longDesc);

	void raiseEvent(int event, String shortDesc, String longDesc, boolean parseProps);

	void raiseEvent(int event, String shortDesc, String longDesc, boolean parseProps, boolean quiet);

	long getLastNodeResponseTime();

	void log(String msg);

	void log(String msg, String longMsg);

	void setNextNode(String nextNode);

	String getNextNode();

	String getCurrentNodeName();

	void setLastResponse(Object res);

	Object getNodeResponse(String nodeName);

	Object getLastResponse();

	boolean getStateBoolean(String key, boolean def);

	int getStateInt(String key, int def);

	String getStateString(String key, String def);

	void setEncryptedStateValue(String unencryptedKey, String encryptedKey, String vValue);

	String getEncryptedStateString(String unencryptedKey, String encryptedKey, String def);

	Object getStateObject(String sKey);

	Object getStateValue(String sKey);

	void setStateValue(String sKey, Object vValue);

	void setStateObject(String sKey, Object vValue);

	void setStateValue(String sKey, Object vValue, boolean log);

	void removeState(String sKey);

	void setStateValues(Map props, boolean log);

	void setStateValues(Map props, boolean log, boolean parseInState);

	Map<String, Object> getAllState();

	boolean isShootBlanks();

	@Deprecated
	Object exececuteExpression(String script);

	String parseInState(String sContent);

	@Deprecated
	void parseInState(StringBuffer sContent);

	void parseInState(StringBuilder sContent);

	String[] getStateProps();
}
