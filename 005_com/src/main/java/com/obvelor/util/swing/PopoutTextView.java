/*
 * Shows a string in a read-only or editable XML editor dialog with Ok and Cancel buttons, and lets
 * a JTable cell or JTextField open that dialog through a right-click menu or an Action.
 * launchExtendedView builds a dialog, stores it in the static currEditor and shows it. The caller
 * then checks currEditor's editable and changed flags and writes getText() back into the cell or
 * field. The paths that launch modally read currEditor as soon as the launch returns. The
 * non-modal table path waits for the window's windowClosed event instead. Only Ok with text that
 * differs from the original sets changed and stores the new text, while Cancel just closes the
 * dialog.
 */
package com.obvelor.util.swing;

import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;
import com.obvelor.util.Dependencies;
import com.obvelor.util.ISessionState;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * popout text viewer dialog.
 */
@SuppressWarnings("serial")
public class PopoutTextView extends JDialog implements ActionListener 
{
  /**
   * Static logger shared by every dialog instance and by the static helpers.
   */
  protected static Log cat = LogFactory.getLog(PopoutTextView.class.getName());
  /**
   * Created in getEditorTextPane while the constructor runs, so it is null only if construction
   * failed before that step.
   */
  public NetBeansEditorPanel editor;
  /**
   * Set to true only by Ok when the text differs, and never reset, so each dialog reports a single
   * editing session.
   */
  private boolean changed;
  /**
   * Passed to the editor when it is built, and read by the static helpers to decide whether to
   * write text back.
   */
  public boolean editable = false;
  /**
   * The most recently launched dialog, shared by all helpers and replaced by every launch, so a
   * helper must read it right after its own launch.
   */
  private static PopoutTextView currEditor;
  
  /**
   * Holds the initial text, which Ok replaces with the edited text, and getText returns whatever
   * it currently holds.
   */
  private String oldData;
  
  private ISessionState prefs;
  private boolean wrappable;
  private int wrapColumnWidth;
  
  /**
   * constructor
   */
  private PopoutTextView(Frame frame, String title, boolean modal, String data, boolean editable, ISessionState prefs, boolean wrappable, int wrapColumnWidth) 
  {
    // The owner frame, title and modality go to JDialog, and the remaining arguments are kept in
    // fields.
    super(frame, title, modal);
    // A failure while building the dialog is logged and not thrown, which leaves the caller with a
    // dialog that may be only partly built.
    try 
    {
      this.prefs = prefs;
      
      JPanel p = new JPanel(new BorderLayout(0, 0));
      this.setContentPane(p);

      // Must be assigned before getEditorTextPane runs at the next steps, because that method
      // reads it to make the editor editable or read-only.
      this.editable = editable;
      this.oldData = data;
      
      this.wrappable = wrappable;
      this.wrapColumnWidth = wrapColumnWidth;
      
      p.add(getEditorTextPane(data), BorderLayout.CENTER);
      p.add(getOkCancelPanel(), BorderLayout.SOUTH);
      // The preferred size goes on the content pane, and pack() then fits the dialog around it,
      // giving about 550x700 plus the window borders.
      p.setPreferredSize(new Dimension(550, 700));
      pack();
    }
    catch (Exception e) 
    {
      cat.error("Failed trying to construct a Text View...", e);
    }
  }
  
  public NetBeansEditorPanel getEditor()
  {
    return this.editor;
  }
  
  /**
   * was anything changed by the user?
   * @return true if the text was changed and confirmed with Ok.
   */
  public boolean isChanged()
  {
    return this.changed;
  }
  
  /**
   * get the text, none-the-less...
   * @return the text.
   * @throws Exception whenever
   */
  public String getText() 
  throws Exception
  {
    // Returns the stored copy and not the live editor text, so edits dismissed with Cancel never
    // show up here, and only an Ok that changed the text replaces the original.
    return this.oldData;
  }

  /**
   * get editor
   */
  private JPanel getEditorTextPane(String data) 
  {
    JPanel holder = new JPanel(new BorderLayout());
    
    // The editor is always of XML type, whatever the content is.
    this.editor = new NetBeansEditorPanel(EditorType.XML);
    editor.setEditable(this.editable);
    holder.add(editor, BorderLayout.CENTER);
    editor.setText(data);
    // Setting the caret to 0 after the text is set makes the view open at the top of the document.
    editor.setCaretPosition(0); //scroll
    return holder;
  }

