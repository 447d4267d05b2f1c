/*
 * Base panel whose subclasses build a FilterController from their inputs.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.editor.FilterController;

import javax.swing.JPanel;

abstract public class GenRandomInfoPanel extends JPanel 
{
abstract public FilterController makeFilterInfo();
}
