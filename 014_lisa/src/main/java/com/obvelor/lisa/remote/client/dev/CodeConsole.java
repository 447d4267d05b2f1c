/*
 * Provides an internal frame where scripts are typed into tabbed editors and evaluated on the
 * selected agent, or on several agents at once, with each result shown in a read-only pane under
 * the editor. Its toolbar also guides the user through creating an extension from a template,
 * compiling it with javac loaded from the tools jar into a jar whose manifest names the class, and
 * uploading that jar. An administration popup adds a file browser, a VM bounce and a heap dump.
 * The UI is built lazily by setup, which getInput and getOutput call first, and both find the
 * selected tab's editors by their position in its split pane. Remote calls and builds run on new
 * threads and post text back to the output pane through SwingUtilities.invokeLater, while
 * evaluated scripts go into parallel history lists and a history file in the temp directory.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.CloseableURLClassLoader;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.devconsole.JavaTools;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;

/**
 * Implements IConsole: getButton supplies the button that opens this frame, clear does nothing,
 * and update re-enables the administration button from the current selection. Construction only
 * wires that button, and the rest of the frame is built the first time an editor is needed.
 */
@SuppressWarnings("rawtypes")
public class CodeConsole extends JInternalFrame implements IConsole
{
    /**
     * Platform line separator, used only to join the lines of the extension templates; history
     * entries, rebuilt source and build messages use \r\n instead.
     */
    private static final String CR = System.getProperty ("line.separator");

    /**
     * Icons are loaded once per class through AgentConsole.getIcon and shared by every instance
     * and every tab.
     */
    private static final Icon CODE_ICON = AgentConsole.getIcon("Coding_24.png");
    private static final Icon FILES_ICON = AgentConsole.getIcon("FileCommander_24.png");
    private static final Icon EVAL_ICON = AgentConsole.getIcon("eval.png");
    private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    private static final Icon DUMP_ICON = AgentConsole.getIcon("DumpHeap2_24.png");
    private static final Icon BOUNCE_ICON = AgentConsole.getIcon("Bounce2_24.png");
    private static final Icon NEW_EXTENSION_ICON = AgentConsole.getIcon("NewAgent_24.png");
    private static final Icon WRITE_ICON = AgentConsole.getIcon("EditAgent_24.png");
    private static final Icon BUILD_ICON = AgentConsole.getIcon("Build_24.png");
    private static final Icon UPLOAD_ICON = AgentConsole.getIcon("Upload2_24.png");
    private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("xstart.png");
    private static final Icon VSE_ICON = AgentConsole.getIcon("vse.png");
    private static final Icon BROKER_ICON = AgentConsole.getIcon("puzzle.png");
    private static final Icon DOWN_ICON = AgentConsole.getIcon("down.png"); 
    private static final Icon UP_ICON = AgentConsole.getIcon("up.png"); 
    private static final Icon ADMIN_ICON = AgentConsole.getIcon("Home_24.png");
    /**
     * Set at the very start of setup so that later calls, including the getInput call setup itself
     * makes while restoring history, return at once instead of building the UI a second time.
     */
    private boolean m_setup;

    private AgentConsole m_mainConsole;

    /**
     * Size and position given to the constructor; they are applied only when setup runs, not at
     * construction.
     */
    private Dimension m_dimension;
    private Point m_location;
    /**
     * Button handed out by getButton; clicking it shows and selects this frame and puts the caret
     * at the top of the current editor.
     */
    private JButton m_viewScript = new JButton(CODE_ICON);

    /**
     * Each tab holds one JSplitPane made by makeContentPane; getInput and getOutput always act on
     * the selected tab, so switching tabs changes which editor builds, evaluations and history
     * navigation read and write.
     */
    private JTabbedPane m_tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    
    /**
     * Jar written by the last successful build; both extension file choosers preselect it, and it
     * stays null until a build succeeds.
     */
    private File m_lastBuilt;

    /**
     * Parallel lists: entry i of the input list is a script and entry i of the output list is the
     * text the output pane held when that script was evaluated. Entries loaded from the history
     * file get an empty output.
     */
    private List m_historyInput = new ArrayList();
    private List m_historyOutput = new ArrayList();
    /**
     * Index of the history entry being shown; a value equal to the list size means past the newest
     * entry, which is where both eval and the history load leave it.
     */
    private int m_historyIndex = 0; 
    /**
     * History lives in the system temp directory; the agent directory is used only when
     * java.io.tmpdir is not set. Entries are separated by lines starting with '#'.
     */
    private File m_history = new File(System.getProperty("java.io.tmpdir", FileUtils.getAgentDir()) + File.separator + ".console_history");
    /**
     * Opened at the end of setup after the history file has been read; it stays null if opening
     * fails, and eval then skips writing to disk.
     */
    private BufferedWriter m_historyWriter;

    /**
     * Items of the administration popup; both return without acting when there is no selection or
     * the selected agent is a console.
     */
    private JMenuItem m_dump = new JMenuItem("Dump Heap", DUMP_ICON);
    private JMenuItem m_bounce = new JMenuItem("Bounce", BOUNCE_ICON);

    private JButton m_prev = new JButton(UP_ICON);
    private JButton m_next = new JButton(DOWN_ICON);

    /**
     * Opens the administration popup; enabled only while an agent that is not a console is
     * selected, and kept in step by update.
     */
    private JButton m_advanced = new JButton("Administration", ADMIN_ICON);

    /**
     * Wires only the show button; nothing else of the frame exists until setup runs, which happens
     * on the first getInput or getOutput call, for example from that button's handler.
     */
    public CodeConsole(AgentConsole mainConsole, Dimension dimension, Point location)
    {
        // Title, then resizable, closable and maximizable true, iconifiable false.
        super("Script", true, true, true, false);
        // Closing hides the frame, so the tabs, history lists and history writer survive and the
        // show button can bring it back.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        m_mainConsole = mainConsole;
        m_dimension = dimension;
        m_location = location;

        m_viewScript.setToolTipText("Show Code Window");
        // In standalone mode the button also gets a text label centred under its icon.
        if (mainConsole.isStandalone())
        {
            m_viewScript.setText("Code");
            m_viewScript.setVerticalTextPosition(AbstractButton.BOTTOM);
            m_viewScript.setHorizontalTextPosition(AbstractButton.CENTER);
        }

        m_viewScript.addActionListener(new ActionListener() { 
           public void actionPerformed(ActionEvent e) {
               try {
               // Order matters: the frame is made visible before it is brought to the front and
               // selected, and getInput here also triggers setup on first use. A vetoed selection
               // skips the caret reset but leaves the frame shown.
               setVisible(true);
               toFront();
               setSelected(true);
               getInput().select(0,0);
               getInput().setCaretPosition(0);
               } catch (PropertyVetoException err) {}
           }
        });
    }

