/*
 * Editor-side controller for recorded web 2.0 steps: it picks a small icon from the step's logical
 * event and supplies the editor name, help text, favorite filter and assertion lists and the event
 * GUID. It also refuses renaming, refuses deletion whenever a step is attached, and shows an error
 * dialog on both migrate paths before still calling the base class. Every method here that reads
 * getStep() checks it for null first.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.web20.types.IActiveXEvent;
import com.obvelor.lisa.web20.types.IAppletEvent;
import com.obvelor.lisa.web20.types.IDOMEvent;
import com.obvelor.lisa.web20.types.IFlexEvent;
import com.obvelor.lisa.web20.types.INativeEvent;
import com.obvelor.lisa.web20.types.IWebEvent;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Web20NodeController extends StepDelegateController<Web20Node> {

  @NonNls
public static final String CLASS = "com.obvelor.lisa.web20.Web20NodeController";

  private static final Log s_logger = LogFactory.getLog(CLASS);

  /**
   * Fallback for events of none of the recognised types; unlike the other icons it comes from the
   * web 2.0 module's own resources.
   */
  private static Icon MISSING_ICON = ModuleWeb20.resources.getIcon("autogen.web20.Web20NodeController.str.0", new Object[0]);

  /**
   * DEFAULT_ICON and EVENT_ICON load the same key, so an unattached controller and an unrecognised
   * DOM event look alike; NAVIGATE_ICON and DOCLOAD_ICON also share one key.
   */
  private static Icon DEFAULT_ICON = ModuleLegacy.resources.getIcon("icon.web20.node", new Object[0]);

  private static Icon EVENT_ICON   = ModuleLegacy.resources.getIcon("icon.web20.node", new Object[0]);

  private static Icon CHANGE_ICON  = ModuleLegacy.resources.getIcon("icon.web20.change", new Object[0]);

  private static Icon OPEN_ICON    = ModuleLegacy.resources.getIcon("icon.web20.open", new Object[0]);

  private static Icon CLOSE_ICON   = ModuleLegacy.resources.getIcon("icon.web20.close", new Object[0]);

  private static Icon NAVIGATE_ICON = ModuleLegacy.resources.getIcon("icon.web20.internet", new Object[0]);

  private static Icon DOCLOAD_ICON = ModuleLegacy.resources.getIcon("icon.web20.internet", new Object[0]);

  private static Icon APPLET_ICON  = ModuleLegacy.resources.getIcon("icon.web20.swing", new Object[0]);

  private static Icon NATIVE_ICON  = ModuleLegacy.resources.getIcon("icon.web20.native", new Object[0]);

  private static Icon ACTIVEX_ICON = ModuleLegacy.resources.getIcon("icon.web20.activex", new Object[0]);

  private static Icon FLASH_ICON   = ModuleLegacy.resources.getIcon("icon.web20.flash", new Object[0]);

  /**
   * Static, so the dialog in confirmDelete appears once across all controller instances in the
   * process, while the log warning repeats on every refusal.
   */
  private static boolean s_firstWarning = true;

  public Web20NodeController() {
    // empty
  }

  /**
   * Create a final node
   * @param tc
   * @return a TestNodeInfo
   */
  public static TestNodeInfo makeFinalNode(TestCaseInfo tc) {
    return TestNodeInfo.makeFinalNode(tc);
  }

  /**
   * Create continue node
   * @param tc
   * @param quiet
   * @return the continue node
   */
  public static TestNodeInfo makeContinueNode(TestCaseInfo tc, boolean quiet) {
    // reuse an existing continue node if the test case already has one
    if (quiet && tc.findNode("continue (quiet)") != null) {
      return tc.findNode("continue (quiet)");
    }
    // A quiet request looks only for "continue (quiet)" and a normal one only for "continue", so
    // one kind is never handed out for the other.
    if (!quiet && tc.findNode("continue") != null) {
      return tc.findNode("continue");
    }

    // otherwise build a plain NoTransNode step for it
    final TestNodeInfo dummy = factory(NoTransNode.class);
    // The name given here is the one the lookups above search for.
    dummy.migrate(tc, quiet ? "continue (quiet)" : "continue");
    dummy.setType(NoTransNode.class.getName());
    try {
      // setThinkTime is looked up in both an int and a long signature; whichever exists is called
      // with zero delays, and a failed lookup or call is swallowed. The boxed zeros are widened to
      // long by Method.invoke for the second form.
      final Method thinkTimeMethod = TestNodeInfo.class.getMethod("setThinkTime", int.class, int.class);
      thinkTimeMethod.invoke(dummy, 0, 0);
    } catch (Exception e) { /* no matter */
    }
    try {
      final Method thinkTimeMethod = TestNodeInfo.class.getMethod("setThinkTime", long.class, long.class);
      thinkTimeMethod.invoke(dummy, 0, 0);
    } catch (Exception e) { /* no matter */
    }
    return dummy;
  }

  /**
   * Create an error node
   * @param tc
   * @return the error node
   */
  public static TestNodeInfo makeErrorNode(TestCaseInfo tc) {
    return TestNodeInfo.makeErrorNode(tc);
  }

  /**
   * IDOMEvent is tested first, then applet, native, ActiveX and Flex, so an event implementing
   * several of these types gets the first match.
   */
  public Icon getSmallIcon() {
    if (getStep() == null) {
      return DEFAULT_ICON;
    }
    final IWebEvent evt = getStep().getEventBucket().getLogicalEvent();
    if (evt instanceof IDOMEvent) {
      // A DOM event maps by its type string: "open" gives OPEN_ICON, while "click" or a null type
      // falls to EVENT_ICON.
      if ("change".equals(evt.getType())) {
        return CHANGE_ICON;
      }
      if ("open".equals(evt.getType())) {
        return OPEN_ICON;
      }
      if ("close".equals(evt.getType())) {
        return CLOSE_ICON;
      }
      if ("navigate".equals(evt.getType())) {
        return NAVIGATE_ICON;
      }
      if ("docload".equals(evt.getType())) {
        return DOCLOAD_ICON;
      }
      return EVENT_ICON;
    }
    if (evt instanceof IAppletEvent) {
      return APPLET_ICON;
    }
    if (evt instanceof INativeEvent) {
      return NATIVE_ICON;
    }
    if (evt instanceof IActiveXEvent) {
      // An ActiveX control whose ProgID equals a module resource string shares the Flex icon; any
      // other ProgID gets ACTIVEX_ICON.
      if (ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.1").equals(((IActiveXEvent) evt).getProgId())) {
        return FLASH_ICON;
      } else {
        return ACTIVEX_ICON;
      }
    }
    if (evt instanceof IFlexEvent) {
      return FLASH_ICON;
    }
    return MISSING_ICON;
  }

  public Icon getLargeIcon() {
    return ModuleLegacy.resources.getIcon("icon.web20.node.lg", new Object[0]);
  }

  public boolean isRenamingAllowed() {
    return false;
  }

  public void migrate(TestCaseInfo tc, String name) {
    // The dialog does not stop the base migration, which always runs after it.
    LisaGuiPanel.errorMsg(LisaFrame.getMe(), getEditorName(), ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.2"));
    super.migrate(tc, name);
  }

  public void migrate(TestNode tn, TestCaseInfo tc) throws TestDefException {
    if (tn instanceof Web20Node) {
      // Only a Web20Node whose super name starts with a module resource prefix triggers the
      // dialog; the base migration runs in every case.
      if (((Web20Node) tn).getSuperName().startsWith(ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.3"))) {
        LisaGuiPanel.errorMsg(LisaFrame.getMe(), getEditorName(), ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.4"));
      }
    }
    super.migrate(tn, tc);
  }

  public boolean confirmDelete() {
    // With no step attached deletion is allowed; with a step it always returns false.
    if (getStep() == null) {
      return true;
    }
    s_logger.warn("Please delete web 2.0 steps from the LISA browser.");
    if (s_firstWarning) {
      LisaGuiPanel.errorMsg(LisaFrame.getMe(), getEditorName(), ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.5"));
      s_firstWarning = false;
    }
    return false;
  }


  protected Web20Node createImpl() {
    return null;
  }

  public String getEditorName() {
    return ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.6");
  }

  public String getHelpString() {
    return ModuleWeb20.resources.get("autogen.web20.Web20NodeController.str.7");
  }


  /**
   * Returns the shared static collection itself, so changes made through it affect every
   * controller.
   */
  public Collection getFavoriteFilters() {
    return FilterController.web20Favorites;
  }

  public Collection getFavoriteCheckResults() {
    return AssertControllerBase.web20Favorites;
  }

  public String getGuid() {
    // Without a step the result is an empty string, not null.
    return getStep() != null ? getStep().getEventBucket().getGuid() : "";
  }

}