  /**
   * get buttons
   */
  private JPanel getOkCancelPanel() 
  {
    JPanel p = new JPanel();

    JButton okButton = new JButton("Ok");
    // Only the "OK" command is tested in actionPerformed, so "CANCEL" or any other command just
    // closes the dialog.
    okButton.setActionCommand("OK");
    okButton.addActionListener(this);
    ITKODialog.addEnterToButton(okButton);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.setActionCommand("CANCEL");
    cancelButton.addActionListener(this);

    p.add(okButton);
    p.add(cancelButton);
    return p;
  }

  /**
   * over
   */
  private void done()
  {
    this.dispose();
  }

  /*
   * events
   */
  public void actionPerformed(ActionEvent e) 
  {
    if (e.getActionCommand().equals("OK")) 
    {
      try 
      {
        String text = this.editor.getText();
        // For example, if the original is "abc" and the user presses Ok without editing, the
        // strings match, changed stays false and nothing is written back. If reading the text
        // throws, the error is logged and the dialog still closes.
        if (!text.equals(this.oldData)) 
        {
          this.oldData = text;
          this.changed = true;
        }
      }
      catch (Exception ex) 
      {
        cat.error("Popout editor failed getting text from document", ex);
      }
    }
    // The dialog is disposed for both buttons, and disposing fires the windowClosed event that the
    // non-modal table path waits for.
    done();
  }

  /**
   * general gui tool to add this view to a JTable (or extended JTable)
   * via a MouseEvent right-click popup.
   */
  public static void addPopoutTextViewerJTable(final Frame f, final String title, JTable jt, final boolean modal, final boolean editable, final ISessionState prefs)
  {
    // Defaults to no wrapping with a wrap width of 80.
    addPopoutTextViewerJTable(f, title, jt, modal, editable, prefs, false, 80);
  }

  /**
   * general gui tool to add this view to a JTable (or extended JTable)
   * via a MouseEvent right-click popup.
   */
  public static void addPopoutTextViewerJTable(final Frame f, final String title, JTable jt, final boolean modal, final boolean editable, final ISessionState prefs,
                                               final boolean wrappable, final int wrapColumnWidth)
  {
    jt.setToolTipText("right click for extended view");
    // A new popup menu is built on each qualifying click, and the table and click point come from
    // that mouse event.
    jt.addMouseListener(new MouseAdapter() 
    {
      public void mouseClicked(MouseEvent e) 
      {
        if (isCorrectMouseEvent(e)) 
        {
          doJTablePopup(e, f, title, modal, editable, prefs, wrappable, wrapColumnWidth);
        }
      }
    });
  }

  /**
   * provide an action with a table, its caller owns it, we just make it and work on it.
   * 
   * @param am the manager that gets callbacks on mouse position
   */
  public static Action makePopoutTextViewerJTableAction(final ActionManager am, final Frame f, final String title, final JTable t, final boolean editable, final ISessionState prefs,
                                                        final boolean wrappable, final int wrapColumnWidth)
  {
    AbstractAction action = new AbstractAction("Launch Extended View...") 
    {
      public void actionPerformed(ActionEvent event) 
      {
        // The cell is found from the last mouse point recorded by the ActionManager, because the
        // ActionEvent carries no location.
        Point p = am.getLastMousePoint();
        final int row = t.rowAtPoint(p);
        final int col = t.columnAtPoint(p);
        TableModel tm = t.getModel();
        // Converts the view column and row to model indexes so the right value is read when
        // columns are reordered or rows are sorted.
        int newCol = t.convertColumnIndexToModel(col);
        // Reads from the model using the model row and column indexes. The write-back further down
        // uses the view row and column, which JTable.setValueAt converts itself.
        int modelRow = t.convertRowIndexToModel(row);
        Object obj = tm.getValueAt(modelRow, newCol);
        
        // Test for null because cell values may be null.
        String val = null;
        if(obj != null)
        	val = tm.getValueAt(modelRow, newCol).toString();
        else
        	val = "";
        
        // Always modal, so the currEditor read next is the dialog just launched by this action.
        launchExtendedView(f, title, val, true, editable, prefs, wrappable, wrapColumnWidth);
        // Writes back only when the dialog was editable and Ok changed the text.
        if (currEditor.editable && currEditor.changed) 
        {
          String txt = null;
          try 
          {
            txt = currEditor.getText();
          }
          catch (Exception exx) 
          {
            cat.error("Problem in text editor", exx);
          }
          if (txt == null) 
          {
            txt = "";
          }
          // A null result from getText is written as an empty string.
          t.setValueAt(txt, row, col);
        }
      }
    };
    
    return action;
  }

