package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class MatchScriptContext extends DocumentParser.Context
{
/* the match script XML token */
    private static final Tag SCRIPT_TAG = new Tag("matchScript", "ms");

    /* detect the match script tag */
    static boolean canProcess(String tagName)
    {
        return SCRIPT_TAG.isUs(tagName);
    }

    /* print a script */
    static final void writeXML(PrintWriter out, Request request, int indent, boolean verbose)
    {
        XMLHelper.writeValue(out, SCRIPT_TAG.getText(verbose), request.getMatchScript(), indent);
    }

    /* make a context to read in a match script */
    MatchScriptContext(Request theRequest)
    {
        request = theRequest;
    }

    /* child not allowed */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    /* assign the match script here */
    protected void setElementValue(String text)
    {
        // Empty text is stored as null, not as an empty script.
        request.setMatchScript(StrUtil.isEmpty(text) ? null : text);
    }

    private Request request;
}
