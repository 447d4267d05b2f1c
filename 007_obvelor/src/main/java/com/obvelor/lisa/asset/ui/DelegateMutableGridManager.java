package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.annotation.Nullable;
import javax.swing.JPanel;

/**
 * A grid manager that hands everything to other managers; subclasses change single decisions,
 * e.g. the display mode or the grid of one parameter, and call super for the rest.
 */
public class DelegateMutableGridManager extends AbstractMutableGridManager {

	private final MutableGridManager gridDelegate;

	private final MutableGrid<Component> grid;

	/**
	 * @param delegate the manager giving the rules and the grids.
	 */
	public DelegateMutableGridManager(MutableGridManager delegate) {
		this(delegate, delegate, null);
	}

	/**
	 * @param ruleDelegate the manager whose rules are asked first.
	 * @param gridDelegate the manager giving the panel and the grids.
	 * @param grid the default grid to use instead of the grid delegate's, or null.
	 */
	public DelegateMutableGridManager(MutableGridManager ruleDelegate, MutableGridManager gridDelegate,
			@Nullable MutableGrid<Component> grid) {
		super(ruleDelegate);
		this.gridDelegate = gridDelegate;
		this.grid = grid;
	}

	public JPanel getPanel() {
		return gridDelegate.getPanel();
	}

	public MutableGrid<Component> getGrid() {
		return grid != null ? grid : gridDelegate.getGrid();
	}

	public MutableGrid<Component> getGrid(@Nullable SpecParameter<?, ?> parameter) {
		MutableGrid<Component> result = gridDelegate.getGrid(parameter);
		return result != null ? result : getGrid();
	}

	public void clear() {
		gridDelegate.clear();
	}

	public void setEnabled(boolean enabled) {
		gridDelegate.setEnabled(enabled);
	}
}
