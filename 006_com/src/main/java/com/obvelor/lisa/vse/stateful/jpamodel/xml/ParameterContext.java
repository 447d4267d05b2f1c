/*
 * Fills in the value of one Parameter, which ParameterListContext created with a null value, from
 * the text of its element; nested elements are rejected with IllegalArgumentException.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within a parameter's element
 *
 */
public final class ParameterContext extends DocumentParser.Context {
    private Parameter parameter;
    
    
    public ParameterContext(Parameter parameter) {
        this.parameter = parameter;
    }
    
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", 
                new String[] {tag})); //$NON-NLS-1$
    }   

    
    protected void setElementValue(String value) {
        // Empty text becomes an empty string, not null, so a parameter filled here never holds a
        // null value.
        parameter.setValue(StrUtil.isEmpty(value) ? "" : value);  // NonNls //$NON-NLS-1$
    }
}
