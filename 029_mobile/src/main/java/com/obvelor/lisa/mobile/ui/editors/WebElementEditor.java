/*
 * Edits one mobile test step whose parameters are an ordered list of ministeps (a verb plus a
 * value), each paired by index with a captured device screen in the step's screens list. setup
 * builds a parameter table above a zoomable screenshot panel; moving the mouse over the screenshot
 * finds the element under the pointer and rebuilds a popup menu, and picking a verb there appends
 * a ministep and repeats the last screen. Selecting a table row shows that row's screen and
 * highlights its target, while split and merge actions move ministeps and their screens into new
 * or neighboring steps and relink the next-node chain. setup must run before other work, since it
 * sets controller, context, assetSelector and paramPanel; display calls it lazily. Design-time
 * execution opens a mobile session from the selected asset, runs one ministep and takes a fresh
 * screenshot.
 */
package com.obvelor.lisa.mobile.ui.editors;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetRuntimeManager;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.NoopProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.EndNodeController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.SameScreenAssertion;
import com.obvelor.lisa.mobile.appium.Screen;
import com.obvelor.lisa.mobile.appium.ScreenHelper;
import com.obvelor.lisa.mobile.appium.UIState;
import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.WebElementController;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.IAssetSelectHandler;
import com.obvelor.lisa.mobile.appium.assets.MobileAssetSelector;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.appium.gestures.Tap;
import com.obvelor.lisa.mobile.crawler.UIPage;
import com.obvelor.lisa.mobile.crawler.ui.PageGraphPicker;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.appium.ImagePanel;
import com.obvelor.lisa.mobile.ui.appium.ImagePanelImpl;
import com.obvelor.lisa.mobile.ui.appium.ImagePanelKeyListener;
import com.obvelor.lisa.mobile.ui.appium.RecorderComponent;
import com.obvelor.lisa.mobile.ui.appium.RecorderConstants;
import com.obvelor.lisa.mobile.ui.appium.RecorderMouseListener;
import com.obvelor.lisa.mobile.ui.dialogs.AssertDialog;
import com.obvelor.lisa.mobile.ui.dialogs.AssetSelectionDialog;
import com.obvelor.lisa.mobile.ui.dialogs.SelectionDialog;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.ScreenOrientation;

/**
 * <p>
 * Editor for WebElement test steps.
 * </p>
 */
public class WebElementEditor extends CustomEditor implements RecorderComponent, IAssetSelectHandler, ConfigListener {

	// this inner class helps mark up the popup menu so that I can find out what
	// UITarget the user clicked on
	private class UITargetMenuItem extends JMenuItem {
		private static final long serialVersionUID = -2008388831273493698L;
		/**
		 * The screen element this menu item acts on; addToParamList reads it back from the event
		 * source.
		 */
		private final UITarget uiTarget;
		private final Verb verb;

