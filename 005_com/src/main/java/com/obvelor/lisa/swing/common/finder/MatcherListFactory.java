/*
 * Builds a list of matchers for locating the component a ComponentId describes.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.util.List;

public interface MatcherListFactory
{
    public List createMatcherList(ComponentId componentId);
}
