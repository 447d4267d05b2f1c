/*
 * Builds a two-tab Swing settings pane whose controls take their starting values from a shared
 * Integer-to-Integer options map and write changes back into it. After each such change, the
 * caller's ChangeListener receives a ChangeEvent whose source is that map. Non-negative keys hold
 * a per-category visibility level from 0 to 2, set by sliders on the Categories tab. On the
 * Options tab, keys -10, -11 and -13 hold on/off flags as 1 or 0, and -12 holds a minimum duration
 * in ms. The Options tab also edits the live-path expiry in Rules without notifying the listener,
 * and it offers an auto-refresh box that callers poll through isAutoRefresh.
 */
package com.obvelor.lisa.remote.devconsole.pathfinder;

import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.instrument.Rules;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * Represents the settings for displaying a variety of frames. This includes
 * frames that are collapsed or viewable or frames with errors or frames with
 * particular features. Also, whether to auto-refresh the transaction list.
 *
 *
 */
public class TransactionFilterPane extends JTabbedPane {
	/**
	 * This box has no listener attached, so toggling it fires no change event; its state is only
	 * read through isAutoRefresh.
	 */
	private JCheckBox m_autoRefresh = new JCheckBox("Auto-Refresh");

	/**
	 * Create this Panel using the specified map and listener.
	 *
	 * @param options
	 *            the map to store settings; can be re-used to share settings
	 *            across tabs
	 * @param listener
	 *            the notification for when a change is made to the map
	 */
	public TransactionFilterPane(Map<Integer, Integer> options, ChangeListener listener) {
		// The map must already hold an entry for every shown category and for keys -10 through
		// -13. A missing key makes the later get calls unbox null and throw NullPointerException
		// during construction.
		final JPanel categoryFiltersPane = setupCategoryFilters(options, listener);
		final JPanel moreFiltersPane = setupExtraFilters(options, listener);

		// The category pane is wrapped in a scroll pane because its preferred height is fixed at
		// 800 pixels.
		addTab("Categories", new JScrollPane(categoryFiltersPane));
		addTab("Options", moreFiltersPane);
	}

	/**
	 * @return whether this panel should auto-refresh the list (display latests
	 *         transactions)
	 */
	public boolean isAutoRefresh() {
		return m_autoRefresh.isSelected();
	}

