/*
 * Builds a Swing toolbar from an ordered list of items, each a single Action or an Action[] group,
 * and rebuilds it through refreshVisuals when an item is added or removed while the toolbar is
 * showing. Buttons are cached by command key and restyled on every rebuild, with large or small
 * icons and optional text, from a Configuration. A popup opened from the toolbar or any button
 * toggles that Configuration. When the laid-out toolbar is wider than its real size, items not
 * marked required are hidden from the end until it fits. Actions built by createAction, which back
 * the popup entries, notify registered ActionListeners after running.
 */
package com.obvelor.lisa.mobile.ui.toolbar;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ToolBarManager
{
  /**
   * Display flags shared by every button. The constructor stores a clone, so toggling from the
   * popup never alters the caller's object, and later changes the caller makes do not reach the
   * manager.
   */
  public static class Configuration implements Cloneable
  {
    boolean showLargeIcons = true;
    boolean showText = true;

    @Override
    public Configuration clone()
    {
      final Configuration clone = new Configuration();
      clone.showLargeIcons = this.showLargeIcons;
      clone.showText = this.showText;
      return clone;
    }
  }

  static final String MSG_HIDE_TEXT = "Hide text";
  static final String MSG_SHOW_LARGE_ICONS = "Show large icons";
  static final String MSG_SHOW_SMALL_ICONS = "Show small icons";
  static final String MSG_SHOW_TEXT = "Show text";

  private List<ActionListener> actionListeners = new ArrayList<ActionListener>();
  /**
   * Keyed by ACTION_COMMAND_KEY. A button is created once per key and reused across rebuilds, so
   * two actions with the same key share the first one's button.
   */
  private Map<String, JButton> buttonCache = new HashMap<String, JButton>();
  private Configuration configuration = new Configuration();
  /**
   * Insertion order is toolbar order, and trimming hides items starting from the end of this list.
   */
  private List<ItemInfo> itemInfos = new ArrayList<ItemInfo>();
  /**
   * Shared by the toolbar and every button it creates: it shows a hand cursor over enabled buttons
   * only, and opens the toggle popup on a popup-trigger event.
   */
  private final MouseListener mouseListener = new MouseAdapter()
  {
    @Override
    public void mouseEntered(final MouseEvent e)
    {
      if (e.getSource() instanceof JButton)
      {
        final JButton button = (JButton) e.getSource();
        button.setCursor(button.isEnabled() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            : Cursor.getDefaultCursor());
      }
    }

    @Override
    public void mouseExited(final MouseEvent e)
    {
      if (e.getSource() instanceof JButton)
      {
        final JButton button = (JButton) e.getSource();
        button.setCursor(Cursor.getDefaultCursor());
      }
    }

    @Override
    public void mousePressed(final MouseEvent e)
    {
      if (e.isPopupTrigger())
      {
        final JPopupMenu popup = createPopupMenuForToolBar();
        final Point p = e.getPoint();
        // Places the popup 4 pixels right of and below the click, relative to the component that
        // received the event.
        p.x += 4;
        p.y += 4;
        popup.show((Component) e.getSource(), p.x, p.y);
      }
    }

    @Override
    public void mouseReleased(final MouseEvent e)
    {
      // Popup triggers arrive on press on some platforms and on release on others, so both events
      // run the same check.
      mousePressed(e);
    }
  };
  private JToolBar toolBar;

  public ToolBarManager(final JToolBar toolBar)
  {
    this(toolBar, null);
  }

  public ToolBarManager(final JToolBar toolBar, final Configuration configuration)
  {
    this.toolBar = toolBar;
    if (configuration != null)
    {
      this.configuration = configuration.clone();
    }

    this.toolBar.addMouseListener(this.mouseListener);
  }

  /**
   * Duplicates are found by identity, not equals, and false is returned when this exact Action is
   * already listed. The toolbar is rebuilt now only if it is showing; otherwise the change appears
   * on the next refreshVisuals call.
   */
  public boolean add(final Action action, final boolean required)
  {
    // no two identical objects should be in the list
    for (final ItemInfo item : this.itemInfos)
    {
      if (item.item == action)
        return false;
    }

    final boolean result = this.itemInfos.add(new ItemInfo(action, required));
    if (result && this.toolBar.isShowing())
    {
      refreshVisuals();
    }
    return result;
  }

  /**
   * The array is one item compared by identity, so the same actions in a different array, or an
   * action also added singly, are accepted.
   */
  public boolean add(final Action[] actions, final boolean required)
  {
    // no two identical objects should be in the list
    for (final ItemInfo item : this.itemInfos)
    {
      if (item.item == actions)
        return false;
    }

    final boolean result = this.itemInfos.add(new ItemInfo(actions, required));
    if (result && this.toolBar.isShowing())
    {
      refreshVisuals();
    }
    return result;
  }

  /**
   * Unlike add, duplicates here are checked with equals; a listener already registered yields
   * false.
   */
  public boolean addActionListener(final ActionListener actionListener)
  {
    if (!this.actionListeners.contains(actionListener))
    {
      return this.actionListeners.add(actionListener);
    }
    return false;
  }

  /**
   * The key becomes ACTION_COMMAND_KEY, which getToolBarButton requires and uses as its cache key.
   * A mnemonicKey of 0 leaves no mnemonic set.
   */
  private <T> Action createAction(final String key, final String text, final Icon smallIcon,
      final Icon largeIcon, final String shortDescription, final int mnemonicKey,
      final KeyStroke acceleratorKey, final Function<T, T> function)
  {
    final Action action = new AbstractAction(text, smallIcon)
    {
      private static final long serialVersionUID = 3316250917317695326L;

      {
        putValue(Action.ACTION_COMMAND_KEY, key);
        putValue(Action.LARGE_ICON_KEY, largeIcon);
        putValue(Action.SHORT_DESCRIPTION, shortDescription);
        if (mnemonicKey != 0)
          putValue(Action.MNEMONIC_KEY, mnemonicKey);
        if (acceleratorKey != null)
        {
          putValue(Action.ACCELERATOR_KEY, acceleratorKey);
        }
      }

      @Override
      public void actionPerformed(final ActionEvent e)
      {
        try
        {
          // The event source reaches the function through an unchecked cast to T.
          function.apply((T) e.getSource());
        }
        finally
        {
          // Runs in finally, so listeners are notified even when the function throws; the
          // exception still propagates afterward.
          onActionPerformed(this);
        }
      }
    };

    return action;
  }

  protected JPopupMenu createPopupMenuForToolBar()
  {
    final JPopupMenu popup = new JPopupMenu();

    // The flags are captured when the popup is built, and each toggle sets the inverse of this
    // snapshot, not of the live value.
    final boolean showingLargeIcons = this.configuration.showLargeIcons;
    final boolean showingText = this.configuration.showText;

    final Runnable runRefresh = new Runnable()
    {
      @Override
      public void run()
      {
        refreshVisuals();
      }
    };

    final Function<Object, Object> defToggleIconSize = new FunctionImpl<Object, Object>()
    {
      @Override
      public Void apply(final Object param)
      {
        ToolBarManager.this.configuration.showLargeIcons = !showingLargeIcons;
        // The rebuild is posted to the event queue, so it runs after the current event has been
        // handled.
        SwingUtilities.invokeLater(runRefresh);
        return null;
      }
    };

    final Function<Object, Object> defToggleText = new FunctionImpl<Object, Object>()
    {
      @Override
      public Void apply(final Object param)
      {
        ToolBarManager.this.configuration.showText = !showingText;
        SwingUtilities.invokeLater(runRefresh);
        return null;
      }
    };

    // Each entry's label names the state it switches to; for example, with large icons showing it
    // reads Show small icons.
    popup.add(createAction("toggleButtonSize",
        showingLargeIcons ? MSG_SHOW_SMALL_ICONS : MSG_SHOW_LARGE_ICONS, null, null, null, 0,
        null, defToggleIconSize));
    popup.add(createAction("toggleText", showingText ? MSG_HIDE_TEXT : MSG_SHOW_TEXT, null,
        null, null, 0, null, defToggleText));

    return popup;
  }

  protected JButton createToolBarButton(final Action action)
  {
    final JButton btn = new JButton(action);
    // Centered horizontal position with text at the bottom places the label under the icon. The
    // button is not focusable, so clicking it leaves keyboard focus where it was.
    btn.setHorizontalTextPosition(SwingConstants.CENTER);
    btn.setVerticalTextPosition(SwingConstants.BOTTOM);
    btn.setFocusPainted(false);
    btn.setBorderPainted(false);
    btn.setRolloverEnabled(true);
    btn.setFocusable(false);
    btn.addMouseListener(this.mouseListener);

    return btn;
  }

  public JToolBar getToolBar()
  {
    return this.toolBar;
  }

  protected JButton getToolBarButton(final Action action, final boolean showLargeIcon,
      final boolean showText)
  {
    // get the key
    AssertUtils.assertArgument(action != null, "The action cannot be null");
    // assertArgument fails when the action is null or when its command key is null or empty.
    final String key = (String) action.getValue(Action.ACTION_COMMAND_KEY);
    AssertUtils.assertArgument(!StringUtils.isEmpty(key), "The action does not have a command key");

    // check if this button has already existed
    JButton btn = this.buttonCache.get(key);
    if (btn == null)
    {
      btn = createToolBarButton(action);
      this.buttonCache.put(key, btn);
    }

    // configure it
    btn.setIcon(showLargeIcon ? (Icon) action.getValue(Action.LARGE_ICON_KEY)
        : (Icon) action.getValue(Action.SMALL_ICON));
    // Icon and text are set on every call, including for cached buttons, so a changed
    // Configuration reaches existing buttons. Hidden text is set to an empty string.
    btn.setText(showText ? (String) action.getValue(Action.NAME) : "");

    return btn;
  }

  protected void onActionPerformed(final Action action)
  {
    // The event's source is this manager and its command is the action's key, so listeners can
    // tell which action ran.
    final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_FIRST,
        (String) action.getValue(Action.ACTION_COMMAND_KEY));
    for (final ActionListener actionListener : this.actionListeners)
    {
      actionListener.actionPerformed(e);
    }
  }

  protected void refreshSize()
  {

  }

  /**
   * Rebuilds the toolbar in up to two passes. First every item is added and, if the toolbar is
   * showing, measured; then, if the result is too wide, trailing optional items are hidden and the
   * rest re-added. A group gets a separator whenever something precedes it, and a single action
   * gets one only after a group, so [A, G1, B, C] lays out as A | G1 | B C.
   */
  public void refreshVisuals()
  {
    // add everything to the toolBar
    this.toolBar.removeAll();
    int width = this.toolBar.getPreferredSize().width;
    Object previousItem = null;
    for (final ItemInfo itemInfo : this.itemInfos)
    {
      if (itemInfo.item instanceof Action)
      {
        if (previousItem instanceof Action[])
        {
          this.toolBar.addSeparator();
        }

        final Action action = (Action) itemInfo.item;
        this.toolBar.add(getToolBarButton(action, this.configuration.showLargeIcons,
            this.configuration.showText));
      }
      else if (itemInfo.item instanceof Action[])
      {
        if (previousItem != null)
        {
          this.toolBar.addSeparator();
        }

        for (final Action action : (Action[]) itemInfo.item)
        {
          this.toolBar.add(getToolBarButton(action, this.configuration.showLargeIcons,
              this.configuration.showText));
        }
      }

      // Each item's width is the growth in preferred width, including any separator added before
      // it. Marking every item visible here brings back items hidden by an earlier trim before
      // fitting is redone.
      if (this.toolBar.isShowing())
      {
        // calculate the width of the current item
        final int newWidth = this.toolBar.getPreferredSize().width;
        itemInfo.width = newWidth - width;
        itemInfo.visible = true;
        width = newWidth;
      }

      previousItem = itemInfo.item;
    }

    // if the toolBar is visible, perform some processing:
    if (!this.toolBar.isShowing())
      return;

    // but first, make sure there is enough space to show everything
    int currentWidth = this.toolBar.getPreferredSize().width;
    final int desiredWidth = this.toolBar.getSize().width;
    boolean updated = false;
    // Walks from the last item back while the preferred width exceeds the actual width, skipping
    // required items. Example: preferred 500, actual 400, last item optional and 120 wide; it is
    // hidden, 380 fits, and the loop stops.
    for (int i = this.itemInfos.size() - 1; (i >= 0) && (currentWidth > desiredWidth); i--)
    {
      final ItemInfo itemInfo = this.itemInfos.get(i);
      if (!itemInfo.required && itemInfo.visible)
      {
        itemInfo.visible = false;
        currentWidth -= itemInfo.width;
        updated = true;
      }
    }
    if (updated)
    {
      // re-add everything to the toolbar:
      this.toolBar.removeAll();
      // Widths are re-measured against the reduced layout, since separators can drop out along
      // with hidden items.
      width = this.toolBar.getPreferredSize().width;
      previousItem = null;
      for (final ItemInfo itemInfo : this.itemInfos)
      {
        if (!itemInfo.visible)
          continue;

        if (itemInfo.item instanceof Action)
        {
          if (previousItem instanceof Action[])
          {
            this.toolBar.addSeparator();
          }

          final Action action = (Action) itemInfo.item;
          this.toolBar.add(getToolBarButton(action, this.configuration.showLargeIcons,
              this.configuration.showText));
        }
        else if (itemInfo.item instanceof Action[])
        {
          if (previousItem != null)
          {
            this.toolBar.addSeparator();
          }

          for (final Action action : (Action[]) itemInfo.item)
          {
            this.toolBar.add(getToolBarButton(action, this.configuration.showLargeIcons,
                this.configuration.showText));
          }
        }

        // calculate the width of the current item
        final int newWidth = this.toolBar.getPreferredSize().width;
        itemInfo.width = newWidth - width;
        itemInfo.visible = true;
        width = newWidth;

        if (itemInfo.visible)
          previousItem = itemInfo.item;
      }
    }

    // revalidate/repaint
    this.toolBar.invalidate();
    this.toolBar.revalidate();
    this.toolBar.repaint();
  }

  /**
   * This method should be called whenever the user wants to remove a particular action or action
   * group from the toolBar.
   */
  public boolean remove(final Object item)
  {
    // Matches by identity; to remove a group, pass the same array instance that was added.
    ItemInfo found = null;
    for (final ItemInfo itemInfo : this.itemInfos)
    {
      if (itemInfo.item == item)
      {
        found = itemInfo;
        break;
      }
    }
    if (found != null)
    {
      final boolean result = this.itemInfos.remove(found);
      if (result && this.toolBar.isShowing())
      {
        refreshVisuals();
      }
      return result;
    }
    return false;
  }

  public boolean removeActionListener(final ActionListener actionListener)
  {
    return this.actionListeners.remove(actionListener);
  }

  /**
   * Per-item layout state: item is an Action or an Action[], width is its preferred-width
   * contribution from the last measurement, and visible turns false when trimming hides the item.
   */
  private class ItemInfo
  {
    Object item;
    boolean required;
    boolean visible;
    int width = 0;

    public ItemInfo(final Object item, final boolean required)
    {
      this.item = item;
      this.required = required;
    }
  }

}
