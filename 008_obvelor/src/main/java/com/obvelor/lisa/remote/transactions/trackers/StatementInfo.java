package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * this is a simple tracker for a statement: its sql, the parameters set on it and its result
 */
public class StatementInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_statementClass;
	private String m_connectionClass;
	private String m_connectionMethod;
	private String m_sql;
	private String m_procDef;
	private ParamList m_params = new ParamList();
	private List m_batchSqls;
	private List m_batchParams;
	private StatementParameter[] m_paramMetaData;
	private transient MultiDataSet m_result;
	private transient boolean m_closed;

	public StatementInfo() {
	}

	/**
	 * The statement of the given class the given connection method (prepareStatement, ...) made.
	 */
	public StatementInfo(String statementClass, String connectionClass, String connectionMethod) {
		m_statementClass = statementClass;
		m_connectionClass = connectionClass;
		m_connectionMethod = connectionMethod;
	}

	public String getStatementClass() {
		return m_statementClass;
	}

	public String getConnectionClass() {
		return m_connectionClass;
	}

	public String getConnectionMethod() {
		return m_connectionMethod;
	}

	public String getSql() {
		return m_sql;
	}

	public void setSql(String sql) {
		m_sql = sql;
	}

	public String getProcDef() {
		return m_procDef;
	}

	public ParamList getParams() {
		if (m_params == null) m_params = new ParamList();
		return m_params;
	}

	public List getBatchParams() {
		return m_batchParams;
	}

	public void addParam(ParamInfo param) {
		getParams().add(param);
	}

	public void addParam(Object key, Object value) {
		getParams().put(key, value);
	}

	/** the parameter values in the order they were set */
	public List getParamValues() {
		List values = new ArrayList();
		for (Object o : getParams()) values.add(((ParamInfo) o).getValue());
		return values;
	}

	public MultiDataSet getResult() {
		return m_result;
	}

	public void setResult(MultiDataSet result) {
		m_result = result;
	}

	public boolean isClosed() {
		return m_closed;
	}

	public void setClosed(boolean closed) {
		m_closed = closed;
	}

	public StatementParameter[] getParameterData() {
		return m_paramMetaData;
	}

	public void setParameterData(StatementParameter[] params) {
		m_paramMetaData = params;
	}

	/** keeps the parameter metadata of the statement, so a virtual statement can answer it later */
	public void cacheParameterMetaData(PreparedStatement ps) {
		try {
			ParameterMetaData md = ps.getParameterMetaData();
			StatementParameter[] params = new StatementParameter[md.getParameterCount()];
			for (int i = 0; i < params.length; i++) {
				StatementParameter p = params[i] = new StatementParameter();
				p.setMode(md.getParameterMode(i + 1));
				p.setType(md.getParameterType(i + 1));
				p.setTypeName(md.getParameterTypeName(i + 1));
				p.setClassName(md.getParameterClassName(i + 1));
				p.setPrecision(md.getPrecision(i + 1));
				p.setScale(md.getScale(i + 1));
				p.setNullable(md.isNullable(i + 1));
				p.setSigned(md.isSigned(i + 1));
			}
			m_paramMetaData = params;
		} catch (Throwable t) {
			// drivers without parameter metadata leave it unset
		}
	}

	/** a {@link ParameterMetaData} answering from the kept parameter data */
	public ParameterMetaData getParameterMetaData(ClassLoader cl) {
		final StatementParameter[] params = m_paramMetaData != null ? m_paramMetaData : new StatementParameter[0];
		return (ParameterMetaData) Proxy.newProxyInstance(cl, new Class[] {ParameterMetaData.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if ("getParameterCount".equals(name)) return Integer.valueOf(params.length);
				if ("isWrapperFor".equals(name)) return Boolean.FALSE;
				if ("unwrap".equals(name)) return null;
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(name)) return Boolean.valueOf(proxy == args[0]);
					if ("hashCode".equals(name)) return Integer.valueOf(System.identityHashCode(proxy));
					return "ParameterMetaData@" + Integer.toHexString(System.identityHashCode(proxy));
				}
				StatementParameter p = params[((Number) args[0]).intValue() - 1];
				if ("getParameterMode".equals(name)) return Integer.valueOf(p.getMode());
				if ("getParameterType".equals(name)) return Integer.valueOf(p.getType());
				if ("getParameterTypeName".equals(name)) return p.getTypeName();
				if ("getParameterClassName".equals(name)) return p.getClassName();
				if ("getPrecision".equals(name)) return Integer.valueOf(p.getPrecision());
				if ("getScale".equals(name)) return Integer.valueOf(p.getScale());
				if ("isNullable".equals(name)) return Integer.valueOf(p.getNullable());
				if ("isSigned".equals(name)) return Boolean.valueOf(p.isSigned());
				throw new UnsupportedOperationException(name);
			}
		});
	}

	public String toXML() {
		return XStreamFactory.newJDBCStream().toXML(this);
	}

	public StatementInfo fromXML(String xml) {
		return (StatementInfo) XStreamFactory.newJDBCStream().fromXML(xml);
	}

	/** the sql, with the parameter values after it when withParams */
	public String toString(boolean withParams) {
		StringBuffer sb = new StringBuffer(String.valueOf(m_sql));
		if (withParams) {
			for (Object o : getParams()) {
				ParamInfo p = (ParamInfo) o;
				sb.append("\n").append(p.getKey()).append(" = ").append(p.getValue());
			}
		}
		return sb.toString();
	}

	public String toString() {
		return toString(false);
	}

	/** the parameters set on the statement, as a list that can also take a key and value */
	public static class ParamList extends ArrayList<ParamInfo> {
		private static final long serialVersionUID = 1L;

		public void put(Object key, Object value) {
			add(new ParamInfo(key, value));
		}
	}
}
