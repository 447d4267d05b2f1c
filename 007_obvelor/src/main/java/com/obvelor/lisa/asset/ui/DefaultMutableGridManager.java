/*
 * Grid manager backed by a single MutableGridPanel, with five named column indexes and fill
 * weights under which only the editor column takes spare width. It also sets a title-bar
 * background, a light grey disabled background and a default separator rule. getGrid(parameter)
 * returns null, not a per-parameter grid.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecList;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;

public class DefaultMutableGridManager extends AbstractMutableGridManager {
	
	public static final int COLUMN_LABEL = 0;
	public static final int COLUMN_PRO = 1;
	public static final int COLUMN_EDITOR = 2;
	public static final int COLUMN_ERROR = 3;
	public static final int COLUMN_MISC = 4;

	private final MutableGridPanel grid;

	public DefaultMutableGridManager() {
		grid = new MutableGridPanel();
		// Column 0 is given weight 0 three times and column 2 gets 0 then 1; no other column gets
		// a non-zero weight.
		grid.addFillWeight(COLUMN_EDITOR, 0);
		grid.addFillWeight(COLUMN_LABEL, 0);
		grid.addFillWeight(COLUMN_EDITOR, 1);
		grid.addFillWeight(COLUMN_LABEL, 0);
		grid.addFillWeight(COLUMN_LABEL, 0);
		grid.getPanel().setBackground(AssetEditorUtils.getTitleBarPaint());
		grid.setDisabledBackground(Color.LIGHT_GRAY);
		appendSeparatorRule(DEFAULT_SEPARATOR_RULE);
	}

	@Override
	public JPanel getPanel() {
		return grid.getPanel();
	}

	@Override
	public MutableGrid<Component> getGrid() {
		return grid;
	}

	@Override
	public MutableGrid<Component> getGrid(SpecParameter parameter) {
		return null;
	}

	@Override
	public void clear() {
		grid.clear();
	}

	@Override
	public void setEnabled(boolean enabled) {
		grid.setEnabled(enabled);
	}

	/**
	 * A non-null result from an earlier rule is kept, and compact mode gets no separators. Inside
	 * a map or list: a line between items, and after the last when the parameter is null.
	 * Elsewhere, nested maps or lists get a title bar, a plain parameter gets a title bar when
	 * first and a line otherwise, and a null parameter gives null. The second plain parameter of a
	 * normal container gets LINE.
	 */
	private final static GridSeparatorRule DEFAULT_SEPARATOR_RULE = new GridSeparatorRule() {
		
		@Override
		public GridSeparator getSeparator(SpecParameterContainer container, SpecParameter parameter, Position position,
				GridDisplayMode displayMode, GridSeparator previousResult) {
			if(previousResult != null)
				return previousResult;
			
			if(displayMode == GridDisplayMode.COMPACT)
				return NONE;
			
			if (container instanceof SpecMap || container instanceof SpecList) {
				if (position == Position.MIDDLE) {
					return LINE;
				}
				else if (position == Position.LAST && parameter == null) {
					return LINE;
				}
				else {
					return NONE;
				}
			}
			
			if (parameter instanceof SpecMap || parameter instanceof SpecList) {
				return TITLE_BAR;
			}
			else if (parameter != null) {
				if (position == Position.FIRST) {
					return TITLE_BAR;
				}
				else {
					return LINE;
				}
			}
			else {
				return null;
			}
		}
	};
}
