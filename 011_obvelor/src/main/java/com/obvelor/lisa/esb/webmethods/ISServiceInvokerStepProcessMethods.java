/*
 * Static helpers behind the webMethods IS service invoker step's editor move pipeline data between
 * the input tree panel, IData objects, XML text and files, and run the service. execute builds the
 * input pipeline either from a test state object or from the renderer's tree, then runs the
 * invocation inside a processing dialog and stores the wrapped result on the test node.
 * getXMLFromIDataObject and getIDataWrapperFromRet convert return values for display. getUserInfo
 * returns cached credentials or asks for them in a modal dialog.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.AuthenticationDialog;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.RuntimeUserCreds;
import com.obvelor.lisa.esb.webmethods.idata.IDataRendererPanel;
import com.obvelor.lisa.esb.webmethods.idata.IDataTreeNode;
import com.obvelor.lisa.esb.webmethods.idata.IDataUtils;
import com.obvelor.lisa.esb.webmethods.idata.IDataWrapper;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.wm.data.IData;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ISServiceInvokerStepProcessMethods {

    protected static Log cat = LogFactory.getLog(ISServiceInvokerStepProcessMethods.class);


    /**
     * Rebuilds the input panel from its own tree merged with the selected service's field map. The
     * tree is converted to IData first so the merge works on data rather than nodes, and the
     * merged result replaces the panel's object.
     */
    @SuppressWarnings("TypeMayBeWeakened")
    static void processTabChange(IDataRendererPanel pipelineInputRenderer,
                                 HashMap currentSelectedServiceFields) {

        // get the root node of pipelineinput tab

        IDataTreeNode root = (IDataTreeNode)pipelineInputRenderer.getTree().getModel().getRoot();

        // Convert the pipelineInputTree into an IData Object

        IData currIData = IDataUtils.tree2IData(root);

        // Now merge the two

        IData in = IDataUtils.mergeFields2IData(currentSelectedServiceFields, currIData);

        pipelineInputRenderer.setIDataObject(in);

        // Expanding after setIDataObject shows the newly built nodes.
        pipelineInputRenderer.expandAll();

    }


    /**
     * Loads a saved pipeline file into the input panel and replaces whatever the panel held; any
     * open or parse failure propagates to the caller.
     */
    static void readPipeLineFromFile2Renderer(String file, IDataRendererPanel pipelineInputRenderer)
            throws Exception {

        // The try-with-resources closes the stream whether or not loading or rendering throws.
        try(InputStream is = StreamHelp.fileOpener(file)){

            IData in = IDataUtils.loadIDataFromStream(is);

            pipelineInputRenderer.setIDataObject(in);

            pipelineInputRenderer.expandAll();
        }

    }


    /**
     * Returns null for null input, IData XML for IData or IDataWrapper (the wrapper is unwrapped
     * first), and toString() for any other object.
     */
    static String getXMLFromIDataObject(Object o) throws Exception {

        String xml = null;

        if (o != null) {

            if (o instanceof IDataWrapper || o instanceof IData) {

                if (o instanceof IDataWrapper) {
                    xml = IDataUtils.getXMLFromIData(((IDataWrapper)o).getIdata());
                } else {
                    xml = IDataUtils.getXMLFromIData((IData)o);
                }

            } else {

                cat.debug(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.0", o) != null ? o.toString() : "");

                xml = o.toString();

            }

        }

        return xml;

    }


    /**
     * Normalises a service return for display: IData gets wrapped, an IDataWrapper comes back
     * unchanged, and a string containing the resource marker is parsed from XML into a wrapper.
     */
    static Object getIDataWrapperFromRet(Object o) {

        Object out = o;

        if (o instanceof IDataWrapper || o instanceof IData) {

            if (o instanceof IData) {
                out = new IDataWrapper((IData)o);
            }

        } else {

            // we don't know so try it but if it isn't go as is

            try {

                // Non-string or null input fails inside this try, is logged, and comes back
                // unchanged as out.
                if (((String)o).indexOf(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.1")) > -1) {
                    out = new IDataWrapper(IDataUtils.getIDataFromXML((String)o));
                }

            } catch (Exception e) {
                cat.error("Failed to get IData from a String/xml. ", e);
            }

        }

        return out;

    }


    /**
     * Converts the edited tree to IData and stores it as the step's input pipeline.
     */
    static void saveTree2StepInstance(ISServiceInvokerStep iss, IDataTreeNode root) {

        IData idata = IDataUtils.tree2IData(root);
        iss.setInputPipeline(idata);

    }


    /**
     * Chooses the pipeline source from propIsSelected: the test state object under propKey, or the
     * editor's input tree. Errors are shown in a dialog against stepName rather than thrown.
     */
    static void execute(final String user, final String pwd, final String host, final String ifc, final String svc,
                        final String propKey, String stepName, boolean propIsSelected, final TestNodeInfo ni, final TestExec ts,
                        IDataRendererPanel pipelineInputRenderer, Component editor) {

        try {

            IData pipelineIn = null;

            if (propIsSelected) {

                Object o = ts.getStateObject(propKey);
                Exception exd = null;
                boolean invalidPipeline = false;

                // IData and IDataWrapper state values are used as they are; only the XML and tree
                // paths go through preparePipeline2Invoke.
                if (o instanceof IData) {

                    pipelineIn = (IData)o;

                } else if (o instanceof IDataWrapper) {

                    pipelineIn = ((IDataWrapper)o).getIdata();

                } else if (o instanceof String) {

                    // assume it is IDataXMLCoder xml

                    String xd = (String)o;

                    // A string without the IDataXMLCoder root marker is rejected without
                    // attempting a parse.
                    if (xd.indexOf("<IDataXMLCoder") >= 0) {

                        // decode into an IData pipeline

                        try {
                            IData idata = IDataUtils.getIDataFromXML(xd);
                            pipelineIn = IDataUtils.preparePipeline2Invoke(idata, ts);
                        } catch (Exception e) {
                            exd = e;
                            invalidPipeline = true;
                        }

                    } else {
                        invalidPipeline = true;
                    }

                }


                // An invalid pipeline stops here with an error dialog, and exd is null when the
                // string lacked the marker.
                if (invalidPipeline) {

                    LisaGuiPanel.errorMsg(editor, stepName, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.2"), exd);

                    return;

                }

            } else {

                // get the root node of pipelineinput tab

                IDataTreeNode root = (IDataTreeNode)pipelineInputRenderer.getTree().getModel().getRoot();

                // Convert the pipelineInputTree into an IData Object

                IData idata = IDataUtils.tree2IData(root);

                pipelineIn = IDataUtils.preparePipeline2Invoke(idata, ts);

            }


            // The lambda-free anonymous callback can only capture an effectively final local, and
            // pipelineIn is reassigned above, so it is copied.
            final IData in = pipelineIn;


            // invoke the service behind a processing dialog

            LisaGuiPanel.doProcessingDialog(stepName, editor,
                    ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.3"), new ProcessingCallback() {
                        public void doCallback(Object o) throws Throwable {
                            // addLisaInt runs on the same input before openExec sends it, and the
                            // returned wrapper becomes the node's result.
                            ISServiceInvokerStep.addLisaInt(in, ts, ni.getName());
                            IDataWrapper out = ISServiceInvokerStep.openExec(host, user, pwd, ifc, svc, in);
                            ni.setRet(out);
                        }
                    }, true);


        } catch (ProcessingDialogCancelledException can) {

            // A cancelled dialog is only logged, not reported as an error.
            cat.info("Service execution will continue until it completes in the background.");

        } catch (Throwable tw) {

            LisaGuiPanel.errorMsg(editor, stepName, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.4", tw.getMessage()), tw);

        }

    }


    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC", justification = "The casts are being checked, stupid FindBugs")
    public static RuntimeUserCreds getUserInfo(String rtUserKey, Window owner)
    {
        // The cached login for rtUserKey is returned without prompting; the dialog is shown only
        // on a cache miss.
        RuntimeUserCreds isUser = RuntimeUserCreds.getCachedLogin(rtUserKey);

        if (isUser == null) {

            AuthenticationDialog dlg;

            // The dialog parent is cast to JDialog or JFrame by checking whether owner is a Dialog
            // or a Frame; any other window type throws.
            if (owner instanceof Dialog) {

                dlg = new AuthenticationDialog((JDialog)owner, ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.7"));

            } else if (owner instanceof Frame) {

                dlg = new AuthenticationDialog((JFrame)owner, ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.7"));

            } else {

                throw new IllegalArgumentException(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepProcessMethods.str.5", owner.getClass()));

            }

            dlg.pack();

            SwingMisc.showDialogBox(dlg);

            // Cancelling the dialog returns null, so callers must handle a missing login.
            if (!dlg.isOkToContinue()) {

                isUser = null;

            } else {

                String u = dlg.getUID();

                String p = dlg.getPWD();

                // An empty password is stored as an empty string.
                if (StrUtil.isEmpty(p)) {
                    p = "";
                }

                isUser = new RuntimeUserCreds(u, p);
            } // else
        } // if

        return isUser;

    } // getUserInfo() method

} // ISServiceInvokerStepProcessMethods class
