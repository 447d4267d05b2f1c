package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Handle the different parameter list tags.
 */
final class ParameterListContext extends DocumentParser.Context {
    static final Tag ARGUMENTS_TAG = new Tag("arguments", "ag");
    static final Tag ATTRIBUTES_TAG = new Tag("attributes", "at");
    static final Tag META_DATA_TAG = new Tag("metaData", "m");

    /**
     * Writes out the parameter list to the writer; nothing is written for a null or empty list.
     * 
     * @param my_outWriter the writer.
     * @param my_listTag the tag enclosing the list.
     * @param my_parameterList the parameter list.
     * @param my_iLevel the indent level.
     * @param my_bStream whether to write verbose XML.
     */
    static final void writeXML(final PrintWriter my_outWriter, final Tag my_listTag, final ParameterList my_parameterList, final int my_iLevel, final boolean my_bStream) {
        if (my_parameterList != null && my_parameterList.size() > 0) {
            // Children go two levels deeper when streaming; compact output does not indent them.
            final int iInternalIndent = my_bStream ? (my_iLevel + 2) : 0;

            XMLHelper.startTag(my_outWriter, my_listTag.getText(my_bStream), my_iLevel);

            for (final Parameter parameter : my_parameterList) {
                ParameterContext.writeXML(my_outWriter, parameter, iInternalIndent, my_bStream);
            }
            XMLHelper.endTag(my_outWriter, my_listTag.getText(my_bStream), my_iLevel);
        }
    }

    /**
     * The list is built here and read by the parent once this element completes.
     */
    private ParameterList parameterList = new ParameterList(true);

    /**
     * Get the parameter list.
     * 
     * @return the parameter list.
     */
    ParameterList getParameterList() {
        return parameterList;
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, final Attributes my_attrs) throws Exception {
        if (ParameterContext.canProcess(my_strTag)) {
            final ParameterContext pc = new ParameterContext(my_attrs);
            // The parameter is added before its value is parsed; it is the same object that
            // setElementValue later fills.
            parameterList.addParameter(pc.getParameter());
            return pc;
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", my_strTag));
    }
}
