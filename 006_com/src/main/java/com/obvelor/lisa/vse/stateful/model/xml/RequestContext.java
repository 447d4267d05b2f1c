package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.xml.sax.Attributes;

/**
 * Handle the request tags.
 */
public final class RequestContext extends DocumentParser.Context {
    private static final Tag REQUEST_TAG = new Tag("request", "rq");
    private static final Attr OPERATION_ATTR = new Attr("operation", "op");
    private static final Attr MATCH_TOLERANCE_ATTR = new Attr("matchTolerance", "tl");
    private static final Attr DISABLE_MATCH_SCRIPT_ATTR = new Attr("disableMatchScript", "dms");

    /**
     * Tells whether we can process the given tag.
     * 
     * @param my_strTag the tag.
     * @return whether we can process it.
     */
    static boolean canProcess(final String my_strTag) {
        return REQUEST_TAG.isUs(my_strTag);
    }

    /**
     * Converts the request to a verbose XML String.
     * 
     * @param my_request the request.
     * @return the XML text.
     */
    public static final String toXML(final Request my_request) {
        final StringWriter writer = new StringWriter();
        final PrintWriter outWriter = new PrintWriter(writer);

        XMLUtils.streamXMLHeader(outWriter);
        writeXML(outWriter, my_request, 0, true);
        outWriter.close();

        return writer.toString();
    }

    /**
     * Writes out the request to the writer.
     * 
     * @param my_outWriter the writer.
     * @param my_request the request.
     * @param my_iLevel the indent level.
     * @param my_bStream whether to write verbose XML.
     */
    static final void writeXML(final PrintWriter my_outWriter, final Request my_request, final int my_iLevel, final boolean my_bStream) {
        final Attr.Set attrs = IdContext.createSet(my_request);

        // Nested elements go two levels deeper only when streaming.
        final int iInternalIndent = my_bStream ? (my_iLevel + 2) : 0;

        attrs.add(OPERATION_ATTR, my_request.getOperation(), my_bStream);
        attrs.add(MATCH_TOLERANCE_ATTR, my_request.getMatchTolerance(), my_bStream);
        // Always written, so false is explicit in the output.
        attrs.add(DISABLE_MATCH_SCRIPT_ATTR, my_request.isDisableMatchScript() ? Boolean.TRUE : Boolean.FALSE, my_bStream);

        XMLHelper.startTag(my_outWriter, REQUEST_TAG.getText(my_bStream), attrs, my_iLevel);

        // Each list is left out when null or empty.
        ParameterListContext.writeXML(my_outWriter, ParameterListContext.ARGUMENTS_TAG, my_request.getArguments(), iInternalIndent, my_bStream);
        ParameterListContext.writeXML(my_outWriter, ParameterListContext.ATTRIBUTES_TAG, my_request.getAttributes(), iInternalIndent, my_bStream);
        ParameterListContext.writeXML(my_outWriter, ParameterListContext.META_DATA_TAG, my_request.getMetaData(), iInternalIndent, my_bStream);
        DataSetContext.writeXML(my_outWriter, my_request);

        MatchScriptContext.writeXML(my_outWriter, my_request, iInternalIndent, my_bStream);
        MatchScriptLanguageContext.writeXML(my_outWriter, my_request, iInternalIndent, my_bStream);
        BodyContext.writeXML(my_outWriter, my_request, iInternalIndent, my_bStream);

        XMLHelper.endTag(my_outWriter, REQUEST_TAG.getText(my_bStream), my_iLevel);
    }

    private Request request;
    private ParameterList parameterList;
    private DataSetContext dataSetContext;

    /**
     * Construct a RequestContext.
     * 
     * @param my_request the request to set data in.
     * @param my_attrs the attributes of the element tag.
     * @param my_tagLength the lenth of the tag itself (used by client to specify whether the tag is verbose or not).
     */
    public RequestContext(final Request my_request, final Attributes my_attrs, final int my_tagLength) {
        // A tag shorter than three characters is the compact form, e.g. "rq"; then the owning tag
        // is not passed to the attribute lookup.
        final String sMT = MATCH_TOLERANCE_ATTR.getValue(my_attrs, my_tagLength < 3 ? null : REQUEST_TAG);

        request = my_request;
        IdContext.setId(request, my_attrs);

        request.setOperation(OPERATION_ATTR.getValue(my_attrs));
        // A missing tolerance falls back to the default; an unknown value makes valueOf throw.
        request.setMatchTolerance(sMT == null ? MatchTolerance.DEFAULT : MatchTolerance.valueOf(sMT));
        request.setDisableMatchScript(Attr.asBoolean(DISABLE_MATCH_SCRIPT_ATTR.getValue(my_attrs)));
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, final Attributes my_attrs) throws Exception {
        if (MatchScriptContext.canProcess(my_strTag)) {
            return new MatchScriptContext(request);
        }
        if (MatchScriptLanguageContext.canProcess(my_strTag)) {
            return new MatchScriptLanguageContext(request);
        }
        if (ParameterListContext.ARGUMENTS_TAG.isUs(my_strTag) || ParameterListContext.ATTRIBUTES_TAG.isUs(my_strTag) || ParameterListContext.META_DATA_TAG.isUs(my_strTag)) {
            final ParameterListContext plc = new ParameterListContext();
            // Remembered so childElementComplete can attach it under the tag that closes.
            parameterList = plc.getParameterList();
            return plc;
        }
        if (DataSetContext.canProcess(my_strTag)) {
            // Remembered so childElementComplete can build the data set once its element closes.
            dataSetContext = new DataSetContext(my_strTag, my_attrs, request);
            return dataSetContext;
        }
        if (BodyContext.canProcess(my_strTag)) {
            // Request bodies are parsed with the flag set to true.
            return new BodyContext(request, my_attrs, true);
        }
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", my_strTag));
    }

    @Override
    protected void childElementComplete(final String my_strTag) {
        // The closing tag decides whether the list becomes the arguments, the attributes or the
        // metadata.
        if (ParameterListContext.ARGUMENTS_TAG.isUs(my_strTag)) {
            request.setArguments(parameterList);
        }
        if (ParameterListContext.ATTRIBUTES_TAG.isUs(my_strTag)) {
            request.setAttributes(parameterList);
        }
        if (ParameterListContext.META_DATA_TAG.isUs(my_strTag)) {
            request.setMetaData(parameterList);
        }
        if (DataSetContext.DATASET_TAG.isUs(my_strTag)) {
            dataSetContext.elementComplete(my_strTag);
        }
        // Cleared after every child so a stale list is never attached by a later child.
        parameterList = null;
    }
}
