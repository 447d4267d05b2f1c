package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.utils.YStreamGen;
import com.obvelor.lisa.remote.vse.VSEDispatcher;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.jdbc.VSEJDBCResultSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VSEJCAResultSetHandler implements InvocationHandler {
	private VSEJCAResultSet m_rs;

	/**
	 * -1 before the first next(); 0 while the first row is read; 1 once the rest have been
	 * generated.
	 */
	private int m_row = -1;

	public VSEJCAResultSetHandler(VSEJCAResultSet rs) {
		m_rs = rs;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("next")) {
			m_row++;
			// The first next() always succeeds, so the caller reads row 0 while getters record its
			// columns.
			if (m_row == 0) return Boolean.TRUE;
			if (m_row == 1) {
				// randomInt(8) gives the row total; the loop adds rows 1 to rows-1, so when the
				// value is 0 or 1 only the first row remains.
				int rows = YStreamGen.randomInt(8);
				if (m_rs.rows().isEmpty())
					m_rs.rows().add(new ArrayList());
				List firstRow = (List) m_rs.rows().get(0);

				for (int i = 1; i < rows; i++) {
					List row = new ArrayList();
					for (int j = 0; j < m_rs.columns().size(); j++) {
						// Each generated cell takes the type of the first row's value in the same
						// column and is seeded with its row and column index.
						row.add(YStreamGen.generate(firstRow.get(j).getClass(), new Object[] { new Integer(i), new Integer(j) }));
					}
					m_rs.rows().add(row);
				}

				VSEFrame sf = VSEDispatcher.getStoredFrame("JCA");
				if (sf != null) {
					if (VSEDispatcher.isManualRecordingMode()) {
						// In manual mode the generated data is replaced wholesale by the queried
						// result set, with the current set given as the default.
						VSEJDBCResultSet rs = (VSEJDBCResultSet) YStreamGen.query(sf.getClassName(), sf.getMethod(), sf.getArguments(), VSEJDBCResultSet.class, m_rs);
						m_rs.columns().clear();
						m_rs.columns().putAll(rs.columns());
						m_rs.rows().clear();
						m_rs.rows().addAll(rs.rows());
					}

					// The frame receives the proxy, not m_rs, so replay sees the same handler.
					sf.setResult(proxy);

					JMSAgentClient.sendVSEFrame(sf, false);
				}
			}
		}

		// Before the second next(), each single-argument getter both defines a column and fills
		// row 0, so getter order sets the column order.
		if (m_row < 1 && method.getName().startsWith("get") && args != null && args.length == 1) {
			if (args[0] instanceof String) m_rs.addColumn((String) args[0]);
			if (args[0] instanceof Integer) m_rs.addColumn();

			Object ret = YStreamGen.generate(method.getReturnType(), args);
			List firstRow = m_rs.rows().isEmpty() ? null : (List) m_rs.rows().get(0);
			if (firstRow == null) m_rs.rows().add(firstRow = new ArrayList());
			firstRow.add(ret);
			return ret;
		}

		// Past the first row, every call goes to the stored result set.
		try {
			return method.invoke(m_rs, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
