/*
 * Swing editor for a CORBA test step: display() creates the components on first use, copies the
 * node's IOR, stub class name, error target and keep-reference flag into them, and lays them out
 * with name-based ExpressionLayout constraints. It also loads the CORBA object into a
 * ComplexObjEditor that is cached on the test node info under "CorbaNodeEditor.CacheKey", so later
 * displays, the load button and IOR changes all work on that one editor. Edits to the IOR, whether
 * by focus loss or by the construction dialog, go through handleIORChange, which rewrites corbaloc
 * hosts and ports via mangleIOR and regenerates the stub. The browse button opens a classpath
 * dialog that is built once, limited to generated stubs, and the pick sets the class name and the
 * matching registered IDL stub info. save() writes the fields back to the node and records the
 * combo histories; display must have run first, since it creates the components save reads.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.cpdlg.scan.ClassReference;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Editor for a CorbaNode. Requires that the user select a corba stub class
 */
@SuppressWarnings ( { "ParameterHidesMemberVariable" })
public class CorbaNodeEditor extends CustomEditor
{
    // Fully qualified name of this class, used below as the logger name.
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.corba.CorbaNodeEditor";

    private static final Log log=LogFactory.getLog(CLASS);

    private boolean initialized=false;
    // Holds the node the step goes to on error; display fills it with the test case's nodes and
    // save stores the chosen name.
    private NodeListDropdown onError;
    // IOR combo whose entries are remembered in the preferences under "Corba.IOR"; save records
    // the entry after state parsing.
    private PrefillCombo ior;
    private PrefillCombo classname;
    private JButton browseClasses;
    private JPanel loadObjectPanel;
    // Static, so the last class picked in the browse dialog is shared by every editor instance and
    // reopened in the tree the next time any of them browses.
    private static String lastDirPath="";
    // Built on the first browse and kept afterwards; stays null if building it failed, which the
    // browse action checks.
    private ClasspathDlg classPathDlg;
    // Created on the first press of the construct button, parented to the window that holds the
    // button, and reused after that.
    private IORConstructonDialog iorDilaog;
    private JButton newClassButton;
    @SuppressWarnings ( { "UnusedDeclaration" })
    private JButton constructIORButton;
    // Stub info matched from the registered CORBA services by the class's package; null when
    // nothing matches. save copies it to the node.
    private IDLStubInfo currentIdlStubInfo;
    // Mirrors the node's keep-reference flag: display loads it and save writes it back.
    private JCheckBox keepRef;

