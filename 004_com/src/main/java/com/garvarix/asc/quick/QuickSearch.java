package com.garvarix.asc.quick;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/**
 * Type-ahead search in a component: while the component has the focus, typing (or the search key
 * stroke) opens a small search field over its top left corner; each key typed goes into the field
 * and the first item starting with its text is selected. Up and Down go to the previous or next
 * match, Ctrl+A selects all matches, Backspace removes the last letter, Escape, Enter or leaving
 * the component closes the field.
 */
public abstract class QuickSearch
{
    /** the component searched */
    protected final JComponent component;

    /** the text searched for */
    protected final JTextField input = new JTextField(15);

    private boolean enabled = true;
    private boolean prefereSelection = true;
    private boolean maskSearch = false;
    private boolean strict = false;
    private KeyStroke keyStroke;
    private Popup popup;

    QuickSearch(JComponent component)
    {
        this.component = component;
        input.setFocusable(false);
        component.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                QuickSearch.this.keyPressed(e);
            }

            public void keyTyped(KeyEvent e)
            {
                QuickSearch.this.keyTyped(e);
            }
        });
        component.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                hidePopup();
            }
        });
    }

    /**
     * The item at or after (before, when not forward) startIndex whose text starts with the
     * prefix, null if none.
     */
    abstract Object findMatch(String prefix, int startIndex, boolean forward);

    /** Searches again after a key changed the text or asked for another match. */
    abstract void handleKey(KeyEvent e);

    /**
     * Whether the text starts with the prefix, ignoring case; with mask search on, '*' in the
     * prefix stands for any text and '?' for any one character.
     */
    boolean startsWithIgnoreCase(String string, String prefix)
    {
        if (string == null || prefix == null)
        {
            return false;
        }
        if (!maskSearch || (prefix.indexOf('*') < 0 && prefix.indexOf('?') < 0))
        {
            return string.regionMatches(true, 0, prefix, 0, prefix.length());
        }
        StringBuilder re = new StringBuilder();
        for (char c : prefix.toCharArray())
        {
            if (c == '*')
            {
                re.append(".*");
            }
            else if (c == '?')
            {
                re.append('.');
            }
            else
            {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(string).lookingAt();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        if (!enabled)
        {
            hidePopup();
        }
    }

    /** whether the selected item is tried first */
    boolean isPrefereSelection()
    {
        return prefereSelection;
    }

    void setPrefereSelection(boolean prefereSelection)
    {
        this.prefereSelection = prefereSelection;
    }

    /** the key stroke that opens the search field (null: none) */
    public void setKeyStroke(KeyStroke keyStroke)
    {
        this.keyStroke = keyStroke;
    }

    /** whether '*' and '?' in the search text are wildcards */
    public void setMaskSearch(boolean maskSearch)
    {
        this.maskSearch = maskSearch;
    }

    /** whether only the key stroke opens the search field (otherwise typing does too) */
    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }

    /** whether the search field is open */
    public boolean isShowing()
    {
        return popup != null;
    }

    private void showPopup()
    {
        if (popup != null || !component.isShowing())
        {
            return;
        }
        input.setText("");
        Rectangle visible = component.getVisibleRect();
        Point p = new Point(visible.x, visible.y);
        javax.swing.SwingUtilities.convertPointToScreen(p, component);
        popup = PopupFactory.getSharedInstance().getPopup(component, input, p.x, p.y);
        popup.show();
    }

    private void hidePopup()
    {
        if (popup != null)
        {
            popup.hide();
            popup = null;
        }
        input.setText("");
    }

    private boolean isKeyStroke(KeyEvent e)
    {
        return keyStroke != null && keyStroke.equals(KeyStroke.getKeyStrokeForEvent(e));
    }

    private void keyPressed(KeyEvent e)
    {
        if (!enabled)
        {
            return;
        }
        if (isKeyStroke(e))
        {
            showPopup();
            e.consume();
            return;
        }
        if (!isShowing())
        {
            return;
        }
        switch (e.getKeyCode())
        {
        case KeyEvent.VK_ESCAPE:
        case KeyEvent.VK_ENTER:
            hidePopup();
            e.consume();
            break;
        case KeyEvent.VK_BACK_SPACE:
            String text = input.getText();
            if (text.length() > 0)
            {
                input.setText(text.substring(0, text.length() - 1));
            }
            handleKey(e);
            e.consume();
            break;
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
            handleKey(e);
            e.consume();
            break;
        case KeyEvent.VK_A:
            if (e.isControlDown())
            {
                handleKey(e);
                e.consume();
            }
            break;
        default:
            break;
        }
    }

    private void keyTyped(KeyEvent e)
    {
        if (!enabled || e.isConsumed())
        {
            return;
        }
        char c = e.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || e.isControlDown() || e.isMetaDown() || e.isAltDown())
        {
            return;
        }
        if (!isShowing())
        {
            if (strict)
            {
                return;
            }
            showPopup();
            if (!isShowing())
            {
                return;
            }
        }
        input.setText(input.getText() + c);
        handleKey(e);
        e.consume();
    }
}
