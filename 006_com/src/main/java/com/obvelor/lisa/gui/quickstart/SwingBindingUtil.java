/*
 * Binds Swing inputs one way to JavaBean properties: each method adds a listener that, on every
 * change, reads the component and writes the value to the named property of the model through
 * BeanUtils.setProperty. Nothing copies the model back into the component, and each call adds
 * another listener.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.util.StrUtil;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.apache.commons.beanutils.BeanUtils;

public class SwingBindingUtil {

    /**
     * Every document change writes an Integer; defaultValue is passed to StrUtil.safeIntValue as
     * its fallback.
     */
    public static void bindInt(final JTextField field, final Object model, final String fieldName, final int defaultValue) {
        field.getDocument().addDocumentListener(new AbstractTextChangeListener() {
            
            @Override
            protected void onTextChanged(DocumentEvent e) {
                Integer value = StrUtil.safeIntValue(StrUtil.safeString(field.getText()), defaultValue);
                setProperty(model, fieldName, value);
            }
            
        });
    }
    
    public static void bindBoolean(final JCheckBox field, final Object model, final String fieldName) {
        field.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                // Runs on each ChangeEvent of the box, and Swing fires these for more than
                // selection changes, so the setter can receive the same value several times.
                Boolean value = field.isSelected();
                setProperty(model, fieldName, value);
            }
        });
    }
    
    public static void bindText(final JTextField field, final Object model, final String fieldName) {
        field.getDocument().addDocumentListener(new AbstractTextChangeListener() {
            
            @Override
            protected void onTextChanged(DocumentEvent e) {
                String value = StrUtil.safeString(field.getText());
                setProperty(model, fieldName, value);
            }
        });
    }
    
    public static void bindFileName(final ProjectFileField field, final Object model, final String fieldName) {
        field.getNameField().getDocument().addDocumentListener(new AbstractTextChangeListener() {
            
            @Override
            protected void onTextChanged(DocumentEvent e) {
                // Listens to the name field but stores the absolute path of the resolved file, so
                // the model holds a full path rather than the typed name.
                String value = StrUtil.safeString(field.getSpecifiedFile().getAbsolutePath());
                setProperty(model, fieldName, value);
            }
        });
    }
    
    /**
     * Turns the checked exceptions from BeanUtils into unchecked ones, which then leave the
     * listener that triggered the write.
     */
    private static void setProperty(Object model, String fieldName, Object value) {
        try {
            BeanUtils.setProperty(model, fieldName, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("the field has restricted modification access", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("the field setter threw the exception", e);
        }
    }
}
