/*
 * Saves the step's response value into a test property after the step runs. initialize reads the
 * property name, fails if it is empty, and then marks the filter thread-safe. getParameters and
 * setPropKey expose and set the same name. subPostFilter takes the inherited getValueToFilter
 * result, unwraps a DynObject, turns null into an empty string, and stores it under the property.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * This filter saves the current last response in a property for later retrieval.
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterSaveResponse.name",
        descriptionKey = "com.obvelor.lisa.test.FilterSaveResponse.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = { "java", "util" },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterSaveResponse extends FilterBaseImpl {
    private String prop;

    @Override public String getTypeName() { return ModuleLegacy.resources.get("test.fsaveresp.typeNameMsg"); }

    // Sets the name without the emptiness check or the thread-safe flag, both of which only
    // initialize applies.
    public void setPropKey(String propKey) { this.prop = propKey; }

    @Override
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", this.prop, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

    @Override public void initialize(Element e) throws TestDefException {
        this.prop = XMLUtils.getAttributeOrChildText(e, "prop");
        if(StrUtil.isEmpty(prop)) {
            throw new TestDefException(ModuleLegacy.resources.get("test.fsaveresp.needstuff"), null);
        }
        
        // The flag is set only after the property name has passed validation.
        setThreadSafe(true);
    }

    @Override public boolean subPreFilter(TestExec ts) throws TestRunException { return false; }

    @Override public boolean subPostFilter(TestExec ts) throws TestRunException {
    	try {
    		Object o = getValueToFilter(ts);    	
    		// Only one level of DynObject is unwrapped, so the property receives its value rather
    		// than the wrapper.
    		if(o instanceof DynObject) {
    			DynObject d = (DynObject)o;
    			o = d.getValue();
    		}
    		// Null becomes "", so the property is always written after a step.
    		if(o == null) {
    			o = "";
    		}
    		ts.setStateValue(prop, o);
    	} catch(Exception e) {
        	// Any failure while reading or storing the value is rethrown as a TestRunException.
        	throw new TestRunException(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.execerror"), e);
        }
        return false;
    }

    @Override public boolean supportsDynamicResponseToFilter() { return false; }
}
