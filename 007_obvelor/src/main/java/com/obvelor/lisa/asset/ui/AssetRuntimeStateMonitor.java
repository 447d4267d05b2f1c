package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetRuntimeState;
import com.obvelor.lisa.asset.AssetState;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the assets open in the asset runtime of a context, with their state; the table follows the
 * changes of the runtime.
 */
public class AssetRuntimeStateMonitor {

	private final AssetContext context;

	private final TestExec testExec;

	private final StateTableModel model = new StateTableModel();

	private JPanel panel;

	private final AssetRuntimeState.Listener listener = new AssetRuntimeState.Listener() {
		public void assetStatusChanged(AssetContext ctx, AssetRuntime runtime, Asset<?> asset, AssetState state) {
			refresh();
		}

		public void assetError(AssetContext ctx, AssetRuntime runtime, Asset<?> asset, AssetState state, LisaException error) {
			refresh();
		}

		public void runtimeStopped(AssetContext ctx, AssetRuntime runtime) {
			refresh();
		}
	};

	/**
	 * @param context the context whose asset runtime is shown.
	 * @param testExec the run the runtime belongs to, or null.
	 */
	public AssetRuntimeStateMonitor(AssetContext context, TestExec testExec) {
		this.context = context;
		this.testExec = testExec;
	}

	/**
	 * @return the table of the open assets; made, and hooked to the runtime, on the first call.
	 */
	public JPanel getComponent() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout());
			panel.add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
			AssetRuntime runtime = context.getAssetRuntime();
			if (runtime != null) {
				runtime.addListener(listener);
			}
			refresh();
		}
		return panel;
	}

	private void refresh() {
		AssetRuntime runtime = context.getAssetRuntime();
		final List<Object[]> rows = new ArrayList<Object[]>();
		if (runtime != null) {
			runtime.listAssets(context, new AssetRuntimeState.Listener() {
				public void assetStatusChanged(AssetContext ctx, AssetRuntime rt, Asset<?> asset, AssetState state) {
					rows.add(new Object[] { AssetUtils.getAssetName(ctx, asset), rt.getName(),
							state == null ? null : state.getStatus(), state == null ? null : Integer.valueOf(state.getId()) });
				}

				public void assetError(AssetContext ctx, AssetRuntime rt, Asset<?> asset, AssetState state, LisaException error) {
					rows.add(new Object[] { AssetUtils.getAssetName(ctx, asset), rt.getName(),
							error == null ? (state == null ? null : state.getStatus()) : error.getMessage(),
							state == null ? null : Integer.valueOf(state.getId()) });
				}

				public void runtimeStopped(AssetContext ctx, AssetRuntime rt) {
				}
			});
		}
		Runnable update = new Runnable() {
			public void run() {
				model.setRows(rows);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			update.run();
		} else {
			SwingUtilities.invokeLater(update);
		}
	}

	/** Asset, runtime, state and instance id of each open asset. */
	private static final class StateTableModel extends AbstractTableModel {

		private static final String[] COLUMNS = { ModuleAsset.resources.get("asset.ui.monitor.column.asset"),
				ModuleAsset.resources.get("asset.ui.monitor.column.runtime"), ModuleAsset.resources.get("asset.ui.monitor.column.state"),
				ModuleAsset.resources.get("asset.ui.monitor.column.id") };

		private List<Object[]> rows = new ArrayList<Object[]>();

		void setRows(List<Object[]> rows) {
			this.rows = rows;
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Object getValueAt(int row, int column) {
			return rows.get(row)[column];
		}
	}
}
