/*
 * Lays out a property grid in a GridBagLayout: a header row, then one row per key with a bold key
 * cell, a value panel and an optional inspector cell. m_keyMap maps each key to its value panel.
 * The add methods append labels or links to that panel, and they create a row first for unknown
 * keys. reset rebuilds everything from a key list and marks only the final key as the row that
 * soaks up spare height. Rows alternate between white and ALT backgrounds.
 */
package com.obvelor.lisa.remote.client.swing;

import com.obvelor.lisa.remote.client.dev.AgentConsole;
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
 * A simple key/value pair table
 * 
 *
 */
public class HyperTable extends JPanel {
	/**
	 * A light grey used as the background of odd-numbered rows.
	 */
	private static final Color ALT = new Color(245,245,245);
	
	/**
	 * Maps each key string to its value panel. Its size also serves as the next row index, because
	 * every row adds exactly one entry.
	 */
	private Map m_keyMap = new HashMap();
	private boolean m_inspectors;
		
	public HyperTable(Collection c) {
		// Copies the collection into a String[], so a non-String element fails with an
		// ArrayStoreException.
		this((String[])c.toArray(new String[0]));
	}
	
	public HyperTable(Collection c, boolean inspectors) {
		this((String[])c.toArray(new String[0]), inspectors);
	}
	
	public HyperTable(String[] keys) {
		this(keys, false);
	}
	
	public HyperTable(String[] keys, boolean inspectors) {
		m_inspectors = inspectors;
		reset(keys);
	}

	public void reset(Collection c) {
		reset((String[])c.toArray(new String[0]));
	}
	
	public void reset(String[] keys) {
		// Clearing the map and all children restarts row numbering at zero, so the header goes
		// back to gridy 0.
		m_keyMap.clear();
		removeAll();
		setLayout(new GridBagLayout());
		revalidate();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weightx = .01;
		c.gridx = 0; c.gridy = 0;
		// The trailing spaces widen the header label, which sets a minimum width for the key
		// column.
		JLabel k = new JLabel("Property              ");
		k.setBackground(getBackground());
		k.setOpaque(true);
		k.setBorder(BorderFactory.createEtchedBorder());
		add(k,c);
		// The key column weight is .01 and the value column .99, or .98 when the .01 inspector
		// column is present, so the weights sum to 1. Nearly all extra width goes to the value
		// column.
		c.weightx = m_inspectors?.98:.99;
		c.gridx = 1; c.gridy = 0;
		JLabel v = new JLabel("Value");
		v.setBackground(getBackground());
		v.setOpaque(true);
		v.setBorder(BorderFactory.createEtchedBorder());
		add(v,c);
		if (m_inspectors) {
			c.weightx = .01;
			c.gridx = 2; c.gridy = 0;
			JLabel i = new JLabel("    ?");
			i.setBackground(getBackground());
			i.setOpaque(true);
			i.setBorder(BorderFactory.createEtchedBorder());
			add(i,c);			
		}
		setBackground(Color.WHITE);
		// Only the final key is passed last=true, so that row alone stretches to fill leftover
		// height. An empty key array leaves just the header.
		for(int i = 0; i<keys.length; i++)
			addRow(keys[i], i == keys.length-1);
	}

	public void clear() {
		// The header adds one label per column and each row one panel per column, so the value
		// panels sit at index cols + 1, then every cols children.
		int cols = m_inspectors ? 3 : 2;
		for(int i = cols + 1; i < getComponentCount(); i += cols) {
			JPanel p = (JPanel)getComponent(i);
			p.removeAll();
			p.add(new JLabel(" "));
			p.revalidate();
		}
	}
			
