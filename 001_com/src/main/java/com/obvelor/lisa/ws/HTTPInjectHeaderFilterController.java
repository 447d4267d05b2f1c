/*
 * Editor controller for HTTPInjectHeaderFilter that keeps the skip-step parameter pointing at the
 * same step after it is renamed.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

public class HTTPInjectHeaderFilterController extends FilterController implements StepNameChangeListener
{
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.HTTPInjectHeaderFilterController"; 

	public HTTPInjectHeaderFilterController()
    {
        super("com.obvelor.lisa.ws.HTTPInjectHeaderFilter");
    }

    public HTTPInjectHeaderFilterController(String type, ParameterList params)
    {
        super(type, params);
    }

    @Override
    public void stepNameChanged(String oldName, String newName)
    {
        ParameterList pl = getParameters();
        if (pl != null)
        {
            final Parameter p = pl.getParameter(HTTPInjectHeaderFilter.SKIP_STEP_TAG);
            // Only an exact match on the old name is replaced; the header key and value parameters
            // are never touched.
            if (p != null && p.getValue().equals(oldName))
            {
                p.setValue(newName);
            }
        }
    }
}
