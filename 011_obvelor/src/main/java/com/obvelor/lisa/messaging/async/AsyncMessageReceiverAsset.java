package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.asset.Asset;

import java.util.List;

/**
 * 管理消息源的Asset
 */
public interface AsyncMessageReceiverAsset<M, D> {

  /**
   * Get the sources the receiver is currently listening to
   * 
   * @return list of source assets.
   */
  public List<Asset<? extends AsyncMessageSource<M, D>>> getMessageSourceAssets();

  /** Add a source to the list */
  public void addMessageSourceAsset(Asset<? extends AsyncMessageSource<M, D>> source);

  /** Remove a source from the list */
  public Asset<? extends AsyncMessageSource<M, D>> removeMessageSourceAsset(Asset<? extends AsyncMessageSource<M, D>> source);

}
