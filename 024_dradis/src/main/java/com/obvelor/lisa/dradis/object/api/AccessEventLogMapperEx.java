/*
 * Builds an AccessEventLogBeanEx from an access event log object by reusing the base mapper's
 * in-place copy into a fresh extended bean.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogBeanEx;
import com.obvelor.lisa.dradis.object.AccessEventLog;

public class AccessEventLogMapperEx extends AccessEventLogMapper {
	public static AccessEventLogBeanEx toBeanEx(AccessEventLog object) {
		AccessEventLogBeanEx result = new AccessEventLogBeanEx();
		AccessEventLogMapper.toBean(result, object);
		return result;
	}
}
