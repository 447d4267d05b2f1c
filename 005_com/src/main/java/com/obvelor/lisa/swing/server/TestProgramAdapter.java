package com.obvelor.lisa.swing.server;

import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;

import java.io.Serializable;

/**
 * An adapter with empty implementations of all the TestProgramListener
 * methods.
 */
public class TestProgramAdapter implements TestProgramListener {

  /**
   * Called when the test program process has started.
   */
  public void testProgramProcessStarted() {

  }

  /**
   * Called when the test program process exits.
   */
  public void testProgramProcessExited() {

  }

  /**
   * Called when the test program has started.
   */
  public void testProgramStarted() {

  }

  /**
   * Called when the test program exits; empty here.
   */
  public void testProgramExited() {

  }

  public void testProgramComponentHierarchyChanged() {

  }

  /**
   * The dispatched action is ignored here; subclasses can react to it.
   */
  public void testProgramEventDispatched(InputSwingTestAction testAction) {

  }

  /**
   * Receives the key with its old and new values; nothing is done here.
   */
  public void testProgramPropertyChanged(String key, Serializable oldValue, Serializable newValue) {

  }

}
