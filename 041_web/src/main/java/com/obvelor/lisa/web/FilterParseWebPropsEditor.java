/*
 * Swing editor panel for a parse filter. It builds its layout lazily, on first display, from the
 * controller's test node and parameters: an optional base-info editor on top, and below it a
 * vertical split whose top starts as a label and is later swapped for a rendered HTML view, over a
 * text-expression editor that may share a split with a results editor. The text being filtered is
 * the test node's result, or a test-exec state object when a property key is set. The expression
 * is stored in the "param" parameter. Selections in the rendered view are mirrored into the
 * expression editor through handleSelectChange. When the controller has no test node, the panel
 * only shows a message, and save and validation do nothing.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FilterParseOutByExEditor;
import com.obvelor.lisa.editor.FilterResultsEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.TextExpressionEditor;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.OnceShowingCallback;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editor for the web properties parse filter
 * 
 * 
 */
public class FilterParseWebPropsEditor extends CustomEditor implements SelectChangeHandler {
	public @NonNls
	static final String CLASS = "com.obvelor.lisa.web.FilterParseWebPropsEditor";
	protected static Logger log = LoggerFactory.getLogger(FilterParseWebPropsEditor.class);

	/**
	 * Set in setup when the controller has no test node; display, getContent, isEditorValid and
	 * save check it so they never touch the missing node.
	 */
	private boolean dontWork;
	private FilterController ctr;
	private TestNodeInfo ni;
	private ParameterList params;
	private FilterBaseInfoEditor baseEd;
	private FilterResultsEditor resultsEd;

	private JSplitPane jsp;

	private TextExpressionEditor tee;
	/**
	 * Split divider position captured in save and before a property-key change; it stays -1 until
	 * then, and refreshWebView restores it only when positive.
	 */
	private int lastDivider = -1;