    /**
     * Builds the whole frame once: the extension toolbar, the administration popup, the history
     * buttons, the first code tab and the restored history. Every path into the editors passes
     * through here via getInput or getOutput.
     */
    void setup()
    {
        if (m_setup)
            return;

        m_setup = true;

        setFrameIcon(NO_ICON);

        // Size, visibility and location come from the values given to the constructor.
        setSize(m_dimension);
        setVisible(true);
        setLocation(m_location);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        // Popup of the Create button: three items that load a template and one that loads source
        // back from an existing extension jar.
        final JPopupMenu transOrVseMenu = new JPopupMenu();

        JMenuItem mi1 = new JMenuItem("Pathfinder Extension");
        mi1.setIcon(TRANSACTIONS_ICON);
        mi1.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
            {
                // Only non-blank text asks for confirmation, and only an explicit No cancels, so
                // closing the dialog still replaces the script.
                if (getInput().getText().trim().length() > 0)
                {
                    if (JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?", "Confirmation Required", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                        return;
                }

                // First template: a class extending AbstractInterceptor whose block, preProcess
                // and postProcess delegate to super. The build step later takes the package from
                // the line starting 'package ' and the class name from the line starting 'public
                // class ', so edited code must keep those lines in that form.
                StringBuffer sb = new StringBuffer();
                sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
                sb.append(CR);
                sb.append("import com.obvelor.lisa.remote.transactions.interceptors.AbstractInterceptor;").append(CR);
                sb.append("import com.obvelor.lisa.remote.transactions.TransactionFrame;").append(CR);
                sb.append("import com.obvelor.lisa.remote.utils.Log;").append(CR);
                sb.append(CR);
                sb.append("/** You may rename your interceptor class here - by default the extension jar will use the same name */").append(CR);
                sb.append("public class MyInterceptor extends AbstractInterceptor {").append(CR);
                sb.append(CR);
                sb.append("    /** Returns true iff this call should not be intercepted */").append(CR);
                sb.append("    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {").append(CR);

                sb.append("        return super.block(wayIn, src, spec, clazz, method, signature, args, ret);").append(CR);
                sb.append("    }").append(CR);
                sb.append(CR);

                sb.append("    /** Returns true iff this call should not be intercepted */").append(CR);
                sb.append("    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {").append(CR);
                sb.append("        return super.preProcess(frame, src, spec, clazz, method, signature, args, ret);").append(CR);
                sb.append("    }").append(CR);
                sb.append(CR);

                sb.append("    /** Returns true iff this call should not be intercepted */").append(CR);
                sb.append("    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {").append(CR);
                sb.append("        return super.postProcess(frame, src, spec, clazz, method, signature, args, ret);").append(CR);
                sb.append("    }").append(CR);

                sb.append("}");
                
                // Replaces the whole editor text and tells the user that Build is the next step.
                getInput().setText(sb.toString());
                getOutput().setText("Modify the code above and proceed to Step 2. Build.");

                transOrVseMenu.setVisible(false);
            }
        });

