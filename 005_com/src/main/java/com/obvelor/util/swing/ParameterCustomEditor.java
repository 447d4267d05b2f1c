package com.obvelor.util.swing;

import com.obvelor.util.Parameter;

import java.awt.Component;

/**
 * Editor for a single parameter, laid out as a left, center and right
 * component.
 */
public interface ParameterCustomEditor {

	/**
	 * You should prep your GUI (like setting up components) here.
	 * 
	 * @param p
	 *            set which parameter
	 */
	public void setParameter(Parameter p);

	/**
	 * The leftmost component. Very common for a JLabel. In many cases this
	 * could be null
	 * 
	 * @return what goes on the left
	 */
	public Component getLeftComponent(Style style);

	/**
	 * The right most component. Often a button. Often null.
	 * 
	 * @return what goes on the right
	 */
	public Component getRightComponent(Style style);

	/**
	 * The middle Component.
	 * 
	 * @return what goes in the center of the window
	 */
	public Component getCenterComponent(Style style);

	/**
	 * Puts up the data. This can be called several times
	 */
	public void display();

	/**
	 * Validate and return a String of error msg (force fixing) or null if its
	 * okay
	 * 
	 * @return String if message, null if valid
	 */
	public String validate();

	/**
	 * Will save. Someone will typically call validate at the right time to make
	 * sure this is okay to run.
	 */
	public void save();
}
