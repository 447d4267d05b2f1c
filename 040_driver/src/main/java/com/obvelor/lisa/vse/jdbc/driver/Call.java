/*
 * Builds request objects that carry a map of named arguments to an Endpoint and turn its reply
 * into typed results. Each nested subclass fills the shared arguments map in its constructor, then
 * one of its methods calls invoke, which passes the whole Call to endpoint.call and hands any
 * ExceptionWrapper reply to throwRemote. The connection-based constructor seeds id, url, user and
 * operation before a subclass adds its own keys, and the LinkedHashMap keeps that insertion order.
 * findHandlerMethod pairs a nested call class with a same-named handler method, and
 * adjustForPrepare rewrites the operation entry for statement preparation.
 */
package com.obvelor.lisa.vse.jdbc.driver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * all calls on the database emanate from a subclass of this class
 * 
 */

public abstract class Call {

	/**
	 * Keys of the arguments map; the uppercase phrases further down are values stored under
	 * OPERATION.
	 */
	public static final String ID = "id";
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String OPERATION = "operation";

	public static final String CONNECT = "CONNECT TO DATABASE";
	public static final String TO_NATIVE_SQL = "CONVERT TO NATIVE SQL";
	public static final String GET_DB_META_DATA = "DESCRIBE DATABASE META-DATA";
	public static final String PREPARE = "PREPARE ";
	public static final String ACQUIRE_OUTPUT_PARMS = "ACQUIRE OUTPUT PARAMETERS FOR ";

	public static final String SQL = "sql";
	public static final String SLOT = "slot";

	public static final String WHERE = "WHERE";
	public static final String VALUES = "VALUES";

	private transient Endpoint endpoint;

	/**
	 * Takes the text after the last '$' and lowercases its first letter, so Call$GetMetaData gives
	 * getMetaData. Only methods declared directly on handlerClass are searched, the first name
	 * match wins, and null means no match.
	 */
	public static Method findHandlerMethod(Class handlerClass, Class callClass) {
		Method[] methods = handlerClass.getDeclaredMethods();
		String name = callClass.getName();
		int start = name.lastIndexOf('$') + 1;
		name = name.substring(start, start + 1).toLowerCase() + name.substring(start + 1);
		for (int loop = 0; loop < methods.length; loop++) {
			if (name.equals(methods[loop].getName())) {
				return methods[loop];
			}
		}

		return null;
	}

	/**
	 * A missing or blank operation leaves the map untouched.
	 */
	static final void adjustForPrepare(Map map) {
		String operation = (String) map.get(OPERATION);
		if (operation != null) {
			operation = operation.trim();
			if (operation.length() == 0) {
				operation = null;
			}
		}

		if (operation != null) {
			// After trim the first token starts at index 0, so index is the word's length. For
			// "SELECT * FROM t" the map gets OPERATION = "PREPARE SELECT" and "SELECT" = "* FROM
			// t".
			String word = new StringTokenizer(operation).nextToken();
			int index = operation.indexOf(word) + word.length();
			map.put(OPERATION, PREPARE + word);
			map.put(word, operation.substring(index).trim());
		}
	}

	/**
	 * Leaves arguments and endpoint null, so invoke on such an instance throws IOException.
	 */
	protected Call() {
		super();
	}

	protected Call(Endpoint endpoint) {
		super();
		arguments = new LinkedHashMap();
		this.endpoint = endpoint;
	}

	protected Call(Connection connection, String operation, Endpoint endpoint) {
		this(endpoint);
		arguments.put(ID, connection.getId());
		arguments.put(URL, connection.getURL());
		arguments.put(USER, connection.getUser());
		arguments.put(OPERATION, operation);
	}

	/**
	 * sub classes should, in their constructors, fill this up
	 */
	protected Map arguments;

	public Map getArguments() {
		return arguments;
	}

	/**
	 * Every subclass result passes through here. A missing endpoint becomes an IOException, and a
	 * wrapped remote exception goes to throwRemote before anything is returned.
	 */
	protected Object invoke() throws IOException {
		Object returnValue;

		if (endpoint == null) {
			throw new IOException("Connection to virtual service model has been lost.");
		}

		returnValue = endpoint.call(this);

		if (returnValue instanceof ExceptionWrapper) {
			((ExceptionWrapper) returnValue).throwRemote();
		}

		return returnValue;
	}

	public static final class CanConnect extends Call {

		private CanConnect() {
			super();
		}

		CanConnect(String url, String user, Endpoint endpoint) {
			super(endpoint);
			arguments.put(URL, url);
			arguments.put(USER, user);
			arguments.put(OPERATION, CONNECT);
		}

		/**
		 * Expects the endpoint to reply with a Boolean.
		 */
		boolean canConnect() throws IOException {
			return ((Boolean) invoke()).booleanValue();
		}

	}

	public static final class GetNativeSQL extends Call {

		private GetNativeSQL() {
			super();
		}

		GetNativeSQL(Connection connection, String sql, Endpoint endpoint) {
			super(connection, TO_NATIVE_SQL, endpoint);
			arguments.put(SQL, sql);
		}

		/**
		 * falls back to the requested sql when no native form is returned
		 */
		String getNativeSQL() throws IOException {
			Object object = invoke();

			return (object == null) ? (String) arguments.get(SQL) : object.toString();
		}

	}

	public static final class GetMetaData extends Call {

		private GetMetaData() {
			super();
		}

		GetMetaData(Connection connection, Endpoint endpoint) {
			super(connection, GET_DB_META_DATA, endpoint);
		}

