package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.resolvers.InvocationResolver;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * Executes remote transaction frames.
 */
@Step(
    nameKey = "com.obvelor.lisa.agent.steps.ExecTFStep.name",
    descriptionKey = "com.obvelor.lisa.agent.steps.ExecTFStep.description",
    moduleKey = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge",
    category = "pfSteps",
    controller = "com.obvelor.lisa.agent.steps.ExecTFStepController",
    editor = "com.obvelor.lisa.agent.steps.ExecTFStepEditor",
    iconSmall = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#agent.steps.ExecTFStepController.icon",
    iconLarge = "com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge#agent.steps.ExecTFStepController.large.icon"
)
public final class ExecTFStep extends TestNode implements CloneImplemented, StepWithErrorHandler {
   private static final Log log = LogFactory.getLog(ExecTFStep.class);
   private static final String TYPE_NAME = ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.type.name");
   /** XML Tag attribute. */
   @NonNls
   private static final String AGENT_NAME_TAG = "agentName";
   /** XML Tag attribute. */
   @NonNls
   private static final String TF_PROPERTY_TAG = "tfPropertyName";
   /** XML Tag attribute. */
   @NonNls
   private static final String TRANSACTION_FRAME_TAG = "transactionFrame";
   /** XML Tag attribute. */
   @NonNls
   private static final String ON_EXCEPTION_TAG = "onExceptionStep";
   /** System property for how long to wait for information on an agent. */
   @NonNls
   private static final String AGENT_INFO_TIMEOUT_PROPERTY = "lisa.agent.client.wait";
   /** How long to wait for information on an agent. */
   private static final long AGENT_INFO_TIMEOUT =
         StrDateUtils.stringToMillis(System.getProperty(AGENT_INFO_TIMEOUT_PROPERTY, "10s"));

   /** Converts empty value to <code>null</code>. */
   private static TransactionFrame toFrame(final String xml) {
      // Stays null for null or empty XML, so a blank frame element or state value yields no frame
      // rather than an empty one.
      TransactionFrame frame = null;
      if (!StrUtil.isEmpty(xml)) {
         frame = new TransactionFrame(true);
         frame.fromXML(xml);   // sets XML
      }
      return frame;
   }

   /** Target agent name. */
   private String agentName = null;
   /** Optional transaction frame property name. */
   private String tfPropertyName = null;
   /** The frame. */
   private TransactionFrame transactionFrame = null;
   /** On error name. */
   private String onExceptionStep = "abort";

   /** {@inheritDoc} */
   @Override
   public String generateName() {
      // Falls back to the default name when the agent name is empty or still holds a state
      // reference, since the real name is only known at run time.
      return StrUtil.isEmpty(agentName) || TestExec.hasState(agentName) ? super.generateName() :
            ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.gen.name", agentName);
   }

   /** {@inheritDoc} */
   @Override
   public String getTypeName() {
      return TYPE_NAME;
   }

   /**
    * Get the target agent name.
    * @return the target agent name
    */
   public String getAgentName() {
      return agentName;
   }

   /**
    * Set the target agent name.
    * @param s the target agent name
    */
   public void setAgentName(final String s) {
      agentName = s;
   }

   /**
    * Get the transaction frame property name.
    * @return the transaction frame property name.
    */
   public String getTFPropertyName() {
      return tfPropertyName;
   }

   /**
    * Set the transaction frame property name.
    * @param s the transaction frame property name.
    */
   public void setTFPropertyName(final String s) {
      // Empty is stored as null, so resolveTransaction and writeSubXML treat "" and null alike and
      // never emit an empty tag.
      tfPropertyName = StrUtil.isEmpty(s) ? null : s;
   }

   /**
    * Get the transaction frame.
    * @return the transaction frame.
    */
   public TransactionFrame getTransactionFrame() {
      return transactionFrame;
   }

   /**
    * Set the transaction frame.
    * @param frame the transaction frame.
    */
   public void setTransactionFrame(final TransactionFrame frame) {
      transactionFrame = frame;
   }

   /**
    * Get the on error name.
    * @return the on error name.
    */
   public String getOnError() {
      return onExceptionStep;
   }

   /**
    * Set the on error name.
    * @param s the on error name.
    */
   public void setOnError(final String s) {
      onExceptionStep = s;
   }

   /** {@inheritDoc} */
   @Override
   public void initialize(final TestCase tc, final Element el) throws TestDefException {
      // A missing onExceptionStep child replaces the "abort" default with whatever
      // findChildGetItsText returns, so the saved XML decides the error handler.
      final String frame = XMLUtils.findChildGetItsText(el, TRANSACTION_FRAME_TAG);
      setAgentName(XMLUtils.findChildGetItsText(el, AGENT_NAME_TAG));
      setTFPropertyName(XMLUtils.findChildGetItsText(el, TF_PROPERTY_TAG));
      setTransactionFrame(toFrame(frame));
      setOnError(XMLUtils.findChildGetItsText(el, ON_EXCEPTION_TAG));
   }