	public void add(String key, String text) {
		add(key, text, null, null, false);
	}

	
	/**
	 * Appends rather than replaces, so repeated calls for one key pile up labels until clear(key)
	 * is called. With inspect set, a button with the listener is added. With a null listener, a
	 * JLabel holding the icon (possibly null) is added too. A non-null listener with inspect false
	 * goes unused.
	 */
	public void add(String key, String text, Icon icon, ActionListener listener, boolean inspect) {
		if (!m_keyMap.containsKey(key)) 
			addRow(key, false);
		
		JPanel p = (JPanel)m_keyMap.get(key);
		JLabel l = new JLabel();
		l.setText(" "+text);
		// The Swing "html.disable" client property stops text that begins with <html> from being
		// rendered as HTML.
		l.putClientProperty("html.disable", Boolean.TRUE); 
		l.setToolTipText(" "+text);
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
		if (listener == null) {
		    JLabel lbl = new JLabel(icon);
		    p.add(lbl);
		}
		p.repaint();
		p.revalidate();
	}

	
	/**
	 * Removes every child, including the " " placeholder, but does not revalidate, so the layout
	 * refreshes only on a later add or revalidate.
	 */
	public void clear(String key) {
		if (!m_keyMap.containsKey(key)) 
			addRow(key, false);
		
		JPanel p = (JPanel)m_keyMap.get(key);
		p.removeAll();
	}

	
	public void add(String key, String text, String url, ActionListener listener) {
		if (!m_keyMap.containsKey(key)) 
			addRow(key, false);
		
		JPanel p = (JPanel)m_keyMap.get(key);
		// Adds a clickable JLinkLabel whose clicks deliver the url string as the action command to
		// listener.
		JLinkLabel l = new JLinkLabel(text,url);
		l.addActionListener(listener);
		l.setOpaque(false);
		p.add(l);
		p.repaint();
		p.revalidate();
	}	
	
	 
	
	/**
	 * The new row goes at grid row i+1, just below the header. For example, the third key has i=2
	 * and lands at gridy 3 with a white background, because 2 is even.
	 */
	private void addRow(String keyString, boolean last) {
		int i = m_keyMap.size();
		boolean even = m_keyMap.size()%2 == 0;

		Font font = getFont();
		Font boldFont = new Font(font.getName(), Font.BOLD, font.getSize());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.weightx = .01;
		c.weighty = 0;
		c.gridheight = 1;
		
		JComponent kholder = new JPanel(new FlowLayout(FlowLayout.LEADING));
		kholder.setOpaque(true);
		kholder.setBackground(even?Color.WHITE:ALT);
		JLabel key = new JLabel(keyString);
		key.setFont(boldFont);
		key.setVerticalAlignment(SwingConstants.TOP);
		kholder.add(key);
		
		JComponent holder = new JPanel(new FlowLayout(FlowLayout.LEADING));
		holder.setOpaque(true);
		holder.setBackground(i%2==0?Color.WHITE:ALT);
		
		// The blank label gives an empty row its height before any value is added.
		holder.add(new JLabel(" "));
		
		JComponent inspector = null;
		if (m_inspectors) {
			inspector = new JPanel(new FlowLayout(FlowLayout.TRAILING));
			inspector.setOpaque(true);
			inspector.setBackground(i%2==0?Color.WHITE:ALT);
			// The search button gets no action listener here.
			JButton b = new JButton(AgentConsole.getIcon("bsearch.gif"));
			b.setSize(15,15);
			b.setBorderPainted(false);
			b.setBackground(Color.WHITE);
			b.setMargin(new Insets(0,0,0,0));
			inspector.add(b);
		}
		
		// The last row fills both ways, takes all vertical weight and spans the remaining grid
		// height, which pins the rows above it to the top.
		if (last) {
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			c.gridheight = GridBagConstraints.REMAINDER;
		}
        c.weightx = .01;
		c.gridx = 0; c.gridy = i+1;
		add(kholder, c);
		c.weightx = m_inspectors?.98:.99;
		c.gridx = 1; c.gridy = i+1;
		add(holder, c);
		if (m_inspectors) {
			c.weightx = .01;
			c.gridx = 2; c.gridy = i+1;
			add(inspector, c);
		}
		m_keyMap.put(keyString, holder);
	}
	
	/**
	 * A demo built from system properties: the value cells start blank, "reload" appends every
	 * value again on each press, and "reset" rebuilds the rows.
	 */
	public static void main(String[] args) throws Exception {
		if (VersionUtils.isWindows()) UIManager.setLookAndFeel(new WindowsLookAndFeel());
		JFrame f = new JFrame("Test");
		final Map map = System.getProperties();
		final HyperTable ht = new HyperTable(map.keySet());
		ht.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		ht.clear();
		JButton b = new JButton("reload");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for(Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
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
		f.getContentPane().add(new JScrollPane(ht),BorderLayout.CENTER);
		f.getContentPane().add(b, BorderLayout.SOUTH);
		f.getContentPane().add(b2, BorderLayout.NORTH);
		f.setSize(200,200);
		f.pack();
		f.setVisible(true);
	}
}
