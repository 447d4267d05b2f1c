/*
 * Builds the step graph of a virtual service model inside a test case, and later patches existing
 * models in place. createVSM gets the listen, pre-response lookup, respond and live invocation
 * steps from the transport protocol and creates the router, prepare, lookup and tracking steps
 * itself. It chains them through else-nodes and execution-mode assertions, so a request runs
 * listen, optional prepare-request, router, optional pre-response lookup, lookup, optional
 * prepare-response, then respond. The supportedModes set is shared state: createVSM trims it in
 * place when there is no live step, so the trimming carries over to later calls on the same
 * factory. That set decides which mode branches get wired and is finally handed to the router. The
 * update methods walk every node of an existing model and rewrite the output-as-object flags, the
 * data-protocol filters or the service image reference.
 */
package com.obvelor.lisa.vse.stateful.protocol;

import static com.google.common.base.Objects.firstNonNull;
import static com.obvelor.lisa.vse.ExecutionMode.EFFICIENT;
import static com.obvelor.lisa.vse.ExecutionMode.FAILOVER;
import static com.obvelor.lisa.vse.ExecutionMode.LEARNING;
import static com.obvelor.lisa.vse.ExecutionMode.LIVE;
import static com.obvelor.lisa.vse.ExecutionMode.STAND_IN;
import static com.obvelor.lisa.vse.ExecutionMode.TRACK;
import static com.obvelor.lisa.vse.ExecutionMode.VALIDATION;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ParseTextContentNode;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.AssertOnExecutionMode;
import com.obvelor.lisa.vse.stateful.BaseListenStep;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.ConversationalStep;
import com.obvelor.lisa.vse.stateful.VSRouterStep;
import com.obvelor.lisa.vse.stateful.VSTrackingStep;
import com.obvelor.lisa.vse.stateful.common.DataProtocolFilter;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Each instance is bound to one transport protocol and one output-as-object choice, which every
 * created or updated step inherits.
 */