   /** {@inheritDoc} */
   @Override
   public void writeSubXML(final PrintWriter out) {
      // Each element is written only when set, matching initialize, which reads every child
      // independently; an empty onExceptionStep is therefore not saved.
      if (!StrUtil.isEmpty(agentName)) { XMLUtils.streamTagAndChild(out, AGENT_NAME_TAG, agentName); }
      if (!StrUtil.isEmpty(tfPropertyName)) { XMLUtils.streamTagAndChild(out, TF_PROPERTY_TAG, tfPropertyName); }
      if (transactionFrame != null) { XMLUtils.streamTagAndChild(out, TRANSACTION_FRAME_TAG, transactionFrame.toXML()); }
      if (!StrUtil.isEmpty(onExceptionStep)) { XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, onExceptionStep); }
   }

   /** {@inheritDoc} */
   @Override
   protected void execute(final TestExec e) throws TestRunException {
      if (log.isDebugEnabled()) { log.debug("Execute Transaction Frame execute begin"); }
      // Any Throwable, including a missing agent, a missing frame or a failed invoke, is routed to
      // the configured error step instead of propagating.
      try {
         final String s = executeOurFrame(e);
         e.setLastResponse(s);
         e.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), s);
      } catch (final Throwable t) {
         final String m = t.toString();
         raiseNodeFailedEvent(e, getOnError(), getName(), m, t);
      }
      if (log.isDebugEnabled()) {
         log.debug("Execute Transaction Frame execute end");
      }
   }

   /**
    * The frame is resolved twice: once to build the resolver and again inside prepareTransaction,
    * whose compacted copy is what gets sent. Both calls must see the same state for the resolver
    * to match the frame.
    */
   String executeOurFrame(final TestExec e) throws Exception {
      final AgentClient client = AgentClient.getInstance();
      final IAgentInfo agent = getAgent(client, e);
      final TransactionFrame originalTF = resolveTransaction(e);
      final InvocationResolver resolver = InvocationResolver.newInstance(originalTF);
      final TransactionFrame tf = prepareTransaction(resolver, e);
      // The frame and target are reported before the request goes out, so they are visible even if
      // invoke fails.
      e.raiseEvent(TestEvent.EVENT_NODE_TARGET,
            getName(),
            ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.target", tf.getDisplay(), agentName));
      e.raiseEvent(TestEvent.EVENT_REQUEST, getName(), tf.getRequest(), false);
      return client.invoke(agent, tf, resolver);
   }

   /**
    * Gets the agent for the provided target agent name.
    * @param client the AgentClient
    * @param e the TestExec
    * @return the IAgentInfo
    */
   private IAgentInfo getAgent(final AgentClient client, final TestExec e) {
      // The name may contain state references; it is expanded on every run, so one step can target
      // different agents.
      final String s = e.parseInState(agentName);
      final long time = System.currentTimeMillis();
      final long timeout = time + AGENT_INFO_TIMEOUT;
      IAgentInfo ai = null;
      // An empty expanded name skips polling and fails at once. Otherwise lookup retries every 25
      // ms until an agent appears or AGENT_INFO_TIMEOUT passes; with the default 10s that is about
      // 400 tries.
      if (!StrUtil.isEmpty(s)) {
         do {
            ai = getAgent(client, s);
            if (ai == null) {
               // An interrupt ends polling at once and keeps the thread's interrupt flag set.
               try { Thread.sleep(25); } catch (final InterruptedException ie) {
                  Thread.currentThread().interrupt();
                  break;
               }
            }
         } while (ai == null && System.currentTimeMillis() < timeout);
      }
      if (ai == null) {
         throw new IllegalArgumentException(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.agent.not.real.or.avail", s));
      }
      return ai;
   }

   /**
    * Gets the agent for the provided target agent name; may be the agent id instead.
    * @param client the AgentClient
    * @param name the name/id
    * @return the IAgentInfo
    */
   private IAgentInfo getAgent(final AgentClient client, final String name) {
      // The name is tried first, so an agent whose name is all digits wins over an agent with that
      // numeric id.
      IAgentInfo ai = client.getRemoteAgentInfo(name);   // try for name
      if (ai == null) {
         // Long.MIN_VALUE marks "not a number", so that one id value can never be looked up.
         final long id = getAgentId(name);   // return MIN_VALUE if not a number
         if (id != Long.MIN_VALUE) {
            ai = client.getRemoteAgentInfo(id);   // retry with id
         }
      }
      return ai;
   }

   /** Utility method for <code>getAgent</code>; see usage for return explanation. */
   private long getAgentId(final String s) {
      try {
         return Long.parseLong(s);
      } catch (final NumberFormatException ignore) { }
      return Long.MIN_VALUE;
   }

   /** Resolves and compacts the transaction frame and fills in its state and request from the test state. */
   private TransactionFrame prepareTransaction(final InvocationResolver resolver, final TestExec e) {
      // Also throws when neither the state property nor the step holds a frame.
      TransactionFrame tf = resolveTransaction(e);
      if (tf == null) {
         throw new IllegalStateException(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.missing.frame"));
      }
      try {
         tf = resolver.compact(tf);
         final String state = e.parseInState(tf.getState());
         String request = e.parseInState(tf.getRequest());
         // For category 64 the expanded request is passed through makeXML before being stored.
         if (tf.getCategory() == TransactionFrame.CATEGORY_TIBCO) {
            request = com.obvelor.lisa.remote.utils.XMLUtils.makeXML(request, false);
         }
         tf.setState(state);
         tf.setRequest(request);
         return tf;
      } catch (final Throwable t) {
         throw new IllegalArgumentException(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.frame.prep.error"), t);
      }
   }

   /** Gets the transaction frame from the test state or the step. */
   private TransactionFrame resolveTransaction(final TestExec e) {
      // A named state value overrides the step's own frame. A non-frame value is taken as XML,
      // with state references expanded first. An absent value falls back to the stored frame.
      if (!StrUtil.isEmpty(tfPropertyName)) {
         final Object o = e.getStateObject(tfPropertyName);
         if (o instanceof TransactionFrame) {
            return (TransactionFrame) o;
         } else if (o != null) {
            final String xml = e.parseInState(o.toString());
            // An empty string here gives null, not the stored frame, so prepareTransaction reports
            // a missing frame.
            return toFrame(xml);
         }
      }
      return transactionFrame;
   }
}
