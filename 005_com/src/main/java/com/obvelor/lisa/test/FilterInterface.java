package com.obvelor.lisa.test;

import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A filter runs before (pre) and after (post) a step and works on the step's response and on
 * the test state. Filters are read from and written to the test case as {@code <Filter>}
 * elements (see {@link FilterBaseImpl#loadFilters(Element)}).
 */
public interface FilterInterface extends com.obvelor.util.test.FilterInterface, IWriteXML {

	/**
	 * Runs before the step executes.
	 *
	 * @return true if the filter chose the next step (set with ts.setNextNode)
	 */
	boolean preFilter(TestExec ts) throws TestRunException;

	/**
	 * Runs after the step executed.
	 *
	 * @return true if the filter chose the next step (set with ts.setNextNode)
	 */
	boolean postFilter(TestExec ts) throws TestRunException;

	/**
	 * Reads the filter's own settings from its {@code <Filter>} element.
	 */
	void initialize(Element e) throws TestDefException;

	ParameterList getParameters();

	void writeXML(PrintWriter ps);

	String getTypeName() throws Exception;

	String getValueToFilterPropKey();

	void setValueToFilterPropKey(String valueToFilterPropKey);

	boolean isGlobalFilter();

	void markFilterAsGlobal(boolean isGlobal);

	void gatherFilterStepConnections(String stepName, ParameterList params, Collection<StepConnection> stepConnections);

	boolean supportsDesignTimeExecution();

	boolean supportsDynamicResponseToFilter();

	boolean isThreadSafe();
}
