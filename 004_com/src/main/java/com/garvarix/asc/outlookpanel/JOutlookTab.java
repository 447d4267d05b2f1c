package com.garvarix.asc.outlookpanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A tab of a {@link JOutlookPanel}: a header and a body holding a column of buttons, which scrolls
 * with up and down buttons when it is taller than the body.
 */
public class JOutlookTab
{
    private static final int UP = -2;
    private static final int DOWN = -3;

    private final Vector buttons = new Vector();
    private final TabHeader header;
    private final TabBody body = new TabBody();
    private final CellRendererPane rendererPane = new CellRendererPane();
    private JOutlookPanel outlookPanel;
    private boolean selected;

    public JOutlookTab(String title, Icon icon)
    {
        header = new TabHeader(title, icon);
    }

    public JOutlookTab(String title)
    {
        this(title, null);
    }

    public String getTitle()
    {
        return header.getText();
    }

    public void setTitle(String title)
    {
        header.setText(title);
    }

    public Icon getIcon()
    {
        return header.getIcon();
    }

    public void setIcon(Icon icon)
    {
        header.setIcon(icon);
    }

    /** adds a button; clicking its place in the body clicks the button */
    public void addButton(AbstractButton button)
    {
        buttons.add(button);
        body.repaint();
    }

    public void removeButton(AbstractButton button)
    {
        buttons.remove(button);
        body.first = Math.max(0, Math.min(body.first, buttons.size() - 1));
        body.repaint();
    }

    public int getButtonCount()
    {
        return buttons.size();
    }

    public AbstractButton getButton(int index)
    {
        return (AbstractButton) buttons.get(index);
    }

    public JOutlookPanel getOutlookPanel()
    {
        return outlookPanel;
    }

    void setOutlookPanel(JOutlookPanel outlookPanel)
    {
        this.outlookPanel = outlookPanel;
    }

    public boolean isSelected()
    {
        return selected;
    }

    void setSelected(boolean selected)
    {
        this.selected = selected;
        header.repaint();
    }

    Component getHeaderComponent()
    {
        return header;
    }

    Component getBodyComponent()
    {
        return body;
    }

    void addTabMouseListener(MouseListener l)
    {
        header.addMouseListener(l);
    }

    void removeTabMouseListener(MouseListener l)
    {
        header.removeMouseListener(l);
    }

    void updateTabUI()
    {
        SwingUtilities.updateComponentTreeUI(header);
        SwingUtilities.updateComponentTreeUI(body);
        body.upArrow.updateUI();
        body.downArrow.updateUI();
    }

    private class TabHeader extends JButton
    {
        private boolean hovered;
        private boolean pressed;

        TabHeader(String title, Icon icon)
        {
            super(title, icon);
            setFocusPainted(false);
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e)
                {
                    pressed = true;
                    repaint();
                }

                public void mouseReleased(MouseEvent e)
                {
                    pressed = false;
                    repaint();
                }

                public void mouseEntered(MouseEvent e)
                {
                    hovered = true;
                    repaint();
                }