  /**
   * provide an action with a table, its caller owns it, we just make it and work on it.
   * 
   * @param am the manager that gets callbacks on mouse position
   */
  public static Action makePopoutTextViewerJTableAction(final ActionManager am, final Frame f, final JTable t, final ISessionState prefs, final boolean wrappable, final int wrapColumnWidth)
  {
    // Works like the overload above, but the title and editability come from the model's
    // isCellEditable.
    AbstractAction action = new AbstractAction("Launch Extended View...") 
    {
      public void actionPerformed(ActionEvent event) 
      {
        Point p = am.getLastMousePoint();
        final int row = t.rowAtPoint(p);
        final int col = t.columnAtPoint(p);
        TableModel tm = t.getModel();
        int newCol = t.convertColumnIndexToModel(col);
        int modelRow = t.convertRowIndexToModel(row);
        Object obj = tm.getValueAt(modelRow, newCol);
        
        // Test for null because cell values may be null.
        String val = null;
        if(obj != null)
        	val = tm.getValueAt(modelRow, newCol).toString();
        else
        	val = "";
          
        String title = "View cell value";
        // For example, an editable cell gets "View/Edit cell value" and an editable dialog, while
        // a read-only cell gets "View cell value" and a read-only dialog that can never trigger a
        // write-back.
        if(tm.isCellEditable(modelRow, newCol))
        	title = "View/Edit cell value";
          
        launchExtendedView(f, title, val, true, tm.isCellEditable(modelRow, newCol), prefs, wrappable, wrapColumnWidth);
        if (currEditor.editable && currEditor.changed) 
        {
          String txt = null;
          try 
          {
            txt = currEditor.getText();
          }
          catch (Exception exx) 
          {
            cat.error("Problem in text editor", exx);
          }
          if (txt == null) 
          {
            txt = "";
          }
          t.setValueAt(txt, row, col);
        }
      }
    };
    
    return action;
  }

  /**
   * general gui tool to add this view to a JTextField (or extended JTextField)
   * via a MouseEvent right-click popup.
   */
  public static void addPopoutTextViewerJTextFeild(final String title, JTextField jt, final boolean wrappable, final int wrapColumnWidth)
  {
    // Same right-click wiring as the table variant, but the dialog is always modal and is editable
    // only when the field is.
    jt.setToolTipText("Right click for more options");
    jt.addMouseListener(new MouseAdapter() 
    {
      public void mouseClicked(MouseEvent e) 
      {
        if (isCorrectMouseEvent(e)) 
        {
          doJTextPopup(e, title, wrappable, wrapColumnWidth);
        }
      }
    });
  }
  
  /**
   * last viewed one
   */
  public static PopoutTextView getCurrentViewer()
  {
    return currEditor;
  }
  
