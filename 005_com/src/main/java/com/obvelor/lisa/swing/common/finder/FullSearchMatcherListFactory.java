/*
 * Turns a recorded ComponentId into an ordered list of CompoundMatchers, running from the
 * strictest combination of recorded properties to the loosest. Every combination includes the
 * class-name matcher. Each one also requires the component to be showing when the id was recorded
 * as showing, and requires a matching invoker when the id describes a popup menu. The same matcher
 * instances are shared by all combinations, each holding only its expected value. With strict
 * matching the list holds just the first, full combination.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.id.JPopupMenuId;

import java.util.ArrayList;
import java.util.List;

public class FullSearchMatcherListFactory implements MatcherListFactory
{
    public List createMatcherList(ComponentId componentId)
    {
        List searchList = new ArrayList();

        // A null componentId, or a null class name in it, makes this line throw
        // NullPointerException.
        ClassNameMatcher classNameMatcher = new ClassNameMatcher(componentId.getClassName());
        IndexMatcher indexMatcher = new IndexMatcher(componentId.getIndex());
        NameMatcher nameMatcher = new NameMatcher(componentId.getName());
        TextMatcher textMatcher = new TextMatcher(componentId.getText());
        TitleMatcher titleMatcher = new TitleMatcher(componentId.getTitle());
        IsShowingMatcher isShowingMatcher = new IsShowingMatcher();
        JPopupMenuMatcher popupMenuMatcher = null;
        // Only a popup-menu id carries an invoker, so for other ids the popup matcher stays null
        // and is never added.
        if (componentId instanceof JPopupMenuId)
        {
            JPopupMenuId popupMenuId = (JPopupMenuId)componentId;
            popupMenuMatcher = new JPopupMenuMatcher(popupMenuId.getInvokerComponentId());
        }

        // First combination: class, text, title, index and name must all agree.
        CompoundMatcher compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(textMatcher);
        compoundMatcher.addMatcher(titleMatcher);
        compoundMatcher.addMatcher(indexMatcher);
        compoundMatcher.addMatcher(nameMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        // Strict ids stop here, so the returned list accepts only a match on every recorded
        // property.
        if (componentId.isUseStrictMatching() == true)
            return searchList;

        // The second combination drops name; the third below drops index instead, and the fourth
        // drops text and title.
        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(textMatcher);
        compoundMatcher.addMatcher(titleMatcher);
        compoundMatcher.addMatcher(indexMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(textMatcher);
        compoundMatcher.addMatcher(titleMatcher);
        compoundMatcher.addMatcher(nameMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(indexMatcher);
        compoundMatcher.addMatcher(nameMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        // The last three keep text and title, then name alone, then only the class name with the
        // showing and popup conditions.
        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(textMatcher);
        compoundMatcher.addMatcher(titleMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        compoundMatcher.addMatcher(nameMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        compoundMatcher = new CompoundMatcher();
        compoundMatcher.addMatcher(classNameMatcher);
        if (componentId.isShowing())
            compoundMatcher.addMatcher(isShowingMatcher);
        if (popupMenuMatcher != null)
            compoundMatcher.addMatcher(popupMenuMatcher);
        searchList.add(compoundMatcher);

        return searchList;
    }
}
