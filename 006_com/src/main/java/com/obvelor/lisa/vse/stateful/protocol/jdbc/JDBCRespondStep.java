/*
 * Answers the JDBC driver call waiting in the test state with a stored response. respond takes the
 * AsynchronousCall stored under "lisa.vse.jdbc.current.call", resolves properties in the response
 * body, and unescapes quotes inside date and time tags. It then decodes the XML with an XStream
 * from JDBCProtocolHandler.createXStream, applies the response think time and answers the call.
 * prepare must run before respond because it creates the decoder.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.thoughtworks.xstream.XStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Step(   nameKey = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCRespondStep.name"
,  descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCRespondStep.description"
,     moduleKey = "com.obvelor.lisa.vse.ModuleVSE"
, category = "virtServEnvNodes"
, controller = JDBCRespondStepController.CLASS
, editor = JDBCRespondStepEditor.CLASS
, iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse"
, iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
)
public final class JDBCRespondStep extends BaseRespondStep {
    /**
     * scrubProblematicTags rewrites text only inside these three elements.
     */
    private static final String[] PROBLEM_TAGS = { "sql-date", "sql-time", "sql-timestamp" };

    private static final Log log = LogFactory.getLog(JDBCRespondStep.class.getName());

    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.jdbc.response.list";

    @Override
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }

    private XStream decoder;

    @Override
    public void prepare(TestCase testCase) throws LisaException {
        // Built on each prepare; respond depends on it.
        decoder = JDBCProtocolHandler.createXStream();
        super.prepare( testCase );
    }
    
    @Override
    protected void respond(TestExec testExec) throws Exception {
        Endpoint.AsynchronousCall call = (Endpoint.AsynchronousCall)
            testExec.getStateObject("lisa.vse.jdbc.current.call");
        
        // Without a waiting call there is nothing to answer, so the step fails with a localized
        // runtime exception.
        if (call == null) {
            throw new RuntimeException(
                    ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCRespondStep.str.0", new String[0]));
        }
        
        // get an optionally resolved response
        TransientResponse response = getResponse( testExec );
        
        // create an object from the response text
        Object result = null;
        String body = null;
        
        // A missing response is only logged; the call is still answered, with null.
        if (response == null)  { 
            log.warn("There is no response in the testing context to respond with.");
        } else {
            body = response.getBodyText();
            // Resolution and scrubbing run only on a non-empty body, and resolution comes first so
            // substituted values are scrubbed too.
            if (!StrUtil.isEmpty(body) )  {
                body = resolve(testExec, body);
                
                // unescape quotes inside the date and time tags
                body = scrubProblematicTags(body);
            }
            
            // An empty body, including one emptied by resolution, becomes null without reaching
            // XStream.
            result = (StrUtil.isEmpty(body))  ?  null  :  decoder.fromXML(body);
            
            // Think time is applied before respondWith, so the waiting caller sees the delay.
            handleResponseThinkTime(testExec, response);
        }
        
        // send the response
        call.respondWith( result );        
        
        if (log.isDebugEnabled())  { log.debug("Outgoing JDBC Response: " + body); }
    }
    
    private String resolve(TestExec testExec, String content)  { 
        return testExec.parseInState(content);
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("vsjdbc.respond.node.name", new String[0]);
    }
    
    @Override
    public String generateName() {
        
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCRespondStep.str.1", new String[0]);
    }
    
    
    /**
     * Replaces every "&quote;" with a double quote between each problem tag's '>' and its closing
     * tag. For <sql-date>&quote;x&quote;</sql-date>: p1 is 0, p2 is 9, and ">&quote;x&quote;"
     * becomes ">"x"". q1 then moves to the closing tag's new position, and the next search starts
     * there. An opening tag with no closing tag ends the search for that tag name.
     */
    public String scrubProblematicTags(String string) { 
        StringBuilder buff = new StringBuilder(string);
        
        for (String tagName : PROBLEM_TAGS) {
            String beginWTag = "<" + tagName + ">";
            String endWTag   = "</" + tagName + ">";
            
            for (int p1 = buff.indexOf(beginWTag), q1, p2, q2;  p1 >= 0; 
                    p1 = q1 < 0 ? -1 : buff.indexOf(beginWTag, q1) ) {
                p2 = buff.indexOf(">", p1);
                q1 = buff.indexOf(endWTag, p2);
                q2 = q1 < 0 ? -1 : buff.indexOf(">", q1);
                
                if (q1 > 0)  {
                    String data = buff.substring(p2, q1);
                    data = StrUtil.replaceString( data, "&quote;", "\"" );
                    
                    buff.delete(p2, q1).insert(p2, data);
                    q1 = p2 + data.length();
                }              
                
                p1 += 1;
            }                        
        }
        
        return buff.toString();           
    }
    
}
