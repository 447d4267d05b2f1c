package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A titled list of elements, edited in place, with buttons to add, delete, move and save them.
 * The element selected is shown in the handler's editor; before another is selected, the
 * editor's input is checked and written back.
 */
public class ListEditor extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ListEditorHandler leh;
	private final Component editor;
	private List elements = new ArrayList();
	private Object current;
	private boolean mustShowSomething;
	private boolean adjusting;

	protected final JList list = new JList(new DefaultListModel());
	protected final JButton add = new JButton(ModuleLegacy.resources.get("common.add.b"));
	protected final JButton del = new JButton(ModuleLegacy.resources.get("common.del.b"));
	protected final JButton up = new JButton(ModuleLegacy.resources.get("common.up.b.tt"));
	protected final JButton down = new JButton(ModuleLegacy.resources.get("common.down.b.tt"));
	protected final JButton sav = new JButton(ModuleLegacy.resources.get("common.save.b"));
	private final JPanel controls = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));

	/**
	 * @param leh the handler of the editor
	 * @param name the title of the list
	 * @param editor the editor, enabled while an element is selected
	 */
	public ListEditor(ListEditorHandler leh, String name, Component editor) {
		super(new BorderLayout());
		this.leh = leh;
		this.editor = editor;
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(l, ListEditor.this.leh.makeLE(value), index, isSelected, cellHasFocus);
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!adjusting && !e.getValueIsAdjusting())
					selectionChanged();
			}
		});
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addElement();
			}
		});
		del.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				delElement();
			}
		});
		up.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveElement(true);
			}
		});
		down.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				moveElement(false);
			}
		});
		sav.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		controls.add(add);
		controls.add(del);
		controls.add(up);
		controls.add(down);
		controls.add(sav);
		add(ClientUtils.makeTitleLabel(name), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(controls, BorderLayout.SOUTH);
		updateEditorEnabled();
	}

	/**
	 * Edits the list in place.
	 */
	public void setList(List elements) {
		this.elements = elements == null ? new ArrayList() : elements;
		current = null;
		updateList();
		if (mustShowSomething && !this.elements.isEmpty())
			setCurrentElement(this.elements.get(0));
		else
			display();
	}

	/**
	 * Keep an element selected whenever the list has one.
	 */
	public void setMustShowSomething(boolean mustShowSomething) {
		this.mustShowSomething = mustShowSomething;
	}

	public Object getCurrElement() {
		return current;
	}

	public Object getElementAtIndex(int index) {
		return index >= 0 && index < elements.size() ? elements.get(index) : null;
	}

	public void setCurrentElement(Object o) {
		current = elements.contains(o) ? o : null;
		display();
	}

	/**
	 * Shows the list and the element selected.
	 */
	public void display() {
		adjusting = true;
		try {
			int i = current == null ? -1 : elements.indexOf(current);
			if (i < 0)
				list.clearSelection();
			else
				list.setSelectedIndex(i);
		} finally {
			adjusting = false;
		}
		updateEditorEnabled();
		if (current != null)
			leh.displayInEditor(current);
	}

	/**
	 * Builds the list again from the elements.
	 */
	public void updateList() {
		adjusting = true;
		try {
			DefaultListModel model = (DefaultListModel) list.getModel();
			model.clear();
			for (Object o : elements)
				model.addElement(o);
		} finally {
			adjusting = false;
		}
	}

	/**
	 * Checks the editor's input and writes it into the element selected.
	 *
	 * @return false when the input is not valid (the problem is shown)
	 */
	public boolean save() {
		if (current == null)
			return true;
		String msg = leh.isEditorValid();
		if (msg != null) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("common.title"), msg);
			return false;
		}
		leh.saveFromEditor(current);
		list.repaint();
		return true;
	}

	/**
	 * Adds an element at the end and selects it.
	 */
	@SuppressWarnings("unchecked")
	public void addElement(Object o) {
		boolean saved = save();
		elements.add(o);
		updateList();
		if (saved)
			setCurrentElement(o);
		else
			list.setSelectedIndex(elements.indexOf(current));
	}

	/**
	 * Adds a new element from the handler after the one selected.
	 */
	@SuppressWarnings("unchecked")
	protected void addElement() {
		if (!save())
			return;
		Object o = leh.newOne();
		int i = current == null ? elements.size() : elements.indexOf(current) + 1;
		elements.add(i, o);
		updateList();
		setCurrentElement(o);
	}

	protected void delElement() {
		if (current == null)
			return;
		elements.remove(current);
		current = null;
		updateList();
		if (mustShowSomething && !elements.isEmpty())
			setCurrentElement(elements.get(0));
		else
			display();
	}

	@SuppressWarnings("unchecked")
	protected void moveElement(boolean isUp) {
		if (current == null || !save())
			return;
		int i = elements.indexOf(current);
		int j = isUp ? i - 1 : i + 1;
		if (j < 0 || j >= elements.size())
			return;
		elements.set(i, elements.get(j));
		elements.set(j, current);
		updateList();
		display();
	}

	public void setControlVisable(boolean visible) {
		controls.setVisible(visible);
	}

	public void setAddVisible(boolean visible) {
		add.setVisible(visible);
	}

	public void setDelVisible(boolean visible) {
		del.setVisible(visible);
	}

	public void setUpVisible(boolean visible) {
		up.setVisible(visible);
	}

	public void setDownVisible(boolean visible) {
		down.setVisible(visible);
	}

	private void selectionChanged() {
		Object sel = list.getSelectedValue();
		if (sel == current)
			return;
		if (!save()) {
			display();
			return;
		}
		current = sel;
		display();
	}

	private void updateEditorEnabled() {
		if (editor != null)
			editor.setEnabled(current != null);
	}
}