public class DefaultVSMFactory
  implements VSMFactory
{

  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

  /**
   * Step and assertion names come from the module's resource bundle rather than fixed literals, so
   * the created nodes are named by that lookup.
   */
  private static final String PREP_REQ_STEP_NAME = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.0", new String[] { });
  private static final String ROUTER_STEP_NAME = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.1", new String[] { });

  public static final String SELECTOR_STEP_NAME = ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaTransportProtocol.str.2", new String[] { });
  private static final String TRACKING_STEP_NAME = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.2", new String[] { });
  public static final String PREP_RESP_STEP_NAME = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.3", new String[] { });

  /**
   * Names given to the execution-mode assertions that branch control flow out of a step.
   */
  private static final String IF_EFFICIENT = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.20", new String[] { });
  private static final String IF_TRACKING = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.22", new String[] { });
  private static final String IF_VALIDATING = ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.21", new String[] { });
  private static final String IF_LEARNING = ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.learning", new String[] { });

  private final TransportProtocol transportProtocol;
  private final boolean outputAsObject;
  /**
   * Modes this factory will wire; the constructors always include EFFICIENT, TRACK and DYNAMIC,
   * and createVSM may remove the modes that need a live step.
   */
  private final Set<ExecutionMode> supportedModes;

  /**
   * Constructor.
   * @param transportProtocol
   * @param outputAsObject
   */
  public DefaultVSMFactory(TransportProtocol transportProtocol, boolean outputAsObject) {
    // Starts from every ExecutionMode value, so only the absence of a live invocation step can
    // narrow the set.
    this(transportProtocol, outputAsObject, ExecutionMode.values());
  }

  /**
   * Constructor.
   * @param transportProtocol
   * @param outputAsObject
   * @param supportedModes
   */
  public DefaultVSMFactory(TransportProtocol transportProtocol, boolean outputAsObject, ExecutionMode... supportedModes) {
    this.transportProtocol = transportProtocol;
    this.outputAsObject = outputAsObject;
    // Copied into a HashSet so duplicates collapse and later add/remove calls never touch the
    // caller's array; empty varargs leave just the three mandatory modes.
    this.supportedModes = new HashSet<ExecutionMode>(Arrays.asList(supportedModes));
    // Added after the copy so these modes stay supported even when the caller omits them; e.g.
    // passing only LIVE yields LIVE, EFFICIENT, TRACK and DYNAMIC.
    this.supportedModes.add(ExecutionMode.EFFICIENT); // Mandatory.
    this.supportedModes.add(ExecutionMode.TRACK); // Mandatory.
    this.supportedModes.add(ExecutionMode.DYNAMIC); // Mandatory.
  }

  /**
   * Creates a vse model in the given testCase
   * @param testCase - contains the default VSM
   * @param serviceImageFileName - the target VSI
   */
  @Override
  public void createVSM(TestCase testCase, String serviceImageFileName) {
    // set the default execution mode to EFFICIENT, if it was not set
    try (ConfigEditSession session = new ConfigEditSession(testCase)) {
      session.ensureProperty("lisa.vse.execution.mode", ExecutionMode.EFFICIENT.name());
    }
    // Set before any create call, so the protocol already holds the flag when it builds its own
    // steps.
    transportProtocol.setOutputAsObject(isOutputAsObject());
    TestNode listenStep = createListenStep(testCase); // Never null.
    TestNode prepRequestStep = createPrepareRequestStep(testCase); // Null when output is an object.
    VSRouterStep routerStep = createRouterStep(testCase); // Never null.
    TestNode preResponseLookupStep = createPreResponseLookupStep(testCase); // May be null.
    TestNode chooseStep = createLookupStep(testCase, serviceImageFileName); // Never null.
    TestNode prepareResponseStep = createPrepareResponseStep(testCase); // Null when output is an object.
    TestNode respondStep = createRespondStep(testCase); // Never null.
    VSTrackingStep trackingStep = createTrackingStep(testCase); // Never null.
    TestNode liveInvocationStep = createLiveInvocationStep(testCase); // May be null.
    if (liveInvocationStep == null) {
      // Without a live invocation step these execution modes cannot be supported
      supportedModes.remove(LIVE);
      supportedModes.remove(STAND_IN);
      supportedModes.remove(FAILOVER);
      supportedModes.remove(VALIDATION);
      supportedModes.remove(LEARNING);
    }
    // firstNonNull picks the prepare-request step when it exists, else the router; with
    // outputAsObject true the listen step falls straight through to the router, and routerStep is
    // never null, so firstNonNull cannot fail here.
    listenStep.setElseNode(firstNonNull(prepRequestStep, routerStep));
    if (prepRequestStep != null) {
      prepRequestStep.setElseNode(routerStep);
    }
    // In EFFICIENT mode control skips the router and jumps from the last request-side step to the
    // pre-response lookup or lookup step; e.g. with outputAsObject true this assertion sits on the
    // listen step itself.
    createExecutionModeAssertion(firstNonNull(prepRequestStep, listenStep), IF_EFFICIENT, EFFICIENT,
        firstNonNull(preResponseLookupStep, chooseStep));
    routerStep.setElseNode(firstNonNull(preResponseLookupStep, chooseStep));
    // Safe to hand over a possibly null reference only in appearance: when the live step is null,
    // LIVE and FAILOVER were already removed above, so this branch is not taken.
    if (supportsAny(LIVE, FAILOVER)) {
      routerStep.setLiveInvocationStep(liveInvocationStep);
    }
    if (preResponseLookupStep != null) {
      preResponseLookupStep.setElseNode(chooseStep);
    }
    // Both the lookup and the live step feed the same response path: prepare-response when output
    // is text, otherwise respond.
    chooseStep.setElseNode(firstNonNull(prepareResponseStep, respondStep));
    if (prepareResponseStep != null) {
      prepareResponseStep.setElseNode(respondStep);
    }
    if (liveInvocationStep != null) {
      liveInvocationStep.setElseNode(firstNonNull(prepareResponseStep, respondStep));
      if (supportsAny(STAND_IN)) {
        if (chooseStep instanceof ConversationalStep) {
          ((ConversationalStep) chooseStep).setLiveInvocationStep(liveInvocationStep);
        }
      }
      if (supportsAny(VALIDATION)) {
        // VALIDATION and LEARNING both divert the lookup to the live step and then the live step
        // to tracking; assertions are appended, so the lookup step's list holds VALIDATION, then
        // LEARNING, then the TRACK one added below.
        createExecutionModeAssertion(chooseStep, IF_VALIDATING, VALIDATION, liveInvocationStep);
        createExecutionModeAssertion(liveInvocationStep, IF_VALIDATING, VALIDATION, trackingStep);
      }
      if (supportsAny(LEARNING)) {
        createExecutionModeAssertion(chooseStep, IF_LEARNING, LEARNING, liveInvocationStep);
        createExecutionModeAssertion(liveInvocationStep, IF_LEARNING, LEARNING, trackingStep);
      }
      // setLookupStep and setOnError exist only on BaseLiveInvocationStep, so failover is wired
      // only for that type.
      if (supportsAny(FAILOVER) && (liveInvocationStep instanceof BaseLiveInvocationStep)) {
        final BaseLiveInvocationStep step = (BaseLiveInvocationStep) liveInvocationStep;
        // The failure node sends FAILOVER to the lookup step and STAND_IN to prepare-response or
        // respond, and aborts otherwise.
        final TestNode liveSystemFailure = createLiveSystemFailureStep(testCase, chooseStep,
            firstNonNull(prepareResponseStep, respondStep));
        step.setLookupStep(chooseStep); // the step which supplies the standin response for failover
        step.setOnError(liveSystemFailure.getName()); // tells the live invocation step where to route control flow if it fails
      }
    }
    createExecutionModeAssertion(chooseStep, IF_TRACKING, TRACK, trackingStep.getName());
    // allow protocol to differentiate between a workflow override on respond step.
    if (!transportProtocol.allowResponseStepWorkflowOverride()) {
      respondStep.setElseNode(listenStep.getName()); // go back and listen again
    }
    // The tracking step rejoins the normal response path once tracking is done.
    trackingStep.setElseNode(firstNonNull(prepareResponseStep, respondStep));
    // inform the router step of the supported execution modes
    routerStep.setSupportedModes(supportedModes.toArray(new ExecutionMode[supportedModes.size()]));
    // Called last so the protocol sees the fully wired graph.
    transportProtocol.finalizeModel(testCase);
  }

  /**
   * Updates the output-as-object flag on all listen, live invocation and conversational steps.
   */
  @Override
  public void updateVsmOutputAsObjectFlag(TestCase vsm) {
    final Map<String, TestNode> nodes = vsm.getNodes();
    // The instanceof checks are tried in order and only the first match is updated; respond steps
    // are left alone unless they also match one of these types.
    for (final Entry<String, TestNode> entry : nodes.entrySet()) {
      if (entry.getValue() instanceof BaseListenStep) {
        final BaseListenStep listenStep = (BaseListenStep) vsm.getNodes().get(entry.getKey());
        listenStep.setOutputAsObject(isOutputAsObject());
      }
      else if (entry.getValue() instanceof BaseLiveInvocationStep) {
        final BaseLiveInvocationStep respondStep = (BaseLiveInvocationStep) vsm.getNodes().get(entry.getKey());
        respondStep.setOutputAsObject(isOutputAsObject());
      }
      else if (entry.getValue() instanceof ConversationalStep) {
        final ConversationalStep step = (ConversationalStep) vsm.getNodes().get(entry.getKey());
        step.setOutputAsObject(isOutputAsObject());
      }
    }
  }

  /**
   * update the filters to reflect transport protocol changes.
   *
   */
  @Override
  public void updateVsmDataProtocols(TestCase vsm) {
    final Map<String, TestNode> nodes = vsm.getNodes();
    for (final Entry<String, TestNode> entry : nodes.entrySet()) {
      if (entry.getValue() instanceof BaseListenStep) {
        final BaseListenStep listenStep = (BaseListenStep) vsm.getNodes().get(entry.getKey());
        // The existing filters are read before clearing so that every non-protocol filter can be
        // put back afterwards.
        final List<FilterInterface> listenStepFilters = listenStep.getFiltersAsList();
        listenStep.getFilters().clear();
        // On listen steps the fresh data-protocol filters come first and the preserved filters
        // follow; e.g. [user, oldDP] becomes [newDP..., user].
        addDataProtocolsWithFilterShells(listenStep, true);
        // add filters back.
        for (final FilterInterface filter : listenStepFilters) {
          if (!(filter instanceof DataProtocolFilter)) {
            listenStep.getFilters().add(filter);
          }
        }
      }
      else if (entry.getValue() instanceof BaseRespondStep) {
        // clear out all the filters and re-add them.
        final BaseRespondStep respondStep = (BaseRespondStep) vsm.getNodes().get(entry.getKey());
        // On respond steps the order is the reverse of listen steps: preserved filters first, then
        // fresh data-protocol filters; e.g. [oldDP, user] becomes [user, newDP...].
        final List<FilterInterface> respondStepFilters = respondStep.getFiltersAsList();
        respondStep.getFilters().clear();
        // add filters back.
        for (final FilterInterface filter : respondStepFilters) {
          if (!(filter instanceof DataProtocolFilter)) {
            respondStep.getFilters().add(filter);
          }
        }
        addDataProtocolsWithFilterShells(respondStep, false);
      }
    }

  }

  /**
   * Points all conversational steps at the new service image path.
   *
   */
  @Override
  public void updateVsmSiRef(TestCase vsm, String newSiPath) {
    final Map<String, TestNode> nodes = vsm.getNodes();
    for (final Entry<String, TestNode> entry : nodes.entrySet()) {
      if (entry.getValue() instanceof ConversationalStep) {
        final ConversationalStep step = (ConversationalStep) vsm.getNodes().get(entry.getKey());
        // The path is stored relative to the test case's project root through the property-string
        // conversion.
        step.setVSISource(ProjectManager.convertPathToPropertyString(newSiPath, vsm.getProjectRoot()));
      }
    }

  }

  /**
   * Returns true as soon as any given mode is in the set; with no arguments it returns false.
   */
  private boolean supportsAny(ExecutionMode... modes) {
    for (ExecutionMode mode : modes) {
      if (this.supportedModes.contains(mode)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The protocol builds the step; the output flag is applied only when it is a BaseListenStep,
   * then request-side data-protocol filters are attached.
   */
  private TestNode createListenStep(TestCase testCase) {
    final TestNode step = transportProtocol.createListenStep(testCase);
    if (step instanceof BaseListenStep) {
      ((BaseListenStep) step).setOutputAsObject(isOutputAsObject());
    }
    addStepToTestCaseIfNeeded(testCase, step);
    addDataProtocolsWithFilterShells(step, true);
    return step;
  }

  private TestNode createPrepareRequestStep(TestCase testCase) {
    // With object output no text parsing is needed, so null is returned and createVSM routes
    // around the step.
    return isOutputAsObject() ? null : createPrepareStep(testCase, PREP_REQ_STEP_NAME, "lisa.vse.request");
  }

  private VSRouterStep createRouterStep(TestCase testCase) {
    return RecordingSession.createStep(testCase, ROUTER_STEP_NAME, VSRouterStep.class);
  }

  private TestNode createPreResponseLookupStep(TestCase testCase) {
    // The protocol may return null; addStepToTestCaseIfNeeded ignores a null step and the null is
    // passed back to createVSM.
    final TestNode step = transportProtocol.createPreResponseLookupStep(testCase);
    addStepToTestCaseIfNeeded(testCase, step);
    return step;
  }

  protected TestNode createLookupStep(TestCase testCase, String serviceImageFileName) {
    final ConversationalStep step = RecordingSession.createStep(testCase, DefaultVSMFactory.SELECTOR_STEP_NAME,
        ConversationalStep.class);
    step.setVSISource(ProjectManager.convertPathToPropertyString(serviceImageFileName, testCase.getProjectRoot()));
    step.setOutputAsObject(isOutputAsObject());
    return step;
  }

  private TestNode createPrepareResponseStep(TestCase testCase) {
    return isOutputAsObject() ? null : createPrepareStep(testCase, DefaultVSMFactory.PREP_RESP_STEP_NAME, "lisa.vse.response");
  }

  private TestNode createRespondStep(TestCase testCase) {
    final TestNode step = transportProtocol.createRespondStep(testCase);
    addStepToTestCaseIfNeeded(testCase, step);
    // Response-side filters are attached in reversed protocol order.
    addDataProtocolsWithFilterShells(step, false);
    return step;
  }

  private VSTrackingStep createTrackingStep(TestCase testCase) {
    return RecordingSession.createStep(testCase, DefaultVSMFactory.TRACKING_STEP_NAME, VSTrackingStep.class);
  }

  /**
   * A null result makes createVSM drop LIVE, STAND_IN, FAILOVER, VALIDATION and LEARNING.
   */
  private TestNode createLiveInvocationStep(TestCase testCase) {
    final TestNode step = transportProtocol.createLiveInvocationStep(testCase);
    if (step instanceof BaseLiveInvocationStep) {
      ((BaseLiveInvocationStep) step).setOutputAsObject(isOutputAsObject());
    }
    addStepToTestCaseIfNeeded(testCase, step);
    return step;
  }

  /**
   * Adds the step to the test case unless either is null or the test case already contains it.
   *
   * @param testCase
   * @param step
   */
  private void addStepToTestCaseIfNeeded(TestCase testCase, TestNode step) {
    // A null test case or step is a no-op, as is a step the test case already contains, so a step
    // is never added twice.
    if ((testCase != null) && (step != null)) {
      if (!testCase.containsNode(step)) {
        try {
          testCase.addNode(-1, step);
        }
        catch (TestDefException e) {
          // The checked TestDefException is rethrown unchecked, naming the step's class.
          throw new RuntimeException(
              ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.7", new Object[] { step.getClass().getCanonicalName(), e }));
        }
      }
    }
  }

  protected boolean isOutputAsObject() {
    return outputAsObject;
  }

  /**
   * Convenience overload that targets the given node by name.
   */
  protected static void createExecutionModeAssertion(TestNode step, String name, ExecutionMode executionMode, TestNode target) {
    createExecutionModeAssertion(step, name, executionMode, target.getName());
  }

  /**
   * Appends an assertion that, when the current execution mode matches, sends control to the
   * target step; it logs the mode and target name.
   */
  public static void createExecutionModeAssertion(TestNode step, String name, ExecutionMode executionMode, String target) {
    final AssertOnExecutionMode assertion = new AssertOnExecutionMode();
    assertion.setName(name);
    assertion.setAssertTrue(true);
    assertion.setExecutionMode(executionMode);
    assertion.setLog(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSession.str.8", new Object[] { executionMode, target }));
    assertion.setThen(target);
    step.getAssertions().add(assertion);
  }

  private static TestNode createPrepareStep(TestCase testCase, String stepName, String property) {
    final ParseTextContentNode step = RecordingSession.createStep(testCase, stepName, ParseTextContentNode.class);
    // e.g. for "lisa.vse.request" the text is "{{lisa.vse.request}}" and the result is stored
    // under the same key.
    step.setText("{{" + property + "}}");
    step.setPropKey(property);
    return step;
  }

  private static TestNode createLiveSystemFailureStep(TestCase testCase, TestNode failoverTarget, TestNode standInTarget) {
    final TestNode node = RecordingSession.createStep(testCase,
        ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.live.system.failure", new String[] { }), NoTransNode.class);
    // When neither FAILOVER nor STAND_IN matches, the failure node ends in "abort".
    node.setElseNode("abort");
    createExecutionModeAssertion(node, ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.failover", new String[] { }),
        ExecutionMode.FAILOVER, failoverTarget);
    createExecutionModeAssertion(node, ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.standing.in", new String[] { }), STAND_IN, standInTarget);
    return node;
  }


  /**
   * Get the data protocols from the transport protocol
   * and add filter shells for each protocol to the step object
   *
   * @param step
   * @param forRequest
   */
  private void addDataProtocolsWithFilterShells(TestNode step, boolean forRequest) {
    List<DataProtocol> dps = transportProtocol.getDataProtocols(forRequest);
    final String property = (forRequest) ? "lisa.vse.request" : "lisa.vse.response";
    // Response protocols are copied before reversing so the protocol's own list is not reordered;
    // e.g. protocols [A, B] give request filters A, B but response filters B, A.
    if (forRequest == false) {
      dps = new ArrayList<DataProtocol>(dps);
      Collections.reverse(dps);
    }
    for (final DataProtocol dataProtocol : dps) {
      // NullDataProtocolHandler entries get no filter.
      if (!(dataProtocol instanceof NullDataProtocolHandler)) {
        final DataProtocolFilter filter = new DataProtocolFilter(dataProtocol);
        filter.setValueToFilterPropKey(property);
        // Each filter handles exactly one direction, matching the property it reads.
        filter.setProcessRequests(forRequest);
        filter.setProcessResponses(!forRequest);
        step.getFilters().add(filter);
      }
    }
  }

  public TransportProtocol getTransportProtocol() {
    return transportProtocol;
  }
}
