/*
 * Creates a ComponentBeanEx and fills it through ComponentMapper.toBean(bean, obj), so it receives
 * all eighteen base fields.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.dradis.object.Component;

public class ComponentMapperEx extends ComponentMapper {
	public static ComponentBeanEx toBeanEx(Component obj) {
		ComponentBeanEx bean = new ComponentBeanEx();
		ComponentMapper.toBean(bean, obj);
		return bean;
	}
}