		/**
		 * The label comes from the target's own menuLabel for the verb, so each verb item names
		 * the element it applies to.
		 */
		public UITargetMenuItem(UITarget uiTarget, Verb verb) {
			super(uiTarget.menuLabel(verb));
			this.verb = verb;
			this.uiTarget = uiTarget;
		}
	}

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
	/**
	 * Offered as a choice in the dialog that places an AssertInvisible ministep; a match on it
	 * appends the ministep to the end of this step.
	 */
	public static final String END_OF_THIS_STEP = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.2");
	public static final String ENSURE_SCREEN_ELEMENT_IS_REMOVED =ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.0");
	@NonNls private static Log logger = LogFactory.getLog(WebElementEditor.class);
	/**
	 * The default dialog choice; a match on it places the AssertInvisible ministep after the
	 * selected row.
	 */
	public static final String NEXT_MINISTEP = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.1");
    /**
     * Text placed as the value of each new Script ministep; loaded once when the class is loaded.
     */
    private static String SAMPLE_SCRIPT; 
    static {
        // The resource path is built from a resource string; if reading throws IOException, a
        // second resource string is used as the sample text.
        try (InputStream is = WebElementEditor.class.getClassLoader().getResourceAsStream("com/obvelor/lisa/mobile/resources/"+ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.51"));) {
            SAMPLE_SCRIPT = IOUtils.toString(is);
        } catch (IOException e) {
            SAMPLE_SCRIPT = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.8");
        }
    }

	private static final long serialVersionUID = -1425839230215728161L;
	/**
	 * Every target parsed from the shown screen's JSON descriptor; setScreen rebuilds it and
	 * locateUITarget searches it.
	 */
	private List<UITarget> allUITargets = null;
	private MobileAssetSelector assetSelector;
	// cache this, so I don't have to keep asking for it so much.
	private AssetContext context;
	/**
	 * Assigned in setup from the editor's controller, so almost every method depends on setup
	 * having run.
	 */
	private WebElementController controller;

	/**
	 * The element last found under the mouse by updateUiTarget; the assertion actions return early
	 * while it is null.
	 */
	private UITarget currentUiTarget = null;
	/**
	 * The asset copy saved onto the step by save; written by onAssetSelect, getDriverFromAsset and
	 * changeAllAssetsTo.
	 */
	private RuntimeAsset<? extends MobileSession> designTimeAsset;
	// The panel that paints the screenshot of the current screen
	final ImagePanel ip = new ImagePanelImpl(this);
	public boolean isMousePressed = false;
	
	/**
	 * Set by setScreen from the screen descriptor; updateUiTarget divides mouse coordinates by 3
	 * when true.
	 */
	private boolean isPlusSize = false;
	/**
	 * Set by setScreen; when not plus-size, updateUiTarget divides mouse coordinates by 2 when
	 * true.
	 */
	private boolean isRetina = false;
	/**
	 * Stays null until setup, and display uses that to decide whether setup still has to run.
	 */
	private ParametersJTablePanel paramPanel = null;

	/**
	 * Replaced with a new menu each time the mouse rests on an element, so it always reflects the
	 * latest target.
	 */
	private JPopupMenu popup;
	// screen scale
	private double scale = 1.0;
	// the screen currently shown in the image panel
	private Screen screen;
	private JScrollPane scrollPane;
	/**
	 * The four table actions are kept as fields so display can enable or disable the two merge
	 * actions.
	 */
	private AbstractAction splitPrevious;
	private AbstractAction mergePrevious;
	private AbstractAction splitNext;
	private AbstractAction mergeNext;

	private void addAfterSelectedMinistep(Parameter miniStep) {
		ParameterList ministeps = controller.getStep().getParameters();
		// With no row selected, the first row counts as selected. With the last row selected
		// it is appended; otherwise it is inserted after the selected row.
		int position = paramPanel.getTable().getSelectedRow();
		if (position < 0) {
			position = 0;
		}
		// Example with four rows: selected row 1 inserts at index 2, selected row 3 appends; with
		// no selection the ministep goes to index 1, or is appended when there is a single row.
		if (position == paramPanel.getTable().getRowCount() - 1) {
			// add to end
			ministeps.addParameter(miniStep);
		} else {
			ministeps.addParameter(position + 1, miniStep);
		} 
	}

	/** 
	 * Creates a new step after the current step
	 * and then moves the list of input params to the new step.
	 * @param pl List of params to add to a new step. 
	 */
	private void addNewNextStep(ParameterList pl) {		
		// The new controller already holds pl, a cloned asset and the currently shown screen
		// image.
		WebElementController newController = newStepController(pl);
		int currentPos = positionOf(controller);
		// The new node goes in at the current step's list index, ahead of it in the list; index 0
		// or not found (-1) becomes 1. Example: current at 3 puts the new node at 3 and moves the
		// current one to 4.
		int placement = Math.max(0, currentPos);
		if (placement == 0) {
			placement = 1;
		}
		
		// keep the current step link as is (only alter it after node)
		controller.getTestCaseInfo().getNodes().add(placement, newController); 
		
		WebElementNode oldStep = controller.getStep();
		WebElementNode newStep = newController.getStep();
		// The copy is used only for its size: one screen is moved per moved ministep.
		ParameterList copyPl = new ParameterList(pl.toString());

		// Moves screens one at a time from the end of the old list to the front of the new one,
		// keeping their order. Example: old screens s0..s4 and two ministeps leave s0..s2 and give
		// the new step s3, s4.
		for (int i = copyPl.size(); i > 0; i--) {
			Screen screen = oldStep.getScreens().remove(oldStep.getScreens().size() - 1);
			newStep.getScreens().add(0, screen);
		}
		
		// The new step inherits the current step's next node, and the current step then points to
		// the new step, putting it in the flow right after the current one.
		newController.setNextNode(controller.getNextNode()); 
		newController.setElseNode(controller.getNextNode().getName());
		
		controller.setNextNode(newController); 
		controller.setElseNode(newController.getName());
		
		// Called after both the list and the links have changed so the node references are
		// recomputed over the final list.
		TestNodeInfo.resolveReferences(controller.getTestCaseInfo().getNodes());
	}

	/**
	 * Creates a new step before the current step
	 * and then moves the list of input params to the new step.
	 * @param pl List of params to add to a new step. 
	 */
	private void addNewPreviousStep(ParameterList pl) {
		WebElementController newController = newStepController(pl);
		WebElementNode oldStep = controller.getStep();
		WebElementNode newStep = newController.getStep();

		ParameterList copyPl = new ParameterList(pl.toString());

		// Moves screens from the front of the old list to the end of the new one, in order.
		// Example: three ministeps moved take s0, s1, s2.
		for (int i = 0; i < copyPl.size(); i++) {
			Screen screen = oldStep.getScreens().remove(0);
			newStep.getScreens().add(screen);
		}
		// Looked up before any relinking, because once the new step points at the current one, a
		// later search would find the new step instead.
		TestNodeInfo previous = previousStep();
		// Normally one slot before the current index: current at 2 gives 1. When that lands on 0
		// and the previous step has no referrer node, the current index is used instead, so
		// current at 1 gives 1.
		int placement = Math.max(0, positionOf(controller) - 1);
		if (placement == 0 && previousStep() != null &&
				previousStep().getReferrerNode() == null) {
			placement = positionOf(controller);
		}
		controller.getTestCaseInfo().getNodes().add(placement, newController);
		// The new step points to the current one and the old previous step, if any, now points to
		// the new step.
		newController.setNextNode(controller.getTestNode());
		newController.setElseNode(controller.getTestNode().getName());
		if (previous != null) {
			previous.setNextNode(newController);
			previous.setElseNode(newController.getName());
		}
		TestNodeInfo.resolveReferences(controller.getTestCaseInfo().getNodes());
	}
	
	private void addSameScreenAssertion() {
		// Builds a same-screen assertion on the current test node with a name not yet used by its
		// assertions and a then-target of "fail", then refreshes the views.
		AssertControllerBase assertController =	new DefaultAssertController();
		assertController.setType(SameScreenAssertion.class.getName());
		assertController.setEditorTarget(controller.getTestCaseInfo(), controller.getTestNode());
		assertController.setName(getUniqueAssertionName(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.38")));
		assertController.setLog(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.39"));
		assertController.setThen("fail");
		controller.getTestNode().addAssertion(assertController); 
		refresh();
	}

	private void addScreenElementValueRegex() {
		if (currentUiTarget == null) {
			return;
		}
		// The element's value is preferred and its name used when the value is empty; newlines are
		// escaped so the text stays on one line in the dialog.
		String value = (StrUtil.isNotEmpty(currentUiTarget.getValue())) ? currentUiTarget.getValue() : currentUiTarget.getName();
		if (value != null) {
			value = value.replace("\n", "\\n");
		}
		AssertDialog assertDialog = new AssertDialog(allSteps(), value);			
		if(assertDialog.wasCancelled()){
			return;
		}
		String expression = assertDialog.getValue();
		if (StrUtil.isEmpty(expression)) {
			return;
		}
		
		// The path= prefix and comma layout let locateUITarget recover the element path when this
		// row is selected later.
		String miniStepValue = String.format("path=%s,value=%s,failStep=%s", currentUiTarget.getTarget(), expression, assertDialog.getSelectedStep());
		Parameter miniStep = new Parameter(getName(), Verb.AssertValueRegex.toString(), miniStepValue);
		ParameterList ministeps = controller.getStep().getParameters();
		// With exactly one ministep the assertion goes before it at index 0; otherwise it follows
		// the selected row.
		if (ministeps.size() == 1){
			ministeps.addParameter(0, miniStep);
		}else{
			addAfterSelectedMinistep(miniStep);
		}
		refresh();
	}

	/** 
	 * Appends a new ministep for the verb of the chosen menu item to the
	 * ministeps of the current step.
	 * 
	 * @param menuItem
	 *            the popup menu item carrying the screen target and the verb
	 * @param ctx
	 *            the click point for screen taps, otherwise null
	 */
	private void addToParamList(UITargetMenuItem menuItem, Object ctx) {
		ParameterList parameters = controller.getStep().getParameters();
		// The size before the switch is compared afterwards to tell whether any ministep was
		// added, since the orientation error path returns and an unknown verb only logs.
		int numParamsAtStart = parameters.size();
		switch (menuItem.verb) {
		case TapElement:
			parameters.addParameter(new Parameter(getName(), menuItem.verb.toString(), menuItem.uiTarget.getTarget())); 
			break;
		// Typing is recorded as two ministeps: a tap on the element to focus it, then a SendKeys
		// with placeholder text to be edited.
		case SendKeys:
			parameters.addParameter(new Parameter(Verb.TapElement.getName(), Verb.TapElement.toString(),
					menuItem.uiTarget.getTarget()));
			parameters.addParameter(new Parameter(Verb.SendKeys.getName(), Verb.SendKeys.toString(), "...."));
			break;
		case SetValue:
			// The value is a placeholder in the path=...,value=... form for the user to edit.
			parameters.addParameter(new Parameter(Verb.SetValue.getName(), Verb.SetValue.toString(), "path=" + menuItem.uiTarget.getTarget() + ",value=" + "<newValue>"));
			break;
		case GetElement:
			parameters.addParameter(new Parameter(Verb.GetElement.getName(), Verb.GetElement.toString(), menuItem.uiTarget.getTarget()));
			break;
		case LongTapScreen: {
			// Only the long-tap menu items pass a click point; addVerbForUiTarget passes null, so
			// this verb must come from those items.
			Point clickPoint = (Point) ctx;
			Tap tap = new Tap(clickPoint, ip.getScreenMidpoint());
			parameters.addParameter(new Parameter(Verb.LongTapScreen.getName(), Verb.LongTapScreen.toString(), tap.getActionString()));
			break;
		}
		case LongTapElement:
			Rectangle rect = menuItem.uiTarget.getRect();
			// The tap goes to the element's center. Example: rect x=10, y=20, width 100, height 41
			// gives (60, 40) after the 40.5 is truncated.
			Point center = new Point((int) (rect.getX() + rect.width / 2.0), (int) (rect.getY() + rect.height / 2.0));
			Tap tap = new Tap(center, ip.getScreenMidpoint());
			parameters.addParameter(new Parameter(Verb.LongTapElement.getName(), Verb.LongTapElement.toString(), tap.getActionString()));
			break;
		case ChangeOrientation: {
			ScreenOrientation currentOrientation = null;
			try {
				// Opens a session just to read the device's current orientation; on failure an
				// error is shown and nothing is added.
				MobileSession driver = ensureMobileSessonInTestExec();
				currentOrientation = driver.getOrientation();
			} catch (LisaException e) {
				LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.26"),  ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.27"), e);
				return;
			}
			// Records the opposite orientation: PORTRAIT becomes LANDSCAPE, and any other value,
			// including null, becomes PORTRAIT.
			ScreenOrientation newOrientation = (currentOrientation == ScreenOrientation.PORTRAIT) ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
			parameters.addParameter(new Parameter(Verb.ChangeOrientation.getName(), Verb.ChangeOrientation.toString(), newOrientation.toString()));
			break;
		}
		case Shake:
			parameters.addParameter(new Parameter(Verb.Shake.getName(), Verb.Shake.toString(), ""));
			break;
		case Background:
			parameters.addParameter(new Parameter(Verb.Background.getName(), Verb.Background.toString(), ""));
			break;
		case Comment:
			parameters.addParameter(new Parameter(Verb.Comment.getName(), Verb.Comment.toString(), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.48")));
			break;
		case Script:
			parameters.addParameter(new Parameter(Verb.Script.getName(), Verb.Script.toString(), SAMPLE_SCRIPT));
			break;
        case Wait:
            parameters.addParameter(new Parameter(Verb.Wait.getName(), Verb.Wait.toString(), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.49")));
            break;
        case Back:
            parameters.addParameter(new Parameter(Verb.Back.getName(), Verb.Back.toString(), ""));
            break;
		default:
			logger.error("Unknown verb " + menuItem.verb);
		}
		// The new ministep is paired with a repeat of the last screen object, since no new capture
		// exists for it yet.
		if (parameters.size() > numParamsAtStart) {
			// only add a repeat of the screen current if new param was added
			List<Screen> screens = controller.getStep().getScreens();
			final Screen lastScreen = screens.get(screens.size() - 1);
			screens.add(lastScreen);
		}
		// Reloads the table from the same list so the new rows appear.
		paramPanel.setParameters(parameters);
	}

	// adds a verb item and action listener to the popup menu for the specified
	// UITarget. This just keeps the code above a little cleaner.
	private void addVerbForUiTarget(UITarget uiTarget, Verb verb) {
		UITargetMenuItem menuItem = new UITargetMenuItem(uiTarget, verb);
		// Passes a null context, so this helper only suits verbs that need no click point.
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addToParamList((UITargetMenuItem) e.getSource(), null);
			}
		});
		popup.add(menuItem);
	}
	
	private List<String> allSteps() {
		// Every node name in list order, offered by the assertion dialog as the step to go to on
		// failure.
		List<String> allSteps = new ArrayList<String>();
		for (final TestNodeInfo tni : controller.getTestCaseInfo().getNodes()) {
			String name = tni.getName();
			allSteps.add(name);
        }
		return allSteps;
	}

	private void assertElementWillBeRemoved() {
		if (currentUiTarget == null) {
			return;
		}

		// The choices are the next ministep, the end of this step, or any later step of the same
		// type.
		ArrayList<String> targets = new ArrayList<String>();
		targets.add(NEXT_MINISTEP);
		targets.add(END_OF_THIS_STEP);
		fillStepsAfterCurrentStep(targets);
		String s = (String) JOptionPane.showInputDialog(this, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.41"),
				ENSURE_SCREEN_ELEMENT_IS_REMOVED, JOptionPane.PLAIN_MESSAGE, null, targets.toArray(), NEXT_MINISTEP);
		// A cancelled dialog returns null, which isNotEmpty rejects, so nothing changes.
		if (StrUtil.isNotEmpty(s)) {
			ParameterList ministeps = controller.getStep().getParameters();

			Parameter miniStep = new Parameter(getName(), Verb.AssertInvisible.toString(), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.42",currentUiTarget.getTarget()));

			if (END_OF_THIS_STEP.equals(s)) {
				controller.getStep().getParameters().addParameter(miniStep);
			} else {
				if (NEXT_MINISTEP.equals(s)) {
					// Same placement rule as addAfterSelectedMinistep: after the selected row, or
					// at the end when the last row is selected.
					int position = paramPanel.getTable().getSelectedRow();
					if (position < 0) {
						position = 0;
					}
					if (position == paramPanel.getTable().getRowCount() - 1) {
						// add to end
						ministeps.addParameter(miniStep);
					} else {
						ministeps.addParameter(position + 1, miniStep);
					}
				} else {
					// A chosen later step gets the ministep at index 0 so it runs first there, and
					// only if its type matches this step's type.
					TestNodeInfo target = controller.getTestCaseInfo().findNode(s);
					if (target != null) {
						// only steps of the same type as this one can take the ministep
						if (target.getType().equals(controller.getType())) {
							((WebElementController) target).getStep().getParameters().addParameter(0, miniStep);
						}
					}
				}
			}
			refresh();
		}
	}

	@Override
	public void configChanged(Configuration newconfig) {
		// This listener is registered in setController, which can come before setup, so
		// assetSelector may still be null here.
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig);
		if (assetSelector != null) {
			assetSelector.assetContextChanged(context);
		}
	}

	// adds the right click actions that allow splitting and merging steps in the parameter list
	private void customizeParamTableRightClickMenu() {
		// split previous
		this.splitPrevious = new AbstractAction(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.16")) {
			private static final long serialVersionUID = -3008472120089350335L;
			public void actionPerformed(ActionEvent event) {
				splitIntoNewPreviousStep();
			}
		};
		this.splitPrevious.putValue(Action.SHORT_DESCRIPTION,  ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.17"));
		paramPanel.getBrandedTable().getActionManager().registerAction(true, this.splitPrevious, null);
		
		// merge previous
		this.mergePrevious = new AbstractAction(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.18")) {
			private static final long serialVersionUID = 6326556731361811221L;
			public void actionPerformed(ActionEvent event) {
				mergeToPreviousStep();
			}
		};
		this.mergePrevious.putValue(Action.SHORT_DESCRIPTION, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.19"));
		paramPanel.getBrandedTable().getActionManager().registerAction(true, this.mergePrevious, null);
		
		// split to next
		this.splitNext = new AbstractAction(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.20")) {
			private static final long serialVersionUID = 5518635019349685331L;
			public void actionPerformed(ActionEvent event) {
				splitIntoNewNextStep();
			}
		};
		this.splitNext.putValue(Action.SHORT_DESCRIPTION, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.21"));
		paramPanel.getBrandedTable().getActionManager().registerAction(true, this.splitNext, null);
		
		// merge next
		this.mergeNext = new AbstractAction(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.22")) {
			private static final long serialVersionUID = -6522472045889047288L;
			public void actionPerformed(ActionEvent event) {
				mergeToNextStep();
			}
		};
		this.mergeNext.putValue(Action.SHORT_DESCRIPTION, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.21"));
		paramPanel.getBrandedTable().getActionManager().registerAction(true, this.mergeNext, null);
	}
	
	@Override
	public void display() {
		// The first display builds the whole editor; later calls only update the merge actions.
		if (paramPanel == null) {
			setup();
		}
		TestNodeInfo previous = previousStep();
		TestNodeInfo next = controller.getNextNode();
		
		// turn off merge if previous or next controller is not a web element controller - or if no other controller exists
		this.mergePrevious.setEnabled(previous != null && previous instanceof WebElementController);  
		this.mergeNext.setEnabled(next != null && next instanceof WebElementController);
	}

	/**
	 * @return a MobileSession instance
	 * @throws LisaException
	 */
	private MobileSession ensureMobileSessonInTestExec() throws LisaException {
		// getDriverFromAsset also refreshes designTimeAsset as a side effect.
		MobileSession session = getDriverFromAsset((getTestExec()));
		// The raw driver is stored in the test state under "_webDriver", where other code reading
		// that key can find it.
		getTestExec().setStateObject("_webDriver", session.raw()); // expose the raw driver in the test state
		return session;
	}

	/**
	 * Executes the rightclick actions on the image
	 */
	public void execute(Parameter param) {
		// The ministep is added to the table first, then run alone in a temporary node that uses
		// the design-time asset.
		paramPanel.addRow(param);
		Cursor savedMouseCursor = getCursor();
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			final WebElementNode worker = new WebElementNode(true);
			worker.setAsset(designTimeAsset);
			worker.getParameters().addParameter(param);
			try {
				// A run failure is only reported; the screenshot below is still taken so the view
				// matches the device.
				worker.execute(getTestExec());
			} catch (TestRunException e) {
				LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.28"),  ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.28"), e);
			}
			// get a new screen capture after each step
			takeScreenSnapshot();
		} finally {
			// Restoring the cursor in finally keeps the wait cursor from sticking when an
			// exception escapes.
			setCursor(savedMouseCursor);
		}
	}

	// builds a list of the names of the following steps that are of the same
	// type as the current step, skipping end nodes
	private void fillStepsAfterCurrentStep(ArrayList<String> targets) {
		// Walks the next-node links from the step after this one, keeping names of same-type steps
		// and skipping the end, fail and abort nodes.
		TestNodeInfo tni = controller.getNextNode();
		String[] endNodeNames = {"end", "fail", "abort"};
		List<String> endNodes = Arrays.asList(endNodeNames);
		while (tni != null){  
            String name = tni.getName();
            if (!endNodes.contains(name) && tni.getType().equals(controller.getType())) {
                targets.add(name);
            }
			
			tni = tni.getNextNode();
        }
	}

	private int findScreenIndex(Parameter p, List<Screen> screens) {
		int pos = -1;
		for (int index = 0; index < screens.size(); index++) {
			// Screens are tagged with the hashCode of their parameter; the first match wins and -1
			// means no match.
			if (screens.get(index).getParamId() == p.hashCode()) {
				pos = index;
				break;
			}
		}
		return pos;
	}

	@Override
	public UITarget getBrowser() throws UnsupportedOperationException {
		// Not supported by this editor; every call throws.
		throw new UnsupportedOperationException();
	}

	public UITarget getCurrentUiTarget() {
		return currentUiTarget;
	}

	@Override
	public MobileSession getDriver() throws LisaException {
		// Not supported here; sessions come from ensureMobileSessonInTestExec instead.
		throw new UnsupportedOperationException();
	}

	/**
	 * @param ts
	 *            the test execution object to which you want to bind a MobileSession object
	 * @return a MobileSession instance
	 * @throws LisaException
	 */
	private MobileSession getDriverFromAsset(TestExec ts) throws LisaException {
		// The context comes from the runtime manager bound to ts, not from the cached project
		// context field.
		AssetRuntimeManager manager = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(ts);
		AssetContext context = manager.getModelContext();
		// designTimeAsset becomes a plain deep clone of the selected asset, while the session is
		// opened from a second copy made by cloneAndEvaluateAsset with ts.
		designTimeAsset = (RuntimeAsset) assetSelector.getRefAsset().getAsset(context).deepClone();
		Asset<? extends MobileSession> runtimeAsset = AssetUtils.cloneAndEvaluateAsset(context, ts, assetSelector.getRefAsset(), ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
		return (MobileSession) context.getAssetRuntime().openAsset(context, runtimeAsset, ProgressUtils.wrapIndeterminate(NoopProgressCallback.instance));
	}

	@Override
	public ImagePanel getImagePanel() {
		return ip;
	}

	private WebElementNode getNode() {
		// The editor's controller is cast to StepDelegateController to reach its step.
		return (WebElementNode) ((StepDelegateController) getController()).getStep();
	}

	// returns the current in-memory execution object so we can set asset
	// parameter input from it (necessary at design/record time)
	private TestExec getTestExec() {
		// Reached through the next node's test case info, so the step needs a next node.
		return controller.getNextNode().getTestCaseInfo().getTestExec();
	}
	
	/**
	 * Example: base "X" with assertions X and X1 returns X2; a free base name is returned as is.
	 */
	private String getUniqueAssertionName(String baseName) {
		Set<String> names = new HashSet<String>();
		for (Controller c : controller.getAssertions()) {
			names.add(c.getEditorName());
		}
			
		int i = 1;
		String newStepName = baseName;
		while (names.contains(newStepName)) {
			newStepName = baseName + (i++);
		}
		return newStepName;
	}

	// generates a unique name for the target step
	private String getUniqueStepName(String prefix, Parameter param) {
		Set<String> names = new HashSet<String>();
		Collections.addAll(names, controller.getTestCaseInfo().getNodeNames());
		int i = 1;
		String newStepName = prefix;  
		
		String baseStepName = "";
		if (param != null) {
			baseStepName = UIState.getActionName(param);
		}
		if (StrUtil.isEmpty(baseStepName)) {
			baseStepName = ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.37");
		}
		while (names.contains(newStepName)) {
			newStepName = baseStepName + " " + (i++);
		}
		return newStepName;
	}

	private void initAssetSelector() throws TestDefException {
		if (getNode().getAsset() != null) {
			RuntimeAsset<? extends MobileSession> clone = null;
			try {
				// Evaluated with no test execution; an "Asset not found" message is tolerated and
				// leaves clone null, while other failures become a TestDefException.
				clone = (RuntimeAsset<? extends MobileSession>) AssetUtils.cloneAndEvaluateAsset(context, null, getNode().getAsset(), null);
			} catch (LisaException e) {
				if (!e.getMessage().contains("Asset not found")) {
					throw new TestDefException(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.23"), e);
				}
			}

			if (clone == null) {
				// asset could not be found, nothing to select
				return;
			}
			// The selector entry is matched by the asset's name and the MobileSession type.
			String assetName = clone.getInfo().getName();
			if (assetName != null) {
				AssetInfo assetInfo = assetSelector.getAssetInfoByNameAndType(assetName, MobileSession.class.getName());
				if (assetInfo != null) {
					assetSelector.setSelectedAsset(assetInfo);
				}
				assetInfo = assetSelector.getAssetInfoByNameAndType(assetName, MobileSession.class.getName());
				if (assetInfo != null) {
					assetSelector.setSelectedAsset(assetInfo);
				}
			}
		}
	}

	public String isEditorValid() {
		return null;
	}

	@Override
	public boolean isPopupMenuVisible() {
		return false;
	}

	@Override
	/** not relevant */
	public boolean isRecording() {
		return false;
	}

	/**
	 * Locates the UITarget in the current screen given a ministep
	 * 
	 * @param ministep
	 *            a new ministep Parameter object
	 * @return the matching UITarget in the current screen
	 * 
	 */
	private UITarget locateUITarget(Parameter ministep) {
		// Only values that start with path= and have a comma after the path yield a target.
		// Example: "path=//a,value=x" finds the comma at 8 and gives "//a"; a value with no comma
		// after the path returns null.
		if (ministep.getValue().startsWith("path=")) {
			String valString = ",";
			int i = ministep.getValue().indexOf(",", "path".length() + valString.length());
			if (i > -1) {
				String path = ministep.getValue().substring("path".length() + valString.length(), i);
				// Only a target whose string equals the path exactly is returned.
				for (UITarget t : allUITargets) {
					if (path.equals(t.getTarget())) {
						return t;
					}
				}
			}
		}
		return null;
	}

	private void makeRightClickMenu() {
		// Builds a one-item menu only when no screen is shown and no popup exists yet; once a
		// screen is shown, updateUiTarget replaces it with element menus.
		if (screen == null && popup == null) {
			popup = new JPopupMenu();

			final JMenuItem selectScreen = new JMenuItem("Select Screen");
			selectScreen.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TestCaseEditor tce = TestCaseEditor.getShowingInstance();
					File root = new File(tce.getTestCaseInfo().getProjectRoot());
					PageGraphPicker picker = new PageGraphPicker(LisaFrame.getMe(), root);
					picker.setVisible(true);
					// A null selection means the picker was closed without choosing a page.
					UIPage page = picker.getSelection();
					if (page != null) {
						WebElementNode step = controller.getStep();
                        // The page's screenshot and descriptors become the step's current image
                        // and are also appended as a screen.
                        step.setScreenshotPng(page.getScreenshotBytes());
						step.setXmlScreenDescriptor(page.getPageSource());
						step.setJsonScreenDescriptor(page.getJsonPageSource());
						Screen screen = new Screen(page.getScreenshotBytes(), page.getJsonPageSource(), page.getPageSource());
						step.addScreen(screen);

						// Figure out the asset and select it.
						String assetUrl = page.getPageGraph().getAssetUrl();
						// The asset whose URL equals the page graph's asset URL is selected; with
						// no match the selection stays as it was.
						Collection<AssetInfo> assetInfos = context.getAssetDatabase().listAssetsByType(context, MobileSession.class.getName());		
						for (AssetInfo info : assetInfos) {
							if (info.getUrl().equals(assetUrl)) {
								assetSelector.setSelectedAsset(info);
								break;
							}
						}
						refresh();
					}
				}
			});
			popup.add(selectScreen);
			return;
		}
	}

    private void makeRightClickMenu(UITarget uiTarget, final Point clickPoint) {
        // A fresh menu is built for every hit, tied to this target and the scaled click point.
        popup = new JPopupMenu();

        JMenuItem changeAll = new JMenuItem(ModuleMobile.resources.get("autogen.mobile.ui.editors.WebElementEditor.str.0"));
        changeAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeAllAssetsTo();
			}
		});
        popup.add(changeAll);
        
        // Add the copyXPath menu item.
        final String bestXPath = ActionUtils.stripXPathWrapper(uiTarget.getTarget());
        if (bestXPath != null) {
            JMenuItem copyMenuItem = new JMenuItem(ModuleMobile.resources.get("WebElementEditor.copyXPath"));
            copyMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev)
                {
                    StringSelection stringSelection = new StringSelection(bestXPath);
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipboard.setContents(stringSelection, stringSelection);
                } 
            });
            popup.add(copyMenuItem);
        }
        
        addVerbForUiTarget(uiTarget, Verb.Back);
        popup.addSeparator();
		addVerbForUiTarget(uiTarget, Verb.GetElement);		
		addVerbForUiTarget(uiTarget, Verb.TapElement);		
        addVerbForUiTarget(uiTarget, Verb.SendKeys);
        addVerbForUiTarget(uiTarget, Verb.SetValue);
        popup.addSeparator();
        // Long-tap items get their own listener that passes the click point, which addToParamList
        // reads for LongTapScreen.
        UITargetMenuItem menuItem = new UITargetMenuItem(uiTarget, Verb.LongTapScreen);
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addToParamList((UITargetMenuItem)e.getSource(), clickPoint);
			}
		});
        popup.add(menuItem);
        menuItem = new UITargetMenuItem(uiTarget, Verb.LongTapElement);
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addToParamList((UITargetMenuItem)e.getSource(), clickPoint);
			}
		});
        popup.add(menuItem);
		addVerbForUiTarget(uiTarget, Verb.Wait);		
		addVerbForUiTarget(uiTarget, Verb.Comment);		
		addVerbForUiTarget(uiTarget, Verb.Script);	
		popup.addSeparator();
		addVerbForUiTarget(uiTarget, Verb.ChangeOrientation);
		addVerbForUiTarget(uiTarget, Verb.Shake);
		addVerbForUiTarget(uiTarget, Verb.Background);
		popup.addSeparator();
		// The assertion submenu's three items call addSameScreenAssertion,
		// addScreenElementValueRegex and assertElementWillBeRemoved.
		JMenu assertSubmenu = new JMenu(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.31"));
		JMenuItem assertSameScreen = new JMenuItem(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.32"));
		assertSameScreen.setToolTipText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.33"));
		assertSameScreen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addSameScreenAssertion();
			}
		});
		assertSubmenu.add(assertSameScreen);
		JMenuItem assertScreenElementRegex = new JMenuItem(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.34"));
		assertScreenElementRegex.setToolTipText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.35"));
		assertScreenElementRegex.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addScreenElementValueRegex();
			}
		});
		assertSubmenu.add(assertScreenElementRegex);
		JMenuItem assertElementWillBeRemoved = new JMenuItem(ENSURE_SCREEN_ELEMENT_IS_REMOVED);
		assertElementWillBeRemoved.setToolTipText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.36"));
		assertElementWillBeRemoved.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				assertElementWillBeRemoved();
			}
		});
		assertSubmenu.add(assertElementWillBeRemoved);
		popup.add(assertSubmenu);	
	}

	// merges current step and all later miniTests with next step
	private void mergeToNextStep() {		
		TestNodeInfo next = controller.getNextNode();
		if (next == null || !(next instanceof WebElementController)) {
			// cannot merge, do not perform operation
			return;
			}
		// Takes the selected ministep and every one after it out of this step.
		ParameterList newParams = removeCurrentAndFollowingMiniSteps();
		ParameterList pl = ((WebElementController) next).getStep().getParameters();
		// preserve ministeps from the next step
		ParameterList existing = new ParameterList();
		existing.addAll(pl);
		pl.clear();
		pl.addAll(newParams);
		pl.addAll(existing);

		// re-assign screens
		// assumption screens list matches current parameter list
		WebElementNode thisStep = controller.getStep();
		List<Screen> screens = thisStep.getScreens();

		// Screens beyond the remaining ministep count move from the end of this list to the front
		// of the next step's. Example: five ministeps with row 2 selected leave two, so s2, s3, s4
		// move.
		while (screens.size() > thisStep.getParameters().size()) {
			Screen screen = screens.remove(screens.size() - 1);
			((WebElementController) next).getStep().getScreens().add(0, screen);
		}
		((WebElementEditor) next.getEditor()).refresh();
		refresh();
	}

	// merges current step and all previous miniTests with last miniTest of previous step
	private void mergeToPreviousStep() {
		TestNodeInfo previous = previousStep();
		if (previous == null || !(previous instanceof WebElementController)) {
			return;
		}

		WebElementNode previousStep = ((WebElementController) previous).getStep();
		
		// Takes every ministep up to and including the selected one and appends them after the
		// previous step's ministeps.
		ParameterList newParams = removeCurrentAndPrecedingMiniSteps();
		ParameterList pl = previousStep.getParameters();
		pl.addAll(newParams);
		

		// re-assign screens
		// assumption screens list matches current parameter list
		for (int i = 0; i < newParams.size(); i++) {
			Screen screen = controller.getStep().getScreens().remove(0);
			previousStep.getScreens().add(screen);
		}
		((WebElementEditor) previous.getEditor()).refresh();
		refresh();
	}
	
	
	private void miniStepSelectionChanged() {
		List<Screen> screens = controller.getStep().getScreens();
		
		// Once the last row is gone the whole step is taken out of the node list.
		if (paramPanel.getTable().getRowCount() == 0) {
			if (removeCurrentStep())
				refresh();
		}

		int selectedRow = paramPanel.getTable().getSelectedRow();
		if (selectedRow == -1) {
			logger.debug("miniStepSelectionChanged : No selection");
			return;
		}

		// With fewer screens than rows, the last screen is shown instead; with no screens at all
		// nothing is shown.
		if (selectedRow + 1 > screens.size()) {
			logger.warn("Corrupt test case? screen index " + selectedRow + " is out of range");
			selectedRow = screens.size() - 1;
			if (selectedRow < 0) {
				return;
			}
		}

		final Screen screen = screens.get(selectedRow);
		setScreen(screen);
		logger.debug("miniStepSelectionChanged : found screen for selected row");

		final Parameter ministep = paramPanel.getCurrentParameter();
		logger.debug("miniStepSelectionChanged : found ministep " + ministep);

		// The highlight comes from the ministep's path when it has one; otherwise a value starting
		// with a given resource prefix is parsed as a tap to mark its point.
		final UITarget target = locateUITarget(ministep);
		if (target != null) {
			ip.setUITarget(target);
		} else {
			if (ministep.getValue().startsWith(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.14"))) {
				Tap tap = Tap.fromActionString(ministep.getValue());
				UITarget uiTarget = new UITarget();
				uiTarget.setPoint(tap.getTapPoint());
				ip.setUITarget(uiTarget);
			}
		}
		logger.debug("miniStepSelectionChanged : iptarget now " + ip.getUiTarget());
	}

	/**
	 * Constructs a new step controller with the specified parameter list.
	 * The caller is responsible for adding this step controller to a test
	 * definition at some point. The name is generated based on the steps
	 * name(s) and action verb(s).
	 * 
	 * @param pl - ParameterList
	 * @return the newly instantiated and configured controller
	 */
	private WebElementController newStepController(ParameterList pl) {
		WebElementNode thisNode = controller.getStep();
		WebElementController newController = (WebElementController) TestNodeInfo.factory(WebElementNode.class);

		WebElementNode newNode = new WebElementNode(true);
		// The new node gets a deep clone of this step's asset, so later asset changes on one step
		// do not reach the other through this object.
		newNode.setAsset((Asset) thisNode.getAsset().deepClone());
		newController.setStep(newNode);	
		
		newNode.getParameters().addAll(pl);
		// The image and descriptor come from the screen shown now, held in the screen field.
		newNode.setJsonScreenDescriptor(screen.getJsonDescriptor());
		newNode.setScreenshotPng(screen.getScreenshotPng());
		final Parameter param = pl.size() > 0 ? pl.get(0) : null;
		// The name prefix is the action name of the first moved ministep, or a resource default
		// when the list is empty.
		final String prefix = param != null ? UIState.getActionName(param) : ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.52");
		newController.setName(getUniqueStepName(prefix, param)); 
		newController.setTestCaseInfo(controller.getTestCaseInfo());
		return newController;
	}

	// finds step in nodelist that should be nextStep
	private TestNodeInfo nextStep() {
		// Returns the list entry equal to the current node's next link, or null when there is
		// none.
		for (final TestNodeInfo tni : controller.getTestCaseInfo().getNodes()){
			final TestNodeInfo test = controller.getTestNode();
			if (test.getNextNode() != null && test.getNextNode().equals(tni)){
				return tni;
			}
		}
		return null;
	}

    // counts all steps that are not end nodes
    private int numberOfUserSteps(TestCaseInfo testCaseInfo) {
        // End nodes are skipped, so the count covers only the steps the user built.
        int count = 0;
        for (TestNodeInfo n : testCaseInfo.getNodes()) {
            if (!(n instanceof EndNodeController)) {
                count++;
            }
        }
        return count;
    }
	
	@Override
	public void onAssetSelect(AssetInfo asset) {				
		try {
			// Failures are only logged, leaving the earlier designTimeAsset in place.
			designTimeAsset = (RuntimeAsset) assetSelector.getRefAsset().getAsset(context).deepClone();
		} catch (Exception ex) {
			logger.error(ex);
		}
	}
	
	private int positionOf(WebElementController controller) {
		// Matches by equals and returns -1 when the controller is not in the list.
		List<TestNodeInfo> nodes = controller.getTestCaseInfo().getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			if (controller.equals(nodes.get(i))) {
				return i;
			}
		}
		return -1;
	}

	private TestNodeInfo previousStep() {
		// Returns the first node whose next link is the current test node, so it follows links
		// rather than list order.
		for (final TestNodeInfo tni : controller.getTestCaseInfo().getNodes()){
			final TestNodeInfo test = controller.getTestNode();
			if (test != null && test.equals(tni.getNextNode())){
				return tni;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void recordComplexGesture(Gesture gesture) {
		if (gesture == null) {
			return;
		}
		// The gesture's verb and action string become a ministep that is executed at once.
		final Parameter param = new Parameter(getName(), gesture.getActionVerb(), gesture.getActionString());
		execute(param);
	}

	// used as callback or programmatically to refresh the params table
	private void refresh() {
		// After reloading the table the first screen is shown and, when a test case editor is
		// showing, its model view is refreshed.
		paramPanel.getTableModel().refresh();
		final List<Screen> screens = controller.getStep().getScreens();
		if (screens.size() > 0) {
			setScreen(screens.get(0));
		}
		if (TestCaseEditor.getShowingInstance() != null) {
			TestCaseEditor.getShowingInstance().getModelEditor().refresh();
		}
	}

	@Override
	public void refreshSize() {
	}

	@Override
	public void refreshVisuals() {
	}
	
	// removes ministeps for currently selected miniStep and all ministeps following from current step
	private ParameterList removeCurrentAndFollowingMiniSteps() {
		Parameter currentParameter = paramPanel.getCurrentParameter();
		ParameterList pl = controller.getStep().getParameters();
		ParameterList newParams = new ParameterList();
		boolean found = false;
		Iterator<Parameter> iterator = pl.iterator();
		while (iterator.hasNext()) {
			Parameter p = iterator.next();
			// keeps the current ministep and all ministeps after it in the new set
			if (found || p == currentParameter) {
				found = true;
				newParams.addParameter(p);
				iterator.remove();
			}
		}
		return newParams;
	}

	// removes ministeps for currently selected miniStep and all ministeps preceding current step
	private ParameterList removeCurrentAndPrecedingMiniSteps() {
		Parameter currentParameter = paramPanel.getCurrentParameter();
		ParameterList pl = controller.getStep().getParameters();
		ParameterList newParams = new ParameterList();
		Iterator<Parameter> iterator = pl.iterator();
		while (iterator.hasNext()) {
			Parameter p = iterator.next();
			newParams.addParameter(p);
			iterator.remove();
			// Everything up to the selected ministep is moved. Example: [a, b, c, d] with b
			// selected returns [a, b] and leaves [c, d]; with no match every ministep moves.
			if (p == currentParameter) {
				break;
			}
		}
		return newParams;
	}
	
	private boolean removeCurrentStep() {
		boolean removed = false;
		int currentPos = positionOf(controller);
		if ( currentPos >= 0) {
			List<TestNodeInfo> nodes = controller.getTestCaseInfo().getNodes();
			TestNodeInfo currTni = nodes.get(currentPos);
			TestNodeInfo currTniNext = controller.getNextNode();
			// When the step is not first, the node before it in the list is linked to its next
			// node so the chain skips the removed step.
			if (currentPos != 0) {
				TestNodeInfo prevTni = nodes.get(currentPos - 1);
				if (currTniNext != null) {
					prevTni.setNextNode(currTniNext);
				}
			}
			removed = true;
			controller.getTestCaseInfo().getNodes().remove(currentPos);
		}
		return removed;
	}
	
	@Override
	public void save() {
		// The step's asset is overwritten only after a design-time asset has been chosen or
		// opened.
		if (designTimeAsset != null)
			getNode().setAsset(designTimeAsset);
	}

	// returns a point with the screen scale applied.
	private Point scale(Point mousePosition) {
		// Divides by the zoom. Example: scale 0.5 maps (100, 40) to (200, 80).
		return new Point((int) (mousePosition.x / scale), (int) (mousePosition.y / scale));
	}
	
	@Override
	public void setController(Controller ctr) {		
		// Registering here lets configuration changes reach the editor before setup has built
		// anything.
		super.setController(ctr);
		((TestNodeInfo) this.getController()).getTestCaseInfo().addConfigListener(this);		
	}

	private void setScreen(Screen screen) {
		// Besides the image, this sets the retina and plus-size flags used for mouse mapping and
		// rebuilds allUITargets from the same JSON descriptor.
		this.screen = screen;
        String jsonDescriptor = screen.getJsonDescriptor();
		if (screen != null) {
            ImageIcon icon = new ImageIcon(screen.getScreenshotPng());
            ip.setImageIcon(icon);
            isRetina = ScreenHelper.detectRetinaScreen(jsonDescriptor, ip.getImageIcon());
            isPlusSize = ScreenHelper.detectPlusSizeScreen(jsonDescriptor, ip.getImageIcon());
            ip.setRetina(isRetina, isPlusSize);
		}
        allUITargets = UITargetUtils.getAllTargets(jsonDescriptor);
	}

	@Override
	public boolean setup() {
		controller = (WebElementController) getController().getTestNode();
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
		// The selector offers only assets of the MobileSession type.
		assetSelector = new MobileAssetSelector(context, new String[] { MobileSession.class.getName(),MobileSession.class.getName() });
		assetSelector.setAssetChangeHandler(this);

		// A failure to preselect the asset is logged and shown, but setup still builds the editor.
		try {
			initAssetSelector();
		} catch (final Exception e) {
			logger.error(e, e);
			LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.9"), e);
		}

		paramPanel = new ParametersJTablePanel(true);
		paramPanel.getBrandedTable().getScrollPane().setBorder(BorderFactory.createEmptyBorder());
		paramPanel.getBrandedTable().getScrollPane().setPreferredSize(new Dimension(150, 125));
		paramPanel.setPopupCommandsEnabled(true);
		paramPanel.add(new ClientUtils.LisaPlainTitlePanel(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.10")), BorderLayout.NORTH);		
		paramPanel.setParameters(controller.getStep().getParameters());

		// adds the right click action to break the list
		customizeParamTableRightClickMenu();

		paramPanel.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				miniStepSelectionChanged();
			}
		});

		// Keeps the screens list aligned with table rows as they are deleted or moved.
		paramPanel.getTable().getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				List<Screen> screens = controller.getStep().getScreens();
				if (e.getType() == TableModelEvent.DELETE) {
					// Rows are removed from last to first so earlier indices stay valid; the upper
					// bound is capped at the last screen.
					for (int row = Math.min(e.getLastRow(), screens.size() - 1); row >= e.getFirstRow(); row--) {
						screens.remove(row);
					}
				} else if (e.getType() == TableModelEvent.UPDATE) {
					final ParameterList params = controller.getStep().getParameters();
					for (int index = 0; index < params.size(); index++) {
						// user may have dragged params around, rearrange
						// screens to match
						Parameter p = params.get(index);
						// Each parameter's screen is found by hashCode tag and swapped into the
						// parameter's own index, following rows the user dragged.
						int screenIndex = findScreenIndex(p, screens);
						if (screenIndex >= 0 && screenIndex < screens.size()) {
							if (screenIndex != index && index < screens.size()) {
								// parameter moved, swap the screens
								Screen tScreen = screens.get(index);
								screens.set(index, screens.get(screenIndex));
								screens.set(screenIndex, tScreen);
							}
						}
					}
				}
			}
		});

		setLayout(new BorderLayout());
		add(paramPanel, BorderLayout.NORTH);

		// The first screen is shown at start, matching what refresh does later.
		final List<Screen> screens = controller.getStep().getScreens();
		if (screens.size() > 0) {
			setScreen(screens.get(0));
		}

		ip.getComponent().addKeyListener(new ImagePanelKeyListener(ip));
		ip.getComponent().addMouseMotionListener(new MouseMotionListener() {			
			public void mouseDragged(MouseEvent e) {
			}
			public void mouseMoved(MouseEvent e) {
				if (logger.isTraceEnabled()) {
					logger.trace("Mouse moved at " + e + " scale " + scale);
				}
				updateUiTarget(e);
			}
		});		 
		ip.getComponent().addMouseListener(new RecorderMouseListener(this));
		ip.setScale(scale);
		scrollPane = new JScrollPane(ip.getComponent());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.setPreferredSize(IPHONE_3GS_SIZE);

		add(scrollPane, BorderLayout.CENTER);

		makeRightClickMenu();

		final JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new BorderLayout());
		
		final JPanel assetSelectorAndZoomPanel =new JPanel(new BorderLayout());
		// The asset selector is shown only when the step already has an asset.
		if (getNode().getAsset() != null) {
			assetSelectorAndZoomPanel.add(assetSelector, BorderLayout.CENTER);
		}
		final JPanel zoom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		zoom.add(new JLabel(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.13")));
		final JComboBox zoomCombo = new JComboBox(zooms);
		zoomCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The combo's index picks from RecorderConstants.scales, so the zoom labels and
				// scales must stay in the same order.
				scale = RecorderConstants.scales[zoomCombo.getSelectedIndex()];
				ip.setScale(scale);
			}
		});
		// The listener is attached before this initial selection, so that selection goes through
		// it.
		zoomCombo.setSelectedIndex(1);
		zoom.add(zoomCombo);
		assetSelectorAndZoomPanel.add(zoom, BorderLayout.EAST);
		buttonsPanel.add(assetSelectorAndZoomPanel, BorderLayout.NORTH);
		add(buttonsPanel, BorderLayout.SOUTH);

		ip.setUITarget(currentUiTarget);
		validate();
		
		return true;
	}

	// NOTE you must always use the ImagePanelImpl to show any right click
	// popup--but, we need to get the location relative to the image panel
	// component of this part of the component graph.
	@Override
	public void showPopupMenu(final Component component, final Point location) {
		// Shows whichever popup updateUiTarget or makeRightClickMenu built last.
		popup.show(component, (int) location.getX(), (int) location.getY());
	}

	private void splitIntoNewNextStep() {
		// The selected ministep and all after it move to a new step placed after this one.
		final ParameterList newParams = removeCurrentAndFollowingMiniSteps();
		addNewNextStep(newParams);
		refresh();
	}

	// splits the list at the current miniStep and moves it and the preceding
	// miniSteps to a new previous step
	private void splitIntoNewPreviousStep() {
		// The selected ministep and all before it move to a new step placed before this one.
		final ParameterList newParams = removeCurrentAndPrecedingMiniSteps();
		addNewPreviousStep(newParams);
		refresh();
	}

	// captures the current device screen and shows it
	private void takeScreenSnapshot() {
		MobileSession driver = null;
		try {
			// Opening the session also refreshes designTimeAsset, which is then set on the step
			// before capturing.
			driver = ensureMobileSessonInTestExec();
		} catch (final LisaException e) {
			LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.26"), ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.27"), e);
			return;
		}
		controller.getStep().setAsset(designTimeAsset);
		
		controller.getStep().updateScreenshot(getTestExec(), driver);
		final byte[] screenshotPng = controller.getStep().getScreenshotPng();
        // The new screen is shown but not added to the step's screens list.
        setScreen(new Screen(screenshotPng, controller.getStep().getJsonScreenDescriptor(), controller.getStep().getXmlScreenDescriptor()));
	}

    @Override
    public String toString() {
        // Returns a resource string as the editor's label.
        return ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.50");
    }

	private void updateUiTarget(MouseEvent e) {
		if (screen == null) {
			return;
		}
		Point p = e.getPoint();
		// Device pixels are mapped first, plus-size by 3 or retina by 2, then the zoom is undone.
		// Example: retina at scale 0.5 maps mouse (300, 200) to (150, 100), then to (300, 200).
		if (isPlusSize) {
			p.x /= 3;
			p.y /= 3;
		} else if (isRetina) {
			p.x /= 2;
			p.y /= 2;
		}
		Point point = scale(p);
		String jsonStr = screen.getJsonDescriptor();
		String xmlDesc = screen.getXmlDescriptor();
		currentUiTarget = UITargetUtils.locateUITargetFromScreenshotPosition(point, jsonStr, xmlDesc, null);

		if (currentUiTarget != null) {
			logger.trace("Hit " + currentUiTarget.getName());
			ip.setUITarget(currentUiTarget);
			// Holding the control key keeps the existing popup and tooltip while only the
			// highlight moves.
			if (!ip.isControlKeyDown()) {
				makeRightClickMenu(currentUiTarget, point);
				((JComponent) ip.getComponent()).setToolTipText(ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.24",currentUiTarget.getType(), currentUiTarget.getTarget()) + ((currentUiTarget.getValue() != null) ? ModuleMobile.resources.get("autogen.mobile.appium.WebElementEditor.str.25",currentUiTarget.getValue()) : ""));
			}
		}
	}
	
	// Changes all editors in this test to use the selected asset.
	private void changeAllAssetsTo() {
		// Lists every MobileSession asset in the current context for the user to choose from.
		final List<AssetInfo> assets = new ArrayList<AssetInfo>(context.getAssetDatabase().listAssetsByType(context, MobileSession.class.getName()));
		AssetInfo selection = null;
		final AssetSelectionDialog dialog = new AssetSelectionDialog(LisaFrame.getMe(), assets, null, ModuleMobile.resources.get("autogen.mobile.ui.editors.WebElementEditor.str.1"));
		dialog.setTitle(Messages.getString("MobileRecorder.AssetSelectionTitle"));
		dialog.create();
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.getResult() == SelectionDialog.Result.OK) {
			// The user selected an existing asset
			selection = dialog.getSelection();
			try {
				RuntimeAsset<? extends MobileSession> assetToChange = (RuntimeAsset) com.obvelor.lisa.mobile.utils.AssetUtils.getRuntimeAsset(selection);

				// Locate all the editors and change their asset
				final List<TestNodeInfo> nodes = controller.getTestCaseInfo().getNodes();
				// The same asset object is set on every WebElementController step in the test,
				// including this one.
				for (final TestNodeInfo tni : nodes) {
					if (tni instanceof WebElementController) {
						WebElementController webController = (WebElementController)tni;
						WebElementNode node = webController.getStep();
						node.setAsset(assetToChange);
					}
				}

				// The editor's own design-time asset and selector are updated to match, so save
				// keeps the choice.
				designTimeAsset = assetToChange;
				assetSelector.setSelectedAsset(selection);
			} catch (LisaException lx) {
				LisaGuiPanel.errorMsg(null, ModuleMobile.resources.get("autogen.mobile.ui.editors.WebElementEditor.str.0"), ModuleMobile.resources.get("autogen.mobile.ui.editors.WebElementEditor.str.0"), lx);
			}
		}
	}
}
