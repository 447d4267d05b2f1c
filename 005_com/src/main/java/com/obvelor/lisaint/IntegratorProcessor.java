package com.obvelor.lisaint;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Puts an {@link Integrator} into the test state: its XML under the current step's integration
 * key, and every property of its transactions under its own key.
 */
public class IntegratorProcessor
{
    private TestExec ts;
    private Integrator i;

    public IntegratorProcessor(TestExec ts, Integrator i)
    {
        this.ts = ts;
        this.i = i;
    }

    /**
     * @return true when the integrator held a transaction
     */
    public boolean process()
    {
        TransInfo ti = i.getCurTrans();
        if (ti == null)
            return false;

        TestNode n = ts.getCurrentNode();
        if (n != null)
            ts.setStateValue(LisaIntFilterBase.propNameForIntegrationXML(n.getName()), i.toXML(), false);

        Collection props = new ArrayList();
        LisaIntFilterBase.processPropSets(props, ti);
        for (Iterator it = props.iterator(); it.hasNext();)
        {
            LisaProp lp = (LisaProp) it.next();
            ts.setStateValue(lp.getKey(), lp.getVal());
        }
        return true;
    }
}
