/*
 * Adds find, replace and go-to-line support to a syntax text area. installDialogs builds a find
 * and a replace dialog owned by the given window, each with its own DefaultSearchListener on the
 * area, and makes them share one search context. It then adds a key listener that opens them on
 * Ctrl or Meta shortcuts. DefaultSearchListener runs the search engine call that matches each
 * dialog event against the area.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

public class Dialogs
{
	public static void installDialogs (RSyntaxTextArea area)
	{
		// Uses the root of the main console as owner, cast to Frame.
		installDialogs ((Frame) SwingUtilities.getRoot(AgentConsole.getInstance()), area);
	}
	 
	public static void installDialogs (Window owner, RSyntaxTextArea area)
	{
		FindDialog findDialog = null;
		ReplaceDialog replaceDialog = null;
		// Only Frame and Dialog owners are handled; any other window type returns with no dialogs
		// or keys installed.
		if (owner instanceof Frame)
		{
			findDialog = new FindDialog ((Frame) owner, new DefaultSearchListener (area));
			replaceDialog = new ReplaceDialog ((Frame) owner, new DefaultSearchListener (area));
		}
		else if (owner instanceof Dialog)
		{
			findDialog = new FindDialog ((Dialog) owner, new DefaultSearchListener (area));
			replaceDialog = new ReplaceDialog ((Dialog) owner, new DefaultSearchListener (area));
		}
		else
		{
			return;
		}
		
		// Sharing the find dialog's context keeps the search text and options the same in both
		// dialogs.
		replaceDialog.setSearchContext (findDialog.getSearchContext());
		installListeners (area, findDialog, replaceDialog);
	}
	
    private static void installListeners (final RSyntaxTextArea area, final FindDialog findDialog, final ReplaceDialog replaceDialog)
    {
		area.addKeyListener (new KeyAdapter()
		{
	        public void keyPressed (KeyEvent e)
	        {
	        	// Ctrl or Meta with F shows find, hiding replace first so only one of the two is
	        	// open.
	        	if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0 &&
	        			e.getKeyCode() == KeyEvent.VK_F)
	        	{
	        		if (replaceDialog.isVisible())
	        		{
	        			replaceDialog.setVisible (false);
	        		}
	        		
	        		findDialog.setVisible (true);
	        	}
	        	
	        	// Replace opens only while the area is editable, so read-only areas such as the
	        	// details dialog never show it.
	        	if (area.isEditable() && (e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0 &&
	        			e.getKeyCode() == KeyEvent.VK_R)
	        	{
	        		if (findDialog.isVisible())
	        		{
	        			findDialog.setVisible (false);
	        		}

	        		replaceDialog.setVisible (true);
	        	}
	        	
	        	if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK)) != 0 &&
	        			e.getKeyCode() == KeyEvent.VK_G)
	        	{
	        		if (findDialog.isVisible())
	        		{
	        			findDialog.setVisible (false);
	        		}
	        		
	        		if (replaceDialog.isVisible())
	        		{
	        			replaceDialog.setVisible (false);
	        		}
	        		
	        		// The go-to dialog is always owned by the main console frame, whatever owner
	        		// the find dialogs got, and its line limit is the area's line count.
	        		Frame f = (Frame) SwingUtilities.getRoot(AgentConsole.getInstance());
	        		GoToDialog dialog = new GoToDialog(f);
	        		dialog.setMaxLineNumberAllowed(area.getLineCount());
	        		dialog.setVisible(true);
	        		int line = dialog.getLineNumber();
	        		if (line>0)
	        		{
	        			try
	        			{
	        				int offset = area.getLineStartOffset(line-1);
	        				area.getFoldManager().ensureOffsetNotInClosedFold(offset);
	        				area.setCaretPosition(offset);
	        			}
	        			catch (BadLocationException ble)
	        			{
	        				UIManager.getLookAndFeel().provideErrorFeedback(area);
	        				ble.printStackTrace();
	        			}
	        		}
	        	}	        	
	        }
		});
    }
    
    
    private static class DefaultSearchListener implements SearchListener
    {
		private final RSyntaxTextArea m_area;
		
		public DefaultSearchListener (RSyntaxTextArea area)
		{
			m_area = area;
		}
		
		public void searchEvent (SearchEvent e)
		{
			SearchEvent.Type type = e.getType();
			SearchContext context = e.getSearchContext();
			SearchResult result = null;
	
			switch (type)
			{
				// Unknown event types fall through to mark-all.
				default:
				case MARK_ALL:
					result = SearchEngine.markAll (m_area, context);
					break;
				case FIND:
					result = SearchEngine.find (m_area, context);
					// A failed find or replace only gives error feedback, while REPLACE_ALL
					// reports its count in a message box.
					if (!result.wasFound())
					{
						UIManager.getLookAndFeel().provideErrorFeedback (m_area);
					}
					break;
				case REPLACE:
					result = SearchEngine.replace (m_area, context);
					if (!result.wasFound())
					{
						UIManager.getLookAndFeel().provideErrorFeedback (m_area);
					}
					break;
				case REPLACE_ALL:
					result = SearchEngine.replaceAll (m_area, context);
					JOptionPane.showMessageDialog(null, result.getCount() +" occurrences replaced.");
					break;
			}
			
			String text = null;
			if (result.wasFound())
			{
				text = "Text found; occurrences marked: " + result.getMarkedCount();
			}
			else if (type==SearchEvent.Type.MARK_ALL)
			{
				if (result.getMarkedCount()>0)
				{
					text = "Occurrences marked: " + result.getMarkedCount();
				}
				else
				{
					text = "";
				}
			}
			else
			{
				text = "Text not found";
			}
		}
	
		/**
		 * Returns the area's current selection to whoever asks through the listener interface.
		 */
		public String getSelectedText()
		{
			return m_area.getSelectedText();
		}
    }
}
