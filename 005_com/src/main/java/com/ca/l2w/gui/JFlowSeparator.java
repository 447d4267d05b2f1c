package com.ca.l2w.gui;

import com.ca.l2w.LAFUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JSeparator;

/**
 * This is a vertical separator line with height equal to
 * .75 times the height of the supplied sibling component's preferred height.
 * It should be used in a FlowLayout container. The size behavior of a FlowLayout
 * allows this.  In this case the supplied sibling component is the one that comes
 * before this separator in the FLowLayout.
 */
@SuppressWarnings("unused")
public class JFlowSeparator extends JSeparator {

    //  a sibling Component whose dimension will be used to compute the
    //  size of this separator
    private final Component comp;


    public JFlowSeparator(Component comp) {
        super(VERTICAL);
        this.comp = comp;
        setForeground(LAFUtil.isDarkTheme() ? LAFUtil.getLightSeparatorColor().darker() : LAFUtil.getLightSeparatorColor().brighter());
    }


    /**
     * The preferred size is computed from the width of the super class separator and
     * 75% of the height of the sibling component.
     *
     * @return Dimension Returns the preferred dimension.
     * @see Component#getPreferredSize
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension s = super.getPreferredSize();

        // 75% of the sibling's preferred height; for example, a 32px sibling gives 24px. comp must
        // not be null.
        return new Dimension(s.width, StrictMath.round(.75f * comp.getPreferredSize().height));
    }
}
