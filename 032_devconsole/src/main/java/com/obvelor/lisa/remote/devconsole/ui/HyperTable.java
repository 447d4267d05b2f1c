/*
 * Lays out a white grid with a header row and one row per key: column 0 holds the bold key, column
 * 1 a flow panel that collects value components, and an optional column 2 an inspector button.
 * reset rebuilds the whole grid, and it is the only path that marks a final row to take up spare
 * height. The add and clear(key) methods look up a key's value panel in m_keyMap and create a row
 * first for an unknown key. Values pile up in a row's panel until clear() or clear(key) empties
 * it.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Panel showing key / value rows in a table-like grid
 */
public class HyperTable extends JPanel {
	/**
	 * Light grey for odd rows, so rows alternate with white.
	 */
	private static final Color ALT = new Color(245,245,245);
	/**
	 * Maps each key to its value panel; its size is also the next row's index, so it needs exactly
	 * one entry per row.
	 */
	private Map m_keyMap = new HashMap();
	/**
	 * Fixed at construction; it adds a third column per row, which changes the child stride that
	 * clear() walks.
	 */
	private boolean m_inspectors;

	public HyperTable(Collection c) {
		this((String [])c.toArray(new String[0]), false);
	}

	public HyperTable(Collection c, boolean inspectors) {
		this((String [])c.toArray(new String[0]), inspectors);
	}

	public HyperTable(String [] keys) {
		this(keys, false);
	}

	public HyperTable(String [] keys, boolean inspectors) {
		m_inspectors = inspectors;
		reset(keys);
	}

	public void reset(Collection c) {
		reset((String [])c.toArray(new String[0]));
	}

	/**
	 * Drops all children and mappings before rebuilding, so a second call replaces the grid rather
	 * than extending it; an empty array leaves just the header.
	 */
	public void reset(String [] keys) {
		setBackground(Color.WHITE);

		m_keyMap.clear();
		removeAll();
		setLayout(new GridBagLayout());

		revalidate();

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		// Column weights add up to 1.0, so nearly all spare width goes to the value column, e.g.
		// 0.01 against 0.99 without inspectors.
		c.weightx = 0.01d;
		c.gridx = 0;
		c.gridy = 0;
		JLabel k = new JLabel("Property              ");
		k.setBackground(getBackground());
		k.setOpaque(true);
		k.setBorder(BorderFactory.createEtchedBorder());
		add(k, c);

		c.weightx = m_inspectors ? 0.98 : 0.99d;
		c.gridx = 1;
		c.gridy = 0;
		JLabel v = new JLabel("Value");
		v.setBackground(getBackground());
		v.setOpaque(true);
		v.setBorder(BorderFactory.createEtchedBorder());
		add(v, c);

		if (m_inspectors) {
			c.weightx = 0.01d;
			c.gridx = 2;
			c.gridy = 0;
			JLabel i = new JLabel("    ?");
			i.setBackground(getBackground());
			i.setOpaque(true);
			i.setBorder(BorderFactory.createEtchedBorder());
			add(i, c);
		}

		// Only the final key is passed true, so that row alone stretches to fill the remaining
		// height and the rows above stay packed at the top.
		for (int i = 0; i < keys.length; i++) {
			addRow(keys[i], i==keys.length-1);
		}
	}

	public void clear() {
		// The header takes one child per column and each row adds one child per column, so the
		// value holders sit at index cols + 1, then every cols children.
		int cols = m_inspectors ? 3 : 2;
		for (int i = cols + 1; i < getComponentCount(); i += cols) {
			JPanel p = (JPanel)getComponent(i);
			p.removeAll();
			// A blank label keeps an emptied row at text height, whereas clear(key) leaves the
			// panel with no children.
			p.add(new JLabel(" "));
			p.revalidate();
		}
	}

	public void add(String key, String text) {
		add(key, text, null, null, false);
	}

	/**
	 * Appends to the row rather than replacing, so two calls for one key show both texts side by
	 * side.
	 */
	public void add(String key, String text, Icon icon, ActionListener listener, boolean inspect) {
		if (!m_keyMap.containsKey(key)) {
			addRow(key, false);
		}
		JPanel p = (JPanel)m_keyMap.get(key);
		JLabel l = new JLabel();
		l.setText(" " + text);
		l.putClientProperty("html.disable", Boolean.TRUE);
		l.setToolTipText(" " + text);
		p.add(l);

		if (inspect) {
			JButton b = new JButton(icon);
			b.setSize(15,15);
			b.setBorderPainted(false);
			b.setBackground(Color.WHITE);
			b.setMargin(new Insets(0,0,0,0));
		    b.setBorder(null);
			b.setContentAreaFilled(false);
			b.addActionListener(listener);
			p.add(b);
		}

		// With no listener the icon is shown as a plain label; the two-argument add passes a null
		// icon, giving an empty label.
		if (listener == null) {
			JLabel lbl = new JLabel(icon);
			p.add(lbl);
		}

		p.repaint();
		p.revalidate();
	}

