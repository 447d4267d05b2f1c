package com.obvelor.lisa.remote.vse.jdbc;

import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.utils.YStreamGen;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Proxy handler that, while VSE recording is on, fakes a result set by growing rows and columns
 * from the getter calls the caller makes; otherwise every call passes straight to the wrapped
 * result set.
 */
public class VSEJDBCResultSetHandler implements InvocationHandler {
	private VSEJDBCResultSet m_rs;
	private transient int m_row = -1;
	private transient String m_url;
	private transient Properties m_properties;
	private transient Map m_parameters;

	public VSEJDBCResultSetHandler(VSEJDBCResultSet rs) {
		m_rs = rs;
	}
	
	/**
	 * On deserialization the transient row cursor would otherwise be 0, so it is reset to -1 to
	 * restart before the first row.
	 */
	private Object readResolve() {
		m_row = -1;
		return this;
	}

    public String getUrl() {
        return m_url;
    }

    public void setUrl(String url) {
        m_url = url;
    }
    
    public Properties getProperties() {
        return m_properties;
    }

    public void setProperties(Properties properties) {
        m_properties = properties;
    }
    
    public Map getParameters() {
        return m_parameters;
    }

    public void setParameters(Map parameters) {
        m_parameters = parameters;
    }
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (VSEDispatcher.isVSERecording()) {
			if (method.getName().equals("next")) {
				// m_row counts next() calls: -1 before any, 0 on the first call, 1 on the second.
				m_row++;
				if (m_row == 0) { // the first row is always reported as present
					return Boolean.TRUE;
				} else if (m_row == 1) {
					// Row count including the existing first row: manual mode always gives 2 rows;
					// otherwise randomInt(8) decides, and a result below 2 adds none.
					int rows = VSEDispatcher.isManualRecordingMode() ? 2: YStreamGen.randomInt(8);
					if (m_rs.rows().isEmpty())
						m_rs.rows().add(new ArrayList());
					List firstRow = (List)m_rs.rows().get(0);
					for(int i = 1; i < rows; i++) {
						List row = new ArrayList();
						for(int j = 0; j < m_rs.columns().size(); j++) {
							// Each generated cell takes the class of the same column in the first
							// row, so the first row must hold one value per column by now.
							row.add(YStreamGen.generate(firstRow.get(j).getClass(),new Object[]{new Integer(i),new Integer(j)}));
						}
						m_rs.rows().add(row);
					}
					
					VSEFrame stored = VSEDispatcher.getStoredFrame("JDBC");
					if (stored != null) {
						if (VSEDispatcher.isManualRecordingMode()) {
							VSEJDBCResultSet rs = (VSEJDBCResultSet)YStreamGen.query(stored.getClassName(), stored.getMethod(),
								stored.getArguments(), VSEJDBCResultSet.class, m_rs);
							// The stored frame's query result replaces the columns and rows in
							// place, because m_rs is the object the proxy hands out.
							m_rs.columns().clear();
							m_rs.columns().putAll(rs.columns());
							m_rs.rows().clear();
							m_rs.rows().addAll(rs.rows());
						}
	
						Object[] args2 = stored.getArguments();
						// The connection URL, properties and parameters go first, then the stored
						// arguments; for 2 stored arguments the frame gets 5.
						Object[] newArgs = new Object[args2.length + 3];
						newArgs[0] = m_url;
						newArgs[1] = m_properties;
						newArgs[2] = m_parameters;
						System.arraycopy(args2, 0, newArgs, 3, args2.length);
						
						stored.setArguments(newArgs);
						stored.setResult(proxy);
						JMSAgentClient.sendVSEFrame(stored,false);
					}					
				}
			}
			
			// Getter calls before the second next() define the column layout and fill in the first
			// row; once m_row reaches 1 they go to m_rs.
			if (m_row < 1) { // we can only add columns before first row
				if (method.getName().startsWith("get") && args != null && args.length == 1) {
					if (args[0] instanceof String)
						m_rs.addColumn((String)args[0]);
					if (args[0] instanceof Integer)
						m_rs.addColumn();
					Object ret = YStreamGen.generate(method.getReturnType(),args);
					List firstRow = m_rs.rows().isEmpty() ? null: (List)m_rs.rows().get(0);
					if (firstRow == null)
						m_rs.rows().add(firstRow = new ArrayList());
					firstRow.add(ret);
					return ret;
				}
			}

		}
		
		// Also reached for recorded getters when the argument is neither a String nor an Integer.
		try {
			return method.invoke(m_rs, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
