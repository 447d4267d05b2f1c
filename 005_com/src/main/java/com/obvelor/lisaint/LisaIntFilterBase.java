package com.obvelor.lisaint;

import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;

import java.util.Collection;

/**
 * Base of the filters that read an {@link Integrator} out of a step's response and hand it to
 * {@link IntegratorProcessor}.
 */
public abstract class LisaIntFilterBase extends FilterBaseImpl
{
    /**
     * State key holding the integration XML of the named step.
     * 
     * @param nodeName step name
     * @return property name
     */
    public static String propNameForIntegrationXML(String nodeName)
    {
        return "lisa." + nodeName + ".integration.rsp";
    }

    /**
     * Adds the properties of the transaction and of all the transactions it called.
     * 
     * @param props collection receiving the LisaProp entries
     * @param ti transaction
     */
    public static void processPropSets(Collection props, TransInfo ti)
    {
        props.addAll(ti.getProps());
        for (TransInfo sub : ti.getSubTrans())
        {
            processPropSets(props, sub);
        }
    }

    public ParameterList getParameters()
    {
        return new ParameterList();
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException
    {
        return preFilterExtend(ts);
    }

    public boolean preFilterExtend(TestExec ts) throws TestRunException
    {
        return false;
    }

    public boolean postFilter(TestExec ts, Integrator i) throws TestRunException
    {
        return new IntegratorProcessor(ts, i).process();
    }
}
