/*
 * Turns one typed class name into a single class directive, or into nothing when the field holds
 * only blanks.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows the user to type in the class name.
 */
public class DirectlyEnterClassNamePanel extends JPanel implements VirtualizationDirectiveProvider {

    private JTextField className;

    public DirectlyEnterClassNamePanel() {
        super(new ExpressionLayout());

        className = new JTextField();
        add(className, "name = 'className'; x=0; y=0; place: w = parent.w");
    }

    @Override
    public Collection<? extends VirtualizationDirective> getVirtualizationDirectives() {
        // safeString guards the text before trim, so surrounding spaces never reach the directive
        // name.
        String clazz = StrUtil.safeString(className.getText()).trim();
        if (StrUtil.isEmpty(clazz))
            return Collections.emptyList();

        // Clearing the field after reading it means a second call yields an empty list, so
        // pressing include twice does not add the same name again.
        className.setText("");
        return Arrays.asList(new ClassDirective(clazz));
    }

}
