package com.obvelor.lisaint.java;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.util.ParameterList;

import java.lang.reflect.Method;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Filter that reads an Integrator from an object exposing getLisaIntegrator().
 * 
 * @see com.obvelor.lisaint.LisaIntFilterBase
 */
@Filter(category = {}, moduleKey = "com.obvelor.lisa.core.ModuleLegacy", nameKey = "editor.filteri.instjava", descriptionKey = "editor.filteri.instjava", controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor", status = TestObjectStatus.ARCHIVED)
public class JavaFilter extends LisaIntFilterBase
{
    private static Category cat = Category.getInstance("com.obvelor.lisaint.java.JavaFilter");

    /**
     * Quiet utility method to locate the first Lisa Int Java Filter in a TestExec
     * 
     * @param ts test exec
     * @return null or the first LJF
     */
    public static JavaFilter findJavaFilter(TestExec ts)
    {
        if (ts == null)
            return null;
        JavaFilter jf = null;
        // Returns the first match in filter order; later JavaFilters are ignored. A test exec
        // without a test case would throw here.
        for (FilterInterface f : ts.getTestCase().getFiltersAsList())
        {
            if (f instanceof JavaFilter)
            {
                jf = (JavaFilter) f;
                break;
            }
        }
        return jf;
    }

    /**
     * Constructor.
     */
    public JavaFilter()
    {
    }

    /**
     * Returns the filter type name.
     * 
     * @return type name
     */
    public String getTypeName()
    {
        return ModuleLegacy.resources.get("editor.filteri.instjava", new String[0]);
    }

    /**
     * Returns parameters.
     * 
     * @return parameters
     */
    public ParameterList getParameters()
    {
        ParameterList p = new ParameterList();
        p.addAll(super.getParameters());
        return p;
    }

    /**
     * Initializes from XML element.
     * 
     * @param e element
     * @throws TestDefException
     */
    public void initialize(Element e) throws TestDefException
    {
        super.initialize(e);
    }

    // process inheritance
    public final boolean subPostFilter(TestExec ts) throws TestRunException
    {
        // Final so subclasses cannot change how the value is fetched; they override
        // executeFilterLogic instead.
        return executeFilterLogic(ts, getValueToFilter(ts));
    }

    /**
     * Subclass hook so callers can subclass and let the base do the rest of the work<br>
     * Executes the filter logic on a valid non-null object - valid being a DynObect or custom object with getLisaIntegrator()
     * 
     * @param ts test exec
     * @param o none-null object, either DynObect or custom object with appropriate methods
     * @return true on success or stored PF1 LIK
     * @throws TestRunException
     */
    public boolean executeFilterLogic(TestExec ts, Object o) throws TestRunException
    {
        // Every failure path below returns false rather than throwing, so a missing or broken
        // Integrator never stops the test run.
        if (!FeatureMatrix.canLisaInt())
            return false;

        if (o == null)
        {
            cat.debug("Got null response.");
            return false;
        }

        if (o instanceof DynObject)
        {
            DynObject d = (DynObject) o;
            // The DynObject is unwrapped to its value; if getValue throws, o stays null and is
            // rejected below.
            o = null;
            try
            {
                o = d.getValue();
            }
            catch (Throwable t)
            {
                // value stays null, handled below
            }

            if (o == null)
            {
                cat.debug("Dynobject return null, cannot process Integrator on null");
                return false;
            }
        }

        Method m = null;
        try
        {
            // Only a public no-arg method named getLisaIntegrator is found, since getMethod looks
            // up public methods.
            m = o.getClass().getMethod("getLisaIntegrator");
        }
        catch (NoSuchMethodException nsme)
        {
            // handled by next code block
        }

        if (m == null)
        {
            cat.debug("Object returned does not contain an Integrator");
            return false;
        }

        String s = null;
        try
        {
            // The result must be a String of Integrator XML; a non-String result fails the cast
            // and, like an exception from the invoke, leaves s null.
            s = (String) m.invoke(o);
        }
        catch (Throwable t)
        {
            /* handled next */
        }

        if (s == null)
        {
            cat.info("Object supports LisaIntegrator, but returned a null/exception for the Integrator");
            return false;
        }

        // okay we got the string, s
        try
        {
            // A parse failure is logged at info and returns false; a parsed Integrator is handed
            // to the base postFilter.
            Integrator ji = Integrator.fromXML(s);
            return postFilter(ts, ji);
        }
        catch (Exception e)
        {
            cat.info("Error reading Integrator: " + e.getMessage(), e);
            return false;
        }
    }// end of executeFilterLogic()

}// end of class JavaFilter
