/*
 * An assertion that reads two state values by the property names prop1 and prop2 and compares
 * their safeString forms. It returns true when those strings are equal. If exactly one value is
 * null, it fails at once with a detail naming the missing property first. On the normal path it
 * sets a detail message in two cases only: when isAssertTrue is set and the values match, and when
 * it is clear and they differ.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.test.AssertPropsEqual.name", descriptionKey = "com.obvelor.lisa.test.AssertPropsEqual.description", category = "other", controller = "com.obvelor.lisa.editor.CompactAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertPropsEqual extends CheckResult
{
    @com.obvelor.lisa.annotations.NonNls
    public static final String PROP1 = "prop1";
    public static final String PROP1_DESC = ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.1");

    @com.obvelor.lisa.annotations.NonNls
    public static final String PROP2 = "prop2";
    public static final String PROP2_DESC = ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.3");

    /**
     * These hold property names, not values, and stay null until initialize or a setter fills
     * them.
     */
    private String prop1;
    private String prop2;

    public AssertPropsEqual()
    {
        super();
    }

    public void setFirstProperty(String value)                    { prop1 = value; }
    public void setSecondProperty(String value)                   { prop2 = value; }

    public String getTypeName()
    {
        return ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.4");
    }

    public ParameterList getCustomParameters()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(PROP1_DESC, PROP1, prop1, TestExec.PROPERTY_PARAM_TYPE));
        pl.addParameter(new Parameter(PROP2_DESC, PROP2, prop2, TestExec.PROPERTY_PARAM_TYPE));
        return pl;
    }

    protected boolean evaluate(TestExec ts, Object result)
    {
        try
        {
            Object o1 = ts.getStateObject(prop1);
            Object o2 = ts.getStateObject(prop2);

            // only panic if one is null
            if ((o1 == null) && (o2 != null)  ||  (o2 == null) && (o1 != null))
            {
                if (o1 == null)
                    setFailDetail(ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.5", new String []{prop1, prop2}));
                else
                    setFailDetail(ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.5", new String []{prop2, prop1}));
                return false;
            }

            String s1 = StrUtil.safeString(o1);
            String s2 = StrUtil.safeString(o2);

            // The comparison is of string forms, not of the objects themselves.
            boolean match = s1.equals(s2);

            //
            // Treat like an "ASSERT", so do proper error message
            //
            // only assert false case if assert true
            if (isAssertTrue() && match)
            {
                String msg = ModuleCore.resources.get("autogen.test.AssertPropsEqual.isEqual", new String []{prop1, prop2, prop1, s1, prop2, s2});
                setFailDetail(msg);
            }
            else
            {
                if ( !isAssertTrue() && !match)
                {
                    String msg = ModuleCore.resources.get("autogen.test.AssertPropsEqual.isNotEqual", new String []{prop1, prop2, prop1, s1, prop2, s2});
                    setFailDetail(msg);
                }
            }

            return match;
        }
        catch (Throwable t)
        {
            // Any throwable fails the assertion, with its text in the detail.
            setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6", new String []{t.toString()}));
            return false;
        }
    }

    public void initialize(Element rNode) throws TestDefException
    {
        // Reads the two property names from the prop1 and prop2 child elements.
        prop1 = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PROP1));
        prop2 = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PROP2));
    }


}