	/**
	 * Create the overall layout of this panel.
	 *
	 * @param options
	 *            the map of feature-value pairs
	 * @param listener
	 *            the event handler for changes to any setting
	 * @return the panel with all settings configured
	 */
	private JPanel setupExtraFilters(final Map<Integer, Integer> options, final ChangeListener listener) {
		final JPanel morePanel = new JPanel();
		morePanel.setLayout(new BoxLayout(morePanel, BoxLayout.Y_AXIS));
		morePanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		morePanel.setBackground(Color.white);

		final JCheckBox viewDisplay = new JCheckBox("Show Display Names");
		// Any positive stored value counts as on, but the listener below always writes back
		// exactly 1 or 0.
		viewDisplay.setSelected(options.get(-10) > 0);
		viewDisplay.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		viewDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				options.put(-10, viewDisplay.isSelected() ? 1 : 0);
				listener.stateChanged(new ChangeEvent(options));
			}
		});

		final JCheckBox viewPrivate = new JCheckBox("Show Implementation Calls");
		viewPrivate.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		viewPrivate.setSelected(options.get(-11) > 0);
		viewPrivate.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				options.put(-11, viewPrivate.isSelected() ? 1 : 0);
				listener.stateChanged(new ChangeEvent(options));
			}
		});

		final JCheckBox viewPlumbing = new JCheckBox("Show Plumbing Calls");
		viewPlumbing.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		viewPlumbing.setSelected(options.get(-13) > 0);
		viewPlumbing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				options.put(-13, viewPlumbing.isSelected() ? 1 : 0);
				listener.stateChanged(new ChangeEvent(options));
			}
		});

		m_autoRefresh.setToolTipText("Update the transaction list as they are received or expired");

		final JLabel tinyLabel = new JLabel("Min Duration (ms) ");
		final JSpinner viewTiny = new JSpinner();
		viewTiny.setMaximumSize(new Dimension(70, 25));
		viewTiny.setToolTipText("Hide methods faster than specified value (ms)");
		// The spinner starts at the stored -12 value, bounded 0 to 10000 in steps of 10. A stored
		// value outside that range makes SpinnerNumberModel throw IllegalArgumentException.
		final SpinnerNumberModel spinnerModel = new SpinnerNumberModel(options.get(-12).intValue(), 0, 10000, 10);
		viewTiny.setModel(spinnerModel);
		viewTiny.setBackground(Color.white);
		viewTiny.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The cast holds because the model was built from ints, so the spinner's value is
				// an Integer.
				options.put(-12, (Integer) viewTiny.getValue());
				listener.stateChanged(new ChangeEvent(options));
			}
		});

		final JLabel keepLabel = new JLabel("Live Paths TTL (s) ");
		final JSpinner viewKeep = new JSpinner();
		viewKeep.setMaximumSize(new Dimension(70, 25));
		viewKeep.setToolTipText("How long to keep live paths in this window before expiring them (s)");
		// The expiry is kept in milliseconds but shown in seconds, with integer division
		// truncating: 65500 ms shows as 65. A result outside 10 to 600 makes the model constructor
		// throw.
		final SpinnerNumberModel keepModel = new SpinnerNumberModel((int) Rules.transaction_recent_expiry.get() / 1000, 10, 600, 10);
		viewKeep.setModel(keepModel);
		viewKeep.setBackground(Color.white);
		viewKeep.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Converts seconds back to milliseconds, so 60 becomes 60000L. This writes through
				// Rules rather than the options map and calls no listener, so nothing else is told
				// of the change.
				Rules.transaction_recent_expiry.set(1000L * ((Integer) viewKeep.getValue()).intValue());
			}
		});

		// The 2x2 grid pairs each label with its spinner on one row.
		final JPanel tinyPanel = new JPanel(new GridLayout(2, 2, 5, 5));
		tinyPanel.setBackground(Color.white);
		tinyPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		tinyPanel.add(tinyLabel);
		tinyPanel.add(viewTiny);
		tinyPanel.add(keepLabel);
		tinyPanel.add(viewKeep);

		morePanel.add(viewDisplay);
		morePanel.add(viewPrivate);
		morePanel.add(viewPlumbing);
		morePanel.add(m_autoRefresh);
		morePanel.add(tinyPanel);

		final JPanel blank = new JPanel();
		blank.setOpaque(false);
		morePanel.add(blank);

		// The agent filter receives the same listener but not the options map.
		final JScrollPane afp = new JScrollPane(new AgentFilterPanel(AgentConsole.getInstance(), listener));
		afp.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		afp.setBorder(null);
		morePanel.add(new JLabel("Show frames that occurred on: "));
		morePanel.add(afp);
		return morePanel;
	}

	/**
	 * Create a panel with all the feature filter slides. The settings are
	 * stored into the specified map and changes are notified to the given
	 * listener.
	 *
	 * @param options
	 *            the map of settings to view-level
	 * @param listener
	 *            the event handler for changes in the settings
	 * @return a panel with all the frame filters for each feature
	 */
	private static JPanel setupCategoryFilters(final Map<Integer, Integer> options, final ChangeListener listener) {

		// Labels go in the left column (WEST) and sliders in the right (CENTER). Rows line up only
		// because both are one-column GridLayouts that receive one component per row in the same
		// order.
		final JPanel weightsPanel = new JPanel(new BorderLayout());
		weightsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));

		final Font defaultFont = weightsPanel.getFont();
		final Font smallFont = new Font(defaultFont.getName(), defaultFont.getStyle(), 10);
		final Font legendFont = new Font(defaultFont.getName(), Font.BOLD, 10);

		weightsPanel.setPreferredSize(new Dimension(220, 800));
		weightsPanel.setBackground(Color.white);

		final JPanel left = new JPanel(new GridLayout(0, 1, 5, 0));
		final JPanel right = new JPanel(new GridLayout(0, 1, 5, 0));

		weightsPanel.add(left, BorderLayout.WEST);
		weightsPanel.add(right, BorderLayout.CENTER);

		// Counts only displayed categories, so stripe colours alternate across visible rows even
		// when negative categories are skipped.
		int cnt = 0;
		final JPanel legend = new JPanel();
		legend.setOpaque(false);
		final JLinkLabel discover = new JLinkLabel("Hide", null);
		discover.setToolTipText("Hide frames of the specified category");
		discover.setFont(legendFont);
		// Sets every slider in the right column to 0, skipping the title and legend through the
		// instanceof check. Each slider whose value actually changes fires its own listener, so
		// one click can send one notification per category.
		discover.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < right.getComponentCount(); i++) {
					if (right.getComponent(i) instanceof JSlider) {
						((JSlider) right.getComponent(i)).setValue(0);
					}
				}
			}
		});

		final JLinkLabel view = new JLinkLabel("Collapse", null);
		view.setToolTipText("Multiple frames of the same category at the same level will be merged");
		view.setFont(legendFont);
		// Same as Hide but sets level 1 on every slider.
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < right.getComponentCount(); i++) {
					if (right.getComponent(i) instanceof JSlider) {
						((JSlider) right.getComponent(i)).setValue(1);
					}
				}
			}
		});

		final JLinkLabel payload = new JLinkLabel("View", null);
		payload.setToolTipText("Show frames of the specified category");
		payload.setFont(legendFont);
		// Same as Hide but sets level 2 on every slider.
		payload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < right.getComponentCount(); i++) {
					if (right.getComponent(i) instanceof JSlider) {
						((JSlider) right.getComponent(i)).setValue(2);
					}
				}
			}
		});

		legend.add(discover);
		legend.add(view);
		legend.add(payload);

		final JLabel empty = new JLabel();
		empty.setOpaque(false);
		final JLabel empty2 = new JLabel();
		empty2.setOpaque(false);

		final JLabel title = new JLabel("  Client Visibility Levels");
		title.setFont(legendFont);
		// Two blank labels in the left column pad the title and legend rows, so that each category
		// label stays level with its slider.
		left.add(empty);
		right.add(title);
		left.add(empty2);
		right.add(legend);

		left.setBackground(Color.white);
		right.setBackground(Color.white);

		final Color defaultColor = new Color(234, 237, 243);

		// Categories arrive sorted ascending, so rows appear in category-number order.
		for (final int category : TransactionResources.getCategories()) {

			// Skipping negatives also keeps category keys apart from the negative option keys used
			// on the Options tab.
			if (category < 0) { // don't show the "All" entry
				continue;
			}

			cnt++;

			final JLabel lbl = new JLabel(TransactionResources.getCategoryName(category));
			final Icon icon = TransactionResources.getCategoryIcon(category);
			lbl.setIcon(icon);
			lbl.setFont(smallFont);
			lbl.setBackground(cnt % 2 == 1 ? defaultColor : Color.white);
			lbl.setOpaque(true);
			left.add(lbl);
			// The three slider positions 0, 1 and 2 match the Hide, Collapse and View links in the
			// legend.
			final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 2, 0);
			slider.setBackground(cnt % 2 == 1 ? defaultColor : Color.white);
			slider.setSnapToTicks(true);
			slider.setOpaque(true);
			right.add(slider);
			// The value is set before the listener is added, so initialising a slider neither
			// writes to the map nor notifies anyone.
			slider.setValue(options.get(category).intValue());
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Only settled values are stored, so a drag gives one notification on release
					// rather than one per intermediate position.
					if (!slider.getValueIsAdjusting()) {
						options.put(category, slider.getValue());
						listener.stateChanged(new ChangeEvent(options));
					}
				}
			});
		}

		return weightsPanel;
	}
}
