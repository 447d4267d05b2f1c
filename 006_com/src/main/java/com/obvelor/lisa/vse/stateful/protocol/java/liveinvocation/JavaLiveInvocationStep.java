/*
 * Forwards a captured Java call to the live system and records what comes back as the step's
 * response. execute reads a frame and two blocking queues from the test state under the
 * lisa.vse.java.call keys, and fails the node if any of them is missing. Otherwise it puts a
 * validating VSEFrameWrapper on the response queue and waits up to ten seconds on the result
 * queue. The returned frame replaces the one in state and is turned into a Response through
 * VSEFrameParser. Each failure raises a node-failed event routed to getOnError() and returns
 * normally rather than throwing.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameParser;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameWrapper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step(nameKey = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.name", descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public class JavaLiveInvocationStep extends BaseLiveInvocationStep {
   /**
    * Resolved once at class load from the legacy module resources; getTypeName only returns it.
    */
   private static final String TYPE_NAME = ModuleLegacy.resources.get("vse.java.live.invocation.node.name", new String[0]);
   private static final Logger log = LoggerFactory.getLogger(JavaLiveInvocationStep.class);

   public String getTypeName() throws Exception {
      return TYPE_NAME;
   }

   protected void execute(TestExec ts) throws TestRunException {
      VSEFrame frame = (VSEFrame)ts.getStateObject("lisa.vse.java.call.frame");
      BlockingQueue<VSEFrameWrapper> responseQueue = (BlockingQueue)ts.getStateObject("lisa.vse.java.call.responsequeue");
      BlockingQueue<VSEFrameWrapper> resultQueue = (BlockingQueue)ts.getStateObject("lisa.vse.java.call.resultqueue");
      // The checks run in the order response queue, result queue, frame, so only the first missing
      // object is reported. Each of these branches ends the step without touching either queue.
      if (responseQueue == null) {
         log.error("JavaLiveInvocation.execute() - No response queue");
         this.raiseNodeFailedEvent(ts, this.getOnError(), ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.0", new String[0]), "", new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.1", new String[0])));
      } else if (resultQueue == null) {
         log.error("JavaLiveInvocation.execute() - No result queue");
         this.raiseNodeFailedEvent(ts, this.getOnError(), ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.2", new String[0]), "", new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.3", new String[0])));
      } else if (frame == null) {
         log.error("JavaLiveInvocation.execute() - No frame");
         this.raiseNodeFailedEvent(ts, this.getOnError(), ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.4", new String[0]), "", new RuntimeException(ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.5", new String[0])));
      } else {
         // The frame is switched to use code and given this fixed return statement before it is
         // wrapped, so whatever takes the wrapper off the queue sees these settings.
         frame.setUseCode(true);
         frame.setCode("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
         // Both queues go into the wrapper, so the consumer of responseQueue can answer on
         // resultQueue, which is the queue this method polls next.
         VSEFrameWrapper wrapper = new VSEFrameWrapper(frame, responseQueue, resultQueue);
         wrapper.setValidating(true);
         if (log.isDebugEnabled()) {
            log.debug("JavaLiveInvocation.execute() - Frame is {}", frame.toXML());
            log.debug("JavaLiveInvocation.execute() - responseQueue is {}", responseQueue.hashCode());
         }

         try {
            responseQueue.put(wrapper);
            // poll blocks for at most 10 seconds and returns null on timeout. The put above has no
            // limit and blocks if the queue is bounded and full.
            VSEFrameWrapper result = resultQueue.poll(10L, TimeUnit.SECONDS);
            if (result == null) {
               log.error("JavaLiveInvocation.execute() - Timeout waiting on result queue");
               this.raiseNodeFailedEvent(ts, this.getOnError(), "No response from live system", "", new RuntimeException("The live system did not send a response"));
               return;
            }

            if (log.isDebugEnabled()) {
               log.debug("JavaLiveInvocation.execute() - Got a result: {}", result.getFrame().toXML());
            }

            // Storing the returned frame under the same key lets later steps read the frame the
            // live system sent back instead of the one that went out.
            ts.setStateObject("lisa.vse.java.call.frame", result.getFrame());
            Response response = VSEFrameParser.makeResponseFromFrame(result.getFrame());
            this.setResponse(ts, response);
         } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking call cleared, so code further up the
            // stack can still see the interruption. The step is then failed in the same way as a
            // timeout.
            Thread.currentThread().interrupt();
            log.error("JavaLiveInvocation.execute() - step was interrupted: {}", frame.toString());
            this.raiseNodeFailedEvent(ts, this.getOnError(), "Interrupted waiting for live system", "", new RuntimeException("The step was interrupted while waiting for the live system", e));
         }

      }
   }

   /**
    * The display name comes from a VSE module resource, not from the key behind TYPE_NAME.
    */
   public String generateName() {
      return ModuleVSE.resources.get("autogen.vse.stateful.protocol.java.liveinvocation.JavaLiveInvocationStep.str.6", new String[0]);
   }
}
