package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * 	That XmlDiffOptionsChangeCommand class que informações sobre mudanças no XmlDiffOptions. 
 *	As modificações são guardadas para fora e podem ser revertidas através desta classe, juntamente com o undo.
 */
public class XmlDiffOptionsChangeCommand extends AbstractUndoableEdit {

	/**
	 * Each instance records one property change, and undo or redo write that change back onto the
	 * options object through its bean setter.
	 */
	private static final long serialVersionUID = 1L;

	private XMLDiffOptions xmlDiffOptions;
	private Object newValue;
	private Object oldValue;
	private String propertyName;

	public XmlDiffOptionsChangeCommand(final XMLDiffOptions xmlDiffOptions, String propertyName, Object oldValue,
			Object newValue) {
		this.xmlDiffOptions = xmlDiffOptions;
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/**
	 * No-op.
	 */
	public void execute() {
	}

	/**
	 * Undo the command.
	 * 
	 * @throws CannotUndoException
	 *             if the property cannot be set
	 */
	@Override
	public void undo() throws CannotUndoException {
		setPropertyOnObject(oldValue);
	}

	/**
	 * Redo the command.
	 * 
	 * @throws CannotUndoException
	 *             if the property cannot be set
	 */
	@Override
	public void redo() throws CannotRedoException {
		setPropertyOnObject(newValue);
	}

	/**
	 * Redo is always allowed.
	 */
	@Override
	public boolean canRedo() {
		// This always returns true, so undo and redo can each be called any number of times, in
		// any order, and each call simply writes the stored value again.
		return true;
	}

	/**
	 * Undo is always allowed.
	 */
	@Override
	public boolean canUndo() {
		return true;
	}

	/**
	 * Set the given value on the matching property of the options object.
	 * 
	 */
	private void setPropertyOnObject(Object value) {
		// Use BeanInfo instead of Class since we want to work with
		// getXXX and isXXX, as well as setXXX
		BeanInfo beanInfo;
		try {
			beanInfo = Introspector.getBeanInfo(xmlDiffOptions.getClass());
			PropertyDescriptor[] pd = beanInfo.getPropertyDescriptors();
			for (int i = 0; i < pd.length; i++) {
				// Names match ignoring case, and the first match wins. If no property matches,
				// nothing is written and no exception is thrown.
				if (pd[i].getName().equalsIgnoreCase(propertyName)) {
					Method writeMethod = pd[i].getWriteMethod();
					if (writeMethod == null) {
						// A read-only property fails with CannotUndoException, even when reached
						// from redo.
						throw new CannotUndoException();
					}

					Object args[] = { value };
					try {
						writeMethod.invoke(xmlDiffOptions, args);
					} catch (Exception e) {
						e.printStackTrace();
						// Any setter failure, such as a type mismatch, is reported as
						// CannotUndoException, including during redo.
						throw new CannotUndoException();
					}
					// Property names are unique, so stop right here.
					break;
				}
			}
		} catch (IntrospectionException e) {
			// An introspection failure is only printed, so the undo or redo returns without
			// changing anything.
			e.printStackTrace();
		}
	}
}
