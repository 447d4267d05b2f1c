/*
 * Uses the same binding scheme as ITKOTextArea, on a JTextField. A bound StringBuffer is rewritten
 * on every setText and every getText, and through a key listener on each key press, release and
 * typed character. Each constructor also registers the field with PopoutTextView through setup.
 */
package com.obvelor.util.swing.controls;

import com.obvelor.util.swing.PopoutTextView;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class ITKOTextField extends JTextField
{
	private	StringBuffer	boundTo;
	
	public ITKOTextField()
		{
		super();
		setup();
		}


	public ITKOTextField(int col)
		{
		super(col);
		setup();
		}


	public ITKOTextField(String text)
		{
		super(text);
		setup();
		}


	public ITKOTextField(String text, int col)
		{
		super(text, col);
		setup();
		}


	public ITKOTextField(Document doc, String text, int col)
		{
		super(doc, text, col);
		setup();
		}


	/*================================================================*/


	private void setup()
		{
		PopoutTextView.addPopoutTextViewerJTextFeild(null, this, true, 80);
		}


	/*================================================================*/

	
	public void setBinding (StringBuffer sb)
		{
		// Only the first binding installs the key listener, so binding again does not stack
		// listeners.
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
		// Requires a non-null sb; because boundTo is assigned first, setText rewrites the buffer
		// with its own earlier content.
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
		// A null from the superclass is reported as an empty string and leaves the buffer
		// untouched.
		if (s == null) return "";
		if (boundTo != null)
			{
			boundTo.setLength(0);
			boundTo.append(s);
			}
		return s;
		}
	}
