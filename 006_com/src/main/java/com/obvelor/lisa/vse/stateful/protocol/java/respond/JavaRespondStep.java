/*
 * Sends the virtual service's reply to a captured Java call back to the side that is waiting for
 * it. respond reads the frame and the response queue stored under the same lisa.vse.java.call keys
 * that the live invocation step uses. It takes the chosen TransientResponse from the base step,
 * expands properties in its body, writes the body into the frame and puts the frame on the queue.
 * It waits for no result, so the wrapper carries no queues.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.respond;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameParser;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameWrapper;
import com.obvelor.util.StrUtil;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step(nameKey = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStep.name", descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.java.respond.JavaRespondStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JavaRespondStep extends BaseRespondStep {
    private static final Logger log = LoggerFactory.getLogger( JavaRespondStep.class);
    
    /**
     * Returned by getResponsePropertyKey, which supplies this protocol's response-list key to the
     * base class.
     */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.java.response.list";

    
    protected String getResponsePropertyKey() {
        return RESPONSE_LIST_PREF_KEY;
    }
    
    protected void respond( TestExec testExec ) throws Exception {
        log.debug( "JavaRespondStep.respond() - Starting up" );
        VSEFrame frame = (VSEFrame)testExec.getStateObject( "lisa.vse.java.call.frame" );
        log.debug( "JavaRespondStep.respond() - Found frame {}",  frame);
        BlockingQueue<VSEFrameWrapper> responseQueue = (BlockingQueue<VSEFrameWrapper>)testExec.getStateObject( "lisa.vse.java.call.responsequeue" );
        // A missing queue only logs and returns, so no exception reaches the test. A missing
        // response, by contrast, throws.
        if ( responseQueue == null ) {
            log.error( "JavaRespondStep.respond() - No response queue, bailing out" );
            return;
        }   
        TransientResponse response = getResponse( testExec );
        if ( response == null )
            throw new RuntimeException( ModuleVSE.resources.get( "autogen.vse.stateful.protocol.cics.CICSRespondStep.str.1" ) );
        
        String body = response.getBodyAsString();
        // Property expansion and the wire log happen only for a non-empty body. An empty or null
        // body reaches the parser unchanged.
        if ( !StrUtil.isEmpty(body))
        {
            body = testExec.parseInState( body, true );
            logResponse(body);
        }

        VSEFrameParser.parseResponseBodyIntoFrame( body, frame );   
        // The think time from determineThinkTime is stored on the frame as its sleep value and is
        // not waited out here.
        frame.setSleep( determineThinkTime( testExec, response, this ) );
        log.debug( "JavaRespondStep.respond() - Putting frame {} into response queue {} ", frame, responseQueue.hashCode() );
        // put blocks if the queue is bounded and full. The null queues in the wrapper mean no
        // reply comes back through it.
        responseQueue.put( new VSEFrameWrapper( frame, null, null ) );
    }

    private void logResponse(final String theResponse) 
    {
        VSE.info(null, "Java Response on the Wire", theResponse);        
    }

    public String getTypeName() throws Exception {
        return ModuleLegacy.resources.get("vse.java.respond.node.name");
    }

    public String generateName() {
        return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.respond.JavaRespondStep.str.0" );
    }
}
