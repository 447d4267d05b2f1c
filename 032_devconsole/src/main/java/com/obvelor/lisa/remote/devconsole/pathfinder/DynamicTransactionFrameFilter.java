/*
 * Prunes and reshapes a tree of transaction frames in place, driven by a map of display options.
 * filterInPlace walks the tree depth first, handling children before their parent. Each frame is
 * kept, removed with its subtree, removed while its children move up to its parent, or folded into
 * a same-category parent via merge. Whenever children move up, sort reorders the parent's children
 * by time. A root frame that should go cannot be detached from anything, so it is flagged with the
 * DISCARD attribute instead. setAgentExcludes replaces the agent set that the plumbing step
 * consults.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.client.utils.TransactionFrameFilter;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamicTransactionFrameFilter extends TransactionFrameFilter {

  /**
   * Negative keys for the non-category settings, which live in the same map as the per-category
   * levels.
   */
  public static final String DISCARD     = "discard";
  public static final int    SHOW_DISPLAY    = -10;
  public static final int    SHOW_PRIVATE    = -11;
  public static final int    SHOW_TINY       = -12;
  public static final int    SHOW_PLUMBING   = -13;
  
  private static final Set<String> RMI_METHODS_TO_IGNORE  = new HashSet<String>();
  private static final Set<String> EJB_METHODS_TO_IGNORE  = new HashSet<String>();
  private static final Set<String> JDBC_METHODS_TO_IGNORE = new HashSet<String>();
  
  
  
  /**
   * Maps each category to its level and each SHOW_ key to its setting. A level of 0 hides the
   * category and 2 blocks collapsing. This is the caller's map, and the constructor writes into
   * it.
   */
  private final Map<Integer, Integer> m_options;

  /**
   * Agent guids whose frames the last step of filterInPlace removes even when they are not
   * plumbing.
   */
  private final Set<Long> m_agentExcludes = new HashSet<Long>(); 
  
  /**
   * Fills in only missing settings, writing them into the caller's map. Display, private and
   * plumbing default to 1, and tiny defaults to 0, so no frame with a nonnegative duration counts
   * as tiny.
   */
  public DynamicTransactionFrameFilter(Map<Integer, Integer> options) {
    m_options = options;

    if (!m_options.containsKey(SHOW_DISPLAY)) {
      m_options.put(SHOW_DISPLAY, 1);
    }

    if (!m_options.containsKey(SHOW_PRIVATE)) {
      m_options.put(SHOW_PRIVATE, 1);
    }
    
    if (!m_options.containsKey(SHOW_TINY)) {
      m_options.put(SHOW_TINY, 0);
    }

    if (!m_options.containsKey(SHOW_PLUMBING)) {
      m_options.put(SHOW_PLUMBING, 1);
    }
  }
  
  public void filterInPlace(TransactionFrame frame) {
    // Iterates over a copy because the recursive call can remove the child from this frame and add
    // grandchildren to it. Grandchildren added that way were already processed and are not visited
    // again.
    for (TransactionFrame child : getSafeChildren(frame)) {
      // The thread name is pushed down before recursing, so it reaches nameless descendants at any
      // depth.
      if (child.getThreadName() == null) {
        child.setThreadName(frame.getThreadName());
      }

      filterInPlace(child);
    }

    TransactionFrame parent = frame.getParent();

    // Tiny frames go with their whole subtree; their children are not moved up.
    if (isTiny(frame)) {
      if (parent != null) {
        parent.removeChild(frame);
      } else {
        frame.set(DISCARD, Boolean.TRUE);
      }
    } else if (isCategoryHide(frame) || isPrivate(frame)) {
      if (parent != null) {
        parent.removeChild(frame);

        for (TransactionFrame child : getSafeChildren(frame)) {
          parent.addChild(child);
          child.setParent(parent);
        }

        sort(parent);
      } else {
        frame.set(DISCARD, Boolean.TRUE);
      }
    } else {
      // Collapsing needs the same category and agent as the parent, and the frame must not be a
      // local root.
      if (parent != null 
          && parent.getCategory() == frame.getCategory() 
          && parent.getAgentGuid() == frame.getAgentGuid() 
          && !frame.isLocalRoot()) {

        boolean collapse = true;
        
        // Collapse only if every child of the parent has the parent's category.
        for (TransactionFrame sibling : TransactionFrameUtils.getChildren(parent)) {
          collapse &= parent.getCategory() == sibling.getCategory();
        }

        // Frames whose category level is 2, and outgoing frames, stay as separate nodes.
        if (isCategoryShow(frame)) {
          collapse = false;
        }
        
        if (frame.isOutgoing()) {
          collapse = false;
        }

        // After merging, the frame is replaced by its children and its handling ends here, so it
        // never reaches the plumbing step.
        if (collapse) {
          merge(frame, parent);

          parent.removeChild(frame);

          for (TransactionFrame child : getSafeChildren(frame)) {
            parent.addChild(child);

            child.setParent(parent);
          }

          sort(parent);
          return;
        }
      }
      // isPlumbing yields 2 for non-plumbing frames and the SHOW_PLUMBING setting for plumbing
      // ones. A value of 2 or more keeps the frame unless its agent is excluded; everything else
      // falls through to removal.
      if (isPlumbing(frame) >= 2 && !(m_agentExcludes.contains(frame.getAgentGuid()))) {
        return;
      }

      if (parent != null) {
        parent.removeChild(frame);

        // Level 1 moves the children up. Any other level that reaches here, such as 0 or an
        // excluded agent's 2, drops the whole subtree.
        if (isPlumbing(frame) == 1) {
          for (TransactionFrame child : getSafeChildren(frame)) {
            parent.addChild(child);
            child.setParent(parent);
          }

          sort(parent);
        }
      } else {
        frame.set(DISCARD, Boolean.TRUE);
      }
    }
  }

  /**
   * Replaces the excluded set rather than adding to it; duplicate ids collapse into one entry.
   */
  public void setAgentExcludes(long[] ids) {
    m_agentExcludes.clear();
    for (long id : ids) {
      m_agentExcludes.add(id);
    }    
  }

  /**
   * Copies the child list so callers can change the frame's children while iterating.
   */
  private List<TransactionFrame> getSafeChildren(TransactionFrame frame) {
    return new ArrayList<TransactionFrame>(TransactionFrameUtils.getChildren(frame));
  }

  private void sort(TransactionFrame parent) {
    Comparator<TransactionFrame> comparator = new Comparator<TransactionFrame>() {
      public int compare(TransactionFrame f1, TransactionFrame f2) {
        // Orders by time and breaks ties by ordinal. For example, times 100 and 250 give -150, so
        // f1 sorts first. Both differences are cast to int.
        int timeDiff = (int) (f1.getTime() - f2.getTime());

        return timeDiff != 0 ? timeDiff : (int) (f1.getOrdinal() - f2.getOrdinal());
      }
    };

    Collections.sort(TransactionFrameUtils.getChildren(parent), comparator);
  }

  /**
   * Copies state, request and response into the target only where the target has none. A
   * super-stack source then replaces the state. Between two JMS frames the longer state wins, e.g.
   * a 40-character source state replaces a 25-character one.
   */
  private void merge(TransactionFrame source, TransactionFrame target) {
    if (target.getState() == null) {
      target.setState(source.getState());
    }

    if (target.getRequest() == null) {
      target.setRequest(source.getRequest());
    }

    if (target.getResponse() == null) {
      target.setResponse(source.getResponse());
    }

    if (source.isSuperStack() && !target.isSuperStack()) {
      target.setState(source.getState());
    }

    if (source.getCategory() == TransactionFrame.CATEGORY_JMS && target.getCategory() == TransactionFrame.CATEGORY_JMS
        && source.getState() != null && target.getState() != null) {
      if (source.getState().length() > target.getState().length()) {
        target.setState(source.getState());
      }
    }
  }
  
  /**
   * The value is unboxed, so the map needs an entry for every category that reaches this check.
   */
  private boolean isCategoryHide(TransactionFrame frame) {
    return m_options.get(frame.getCategory()).intValue() == 0;
  }
  
  private boolean isCategoryShow(TransactionFrame frame) {
    return m_options.get(frame.getCategory()).intValue() == 2;
  }
  
  private boolean isTiny(TransactionFrame frame) {
    // The setting is multiplied by 1,000,000, so a value of 5 marks frames whose clock duration is
    // below 5,000,000 as tiny.
    return frame.getClockDuration() < (1000000L * m_options.get(SHOW_TINY).intValue());
  }
  
  private boolean isPrivate(TransactionFrame frame) {
    return frame.isPrivate() && m_options.get(SHOW_PRIVATE).intValue() == 0;
  }
  
  /**
   * Plumbing candidates are EJB and RMI frames that are not public, EJB methods starting with
   * "ejb" or in the EJB set, RMI methods in the RMI set, and JDBC commit or rollback. Candidates
   * get the SHOW_PLUMBING level and every other frame gets 2.
   */
  private int isPlumbing(TransactionFrame frame) {
    boolean isCandidate = (frame.getCategory() == TransactionFrame.CATEGORY_EJB || frame.getCategory() == TransactionFrame.CATEGORY_RMI) && !frame.isPublic();
    isCandidate |= frame.getCategory() == TransactionFrame.CATEGORY_EJB && (frame.getMethod().startsWith("ejb") || EJB_METHODS_TO_IGNORE.contains(frame.getMethod()));
    isCandidate |= frame.getCategory() == TransactionFrame.CATEGORY_RMI && RMI_METHODS_TO_IGNORE.contains(frame.getMethod());
    isCandidate |= frame.getCategory() == TransactionFrame.CATEGORY_JDBC && JDBC_METHODS_TO_IGNORE.contains(frame.getMethod());
    return isCandidate ? m_options.get(SHOW_PLUMBING).intValue() : 2;
  }

  static {
    RMI_METHODS_TO_IGNORE.add("create");
    
    EJB_METHODS_TO_IGNORE.add("create");
    EJB_METHODS_TO_IGNORE.add("getEJBHome");
    EJB_METHODS_TO_IGNORE.add("getEJBLocalHome");
    EJB_METHODS_TO_IGNORE.add("getEJBObject");
    EJB_METHODS_TO_IGNORE.add("getEJBLocalObject");
    EJB_METHODS_TO_IGNORE.add("getHandle");
    EJB_METHODS_TO_IGNORE.add("getPrimaryKey");
    EJB_METHODS_TO_IGNORE.add("isIdentical");
    EJB_METHODS_TO_IGNORE.add("remove");
    EJB_METHODS_TO_IGNORE.add("setEntityContext");
    EJB_METHODS_TO_IGNORE.add("unsetEntityContext");
    EJB_METHODS_TO_IGNORE.add("setSessionContext");
    EJB_METHODS_TO_IGNORE.add("setMessageDrivenContext");

    JDBC_METHODS_TO_IGNORE.add("commit");
    JDBC_METHODS_TO_IGNORE.add("rollback");
  }
}
