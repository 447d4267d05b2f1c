package com.obvelor.lisa.ejb;

import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.TestNodeInfo;

/**
 * EJB specific Complex Object editor;
 * exists merely to handle call results, which should be the EJB return
 */

public class EJBComplexObjectEditor
    extends ComplexObjEditor {
  /**
   * Owning editor, told when a call on the EJB object has run so it can react to the result.
   */
  private EJBNodeEditor ejbNE;

  public EJBComplexObjectEditor(EJBNodeEditor ene, DynObject ourObj, TestNodeInfo tni) {
    super(ourObj, tni);
    ejbNE = ene;
  }

  public void callExecuted() {
    ejbNE.handleCallExecuted();
  }

  /**
   * Stores the result as the node's return value before notifying, so the owner reads the new
   * value.
   */
  protected void handleExecuteResults(Object result) {
    getTestNodeInfo().setRet(result);
    callExecuted();
  }

}
