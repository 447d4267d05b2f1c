/*
 * Opens a small window with a two-row, three-column table whose cells use a button renderer and a
 * button editor; pressing the editor's button shows a confirmation dialog over the table.
 */
package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class BETest
{
	public static void main(String[] args)
	{
		final JTable table = new JTable(new Object[][] { {"ABC","DEF","GHI"}, {"dkfjs","dfsj", "xmnym"}}, new Object[] {"A","B","C"});
		table.setDefaultRenderer(Object.class,new ButtonRenderer(Color.red, Color.orange));
		JButton b=null;
		// The button is assigned inside the argument, so the same instance handed to the editor
		// can receive the listener on the next line.
		table.setDefaultEditor(Object.class,new ButtonEditor(b = new JButton(), null, null));
		b.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent ae) { JOptionPane.showConfirmDialog(table, "We got pressed!");}});
		table.setRowHeight(30);
		JFrame f = new JFrame();
			f.getContentPane().add(new JScrollPane(table));
		f.pack();
		f.show();
	}

}
