/*
 * Extends JTextArea so that a caller-owned StringBuffer can mirror the text. setText writes
 * through to the buffer and getText refreshes it. Once bound, every key event calls getText, which
 * keeps the buffer current while the user types.
 */
package com.obvelor.util.swing.controls;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextArea;

public class ITKOTextArea extends JTextArea
{
	private	StringBuffer	boundTo;


	public ITKOTextArea(String text, int rows, int cols)
		{
		super(text, rows, cols);
		}


	/*================================================================*/

	
	public void setBinding (StringBuffer sb)
		{
		// Only the first binding adds the key listener; a later binding swaps the buffer and
		// reuses that listener.
		if (boundTo == null)
			{
			addKeyListener(new KeyListener()
				{
				public void keyTyped (KeyEvent e) { getText(); }
				public void keyPressed (KeyEvent e){ getText(); }
				public void keyReleased (KeyEvent e){ getText(); }
				});
			}
		boundTo = sb;
		// sb must be non-null; boundTo is assigned first, so setText rewrites the buffer with its
		// own earlier content.
		if (sb.length() > 0) setText (sb.toString());
			else setText ("");
		}


	/*================================================================*/
	// Overrides


	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#setText(java.lang.String)
	 */
	public void setText(String s)
		{
		super.setText(s);
		if (boundTo != null)
			{
			boundTo.setLength(0);
			if (s != null)
				{
				boundTo.append(s);
				}
			}
		}


	/* (non-Javadoc)
	 * @see javax.swing.text.JTextComponent#getText()
	 */
	public String getText()
		{
		String s = super.getText();
		if (s == null) return "";
		if (boundTo != null)
			{
			boundTo.setLength(0);
			boundTo.append(s);
			}
		return s;
		}
	}
