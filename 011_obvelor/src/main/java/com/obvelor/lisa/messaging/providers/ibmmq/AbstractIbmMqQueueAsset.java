package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.util.ParameterList;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A abstract base for IBM MQ queues.
 *
 */
public abstract class AbstractIbmMqQueueAsset extends AbstractSpecRuntimeAsset<MQQueue> implements PortableAsset<MQQueue> {
  private static final Log logger = LogFactory.getLog(AbstractIbmMqQueueAsset.class);
  
  /** The combined XML tag we use to as a fallback. The queue is actually read by the queue manager. */
  @NonNls
  public static final String COMBINED_TAG = "QueueConnection";
  
  /** The type we return */
  @NonNls
  public static final String TYPE                  = "com.ibm.mq.MQQueue";
  @NonNls
  private static final String TAG_OVERRIDEQUEUEMANAGER = "OverrideQueueManager";

  @NonNls
  private static final String TAG_CONNECTION       = "Connection";
  
  private static final SpecAsset<MQQueueManager> FIELD_SPEC_QUEUE_MANAGER = new SpecAsset<MQQueueManager>(TAG_CONNECTION, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.str.129"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.AbstractIbmMqQueueAsset.str.0"), Spec.CATEGORY_BASIC, true, "com.ibm.mq.MQQueueManager");
  private static final SpecPayload<String> FIELD_SPEC_OVERRIDE_QUEUE_MANAGER = new SpecStringPayload(TAG_OVERRIDEQUEUEMANAGER, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.AbstractIbmMqQueueAsset.str.1"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.AbstractIbmMqQueueAsset.str.2"), Spec.CATEGORY_ADVANCED);
  
  protected final SpecAsset<MQQueueManager> queueManagerAsset = FIELD_SPEC_QUEUE_MANAGER.cloneMetaData();
  protected final SpecPayload<String> overrideQueueManagerName = FIELD_SPEC_OVERRIDE_QUEUE_MANAGER.cloneMetaData();
  protected final SpecPayload<Integer> openOptions = IbmMqAssetConstants.FIELD_SPEC_OPEN_OPTIONS.cloneMetaData();
  
  /**
   * Prefix set when read from a test node ("sub", "pub" or "replyto"). When not set, "tempqueue" or "queue" is used.
   */
  private transient String prefix;
  
  public abstract boolean isTemp();
  
  /** Is this queue asset setup properly for input operations? */
  public boolean isInput() {
    int options = getOpenOptions();
    return isInputOpenOptions(options);
  }
  
  public Asset<? extends MQQueueManager> getQueueManagerAsset() {
    return queueManagerAsset.getValue();
  }

  public void setQueueManagerAsset(final Asset<? extends MQQueueManager> queueManagerAsset) {
    this.queueManagerAsset.setValue(queueManagerAsset);
  }

  public String getOverrideQueueManagerName() {
    return overrideQueueManagerName.getValueInstance();
  }

  public void setOverrideQueueManagerName(final String overrideQueueManagerName) {
    this.overrideQueueManagerName.setValueInstance(overrideQueueManagerName);
  }
  
  public int getOpenOptions() {
    return openOptions.getValueInstance().intValue();
  }

  public void setOpenOptions(int openOptions) {
    this.openOptions.setValueInstance(Integer.valueOf(openOptions));
  }

  /** Sets the open options to include input. */
  public void ensureOpenForInputOptions() {
    int options = getOpenOptions();
    if (!isInputOpenOptions(options)) {
      // Shared input is added only when no input bit is set, so an existing input mode is kept as
      // it is.
      options |= MQConstants.MQOO_INPUT_SHARED;
      setOpenOptions(options);
    }
  }

  public static boolean isInputOpenOptions(int options) {
    // Any of the low four bits counts as an input option, so browse or exclusive input also
    // qualify, not only shared input.
    return (options & 0xf) != 0;
  }

  /** Sets the open options to include output. */
  public void ensureOpenForOutputOptions() {
    int options = getOpenOptions();
    if ((options & MQConstants.MQOO_OUTPUT) == 0) {
      options |= MQConstants.MQOO_OUTPUT;
      setOpenOptions(options);
    }
  }
  
  /** Gets the queue manager name either from the override name or the queue manager. */
  public String getQueueManagerName() {
    // A non-empty override name wins over the queue manager asset; an empty string falls through.
    if (!StrUtil.isEmpty(overrideQueueManagerName.getValueInstance())) return overrideQueueManagerName.getValueInstance();
    if (queueManagerAsset.getValue() instanceof IbmMqQueueManagerAsset) {
      return ((IbmMqQueueManagerAsset)queueManagerAsset.getValue()).getQueueManagerName();
    } else {
      // Only an IbmMqQueueManagerAsset exposes a name; any other asset type or no asset yields
      // null.
      return null;
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public String getType() {
    return TYPE;
  }
  
  /** Whether to use the auto generated or reply to prefix */
  public String getPrefix(AssetContext ac) {
    // The prefix from readFromTestNode takes precedence; otherwise temporary queues use
    // "tempqueue" and others "queue".
    return prefix != null ? prefix : isTemp() ? "tempqueue" : "queue";
  }
  
  /** {@inheritDoc} */
  public void closeInstance(AssetContext ac, MQQueue instance, @Nullable ProgressCallback progress) throws LisaException {
    IbmMqUtils.closeQueue(instance);
  }

  /** Returns true of the instance is open and ready to be used */
  public boolean isInstanceOpen(AssetContext ac, MQQueue instance, @Nullable ProgressCallback progress) throws LisaException {
    return IbmMqUtils.isQueueOpen(instance);
  }

  /** {@inheritDoc} */
  @Override
  public void readFromXml(AssetContext ac, Element elem) throws LisaException {
    // The combined tag also holds the queue manager, so build one from it.
    if (COMBINED_TAG.equals(elem.getTagName())) {
      // The queue manager must be saved before super.readFromXml runs so the queue can refer to
      // the saved asset.
      final IbmMqQueueManagerAsset qma = new IbmMqQueueManagerAsset();
      qma.readFromXml(ac, elem);
      queueManagerAsset.setValue(ac.getAssetDatabase().saveAsset(ac, qma));
    }
    super.readFromXml(ac, elem);
  }
  
  /** {@inheritDoc} */
  public TestNode createTestNode(AssetContext ac) {
    // The step is created by the queue manager asset.
    return queueManagerAsset.getValue() instanceof PortableAsset ? ((PortableAsset<?>)queueManagerAsset.getValue()).createTestNode(ac) : null;
  }
  
  /** {@inheritDoc} */
  public void writeToTestNode(AssetContext ac, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
    if (testNode instanceof AsyncConsumerNode) {
      final AsyncConsumerNode step = AssetUtils.ensureClass(testNode, AsyncConsumerNode.class);
      
      // If we are temp, we want a pseudo name. Otherwise, we want the regular name.
      if (isTemp()) {
        // Temporary queues have no stable registered prefix, so the pseudo name from getPrefix is
        // used instead.
        step.setAsyncQueueWrapper(getPrefix(ac) + ".async");
      } else {
        step.setAsyncQueueWrapper(ac.getAssetPrefixRegistry().getPrefix(ac, this) + ".async");
      }
    } else {
      // Check and configure the nodes
      final IBMMQStep node = AssetUtils.ensureClass(testNode, IBMMQStep.class);
      // The trailing dot separates the asset prefix from property names such as
      // "dest.overrideQueueManager".
      final String prefix = ac.getAssetPrefixRegistry().getPrefix(ac, this) + ".";
      
      // Consumer, producer and reply-to checks are independent, so one node may have several roles
      // enabled.
      if (IbmMqAssetConstants.isConsumerActionType(ac)) {
        // Consume -  possibly contains a custom queue manager
        node.setSubscribeEnabled(true);
        node.setMqOverrideQMan(AssetUtils.getPropertyOrValue(overrideQueueManagerName.getValueInstance(), prefix, "dest.overrideQueueManager", config));
        
        if (IbmMqAssetConstants.isAsync(ac)) {
          node.setSubscribeType(IBMMQStep.ASYNC_DESTINATION_TYPE_Q);
        } else {
          node.setSubscribeType(IBMMQStep.DESTINATION_TYPE_Q);
        }
      }

      if (IbmMqAssetConstants.isProducerActionType(ac)) {
        // Publish -  possibly contains a custom queue manager
        node.setPublishEnabled(true);
        node.setPublishType(IBMMQStep.DESTINATION_TYPE_Q);
        node.setMqOverrideQMan(AssetUtils.getPropertyOrValue(overrideQueueManagerName.getValueInstance(), prefix, "dest.overrideQueueManager", config));
      }
      
      // Reply to
      if (IbmMqAssetConstants.isReplyToActionType(ac)) {
        node.setReplyToEnabled(true);
        node.setReplyToType(IBMMQStep.DESTINATION_TYPE_Q);
        // Nothing to configure here. This queue is automatically built.
      }
      
      // Queue manager asset
      if (queueManagerAsset.getValue() instanceof PortableAsset) {
        ((PortableAsset<?>)queueManagerAsset.getValue()).writeToTestNode(ac, testNode, config, dataset);
      }
    }
  }

  /** {@inheritDoc} */
  public boolean readFromTestNode(AssetContext ac, TestNode testNode, TestExec testExec) {
    final IBMMQStep node = AssetUtils.checkClass(testNode, IBMMQStep.class);
    if (node == null) return false;
    
    // Queue manager asset.
    final Asset<? extends MQQueueManager> qmAsset = ac.getAssetClassRegistry().readAssetFromNode(ac, testNode, testExec, "com.ibm.mq.MQQueueManager");
    // Without a queue manager the node cannot be described, so reading fails before any prefix is
    // set.
    if(qmAsset == null) return false;
    queueManagerAsset.setValue(qmAsset);

    // Setup prefix
    if (IbmMqAssetConstants.isConsumerActionType(ac)) {
      // Can either be sync or async receive mesage. 
      if (!node.isSubscribeEnabled()) return false;
      // The consumer branch leaves the override name unset, unlike the producer and reply-to
      // branches.
      prefix = "sub";
    } else if (IbmMqAssetConstants.isProducerActionType(ac)) {
      if (!node.isPublishEnabled()) return false;
      overrideQueueManagerName.setValueInstance(AssetUtils.evaluateValue(testExec, node.getMqOverrideQMan()));
      prefix = "pub";
    } else if (IbmMqAssetConstants.isReplyToActionType(ac)) {
      if (!node.isReplyToEnabled()) return false;
      overrideQueueManagerName.setValueInstance(AssetUtils.evaluateValue(testExec, node.getMqReplyToQueueManagerName()));
      prefix = "replyto";
    }

    // An action type matching none of the branches still succeeds with prefix left unchanged.
    return true;
  }
  
  /** Write us into the carrier. */
  public void writeToVseCarrier(AssetContext ac, IBodyCarrier bc, ParameterList config) throws LisaException {
    final String prefix = ac.getAssetPrefixRegistry().getPrefix(ac, this) + ".";
    final ParameterList pl = bc.getMetaData();
    pl.setParameterValue("dest.isTemp", Boolean.toString(isTemp()));
    
    // Reply-to queues carry no override name, matching readFromVseCarrier which skips it for
    // reply-to.
    if (!IbmMqAssetConstants.isReplyToActionType(ac)) {
      pl.setParameterValue("dest.overrideQueueManager", AssetUtils.getPropertyOrValue(overrideQueueManagerName.getValueInstance(), prefix, "dest.overrideQueueManager", config));
    }
    pl.setParameterValue("dest.destinationType", IBMMQStep.ASYNC_DESTINATION_TYPE_Q);
    if (queueManagerAsset.getValue() instanceof PortableAsset) {
      ((PortableAsset<?>)queueManagerAsset.getValue()).writeToVseCarrier(ac, bc, config);
    }
  }
  
  /** {@inheritDoc} */
  public boolean readFromVseCarrier(AssetContext ac, IBodyCarrier carrier, TestExec testExec) {
    // Check whether the carrier is right
    final ParameterList pl = carrier.getMetaData();
    final boolean isTemp = Boolean.valueOf(pl.get("dest.isTemp"));
    // Carriers for temporary and regular queues are told apart by this flag; a missing value reads
    // as false.
    if (!(isTemp == isTemp())) return false;
    
    // Queue manager asset.
    final Asset<? extends MQQueueManager> qmAsset = ac.getAssetClassRegistry().readAssetFromVseCarrier(ac, carrier, testExec, "com.ibm.mq.MQQueueManager");
    queueManagerAsset.setValue(qmAsset);
    
    // Properties of the queue
    if (!IbmMqAssetConstants.isReplyToActionType(ac)) {
      // The queue manager is only required outside reply-to, where the queue is built
      // automatically.
      if (queueManagerAsset.getValue() == null) return false;

      overrideQueueManagerName.setValueInstance(AssetUtils.evaluateValue(testExec, carrier.getMetaData().get("dest.overrideQueueManager")));
    }
    
    return true;
  }

  /** Overridden to give a reuse policy */
  @Override
  public RuntimePolicy getRuntimePolicy() {
    return SESSION_RUNTIME_POLICY;
  }
  
  /**
   * One shared policy instance; temporary and output-only queues are always reusable, input queues
   * only without an async or filter ancestor.
   */
  private static final RuntimePolicy SESSION_RUNTIME_POLICY = new RuntimePolicyAdapter() {
    @SuppressWarnings("unchecked")  // We are certain the parameters are the correct types
    public <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount, RuntimePolicy.AssetNode currentNode, RuntimePolicy.AssetNode newParent) {
      // Can always reuse temp queues
      final AbstractIbmMqQueueAsset queueAsset = (AbstractIbmMqQueueAsset)asset;
      if (queueAsset.isTemp()) return true;
      
      // Can always reuse output queues
      if (!queueAsset.isInput()) return true;
      
      // Otherwise, you can only share when there is no async or filter parent
      return findAsyncOrFilterParent(currentNode) == null && findAsyncOrFilterParent(newParent) == null;
    }
  };
  
  /**
   * Depth-first search over parents, returning the first async source or get filter found, the
   * node itself included.
   */
  private static RuntimePolicy.AssetNode findAsyncOrFilterParent(RuntimePolicy.AssetNode node) {
    if (node == null) return null;

    String type = node.getAsset().getType();
    if ("com.obvelor.lisa.messaging.asset.AsyncMessageSource".equals(type) || IbmMqGetOperation.IbmMqGetFilterAsset.TYPE.equals(type)) return node;
    
    for (RuntimePolicy.AssetNode par : node.getParents()) {
      RuntimePolicy.AssetNode parFound = findAsyncOrFilterParent(par);
      if (parFound != null) return parFound;
    }
    return null;
  }
}
