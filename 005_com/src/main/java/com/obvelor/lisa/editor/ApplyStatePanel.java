package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the properties of the test being edited, and applies them to a step's parameters: a
 * parameter whose value is the value of a property is given the property instead
 * ({@code {{key}}}), either for the parameter and property selected or for all that match.
 */
public class ApplyStatePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ParametersTableModel model = new ParametersTableModel();
	private final ITKOJTable table = new ITKOJTable(model);

	public ApplyStatePanel() {
		super(new BorderLayout());
		table.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
			@Override
			public void ancestorResized(HierarchyEvent e) {
				table.revalidate();
			}
		});
		add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.applystate.title")), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows the properties of the test case's execution.
	 */
	public void setNodeInfo(TestCaseInfo tci, TestNodeInfo tni) {
		ParameterList pl = new ParameterList();
		if (tci != null) {
			for (Map.Entry<String, Object> e : tci.getTestExec().getAllState().entrySet()) {
				if (e.getValue() instanceof String)
					pl.addParameter(new Parameter(e.getKey(), (String) e.getValue()));
			}
		}
		model.setParameters(pl);
	}

	/**
	 * @return a button that gives the parameter selected in the table the property selected here
	 */
	public JButton makeApplyButton(final ParametersJTablePanel params) {
		JButton b = new JButton(ModuleLegacy.resources.get("editor.applystate.apply"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Parameter state = model.getCurrentTerm(table);
				Parameter p = params.getCurrentParameter();
				if (state != null && p != null) {
					p.setValue("{{" + state.getKey() + "}}");
					refresh(params.getTable());
				}
			}
		});
		return b;
	}

	/**
	 * @return a button that gives every parameter of the table whose value is a property's value
	 *         that property
	 */
	public JButton makeAutoApplyButton(final ParametersJTablePanel params) {
		JButton b = new JButton(ModuleLegacy.resources.get("editor.applystate.autoapply"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ParameterList state = model.getParameters();
				ParameterList pl = params.getTableModel().getParameters();
				for (int i = 0; i < pl.size(); i++) {
					Parameter p = pl.get(i);
					for (int j = 0; j < state.size(); j++) {
						Parameter s = state.get(j);
						if (!StrUtil.isEmpty(p.getValue()) && p.getValue().equals(s.getValue())) {
							p.setValue("{{" + s.getKey() + "}}");
							break;
						}
					}
				}
				refresh(params.getTable());
			}
		});
		return b;
	}

	private static void refresh(JTable t) {
		t.revalidate();
		t.repaint();
	}
}
