/*
 * Shows a block of text in a read-only, application-modal syntax text area with find and go-to
 * keys, and offers a quote-aware string splitter.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.devconsole.AgentConsole;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class DetailsDialog extends JDialog
{
	private static final Icon NO_ICON = AgentConsole.getIcon ("noicon.png");
	
	/**
	 * Double quotes toggle quoting and are dropped, and delimiters inside quotes are kept, so
	 * a,"b,c" split on ',' gives [a, b,c]. The last token is always added, so empty input yields
	 * one empty string.
	 */
	public static List<String> split (String input, char delimiter)
	{
	    List<String> ret = new ArrayList<String>();
	    StringBuilder sb = new StringBuilder();
	    char[] inputChars = input.toCharArray();
	    boolean inQuotes = false;
	    for (char c : inputChars) {
	    	if (c == '"') {
		    inQuotes = !inQuotes;
	    	} else if (c == delimiter && !inQuotes) {
		   ret.add(sb.toString());
		   sb = new StringBuilder();
	    	} else {
		   sb.append(c);
	    	}
	    }  
	    ret.add(sb.toString());
	    return ret;
	}	
	public DetailsDialog (String text)
	{
		super ((Window) SwingUtilities.getRoot(AgentConsole.getInstance()), "Acme Application Trace Kit", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage (((ImageIcon)NO_ICON).getImage());
      
        RSyntaxTextArea textArea = new RSyntaxTextArea ();
        textArea.setText (text);
        // Starts the view at the top of the text rather than at its end.
        textArea.setCaretPosition(0);
        textArea.setEditable(false);
		getContentPane().add(new RTextScrollPane (textArea));
		// Passing this dialog as owner makes it the parent of the find and replace dialogs.
		Dialogs.installDialogs(this, textArea);
        setSize (new Dimension (600, 400));
        setLocationRelativeTo(AgentConsole.getInstance());
	}
}