        JMenuItem mi2 = new JMenuItem("Java VSE Extension");
        mi2.setIcon(VSE_ICON);
        mi2.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
            {
                if (getInput().getText().trim().length() > 0)
                {
                    if (JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?", "Confirmation Required", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                        return;
                }

                // Second template extends AbstractVSEInterceptor with record and hijack hooks plus
                // onNewStream for registering converters. Its wildcard imports all come from
                // packages the build step skips, so they pass the build's wildcard check.
                StringBuffer sb = new StringBuffer();
                sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
                sb.append(CR);
                sb.append("import com.obvelor.lisa.remote.instrument.Rules;").append(CR);
                sb.append("import com.obvelor.lisa.remote.vse.*;").append(CR);
                sb.append("import com.obvelor.lisa.remote.utils.*;").append(CR);
                sb.append("import com.obvelor.lisa.xstream.*;").append(CR);
                sb.append("import com.obvelor.lisa.xstream.converters.*;").append(CR);
                sb.append("import com.obvelor.lisa.xstream.io.*;").append(CR);
                sb.append(CR);
                sb.append("/** You may rename your vse interceptor class here - by default the extension jar will use the same name */").append(CR);
                sb.append("public class MyVSEInterceptor extends AbstractVSEInterceptor {").append(CR);
                sb.append(CR);
                sb.append("    /** Returns true iff this call should not be intercepted */").append(CR);
                sb.append("    public boolean onPreRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {").append(CR);
                sb.append("        return super.onPreRecord(frame, src, clazz, method, signature, args, ret);").append(CR);
                sb.append("    }").append(CR);
                sb.append(CR);
                sb.append("    /** Returns true iff this call should not be intercepted */").append(CR);
                sb.append("    public boolean onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {").append(CR);
                sb.append("        return super.onPostRecord(frame, src, clazz, method, signature, args, ret);").append(CR);
                sb.append("    }").append(CR);
                sb.append(CR);
                sb.append("    /** Returns the result to override with, Rules.NO_HIJACK to use the live system, or Rules.PROCEED to keep going with VSE */").append(CR);
                sb.append("    public Object onPreHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) throws Exception {").append(CR);
                sb.append("        return super.onPreHijack(frame, src, clazz, method, signature, args, ret);").append(CR);                
                sb.append("    }").append(CR);
                sb.append(CR);
                sb.append("    /** Returns the result to override with */").append(CR);
                sb.append("    public Object onPostHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) throws Exception {").append(CR);
                sb.append("        return super.onPostHijack(frame, src, clazz, method, signature, args, ret);").append(CR);                
                sb.append("    }").append(CR);
                sb.append(CR);
                sb.append("    /** Register custom converters here to control (de)serialization */").append(CR);
                sb.append("    public void onNewStream(XStream xs) {").append(CR);
                sb.append(CR);
                sb.append("    }").append(CR);
                sb.append("}");
                
                getInput().setText(sb.toString());
                getOutput().setText("Modify the code above and proceed to Step 2. Build.");

                transOrVseMenu.setVisible(false);
            }
        });

        JMenuItem mi3 = new JMenuItem("Broker Extension");
        mi3.setIcon(BROKER_ICON);
        mi3.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
            {
                if (getInput().getText().trim().length() > 0)
                {
                    if (JOptionPane.showConfirmDialog(CodeConsole.this, "This will overwrite the current script. Continue?", "Confirmation Required", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                        return;
                }

                // Third template implements IAssemblyExtension; the build step finds 'implements
                // IAssemblyExtension' in the text and therefore writes the Broker-Extension
                // manifest key and compiles at level 1.5.
                StringBuffer sb = new StringBuffer();
                sb.append("package com.obvelor.lisa.remote.ext;").append(CR);
                sb.append(CR);
                sb.append("import com.obvelor.lisa.remote.plumbing.IAssemblyExtension;").append(CR);
                sb.append("import com.obvelor.lisa.remote.transactions.TransactionFrame;").append(CR);
                sb.append("import com.obvelor.lisa.remote.utils.Log;").append(CR);
                sb.append(CR);
                sb.append("/** You may rename your broker extension class here - by default the extension jar will use the same name */").append(CR);
                sb.append("public class MyExtension implements IAssemblyExtension {").append(CR);
                sb.append(CR);
                sb.append("    /** Returns true iff automatic assembly should be bypassed */").append(CR);
                sb.append("    public boolean onTransactionReceived(TransactionFrame frame) {").append(CR);
                sb.append("        return false;").append(CR);
                sb.append("    }").append(CR).append("}");
                
                getInput().setText(sb.toString());
                getOutput().setText("Modify the code above and proceed to Step 2. Build.");

                transOrVseMenu.setVisible(false);
            }
        });

        // Loads the source back out of a built extension jar so it can be edited and rebuilt.
        JMenuItem mi4 = new JMenuItem("Edit Extension");
        mi4.setIcon(WRITE_ICON);
        mi4.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
                chooser.setDialogTitle("Choose an Agent or Broker extension jar");
                // The filter opens each candidate jar to read its manifest, so listing a directory
                // opens every jar in it; a jar is shown when either extension attribute is
                // present, and jars that cannot be read are hidden.
                chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter()
                    {
                    public boolean accept (File file)
                    {
                      if (file.isDirectory())
                          return true;

                      if (file.getName().endsWith (".jar"))
                      {
                        try (JarFile jar = new JarFile (file))
                          {

                          String key = null;
                          if (jar.getManifest() == null)
                            return false;
                          key = jar.getManifest().getMainAttributes().getValue ("Agent-Extension");
                          if (key == null)
                            key = jar.getManifest().getMainAttributes().getValue ("Broker-Extension");
                          if (key == null)
                              return false;
                          return true;
                        }
                        catch (IOException ioe)
                          {
                          return false;
                        } 
                      } 
                      return false;
                    }
                    
                    public String getDescription()
                    {
                        return "Agent or Broker Extension jars"; 
                    } 
                  }
                );
                // Only the extension filter is offered, so other files are not listed.
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.setSelectedFile(m_lastBuilt);

                int ret = chooser.showDialog(CodeConsole.this, "Choose file");

                if (ret == JFileChooser.APPROVE_OPTION)
                {
                    File file = chooser.getSelectedFile();

                    // The manifest is checked again after the choice, because a typed file name
                    // can bypass the chooser's filter.
                    try (JarFile jar = new JarFile (file))
                    {

                    String key = null;
                    if (jar.getManifest() != null)
                    {
                        // Agent-Extension is read first, so it wins when a jar carries both
                        // attributes.
                        key = jar.getManifest().getMainAttributes().getValue ("Agent-Extension");
                        if (key == null)
                            key = jar.getManifest().getMainAttributes().getValue ("Broker-Extension");
                    }
                    if (key != null)
                    {
                        // The attribute value is the fully qualified class name; dots become
                        // slashes to name the source entry, so pkg.ext.MyInterceptor becomes
                        // pkg/ext/MyInterceptor.java, which is where build stores it.
                        String javaEntry = key;
                        javaEntry  = javaEntry.replaceAll("\\.","/") + ".java";
                        ZipEntry javaFile = jar.getEntry(javaEntry);

                        BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(javaFile)));
                        StringBuffer code = new StringBuffer();
                        String line = br.readLine();
                        while (line != null)
                        {
                            // Lines are joined again with \r\n whatever endings the jar entry had.
                            code.append(line).append("\r\n"); 
                            line = br.readLine();
                        }

                        br.close();
                        getInput().setText(code.toString());
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(CodeConsole.this, file.getAbsolutePath() + " is not a valid extension", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    }
                    catch (java.io.IOException e1)
                    {
                        // Read failures are only printed; the editor keeps its previous text.
                        e1.printStackTrace();
                    }
                }
            }
        });

        transOrVseMenu.add(mi1);
        transOrVseMenu.add(mi2);
        transOrVseMenu.add(mi3);
        transOrVseMenu.add(mi4);

        // Toggles the template popup just below the button: a click while the popup is shown hides
        // it.
        final JButton write = new JButton("1. Create", NEW_EXTENSION_ICON);
        write.setToolTipText("Write an agent extension");
        write.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                if (!transOrVseMenu.isVisible())
                {
                    transOrVseMenu.show(write, 0, write.getHeight());
                    transOrVseMenu.setVisible (true);
                }
                else
                {
                    transOrVseMenu.setVisible(false);
                }
            }
        });

        // Build checks the source, resolves its imports against jars in the agent directory,
        // fetches missing classes from the selected agent when needed, and then compiles and jars
        // on a worker thread.
        final JButton build = new JButton("2. Build", BUILD_ICON);
        build.setToolTipText("Build a jar file to run as an agent extension");
        build.addActionListener(new ActionListener() 
        {
            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent e) 
            {
                try
                {
                    // Blank editor text stops here with a message; no file is written.
                    if (getInput().getText().trim().length() == 0)
                    {
                        getOutput().setText("Please write a valid java extension above before building.");
                        return;
                    }

                    // javac is loaded from this tools path; when none is found nothing further
                    // happens and the output pane is not changed.
                    final String toolsPath = JavaTools.getToolsPath();

                    if (toolsPath != null)
                    {
                        getOutput().setText("Analyzing extension...");

                        String pack = null;
                        String clazz = null;
                        final ArrayList imports = new ArrayList();

                        // The source is scanned line by line, and both \n and \r\n endings split
                        // correctly.
                        String[] srcLines = getInput().getText().split("\r?\n");
                        for (int i = 0; i < srcLines.length; i++)
                        {
                            String line = srcLines[i].trim();

                            if (line.startsWith("package "))
                                pack = line.substring("package ".length(),line.length()-1);

                            // Imports from com.obvelor.lisa.remote, com.obvelor.lisa.xstream and any
                            // package starting with "java" are not checked against jars. Only the
                            // remaining imports are resolved by pollForJars.
                            if (line.startsWith("import ") && !line.startsWith("import com.obvelor.lisa.remote") && !line.startsWith("import com.obvelor.lisa.xstream") && !line.startsWith("import java"))
                            {
                                // pollForJars loads each import by its exact class name, so a
                                // wildcard import could not be resolved and the build stops here.
                                if (line.indexOf("*") != -1)
                                {
                                    getOutput().setText("Please do not use wildcards in your imports so we can determine the minimal set of dependencies");
                                    return;
                                }

                                // Stores the class name without 'import ' and the semicolon, so
                                // 'import org.x.Y;' gives 'org.x.Y'.
                                imports.add(line.substring("import ".length(),line.length()-1));
                            }

                            if (line.startsWith("public class "))
                                clazz = line.substring("public class ".length()).split("[^\\w$]")[0];
                        }

                        // Final copies so the anonymous worker threads below can read them.
                        final String ftoolsPath = toolsPath;
                        final String fclazz = clazz;
                        final String fpack = pack;
                        // Source and class paths in the temp directory are named after the class,
                        // because javac requires a public class to be in a file of the same name
                        // and, without -d, writes the class file next to its source.
                        final String javaFilePath = System.getProperty ("java.io.tmpdir") + File.separator + clazz + ".java";
                        final String classFilePath = System.getProperty ("java.io.tmpdir") + File.separator + clazz + ".class";

                        final IAgentInfo info = m_mainConsole.getSelectedAgent();

                        // Broker or agent is decided by a text search rather than parsing: either
                        // marker anywhere in the source selects the Broker-Extension key and the
                        // 1.5 default source level.
                        final boolean isBroker = getInput().getText().indexOf("implements IAssemblyExtension") != -1 || getInput().getText().indexOf("extends MQBaseExtension")  != -1;

                        // The source is written before compiling; build reads this same file back
                        // to store it in the jar.
                        FileOutputStream fos = new FileOutputStream (javaFilePath);
                        fos.write(getInput().getText().getBytes("UTF-8"));
                        fos.close();

                        final ArrayList needsDownload = new ArrayList();
                        // First probe with a single pass: it checks the imports against jars
                        // already in the agent directory and fills needsDownload with the class
                        // names that failed to load.
                        final String cp = pollForJars(imports, clazz, 1, needsDownload);

                        // Missing classes switch to the download path, which builds on its own
                        // thread, so this handler returns without starting the second build thread
                        // below.
                        if (needsDownload.size() > 0)
                        {
                            getOutput().setText("Downloading dependencies...");

                            // Posted when classes are still missing after the agent was asked for
                            // them.
                            final Runnable r = new Runnable() { public void run() { getOutput().setText("Imported classes could not be downloaded from agent. Please download the jars manually to the agent directory."); } };
                            Thread download = new Thread()
                            {
                                public void run()
                                {
                                    // onBeginInvoke here is paired with onEndInvoke in the outer
                                    // finally, so the pair completes even when the download or the
                                    // build fails.
                                    m_mainConsole.onBeginInvoke(info, null);

                                    try                                            
                                    {

                                    // Asks the selected agent, through the discovery client, to
                                    // make a jar of the missing classes, then probes again up to
                                    // 30 times one second apart, about half a minute, until every
                                    // import loads.
                                    AgentClient.getInstance().getDiscoveryClient().makeClassesJar(info, (String[])needsDownload.toArray (new String[needsDownload.size()]), 1);

                                    String fcp = pollForJars(imports, fclazz, 30, needsDownload);
                                    if (needsDownload.size() > 0)
                                    {
                                        SwingUtilities.invokeLater(r);
                                        return;
                                    }

                                    SwingUtilities.invokeLater(new Runnable() { public void run() { getOutput().setText("Building..."); } });

                                    // A one-element array lets both the finally block and the
                                    // posted Runnable read the value assigned inside try.
                                    final String[] buildRet = new String[1];
                                    try
                                    {
                                    buildRet[0] = build(ftoolsPath, fcp, javaFilePath, classFilePath, fpack, fclazz, isBroker);
                                    }
                                    finally
                                    {
                                        // Posted from finally, so the output pane is updated even
                                        // if build throws.
                                        SwingUtilities.invokeLater(new Runnable() { public void run() { getOutput().setText(buildRet[0]); } });
                                    }
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally
                                    {
                                        m_mainConsole.onEndInvoke(info, null);
                                    }
                                }
                            };
                            download.start();

                            return;
                        }

                        getOutput().setText("Building...");

                        // Without downloads the build still runs off the event thread, with the
                        // same begin and end invoke calls around it.
                        Thread build = new Thread()
                        {
                            public void run()
                            {
                                m_mainConsole.onBeginInvoke(info, null);

                                final String[] buildRet = new String[1];
                                try
                                {
                                buildRet[0] = build(ftoolsPath, cp, javaFilePath, classFilePath, fpack, fclazz, isBroker);
                                }
                                finally
                                {
                                    SwingUtilities.invokeLater(new Runnable() { public void run() { getOutput().setText(buildRet[0]); } });
                                    m_mainConsole.onEndInvoke(info, null);
                                }
                            }
                        };
                        build.start();
                    }
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        });

        final JButton upload = new JButton("3. Upload", UPLOAD_ICON);
        upload.setToolTipText("Upload a jar file to run as an agent extension");
        upload.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                final IAgentInfo info = m_mainConsole.getSelectedAgent();

                // Upload needs a target: a console target gets a broker extension, any other agent
                // an agent extension.
                if (info == null)
                {
                    JOptionPane.showMessageDialog(CodeConsole.this, "Target agent or console must be selected", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
                // Title example: a console gives 'Choose a Broker extension jar', while an agent
                // named app1 gives 'Choose an Agent extension jar for app1'.
                chooser.setDialogTitle("Choose " + (info.isConsole() ? "a Broker" : "an Agent") + " extension jar" + (info.isConsole() ? "" : (" for " + info.getName())));
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addChoosableFileFilter(new javax.swing.filechooser.FileFilter()
                {
                  public boolean accept (File file)
                  {
                    if (file.isDirectory())
                    {
                        return true;
                    }

                    if (file.getName().endsWith (".jar"))
                    {
                        // For agents, any jar whose lowercase name contains 'patch' is listed
                        // without reading its manifest, while the check after the choice accepts a
                        // jar without Agent-Extension only when its path ends with 'Patch.jar'
                        // exactly; hotpatch.jar, for example, is listed but then refused unless it
                        // carries that attribute.
                        if (!info.isConsole() && file.getName().toLowerCase().indexOf("patch") != -1)
                            return true;

                        try (JarFile jar = new JarFile (file))
                        {

                        String key = null;
                        if (jar.getManifest() == null)
                          return false;

                        // Only the key for the target kind counts: a broker extension jar is
                        // hidden when an agent is selected, and an agent extension jar is hidden
                        // when a console is selected.
                        if (info.isConsole())
                          key = jar.getManifest().getMainAttributes().getValue ("Broker-Extension");
                        else
                            key = jar.getManifest().getMainAttributes().getValue ("Agent-Extension");

                        if (key == null)
                            return false;

                        return true;
                        } 
                        catch (IOException ioe) 
                        {
                        return false;
                      }
                    }
                    return false;
                  }
                  
                  public String getDescription()
                  {
                      return (info.isConsole() ? "Broker" : "Agent") + " Extension jars"; 
                  } 
                });
                chooser.setSelectedFile(m_lastBuilt);
                
                int ret = chooser.showDialog(CodeConsole.this, "Choose file");

                if (ret == JFileChooser.APPROVE_OPTION)
                {
                    final File file = chooser.getSelectedFile();

                    try (JarFile jar = new JarFile (file))
                    {

                    // Checked again after the choice, since the name may have been typed rather
                    // than picked; on failure a message is shown and nothing is sent.
                    if (info.isConsole())
                    {
                        if (jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue ("Broker-Extension") == null)
                        {
                            JOptionPane.showMessageDialog(CodeConsole.this, file.getAbsolutePath() + " is not a valid broker extension", "Error", JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    else if ((jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue ("Agent-Extension") == null) && !file.getAbsolutePath().endsWith("Patch.jar"))
                    {
                        JOptionPane.showMessageDialog(CodeConsole.this, file.getAbsolutePath() + " is not a valid agent extension", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    } catch (IOException e1)
                    {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(CodeConsole.this, file.getAbsolutePath() + " could not be read", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The upload runs on its own thread; setCursorWait shows the wait cursor and
                    // 'Evaluating...' and later restores both through invokeLater.
                    new Thread()
                    {
                        public void run()
                        {
                            setCursorWait(true);

                            try
                            {
                                // An agent target receives the jar together with its info; a
                                // console target uses the overload that takes only the path.
                                if (!info.isConsole())
                                    AgentClient.getInstance().uploadExtension(info, file.getAbsolutePath());
                                else
                                    AgentClient.getInstance().uploadExtension(file.getAbsolutePath());
                            }
                            catch (Exception ex)
                            {
                                // Failures are only printed; the finally block still restores the
                                // cursor, and the return skips the success message.
                                ex.printStackTrace();
                                return;
                            }
                            finally
                            {
                                setCursorWait(false);
                            }

                            // The success message is posted only when the upload succeeded, and
                            // after setCursorWait(false) so that the message is not cleared.
                            SwingUtilities.invokeLater(new Runnable() { public void run() { getOutput().setText("Extension " + file.getName() + " successfully deployed."); } });
                        }
                    }.start();
                }
            }
        });

        // Administration popup holding the file browser, bounce and heap dump items.
        final JPopupMenu advancedMenu = new JPopupMenu();
        JMenuItem fileManager = new JMenuItem("File Commander", FILES_ICON);
        fileManager.addActionListener(new ActionListener()
          {
              public void actionPerformed(ActionEvent e)
              {
                  int version = VersionUtils.toInt(m_mainConsole.getSelectedAgent().getVersion());
                  if (version < VersionUtils.toInt("5.0.0.3"))
                  {
                      JOptionPane.showMessageDialog(CodeConsole.this, "File Manager is supported only on agent version 5.0.0.3 and above");
                      return;
                  }

                  // Each click opens a new file browser frame on the same desktop, sized like this
                  // frame.
                  FileManagerConsole fmc = new FileManagerConsole(m_mainConsole.getSelectedAgent());
                  getDesktopPane().add(fmc);
                  fmc.setSize(CodeConsole.this.getSize());
                  fmc.setVisible(true);
              }
          }
        );

        m_bounce.setToolTipText("This will bounce the selected VM");
        m_bounce.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                final IAgentInfo info = m_mainConsole.getSelectedAgent();

                if (info == null || info.isConsole())
                    return;

                // Modal dialog with no owner frame; the setVisible call at the end blocks until
                // Bounce or Cancel disposes it.
                final JDialog dlg =  new JDialog((Frame)null, "Bounce Options", true);

                JPanel rootPane = new JPanel(new BorderLayout());
                JPanel north = new JPanel();
                JPanel center = new JPanel(new BorderLayout());
                JPanel south = new JPanel();

                JLabel label = new JLabel("You may optionally  supply a custom command line and an updated agent jar:", BOUNCE_ICON, JLabel.LEFT);
                north.add(label);


                // Current command line of the target VM; if fetching it fails the text stays empty
                // and the failure is printed.
                String tcmdLine = "";
                try
                {
                    tcmdLine = AgentClient.getInstance().getDiscoveryClient().getCommandLine(info);
                } catch (JMSInvocationException e1)
                {
                    e1.printStackTrace();
                }
                final String cmdLine = tcmdLine;

                final JTextArea commandLine = new JTextArea(7, 60);
                commandLine.setWrapStyleWord(true);
                commandLine.setLineWrap(true);
                commandLine.setText(cmdLine);

                final JTextField jar = new JTextField();
                jar.setPreferredSize(new Dimension(600, 27));

                JButton jarChoose = new JButton("Browse for Agent jar");
                jarChoose.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        JFileChooser chooser = new JFileChooser(Agent.getInstance().getAgentDir());
                        chooser.setDialogTitle("Choose an Agent jar");
                        FileFilter filter = new FileNameExtensionFilter("jar files", "jar");
                        chooser.addChoosableFileFilter(filter);
                        
                        int ret = chooser.showDialog(dlg, "Choose file");

                        if (ret == JFileChooser.APPROVE_OPTION)
                        {
                            File file = chooser.getSelectedFile();

                            jar.setText(file.getAbsolutePath());
                        }
                    }
                });

                center.add(commandLine, BorderLayout.NORTH);
                center.add(jar, BorderLayout.EAST);
                center.add(jarChoose, BorderLayout.CENTER);

                JButton ok = new JButton("Bounce");
                ok.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        try
                        {
                            // An unchanged command line is sent as an empty string, so only an
                            // edited line is passed to bounce; the jar field is sent as typed,
                            // possibly empty.
                            String cmd = commandLine.getText().equals(cmdLine) ? "" : commandLine.getText();
                            AgentClient.getInstance().bounce(info, jar.getText(), cmd);
                        } catch (JMSInvocationException e1)
                        {
                            e1.printStackTrace();
                        } catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        // The dialog closes whether or not bounce threw.
                        dlg.dispose();
                    }
                });
                JButton cancel = new JButton("Cancel");
                cancel.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        dlg.dispose();
                    }
                });

                JToolBar tb = new JToolBar();
                tb.setFloatable(false);
                tb.add(Box.createHorizontalGlue());
                tb.add(ok);
                tb.add(cancel);

                south.add(tb);

                rootPane.add(north, BorderLayout.NORTH);
                rootPane.add(center, BorderLayout.CENTER);
                rootPane.add(south, BorderLayout.SOUTH);

                dlg.setContentPane(rootPane);
                dlg.pack();
                // The position is computed from the main console's width and height only, not from
                // its location.
                dlg.setLocation(m_mainConsole.getWidth()/2-dlg.getWidth()/2, m_mainConsole.getHeight()/2-dlg.getHeight()/2);
                dlg.setVisible(true);
            }
        });

        m_dump.setToolTipText("This will generate a heap dump of the selected agent JVM");
        m_dump.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                final IAgentInfo info = m_mainConsole.getSelectedAgent();

                if (info == null || info.isConsole())
                    return;

                // The heap dump runs on a worker thread; dumpHeap returns the dump path on the
                // agent machine, or null when none was made, and the message is posted on the
                // event thread. Invocation errors are only printed.
                new Thread()
                {
                   public void run()
                   {
                       try 
                       {
                           final String ret = AgentClient.getInstance().dumpHeap(info); 
                           SwingUtilities.invokeLater(new Runnable() { public void run()
                                                                        {
                                                                            if (ret != null)
                                                                                getOutput().setText("Heap Dump generated on the agent machine at " + ret);
                                                                            else
                                                                                getOutput().setText("Heap Dump could not be generated. Check agent logs. ");
                                                                        }
                           } );
                       }
                       catch (JMSInvocationException e1)
                       {
                           e1.printStackTrace();
                       }
                   } 
                }.start();
            }
        });
    
        // Initial state of the Administration button; update repeats this test whenever it is
        // called.
        IAgentInfo selectedAgent = m_mainConsole.getSelectedAgent();
        m_advanced.setEnabled(selectedAgent != null && !selectedAgent.isConsole());
        m_advanced.setToolTipText("Administration Operations");
        m_advanced.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!advancedMenu.isVisible())
                {
                    advancedMenu.show(m_advanced, 0, m_advanced.getHeight());
                    advancedMenu.setVisible (true);
                }
                else
                {
                    advancedMenu.setVisible(false);
                }
            }
        });

        advancedMenu.add(fileManager);
            advancedMenu.add(m_bounce);
        advancedMenu.add(m_dump);

        tb.add(new JLabel(" Extensions: "));
        tb.add(write);
        tb.add(build);
        tb.add(upload);

        // Vertical toolbar on the left: history navigation at the top and the add-tab button
        // pushed to the bottom by glue.
        JToolBar ltb = new JToolBar(JToolBar.VERTICAL);
        ltb.setFloatable(false);

        m_prev.setToolTipText("Previous script in history");
        // Both start disabled; restoring a non-empty history or the first eval enables Prev.
        m_prev.setEnabled(false);
        m_next.setToolTipText("Next script in history");
        m_next.setEnabled(false);
        m_prev.addActionListener(new ActionListener()
                                 {
                                     public void actionPerformed(ActionEvent e)
                                     {
                                         // Prev moves the index back and then shows that entry;
                                         // Next mirrors it, moving forward and then showing.
                                         if (m_historyIndex > 0)
                                         {
                                             --m_historyIndex;
                                             getInput().setText((String)m_historyInput.get(m_historyIndex));
                                             getOutput().setText((String)m_historyOutput.get(m_historyIndex));
                                             m_prev.setEnabled(m_historyIndex > 0);
                                             m_next.setEnabled(true);
                                         }
                                     }
                                 }
        );
        m_next.addActionListener(new ActionListener()
                                 {
                                     public void actionPerformed(ActionEvent e)
                                     {
                                         // Only an entry after the one shown can be moved to.
                                         if (m_historyIndex < m_historyInput.size() - 1)
                                         {
                                             ++m_historyIndex;
                                             getInput().setText((String)m_historyInput.get(m_historyIndex));
                                             getOutput().setText((String)m_historyOutput.get(m_historyIndex));
                                             m_prev.setEnabled(true);
                                             m_next.setEnabled(m_historyIndex < m_historyInput.size() - 1);
                                         }
                                     }
                                 }
        );

        // The new tab is named by count, so with two tabs it becomes '3', and it is selected, so
        // later getInput and getOutput calls use its editors.
        JButton plus = new JButton("+");
        plus.setToolTipText("Add new Code Tab");
        plus.setFont(new Font(plus.getFont().getName(), Font.BOLD, 12));
        plus.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_tabs.addTab("" + (m_tabs.getTabCount() + 1), makeContentPane());
                m_tabs.setSelectedIndex(m_tabs.getTabCount()-1);
            }
        });

        ltb.add(m_prev);
        ltb.add(m_next);
        ltb.add(Box.createVerticalGlue());
        ltb.add(plus);

        // The first tab must exist before the history is restored, because getInput below reads
        // the selected tab.
        m_tabs.addTab("1", makeContentPane());

        try
        {
            // Format: each entry's lines, each kept with \r\n, then one line starting with '#'.
            // Any such line closes the entry, and text after the last '#' line is not loaded.
            if (!m_history.exists())
                m_history.createNewFile();

            StringBuffer sb = new StringBuffer();
            try (BufferedReader br = new BufferedReader(new FileReader(m_history)))
            {
            String line = br.readLine();
            while (line != null)
            {
                if (line.startsWith("#"))
                {
                    m_historyInput.add(sb.toString());
                    m_historyOutput.add("");
                    sb = new StringBuffer();
                }
                else
                {
                    sb.append(line).append("\r\n");
                }

                line = br.readLine();
            }
            }

            // The index is left past the newest entry, Prev is enabled and the newest script goes
            // into the editor; with three stored entries the index is 3 and the editor shows entry
            // 2.
            m_historyIndex = m_historyInput.size();

            if (m_historyIndex > 0)
            {
                m_prev.setEnabled(true);
                getInput().setText((String)m_historyInput.get(m_historyIndex - 1));
            }

            // The writer is opened only after reading has finished. Any IOException in this block
            // is ignored and leaves the writer null, so eval then keeps history in memory only.
            m_historyWriter = new BufferedWriter(new FileWriter(m_history));
        } catch (IOException e)
        {

        }

        // Toolbar on top, history bar on the left, and the tabs filling the rest.
        add(tb, BorderLayout.PAGE_START);
        add(ltb, BorderLayout.WEST);
        add(m_tabs, BorderLayout.CENTER);
    }

    /**
     * Builds one tab: an editable Java-highlighted input above a read-only output in a vertical
     * split with the divider at 200 pixels. getInput and getOutput depend on this exact nesting:
     * the split's top is a panel whose component 0 is the input scroll pane, and its bottom is the
     * output scroll pane.
     */
    private JSplitPane makeContentPane()
    {
        SourceCodeEditor input = new SourceCodeEditor();
        SourceCodeEditor output = new SourceCodeEditor();

        SyntaxDocument doc1 = new SyntaxDocument();
        doc1.setSyntax(SyntaxFactory.getSyntax("java"));
        input.setDocument(doc1);
        input.setEditable(true);
        // Pressing F5 while the input has focus runs eval against the selected agent.
        input.addKeyListener(new KeyListener()
                             { 
                                 public void keyTyped(KeyEvent e) {}
                                 public void keyPressed(KeyEvent e) {
                                     if (e.getKeyCode() == KeyEvent.VK_F5)
                                         eval();
                                 }
                                 public void keyReleased(KeyEvent e) {} 
                             } 
        ); 

        JPanel inputAndToolbarPane = new JPanel(new BorderLayout()); 
        JScrollPane inputScrollPane = new JScrollPane(input);
        SyntaxDocument doc2 = new SyntaxDocument();
        doc2.setSyntax(SyntaxFactory.getSyntax("java"));

        output.setDocument(doc2);
        output.setEditable(false);

        JScrollPane outputScrollPane = new JScrollPane(output);

        JToolBar etb = new JToolBar();
        etb.setFloatable(false);

        // The input scroll pane is added first so that it is component 0, which getInput relies
        // on.
        inputAndToolbarPane.add(inputScrollPane, BorderLayout.CENTER);
        inputAndToolbarPane.add(etb, BorderLayout.PAGE_END);

        JSplitPane contentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inputAndToolbarPane, outputScrollPane);
        contentPane.setDividerLocation(200);

        final JButton eval = new JButton("Evaluate ", EVAL_ICON);
        eval.setToolTipText("Evaluate the script in the specified agent (F5) or agents (CTRL + F5)");
        eval.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                // A click with Ctrl held asks for a set of agents and evaluates on all of them on
                // a new thread; a plain click evaluates on the selected agent.
                if (((e.getModifiers() & KeyEvent.CTRL_MASK)) == (KeyEvent.CTRL_MASK))
                {
                    final Set infos = MultiAgentDialog.display(eval);
                    new Thread()
                    {
                        public void run()
                        {
                            multiEval(infos);
                        }
                    }.start();
                }
                else
                {
                    eval();
                }
            }
        });

        etb.add(Box.createGlue());
        etb.add(eval);

        return contentPane;
    }

    /**
     * Calls setup first, so any use of the editor builds the frame on demand, then walks the
     * selected tab: split pane, top panel, scroll pane at index 0, viewport view.
     */
    private SourceCodeEditor getInput()
    {
        setup();
        JSplitPane sp = (JSplitPane)m_tabs.getSelectedComponent();
        JPanel inputAndToolbarPane = (JPanel)sp.getTopComponent();
        JScrollPane inputScrollPane = (JScrollPane)inputAndToolbarPane.getComponent(0);
        return (SourceCodeEditor)(inputScrollPane.getViewport().getView());
    }

    /**
     * Same walk as getInput, but through the split pane's bottom component, the output scroll
     * pane.
     */
    private SourceCodeEditor getOutput()
    {
        setup();
        JSplitPane sp = (JSplitPane)m_tabs.getSelectedComponent();
        JScrollPane outputScrollPane = (JScrollPane) sp.getBottomComponent();
        return (SourceCodeEditor)(outputScrollPane.getViewport().getView());
    }

    /**
     * Records the script and the current output text in history, appends the script and a '#'
     * separator line to the history file, then evaluates on the selected agent on a new thread and
     * posts the result to the output pane.
     */
    private void eval()
    {
        m_historyInput.add(getInput().getText());
        m_historyOutput.add(getOutput().getText());
        // The index moves past the newest entry, so Prev next shows the script just evaluated.
        m_historyIndex = m_historyInput.size();
        m_prev.setEnabled(true);
        if (m_historyWriter != null)
        {
            try { m_historyWriter.write(getInput().getText());
                  m_historyWriter.write("\r\n#\r\n");
                  m_historyWriter.flush(); }
            catch (IOException e) {}
        }

        // The selection is read now; the worker uses this value even if the selection changes
        // before it runs.
        final IAgentInfo selectedInfo = m_mainConsole.getSelectedAgent();

        new Thread()
        {
            public void run()
            {
                setCursorWait(true);

                Object ret = null;
                try
                {
                    ret = AgentClient.getInstance().eval(selectedInfo, getInput().getText(), true);
                } catch (JMSInvocationException e1)
                {
                    // On an invocation failure the cause's text, or else the exception's own text,
                    // becomes the result shown.
                    ret = e1.getCause() != null ? e1.getCause().toString() : e1.toString();
                } finally
                {
                    // setCursorWait(false) posts a Runnable that clears the output; the result
                    // Runnable is posted after it, and invokeLater runs them in order, so the
                    // result is not wiped.
                    setCursorWait(false);
                }

                // String.valueOf turns a null result into the text 'null'.
                final String fret = String.valueOf(ret);
                SwingUtilities.invokeLater(new Runnable() { public void run() {
                // Output starting with '<' is treated as XML, highlighted as XML and prettified;
                // anything else gets Java highlighting and is shown unchanged.
                if (fret.startsWith("<"))
                {
                    ((SyntaxDocument) getOutput().getDocument()).setSyntax(SyntaxFactory.getSyntax("xml"));
                    getOutput().setText(XMLUtils.prettify(fret));
                }
                else
                {
                    ((SyntaxDocument)getOutput().getDocument()).setSyntax(SyntaxFactory.getSyntax("java"));
                    getOutput().setText(fret);
                }
                                                   }
                } );
            }
        }.start();
    }

    /**
     * Evaluates the current script on each agent in the set, one thread per agent, waits for all
     * of them, then shows every result with a header naming its agent. It runs on the thread
     * started by the Evaluate button, not on the event thread.
     */
    private void multiEval(Set infos)
    {
        setCursorWait(true);
        // Threads are all created first, then all started, then all joined, so the evaluations run
        // in parallel and the join loop ends only after each has finished.
        Map infoThreads = new HashMap();
        final Map infoRets = java.util.Collections.synchronizedMap(new HashMap());
        try
        {
            for (Iterator i = infos.iterator(); i.hasNext();)
            {
                final IAgentInfo info = (IAgentInfo)i.next();
                Thread t = new Thread()
                {
                    public void run()
                    {
                        Object ret;
                        try
                        {
                            ret = AgentClient.getInstance().eval(info, getInput().getText(), true);
                        } catch (JMSInvocationException e1)
                        {
                            ret = e1.getCause() != null ? e1.getCause().toString() : e1.toString();
                        }
                        
                        final String fret = String.valueOf(ret);
                        // Each worker writes to a synchronized map. A worker that throws an
                        // unchecked exception leaves no entry for its agent.
                        infoRets.put(info, fret);
                    }
                };
                infoThreads.put(info, t);
            }

            for (Iterator i = infoThreads.values().iterator(); i.hasNext();)
            {
                Thread t = (Thread)i.next();
                t.start();
            }

            for (Iterator i = infoThreads.values().iterator(); i.hasNext();)
            {
                Thread t = (Thread)i.next();
                // An interrupted join is ignored and the loop moves to the next thread, so that
                // agent's result may not be in the map yet.
                try
                {
                    t.join();
                } catch (InterruptedException e1)
                {
                }
            }       
        }
        finally
        {
            setCursorWait(false);
        }
        
        // Results appear in HashMap order, not the set's order; each block is a header such as
        // '<<<<<<<<<<<< name (pid) >>>>>>>>>>>>', a blank line, the result and another blank line.
        StringBuffer sb = new StringBuffer();
        for (Iterator i = infoRets.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry)i.next();
            IAgentInfo info = (IAgentInfo)e.getKey();
            String fret = (String)e.getValue();

            sb.append("<<<<<<<<<<<< ").append(info.getName()).append(" (").append(info.getPid()).append(")").append(" >>>>>>>>>>>>").append("\r\n\r\n");
            sb.append(fret).append("\r\n\r\n");
        }

        // Posted on the event thread with Java highlighting, replacing any XML setting left by a
        // single eval.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            ((SyntaxDocument)getOutput().getDocument()).setSyntax(SyntaxFactory.getSyntax("java"));
            getOutput().setText(sb.toString());
                                           }
            });
    }

    /**
     * Builds a classpath from every jar in the agent directory except <clazz>.jar, then tries to
     * load each import through a class loader over those jars. needsDownload is refilled on each
     * pass with the names that failed, and the loop stops after a pass with none missing or after
     * the given number of passes. The returned string lists each jar followed by the path
     * separator, for example 'a.jar;b.jar;' where the separator is ';'.
     */
    private String pollForJars(final ArrayList imports, final String clazz, int iterations, ArrayList needsDownload)
    {
        final ArrayList jars = new ArrayList();
        final StringBuffer cp = new StringBuffer();

        final String fclazz = clazz;

        // listFiles is used only for its filter's side effects: the filter records each jar and
        // returns false, so the returned array is ignored. Excluding <clazz>.jar keeps an earlier
        // build of the same extension off the classpath.
        new File(Agent.getInstance().getAgentDir()).listFiles(
              new java.io.FileFilter()
              {
                  public boolean accept(File file)
                  {
                      if (file.getAbsolutePath().endsWith(".jar") && !(fclazz + ".jar").equals(file.getName()))
                      {
                          try
                          {
                            // Jars whose canonical path cannot be resolved are skipped without
                            // notice.
                            jars.add(new URL ("file:" + file.getCanonicalPath()));
                            cp.append(file.getCanonicalPath()).append(File.pathSeparator);
                          } catch (IOException e)
                          {
                            
                          } 
                      }
                      return false;
                  }
              }
        );

        for (int k = 0; k < iterations; k++) 
        {
            needsDownload.clear();
            // A new loader is made and closed on every pass, so no pass reuses classes loaded by
            // an earlier one.
            CloseableURLClassLoader allJarsCl = new CloseableURLClassLoader((URL[]) jars.toArray (new URL[jars.size()]));
            try
            {
            for (Iterator iterator = imports.iterator(); iterator.hasNext();)
            {
                String className = (String)iterator.next();

                try
                {
                    allJarsCl.loadClass(className);
                } catch (ClassNotFoundException cnfe)
                {
                    // Any import that fails to load is recorded by name; this list is what the
                    // build sends to the agent.
                    needsDownload.add(className);
                }
            }
            } finally { allJarsCl.close(); }
            if (needsDownload.size() > 0)
            {
                // Waits one second before the next pass; even with a single pass this sleeps once
                // before returning when classes are missing.
                ThreadUtils.sleep(1000);
            }
            else
            {
                break;
            }
        }

        // The classpath is built once, before the passes, so it lists the jars present when the
        // method started.
        return cp.toString();
    }

    /**
     * Compiles the source file with the javac found in the tools jar, then packages the source and
     * class files into <clazz>.jar in the agent directory. It returns a status message for the
     * output pane, the compiler output on failure, or null if an exception is thrown. It runs on a
     * worker thread, so it takes the source from the file it compiles and posts "Jarring..." to the
     * output editor on the event thread.
     */
    private String build(final String toolsPath, final String cp, final String javaFilePath, final String classFilePath, String pack,
            String clazz, final boolean isBroker)
    {
        CloseableURLClassLoader cl = null;

        try
        { 
            // javac is loaded from the tools jar in a separate loader, closed in finally, and
            // called through reflection as Main.compile(String[], PrintWriter), which returns 0 on
            // success and writes diagnostics to the writer.
            cl = new CloseableURLClassLoader(new URL[] { new URL ("file:" + toolsPath) });

            Class javac = cl.loadClass("com.sun.tools.javac.Main");

            Method compile = javac.getMethod("compile", new Class[] { String[].class, PrintWriter.class });

            StringWriter sw = new StringWriter();

            String version =  isBroker ? "1.5" : "1.4";
                                // by default, 1.5 for broker and 1.4 for agent


            try
            {
                // but if the agent's platform is newer than 1.4, use 1.5
                IAgentInfo info = m_mainConsole.getSelectedAgent();

                // Asks the selected agent's VM for java.specification.version; '1.8' or '11' raise
                // the level to 1.5, while '1.4', a missing value or a failed query keep the
                // default.
                Map props = AgentClient.getInstance().getDiscoveryClient().getVMProperties(info);

                String infoVersion = (String)props.get("java.specification.version");
                if (infoVersion != null && !infoVersion.startsWith("1.4"))
                    version = "1.5";
            } catch (JMSInvocationException ex)
            {
            }

            // Compiles with matching -source and -target, the probed classpath and the source file
            // in the temp directory.
            Integer ret = (Integer)compile.invoke(null,new Object[] { new String[] { "-source", version, "-target", version, "-classpath", cp, javaFilePath }, new PrintWriter(sw)});
            if (ret.intValue() == 0)
            {
                SwingUtilities.invokeLater(new Runnable() { public void run() { getOutput().setText("Jarring..."); } });

                // The key chosen here is what Edit Extension and the upload filters look for in
                // the manifest.
                String key = isBroker ? "Broker-Extension" : "Agent-Extension";

                Manifest man = new Manifest();
                man.getMainAttributes().put (Attributes.Name.MANIFEST_VERSION, "1.0");
                // The manifest attribute holds the fully qualified class name, for example
                // "com.obvelor.lisa.remote.ext.MyInterceptor". Edit Extension turns this value back
                // into the path of the .java entry, and the upload filters test for this key.
                man.getMainAttributes().put (new Attributes.Name (key), pack + '.' + clazz);

                // The jar goes to the agent directory as <clazz>.jar, the one name pollForJars
                // leaves off the classpath.
                String jarFile = Agent.getInstance().getAgentDir() + File.separator + clazz + ".jar";
                JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile), man);
                // The source is stored at its package path, for example
                // com/obvelor/lisa/remote/ext/MyInterceptor.java. This is the entry that Edit
                // Extension reads back.
                jos.putNextEntry(new JarEntry (pack.replace('.','/') + '/' + clazz + ".java"));
                jos.write(java.nio.file.Files.readAllBytes(new File(javaFilePath).toPath()));

                String classNameExt = new File(classFilePath).getName(); // class name without the path
                // Drops the six characters of '.class', so 'MyInterceptor.class' gives
                // 'MyInterceptor'.
                final String className = classNameExt.substring(0, classNameExt.length() - 6);

                File pd = new File(classFilePath).getParentFile();
                // Collects every class file in the temp directory whose name starts with the class
                // name, which takes in nested and anonymous classes such as MyInterceptor$1.class;
                // each is stored under the package path.
                String[] cfs = pd.list(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.startsWith(className) && name.endsWith(".class");
                    }
                });

                for (int i = 0; i < cfs.length; i++)
                {
                    jos.putNextEntry(new JarEntry (pack.replace('.','/') + '/' + cfs[i]));

                    byte[] classData;
                    try (DataInputStream dis = new DataInputStream (new FileInputStream(pd + File.separator + cfs[i])))
                    {
                    // Each class file is read whole into a byte array and copied into its own
                    // entry.
                    classData = new byte[dis.available()];
                    dis.readFully(classData);
                    }
                    jos.write(classData);
                }

                // finish writes the jar's closing records before the stream is flushed and closed.
                jos.finish();
                jos.flush();
                jos.close();

                // Remembered so both extension file choosers preselect the new jar.
                m_lastBuilt = new File (jarFile);
                // Inside a broker process a broker extension gets a deployed message; every other
                // case sends the user on to the Upload step.
                if (isBroker && JMSConnectionConstants.isBrokerProcess())
                    return "Build successful. " + jarFile + " was successfully deployed";
                else
                    return "Build successful. You may proceed to Step 3. Upload with " + jarFile;
                }
                else
                {
                    // On a compile failure the result is a header naming the classpath and source
                    // file, followed by the compiler's diagnostics.
                    return "java -cp " + cp + " " + javaFilePath + ":\r\n\r\n" + sw.toString();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                // Any exception, such as a missing tools jar or javac class, is printed and gives
                // null, which the callers post to the output pane.
                return null;
            }
            finally
            {
                if (cl != null)
                    cl.close();
            }
    }

    /**
     * Returns the show button; no setup happens until that button is clicked.
     */
    public JButton getButton() { return m_viewScript; }

    public void clear() {}

    /**
     * Ignores its argument and reads the selection from the main console again; only the
     * Administration button depends on it.
     */
    public void update(IAgentInfo selectedAgent)
    {
        IAgentInfo selected = m_mainConsole.getSelectedAgent();

        m_advanced.setEnabled(selected != null && !selected.isConsole());
    }

    /**
     * Both changes run on the event thread: the frame's cursor, and the output text,
     * 'Evaluating...' while busy and empty afterwards. Callers post their own result after calling
     * with false so that it lands after the clear.
     */
    private void setCursorWait(final boolean enable)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setCursor(enable ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
                getOutput().setText(enable ? "Evaluating..." : "");
            }
        });
    }
}
