/*
 * Contract for builders that accept a build session, receive frames, write their assets into a
 * PfiFile, and list descriptions of the assets they created.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;

import java.io.IOException;
import java.util.List;

public interface Builder<T extends BuildSession> {

  public void setBuildSession(T buildSession);
  
  public List<String> getCreatedAssetDescriptions();
  
  public void addFrameToSession(TransactionFrame frame);
  
  public void addPfiFrames(TransactionFrame frame);

  public void buildAssets(PfiFile pfi) throws IOException, LisaException;
  
}