    /**
     * deferred initialization of the editor components, run when the editor is displayed
     */
    private void protectedInitalize()
    {
        if(initialized)
            return;
        keepRef=new JCheckBox(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.0"));
        onError=new NodeListDropdown(false, true);
        ior=new PrefillCombo("Corba.IOR", null, LisaPrefs.getLisaPrefsObj(), false, this);
        ior.setWidth(20);
        // Leaving the IOR field runs the same rewrite and regeneration as the construct button, so
        // typed edits take effect without pressing anything.
        ior.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
            }

            public void focusLost(FocusEvent e)
            {
                try
                {
                    handleIORChange();
                }
                catch(Exception e1)
                {
                    LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.2"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.3"), e1);
                }
            }
        });
        classname=new PrefillCombo("Corba.ClassName", null, LisaPrefs.getLisaPrefsObj(), false, this);
        classname.setWidth(20);
        classname.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
            }

            public void focusLost(FocusEvent e)
            {
            }
        });

        browseClasses=new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.5"));
        browseClasses.setToolTipText(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.6"));
        constructIORButton=new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.7"));
        constructIORButton.setToolTipText(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.8"));
        constructIORButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(iorDilaog==null)
                {
                    // The nearest Window ancestor decides which dialog constructor is used; a
                    // button outside any Dialog or Frame gets an error and no dialog.
                    Container ancestorOfClass=SwingUtilities.getAncestorOfClass(Window.class, constructIORButton);

                    if(ancestorOfClass instanceof Dialog)
                    {
                        Dialog dialog=(Dialog)ancestorOfClass;
                        iorDilaog=new IORConstructonDialog(dialog, getTestCaseInfo().getTestExec());
                    }
                    else
                    {
                        if(ancestorOfClass instanceof Frame)
                        {
                            Frame frame=(Frame)ancestorOfClass;
                            iorDilaog=new IORConstructonDialog(frame, getTestCaseInfo().getTestExec());
                        }
                        else
                        {
                            LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.9"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.10"));
                            return;
                        }
                    }
                }
                // The dialog is handed the current text and its result replaces the field before
                // the change is handled.
                ior.setText(iorDilaog.editIOR(ior.getText()));
                try
                {
                    handleIORChange();
                }
                catch(Exception e1)
                {
                    LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.2"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.3"), e1);
                }
            }
        });
        browseClasses.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    deferredClasspathDialogConstruction();
                    // A failed construction leaves the reference null and has already shown its
                    // own error, so nothing more is done here.
                    if(classPathDlg!=null)
                    {
                        classPathDlg.setTitle(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.11"));
                        if(!StrUtil.isEmpty(lastDirPath))
                            classPathDlg.getClasspathTree().setCurrentEntry(lastDirPath);
                        classPathDlg.setLocationRelativeTo(classPathDlg.getParent());
                        ClassReference classRef=classPathDlg.getClassReferenceFromUser();
                        if(classRef!=null)
                        {
                            classname.setText(classRef.getName());
                            lastDirPath=classRef.getQualifiedName();
                            // Passes the package name, not the class name; the stub lookup reads
                            // only the fourth dotted part, so both give the same result.
                            setCurrentIdlStubInfoBasedOnClassName(classRef.getRepresentedClass(null).getPackage().getName());
                        }
                        // The dialog is disposed after each pick but the reference is kept, so the
                        // next browse reuses it without building the filter again.
                        classPathDlg.dispose();
                    }
                }
                catch(Throwable e1)
                {
                    log.error("Could not construct classpath dialog", e1);
                }
            }
        });
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        loadObjectPanel=new JPanel(new GridBagLayout());
        // The load panel holds only the load button; it takes the "coe" slot of the layout until
        // an object is loaded.
        JPanel panel=loadObjectPanel;
        panel.setBorder(Borders.createGroupBox(""));
        JButton getIt=new JButton(ModuleLegacy.resources.get("dynexec.deed.ctrobjB"));
        getIt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    LisaFrame.getMe().setBusyCursor(true);
                    if(!keepRef.isSelected());
                    // The typed IOR and class name are written into the node before the fetch, so
                    // the node changes here even if save is never called.
                    CorbaNode corbaNode=getCorbaNode();
                    corbaNode.setObjIOR(ior.getText());
                    corbaNode.setClassName(classname.getText());
                    ComplexObj fullObj=corbaNode.getUsableCorbaObj(getTestCaseInfo().getTestExec());
                    // display stores this editor before the load panel is ever added, so it is
                    // present by the time this button can be pressed.
                    ComplexObjEditor coe=(ComplexObjEditor)getTestNodeInfo().getAttribute("CorbaNodeEditor.CacheKey");
                    coe.setObject(getTestNodeInfo(), fullObj, Boolean.FALSE);
                    corbaNode.setBaseDynObject(fullObj);
                    coe.getExecutionTreePanel().getTree().setSelectionRow(0);
                    // The loaded editor replaces the load panel in the same named "coe" slot,
                    // below the third label row.
                    remove(loadObjectPanel);
                    add(coe, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
                    if(isVisible())
                        SwingMisc.repaintContainer(CorbaNodeEditor.this);
                }
                catch(Exception e)
                {
                    LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.12"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.13"), e);
                }
                finally
                {
                    LisaFrame.getMe().setBusyCursor(false);
                }
            }
        });
        GridBagHelper.addRow2GB(panel, new JLabel(), getIt);
    }

    /**
     * We defer creation of the classpath dialog until it's actually needed (when the user presses
     * the browse button)
     * @throws Throwable if it blows chunks for some reason
     */
    private void deferredClasspathDialogConstruction() throws Throwable
    {
        if(classPathDlg!=null)
            return;
        // Building runs inside a processing dialog; the callback catches every Throwable itself,
        // logging and showing it.
        LisaGuiPanel.doProcessingDialog(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.14"), this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.15"), new ProcessingCallback()
        {
            public void doCallback(Object o) throws Throwable
            {
                try
                {
                    // The filter lists only classes under com.obvelor.corbagen that implement
                    // org.omg.CORBA.Object, shown as a flat list.
                    ClasspathFilter filter=new ClasspathFilter(null, "class", "com.obvelor.corbagen", org.omg.CORBA.Object.class, true, PackageBrowser.getDefaultInstance());
                    filter.setFlat(true);
                    classPathDlg=ClasspathDlg.makeClasspathDlg(CorbaNodeEditor.this, filter);
                    classPathDlg.pack();
                    newClassButton=new JButton(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.17"));
                    newClassButton.setToolTipText(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.18"));
                    newClassButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            try
                            {
                                // Loads the compiler class first so a missing compiler fails here,
                                // reported as an error, before the generator dialog opens.
                                Environment.getClassLoader().loadClass(CompilerFE.getCompilerClassName());
                                CorbaClientGeneratorDialog dlg=new CorbaClientGeneratorDialog(classPathDlg);
                                dlg.setVisible(true);
                                // Only a completed generation refreshes hot-deployed classes and
                                // the class tree, so new stubs appear in the list.
                                if(dlg.isGenerated())
                                {
                                    try
                                    {
                                        PackageBrowser.getDefaultInstance().refreshHotDeploy();
                                        classPathDlg.refresh();
                                    }
                                    finally
                                    {
                                        // Resets the dialog cursor even when the refresh throws.
                                        classPathDlg.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                    }
                                }
                                dlg.dispose();
                            }
                            catch(NoClassDefFoundError |Exception e1)
                            {
                                LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.17"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.19"), e1);
                            }
                            catch(Error e1)
                            {
                                LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaClientGeneratorDialog.str.17"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.19"), e1);
                            }
                        }
                    });
                    classPathDlg.addButton(newClassButton);
                }
                catch(Throwable e)
                {
                    log.error("Unable to construct classpath dialog", e);
                    LisaGuiPanel.errorMsg(CorbaNodeEditor.this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.20"), e.getMessage(), e);
                }
            }
        }, false);
    }

    /*
     - messy function. handles the case when the IOR changes.
     - first we get the IOR from the text box, and attempt to mangle it based on the state.
     - if this is successful, we put this in the field for ior.
     - if the class name field has a non zero length, we attempt to regenerate the corba object. If it has been regenerated,
       then we update the value of the cached object editor for this node.
    */
    @NonNls
    private void handleIORChange() throws TestDefException, NotFound, InvalidName, CannotProceed, CorbaOrbWrapperException, ClassNotFoundException
    {
        String currentIOR=ior.getText();
        TestCaseInfo testCaseInfo=getTestCaseInfo();
        if(testCaseInfo!=null)
        {
            String newIOR;
            // The edit session is closed by try-with-resources before the field is touched.
            try(ConfigEditSession session=new ConfigEditSession(testCaseInfo))
            {
                newIOR=mangleIOR(session, currentIOR, "CORBASERVER", "CORBAPORT");
            }
            // The field is rewritten only when mangleIOR returned a non-empty text that differs; a
            // null result, such as for text with no colon, leaves it as typed.
            if(newIOR!=null && newIOR.length()>0 && !currentIOR.equals(newIOR))
                ior.setText(newIOR);

            // Regeneration needs a class name; with an empty one only the IOR rewrite happens.
            if(classname.getText().length()>0)
            {
                // Reads the field again so the possibly rewritten IOR is the one used to
                // regenerate the stub.
                if(getCorbaNode().regenCorbaObject(getTestCaseInfo().getTestExec(), ior.getText()))
                {
                    log.debug("IOR has changed so we've regenerated the Corba Stub");
                    ComplexObjEditor coe=(ComplexObjEditor)getTestNodeInfo().getAttribute("CorbaNodeEditor.CacheKey");
                    // If display never cached an editor for this node, only the node's stub is
                    // regenerated.
                    if(coe!=null)
                    {
                        DynObject object=coe.getObject();
                        if(object!=null)
                            object.setValue(getCorbaNode().getCorbaObject(getTestCaseInfo().getTestExec()));
                    }
                }
            }
        }
    }

    /*
    - attempt to convert an IOR using a transform for corbaloc.
    - replaces host and port with the given host and port properties (CORBASERVER and CORBAPORT)

    */
    @NonNls
    private static Pattern CORBALOC = Pattern.compile("([^:]*:)([^:]+):([^:]+)");

    @NonNls
    private static String mangleIOR(ConfigEditSession session, String givenIOR, String hostPropName, String portPropName)
    {
        // Only corbaloc-style text is rewritten; text that TestExec.hasState accepts, and any
        // stringified reference starting with "IOR:", comes back as given.
        if(!TestExec.hasState(givenIOR) && !givenIOR.startsWith("IOR:"))
        {
            int colon=givenIOR.indexOf(':')+1;
            // With no colon indexOf gives -1, so colon is 0 and null is returned.
            if(colon==0)
                return null;
            StringBuilder buffer=new StringBuilder();
            int firstSlash=givenIOR.indexOf('/');
            if(firstSlash<0)
                firstSlash=givenIOR.length();
            // The address list runs from just after the first colon up to the first slash, so
            // "corbaloc:iiop:host:1050/Name" yields "iiop:host:1050" here. With no slash, it runs
            // to the end of the text.
            String parts=givenIOR.substring(colon, firstSlash);
            // Delimiters come back as tokens, so "iiop:a:1,iiop:b:2" yields "iiop:a:1", "," and
            // "iiop:b:2", and each comma is copied back between the rewritten addresses.
            StringTokenizer comma=new StringTokenizer(parts, ",", true);
            buffer.append(givenIOR.substring(0, colon));
            while(comma.hasMoreTokens())
            {
                String token=comma.nextToken();
                if(token.equals(","))
                    buffer.append(token);
                else
                {
                    Matcher matcher=CORBALOC.matcher(token);
                    // "iiop:host:1050" matches as "iiop:", "host" and "1050". An address with no
                    // protocol, such as "host:1050", does not match, because "host:" is taken as
                    // the protocol and no port is left, so it is copied unchanged.
                    if(matcher.matches())
                    {
                        String iiop=matcher.group(1);
                        String server=matcher.group(2);
                        String port=matcher.group(3);
                        // Host and port go to session.toProperty together with their property
                        // names, and whatever it returns is written in place of the literal
                        // values.
                        server=session.toProperty(hostPropName, server);
                        port=session.toProperty(portPropName, port);
                        buffer.append(iiop);
                        buffer.append(server);
                        buffer.append(":");
                        buffer.append(port);
                    }
                    else
                        buffer.append(token);
                }
            }
            // Appends everything from the first slash, "/Name" in the example above, or nothing
            // when there was no slash, since firstSlash was then set to the text length.
            return buffer.append(givenIOR.substring(firstSlash)).toString();
        }
        else
            return givenIOR;
    }


    /*
    - we need to look in registered.corba.services for the idl stub info.
    - we search to find the corba client jar (which would be the same name as the package part following com.obvelor.corbagen)
    - based on this, we get the idl stub info.
    */
    private void setCurrentIdlStubInfoBasedOnClassName(String classname)
    {
        log.debug("Trying to find idl stub info for "+classname);
        currentIdlStubInfo=null;
        // Only stubs generated under com.obvelor.corbagen can be matched; any other package leaves
        // the stub info null, since it is cleared just above.
        if(classname.startsWith("com.obvelor.corbagen."))
        {
            StringTokenizer st=new StringTokenizer(classname, ".");
            // Skips "com", "itko" and "corbagen"; the fourth part is the client jar name, so
            // "com.obvelor.corbagen.bank.X" gives "bank". A name with nothing after "corbagen." makes
            // nextToken throw.
            st.nextToken();
            st.nextToken();
            st.nextToken();
            String lastPkg=st.nextToken();
            log.debug("found package for "+classname+" as "+lastPkg);
            // The preference holds an array; the first stub whose client jar equals the package
            // part wins, and with no array or no match the info stays null.
            IDLStubInfo[] stubs=(IDLStubInfo[])LisaPrefs.getPersistentPref("registered.corba.services");
            if(stubs!=null)
            {
                for(IDLStubInfo stub : stubs)
                {
                    if(stub.getClientJar().equals(lastPkg))
                    {
                        currentIdlStubInfo=stub;
                        log.debug("matched idl stub info "+currentIdlStubInfo);
                        return;
                    }
                }
            }
        }
    }

    public String isEditorValid()
    {
        // No field is checked; null is returned for every state of the editor.
        return null;
    }

    public void display()
    {
        protectedInitalize();
        // Each display rebuilds the layout from scratch, so the previous children, including the
        // object editor or the load panel, are dropped and added again below.
        removeAll();
        CorbaNode corbaNode=getCorbaNode();
        ior.setText(corbaNode.getObjIOR());
        classname.setText(corbaNode.getClassName());
        onError.setList(getTestCaseInfo().getNodes());
        onError.setCurrentNodeName(corbaNode.getOnError());
        keepRef.setSelected(corbaNode.isKeepRef());
        // Constraints refer to components by the names given here: the labels share the widest
        // label's width, and the two buttons share the wider button's width.
        add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.24"), JLabel.RIGHT), "name = 'l1'; w = max(w, l2.w, l3.w); h = max(h, ior.h, make.h)");
        add(ior.getComponent(), "name = 'ior'; x = l1.rx + 4; h = l1.h");
        add(constructIORButton, "name = 'make'; x = ior.rx + 4; w = max(w, browse.w); h = l1.h");
        add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.25"), JLabel.RIGHT), "name = 'l2'; y = l1.by + 4; w = l1.w; h = max(h, class.h, browse.h)");
        add(classname.getComponent(), "name = 'class'; x = l2.rx + 4; y = l2.y; h = l2.h");
        add(browseClasses, "name = 'browse'; x = class.rx + 4; y = l2.y; w = make.w; h = l2.h");
        add(new JLabel(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.26"), JLabel.RIGHT), "name = 'l3'; y = l2.by + 4; w = l1.w; h = max(h, onError.h, keep.h)");
        add(onError, "name = 'onError'; x = l3.rx + 4; y = l3.y; h = l3.h");
        add(keepRef, "name = 'keep'; x = browse.x; y = l3.y; h = l3.h");
        ComplexObjEditor coe=(ComplexObjEditor)getTestNodeInfo().getAttribute("CorbaNodeEditor.CacheKey");
        ComplexObj corbaObject=null;
        // The object is loaded only when both the IOR and the class name are non-empty; a failure
        // is reported and leaves it null, so the load panel is shown.
        if(corbaNode.getObjIOR()!=null && corbaNode.getObjIOR().length()>0 && corbaNode.getClassName()!=null && corbaNode.getClassName().length()>0)
        {
            try
            {
                corbaObject=corbaNode.getUsableCorbaObj(getTestCaseInfo().getTestExec());
            }
            catch(Exception e)
            {
                LisaGuiPanel.errorMsg(this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.27"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.28"), e);
            }
        }
        // The first display for this node creates the editor and caches it as a transient
        // attribute that the load button and handleIORChange read.
        if(coe==null)
        {
            coe=new ComplexObjEditor();
            getTestNodeInfo().putTransientAttribute("CorbaNodeEditor.CacheKey", coe);
            if(corbaObject!=null)
            {
                try
                {
                    LisaFrame.getMe().setBusyCursor(true);
                    coe.setObject(getTestNodeInfo(), corbaObject, Boolean.FALSE);
                    corbaNode.setBaseDynObject(corbaObject);
                    coe.getExecutionTreePanel().getTree().setSelectionRow(1);
                    remove(loadObjectPanel);
                    add(coe, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
                }
                catch(Exception e)
                {
                    // If setting the object fails, the load panel takes the "coe" slot instead of
                    // the editor.
                    add(loadObjectPanel, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
                    LisaGuiPanel.errorMsg(this, ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.12"), ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNodeEditor.str.13"), e);
                }
                finally
                {
                    LisaFrame.getMe().setBusyCursor(false);
                }
            }
            else
            {
                add(loadObjectPanel, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
            }
        }
        else
        {
            // A cached editor is reused as it is, without setObject, so it keeps whatever object
            // the load button or handleIORChange last gave it.
            if(corbaObject!=null)
            {
                remove(loadObjectPanel);
                add(coe, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
            }
            else
            {
                add(loadObjectPanel, "name = 'coe'; y = l3.by + 4; place: rx = parent.rx; by = parent.by");
            }
        }
        // Runs on every path, whether the editor or the load panel was added.
        coe.refreshPropCombos();
        if(isVisible())
            SwingMisc.repaintContainer(this);
    }

    public void save()
    {
        CorbaNode corbaNode=getCorbaNode();
        corbaNode.setObjIOR(ior.getText());
        corbaNode.setClassName(classname.getText());
        // Stub info is recomputed from the typed class name, so a name outside
        // com.obvelor.corbagen stores null on the node even if browse had matched one.
        setCurrentIdlStubInfoBasedOnClassName(classname.getText());
        corbaNode.setOnError(onError.getCurrentNodeName());
        corbaNode.setIdlStubInfo(currentIdlStubInfo);
        corbaNode.setKeepRef(keepRef.isSelected());
        // The node's base object is recorded as the response of this node, under the node's name.
        getTestNodeInfo().getTestCaseInfo().getTestExec().saveNodeResponse(getTestNodeInfo().getName(), corbaNode.getBaseDynObject());
        // The IOR history keeps the state-parsed text, while the class name history keeps the
        // entry as typed.
        ior.saveThisEntry(getTestCaseInfo().getTestExec().parseInState(ior.getText()));
        classname.saveCurrentEntry();
    }

    private TestNodeInfo getTestNodeInfo()
    {
        // Both the node info and the test case info are reached through the controller on every
        // call; none of them is cached.
        return getController().getTestNode();
    }

    private CorbaNode getCorbaNode()
    {
        // The editor's controller is the CORBA step's controller; a wrong controller type fails
        // here with ClassCastException.
        return ((CorbaNodeController)(Object)getController()).getStep();
    }

    private TestCaseInfo getTestCaseInfo()
    {
        return getTestNodeInfo().getTestCaseInfo();
    }
}