	/**
	 * Does not revalidate; a following add call revalidates the panel.
	 */
	public void clear(String key) {
		if (!m_keyMap.containsKey(key)) {
			addRow(key, false);
		}
		JPanel p = (JPanel)m_keyMap.get(key);
		p.removeAll();
	}

	public void add(String key, String text, String url, ActionListener listener) {
		if (!m_keyMap.containsKey(key)) {
			addRow(key, false);
		}
		JPanel p = (JPanel)m_keyMap.get(key);
		JLinkLabel l = new JLinkLabel(text, url);
		l.addActionListener(listener);
		l.setOpaque(false);
		p.add(l);
		p.repaint();
		p.revalidate();
	}

	/**
	 * Row index i is the map size, so row n lands on grid row n + 1 under the header; even and the
	 * i % 2 checks agree, making row 0 white, row 1 ALT, and so on.
	 */
	private void addRow(String keyString, boolean last) {
		int i = m_keyMap.size();
		boolean even = m_keyMap.size() % 2 == 0;

		Font font = getFont();
		Font boldFont = new Font(font.getName(), Font.BOLD, font.getSize());

 		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;

		c.weightx = 0.01d;
		c.weighty = 0.0d;
		c.gridheight = 1;

		JComponent kholder = new JPanel(new FlowLayout(FlowLayout.LEADING));
		kholder.setOpaque(true);
		kholder.setBackground(even ? Color.WHITE : ALT);
		JLabel key  = new JLabel(keyString);
		key.setFont(boldFont);
		key.setVerticalAlignment(SwingConstants.TOP);
		kholder.add(key);


		JComponent holder = new JPanel(new FlowLayout(FlowLayout.LEADING));
		holder.setOpaque(true);
		holder.setBackground((i % 2 == 0 ? Color.WHITE : ALT));
		holder.add(new JLabel(" "));

		JComponent inspector = null;
		if (m_inspectors) {
			inspector = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			inspector.setOpaque(true);
			inspector.setBackground((i % 2 == 0 ? Color.WHITE : ALT));
			JButton b = new JButton(AgentConsole.getIcon("bsearch.gif"));
			b.setSize(15,15);
			b.setBorderPainted(false);
			b.setBackground(Color.WHITE);
			b.setMargin(new Insets(0,0,0,0));
			inspector.add(b);
		}

		// BOTH fill, weighty 1 and REMAINDER height let the last row absorb leftover height, while
		// other rows keep weighty 0 and natural height.
		if (last) {
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0d;
			c.gridheight = GridBagConstraints.REMAINDER;
		}

		c.weightx = 0.01d;
		c.gridx = 0;
		c.gridy = i + 1;
		add(kholder, c);

		c.weightx = m_inspectors ? 0.98 : 0.99d;
		c.gridx = 1;
		c.gridy = i + 1;
		add(holder, c);

		if (m_inspectors) {
			c.weightx = 0.01d;
			c.gridx = 2;
			c.gridy = i + 1;
			add(inspector, c);
		}

		m_keyMap.put(keyString, holder);
	}

	/**
	 * Demo over system property keys: "reset" rebuilds the rows, and each "reload" press appends
	 * every value again to its row.
	 */
	public static void main(String [] args) throws Exception {
		if (VersionUtils.isWindows()) {
			  UIManager.setLookAndFeel(new WindowsLookAndFeel());
		}

		JFrame f = new JFrame("Test");
		final Map map = System.getProperties();
		final HyperTable ht = new HyperTable(map.keySet());
		ht.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		ht.clear();

		JButton b = new JButton("reload");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Iterator i = map.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry ee = (Map.Entry)i.next();
					ht.add((String)ee.getKey(), (String)ee.getValue());
				}
			}
		});
		JButton b2 = new JButton("reset");
		b2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ht.reset(map.keySet());
			}
		});

		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(new JScrollPane(ht),BorderLayout.CENTER );
		f.getContentPane().add(b, BorderLayout.SOUTH);
		f.getContentPane().add(b2, BorderLayout.NORTH);

		f.setSize(200, 200);
		f.pack();
		f.setVisible(true);
	}

}
