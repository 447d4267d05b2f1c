/*
 * Provides an editor panel for audit documents (.aud files), which hold a name, event terms that
 * must or must not be seen, and a run-for term. The constructor builds the widgets in setup and
 * then either loads a named file or, when no file is given, prompts for and writes a new default
 * document inside the current project. display copies the AuditInfo model into the widgets, and
 * save/updateModel copy the widgets back into it. Change detection serializes the model to XML and
 * compares it with origFile, which is refreshed after every load and write. closePanel offers to
 * save unsaved changes and then sets ai to null, which isClosed reports.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each instance edits one AuditInfo (ai) tied to one file path (fileName).
 */
public class AuditEditor extends ProjectAssetPanel
{

  public static final String AUDIT_DOC_LABEL = ModuleLegacy.resources.get("testing.ae.auditdoc");
  /**
   * Limits browse dialogs to the "aud" extension; getAuditDocFile uses it for both opening and
   * saving.
   */
  public static SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "aud" }, ModuleCore.resources.get("autogen.testing.AuditEditor.str.1"));

  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.AuditEditor");

  private static String title = ModuleLegacy.resources.get("testing.ae.title");

  private static final long serialVersionUID = -2332229561446025977L;

  /**
   * The model being edited; it is null once closePanel succeeds or when the constructor closes the
   * panel early.
   */
  private AuditInfo ai;
  /**
   * Stream info from the last load; when its type is not FILE_SYSTEM, save2XML always asks for a
   * file-system path before writing.
   */
  private StreamHelp.Info info;

  /**
   * Look through all the instances of this class and return one
   * that is editing the named file.
   */
  public static AuditEditor findExistingEditor (String fileName) 
  {
    // Scans only the direct children of the main control panel and compares fileName by exact
    // string equality, so one file reached through two different path spellings is not matched.
    IControlPanel cp = LisaFrame.getLisaMainPanel().getControlPanel();
    Component cs [] = cp.getComponents();
    for (int i=0; i<cs.length; i++) {
      if (cs[i] instanceof AuditEditor) {
        AuditEditor se = (AuditEditor)cs[i];
        if (se.fileName.equals(fileName)) {
          return se;
        }
      }
    }
    return null;
  }

  /**
   * Empty until a file is loaded or first saved; save2XML treats empty as "ask for a name".
   */
  private String fileName = "";
  /**
   * XML text of the model as last loaded or written; hasChanged compares a fresh serialization
   * against it.
   */
  private String origFile = "";
  private JLabel fileSavedAs;
  
  /**
   * Gives the anonymous listeners and the permission dialog in closePanel a reference to this
   * panel.
   */
  private AuditEditor me = this;

  private static final String openHelp = ModuleLegacy.resources.get("testing.ae.openhelp");
  private static final String saveHelp = ModuleLegacy.resources.get("testing.ae.savehelp");

  public AuditEditor (String stFile)
  { this(stFile, null); }

  public AuditEditor(String stFile, File auditDir)
  {
    try 
    {
      // If the project check fails, the panel is closed at once and ai stays null, so isClosed
      // reports true.
      if (! ensureProperProject(stFile)) 
        { closePanel(true); return; }
      // Must run before load, because load ends in display, which uses nameTF, events, runFor and
      // eventTable.
      setup();
      // no saved file specified/doc does not exist
      if (!load(stFile))
      {
        // For a named file, load has already closed this panel when it returns false.
        if (stFile != null) return;
        ai = new AuditInfo();
        fileName = "";
        
        // Only a current project whose directory contains the target directory leads to a default
        // document being created; otherwise the blank model is simply shown.
        if (LisaFrame.getLisaMainPanel().getCurrentProject() != null && 
            ProjectManager.hasDirInPath((stFile != null) ? new File(stFile) : auditDir, LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir())) 
        {
          if (stFile == null) 
          {
            // creating a new file
            if (!createDefaultAuditForProject(auditDir, LisaFrame.getLisaMainPanel().getCurrentProject())) 
            {
              closePanel(true);
              return;
            }
          }
          else 
          {
            // opening an existing file
            ai.setProjectRoot(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir().getPath());
          }
        }
        
        // Snapshots the blank or new model so that the fresh editor does not count as changed.
        updateOriginalFile();
      }
    }
    catch (Exception ex)
    {
      // Falls back to an empty model so that later calls made through ai have an object to work
      // on.
      cat.error(ModuleLegacy.resources.get("testing.ae.exondefault"), ex);
      ai = new AuditInfo();
    }
  }

  /**
   * Prompt for a name for a new AuditDoc and write the file to disk
   * @param auditDocsDir The directory to base the new AuditDoc on
   * @param project The project to add the AuditDoc to
   * @return Was a new AuditDoc document successfully created
   */
  private boolean createDefaultAuditForProject(File auditDocsDir, Project project) 
  {
    // With no directory given, the project's audit docs path is used.
    File dir = (auditDocsDir == null) ? new File(ProjectManager.getAuditDocsPath(project)) : auditDocsDir; 

    String defName = "AuditDoc";
    String name = defName;
    // dir.list() returns null when dir is not a readable directory; the default name is used then.
    String[] entries = (dir != null) ? dir.list() : null;
    if (entries != null && entries.length > 0) 
    {
      List<?> fileList = Arrays.asList(entries);
      
      // Picks the first free default name. With AuditDoc.aud and AuditDoc1.aud present, the loop
      // tries AuditDoc, then AuditDoc1, and stops at AuditDoc2. j never exceeds the entry count,
      // and n entries can block at most n candidates, so the loop ends.
      int j = 0;
      while ((fileList.contains(name + ".aud")) && (j < fileList.size())) 
      {
        name = defName + ++j;
      }
    }
    // The user may change the suggested name; null means the dialog was cancelled.
    name = LisaGuiPanel.getTextField(
        LisaFrame.getInstance(),
        ModuleLegacy.resources.get("project.new.auddoc.prompt.title"),
        ModuleLegacy.resources.get("project.new.auddoc.prompt.request"),
        name);
    if (name == null) 
    {
      return false; // cancel operation
    }
    fileName = dir.getPath() + File.separator + name + ".aud";
    ai.setName(name);
    ai.setProjectRoot(project.getProjectDir().getPath());
    try 
    {
      // The document is written to disk at once, so the project panel refresh below can list it;
      // on failure false is returned and the constructor closes the panel.
      writeFile();
    } catch (Exception ex) 
    {
      String msg = ModuleLegacy.resources.get("testing.suiteed.badsave") + " " + ex.toString();
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("testing.suiteed.badsaveMsg"), msg);
      return false;
    }
    master.refreshProjectPanel();
    return true; // operation succeeded
  }

  /**
   * Display the ai
   * Update the origFile
   */
  private void updateOriginalFile() 
  {
    // Round-trips the model through the widgets before the snapshot, so values the widgets
    // normalise (such as the trimmed name) do not show up later as changes.
    display();
    updateModel();
    origFile = writeToString(ai);
  }

  public Frame getFrame() 
  { return (Frame) (Object) getManager(); }

  public String getAppName () 
  { return title; }

  public String getContextHelpPage () 
  { return ModuleLegacy.resources.get("gui.help.auditeditor.page"); }

  public String getHelpString ()
  { return ModuleLegacy.resources.get("gui.help.auditeditor"); }

  public void setupFileMenu (JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) 
  {
    save.setEnabled(true);
    save.addActionListener(new ActionListener () { public void actionPerformed (ActionEvent e) { save2XML(false); } });
    saveAs.setEnabled(true);
    saveAs.addActionListener(new ActionListener () { public void actionPerformed (ActionEvent e) { save2XML(true); } });
    close.setText(ModuleLegacy.resources.get("testing.ae.close"));
    close.setEnabled(true); 
    // The close prompt is shown only while the panel is visible; a hidden panel is closed without
    // asking.
    close.addActionListener(new ActionListener () { public void actionPerformed (ActionEvent e) { closePanel(!me.isShowing()); } });
    closeAll.setEnabled(true); 
  }

  public void add2CommandsMenu (JMenu commandsMenu) 
  {
    // eventTable is null until setup runs, so the column editor is only rebuilt once the table
    // exists.
    if (eventTable != null) { prepTables(); }
  }

  private JTextField nameTF = new ITKOTextField(20);
  private EventAuditTM events = new EventAuditTM();
  private BrandedTable eventTable;
  private RunForPanel runFor = new RunForPanel();

  private void setup () 
  {
    setLayout(new ExpressionLayout());
    setBorder(BorderFactory.createEtchedBorder());
    eventTable = new BrandedTable(events, events, true, ModuleLegacy.resources.get("testing.ae.eventaudits"));
    eventTable.setBorder(Borders.createOuterBox());
    prepTables();
    // ExpressionLayout strings refer to components by the names they declare, including components
    // added later (events ends 8 above runFor, which sits 8 above bottom), so renaming one means
    // updating every string that cites it. The label and field are centred as a pair: with parent
    // 600, label 80 and field 200, x = (600-80-200-4)/2 = 158.
    add(new LisaLabel(ModuleLegacy.resources.get("testing.ae.docname")), "name = 'nameLabel'; h = max(h, name.h); place: x = (parent.w - w - name.w - 4) / 2");
    add(nameTF, "name = 'name'; x = nameLabel.rx + 4; h = nameLabel.h");
    add(eventTable, "name = 'events'; y = nameLabel.by + 8; place: rx = parent.rx; by = runFor.y - 8");
    add(runFor, "name = 'runFor'; size: y = events.by + 8; place: x = (parent.w - w) / 2; y = bottom.y - h - 8; by = bottom.y - 8");
    JPanel bt = new JPanel(new BorderLayout());
	bt.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
	
    fileSavedAs = new JLabel("");
    bt.add(fileSavedAs, "Center");
    add(bt, "name = 'bottom'; size: y = runFor.by + 8; place: y = parent.by - h; rx = parent.rx");
  }

  private void prepTables () 
  {
    // A non-editable combo in column 0 limits event cells to the known event names.
    JComboBox cb = new JComboBox<String>(sortedEventNames());
    cb.setEditable(false);
    TableColumn c = eventTable.getTable().getColumnModel().getColumn(0);
    c.setCellEditor(new DefaultCellEditor(cb));
    SwingMisc.autoResize(eventTable.getTable());
  }

  private String [] sortedEventNames () 
  {
    int pt = TestEvent.eventNames.length;
    String [] tmp = new String[pt];
    // Sorting a copy leaves the shared TestEvent.eventNames array in its original order.
    System.arraycopy(TestEvent.eventNames, 0, tmp, 0, pt);
    Arrays.sort(tmp);
    return tmp;
  }

  public void display () 
  {
    nameTF.setText(ai.getName());
    events.setRowData(ai.getMustSeeEventTerms(), ai.getMustNotSeeEventTerms());
    runFor.setRunForTerm(ai.getRunForTerm());
    SwingMisc.autoResize(eventTable.getTable());
    // When no file is known, the label and tab show the "n/a" resource text instead of an empty
    // path.
    String f = (fileName.length() == 0) ? ModuleLegacy.resources.get("testing.ae.na") : fileName;
    fileSavedAs.setText(ModuleLegacy.resources.get("lpe.savedas.appened", new String[]{f}));
    master.setTabTitle(ai.getName(), f, this);
  }

  /**
   * Is the filled-in data valid/reasonable
   */
  private String isEditorValid () 
  {
    // Returns null when valid, otherwise the first message found, checked in order: name,
    // conflicting events, run-for term.
    if (StrUtil.isEmpty(nameTF.getText())) { return ModuleLegacy.resources.get("testing.ae.neednameMsg"); }
    String dupeEvent = hasConflictingEvents();
    if (dupeEvent != null) { return ModuleLegacy.resources.get("testing.ae.conflictingEvents", new String[] { dupeEvent }); }
    return runFor.isEditorValid();
  }

  private void save () 
  {
    // Only the name is trimmed; a name of only blanks is already rejected by isEditorValid before
    // a save.
    ai.setName(nameTF.getText() != null ? nameTF.getText().trim() : null);
    events.saveIntoLists();
    ai.setRunForTerm(runFor.saveRunForTerm());
  }

  private static String getAuditDocFile (String title, int type, String help, boolean open, String defaultSaveFileName) 
  {
    String f = LisaBrowseForStreamButton.doBrowserDialog(type, open, title, "", fileFilter, LisaFrame.getMe(), defaultSaveFileName);
    return f;
  }

  /**
   * Validates the editor and writes the audit document, prompting for
   * a file name when none is known or when saving as a new file.
   */
  public boolean save2XML(boolean as)
  {
    // Nothing is written or copied into the model while the widgets hold invalid data.
    String msg = isEditorValid();
    if (msg != null)
    {
      LisaGuiPanel.errorMsg(this, title, msg);
      return false;
    }
    save();
    // Kept so that a cancelled file dialog restores the previous path, and to compare names on
    // Save As.
    String oldRun = fileName;
    try 
    {
      // Asks for a path when none is known, on Save As, or when the document came from a
      // non-file-system stream; the current name is suggested as the file name.
      if (fileName == null || fileName.length() == 0 || as || (info != null && info.getType() != StreamHelp.FILE_SYSTEM))
      {
        fileName = getAuditDocFile(ModuleLegacy.resources.get("testing.ae.savetitle"), StreamHelp.FILE_SYSTEM, saveHelp, false, nameTF.getText());
        if (fileName == null) 
        {
          fileName = oldRun;
          return false;
        }
      }
      // On Save As, a document name that matched the old file's stripped name follows the file to
      // its new stripped name; a name the user chose differently is kept.
      if (as && oldRun != null) 
      {
        String oname = StrUtil.safeString(StreamHelp.stripNameAway(oldRun, ".aud"));
        if (oname.equals(ai.getName())) { ai.setName(StreamHelp.stripNameAway(fileName, ".aud")); }
      }
      // writeFile also resets origFile, so hasChanged is false right after a successful save.
      writeFile();
      display();
      cat.info(ModuleLegacy.resources.get("testing.ae.saved2") + " " + fileName);
      LisaFrame.getLisaMainPanel().refreshProjectPanel();
      return true;
    } catch (Exception ex) 
    {
      // When nicerWriteErrorMsg returns true it has already reported the failure, so the generic
      // message is skipped.
      if (nicerWriteErrorMsg(ex)) { return false; }
      msg = ModuleLegacy.resources.get("testing.ae.badsave") + " " + ex.toString();
      LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.testing.AuditEditor.str.3"), msg);
      return false;
    }
  }

  private void writeFile () throws FileNotFoundException, IOException 
  {
    // Uses the same serialization as hasChanged, so the snapshot matches exactly what a later
    // comparison produces.
    String s = writeToString(ai);
    StreamHelp.writeFileOfString(fileName, s);
    PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs.getLisaPrefsObj(), fileName);
    // Set only after the write succeeds; if the write throws, the document still counts as
    // changed.
    origFile = s;
  }
  /**
   * Key of the recent-files list that both load and writeFile add paths to.
   */
  public static final String PREFILL_KEY = "Test Audit";

  /** convert to a String */
  public static String writeToString (AuditInfo ai) 
  { StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024); ai.writeXML(bw.getPW()); return bw.close(); }

  /**
   * Prompts for an audit document file to open.
   */
  public static String fileOpen (int type) 
  { 
    String tempFile = getAuditDocFile(ModuleLegacy.resources.get("testing.ae.opentitle"), type, openHelp, true, ""); 
    return tempFile;
  }

  public String getAuditFile () { return (fileName == null) ? "" : fileName; }

  public boolean isClosed () { return (ai == null); }

  public AuditInfo getAuditInfo () { return ai; }

  /**
   * Returns true only when fn is non-null, no other editor holds it and reading succeeds. A
   * duplicate closes this panel and selects the other editor, and a read error closes this panel;
   * both return false.
   */
  public boolean load (String fn)
  {
    boolean result = false;
    if (fn != null && !checkFileDupesExist(fn)) 
    {
      try
      {
        info = StreamHelp.fileOpenerWithInfo(fn);
        // The raw file text is replaced by updateOriginalFile with a fresh serialization, so
        // formatting that differs from writeXML output does not count as a change.
        origFile = StreamHelp.readFileIntoString(info.getStream());
        ai = new AuditInfo(new LisaDocument(fn, ".aud"));
        // A project root is filled in only when the file has none and lies inside the current
        // project's directory.
        if (LisaFrame.getLisaMainPanel().getCurrentProject() != null && ai.getProjectRoot() == null && ProjectManager.hasDirInPath(new File(fn), LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir())) 
        {
          ai.setProjectRoot(LisaFrame.getLisaMainPanel().getCurrentProject().getProjectDir().getPath());
        }
        fileName = fn;
        PrefillCombo.addPrefillEntry(PREFILL_KEY, LisaPrefs.getLisaPrefsObj(), fn);
        if (cat.isDebugEnabled()) cat.debug("Audit Doc loaded");
        updateOriginalFile();
        result = true;
      }
      catch (Exception ex) { cat.error(ModuleLegacy.resources.get("testing.ae.exondefault"), ex); closePanel(true); }
    }
    return result;
  }

  /**
   * Check to see if an editor already exists with the passed in file name
   * 
   * @param fn The filename to compare editors to
   * @return Does an editor exist with the passed in filename
   */
  private boolean checkFileDupesExist(String fn) 
  {
    // Forces this panel closed without a prompt and brings the existing editor's tab forward.
    AuditEditor ae = findExistingEditor(fn);
    if (ae != null) 
    {
      closePanel(true);
      master.setSelectedAppTab(ae);
      return true;
    }
    return false;
  }

  public boolean hasChanged ()
  {
    try 
    {
      // Copies the widgets into the model first, so unsaved edits are compared; any exception
      // counts as changed, so closing still prompts.
      updateModel(); 
      String newFile = writeToString(ai);
      return !newFile.equals(origFile);
    } catch (Exception ex) { cat.error(ModuleLegacy.resources.get("testing.ae.ex"), ex); return true; }
  }

  /**
   * Update internal model components
   */
  public void updateModel() 
  { save(); }

  public boolean closePanel(boolean mustClose)
  {
    try 
    {
      // mustClose skips the prompt entirely. Yes needs EDIT_AUDIT_DOCUMENT permission and a
      // successful save2XML; Cancel, closing the dialog, a denied permission or a failed save all
      // keep the panel open and return false.
      if (!mustClose && hasChanged()) 
      {
        String nm = ai.getName(); if (nm == null) nm = ModuleLegacy.resources.get("testing.ae.unknown");
        int todo = JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("testing.ae.saveQ") + " " + nm, title, JOptionPane.YES_NO_CANCEL_OPTION);
        switch (todo) 
        {
        case JOptionPane.YES_OPTION:
		  boolean hasEditAuditDocPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_AUDIT_DOCUMENT, false);
          if (!hasEditAuditDocPermission) 
          {
            User user = LisaSecurityManager.getCurrentUser();
            String msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.EDIT_AUDIT_DOCUMENT);
            LisaGuiPanel.errorMsg(me, title, msg);
            return false;
          }
          if (!save2XML(false)) return false; 
          break;
        case JOptionPane.NO_OPTION: break;
        case JOptionPane.CANCEL_OPTION: return false;
        case JOptionPane.CLOSED_OPTION: return false;
        }
      }
      // Clearing ai is what marks the editor closed for isClosed.
      ai = null; 
      this.destroy();
      return true;
    }
    catch (Exception ex) 
    {
      String msg = ModuleLegacy.resources.get("testing.ae.badclose");
      LisaGuiPanel.errorMsg(this, title, msg, ex);
      return false;
    }
  }

  /**
   * If there is not already an editor shown for name, show a new one.
   */
  public static void showEditor (String name)
  {
    IControlPanel cp = master.getControlPanel();
    Component cs [] = cp.getComponents();
    for (Component c : cs)
    {
      if (c instanceof AuditEditor)
      {
        AuditEditor ae = (AuditEditor)c;
        // Compares with getAuditFile, which turns a null path into "", and selects a matching tab
        // instead of opening a second editor.
        if (name.equals(ae.getAuditFile())) { cp.setSelectedComponent(c); return; }
      }
    }
    LisaFrame.getLisaMainPanel().setAuditEditorPanel(name);
  }

  /**
   * Search the LisaFrame's ControlPanel for an existing editor and return it
   * if it was found.
   */
  public static AuditEditor findExistingAuditEditor (String name)
  {
    // Unlike findExistingEditor, this also selects the matching tab as a side effect.
    IControlPanel cp = master.getControlPanel();
    Component cs [] = cp.getComponents();
    for (Component c : cs)
    {
      if (c instanceof AuditEditor)
      {
        AuditEditor se = (AuditEditor)c;
        if (name.equals(se.getAuditFile())) { cp.setSelectedComponent(c); return se; }
      }
    }
    return null;
  }

  /**
   * Do any of the event audits deal with the same event and in two separate
   * audit methods
   * @return The name of one of the conflicting events or null
   *         if no conflicts exist
   */
  private String hasConflictingEvents() 
  {
    // Compares every pair i<j (j is reset to i+1 on each outer step). A conflict is the same event
    // id and the same short description (two nulls count as equal) with differing mustSee values:
    // a must-see row and a must-not-see row for event X with no description return X's name.
    // Repeated rows on the same side are not reported.
    ArrayList<EventAuditRow> temp = new ArrayList<EventAuditRow>(events.all); 
    for (int i = 0, j = i + 1; i < (temp.size() - 1); i++, j = i + 1) 
    {
      EventAuditRow curr = temp.get(i);
      for (;j < temp.size(); j++) 
      {
        EventAuditRow nxt = temp.get(j);
        if ((curr.et.getEventId() == nxt.et.getEventId()) && 
            (StrUtil.safeEquals(curr.et.getShortDesc(), nxt.et.getShortDesc())) && 
            !(curr.mustSee.equals(nxt.mustSee))) 
        {
          return TestEvent.getNameFromID(curr.et.getEventId());
        }
      }
    }
    return null;
  }

}