                public void mouseExited(MouseEvent e)
                {
                    hovered = false;
                    repaint();
                }
            });
        }

        public void paint(Graphics g)
        {
            if (outlookPanel != null)
            {
                setFont(outlookPanel.getOutlookTabHeaderFont());
            }
            OutlookTabHeaderRenderer renderer = outlookPanel == null ? null : outlookPanel.getOutlookTabHeaderRenderer();
            if (renderer == null)
            {
                super.paint(g);
            }
            else
            {
                Component c = renderer.getOutlookTabHeaderRendererComponent(JOutlookTab.this, hovered, pressed);
                rendererPane.paintComponent(g, c, this, 0, 0, getWidth(), getHeight(), true);
            }
        }
    }

    private class TabBody extends JComponent
    {
        private final BasicArrowButton upArrow = new BasicArrowButton(SwingConstants.NORTH);
        private final BasicArrowButton downArrow = new BasicArrowButton(SwingConstants.SOUTH);
        private int first;
        private int hover = -1;
        private int press = -1;

        TabBody()
        {
            setOpaque(true);
            MouseAdapter mouse = new MouseAdapter() {
                public void mouseMoved(MouseEvent e)
                {
                    setHover(indexAt(e.getX(), e.getY()));
                }

                public void mouseDragged(MouseEvent e)
                {
                    setHover(indexAt(e.getX(), e.getY()));
                }

                public void mouseExited(MouseEvent e)
                {
                    setHover(-1);
                }

                public void mousePressed(MouseEvent e)
                {
                    press = indexAt(e.getX(), e.getY());
                    repaint();
                }

                public void mouseReleased(MouseEvent e)
                {
                    int index = indexAt(e.getX(), e.getY());
                    int pressed = press;
                    press = -1;
                    repaint();
                    if (index != pressed || index == -1)
                    {
                        return;
                    }
                    if (index == UP)
                    {
                        first--;
                    }
                    else if (index == DOWN)
                    {
                        first++;
                    }
                    else if (getButton(index).isEnabled())
                    {
                        getButton(index).doClick(0);
                    }
                    repaint();
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
        }

        private void setHover(int index)
        {
            if (hover != index)
            {
                hover = index;
                repaint();
            }
        }

        private Component buttonComponent(int index)
        {
            OutlookButtonRenderer renderer = outlookPanel == null ? null : outlookPanel.getOutlookButtonRenderer();
            AbstractButton button = getButton(index);
            return renderer == null ? button : renderer.getOutlookButtonRendererComponent(JOutlookTab.this, button, hover == index, press == index);
        }

        /** the places of the buttons shown, from the first one scrolled to; null entries are hidden */
        private Rectangle[] layoutButtons()
        {
            int gap = JOutlookPanel.defaultGap;
            Rectangle[] bounds = new Rectangle[buttons.size()];
            int y = gap;
            for (int i = first; i < buttons.size() && y < getHeight(); i++)
            {
                Dimension size = buttonComponent(i).getPreferredSize();
                int w = Math.min(size.width, getWidth() - 2 * gap);
                bounds[i] = new Rectangle((getWidth() - w) / 2, y, w, size.height);
                y += size.height + gap;
            }
            return bounds;
        }

        private Rectangle upBounds()
        {
            return new Rectangle(getWidth() - JOutlookPanel.scrollButtonWidth - 2, 2, JOutlookPanel.scrollButtonWidth, JOutlookPanel.scrollButtonHeight);
        }

        private Rectangle downBounds()
        {
            return new Rectangle(getWidth() - JOutlookPanel.scrollButtonWidth - 2, getHeight() - JOutlookPanel.scrollButtonHeight - 2, JOutlookPanel.scrollButtonWidth, JOutlookPanel.scrollButtonHeight);
        }

        private boolean canScrollDown(Rectangle[] bounds)
        {
            if (buttons.isEmpty())
            {
                return false;
            }
            Rectangle last = bounds[buttons.size() - 1];
            return last == null || last.y + last.height > getHeight();
        }

        private int indexAt(int x, int y)
        {
            Rectangle[] bounds = layoutButtons();
            if (first > 0 && upBounds().contains(x, y))
            {
                return UP;
            }
            if (canScrollDown(bounds) && downBounds().contains(x, y))
            {
                return DOWN;
            }
            for (int i = first; i < bounds.length; i++)
            {
                if (bounds[i] != null && bounds[i].contains(x, y))
                {
                    return i;
                }
            }
            return -1;
        }

        protected void paintComponent(Graphics g)
        {
            OutlookTabBodyRenderer bodyRenderer = outlookPanel == null ? null : outlookPanel.getOutlookTabBodyRenderer();
            if (bodyRenderer != null)
            {
                rendererPane.paintComponent(g, bodyRenderer.getOutlookTabBodyRendererComponent(JOutlookTab.this), this, 0, 0, getWidth(), getHeight(), true);
            }
            else
            {
                g.setColor(UIManager.getColor("controlShadow") != null ? UIManager.getColor("controlShadow") : getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            Rectangle[] bounds = layoutButtons();
            for (int i = first; i < bounds.length; i++)
            {
                if (bounds[i] != null)
                {
                    rendererPane.paintComponent(g, buttonComponent(i), this, bounds[i].x, bounds[i].y, bounds[i].width, bounds[i].height, true);
                }
            }
            if (first > 0)
            {
                paintScrollButton(g, outlookPanel == null ? null : outlookPanel.getOutlookScrollButtonUpRenderer(), upArrow, UP, upBounds());
            }
            if (canScrollDown(bounds))
            {
                paintScrollButton(g, outlookPanel == null ? null : outlookPanel.getOutlookScrollButtonDownRenderer(), downArrow, DOWN, downBounds());
            }
        }

        private void paintScrollButton(Graphics g, OutlookScrollButtonRenderer renderer, Component arrow, int index, Rectangle r)
        {
            Component c = renderer == null ? arrow : renderer.getOutlookScrollButtonRendererComponent(JOutlookTab.this, hover == index, press == index);
            rendererPane.paintComponent(g, c, this, r.x, r.y, r.width, r.height, true);
        }
    }
}
