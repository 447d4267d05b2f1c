/*
 * Builds the editor for a rendered-HTML comparison assertion: a vertical split pane with a
 * rendered browser view on top and a text expression editor below, with the base info editor above
 * it. display builds the components on its first call. It then picks the text to show and the
 * stored "param" expression, and schedules the browser refresh on the Swing event thread.
 * Selections made in the rendered view arrive through handleSelectChange and mark the matching
 * source range in the expression editor. save writes the expression back to the "param" parameter
 * and remembers the divider position for later refreshes.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.TextExpressionEditor;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.OnceShowingCallback;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for Rendered HTML Comparison Assertion.
 * 
 * 
 */
public class WebHTMLComparisonEditor extends BaseAssertionEditor implements SelectChangeHandler {
    /** Copyright */
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    
    /** The class */
    @NonNls public static final String CLASS = "com.obvelor.lisa.web.WebHTMLComparisonEditor";
    /** The logger for this class */
    protected static Logger log = LoggerFactory.getLogger(WebHTMLComparisonEditor.class);

    /** The node info */
    private TestNodeInfo ni;
    /** The controller */
    private AssertControllerBase ctr;
    /** The split pane */
    private JSplitPane jsp;
    /** The expression editor */
    private TextExpressionEditor tee;
    /** The last divider location */
    private int lastDivider = -1;

    /**
     * Display the data.
     */
    public void display() {
        // tee is assigned only in setup, so a null tee marks the first display and setup runs once
        // per editor instance.
        boolean first = tee == null;
        if (first)
            setup();
        
        // make sure to call this no matter what in case the resp is empty
        if (StrUtil.isEmpty(StrUtil.safeString((Object)ni.getRet())))
            ni.setRet("");

        // If the controller names a state property, that property's value is shown; otherwise the
        // test exec's last response is used.
        String propKey = ctr.getValueToAssertPropKey();
        String text = null;
        if (!StrUtil.isEmpty(propKey)) {
            text = StrUtil.safeString(ctr.getTestNode().getTestCaseInfo().getTestExec().getStateValue(propKey));
        } else {
            text = StrUtil.safeString(ctr.getTestNode().getTestCaseInfo().getTestExec().getLastResponse());
        }
        // Falls back to the node's return value when the chosen source is empty.
        if (StrUtil.isEmpty(text)) {
            text = StrUtil.safeString((Object)ni.getRet());
        }
        String re = StrUtil.safeString(ctr.getCustomParameters().getParameterValue("param"));
        tee.display(text, re);
        getBaseInfoEditor(ctr).display();

        // Deferred so the browser view is attached and refreshed after this display pass finishes
        // on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshWebView();
            }
        });
    }

    /**
     * Refresh the web view.
     */
    private void refreshWebView() {
        final RenderedHTMLView rendered = RenderedHTMLView.getRenderedHTMLView(ni.getTestCaseInfo(), this);
        // The view is cached per test case, so later calls get the same instance and replace the
        // placeholder label only once.
        if (jsp.getTopComponent() == null || !jsp.getTopComponent().equals(rendered)) {
            jsp.setTopComponent(rendered);
        }
        // lastDivider stays -1 until save runs, so until then the split keeps the 0.7 position set
        // when the expression editor first shows.
        if (lastDivider > 0)
            jsp.setDividerLocation(lastDivider);
        // Unlike display, this falls back to the node's return value only when no property key is
        // set, not when a state value is empty.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String propKey = ctr.getValueToAssertPropKey();
                String text = null;
                if (!StrUtil.isEmpty(propKey)) {
                    text = StrUtil.safeString(ctr.getTestNode().getTestCaseInfo().getTestExec().getStateValue(propKey));
                } else {
                    text = StrUtil.safeString(ctr.getTestNode().getTestCaseInfo().getTestExec().getLastResponse());
                    if (StrUtil.isEmpty(text))
                        text = StrUtil.safeString((Object)ni.getRet());
                }
                rendered.refresh(ni, text);
            }
        });
    }

    /**
     * Setup the new script ni.
     */
    private void setup() {
        ctr = (AssertControllerBase)getController();
        ni = ctr.getTestNode();
        tee = new TextExpressionEditor(ni.getTestCaseInfo(), WebHTMLComparisonController.NAME, true);
        jsp = new JSplitPane(
                        JSplitPane.VERTICAL_SPLIT,
                        new JLabel(ModuleHTTPWeb.resources.get("autogen.web.WebHTMLComparisonEditor.str.0")),
                        tee);
        setLayout(new BorderLayout());
        add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
        add(jsp, BorderLayout.CENTER);
        // A proportional divider location needs a laid-out size, so it is applied once the
        // expression editor is first shown.
        OnceShowingCallback.addOnceShowingCallback(tee, new GenericEventSink.Listener() {
            public void eventReceipt(Object event) {
                jsp.setDividerLocation(0.7d);
            }
        });

        setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
    }

    /**
     * Get the content of the ni.
     * 
     * @return the text
     */
    public String getContent() {
        if (ni == null || ni.getRet() == null)
            return null;
        return ni.getRet().toString();
    }

    /**
     * Handle the select change by accepting it into the model.
     * 
     * @param event
     *            the ViewerSelectInfo object.
     */
    public void handleSelectChange(ViewerSelectInfo event) {
        // A value of -1 at either end means the selection has no source range, so nothing is
        // marked.
        int s = event.getSourceStart();
        int e = event.getSourceEnd();
        if (s == -1 || e == -1)
            return;
        tee.setSelection(s, e);
    }

    /**
     * Return null if ok else an error message.
     * 
     * @return null, else error msg
     */
    public String isEditorValid() {
        // Errors from the base info editor take precedence; a null from both editors means the
        // editor is valid.
        String msg = getBaseInfoEditor(ctr).isEditorValid();
        if (msg != null)
            return msg;
        return tee.isEditorValid();
    }

    /**
     * Save the object.
     */
    public void save() {
        getBaseInfoEditor(ctr).save();
        String re = StrUtil.safeString(tee.getExpression());
        ctr.getCustomParameters().getParameter("param").setValue(re);
        // Saved so the next refreshWebView restores this divider position.
        lastDivider = jsp.getDividerLocation();
    }

    /**
     * Call this when the editor is going away.
     */
    public void destroy() {
        // This lookup creates and caches a view if none exists and rebinds its handler to this
        // editor before the browser is destroyed.
        RenderedHTMLView rendered = RenderedHTMLView.getRenderedHTMLView(ni.getTestCaseInfo(), this);
        if (rendered != null)
            rendered.destroy();
        super.destroy();
    }
}
