/*
 * Imports recorded messaging traffic for IBM MQ by plugging MQ-specific pieces into the generic
 * import recorder. The base class gets its request, response, reply-to and correlation specs from
 * IbmMqProxyMessagingRecorder, so both recorders describe traffic with the same spec objects. The
 * protected factory methods give the base class fresh MQ get, put, multi-send, multi-receive and
 * passthrough operations, and temporary-queue detection is left to IbmMqAssetConstants.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqPutOperation;
import com.obvelor.lisa.messaging.vse.recorder.AbstractImportMessagingRecorder;

public class IbmMqImportMessagingRecorder extends AbstractImportMessagingRecorder<MQMessage, MQQueue, IbmMqPutOperation, IbmMqGetOperation, IbmMqMultiSendOperation, IbmMqMultiReceiveOperation, IbmMqPassthroughOperation>
{
  public IbmMqImportMessagingRecorder()
  {
    // Uses the shared default asset context factory; deepClone relies on this constructor.
    this(DefaultAssetContextFactory.getInstance());
  }
  
  public IbmMqImportMessagingRecorder(AssetContextFactory assetContextFactory) {
    // Passes seven specs, in the order the base constructor expects, followed by the given
    // factory.
    super(IbmMqProxyMessagingRecorder.SPEC_PROXY_REQUEST, IbmMqProxyMessagingRecorder.SPEC_LIVE_REQUEST, IbmMqProxyMessagingRecorder.SPEC_PROXY_RESPONSE, IbmMqProxyMessagingRecorder.SPEC_LIVE_RESPONSE, IbmMqProxyMessagingRecorder.SPEC_CLIENT_REPLYTO, IbmMqProxyMessagingRecorder.SPEC_SERVICE_REPLYTO, IbmMqProxyMessagingRecorder.FIELD_SPEC_CORRELATIONSCHEME, assetContextFactory);
  }
  
  protected boolean isTemp(Asset<? extends MQQueue> dest)
  {
    // Delegates so temporary-queue rules stay in one place for all MQ operations.
    return IbmMqAssetConstants.isTemp(dest);
  }
  
  protected IbmMqGetOperation createReceiveOperation() {
    // Each factory call returns a new instance, so operations the base class builds never share
    // state.
    return new IbmMqGetOperation();
  }
  
  protected IbmMqPutOperation createSendOperation() {
    return new IbmMqPutOperation();
  }
  
  protected IbmMqMultiReceiveOperation createMultiReceiveOperation() {
    return new IbmMqMultiReceiveOperation();
  }
  
  protected IbmMqMultiSendOperation createMultiSendOperation() {
    return new IbmMqMultiSendOperation();
  }
  
  protected IbmMqPassthroughOperation createPassthroughOperation() {
    return new IbmMqPassthroughOperation();
  }
  
  protected String getDestinationType() {
    // Fully qualified MQQueue class name, used as the destination type string.
    return "com.ibm.mq.MQQueue";
  }
  
  public Operation<MQMessage> deepClone() {
    // The clone is first built through the no-argument constructor, so it starts with the default
    // asset context factory before copyTo runs.
    return copyTo(new IbmMqImportMessagingRecorder());
  }
  
  public String getType() {
    return "com.ibm.mq.MQMessage";
  }
}