		Map getMetaData() throws IOException {
			Map map = (Map) invoke();

			// No reply yields an empty map rather than null.
			return (map == null) ? new LinkedHashMap() : map;
		}

	}

	public static final class GetPreparedStatementMetaData extends Call {

		private transient ParameterMetaData parameterMetaData;
		private transient RSMetaData resultSetMetaData;

		private GetPreparedStatementMetaData() {
			super();
		}

		GetPreparedStatementMetaData(Connection connection, String[] parts, String sql, Endpoint endpoint) {
			// The operation from parts[0] is rewritten by adjustForPrepare before the optional
			// parts[1]/parts[2] pair is added. That pair can replace the entry adjustForPrepare
			// stored under the first word.
			super(connection, parts[0], endpoint);
			adjustForPrepare(arguments);

			// The extra key/value pair is stored only when both are present.
			if ((parts[1] != null) && (parts[2] != null)) {
				arguments.put(parts[1], parts[2]);
			}

			arguments.put(SQL, sql);
		}

		void retrieveMetaData() throws IOException {
			// The reply is read as an array holding parameter metadata, then result-set metadata.
			// A null reply leaves both fields null, and the getters below then return fresh empty
			// objects.
			Object[] metaData = (Object[]) invoke();

			if (metaData != null) {
				parameterMetaData = (ParameterMetaData) metaData[0];
				resultSetMetaData = (RSMetaData) metaData[1];
			}
		}

		// the following methods are to be called once the VSE endpoint has
		// derived these from the requested sql.

		/**
		 * @return parameter meta data if any, never null
		 */
		ParameterMetaData getParameterMetaData() {
			return (parameterMetaData == null) ? new ParameterMetaData() : parameterMetaData;
		}

		/**
		 * @return the result set metaData if any, never null
		 */
		RSMetaData getResultSetMetaData() {
			return (resultSetMetaData == null) ? new RSMetaData() : resultSetMetaData;
		}

	}

	public static final class GetQueryResults extends Call {

		private GetQueryResults() {
			super();
		}

		GetQueryResults(Connection connection, String[] parts, String sql, int slot, Endpoint endpoint) {
			// Unlike the prepare call, the operation is sent unchanged.
			super(connection, parts[0], endpoint);

			if ((parts[1] != null) && (parts[2] != null)) {
				arguments.put(parts[1], parts[2]);
			}

			arguments.put(SQL, sql);
			// The slot travels as text, so 3 is sent as "3".
			arguments.put(SLOT, String.valueOf(slot));
		}

		ResultSet getResultSet() throws IOException {
			ResultSet resultSet = (ResultSet) invoke();

			return (resultSet == null) ? new ResultSet() : resultSet;
		}

		int getCount() throws IOException {
			return cleanseForCount(invoke());
		}

		/**
		 * A ResultSet or null reply is returned as is, and any other reply is turned into a count.
		 */
		Object getUnknown() throws IOException {
			Object object = invoke();

			if ((object != null) && !(object instanceof ResultSet)) {
				object = cleanseForCount(object);
			}

			return object;
		}

		/**
		 * converts a string, boolean or missing result to an integer count
		 */
		private Integer cleanseForCount(Object object) {
			Integer integer;

			// A string such as " 5 " becomes 5 and true becomes 1. A non-numeric string throws
			// NumberFormatException, and any other non-Integer type fails the cast below.
			if (object instanceof String) {
				object = new Integer(object.toString().trim());
			}

			if (object instanceof Boolean) {
				object = new Integer(((Boolean) object).booleanValue() ? 1 : 0);
			}

			// No reply counts as 0.
			integer = (object == null) ? Integer.valueOf("0") : (Integer) object;
			return integer;
		}

	}

	public static final class GetStoredProcedureOutputParameters extends Call {

		private GetStoredProcedureOutputParameters() {
			super();
		}

		GetStoredProcedureOutputParameters(Connection connection, String[] parts, String sql, Endpoint endpoint) {
			// The operation gets a prefix, so "CALL" becomes "ACQUIRE OUTPUT PARAMETERS FOR CALL".
			super(connection, ACQUIRE_OUTPUT_PARMS + parts[0], endpoint);

			if ((parts[1] != null) && (parts[2] != null)) {
				arguments.put(parts[1], parts[2]);
			}

			arguments.put(SQL, sql);
		}

		Row getParameters() throws IOException {
			Object[] returnValue = (Object[]) invoke();

			// Only the first element of the reply array is used, and a null reply gives null.
			return (returnValue == null) ? null : (Row) returnValue[0];
		}

	}

	/**
	 * what drivers are loaded
	 */

	public static final class GetLoadedDrivers extends Call {

		private GetLoadedDrivers() {
			super();
		}

		/**
		 * Monitoring calls like this one send an empty argument map with no connection keys or
		 * operation.
		 */
		public GetLoadedDrivers(Endpoint endpoint) {
			super(endpoint);
		}

		public List getClassNames() throws IOException {
			// The reply is cast without a check, so a null reply is returned as null.
			return (List) invoke();
		}

	}

	/**
	 * how is the JDBC driver executing
	 */
	public static final class GetExecutionStatistics extends Call {

		private GetExecutionStatistics() {
			super();
		}

		public GetExecutionStatistics(Endpoint endpoint) {
			super(endpoint);
		}

		public Map getStatistics() throws IOException {
			return (Map) invoke();
		}

	}

	/**
	 * what is being currently recorded
	 */
	public static final class GetRecordingEntities extends Call {

		private GetRecordingEntities() {
			super();
		}

		public GetRecordingEntities(Endpoint endpoint) {
			super(endpoint);
		}

		public List getEntities() throws IOException {
			return (List) invoke();
		}

	}

}