	/**
	 * Reads controller, test node and parameters, then adds all child components; display calls it
	 * when ctr is null and displayCustom when tee is null.
	 */
	private void setup() {
		this.ctr = (FilterController) getController();
		this.ni = this.ctr.getTestNode();
		this.params = this.ctr.getParameters();
		dontWork = this.ni == null;
		setLayout(new BorderLayout());

		if (dontWork)
			return;

		// Base editors are only shown for filters supporting dynamic responses
		FilterInterface fi = null;
		try {
			// The filter is made only to ask whether its type supports dynamic responses; if
			// creation throws, fi stays null and base editors are still shown.
			fi = FilterBaseImpl.makeFilter(ctr.getType(), null);
		} catch (Exception ex) {
			log.debug("Failed to init a filter to setup editor view.");
		}
		if (fi == null || fi.supportsDynamicResponseToFilter()) {
			baseEd = new FilterBaseInfoEditor(ctr);
			add(baseEd, BorderLayout.NORTH);

			// get key from the in control
			baseEd.getPropKeyTF().addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					handleSelectChangeFromPropKey();
				}

				public void focusLost(FocusEvent e) {
					handleSelectChangeFromPropKey();
				}
			});
			baseEd.getPropKeyTF().addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Only SELECTED item events trigger a refresh; other state changes are
					// ignored.
					if (e.getStateChange() == ItemEvent.SELECTED)
						handleSelectChangeFromPropKey();
				}
			});

			resultsEd = new FilterResultsEditor();
			baseEd.setResultsEditor(resultsEd);

		}

		// resultsEd is non-null exactly when the base editors were built, so only then do the
		// expression editor and results editor share an inner split.
		if (resultsEd != null) {
			tee = new TextExpressionEditor(ni.getTestCaseInfo(), ctr.getEditorName(), false);
			JSplitPane customMainSP = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, tee, resultsEd);
			customMainSP.setDividerSize(6);
			// Puts the inner divider 200 pixels above the panel's current height.
			customMainSP.setDividerLocation(getHeight() - 200);
			customMainSP.setOneTouchExpandable(true);
			customMainSP.setResizeWeight(.5);
			customMainSP.setRightComponent(resultsEd);

			// The label is a placeholder top component; refreshWebView replaces it with the
			// rendered HTML view once the panel is showing.
			this.jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JLabel(ModuleHTTPWeb.resources.get("autogen.web.FilterParseWebPropsEditor.str.0")), customMainSP);
			add(jsp, BorderLayout.CENTER);
		} else {
			tee = new TextExpressionEditor(ni.getTestCaseInfo(), ctr.getEditorName(), false);
			this.jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JLabel(ModuleHTTPWeb.resources.get("autogen.web.FilterParseWebPropsEditor.str.0")), tee);
			add(jsp, BorderLayout.CENTER);
		}
		// When the expression editor first shows, the outer divider moves to 70% of the split,
		// giving most of the space to the top component.
		OnceShowingCallback.addOnceShowingCallback(tee, new GenericEventSink.Listener() {
			public void eventReceipt(Object event) {
				jsp.setDividerLocation(.7);
			}
		});
		setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#display()
	 */
	public void display() {

		// A null controller means setup has not run yet.
		if (ctr == null)
			setup();

		if (dontWork) {
			setLayout(new BorderLayout());
			add(new JLabel(ModuleLegacy.resources.get("editor.fpobe.noglobal") ), BorderLayout.CENTER);
			return;
		}

		if (baseEd != null)
			baseEd.display();
		displayCustom();
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#displayCustom()
	 */
	public void displayCustom() {

		// tee is set by setup whenever a test node exists, so null here means setup has not run.
		boolean first = tee == null;
		if (first)
			setup();

		String text = null, re;

		// Empty property key: filter the node's last result; otherwise filter the state object
		// stored under that key. safeString keeps a null from reaching the editor.
		if (StrUtil.isEmpty(ctr.getValueToFilterPropKey())) {
			text = StrUtil.safeString(ni.getRet());
		} else {
			text = StrUtil.safeString(ni.getTestCaseInfo().getTestExec().getStateObject(ctr.getValueToFilterPropKey()));
		}
		if (StrUtil.isEmpty(text)) {
			text = "";// no result yet
		}
		re = StrUtil.safeString(params.getParameterValue("param"));
		tee.display(text, re);

		// Deferred to a later event so the rendered view is swapped in after the current display
		// work finishes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshWebView();
			}
		});
	}

	/**
	 * Returns early unless the parent is showing; otherwise installs the rendered view for this
	 * test case and editor as the top component, restores the saved divider, and defers the view
	 * refresh with the current text.
	 */
	private void refreshWebView() {
		// Early out
		boolean real = getParent() != null && getParent().isShowing();
		if (!real) {
			return;
		}
		final RenderedHTMLView rendered = RenderedHTMLView.getRenderedHTMLView(ni.getTestCaseInfo(), this);
		jsp.setTopComponent(rendered);
		if (lastDivider > 0)
			jsp.setDividerLocation(lastDivider);

		// refresh the rendered view on a later event
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String text = null;
				if (StrUtil.isEmpty(ctr.getValueToFilterPropKey())) {
					text = StrUtil.safeString(ni.getRet());
				} else {
					text = StrUtil.safeString(ni.getTestCaseInfo().getTestExec().getStateObject(ctr.getValueToFilterPropKey()));
				}
				rendered.refresh(ni, text);
			}
		});
	}

	/**
	 * @see com.obvelor.lisa.test.TestNodeCustom#getStateParameters(com.obvelor.util.ParameterList)
	 */
	public void getStateParameters(ParameterList state) {
		if (this.ni == null)
			return;
		FilterParseOutByExEditor.getStateParameters(ni, params, state);
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#getContent()
	 */
	public String getContent() {

		// Returns null whenever the node has no result yet, even if a property key would point at
		// other text.
		if (dontWork || ni == null || ni.getRet() == null) {
			return null;
		}

		String text = null;
		if (StrUtil.isEmpty(ctr.getValueToFilterPropKey())) {
			text = StrUtil.safeString(ni.getRet());
		} else {
			text = StrUtil.safeString(ni.getTestCaseInfo().getTestExec().getStateObject(ctr.getValueToFilterPropKey()));
		}
		return text;
	}

	/**
	 * @see SelectChangeHandler#handleSelectChange(ViewerSelectInfo)
	 */
	public void handleSelectChange(ViewerSelectInfo event) {

		int s = event.getSourceStart();
		int e = event.getSourceEnd();
		// An offset of -1 on either end means the selection has no source position, so the
		// expression editor is left unchanged.
		if (s == -1 || e == -1) {
			return;
		}

		tee.setSelection(s, e);
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
	 */
	public String isEditorValid() {
		if (dontWork)
			return null;
		return tee.isEditorValid();
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#save()
	 */
	public void save() {

		if (dontWork) {
			return;
		}

		if (baseEd != null) {
			baseEd.save();
		}

		// The expression goes back into "param", and the divider position is kept so the next
		// refresh restores it.
		String re = tee.getExpression();
		params.getParameter("param").setValue(re);

		lastDivider = jsp.getDividerLocation();
	}

	/**
	 * @see com.obvelor.lisa.editor.CustomEditor#destroy()
	 */
	public void destroy() {

		// Release the rendered view tied to this editor.
		if (ni != null) {
			RenderedHTMLView rendered = RenderedHTMLView.getRenderedHTMLView(
					ni.getTestCaseInfo(), this);
			if (rendered != null)
				rendered.destroy();
		}
		super.destroy();
	}

	/**
	 * Called only from listeners installed on baseEd, so baseEd is non-null here; the divider is
	 * saved first so the redisplay restores it.
	 */
	private void handleSelectChangeFromPropKey() {

		lastDivider = jsp.getDividerLocation();
		ctr.setValueToFilterPropKey(baseEd.getPropKeyTF().getText());
		displayCustom();
	}
}
