/*
 * Builds a one-entry search list whose only combination requires the recorded class name and, when
 * the id was recorded as showing, that the candidate is showing. Other recorded properties and the
 * strict-matching flag are not consulted.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;

import java.util.ArrayList;
import java.util.List;

public class QuickSearchMatcherListFactory implements MatcherListFactory
{
    public List createMatcherList(ComponentId componentId)
    {
        List matcherSearchList = new ArrayList();

        CompoundMatcher compoundMatcher = new CompoundMatcher();
        ClassNameMatcher classNameMatcher = new ClassNameMatcher(componentId.getClassName());
        compoundMatcher.addMatcher(classNameMatcher);
        IsShowingMatcher isShowingMatcher = new IsShowingMatcher();
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        matcherSearchList.add(compoundMatcher);

        return matcherSearchList;
    }
}
