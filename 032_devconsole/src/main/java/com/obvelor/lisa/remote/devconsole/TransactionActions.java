/*
 * Builds a popup menu that edits a shared Integer-to-Integer options map in place, and the caller
 * reads the changes back from that map. Keys -10 and -11 hold the display-name and
 * implementation-call flags as 0 or 2. Each category id from TransactionResources holds a slider
 * level from 0 to 2, labelled Hide, Collapse and View. The map must already contain every one of
 * these keys, since a missing key unboxes null and throws NullPointerException.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Builds the popup menu that configures how the
 * pathfinder transaction view is displayed
 */
public class TransactionActions
{
    /**
     * Generates a popup menu to configure how the pathfinder transaction view
     * is displayed
     */
    public static JPopupMenu buildViewsMenu(final Map<Integer, Integer> options)
    {
        JPanel morePanel = new JPanel(new GridLayout(2, 1, 5, 5));
        morePanel.setBackground(Color.white);
        final JCheckBox viewDisplay = new JCheckBox("Show Display Names");
        viewDisplay.setHorizontalAlignment(JCheckBox.LEFT);
        // Any positive stored value counts as checked; toggling the box writes 2 when checked and
        // 0 when unchecked.
        viewDisplay.setSelected(options.get(-10) > 0);
        viewDisplay.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                options.put(-10, viewDisplay.isSelected() ? 2 : 0);
            }
        });
        final JCheckBox viewPrivate = new JCheckBox("Show Implementation Calls");
        viewPrivate.setHorizontalAlignment(JCheckBox.LEFT);
        viewPrivate.setSelected(options.get(-11) > 0);
        viewPrivate.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                options.put(-11, viewPrivate.isSelected() ? 2 : 0);
            }
        });
        morePanel.add(viewDisplay);
        morePanel.add(viewPrivate);
        
        JPanel weightsPane = setupWeights(options);
        JPopupMenu viewMenu = new JPopupMenu();
        viewMenu.add(morePanel);
        viewMenu.add(new JSeparator());
        viewMenu.add(weightsPane);

        return viewMenu;
    }

    /**
     * Generates the category configuration for the transaction view
     */
    private static JPanel setupWeights(final Map<Integer, Integer> options)
    {
        JPanel weightsPanel = new JPanel(new BorderLayout());
        weightsPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
        Font defaultFont = weightsPanel.getFont();
        Font smallFont = new Font(defaultFont.getName(), defaultFont.getStyle(), 10);
        Font legendFont = new Font(defaultFont.getName(), Font.BOLD, 10);
        
        weightsPanel.removeAll();
        // The size is fixed at 220 by 600 pixels regardless of how many categories exist.
        weightsPanel.setPreferredSize(new Dimension(220, 600));
        // GridLayout with 0 rows stacks components in one column; names go on the left and sliders
        // on the right, so rows pair up by insertion order.
        final JPanel left = new JPanel(new GridLayout(0, 1, 5, 0));
        final JPanel right = new JPanel(new GridLayout(0, 1, 5, 0));
        weightsPanel.add(left, BorderLayout.WEST);
        weightsPanel.add(right, BorderLayout.CENTER);
        int cnt = 0;
        final JLabel legend = new JLabel("Hide     Collapse    View");
        legend.setFont(legendFont);
        // The blank label pairs with the legend so the category names line up with their sliders.
        left.add(new JLabel());
        right.add(legend);
        Color defaultColor = new Color(234, 237, 243);
        for (final int category : TransactionResources.getCategories())
        {
            cnt++;
            JLabel lbl = new JLabel(TransactionResources.getCategoryName(category));
            Icon icon = TransactionResources.getCategoryIcon(category);
            lbl.setIcon(icon);
            lbl.setFont(smallFont);
            // Rows alternate shading: odd rows (cnt 1, 3, …) are pale blue-grey and even rows are
            // white, for both the label and its slider.
            lbl.setBackground(cnt % 2 == 1 ? defaultColor : Color.white);
            lbl.setOpaque(true);
            left.add(lbl);
            // Horizontal slider, range 0 to 2, starting at 0; its value is then replaced with the
            // stored level.
            JSlider slider = new JSlider(0, 0, 2, 0);
            slider.setBackground(cnt % 2 == 1 ? defaultColor : Color.white);
            slider.setSnapToTicks(true);
            slider.setOpaque(true);
            right.add(slider);
            // The value is set before the listener is attached, so this initial value is not
            // written back to the map.
            slider.setValue(options.get(category));
            final JSlider fslider = slider; 
            slider.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    // Only the settled value is stored, not every intermediate position while the
                    // user drags.
                    if (!fslider.getValueIsAdjusting())
                        options.put(category, fslider.getValue());
                }
            });
        }
        return weightsPanel;
    }
}
