/*
 * Before a single callable or a whole complex object runs, this editor registers itself with
 * WebServiceNode as the call callback, so the Axis call made during that run comes back through
 * it. Just before the call is sent, finalCallProcessing reads the header, security, addressing and
 * global settings stored as test node attributes and passes them, with an integration object, to
 * WebServiceNode. After the call, postCallProcessing clears the registration, runs the matching
 * post-processing with the same settings and then tells the owning editor. SSL settings, BSP
 * compliance and the client jar name come from those same attributes.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.dynexec.CallCtorCommon;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.TestExec;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;

/**
 * 
 * used to dynamically prep the hooks to setup the callback for post processing
 */
public class WSComplexObjEditor extends ComplexObjEditor implements CallPreparedCallback {
  /**
   * Owning node editor, told through handleCallExecuted once post-call processing has finished.
   */
  private WebServiceNodeEditor wsne;
  
  public WSComplexObjEditor(WebServiceNodeEditor wsne, DynObject ourObj, TestNodeInfo tni, Boolean forcePreparePanel) {
    super(ourObj, tni, forcePreparePanel);
    setProgressDialogsOn(false);
    this.wsne = wsne;
  }

  protected boolean aboutToExecCallable(CallCtorCommon call) {
    // Registers this editor, with the current TestExec, so the upcoming call's hooks reach
    // finalCallProcessing and postCallProcessing.
    WebServiceNode.setupCallCallback(this, getTestNodeInfo().getTestCaseInfo().getTestExec());
    return true;
  }

  protected boolean aboutToExecAll(ComplexObj co) {
    WebServiceNode.setupCallCallback(this, getTestNodeInfo().getTestCaseInfo().getTestExec());
    return true;
  }

  @Override
  public void finalCallProcessing(TestExec ts, Call c, CallPreparedCallback cb) throws AxisFault {
    // These attribute keys must match, spelling included, the keys the settings were stored under.
    WSGlobalInfo wsglobal = (WSGlobalInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.global");
    WSS4JInfo wss4j = (WSS4JInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.wss4j");
    WSAddressing wsa = (WSAddressing) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.wsa");
    GenericHeader gh = (GenericHeader) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.gh");
    CustomHTTPHeaderInfo cHTTPH = (CustomHTTPHeaderInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.chttph");
    WebServiceNode node = ((WebServiceNodeController)getTestNodeInfo()).getStep();
    // Built fresh from the node's filters here, whereas postCallProcessing uses node.getWSInt().
    WSIntegration wsInt = node.createWSIntegrationFromFilters(getTestNodeInfo());
    WebServiceNode.finalCallProcessing0(ts, c, new AxisCallHandlerConfigurator[] { wsglobal, wsa, gh, cHTTPH, wss4j, wsInt }, cb);
  }

  @Override
  public void postCallProcessing(TestExec ts, Call c) throws AxisFault {
    // Clears the registration first, so later calls are not routed back to this editor.
    WebServiceNode.setupCallCallback(null, null);
    WSGlobalInfo wsglobal = (WSGlobalInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.global");
    WSS4JInfo wss4j = (WSS4JInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.wss4j");
    WSAddressing wsa = (WSAddressing) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.wsa");
    GenericHeader gh = (GenericHeader) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.gh");
    CustomHTTPHeaderInfo cHTTPH = (CustomHTTPHeaderInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.chttph");
    WebServiceNode node = ((WebServiceNodeController)getTestNodeInfo()).getStep();
    WSIntegration wsInt = node.getWSInt();
    // Passes the configurators in the same order as finalCallProcessing does.
    WebServiceNode.postCallProcessing0(ts, c, new AxisCallHandlerConfigurator[] { wsglobal, wsa, gh, cHTTPH, wss4j, wsInt });
    
    // now alert the editor
    wsne.handleCallExecuted();
  }

  @Override
  public SSLInfo getSSLInfo() {
    WSGlobalInfo wsglobal = (WSGlobalInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.global");
    // Requires the global attribute to be set; a missing one ends in a NullPointerException.
    return wsglobal.getSSLInfo();
  }

  @Override
  public boolean isWsiBSPCompliant() {
    WSS4JInfo wss4j = (WSS4JInfo) getTestNodeInfo().getAttribute("WebSerivceNodeEditor.wss4j");
    return wss4j.isWsiBSPCompliant();
  }

  @Override
  public String getJarName() {
    return (String)getTestNodeInfo().getAttribute("ClientJar");
  }
}
