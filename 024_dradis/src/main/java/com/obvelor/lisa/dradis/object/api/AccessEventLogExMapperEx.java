/*
 * Builds an AccessEventLogExBeanEx from a domain object by creating the extended bean and letting
 * the base mapper's fill-in toBean copy the shared fields; count is not set here.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventLogExBeanEx;
import com.obvelor.lisa.dradis.object.AccessEventLogEx;

public class  AccessEventLogExMapperEx extends AccessEventLogExMapper {
    public static AccessEventLogExBeanEx toBeanEx(AccessEventLogEx accessEventLogEx) {
        AccessEventLogExBeanEx accessEventLogExBeanEx = new AccessEventLogExBeanEx();
        AccessEventLogExMapper.toBean(accessEventLogExBeanEx, accessEventLogEx);
        return accessEventLogExBeanEx;
    }
}