  /**
   * check mouse click
   */
  public static boolean isCorrectMouseEvent(MouseEvent e)
  {
    // Any of three cases counts as a menu request: the platform popup trigger, a click with Ctrl
    // held, or the right (button 3) mouse button.
    if (e.isPopupTrigger() || e.isControlDown() || ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)) 
    {
      return true;
    }
    return false;
  }
  
  /**
   * create and show a viewer for the given value; it becomes the current viewer.
   */
  public static void launchExtendedView(Frame f, String title, String value, boolean modal, boolean editable, ISessionState prefs, boolean wrappable, int wrapColumnWidth)
  {
    PopoutTextView pv = new PopoutTextView(f, title, modal, value, editable, prefs, wrappable, wrapColumnWidth);
    // currEditor is assigned before the dialog is shown, so when a modal show returns, the helpers
    // find this dialog there.
    currEditor = pv;
    SwingMisc.showDialogBox(f, pv, modal);
  }

  /**
   * click popup
   */
  private static void doJTablePopup(final MouseEvent e, final Frame f, final String title, final boolean modal, final boolean editable, final ISessionState prefs, 
                                    final boolean wrappable, final int wrapColumnWidth) 
  {
    JPopupMenu pop = new JPopupMenu();
    JMenuItem mi = null;

    // lev
    mi = new JMenuItem("Launch Extended View...");
    mi.setActionCommand("lev");
    // end of lev

    // add listener
    mi.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The table and the cell come from the original right-click event, not from where the menu
        // item was clicked.
        final JTable t = (JTable)e.getSource();
        final int row = t.rowAtPoint(e.getPoint());
        final int col = t.columnAtPoint(e.getPoint());
        TableModel tm = t.getModel();
        int newCol = t.convertColumnIndexToModel(col);
        Object obj = tm.getValueAt(t.convertRowIndexToModel(row), newCol);
        String val = obj != null ? obj.toString() : "";
        // For a non-modal launch, showing the dialog does not block, so the write-back waits
        // until the dialog is closed.
        launchExtendedView(f, title, val, modal, editable, prefs, wrappable, wrapColumnWidth);
        if (!modal)
        {
          // Kept in a local variable because another launch may replace currEditor before this
          // window closes.
          final PopoutTextView pv = currEditor;
          pv.addWindowListener(new WindowAdapter()
          {
            public void windowClosed(WindowEvent we)
            {
              if (pv.editable && pv.changed)
              {
                // Reads the stored field directly, which holds the edited text after an Ok that
                // changed it.
                String txt = pv.oldData;
                if (txt == null) txt = "";
                t.setValueAt(txt, row, col);
              }
            }
          });
        }
        else if (currEditor.editable && currEditor.changed)
        {
          String txt = null;
          try 
          {
            txt = currEditor.getText();
          }
          catch (Exception exx)
          {
            cat.error("Problem in text editor", exx);
          }
          if (txt == null) txt = "";
          t.setValueAt(txt, row, col);
        }
      }
    });
    
    pop.add(mi);
    
    pop.addSeparator();
    
    // The compare items use the same table and click point as the extended view.
    final JTable table = (JTable)e.getSource();
        
    final Point clickedPoint = e.getPoint();
        
    // add compare menu items.
    if(com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel.SelectLeftTextToCompareAction.getSelectedLeftText() != null)
    	pop.add(new JMenuItem(new com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel.SelectRightTextToCompareAction(
    			new com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel.JTableTextSource(table, clickedPoint))));
    
    pop.add(new JMenuItem(new com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel.SelectLeftTextToCompareAction(
    		new com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel.JTableTextSource(table, clickedPoint))));
        
    // show it (at mouse pos)
    pop.show((Component)e.getSource(), e.getX(), e.getY());
  }

  /**
   * click popup for jtextfeild
   */
  private static void doJTextPopup(final MouseEvent e, final String title, final boolean wrappable, final int wrapColumnWidth) 
  {
    JPopupMenu pop = new JPopupMenu();
    JMenuItem mi = null;

    // lev
    mi = new JMenuItem("Launch Extended View...");
    mi.setActionCommand("lev");
    // end of lev

    // add listener
    mi.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // The owner frame is looked up from the field, and the session state comes from
        // Dependencies because no prefs argument is passed in.
        JTextField t = (JTextField)e.getSource();
        Frame f = SwingMisc.findParentFrame(t);
        String val = t.getText();
        String useTitle = title;
        // A null title is replaced by one that matches the field's editability.
        if (useTitle == null) 
        {
          useTitle = t.isEditable() ? "Popout Text Editor" : "Popout Text Viewer";
        }
        launchExtendedView(f, useTitle, val, true, t.isEditable(), Dependencies.getSessionStateObj(), wrappable, wrapColumnWidth);
        if (currEditor.editable && currEditor.changed)
        {
          String txt = null;
          try 
          {
            txt = currEditor.getText();
          }
          catch (Exception exx)
          {
            cat.error("Problem in text editor", exx);
          }
          if (txt == null) txt = "";
          // The field gets the edited text, or an empty string if reading failed.
          t.setText(txt);
        }
      }
    });
    pop.add(mi);
    pop.show((Component)e.getSource(), e.getX(), e.getY());
  }
}
