/*
 * Accepts a JPopupMenu whose invoker component agrees with a recorded invoker id; any other
 * object, including null, is rejected. The invoker is matched by exact class name and, when it is
 * a button, also by its text.
 */
package com.obvelor.lisa.swing.common.finder;

import com.obvelor.lisa.swing.common.id.AbstractButtonId;
import com.obvelor.lisa.swing.common.id.ComponentId;

import java.awt.Component;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;

public class JPopupMenuMatcher implements Matcher
{
    /**
     * May be null, meaning a popup with no invoker is expected.
     */
    private ComponentId invokerComponentId;
    public JPopupMenuMatcher(ComponentId invokerComponentId)
    {
        this.invokerComponentId = invokerComponentId;
    }

    public boolean matches(Object object)
    {
        if (object == null)
            return false;
        if (object instanceof JPopupMenu)
        {
            JPopupMenu popupMenu = (JPopupMenu)object;
            Component invoker = popupMenu.getInvoker();
            // A missing invoker matches only a missing invoker id, and either one alone fails.
            if ((invoker == null) && (invokerComponentId == null))
                return true;
            if (invoker == null)
                return false;
            else if (invokerComponentId == null)
                return false;
            else if (invokerComponentId.getClassName().equals(invoker.getClass().getName()) == false)
                return false;
            else if (invoker instanceof AbstractButton)
            {
                // A button invoker is accepted only when the recorded id is also a button id,
                // whose text is then compared.
                if (invokerComponentId instanceof AbstractButtonId)
                {
                    AbstractButton abstractButton = (AbstractButton)invoker;
                    AbstractButtonId abstractButtonId = (AbstractButtonId)invokerComponentId;
                    // A button with null text matches only an id recorded with null text.
                    return Objects.equals(abstractButton.getText(), abstractButtonId.getText());
                }
                else
                {
                    return false;
                }
            }
            // Non-button invokers match on class name alone.
            return true;
        }
        return false;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("JPopupMenuMatcher[");
        buf.append("invokerComponentId=").append(invokerComponentId);
        buf.append("]");
        return buf.toString();
    }
}
