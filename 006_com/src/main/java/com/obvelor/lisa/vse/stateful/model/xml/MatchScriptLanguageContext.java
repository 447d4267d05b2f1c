package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Handle the match script language.
 */
final class MatchScriptLanguageContext extends DocumentParser.Context {
    /**
     * The verbose name is used when streaming; the compact name "msl" is written otherwise, and
     * either is accepted when reading.
     */
    private static final Tag MATCH_SCRIPT_LANGUAGE = new Tag("matchScriptLanguage", "msl");

    /**
     * Tells whether we can process the given tag.
     * 
     * @param my_strTag the tag.
     * @return whether we can process it.
     */
    static boolean canProcess(final String my_strTag) {
        return MATCH_SCRIPT_LANGUAGE.isUs(my_strTag);
    }

    /**
     * Writes out the match script language of the request to the writer.
     * 
     * @param my_outWriter the writer.
     * @param my_request the request.
     * @param my_iLevel the indent level.
     * @param my_bStream whether to write verbose XML.
     */
    static final void writeXML(final PrintWriter my_outWriter, final Request my_request, final int my_iLevel, final boolean my_bStream) {
        XMLHelper.writeValue(my_outWriter, MATCH_SCRIPT_LANGUAGE.getText(my_bStream), my_request.getMatchScriptLanguage(), my_iLevel);
    }

    private Request request;

    /**
     * Construct the context for the given request.
     * @param my_request request being set up  
     */
    MatchScriptLanguageContext(final Request my_request) {
        request = my_request;
    }

    @Override
    protected DocumentParser.Context getNextContext(final String my_strTag, @SuppressWarnings("unused") final Attributes my_attrs) throws Exception {
        // This element holds text only, so any nested element is rejected.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", my_strTag));
    }

    @Override
    protected void setElementValue(final String my_strContents) {
        // An empty or missing body is stored as null rather than as an empty string.
        request.setMatchScriptLanguage(StrUtil.isEmpty(my_strContents) ? null : my_strContents);
    }
}
