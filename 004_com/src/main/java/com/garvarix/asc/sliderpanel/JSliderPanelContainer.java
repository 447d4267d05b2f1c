package com.garvarix.asc.sliderpanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds a base component in its centre and one slider panel on each side. A docked slider takes
 * its side of the layout; an undocked one slides over the base component.
 */
public class JSliderPanelContainer extends JPanel
{
    private final JSliderPanel leftSlider;
    private final JSliderPanel rightSlider;
    private final JSliderPanel topSlider;
    private final JSliderPanel bottomSlider;
    private Component baseComponent;

    public JSliderPanelContainer()
    {
        super(new BorderLayout());
        leftSlider = new JSliderPanel(JSliderPanel.LEFT_PANEL, this);
        rightSlider = new JSliderPanel(JSliderPanel.RIGHT_PANEL, this);
        topSlider = new JSliderPanel(JSliderPanel.TOP_PANEL, this);
        bottomSlider = new JSliderPanel(JSliderPanel.BOTTOM_PANEL, this);
    }

    public void addBaseComponent(JComponent component)
    {
        if (baseComponent != null)
        {
            remove(baseComponent);
        }
        baseComponent = component;
        if (component != null)
        {
            add(component, BorderLayout.CENTER);
        }
        revalidate();
    }

    public JSliderPanel getLeftSlider()
    {
        return leftSlider;
    }

    public JSliderPanel getRightSlider()
    {
        return rightSlider;
    }

    public JSliderPanel getTopSlider()
    {
        return topSlider;
    }

    public JSliderPanel getBottomSlider()
    {
        return bottomSlider;
    }

    void addSliderPanel(JSliderPanel sliderPanel)
    {
        switch (sliderPanel.getSliderOrientation())
        {
            case JSliderPanel.LEFT_PANEL:
                add(sliderPanel, BorderLayout.WEST);
                break;
            case JSliderPanel.RIGHT_PANEL:
                add(sliderPanel, BorderLayout.EAST);
                break;
            case JSliderPanel.TOP_PANEL:
                add(sliderPanel, BorderLayout.NORTH);
                break;
            default:
                add(sliderPanel, BorderLayout.SOUTH);
        }
        revalidate();
        repaint();
    }

    void removeSliderPanel(JSliderPanel sliderPanel)
    {
        remove(sliderPanel);
        revalidate();
        repaint();
    }

    public void showPanelBottom(JComponent content, int showMode)
    {
        showPanel(bottomSlider, content, showMode);
    }

    public void hidePanelBottom(int hideMode)
    {
        hidePanel(bottomSlider, hideMode);
    }

    private static void showPanel(JSliderPanel slider, JComponent content, int showMode)
    {
        try
        {
            slider.addSliderContent(content);
            slider.showSliderPanel(showMode);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void hidePanel(JSliderPanel slider, int hideMode)
    {
        try
        {
            slider.hideSliderPanel(hideMode);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
