package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A wizard: pages (WizardStep) shown one at a time with Back, Next, Finish and Cancel buttons,
 * and a state map the pages share. Listeners hear "finish" or "cancel" when the wizard ends.
 */
public class WizardPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** action command sent to the listeners when the wizard is finished */
	public static final String FINISH_CMD = "finish";
	/** action command sent to the listeners when the wizard is cancelled */
	public static final String CANCEL_CMD = "cancel";

	private final List<WizardStep> steps = new ArrayList<WizardStep>();
	private final List<WizardStep> listedSteps = new ArrayList<WizardStep>();
	private final Map<String, Object> state = new HashMap<String, Object>();
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	private final CardLayout cards = new CardLayout();
	private final JPanel body = new JPanel(cards);
	private final JPanel top = new JPanel(new BorderLayout());
	private static final String ENTER_ACTION = "wizard.enter";
	private final JButton firstB = new JButton(ModuleLegacy.resources.get("wizard.first.b"));
	private final JButton prevB = new JButton(ModuleLegacy.resources.get("wizard.prev.b"));
	private final JButton nextB = new JButton(ModuleLegacy.resources.get("wizard.next.b"));
	private final JButton finishB = new JButton(ModuleLegacy.resources.get("wizard.finish.b"));
	private final JButton cancelB = new JButton(ModuleLegacy.resources.get("common.cancel.b"));
	private int current = -1;
	private boolean canceled;
	private boolean goingBack;

	public WizardPanel() {
		super(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(firstB);
		buttons.add(prevB);
		buttons.add(nextB);
		buttons.add(finishB);
		buttons.add(cancelB);
		add(top, BorderLayout.NORTH);
		add(body, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		firstB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				first(false);
			}
		});
		prevB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				prev(false);
			}
		});
		nextB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				next(true);
			}
		});
		finishB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finish(true);
			}
		});
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		updateButtons();
	}

	/** Values the pages share. */
	public Map<String, Object> getState() {
		return state;
	}

	/** Add a page at the end. */
	public void addPanel(WizardStep step) {
		addPanel(step, true);
	}

	/**
	 * Add a page at the end.
	 * @param listed whether the page counts in the wizard's list of steps (see getListedSteps)
	 */
	public void addPanel(WizardStep step, boolean listed) {
		steps.add(step);
		if (listed)
			listedSteps.add(step);
		relayoutCards();
		updateButtons();
	}

	/**
	 * Remove a page.
	 * @param show also show the page now at the current place
	 */
	public void removePanel(WizardStep step, boolean show) {
		int i = steps.indexOf(step);
		if (i < 0)
			return;
		steps.remove(i);
		listedSteps.remove(step);
		if (current >= steps.size())
			current = steps.size() - 1;
		else if (i < current)
			current--;
		relayoutCards();
		if (show && current >= 0)
			show(current);
		updateButtons();
	}

	/** The pages counting in the wizard's list of steps. */
	public List<WizardStep> getListedSteps() {
		return new ArrayList<WizardStep>(listedSteps);
	}

	/** The page shown, or null. */
	public WizardStep current() {
		return getCurrentStep();
	}

	/** Bring the window that holds the wizard to the front. */
	public void toFront() {
		java.awt.Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null)
			w.toFront();
	}

	/**
	 * Show the wizard in a window of its own, closed when the wizard ends.
	 */
	public void doFrameWiz(String title) {
		final JFrame frame = new JFrame(title);
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		frame.getContentPane().add(this);
		showWizard();
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private void relayoutCards() {
		body.removeAll();
		for (int i = 0; i < steps.size(); i++)
			body.add(steps.get(i), String.valueOf(i));
		if (current >= 0 && current < steps.size())
			cards.show(body, String.valueOf(current));
	}

	/** Show the first page. */
	public void showWizard() {
		canceled = false;
		if (!steps.isEmpty())
			show(0);
	}

	/**
	 * Go to the next page.
	 * @param save store the current page first (and stay if it refuses)
	 * @return true if moved
	 */
	public boolean next(boolean save) {
		if (current + 1 >= steps.size())
			return false;
		if (save && current >= 0 && !steps.get(current).save())
			return false;
		goingBack = false;
		show(current + 1);
		return true;
	}

	/**
	 * Go to the page before.
	 * @param save store the current page first (and stay if it refuses)
	 * @return true if moved
	 */
	public boolean prev(boolean save) {
		if (current <= 0)
			return false;
		if (save && !steps.get(current).save())
			return false;
		goingBack = true;
		show(current - 1);
		return true;
	}

	/**
	 * Go back to the first page.
	 * @param clearState also forget the shared values
	 */
	public void first(boolean clearState) {
		if (clearState)
			state.clear();
		canceled = false;
		goingBack = true;
		if (!steps.isEmpty())
			show(0);
	}

	/** Whether the page shown was reached by going back. */
	public boolean isPrev() {
		return goingBack;
	}

	/**
	 * Called by a page while it is being shown when it has nothing to do: once it is shown, the
	 * wizard moves on in the direction it was going.
	 */
	public void skipMe() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (goingBack)
					prev(false);
				else
					next(false);
			}
		});
	}

	/** Remove every page after the given one, so they can be built again. */
	public void prune(WizardStep step) {
		int i = steps.indexOf(step);
		while (i >= 0 && steps.size() > i + 1)
			removePanel(steps.get(steps.size() - 1), false);
	}

	/** Let the Enter key press Next while the focus is in the given page. */
	public void bindEnterKey(WizardStep step) {
		step.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), ENTER_ACTION);
		step.getActionMap().put(ENTER_ACTION, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (nextB.isEnabled())
					nextB.doClick();
			}
		});
	}

	public void unbindEnterKey(WizardStep step) {
		step.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
	}

	/**
	 * End the wizard and tell the listeners.
	 * @param save store the current page first (and stay if it refuses)
	 */
	public void finish(boolean save) {
		if (save && current >= 0 && !steps.get(current).save())
			return;
		canceled = false;
		fire(FINISH_CMD);
	}

	/** Cancel the wizard and tell the listeners. */
	public void cancel() {
		cancel(true);
	}

	/**
	 * Cancel the wizard.
	 * @param notify tell the listeners
	 */
	public void cancel(boolean notify) {
		canceled = true;
		if (notify)
			fire(CANCEL_CMD);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isOnFirst() {
		return current <= 0;
	}

	public boolean isOnLast() {
		return current == steps.size() - 1;
	}

	/** The page shown, or null. */
	public WizardStep getCurrentStep() {
		return current < 0 ? null : steps.get(current);
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/** Add a listener told before the ones already added. */
	public void addActionListenerToFront(ActionListener l) {
		listeners.add(0, l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	public JButton getFirst() {
		return firstB;
	}

	public JButton getPrev() {
		return prevB;
	}

	public JButton getNext() {
		return nextB;
	}

	public JButton getFinish() {
		return finishB;
	}

	public JButton getCancel() {
		return cancelB;
	}

	private void show(int index) {
		current = index;
		WizardStep step = steps.get(index);
		top.removeAll();
		Component title = step.getTitleComponent();
		Component header = step.getHeaderComponent();
		if (title != null)
			top.add(title, BorderLayout.NORTH);
		if (header != null)
			top.add(header, BorderLayout.CENTER);
		step.activate();
		cards.show(body, String.valueOf(index));
		updateButtons();
		revalidate();
		repaint();
	}

	private void updateButtons() {
		firstB.setEnabled(current > 0);
		prevB.setEnabled(current > 0);
		nextB.setEnabled(current >= 0 && current + 1 < steps.size());
		finishB.setEnabled(current >= 0 && current == steps.size() - 1);
	}

	private void fire(String cmd) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
		for (ActionListener l : listeners)
			l.actionPerformed(e);
	}
}
