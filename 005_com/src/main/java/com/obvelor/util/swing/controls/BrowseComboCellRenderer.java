/*
 * Paints each entry of a list or combo popup as one reused label, showing the entry text, the
 * list's selected or normal colors and font, and an icon picked by comparing the text with the
 * first four StreamHelp.TYPE_LIST entries or the literal "Directory".
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.StreamHelp;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

class BrowseComboCellRenderer extends JLabel implements ListCellRenderer
{
	protected static final Border noFocusBorder=BorderFactory.createEmptyBorder(1,1,1,1);
	protected ImageIcon fileIcon;
	protected ImageIcon cpathIcon;
	protected ImageIcon urlIcon;
	protected ImageIcon dirIcon;

	public BrowseComboCellRenderer(ImageIcon file, ImageIcon cpath, ImageIcon url)
	{
		setOpaque(true);
		setBorder(noFocusBorder);
		fileIcon=file;
		cpathIcon=cpath;
		urlIcon=url;
	}
	
	/**
	 * Only this constructor sets the directory icon; with the three-argument one it stays null,
	 * and "Directory" entries set no icon.
	 */
	public BrowseComboCellRenderer(ImageIcon file, ImageIcon cpath, ImageIcon url, ImageIcon dir)
	{
		this(file, cpath, url);
		dirIcon=dir;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		setComponentOrientation(list.getComponentOrientation());

		// Values must be non-null Strings: a non-String fails the cast and null fails the first
		// equals call.
		final String item=(String)value;
		if(isSelected)
		{
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		}
		else
		{
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		// The first TYPE_LIST entry always clears the icon; the later branches call setIcon only
		// when that icon was supplied.
		if(item.equals(StreamHelp.TYPE_LIST[0]))
			setIcon(null);
		else if(item.equals(StreamHelp.TYPE_LIST[1]))
		{
			if(fileIcon!=null)
				setIcon(fileIcon);
		}
		else if(item.equals(StreamHelp.TYPE_LIST[2]))
		{
			if(cpathIcon!=null)
				setIcon(cpathIcon);
		}
		else if(item.equals(StreamHelp.TYPE_LIST[3]))
		{
			if(urlIcon!=null)
				setIcon(urlIcon);
		}
		else if(item.equals("Directory"))
		{
			if(dirIcon!=null)
				setIcon(dirIcon);
		}

		setText(item);
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setBorder((cellHasFocus)?(UIManager.getBorder("List.focusCellHighlightBorder")):noFocusBorder);
		// The same label instance is returned for every cell, so each call recolors and relabels
		// it before it paints.
		return this;
	}

}
