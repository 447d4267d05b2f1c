package com.obvelor.lisa.esb.ibm;

import com.ibm.mq.MQGetMessageOptions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(
	nameKey="com.obvelor.lisa.esb.ibm.IBMMQStep.name",
	descriptionKey="com.obvelor.lisa.esb.ibm.IBMMQStep.description",
	moduleKey="com.obvelor.lisa.esb.ModuleESB",
	category="IBM",
	controller="com.obvelor.lisa.esb.ibm.IBMMQStepController",
	editor="com.obvelor.lisa.esb.ibm.IBMMQStepEditor",
	iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
	iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
)
public class IBMMQStep extends JMSNode
{

	private static final Log logger = LogFactory.getLog(IBMMQStep.class);

	@NonNls
	public static final String DEFAULT_STEP_NAME = "MQ";

	/**
	 * Sets the default connection type before initialization.
	 */
	protected void preInitSetup()
	{
		defConnectionType = "MQ";
	}


	/**
	 * Returns the name that is associated with the type of JMS step. This is used to name the step
	 * when it is dropped into a test. Also called the 'Typename' as the name associated with this class.
	 *
	 * @return the name that is associated with the type of JMS step
	 */
  	public String getTypeName()
  	{
  		return ModuleLegacy.resources.get("esb.ibm.mq.step.name");
  	}

	/**
	 * Returns the connection type of this step.
	 *
	 * @return the connection type of this step
	 */
	public String getConnectionType()
	{
		return "MQ";
	}

	/**
	 * The given TestExec is ignored; the superclass check always receives null.
	 */
	public boolean isKeepRef(TestExec ts)
	{
		return super.isKeepRef(null);
	}

	protected MQGetMessageOptions altMQSubscribeGetMessageOptions;
	protected boolean altMQSubscribeQueueOpenOptionsSet;
	/**
	 * -1 marks "not set"; the Set flag, not this value, decides whether the options apply.
	 */
	protected int altMQSubscribeQueueOpenOptions = -1;
	protected boolean persistentQueue4AsyncQWR = true;
	public void setSubscribeGetMessageOptions(MQGetMessageOptions aOpts) {
		altMQSubscribeGetMessageOptions = aOpts;
	}

	public MQGetMessageOptions getSubscribeGetMessageOptions() {
		return altMQSubscribeGetMessageOptions;
	}

	/**
	 * Any value, including -1, counts as set once this is called.
	 */
	public void setSubscribeQueueOpenOptions(int aOpts) {
		altMQSubscribeQueueOpenOptionsSet = true;
		altMQSubscribeQueueOpenOptions = aOpts;
	}
	public int getSubscribeQueueOpenOptions() {
		return altMQSubscribeQueueOpenOptions;
	}
	public boolean isAltMQSubscribeQueueOpenOptionsSet() {
		return altMQSubscribeQueueOpenOptionsSet;
	}

	/**
	 * Restores both fields to their starting state, so later reads see the options as unset.
	 */
	public void resetSubscribeQueueOpenOptions()
	{
		// Resets the flags related to Queue Open Options for MQSUB Queue.
		altMQSubscribeQueueOpenOptionsSet = false;
		altMQSubscribeQueueOpenOptions = -1;
	}

	/**
	 * Flag indicating whether the queue is to be set as persistent for QWR Async.
	 *
	 * @return false: indicates queue is to be transient. true: indicates queue is to be persistent. Default=true.
	 */
	public boolean usePersistentQueue4AsyncQWR() {
		return persistentQueue4AsyncQWR;
	}
	/**
	 * Flag indicating whether queue persistence is to be transient or persistent.
	 * Only applicable to QWR Async.
	 *
	 * @param aPersistent false: indicates queue is to be transient. true: indicates queue is to be persistent.
	 */
	public void setUsePersistentQueue4AsyncQWR(boolean aPersistent) {
		persistentQueue4AsyncQWR = aPersistent;
	}


	/**
	 * Returns the default name for the step.
	 *
	 * @return the default name for the step.
	 */
	protected String getDefaultStepName()
	{
		return DEFAULT_STEP_NAME;
	}

	/**
	 * Initialize this step from the specified XML Node. In JMS mode, native MQ message
	 * properties are migrated to the JMS custom properties if none are set yet.
	 *
	 * @param template the test case that will contain this step
	 * @param root the XML Element that represents this step
	 * @throws TestDefException
	 */
	public void initialize(TestCase template, Element root) throws TestDefException
	{
		super.initialize(template, root);
		// Migration runs only in JMS mode and only if no custom properties exist yet, so
		// properties set by hand are never overwritten.
		if (getMqConnectionModeEnum() == JMSNode.IbmMqMode.JMS && getMqExtMsgProperties().size() > 0
			&& getCustomProps().size() == 0) {
			for (Parameter param : getMqExtMsgProperties()) {
				// Null values and values equal to MQJavaEngine.defSet are treated as unset and are
				// not migrated.
				if (param.getValue()!=null && !MQJavaEngine.defSet.equals(param.getValue())) {
					ParameterList pl = getCustomProps();
					// On the first migrated property the list starts from the default message
					// properties; later passes add to that same list.
					if (pl==null || pl.size()<1)
						pl = JMSEngine.buildDefaultMessageProperties();
					pl.setParameterValue(param.getKey(), param.getValue());
					setCustomProps(pl);
					if (logger.isDebugEnabled())
						logger.debug("Migrated custom message property "+param.getKey()+" from MQ Native props to JMS props.");

				}
			}
		}
	}

	/**
	 * Exports the assets of this step. In JMS mode this is left to the superclass;
	 * otherwise a queue asset is saved for each enabled action.
	 *
	 * @param assetContext the asset context that serves as the store for the assets
	 * @param testExec the test execution context
	 */
	public void exportAssets(AssetContext assetContext, TestExec testExec) {
		// JMS mode uses the superclass export and saves no MQ queue assets.
		if (IbmMqMode.JMS == getMqConnectionModeEnum()) {
			super.exportAssets(assetContext, testExec);
			return;
		}

		// Each enabled action writes its own queue asset; the action type is set on the context
		// just before each read so that the asset is tagged with it.
		try {
			if (isSubscribeEnabled()) {
				IbmMqAssetConstants.setConsumerActionType(assetContext);
				savePortableAsset(assetContext,
						assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "com.ibm.mq.MQQueue"));
			}
			if (isPublishEnabled()) {
				IbmMqAssetConstants.setProducerActionType(assetContext);
				savePortableAsset(assetContext,
						assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "com.ibm.mq.MQQueue"));
			}

			if (isReplyToEnabled()) {
				IbmMqAssetConstants.setReplyToActionType(assetContext);
				savePortableAsset(assetContext,
						assetContext.getAssetClassRegistry().readAssetFromNode(assetContext, this, testExec, "com.ibm.mq.MQQueue"));
			}
		} finally {
			IbmMqAssetConstants.clearActionType(assetContext);
		}
	}
}
