/*
 * Shows one result object in a Swing panel: a node's request or response, a walk-through execution
 * result, or a transaction. It picks a viewer panel from the result's class and, for strings, from
 * their content, then places it in the CENTER of a BorderLayout. setNodeInfo, refresh and
 * setTransaction each set resPane and then call display, which swaps the pane now shown (lastPane)
 * for resPane. Viewers are cached on the node, on the execution info, or in this panel's fields
 * for large text and read-only HTML, and a static soft reference remembers the last HTML viewer
 * across all instances. aboutToZoom and finishedZoom must be called as a pair to detach and then
 * restore the panel's place in a tabbed or split pane.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.gui.explorer.EditResultsPanel;
import com.ca.l2w.gui.explorer.EditableJSONResults;
import com.ca.l2w.gui.explorer.EditableXMLResults;
import com.ca.l2w.gui.explorer.UpdateContentSupport;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.ViewPayloadResult;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.dynexec.ViewObjResult;
import com.obvelor.lisa.editor.ListDropdown;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeUIInterface;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruNodeExecInfo;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.util.ViewJSONResultsUtils;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.lang.ref.SoftReference;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewResultMasterPanel extends JPanel implements NodeUIInterface, Zoomable {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";

	/**
	 * Looked up once at class load; HTML viewers come from the web helper and IData viewers from
	 * the ESB helper.
	 */
	private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);
	private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);

	protected static Log cat = LogFactory.getLog(ViewResultMasterPanel.class);

	/**
	 * Property name that addContentChangeListener re-fires from this panel, so listeners here see
	 * edits made in editable viewers.
	 */
	public static final String CONTENT_CHANGED = "CONTENT_CHANGED";
	
	private TestCaseInfo tc = null;
	private TestNodeInfo node = null;
	private WalkThruNodeExecInfo nei;
	/**
	 * resPane is the viewer display will show next; emptyViewer is the placeholder used when there
	 * is no node or result.
	 */
	private ViewResultsPanel resPane, emptyViewer;
	/**
	 * The viewer currently added in CENTER; display compares it with resPane to decide whether
	 * components must be swapped.
	 */
	private ViewResultsPanel lastPane;
	private ViewHTMLResults cachedHTMLRes;
	private ViewReallyLargeTextResults cachedLargeResults;
	/**
	 * Static, so it is shared by every instance; display uses it to decide whether an HTML viewer
	 * needs forceWebViewReset.
	 */
	private static SoftReference<ViewHTMLResults> lastCachedHTMLResRef;
	private ListDropdown vd = null;
	private boolean showNodeDropdown = false;
	private boolean editorMode;
	private boolean explorerMode;
	private boolean reloadHTMLResultsPane = false;
	/**
	 * Expected component count when CENTER is filled: one for the viewer, plus one once setup adds
	 * the dropdown to NORTH.
	 */
	private int compCount = 1; // starts as 1 to make it work with WT and DS (which doesn't contain a VD)
	private boolean forceReadOnlyFormat = false;
	private boolean request;

	public ViewResultMasterPanel(boolean showNodeDropdown, boolean editorMode) {
		this(showNodeDropdown, editorMode, false, false);
	}

	public ViewResultMasterPanel(boolean showNodeDropdown, boolean editorMode, boolean explorerMode, boolean request) {
		emptyViewer = new ViewUnknownResult(this, ModuleLegacy.resources.get("gui.vresmaster.nores"));
		this.showNodeDropdown = showNodeDropdown;
		this.editorMode = editorMode;
		this.explorerMode = explorerMode;
		this.request = request;
		// Explorer mode always implies editor mode, whatever editorMode was passed.
		if (explorerMode) {
			this.editorMode = true;
		}
		// setup reads showNodeDropdown, so it must run after the flags are assigned.
		setup();
	}

	public void destroy() {
		// Component removal is queued on the event thread, while the viewers below are destroyed
		// at once on the calling thread.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
                ViewResultMasterPanel.this.removeAll();
			}

		});
		if(resPane != null) {
			resPane.destroy();
		}
		if(emptyViewer != null) {
			emptyViewer.destroy();
		}
		if (lastPane != null) {
			lastPane.destroy();
		}
		if(cachedHTMLRes != null) {
			cachedHTMLRes.destroy();
			cachedHTMLRes = null;
		}
		// Only the soft-referenced viewer is destroyed; the static reference itself stays set for
		// other instances.
		if (lastCachedHTMLResRef != null) {
		 	ViewHTMLResults viewHTMLResults = lastCachedHTMLResRef.get();
			if (viewHTMLResults != null) {
				viewHTMLResults.destroy();
				viewHTMLResults = null;
			}
		}
		if(nei != null) {
			nei.destroy();
			nei = null;
		}
		if(cachedLargeResults != null) {
			cachedLargeResults.destroy();
			cachedLargeResults = null;
		}
		tc = null;
		node = null;
		lastPane = null;
		resPane = null;
		vd = null;

	}

	public TestCaseInfo getTc() {
		return tc;
	}

	public TestNodeInfo getNode() {
		return node;
	}

	public WalkThruNodeExecInfo getNei() {
		return nei;
	}

	public boolean isEditorMode() {
		return editorMode;
	}

	public boolean isExplorerMode() {
		return explorerMode;
	}

	public void setReloadHTMLResultsPane(boolean b) {
		reloadHTMLResultsPane = b;
	}

	/**
	 * Only replaces the placeholder; a resPane already pointing at the old placeholder keeps
	 * showing it until resPane is reassigned.
	 */
	public void setNoResultMsg(String s) {
		emptyViewer = new ViewUnknownResult(this, s);
	}

	public void eventReceipt(Object ev) {
	}

	private void setup() {
		setLayout(new BorderLayout());
		if (showNodeDropdown) {
			// Choosing a node in the dropdown re-enters setNodeInfo with the current test case,
			// and each entry is labelled by the node's name.
			vd = new ListDropdown(ModuleLegacy.resources.get("gui.vresmaster.viewwhatnode"), new NodeDropdownCallback(){
				public void newItemSelected(Object o) {
					TestNodeInfo ti = (TestNodeInfo) o;
                    ViewResultMasterPanel.this.setNodeInfo(ViewResultMasterPanel.this.tc, ti);
				}

				public String makeLE(Object o) {
					TestNodeInfo ti = (TestNodeInfo) o;
					return ti.getName();
				}
			}, null);

			add(vd, BorderLayout.NORTH);
			++compCount;
		}
		resPane = emptyViewer;
		display();
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.gui.results");
	}

	/** The node attribute that caches this panel's viewer, separate for requests and responses. */
	private String paneKey() {
		// Separate keys let one node cache a request viewer and a response viewer side by side.
		return request ? "ViewResultMasterPanel.req" : "ViewResultMasterPanel.res"; // NOI18N
	}

	/**
	 * Does not redisplay; dropping the node's cached viewer forces the next setNodeInfo to build a
	 * new one.
	 */
	public void clearOldResult() {
		resPane = emptyViewer;
		if (node == null) {
			return; // we probably didn't initialize right.
		}
		node.removeAttribute(paneKey());
	}
	
	/**
	 * Clearing lastPane makes the next display add resPane without trying to remove anything.
	 */
	public void removeLastResult() {
		if (lastPane != null) { // we should really get rid of it now...
			remove(lastPane);
		}
		lastPane = null;
	}

	public void setNodeInfo(TestCaseInfo tc, TestNodeInfo node) {
		setNodeInfo(tc, node, false);
	}
	
	/**
	 * switch to the specified Node and it's result.  Even if the
	 * node is the same, do the minimal amount of work needed to
	 * display new results.
	 *
	 * @param node the node to change to.
	 */
	public void setNodeInfo(TestCaseInfo tc, TestNodeInfo node, boolean editable) {
		if (cat.isDebugEnabled()) {
			cat.debug("setNode() " + (node == null ? ModuleCore.resources.get("autogen.gui.ViewResultMasterPanel.str.0") : ModuleCore.resources.get("autogen.gui.ViewResultMasterPanel.str.1", node.getName())));
		}

		this.tc = tc;
		this.node = node;
		if (showNodeDropdown && tc != null) {
			if (vd != null) {
				vd.setList(tc.getNodes());
			}
		}

		if (node == null) {
			resPane = emptyViewer;
		} else {
			// does the node have a viewer yet?
			resPane = (ViewResultsPanel) node.getAttribute(paneKey());

			Object toDisplay = (request ? node.getReq() : node.getRet());

			if (resPane == null) {
				cat.debug("We didn't have a viewer, so we'll make one");
				// The placeholder for a missing result is not cached, so a later result for the
				// same node still gets a real viewer.
				if (toDisplay == null) {
					resPane = new ViewUnknownResult(this, ModuleLegacy.resources.get("gui.vresmaster.nores"));
				} else {
					// editable only matters when a viewer is created; a cached viewer is reused
					// even if it was built with a different editable value.
					resPane = getResultPanel(toDisplay, editable);
					node.putTransientAttribute(paneKey(), resPane);
				}

			}

			// The node's charset is applied only to responses.
			if (!request) {
				resPane.setResultCharset(node.getResponseCharset());
			}

			resPane.setResult(toDisplay);

		}
		display();
	}

	public void setTransaction(Object data) {
		// Always builds a fresh editable viewer and caches it nowhere.
		resPane = getResultPanel(data, true);

		resPane.setResult(data);
		
		display();
	}

	public void refresh(WalkThruNodeExecInfo nei) {
		if (cat.isDebugEnabled()) {
			cat.debug("refresh() ");
		}
		try {

			this.nei = nei;
			if (nei == null) {
				resPane = emptyViewer;
			} else if (!nei.executedYet) {
				resPane = new ViewUnknownResult(this, ModuleLegacy.resources.get("gui.vresmaster.execthenseehere"));
			} else if (nei.result == null) {
				resPane = new ViewUnknownResult(this, ModuleLegacy.resources.get("gui.vresmaster.nores"));
			} else {
				resPane = (ViewResultsPanel) nei.resultViewerObj;
				if (resPane == null) {
					resPane = getResultPanel(nei.result);
					nei.resultViewerObj = resPane;
				}
				resPane.setResultCharset(nei.resultCharset);
				resPane.setTestExec(nei.wi.getTs());
				resPane.setWalkThruNodeExecInfo(nei);

				resPane.setResult(nei.result);
			}

			// important for if the refresh comes
			// when we are viewing another node for
			// instance.
			display();
		} catch (Exception ex) {
			// Exceptions are logged and swallowed, so display is skipped when an earlier step
			// throws.
			cat.error(ModuleLegacy.resources.get("gui.vresmaster.refreshex"), ex);
		}

	}

	private ViewResultsPanel getResultPanel(Object result) {
		return getResultPanel(result, false);
	}

	/**
	 * Assigns the resPane field as well as returning it. String, HtmlResponseWrapper and byte[]
	 * need an exact class match, while the other types are tested with instanceof in order, so the
	 * first match wins. A plain String is always read-only: for example a String starting with
	 * "<?xml" goes to figureOutResult with false and yields a ViewXMLResults.
	 */
	private ViewResultsPanel getResultPanel(Object result, boolean editable) {
		Class resCls = null;
		if (result != null) {
		    resCls = result.getClass();
		}
		
		if(resCls == null) {
		    return emptyViewer;
		}
		
		if (resCls.equals(String.class)) {
			resPane = figureOutResult((String) result, false);
		} else if (resCls.equals(HtmlResponseWrapper.class)) {
			resPane = figureOutResult(((HtmlResponseWrapper) result).getBody(), editable);
		} else if (result instanceof ResultSetCache) {
			resPane = new ViewResultSetCache(this);
		} else if (result instanceof XMLResultsCache) {
            resPane = new ViewXMLResults(this, true, editable);
            ((ViewXMLResults) resPane).setForceReadOnlyFormat(forceReadOnlyFormat);
        } else if (result instanceof JSONResultsCache) {
            resPane = new ViewJSONResults(this, true);
            ((ViewJSONResults) resPane).setForceReadOnlyFormat(forceReadOnlyFormat);
		} else if (resCls.equals(byte[].class)) {
			resPane = new ViewBinaryResult(this, ((byte[]) result));
		} else if (result instanceof IDataWrapperBase) {
			resPane = ESB_HELPER.createViewIDataResult(this);
		} else if (result instanceof Payload) {
			resPane = new ViewPayloadResult(this);
		} else {
			resPane = new ViewObjResult(this);
		}
		return resPane;
	}
		
	private ViewResultsPanel figureOutResult(String result, boolean editable) {
		if (result != null) {
			// Strings over the medium text limit share one large-text viewer per panel, whatever
			// the editable flag.
			if (result.length() > StringPayload.MAX_TEXT_LENGTH_MEDIUM) {
				if(cachedLargeResults == null) {
					cachedLargeResults = new ViewReallyLargeTextResults(this);
				}
				return cachedLargeResults;
			}
			else {
				// Case-insensitive prefix test, so "<?XML" also counts.
				boolean xml = result.regionMatches(true, 0, "<?xml", 0, "<?xml".length());
				if(xml) { // check to make sure it is XML and not XHTML
					// Only the first 256 characters are searched: "<?xml version='1.0'?><!DOCTYPE
					// html>" uppercases to contain "<!DOCTYPE HTML", so it skips this branch and
					// falls through to the JSON check and then to HTML.
					String part = result.substring(0, Math.min(256, result.length()));
					part = part.toUpperCase();
					if (part.indexOf("<!DOCTYPE HTML") == -1) {
						if(editable) {
							EditableXMLResults editableXMLResults = new EditableXMLResults(this, request);
							addContentChangeListener(editableXMLResults);
							return editableXMLResults;							
						} else {
							ViewXMLResults results = new ViewXMLResults(this, true, true);
							results.setForceReadOnlyFormat(forceReadOnlyFormat);
							return results;
						}
					}
				}
				boolean json = ViewJSONResultsUtils.isJSON(result); 
				if( json ) {
					if(editable) {
						EditableJSONResults editableJSONResults = new EditableJSONResults(this, request);
						addContentChangeListener(editableJSONResults);
						return editableJSONResults;
					} else {
						ViewJSONResults results = new ViewJSONResults(this, true);
						results.setForceReadOnlyFormat(forceReadOnlyFormat);
						return results;
					}
				}
			}
		}
		
		// just assume everything else is HTML and has to get parsed.
		if(editable) {
			EditResultsPanel editResultsPanel = new EditResultsPanel(this, request);
			addContentChangeListener(editResultsPanel);
			return editResultsPanel;
		} else {
			if (cachedHTMLRes != null) {
				return cachedHTMLRes;
			} 
			cachedHTMLRes = HTTP_WEB_HELPER.createViewHTMLResults(this);
			return cachedHTMLRes;
		}

	}

	private void addContentChangeListener(ViewResultsPanel viewResultsPanel) {
		// Re-fires with this panel as the source and the same property name and values.
		viewResultsPanel.addPropertyChangeListener(CONTENT_CHANGED, e -> firePropertyChange(CONTENT_CHANGED, e.getOldValue(), e.getNewValue()));
	}

	public void display() {
		// a special case.  We may be in the middle
		// of an exception that drills down and down
		// and there may be many views added and never
		// removed one at a time.  This is unfortunate
		// as ViewHTMLResults objects are very
		// memory consumptive and cause no end to
		// out of memory.  So, when we want to display
		// one here, we want to make sure we didn't
		// leave anything behind first.
		if (lastPane != null) {
			// The swap happens when the viewer changed, when a reload was requested, or when
			// something removed the viewer from CENTER. Otherwise only resPane.display() runs on
			// the pane already in place.
			if (!lastPane.equals(resPane) || reloadHTMLResultsPane || isResponseCenterEmpty()) {
				try {
					remove(lastPane);
				} catch (Throwable t) {
					cat.debug("NON FATAL: Error removing browser view: ", t); // NOI18N
				}
				add(resPane, BorderLayout.CENTER);
				// A reload request is consumed by a single swap.
				reloadHTMLResultsPane = false;
			}
		} else {
			if (resPane != null) {
				add(resPane, BorderLayout.CENTER);
			}
		}

		if (resPane != null) {
			if (resPane instanceof ViewHTMLResults) {
				// The web view is reset unless this same HTML viewer was the last one shown by any
				// instance and is still softly reachable.
				if(lastCachedHTMLResRef == null || lastCachedHTMLResRef.get() == null || !(lastCachedHTMLResRef.get() == (Object)resPane)) {
					((ViewHTMLResults) resPane).forceWebViewReset();
				}
				lastCachedHTMLResRef = new SoftReference<ViewHTMLResults>((ViewHTMLResults) resPane);
			}
			resPane.display();
			lastPane = resPane;

			// Repaints so the swapped component appears without waiting for another layout pass.
			SwingMisc.repaintContainer(this);
		}
	}

	/** will remove the Web Viewer from the panel. 
	 */
	public void removeExistingWebView() {
		// lastPane is kept, so on the next display isResponseCenterEmpty is true and the same pane
		// is added back.
		if(lastPane != null) {
			 remove(lastPane);
		}
	}
	
	/** The View Node Dropdown will typically add a single component to this
	 * container so we need to check for this. 
	 */
	public boolean isResponseCenterEmpty() {
		// Example: with the dropdown, compCount is 2. After the viewer is removed only the
		// dropdown remains, so the count is 1, 1 < 2, and the method returns true.
		return (this.getComponentCount() < compCount);
	}

	public String isEditorValid() {
		return null;
	}

	public String makeLE(Object o) {
		// Labels a node by its name, the same as the dropdown callback.
		TestNodeInfo ti = (TestNodeInfo) o;
		return ti.getName();
	}

	public void save() {
	}

	/**
	 * Parent container saved by aboutToZoom so finishedZoom can put the panel back.
	 */
	Container homeHold_zz = null;

	String homeTabName_zz = null;

	/**
	 * Tab index saved for a tabbed-pane parent.
	 */
	int tabPanePOS = 0;

	/**
	 * Split-pane sides saved by aboutToZoom and restored by finishedZoom.
	 */
	Component leftComp_zz = null;

	Component rightComp_zz = null;

	/**
	 * Split-pane divider location saved before zooming.
	 */
	int zoomablePosition_zz = 0;

	public void aboutToZoom() {
		// remember where this panel lives so finishedZoom can put it back
		homeHold_zz = getParent();
		if (homeHold_zz instanceof JTabbedPane) {
			JTabbedPane jt = (JTabbedPane) homeHold_zz;
			tabPanePOS = jt.getSelectedIndex();
			homeTabName_zz = jt.getTitleAt(tabPanePOS);
			jt.remove(this);
		} else if (homeHold_zz instanceof JSplitPane) {
			JSplitPane jsp = (JSplitPane) homeHold_zz;
			leftComp_zz = jsp.getLeftComponent();
			rightComp_zz = jsp.getRightComponent();
			zoomablePosition_zz = jsp.getDividerLocation();
		}
	}

	public void finishedZoom() {
		if (homeHold_zz != null) {
			// The tab is reinserted at its old index with its old title and then selected.
			if (homeHold_zz instanceof JTabbedPane) {
				JTabbedPane jt = (JTabbedPane) homeHold_zz;
				jt.add(this, tabPanePOS);
				jt.setTitleAt(tabPanePOS, homeTabName_zz);
				jt.setSelectedComponent(this);

			} else if (homeHold_zz instanceof JSplitPane) {
				JSplitPane jsp = (JSplitPane) homeHold_zz;
				// Clears the other side, then re-adds the left side before the right one so each
				// lands in its original slot, then restores the divider.
				if (leftComp_zz != null && leftComp_zz != this) {
					jsp.remove(leftComp_zz);
				}
				if (rightComp_zz != null && rightComp_zz != this) {
					jsp.remove(rightComp_zz);
				}
				if (leftComp_zz != null) {
					jsp.add(leftComp_zz);

				}
				if (rightComp_zz != null) {
					jsp.add(rightComp_zz);
				}
				jsp.setDividerLocation(zoomablePosition_zz);

			}
		}
		// Every saved value is reset, so a second call without aboutToZoom does nothing.
		homeHold_zz = null;
		homeTabName_zz = null;
		leftComp_zz = null;
		rightComp_zz = null;
		tabPanePOS = 0;
		zoomablePosition_zz = 0;
	}

	public void setTC(TestCaseInfo tc) {
		// Updates the test case without refreshing the dropdown list or the view.
		this.tc = tc;
	}
	
	public void cleanUpViewFromITRTabSwitch(String selected) {
		// Forwarded to the current viewer only.
		if(resPane != null)	{
			resPane.cleanUpViewFromITRTabSwitch(selected);			
		}
	}

    public void setForceReadOnlyFormat(boolean forceReadOnlyFormat) {
        this.forceReadOnlyFormat = forceReadOnlyFormat;
    }
    
    public void updateHeaders(Map<String, String> headers) {
        // Header and request-line updates reach the viewer only when it implements
        // UpdateContentSupport; otherwise they are dropped.
        if (resPane != null && (resPane instanceof UpdateContentSupport)) {
            ((UpdateContentSupport) resPane).updateHeaders(headers);
        }
    }
    
    public void updateRequestLine(String requestLine) {
        if (resPane != null && (resPane instanceof UpdateContentSupport)) {
            ((UpdateContentSupport) resPane).updateRequestLine(requestLine);
        }
    }
    
    public String getUpdatedContent() {
        // Returns null when there is no viewer or the viewer cannot report edited content.
        if (resPane != null && (resPane instanceof UpdateContentSupport)) {
            return ((UpdateContentSupport) resPane).getUpdatedContent();
        }
        return null;
    }
}
