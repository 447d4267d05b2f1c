/*
 * Shows a JSON response body, and optionally its headers, in a tabbed panel. setResult turns the
 * incoming object (a JSONResultsCache, a String, a response wrapper or null) into a
 * JSONResultsCache and drops any editors built for a different result. display builds the viewer
 * only for the selected tab and only when it is missing, and every tab change calls it. Callers
 * set a result first and then call display, since setResult does not redraw anything itself.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ViewJSONResultsUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewJSONResults extends ViewResultsPanel {
	protected static Log log = LogFactory.getLog(ViewJSONResults.class);
	/**
	 * Length limit on the JSON string above which display uses a plain text area instead of the
	 * editor; the fallback passed in is 5 * 1024 * 1024 = 5,242,880 characters.
	 */
	private static final int MAX_RESPONSE_SIZE = StrUtil.safeIntValue(Environment.getProperty(
			"gui.viewjson.maxResponseSize",
			"default value"), 5 * 1024 * 1024);

	protected JTabbedPane theTabPane;
	protected JPanel sourcePane = null;
	protected JPanel headersPane = null;
	/**
	 * Null means not built for the current result; display creates it on demand and clearExisting
	 * resets it to null.
	 */
	protected NetBeansEditorPanel headers = null;
	protected NetBeansEditorPanel source = null;
	protected JSONResultsCache result = null;
    private boolean showHeaders;
    private boolean forceReadOnlyFormat = false;
    /**
     * Used when setResult gets anything it cannot turn into a result, so the JSON tab shows an
     * empty object.
     */
    private String noResJSON = "{}";

	public ViewJSONResults(ViewResultMasterPanel mp) {
        this(mp, false);
	}

    public ViewJSONResults(ViewResultMasterPanel mp, boolean showHeaders) {
        super(mp);
        this.showHeaders = showHeaders;
        setup();
    }

    protected void setup() {
		try {
			setLayout(new BorderLayout(0, 0));
			setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // tabs on top in explorer mode, at the bottom otherwise
            theTabPane = new JTabbedPane(getViewResultMasterPanel() != null &&
                            getViewResultMasterPanel().isExplorerMode()
                    ? JTabbedPane.TOP : JTabbedPane.BOTTOM);

            sourcePane = new JPanel(new GridLayout(1, 1));
			headersPane = new JPanel(new BorderLayout());

			// The L2w branch uses TabUtils helpers, and display later updates those tab titles
			// with lengths; the other branch uses plain resource titles.
			if (Environment.isL2w()) {
                if (showHeaders) {
                    TabUtils.addHeaderPane(theTabPane, headersPane);
                }
                TabUtils.addContentPane(theTabPane, sourcePane, "gui.viewjson.json");
			} else {

                if (showHeaders)
				theTabPane.add(ModuleLegacy.resources.get("gui.viewjson.headers", new String[]{}),
						headersPane);

				theTabPane.add(ModuleLegacy.resources.get("gui.viewjson.json", new String[]{}), sourcePane);
			}

			// The headers tab is added first and so starts selected; this switches to the JSON
			// tab. The change listener is not yet attached, so this selection does not call
			// display.
			if(showHeaders)
            theTabPane.setSelectedComponent(sourcePane);

			theTabPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					display();
				}
			});

			add(theTabPane, BorderLayout.CENTER);
		} catch (Exception ex) {
			log.error(ModuleLegacy.resources.get("gui.viewjson.badinit", new String[]{}), ex);
		}
	}

	/**
	 * Resolution order: a cache is used as is; a String is replaced by the walk-thru node's
	 * response wrapper when one can be found, so headers are kept; a wrapper gives body and
	 * headers; null or any other type gives the empty-object placeholder.
	 */
	public void setResult(Object o) {
        JSONResultsCache oldRes = result;
		JSONResultsCache newRes;
        if((o instanceof JSONResultsCache))
        	newRes = (JSONResultsCache) o;
        else if(o != null && o instanceof String) {
            HtmlResponseWrapper htmlResponseWrapper = null;
            if (getWalkThruNodeExecInfo() != null &&
                    getWalkThruNodeExecInfo().getResultWrapper() != null)
                htmlResponseWrapper = getWalkThruNodeExecInfo().getResultWrapper();
            boolean walkThruIsRestNode = getWalkThruNodeExecInfo() != null &&
                    getWalkThruNodeExecInfo().node.getType().contains("RESTNode");
            // For a REST node with no stored wrapper, the last response is read from test state
            // and stored back on the exec info, so later calls find it without this lookup.
            if(htmlResponseWrapper == null && walkThruIsRestNode) {
                TestExec testExec = getTestExec();
                if(testExec != null) {
                    htmlResponseWrapper =
                            (HtmlResponseWrapper) testExec.getStateValue("lisa.hidden.last.html.response");
                    if(getWalkThruNodeExecInfo() != null)
                        getWalkThruNodeExecInfo().setResultWrapper(htmlResponseWrapper);
                }
            }

            if(htmlResponseWrapper != null)
                newRes = new JSONResultsCache(htmlResponseWrapper.getBody(),
                        htmlResponseWrapper.getHeaders());
            else
                newRes = new JSONResultsCache((String) o);
        }
        else if(o !=null && o instanceof HtmlResponseWrapper) {
            newRes = new JSONResultsCache(((HtmlResponseWrapper) o).getBody(),
                    ((HtmlResponseWrapper) o).getHeaders());
        }
		else
            newRes = new JSONResultsCache(noResJSON);

        // An equal result keeps the editors already built, so re-setting the same response causes
        // no rebuild.
        if(oldRes != null && oldRes.equals(newRes))
			return;
		// Editors left from an earlier result are removed so display rebuilds them from the new
		// one.
		if (oldRes != null || source != null || headers != null)
			clearExisting();
		result = newRes;
	}

	public void display() {
		try {
			if (theTabPane.getSelectedComponent() == sourcePane) {
				if (source == null) {
					String content = (result == null) ? "" : result.getJSONString();
                    // For example, a 6,000,000-character body is over the 5,242,880 fallback and
                    // goes to the JTextArea branch; both branches format the text first.
                    if(content.length() <= MAX_RESPONSE_SIZE) {
                        source = new NetBeansEditorPanel(EditorType.JSON);
                        source.setEditable(false);
                        source.setForceReadOnlyFormat(forceReadOnlyFormat);
                        source.setText(ViewJSONResultsUtils.formatJSON(content));
                        sourcePane.removeAll();
                        sourcePane.add(source);
                    } else {
                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setText(ViewJSONResultsUtils.formatJSON(content));
                        JScrollPane scrollPane = new JScrollPane(textArea);
                        sourcePane.removeAll();
                        sourcePane.add(scrollPane);
                    }
                    SwingMisc.repaintContainer(sourcePane);
				}
			} else if (theTabPane.getSelectedComponent() == headersPane) {
				if (headers == null) {
					JPanel holder = new JPanel(new BorderLayout());
					// Headers are shown in an XML-type editor, read-only like the JSON view.
					headers = new NetBeansEditorPanel(EditorType.XML);
					headers.setEditable(false);
                    headers.setForceReadOnlyFormat(forceReadOnlyFormat);
					holder.add(headers, BorderLayout.CENTER);
					if (result == null)
						headers.setText("");
					else
						headers.setText(result.getHeaders());
					// Moves the view to the start of the header text.
					headers.setCaretPosition(0);

					headersPane.removeAll();
					headersPane.add(holder, BorderLayout.CENTER);
                    SwingMisc.repaintContainer(headersPane);
				}
			}

            // The titles are refreshed on every call, even when nothing was rebuilt, so they
            // follow the current result.
            if (Environment.isL2w()){
                TabUtils.setHeaderAndContentTitleWithLength(theTabPane,
                        (result == null) ? "" : result.getHeaders(), headersPane,
                        (result == null) ? "" : result.getJSONString(), sourcePane, "gui.viewjson.json");
                  }
        }

        catch (Throwable ex) {
			log.error(ModuleLegacy.resources.get("gui.viewjson.failed", new String[]{}), ex);
		}
	}

	/**
	 * Nulling the editor fields is what makes display build them again; removing them from the
	 * panes clears the old view right away.
	 */
	private void clearExisting() {
		sourcePane.removeAll();
		headersPane.removeAll();
		source = null;
		headers = null;
	}

    /**
     * Read only when display creates an editor, so it does not change editors that already exist.
     */
    public void setForceReadOnlyFormat(boolean b) {
        forceReadOnlyFormat = b;
    }
}
