/*
 * Shows a message, an exception or both in a resizable JOptionPane dialog, or asks a yes/no
 * question and runs the matching callback. For messages, show() builds the content panel: a plain
 * label for text under 150 characters, a scrolling TextMessage for longer text, and a check box
 * that reveals the stack trace when a throwable is present. A soft reference to the last shown
 * message lets show() skip a message equal to one still being shown. Error messages are logged as
 * soon as they are constructed.
 */
package com.obvelor.util.swing;

import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserMessage implements ActionListener {
	protected static Log cat = LogFactory.getLog(UserMessage.class.getName());

	public static int INFO_MSG=JOptionPane.INFORMATION_MESSAGE;
	public static int ERROR_MSG=JOptionPane.ERROR_MESSAGE;
	public static int WARNING_MSG=JOptionPane.WARNING_MESSAGE;
	public static int PLAIN_MESSAGE=JOptionPane.PLAIN_MESSAGE;
	public static int QUESTION_MSG=JOptionPane.QUESTION_MESSAGE;

    /**
     * Equality uses only type, title and message text; owner, throwable and callbacks are ignored,
     * so the same text from two different errors counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserMessage)) {
            return false;
        }
        UserMessage c = (UserMessage)o;
        boolean type = c.type == this.type;
        boolean title = Objects.equals(c.title, this.title);
        boolean msg = Objects.equals(c.msg, this.msg);
        return type && title && msg;
    }
    
    @Override
    public int hashCode() {
        int result;
        result = type;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (msg != null ? msg.hashCode():0);
        return result;
    }

    /**
     * Read once at class load from the look and feel's control color and used as the background of
     * the text panels.
     */
    private static Color bg = UIManager.getColor("control");

    /**
     * Once the referent is collected, isDupeOfLast finds nothing and the next message is shown.
     */
    private static SoftReference<UserMessage> lastum;
	private Component owner;
	private int type;
	private String title;
	private String msg;
	private Throwable tw;

	private Component cMsg=null;
	/**
	 * Non-null only from dialog creation until showDialogBox returns; isDupeOfLast and
	 * actionPerformed depend on this.
	 */
	private JDialog jd=null;
	
	private boolean showStack=false;

	// the answers of a yes/no question (QUESTION_MSG)
	private Runnable yes;
	private Runnable no;

	//no default constructor
	
	public UserMessage(Component owner, int type, String title, String msg, Throwable tw) {
		this.owner=owner;
		this.type=type;
		this.title=title;
		this.msg=msg;
		this.tw=tw;

		if (type==ERROR_MSG) {
			cat.error(msg,tw);
		}

	}

	/**
	 * A yes/no question: show() asks it and runs yes or no (either may be null) after the answer.
	 */
	public UserMessage(Component owner, String title, String msg, Runnable yes, Runnable no) {
		this(owner, QUESTION_MSG, title, msg, null);
		this.yes=yes;
		this.no=no;
	}

	public void show() {
		cat.debug("going to show");

		if (type==QUESTION_MSG) {
			int answer=JOptionPane.showConfirmDialog(SwingMisc.findParentContainer(owner), msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Any answer other than Yes, including closing the dialog, runs the no callback.
			Runnable r = answer==JOptionPane.YES_OPTION ? yes : no;
			if (r!=null) {
				r.run();
			}
			return;
		}

		Container pcomp=SwingMisc.findParentContainer(owner);
		JPanel smp=getScrollableMsgPanel();

        if (isDupeOfLast()) {
            return;
        }
        
        // From here, later equal messages are suppressed while this one's dialog field is set.
        lastum = new SoftReference<UserMessage>(this);

		JOptionPane jp=new JOptionPane(smp,type);

		jd=jp.createDialog(pcomp,title);
		jd.setResizable(true);

		SwingMisc.showDialogBox(jd,true);
		// Clearing jd marks this message as no longer shown, so an equal message may appear again.
		jd=null;
	}
    
    // true if an equal message is still being shown
    private boolean isDupeOfLast() {
        if (lastum == null) {
            return false;
        }
        UserMessage um = lastum.get();
        if (um == null) {
            return false;
        }
        if (um.jd == null) {
            return false;
        }
        return um.equals(this);
    }
    
	/**
	 * Hides and disposes the dialog while it is set; after show() has cleared jd this does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		if (jd!=null) {
			jd.setVisible(false);
			jd.dispose();
		}
	}

	/**
	 * Chooses content by which of msg and tw are present: both give the message plus a show-stack
	 * check box, message only gives a label or text panel, throwable only gives the stack panel,
	 * and neither gives a no-message label. Any exception while building falls back to a generic
	 * error label.
	 */
	private JPanel getScrollableMsgPanel() {
		JPanel smp = new JPanel();
		smp.setLayout(new BorderLayout());

		try {
			if (msg!=null && tw!=null) {
				if (msg.length()<150) {
					cMsg=getStandardLabelPanel();
				} else {
					cMsg=getMessagePanel();
				}
			
				JCheckBox showStackCB=new JCheckBox(StrUtil.get("um.showstack.cb"));
				JPanel p=new JPanel(new FlowLayout(FlowLayout.CENTER)); 
				p.add(showStackCB);
				
				smp.add(cMsg, BorderLayout.CENTER);
				smp.add(p, BorderLayout.SOUTH);

				showStackCB.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						showStack=showStackCB.isSelected();
						// Unticking does nothing, so the stack panel stays once shown; ticking
						// again rebuilds the panel with a new stack panel.
						if (!showStack) { return; }

						smp.removeAll();
						smp.add(cMsg, BorderLayout.NORTH);
						smp.add(getThrowablePanel(), BorderLayout.CENTER);
						// show() sets jd before the user can click, so the dialog is repacked and
						// recentred around the larger content.
						jd.pack();
						SwingMisc.centerWindow(jd);
						SwingMisc.repaintContainer(jd);
						SwingMisc.repaintContainer(smp);
					}
				});

			} else if (msg!=null && tw==null) {
				if (msg.length()<150) {
					smp.add(getStandardLabelPanel(), BorderLayout.CENTER);
				} else {
					smp.add(getMessagePanel(), BorderLayout.CENTER);
				}

			} else if (msg==null && tw!=null) {
				smp.add(getThrowablePanel(), BorderLayout.CENTER);

			} else {
				smp.add(new JLabel((StrUtil.get("um.nomessage"))), BorderLayout.CENTER);
			}
		} catch (Exception e) {
			smp.add(new JLabel(StrUtil.get("common.veryblanderror.error")));
		}

		return smp;
	}

	/**
	 * Captures printStackTrace output into a string; a null throwable gives a localized
	 * placeholder.
	 */
	private String getStackTrace(Throwable tw) {
		if (tw==null) {
			return StrUtil.get("um.noex.msg");
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tw.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

    private Component getMessagePanel() throws Exception {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(createGroupBox((StrUtil.get("um.message.g")), 2, 2, 2, 2));
        // A column cap of -1 means the default of 60, with at most 5 visible rows; the stack panel
        // allows 10.
        TextMessage tm = new TextMessage(msg, -1, 5, true);
        tm.applyColors(null, bg);
        p.add(tm.getComponent(), BorderLayout.CENTER);
        return p;
    }

    private Component getThrowablePanel() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(createGroupBox((StrUtil.get("um.stack.g")), 2, 2, 2, 2));
        TextMessage tm = new TextMessage(getStackTrace(tw), -1, 10, true);
        tm.applyColors(null, bg);
        p.add(tm.getComponent(), BorderLayout.CENTER);
        return p;
    }
    
	private Component getStandardLabelPanel() {
		JPanel p=new JPanel(new BorderLayout());
		// The group box appears only alongside a throwable, framing the message above the stack
		// check box.
		if (tw!=null) { p.setBorder(createGroupBox((StrUtil.get("um.message.g")),10,10,10,10)); }
		JLabel l = new JLabel(msg);
		p.add(l, BorderLayout.CENTER);
		return p;
	}

	private Border createGroupBox(String title, int top, int left, int bottom, int right) {
		return Borders.createGroupBox(title, top, left, bottom, right);
	}

	/**
	 * Demo: opens a frame and shows an error message built from a thrown exception, which also
	 * logs it.
	 */
	public static void main (String args[]) {
		String msgs="We threw up all over the place so for pete's sake clean yourself up!!";

		try {
			throw new Exception("PUKE!!!!");

		} catch (Throwable t) {
			Frame f=new Frame();
			f.show();

			UserMessage um=new UserMessage(f, ERROR_MSG, "Title", msgs,t);
			um.show();
		}
	}
}
