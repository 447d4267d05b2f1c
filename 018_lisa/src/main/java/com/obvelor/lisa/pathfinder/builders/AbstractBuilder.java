/*
 * Base for builders that gather TransactionFrames into a shared build session. Both add methods
 * walk a frame tree depth-first, parent before children. They add each frame that isRelevant
 * accepts and stop after the root when the session is single-frame. The session must be set before
 * any add or isRelevant call, because they dereference it.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.List;

public abstract class AbstractBuilder<T extends BuildSession>
  implements Builder<T> {

  protected T session;

  protected T getBuildSession() {
    return this.session;
  }

  public void setBuildSession(T session) {
    this.session = session;
  }

  /**
   * Returns null rather than an empty list, so callers must handle null.
   */
  public List<String> getCreatedAssetDescriptions() {
    return null;
  }

  public void addFrameToSession(TransactionFrame frame) {
    if (frame == null) {
      return;
    }

    if (isRelevant(frame)) {
      addFrame(frame);
    }

    // Checked after the root is handled, so a single-frame session still gets the root but none of
    // its children.
    if (session.isSingleFrame()) {
      return;
    }

    List<TransactionFrame> kids = TransactionFrameUtils.getChildren(frame);
    for (TransactionFrame tf : kids) {
      addFrameToSession(tf);
    }
  }

  public void addPfiFrames(TransactionFrame frame) {
    if (frame == null) {
      return;
    }

    if (isRelevant(frame)) {
      Builder<?> builder = session.getBuilder();
      // JDBC frames for a JDBC builder go straight to the session
      if ((frame.getCategory() == TransactionFrame.CATEGORY_JDBC) && (builder instanceof JDBCVSAssetBuilder)) {
        session.getFrames().add(frame);
      } else {
        addFrame(frame);
      }

    }

    if (session.isSingleFrame()) {
      return;
    }

    List<TransactionFrame> kids = TransactionFrameUtils.getChildren(frame);
    for (TransactionFrame tf : kids) {
      addPfiFrames(tf);
    }
  }

  protected boolean isRelevant(TransactionFrame frame) {
    if (frame == null) {
      return false;
    }

    // With no selected name or frame, every non-null frame is relevant.
    if ((session.getSelectedName() == null) || (session.getSelectedFrame() == null)) {
      return true;
    }

    String vsPathToRemove = TransactionFrameUtils.getPath(frame);

    int pfCat = TransactionFrameUtils.getGeneralizedCategory(frame);
    int pfiCat = TransactionFrameUtils.generalizeCategory(session.getSelectedCategory());

    // A frame matches only when its path equals the selected name, its generalized category equals
    // the selection's, and its method equals the selected frame's method. A null method matches
    // only null.
    boolean ok = (vsPathToRemove.equals(session.getSelectedName())) && (pfCat == pfiCat);
    if (ok) {
      String fMeth = frame.getMethod();
      String pfMeth = session.getSelectedFrame().getMethod();

      if (fMeth == null) {
        if (pfMeth != null) {
          ok = false;
        }
      } else if (!fMeth.equals(pfMeth)) {
        ok = false;
      }
    }
    return ok;
  }

  protected void addFrame(TransactionFrame frame) {
    if (frame == null) {
      return;
    }

    session.getFrames().add(frame);
  }
}
