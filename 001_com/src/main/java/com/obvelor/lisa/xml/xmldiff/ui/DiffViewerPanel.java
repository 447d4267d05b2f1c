package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerFactory;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.api.ModelExecStateParser;
import com.obvelor.lisa.util.NoOpErrorHandler;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffVisualizer;
import com.obvelor.lisa.xml.xmldiff.internal.helpers.XMLDiffHelper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.netbeans.actions.FormatTextAction;
import com.obvelor.util.swing.controls.TrayPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.netbeans.modules.diff.builtin.visualizer.editable.EditableDiffVisualizer;
import org.netbeans.modules.editor.lib2.EditorApiPackageAccessor;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * A panel that allows a user to easily view the difference between two strings
 * of text or XML.
 */
public class DiffViewerPanel extends DiffViewerPanelBase {
    
    /** The name of this class. */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel";

    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger(DiffViewerPanel.class);

    /** The current directory path. */
    private static String currentDirectoryPath;
    
    /** The error icon. */
    private static final ImageIcon ERROR_ICON = ModuleXML.resources.getIcon("autogen.xml.xmldiff.ui.DiffViewerPanel.str.0");

    /** The XMLDiffHelper instance. */
    private static final XMLDiffHelper XML_DIFF_HELPER = ModuleUtils.getModuleHelper(XMLDiffHelper.class);

    /** A global instance of this panel, provided as a utility. */
    private static final DiffViewerPanel globalDiffViewerPanel = new DiffViewerPanel();

    static {
        // Configure the global instance and keep its tray tab in sync.
        globalDiffViewerPanel.setXMLDiffOptions(new XMLDiffOptions());
        // The listener only hooks into the main panel's control panel if the main frame already
        // exists when this class loads. Otherwise the global panel gets no tab-change tracking.
        new GlobalTrayComponentTabListener(globalDiffViewerPanel);
    }

    /** Indicates if the components have been initialized. */
    private boolean initialized;

    /** The tabbed pane. */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /** The split pane. */
    private JSplitPane splitPane = new InitiallyCenteredDividerSplitPane();

    /** The left panel. */
    private JPanel leftPanel = new JPanel(new BorderLayout(0, 0));

    /** The right panel. */
    private JPanel rightPanel = new JPanel(new BorderLayout(0, 0));

    /** The select property action for the left pane. */
    private SelectPropertyAction leftSelectPropertyAction;
    
    /** The CustomNetBeansEditorPanel for the left pane. */
    private CustomNetBeansEditorPanel leftEditorPanel;

    /** The select property action for the right pane. */
    private SelectPropertyAction rightSelectPropertyAction;
    
    /** The CustomNetBeansEditorPanel for the right pane. */
    private CustomNetBeansEditorPanel rightEditorPanel;
    
    /** The EditXMLDiffOptionsPanel that's used for XML diff options. */
    private EditXMLDiffOptionsPanel editXMLDiffOptionsPanel = new EditXMLDiffOptionsPanel();

    /** The diff viewer component. */
    private JComponent diffViewerComponent;
    
    /** The XMLDiffVisualizer that is used to compute and create the diff. */
    private XMLDiffVisualizer xmlDiffVisualizer = XML_DIFF_HELPER.createXMLDiffVisualizer();
    
    /** The XMLDiffOptions. */
    private XMLDiffOptions xmlDiffOptions;

    /** The TestExec that is used for handling substitutions. */
    private TestExec testExec = TestExec.makeSimpleTestExec();

    /** The title to use for the left panel. */
    private String leftTitle = ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.1");

    /** The title to use for the right panel. */
    private String rightTitle = ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.2");

    /**
     * If <code>true</code> then allow generation of a text-based diff if
     * the text is not in XML format.
     */
    private boolean allowNonXMLTextDiff = true;

    /**
     * If <code>true</code> then display a tab that allows a user to enter the
     * LHS and RHS of a diff.
     */
    private boolean wantSelectContent = true;

    /**
     * The number of tabs shown while the diff view tab is present.
     */
    private int fullTabCount = 3;

    /**
     * The tab index of the tab that shows the generated difference view.
     * If wantSelectContent is <code>true</code> then the diffIndex will be set
     * to 2. Otherwise the diffIndex will be equal to zero.
     */
    private int diffTabIndex = 2;

    /** Auto-format the text given to setLeftText() and setRightText(). */
    private boolean autoFormatSelectContentsText;
    
    /**
     * If <code>true</code> then we're in the middle of updating
     * the editPanel property value.
     */
    private boolean updatingEditXMLDiffOptionsPanel;

    /**
     * Constructs a panel that includes the tab that allows a user to enter
     * the LHS and RHS of a diff.
     */
    public DiffViewerPanel() {
        this(true);
    }

    /**
     * Constructs a panel.
     *
     * @param wantSelectContent Show a panel that allows a user to enter the LHS and RHS of
     *                          a diff. If the value is <code>false</code> then
     *                          only a diff view will be shown--showing the text
     *                          given by the setLeftText() and setRightText() methods.
     */
    public DiffViewerPanel(boolean wantSelectContent) {
        super();

        this.wantSelectContent = wantSelectContent;

        // This panel is its own controller, so showEditor and makeEditor both return this
        // instance.
        setController(this);
        
        editXMLDiffOptionsPanel.addPropertyChangeListener(this);
    }

    /**
     * Initialize the components of this viewer.
     */
    private void initComponents() {
        if (initialized) {
            return;
        }

        // Components are built lazily on first use. Every public accessor of the editor panels
        // calls initComponents first, because the panels are null until then.
        setLayout(new BorderLayout());

        // Options are always present after initialization; a new default set is created if none
        // was given.
        if (xmlDiffOptions == null) {
            setXMLDiffOptions(new XMLDiffOptions());
        }

        // ---------------
        // Left Panel
        leftPanel.removeAll();
        leftEditorPanel = new CustomNetBeansEditorPanel(EditorType.XML, true);
        // Every edit on either side marks an existing diff tab as out of date.
        leftEditorPanel.getDocument().addDocumentListener(this);
        leftPanel.add(createTitlePanel(getLeftTitle(), leftEditorPanel, true), BorderLayout.NORTH);
        leftPanel.add(leftEditorPanel, BorderLayout.CENTER);
        
        // ---------------
        // Right Panel
        rightPanel.removeAll();
        rightEditorPanel = new CustomNetBeansEditorPanel(EditorType.XML, false);
        rightEditorPanel.getDocument().addDocumentListener(this);
        rightPanel.add(createTitlePanel(getRightTitle(), rightEditorPanel, false), BorderLayout.NORTH);
        rightPanel.add(rightEditorPanel, BorderLayout.CENTER);

        // ---------------
        // Split Pane
        splitPane.setLeftComponent(leftPanel);
        splitPane.setRightComponent(rightPanel);
        splitPane.setResizeWeight(0.5d);
        
        // ---------------
        // Tabbed Pane
        tabbedPane.removeAll();
        if (wantSelectContent) {
            tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.3"),
                               splitPane);
        }
        else {
            // Without the select-content tab, the diff tab goes first and only two tabs exist
            // while it is shown. With the select-content tab, the layout is select=0, options=1,
            // diff=2, full count 3. Without it, the layout is diff=0, options=1, full count 2.
            diffTabIndex = 0;
            fullTabCount--;
        }
        tabbedPane.addTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.4"),
                           editXMLDiffOptionsPanel);
        
        // Add this panel
        add(tabbedPane, BorderLayout.CENTER);

        initialized = true;
    }

    /**
     * Shows the diff <code>JComponent</code> that can be displayed to the user.
     * To compute the difference number the method calls the
     * <code>showDiffView(computeDifferences)</code> method passing
     * <code>true</code> (for <code>computeDifferences</code>).
     */
    public void showDiffView() {
        showDiffView(true);
    }

    /**
     * Shows the diff <code>JComponent</code> that can be displayed to the user.
     *
     * @param computeDifferences If <code>true</code> then the computed
     *                           difference number will contain the number
     *                           of found differences after a diff
     *                           is generated.
     */
    public void showDiffView(boolean computeDifferences) {
        initComponents();
        
        // Returns the substituted text.
        // Ex: If lhsText contains the text: {{$Step/property}}
        //     then this method will replace {{$Step/property}} with
        //     the value of the Step/property property.
        String leftSubstitutedText = getSubstitutedText(getLeftText());
        String rightSubstitutedText = getSubstitutedText(getRightText());

        // The compare mode is read before the old diff tab is removed. The same value then picks
        // both the visualizer and whether a parse error produces a label.
        boolean useXMLDiff = editXMLDiffOptionsPanel.isCompareAsXML();
        
        // Remove the 'computed diff' view tab if it's currently displayed.
        removeDiffViewer();
        
        try {
            // Convert the current text to a reader object so that
            // we can use it in with the XMLDiffVisualizer to
            // generate text differences.
            
            Reader leftReader = toReader(leftSubstitutedText);
            Reader rightReader = toReader(rightSubstitutedText);

            if (useXMLDiff) {
                xmlDiffVisualizer.setComputeDifferences(computeDifferences);
                this.diffViewerComponent = (JComponent)xmlDiffVisualizer.createView(null,
                                                                                    "left",
                                                                                    getLeftTitle(),
                                                                                    leftReader,
                                                                                    "right",
                                                                                    getRightTitle(),
                                                                                    rightReader,
                                                                                    "text/xml");
                // The visualizer keeps these settings for its next use. The compute-differences
                // flag is set above, before the view is created, because the view reads it.
                xmlDiffVisualizer.setXMLDiffOptions(getXMLDiffOptions());
                xmlDiffVisualizer.setTestExec(getTestExec());
            }
            else {
                if (isAllowNonXMLTextDiff()) {
                    EditableDiffVisualizer graphicalDiffVisualizer = new EditableDiffVisualizer();
                    this.diffViewerComponent = (JComponent)graphicalDiffVisualizer.createView(null,
                                                                                              "left",
                                                                                              getLeftTitle(),
                                                                                              leftReader,
                                                                                              "right",
                                                                                              getRightTitle(),
                                                                                              rightReader,
                                                                                              "text/plain");
                }                
            }
        }
        catch (RuntimeException e) {
            // The XML visualizer reports parse failures as a RuntimeException whose cause is a
            // SAXParseException. Only the XML path swaps in an error label. For a text diff the
            // component stays null and no diff tab is added. Any other RuntimeException is
            // rethrown unchanged.
            if (e.getCause() instanceof SAXParseException) {
                if (useXMLDiff) {
                    // Each side is parsed separately, so the error label can name only the side or
                    // sides that failed.
                    boolean leftIsXML = isXML(leftSubstitutedText);
                    boolean rightIsXML = isXML(rightSubstitutedText);
                    this.diffViewerComponent = createErrorLabel(leftIsXML, rightIsXML);
                }
            }
            else {
                throw e;
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        // if a new tab has been generated, then update it
        if (this.diffViewerComponent != null) {
            // Size the diff view like this panel.
            this.diffViewerComponent.setPreferredSize(super.getPreferredSize());

            // Insert the tab into pane and select it.
            tabbedPane.insertTab(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.9"),
                                 null,
                                 this.diffViewerComponent,
                                 null,
                                 diffTabIndex);
            // The new diff tab is selected right away, so pressing compare switches the user to
            // the result.
            tabbedPane.setSelectedIndex(diffTabIndex);
        }
    }

    private Reader toReader(String text) {
        try {
            // The text is encoded and decoded with the same charset, so the reader yields the
            // original characters. If encoding fails, a plain StringReader gives the same content.
            byte[] buf = text.getBytes("UTF-16");
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            return new InputStreamReader(bais, "UTF-16");
        }
        catch (Exception e) {
            // Fall back to a plain string reader.
            e.printStackTrace();
        }
        return new StringReader(text);
    }

    /**
     * Creates the error label.
     *
     * @param left  If <code>true</code> then the left-hand side is a valid XML
     *              document and does not need to be highlighted as invalid XML.
     * @param right If <code>true</code> then the right-hand side is a valid XML
     *              document and does not need to be highlighted as invalid XML.
     * @return The error label.
     */
    private JLabel createErrorLabel(boolean left, boolean right) {
        StringBuilder text = new StringBuilder();
        text.append("<html><b>");
        if (!left) {
            text.append(getLeftTitle())
                    .append(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.11"));
        }
        if (!right) {
            if (!left) {
                text.append("; ");
            }
            text.append(getRightTitle())
                    .append(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.11"));
        }
        text.append('.');
        text.append("</b></html>");

        JLabel errorLabel = new JLabel(text.toString());
        errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        errorLabel.setIcon(ERROR_ICON);

        return errorLabel;
    }

    /**
     * Returns <code>true</code> if the given text appears to be a valid
     * XML document.
     *
     * @param text The XML text.
     * @return <code>true</code> if the given text appears to be a valid
     *         XML document.
     */
    private static boolean isXML(String text) {
        // Empty or null text counts as XML so that an empty side is never named in the error
        // label.
        if (StrUtil.isEmpty(text)) {
            return true;
        }
        try {
            DOMParser parser = new DOMParser();
            // Don't resolve external entities or DTDs.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Parse errors are reported only through the exception caught below, not to any
            // console or handler.
            parser.setErrorHandler(new NoOpErrorHandler());
            parser.parse(new InputSource(new StringReader(text)));
            return true;
        }
        catch (Exception e) {
            logger.debug("Text does not appear to be XML, text="+text, e);
            return false;
        }
    }
    
    /**
     * Creates a title panel.
     *
     * @param title               The title to use.
     * @param netBeansEditorPanel The editor panel that the title's actions update.
     * @param leftSide            If <code>true</code> then this method is being called
     *                            to create the title for the left side.
     *                            Otherwise this method is being called to create the
     *                            title for the right side.
     * @return The newly created title panel.
     */
    private JPanel createTitlePanel(String title, final NetBeansEditorPanel netBeansEditorPanel, boolean leftSide) {
        JPanel panel = new JPanel(new BorderLayout()) {
            protected void paintBorder(Graphics g) {
                super.paintBorder(g);
                g.setColor(Color.BLACK);
                g.drawLine(0, getHeight()-1, getWidth(), getHeight()-1);
            }
        };
        JLabel label = new JLabel(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.13", title));
        panel.add(label, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        
        DropDownButton button = new DropDownButton();
        
        AbstractAction action = new AbstractAction(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.14")) {
            public void actionPerformed(ActionEvent e) {
                loadFromFile(netBeansEditorPanel);
            }            
        };
        button.addAction(action);
        button.setSelectedActionIndex(0);
        
        SelectPropertyAction selectPropertyAction = new SelectPropertyAction(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.15"), getTestExec(), button);
        selectPropertyAction.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Insert the selected property as a {{property}} reference.
                netBeansEditorPanel.setText("{{"+e.getNewValue()+"}}", false);
            }
        });
        if (leftSide) {
            this.leftSelectPropertyAction = selectPropertyAction;
        }
        else {
            this.rightSelectPropertyAction = selectPropertyAction;
        }
        button.addAction(selectPropertyAction);
        
        AbstractAction showLastResponseAction = new AbstractAction(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.16")) {
            public void actionPerformed(ActionEvent e) {
                // A missing LASTRESPONSE value shows an empty editor instead of "null".
                Object value = getTestExec().getStateValue("LASTRESPONSE");
                String str = "";
                if (value != null) {
                    str = value.toString();
                }
                
                netBeansEditorPanel.setText(str);
            }
        };
        button.addAction(showLastResponseAction);
        
        JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        closePanel.add(button);
        closePanel.add(createCompareButton());
        
        panel.add(closePanel, BorderLayout.EAST);
        
        return panel;
    }

    /**
     * Creates and returns the compare button.
     * 
     * @return The compare button.
     */
    private JButton createCompareButton() {
        return ButtonManager.makeIconButton(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.18"),
                                            ModuleXML.resources.getIcon("autogen.xml.xmldiff.ui.DiffViewerPanel.str.17"),
                                            new ActionListener() {
                               public void actionPerformed(ActionEvent e) {
                                   try {
                                       showDiffView();
                                   }
                                   catch (Exception ex) {
                                       // Errors from a manual compare are logged, not shown, so
                                       // the button handler never throws into Swing.
                                       logger.error("An unexpected error occurred executing diff.", ex);
                                   }
                               }
                           });
    }

    /**
     * Returns the given text with any {{var}} values replaced with
     * their actual values.
     *
     * @param text The text.
     * @return The given text with any {{var}} values replaced with
     *         their actual values.
     */
    private String getSubstitutedText(String text) {
        String result = text;

        // With no TestExec, the text is returned without substitution.
        if (getTestExec() != null) {
            TestExec testExec = getTestExec();
            result = testExec.parseInState(text);
        }

        return result;
    }

    /**
     * Opens a file browser and loads the chosen file's contents into the
     * given editor panel.
     *
     * @param netBeansEditorPanel The editor panel to load the contents into.
     */
    private void loadFromFile(NetBeansEditorPanel netBeansEditorPanel) {
        try {
            JFileChooser fc = new JFileChooser(currentDirectoryPath);
            fc.setDialogTitle(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.19"));
            fc.addChoosableFileFilter(new FileFilter() {
                public boolean accept(File file) {
                    return file != null &&
                            (file.isDirectory() ||
                             file.getName().endsWith("xml") ||
                             file.getName().endsWith("txt"));
                }

                public String getDescription() {
                    return ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.22");
                }
            });

            int result = fc.showDialog(netBeansEditorPanel, ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.23"));

            File file = fc.getSelectedFile();
            // Cancelling the dialog leaves the editor unchanged. A read error is only logged at
            // debug level.
            if (result == JFileChooser.APPROVE_OPTION && file != null) {
                String path = file.getAbsolutePath();

                // The chosen path itself can contain {{property}} references, which are resolved
                // before reading.
                if (getTestExec() != null) {
                    path = getTestExec().parseInState(path);
                } else {
                    logger.warn("A valid test state object (TestExec) hasn't been set.");
                }

                // The resolved file path is remembered statically and passed to the next file
                // chooser, from any instance.
                currentDirectoryPath = path;
                netBeansEditorPanel.setText(StreamHelp.readFileIntoString(path), false);
            }
        }
        catch (IOException e) {
            logger.debug("Error reading file: "+e.getMessage(), e);
        }
    }

    /**
     * Returns the title to use for the left panel.
     *
     * @return The title to use for the left panel.
     */
    public String getLeftTitle() {
        // A null title falls back to the default resource title, so setting null restores the
        // default.
        return (leftTitle != null ? leftTitle : ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.1"));
    }

    /**
     * Sets the title to use for the left panel.
     *
     * @param leftTitle The title to use for the left panel.
     */
    public void setLeftTitle(String leftTitle) {
        this.leftTitle = leftTitle;
    }

    /**
     * Returns the title to use for the right panel.
     *
     * @return The title to use for the right panel.
     */
    public String getRightTitle() {
        return (rightTitle != null ? rightTitle : ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.2"));
    }

    /**
     * Sets the title to use for the right panel.
     *
     * @param rightTitle The title to use for the right panel.
     */
    public void setRightTitle(String rightTitle) {
        this.rightTitle = rightTitle;
    }

    /**
     * Sets the value of the left text panel.
     *
     * @param leftText The value of the left text panel.
     */
    public void setLeftText(String leftText) {
        initComponents();

        leftEditorPanel.setText(leftText);
        
        if (isAutoFormatSelectContentsText()) {
            FormatTextAction action = new FormatTextAction();
            action.actionPerformed(null, leftEditorPanel.getEditorPane());
        }
    }

    /**
     * Returns the value of the left text panel.
     *
     * @return The value of the left text panel.
     */
    public String getLeftText() {
        initComponents();
        return leftEditorPanel.getText();
    }

    /**
     * Sets the value of the right text panel.
     *
     * @param rightText The value of the right text panel.
     */
    public void setRightText(String rightText) {
        initComponents();

        rightEditorPanel.setText(rightText);

        if (isAutoFormatSelectContentsText()) {
            FormatTextAction action = new FormatTextAction();
            action.actionPerformed(null, rightEditorPanel.getEditorPane());
        }
    }

    /**
     * Returns the value of the right text panel.
     *
     * @return The value of the right text panel.
     */
    public String getRightText() {
        initComponents();
        return rightEditorPanel.getText();
    }

    /**
     * Returns the TestExec that's used for handling substitutions.
     *
     * @return The TestExec that's used for handling substitutions.
     */
    public TestExec getTestExec() {
        return testExec;
    }

    /**
     * Sets the TestExec that's used for handling substitutions.
     *
     * @param testExec The TestExec that's used for handling substitutions.
     */
    public void setTestExec(TestExec testExec) {
        // Both select-property actions and both editors are created by initComponents, so it must
        // run before they are used here. The given TestExec must not be null, because its state
        // parser is read directly.
        initComponents();
        
        this.testExec = testExec;

        this.leftSelectPropertyAction.setTestExec(testExec);
        this.rightSelectPropertyAction.setTestExec(testExec);
        
        ModelExecStateParser stateParser = testExec.getStateParser();
        this.leftEditorPanel.setStateParser(stateParser);
        this.rightEditorPanel.setStateParser(stateParser);
        
        this.editXMLDiffOptionsPanel.setTestExec(testExec);
        this.xmlDiffVisualizer.setTestExec(testExec);
    }

    /**
     * Returns the test configuration of the XML diff options panel.
     *
     * @return The test configuration of the XML diff options panel.
     */
    public Configuration getConfiguration() {
        return editXMLDiffOptionsPanel.getConfiguration();
    }

    /**
     * Sets the test configuration of the XML diff options panel.
     * 
     * @param configuration The test configuration.
     */
    public void setConfiguration(Configuration configuration) {
        editXMLDiffOptionsPanel.setConfiguration(configuration);
    }

    /**
     * Returns the XML diff options that are being used by this panel.
     * 
     * @return The XML diff options that are being used by this panel.
     */
    public XMLDiffOptions getXMLDiffOptions() {
        return xmlDiffOptions;
    }

    /**
     * Sets the XML diff options to use with this panel.
     *
     * @param xmlDiffOptions The XML diff options to use with this panel.
     */
    public void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions) {
        setXMLDiffOptionsInternal(xmlDiffOptions);
        // Setting options on the options panel makes it fire an "xmlDiffOptions" change back to
        // propertyChange(), which calls this method again. The flag stops that loop after one
        // round.
        if (!updatingEditXMLDiffOptionsPanel) {
            updatingEditXMLDiffOptionsPanel = true;
            editXMLDiffOptionsPanel.setXMLDiffOptions(xmlDiffOptions);
            updatingEditXMLDiffOptionsPanel = false;            
        }
        xmlDiffVisualizer.setXMLDiffOptions(xmlDiffOptions);
    }
    
    /**
     * Sets the XML diff options that are to be used. 
     * Registers this object as a listener for changes to the xmlDiffOptions 
     * object.
     * 
     * @param xmlDiffOptions The XMLDiffOptions that are to be used by 
     *                       this class. There can only be at most one set of
     *                       XMLDiffOptions associated with this editor.
     */
    private void setXMLDiffOptionsInternal(XMLDiffOptions xmlDiffOptions) {
        
        boolean changed = false;
        XMLDiffOptions oldOptions = this.xmlDiffOptions;
        // This is an identity comparison. Passing the same options object again fires no property
        // change, but the listener is still removed and re-added.
        if (xmlDiffOptions != oldOptions) {
            changed = true;
        }
        
        // Remove listener from old object
        if (this.xmlDiffOptions != null) {
            this.xmlDiffOptions.removePropertyChangeListener(this);
        }

        // Set the new XMLDiffOptions object
        this.xmlDiffOptions = xmlDiffOptions;

        if (this.xmlDiffOptions != null) {
            // Register listener for changes in the new object
            this.xmlDiffOptions.addPropertyChangeListener(this);
        }
        
        if (changed) {
            firePropertyChange("xmlDiffOptions", oldOptions, xmlDiffOptions);
        }
    }

    /**
     * Returns <code>true</code> if the XML diff options are loaded from a property.
     *
     * @return <code>true</code> if the XML diff options are loaded from a property.
     */
    public boolean isUseXMLDiffOptionsFromProperty() {
        return editXMLDiffOptionsPanel.isUseXMLDiffOptionsFromProperty();
    }

    /**
     * Sets if the XML diff options that are used to make the diff string have had their
     * XMLDiffOptions set via the property.
     *
     * @param useXMLDiffOptionsFromProperty If the XMLDiffOptions that are used to make the
     *                                     diff string have had their XMLDiffOptions set via the property.
     */
    public void setUseXMLDiffOptionsFromProperty(boolean useXMLDiffOptionsFromProperty) {
        this.editXMLDiffOptionsPanel.setUseXMLDiffOptionsFromProperty(useXMLDiffOptionsFromProperty);
    }

    /**
     * Returns the name of the property that holds the XML diff options.
     *
     * @return The name of the property that holds the XML diff options.
     */
    public String getXMLDiffOptionsPropertyName() {
        return this.editXMLDiffOptionsPanel.getXMLDiffOptionsPropertyName();
    }

    /**
     * Sets the name of the property that holds the XML diff options.
     *
     * @param xmlDiffOptionsPropertyName The name of the property that holds the XML diff options.
     */
    public void setXMLDiffOptionsPropertyName(String xmlDiffOptionsPropertyName) {
        this.editXMLDiffOptionsPanel.setXMLDiffOptionsPropertyName(xmlDiffOptionsPropertyName);
    }

    /**
     * Returns if the XML diff options should always be taken from the property.
     *
     * @return <code>true</code> if the XML diff options should always be taken
     *         from the property.
     */
    public boolean getAlwaysUseXMLDiffOptionsFromProperty() {
        return this.editXMLDiffOptionsPanel.getAlwaysUseXMLDiffOptionsFromProperty();
    }

    /**
     * Sets if the XML diff options should always be taken from the property.
     *
     * @param alwaysUseXMLDiffOptionsFromProperty If <code>true</code> then the XML diff
     *                                            options should always be taken from
     *                                            the property.
     */
    public void setAlwaysUseXMLDiffOptionsFromProperty(boolean alwaysUseXMLDiffOptionsFromProperty) {
        this.editXMLDiffOptionsPanel.setAlwaysUseXMLDiffOptionsFromProperty(alwaysUseXMLDiffOptionsFromProperty);
    }

    /**
     * Returns <code>true</code> it the Text diff option should use the XML Compare
     * algorithm instead of the standard NetBeans text-based compare algorithm.
     *
     * @return <code>true</code> it the Text diff option should use the XML Compare
     *         algorithm instead of the standard NetBeans text-based compare algorithm.
     */
    public boolean isCompareAsXML() {
        return this.editXMLDiffOptionsPanel.isCompareAsXML();
    }

    /**
     * Sets if the Text diff option should use the XML Compare algorithm instead of
     * the standard NetBeans text-based compare algorithm.
     *
     * @param compareAsXML If <code>true</code> it the Text diff option should use the XML Compare
     *                     algorithm instead of the standard NetBeans text-based compare algorithm.
     */
    public void setCompareAsXML(boolean compareAsXML) {
        this.editXMLDiffOptionsPanel.setCompareAsXML(compareAsXML);
    }

    /**
     * Returns <code>true</code> if a text-based diff should be generated if the text is not in XML format.
     *
     * @return <code>true</code> if a text-based diff should be generated if the text is not in XML format.
     */
    public boolean isAllowNonXMLTextDiff() {
        return allowNonXMLTextDiff;
    }

    /**
     * Sets if a text-based diff should be generated if the text is not in XML format.
     *
     * @param allowNonXMLTextDiff If <code>true</code> then generate a text-based diff if the text is not in XML format.
     */
    public void setAllowNonXMLTextDiff(boolean allowNonXMLTextDiff) {
        this.allowNonXMLTextDiff = allowNonXMLTextDiff;
        this.editXMLDiffOptionsPanel.setAllowNonXMLTextDiff(allowNonXMLTextDiff);
    }

    /**
     * Returns <code>true</code> if it should auto-format the XML text fields.
     *
     * @return <code>true</code> if it should auto-format the XML text fields.
     */
    public boolean isAutoFormatSelectContentsText() {
        return autoFormatSelectContentsText;
    }

    /**
     * Sets if it should auto-format the XML text fields.
     *
     * @param autoFormatSelectContentsText If <code>true</code> then auto-format the XML text fields.
     */
    public void setAutoFormatSelectContentsText(boolean autoFormatSelectContentsText) {
        this.autoFormatSelectContentsText = autoFormatSelectContentsText;
    }

    /**
     * The left panel or right panel text has been changed.
     *
     * @param evt The DocumentEvent.
     */
    public void changedUpdate(DocumentEvent evt) {
        markDiffViewTabAsStale();
    }

    /**
     * The left panel or right panel text has been changed.
     *
     * @param evt The DocumentEvent.
     */
    public void insertUpdate(DocumentEvent evt) {
        markDiffViewTabAsStale();
    }

    /**
     * The left panel or right panel text has been changed.
     *
     * @param evt The DocumentEvent.
     */
    public void removeUpdate(DocumentEvent evt) {
        markDiffViewTabAsStale();
    }
    
    /**
     * Gets called when a bound property is changed.
     *
     * @param evt A <code>PropertyChangeEvent</code> object describing the
     *            event source and the property that has changed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == editXMLDiffOptionsPanel) {
            if ("xmlDiffOptions".equals(evt.getPropertyName())) {
                final XMLDiffOptions newXMLDiffOptions = (XMLDiffOptions) evt.getNewValue();
                setXMLDiffOptions(newXMLDiffOptions);
                markDiffViewTabAsStale();
            }
            else if ("compareAsXML".equals(evt.getPropertyName())) {
                markDiffViewTabAsStale();
            }
        }
        
        // Any property change on the current options marks the diff stale. An IgnoredNodeXPaths
        // change also re-applies the same options object, so the options panel and the visualizer
        // pick up the new rules.
        if (evt.getSource() == xmlDiffOptions) {
            if ("IgnoredNodeXPaths".equals(evt.getPropertyName())) {
                XMLDiffOptions options = (XMLDiffOptions)evt.getSource();
                setXMLDiffOptions(options);
            }
            markDiffViewTabAsStale();
        }
        
    }

    /**
     * Retitles the diff tab so that the user knows the shown diff is out of date.
     */
    private void markDiffViewTabAsStale() {
        // The tab count equals fullTabCount only while the diff tab is present, so this retitles
        // nothing when no diff has been generated yet.
        if (tabbedPane.getTabCount() == fullTabCount) {
            tabbedPane.setTitleAt(diffTabIndex, ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.27"));
        }
    }

    /**
     * Removes the diff viewer tab from the tabbed pane.
     */
    private void removeDiffViewer() {
        // Same test as markDiffViewTabAsStale. Without it, the options tab or the select-content
        // tab could be removed when no diff tab exists.
        if (tabbedPane.getTabCount() == fullTabCount) {
            tabbedPane.remove(diffTabIndex);
        }
        
        if (diffViewerComponent != null) {
            EditorApiPackageAccessor.get().notifyClose(diffViewerComponent);
        }

        this.diffViewerComponent = null;
    }
    
    /**
     * Display the editor.
     */
    public void display() {
        initComponents();
    }

    /**
     * Returns <code>null</code> as this panel is always valid.
     *
     * @return <code>null</code> as this panel is always valid.
     * @see com.obvelor.lisa.editor.Controller#isEditorValid()
     */
    public String isEditorValid() {
        return null;
    }

    /**
     * Saves the current XML diff options.
     */
    public void save() {
        editXMLDiffOptionsPanel.save();
    }

    /**
     * Called before the editor is deleted.
     *
     * @return <code>true</code> if the editor can be deleted otherwise <code>
     *         false</code>.
     */
    public boolean confirmDelete() {
        // Returning false means this editor never agrees to deletion.
        return false;
    }

    /**
     * Called after the editor is deleted.
     */
    public void objectDeleted() {
        // DO NOTHING
    }
    
    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#gatherStepConnections(java.util.Collection)
     */
    public void gatherStepConnections(Collection<StepConnection> stepConnections) {
        // DO NOTHING
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     * @see com.obvelor.lisa.editor.Controller#getControllerFactory()
     */
    public ControllerFactory getControllerFactory() {
        return null;
    }

    /**
     * Returns the display name.
     *
     * @return The display name.
     * @see com.obvelor.lisa.editor.Controller#getDisplayName()
     */
    public String getDisplayName() {
        return ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.28");
    }

    /**
     * Returns the editor name.
     *
     * @return The editor name
     * @see com.obvelor.lisa.editor.Controller#getEditorName()
     * @see #getDisplayName()
     */
    public String getEditorName() {
        return ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.str.28");
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#getElementName()
     */
    public String getElementName() {
        return "";
    }

    /**
     * Returns <code>null</code>.
     *
     * @return <code>null</code>.
     * @see com.obvelor.lisa.editor.Controller#getIntersections()
     */
    public Intersections getIntersections() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#getLastErrorMessage()
     */
    public String getLastErrorMessage() {
        return null;
    }

    /**
     * Returns <code>null</code> as we don't reference properties.
     *
     * @return <code>null</code> as we don't reference properties.
     * @see com.obvelor.lisa.editor.Controller#getPropertiesReferenced()
     */
    public Collection getPropertiesReferenced() {
        return null;
    }

    /**
     * Returns <code>null</code> as we don't set properties.
     *
     * @return <code>null</code> as we don't set properties.
     * @see com.obvelor.lisa.editor.Controller#getPropertiesSet()
     */
    public Collection getPropertiesSet() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#getTestNode()
     */
    public TestNodeInfo getTestNode() {
    	return null;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#hasChanged()
     */
    public boolean hasChanged() {
        return false;
    }

    /**
     * Returns <code>false</code> as this editor is never in an invalid
     * state.
     *
     * @return <code>false</code> as this editor is never in an invalid
     * state.
     * @see com.obvelor.lisa.editor.Controller#isInInvalidState()
     */
    public boolean isInInvalidState() {
        return false;
    }

    public boolean isRenamingAllowed() {
        return false;
    }

    /**
     * Returns this custom editor.
     *
     * @return This custom editor.
     * @see com.obvelor.lisa.editor.Controller#makeEditor()
     */
    public CustomEditor makeEditor() {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#migrate(java.lang.Object)
     */
    public void migrate(Object testCaseObj) {
    	// DO NOTHING
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#renameElement(java.lang.String)
     */
    public void renameElement(String newName) {
    	// DO NOTHING
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#setEditorTarget(com.obvelor.lisa.editor.TestCaseInfo,
     *      com.obvelor.lisa.editor.TestNodeInfo)
     */
    public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
    	// DO NOTHING
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#setType(java.lang.String)
     */
    public void setType(String type) {
    	// DO NOTHING
    }

    /**
     * Shows this instance. Returns the editor associated with the
     * controller to be displayed on the screen.
     *
     * @return The custom editor.
     * @see com.obvelor.lisa.editor.Controller#showEditor()
     */
    public CustomEditor showEditor() {
        display();
        return this;
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.lisa.editor.Controller#writeXML(java.io.PrintWriter)
     */
    public void writeXML(PrintWriter pw) {
    	// DO NOTHING
    }

    /** {@inheritDoc} */
    public String getHelpString() {
        return null;
    }

    /**
     * The multiple line editor panel that uses a NetBeans editor instance
     * that has been customized so that it contains a popup menu that can
     * be used to generate new XMLDiffOptions rules.
     */
    private class CustomNetBeansEditorPanel extends NetBeansEditorPanel {
        
        /** Indicates if this editor pane is on the left side. */
        private boolean leftSide;
        
        /**
         * Construct an instance of this class.
         * 
         * @param editorType The editor type.
         * @param leftSide   Indicates if this editor pane is on the left side.
         */
        public CustomNetBeansEditorPanel(EditorType editorType, boolean leftSide) {
            super(editorType);
            
            this.leftSide = leftSide;
        }

        /** {@inheritDoc} */
        protected void customizePopupMenu(JPopupMenu menu) {
            super.customizePopupMenu(menu);

            // A separator is added only when no ignore-node items were inserted, so the copy item
            // is always set apart from the default items.
            boolean popupMenuChanged = IgnoreNodeAction.customizePopupMenu(menu, getEditorPane(), DiffViewerPanel.this.getXMLDiffOptions());
            if (!popupMenuChanged) {
                menu.addSeparator();
            }
            menu.add(new JMenuItem(new CopyContentToOtherSideAction(leftSide)));
        }

        /**
         * Returns the size that should be shown when displaying this component.
         *
         * @return The size that should be shown when displaying this component.
         */
        public Dimension getPreferredSize() {
            Dimension preferredSize = super.getPreferredSize();
            // The width is fixed at 250 whatever the content, so long lines do not make one side
            // ask for more room than the other.
            preferredSize.width = 250;
            return preferredSize;
        }
    }

    /**
     * Copies the content from one side to the other side.
     */
    private class CopyContentToOtherSideAction extends AbstractAction {
    
        /** Indicates if this action was generated for the left side or right side. */
        private boolean leftSide;
    
        /**
         * Constructs an instance of this class.
         *
         * @param leftSide Indicates if this action was generated for the left side or right side.
         */
        public CopyContentToOtherSideAction(boolean leftSide) {
            super(leftSide ? ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.CopyContentToOtherSideAction.str.0", new String[]{getLeftTitle(), getRightTitle()})
                           : ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.CopyContentToOtherSideAction.str.0", new String[]{getRightTitle(), getLeftTitle()}));
            this.leftSide = leftSide;
        }
    
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            if (leftSide) {
                // Copying replaces the other side's whole text, which then marks any diff tab as
                // stale through the document listener.
                rightEditorPanel.setText(leftEditorPanel.getText(), false);
            }
            else {
                leftEditorPanel.setText(rightEditorPanel.getText(), false);
            }
        }
    }
    
    /**
     * The ShowDiffViewerPanelAction is used to display the global DiffViewerPanel.
     */
    public static class ShowDiffViewerPanelAction extends AbstractAction {
        /**
         * Construct an instance of this class.
         */
        public ShowDiffViewerPanelAction() {
            super(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.ShowDiffViewerPanelAction.str.0"));
        }
        
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            showDiffViewerPanel();
        }
        
        /**
         * Shows the global DiffViewerPanel in the editor of the currently
         * showing test case.
         */
        public static void showDiffViewerPanel() {
            TestCaseEditor editor = TestCaseEditor.getShowingInstance();
            if (editor != null) {
                ModelEditor modelEditor = editor.getModelEditor();
                    
                // The global panel takes the showing test case's TestExec, so substitutions use
                // that case's state.
                globalDiffViewerPanel.setTestExec(editor.getTestCaseInfo().getTestExec());
                    
                modelEditor.showEditor(globalDiffViewerPanel.getDisplayName(), globalDiffViewerPanel);
            }
        }
    }
    
    /**
     * The SelectRightTextToCompareAction is used to select a text String and is usually
     * used in conjunction with the SelectLeftTextToCompareText to compare the regions
     * within a document.
     */
    public static class SelectRightTextToCompareAction extends AbstractAction {
        private TextSource textSource;
        
        /**
         * Construct instance of this class.
         *
         * @param textSource The TextSource to select the text from.
         */
        public SelectRightTextToCompareAction(TextSource textSource) {
            // The label is built once, from whatever left text was selected when this action was
            // created.
            super(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.SelectRightTextToCompareAction.str.0",
                                           new String[]{SelectLeftTextToCompareAction.getTruncatedText()}));
            
            this.textSource = textSource;
        }
        
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // The stored left text is used once and then cleared, so the next right-hand selection
            // needs a fresh left selection.
            globalDiffViewerPanel.setLeftText(SelectLeftTextToCompareAction.getSelectedLeftText());
            SelectLeftTextToCompareAction.setSelectedLeftText(null);
            globalDiffViewerPanel.setRightText(textSource.getText());
            
            // The panel is shown before the diff is computed, so the diff tab is inserted into a
            // visible panel. If no test case editor is showing, the diff is still computed but not
            // displayed.
            ShowDiffViewerPanelAction.showDiffViewerPanel();

            globalDiffViewerPanel.showDiffView();
        }
    }
    
    /**
     * The SelectLeftTextToCompareAction is used as a way
     * to select a text within a JTable (or any other component that subscribes to the
     * TextSource) that will be used as the left-hand side
     * for the diff check.
     */
    public static class SelectLeftTextToCompareAction extends AbstractAction {
        private TextSource textSource;
        private static String selectedLeftText;
        
        /**
         * Construct instance of this class.
         *
         * @param textSource The TextSource to select the text from.
         */
        public SelectLeftTextToCompareAction(TextSource textSource) {
            super(ModuleXML.resources.get("autogen.xml.xmldiff.ui.DiffViewerPanel.SelectLeftTextToCompareAction.str.0"));
            
            this.textSource = textSource;
        }
        
        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            // The selection is shared by all instances through a static field, and the last pick
            // wins.
            selectedLeftText = textSource.getText();
        }

        /**
         * Returns the text that has been selected as the LHS of a diff.
         * 
         * @return The text that has been selected as the LHS of a diff.
         */
        public static String getSelectedLeftText() {
            return selectedLeftText;
        }
        
        /**
         * Sets the LHS comparison text for a diff check.
         * 
         * @param selectedLeftText The text to use for the left-hand side comparison
         *                         value. <code>null</code> clears the selection.
         */
        public static void setSelectedLeftText(String selectedLeftText) {
            SelectLeftTextToCompareAction.selectedLeftText = selectedLeftText;
        }
        
        /**
         * Returns a truncated version of the text that has been selected as the
         * LHS of the diff comparison.
         * 
         * @return A truncated version of the text that has been selected as the
         *         LHS of the diff comparison.
         */
        public static String getTruncatedText() {
            String text = selectedLeftText;
            // Text longer than 17 characters is cut to its first 18 characters plus "...". For
            // example, a 30-character selection becomes 21 characters. Null is returned as is.
            if (text != null && text.length() > 17) {
                text = ""+selectedLeftText.substring(0, 18)+"...";
            }
            
            return text;
        }        
    }
    
    /**
     * The GlobalTrayComponentTabListener is used to make sure that the DiffViewerPanel
     * is showing correct content in it's tab when a tab is clicked on that displays
     * the same content.
     */
    public static class GlobalTrayComponentTabListener implements ChangeListener {
        private Controller controller;
        
        /**
         * Construct instance of this class.
         * 
         * @param controller The Controller that's associated with the global DiffViewerPanel.
         */
        public GlobalTrayComponentTabListener(Controller controller) {
            this.controller = controller;
            
            LisaMainPanel mainPanel = LisaFrame.getLisaMainPanel();
            if (mainPanel != null) {
                mainPanel.getControlPanel().addChangeListener(this);
            }
        }
        
        /**
         * Check to make sure that if the user clicks on the TrayPanel tab that
         * the global DiffViewerPanel's correct text will be displayed.
         * 
         * @param evt The change event.
         */
        public void stateChanged(ChangeEvent evt) {
            TestCaseEditor editor = TestCaseEditor.getShowingInstance();
            if (editor != null) {
                ModelEditor modelEditor = editor.getModelEditor();
                TrayPanel tray = modelEditor.getTray();
                CustomEditor inTray = controller.makeEditor();

                // This re-shows the global panel only when the tray claims to hold it while the
                // component actually sits in some other tray. That happens when one shared panel
                // is shown in several test case editors.
                if (tray.isTrayOpen() &&
                        tray.getTrayContent() == inTray &&
                        (tray != SwingUtilities.getAncestorOfClass(TrayPanel.class, inTray))) {
                    // The tray is undocked while the editor is re-shown and then docked again, so
                    // it ends in its original docked state.
                    boolean docked = tray.isTrayDocked();
                    tray.clearTrayContent();
                    if (docked) {
                        tray.setTrayDocked(false);
                    }
                    modelEditor.showEditor(controller.getDisplayName(), controller);
                    if (docked) {
                        tray.setTrayDocked(true);
                    }
                }
            }
        }
    }    
    
    /**
     * Returns the text from a source component. The source component
     * can be anything as long as it implements this interface.
     */
    public interface TextSource {
        /**
         * Returns the string value as the source component.
         *
         * @return The string value as the source component.
         */
        public String getText();
    }
    
    /**
     * The <code>TextSource</code> class for a JTable.
     */
    public static class JTableTextSource implements TextSource {
        private JTable table;
        private Point clickedPoint;
        
        /**
         * Construct instance of this class.
         *
         * @param table        The table.
         * @param clickedPoint The point where the value was clicked on.
         */
        public JTableTextSource(JTable table, Point clickedPoint) {
            this.table = table;
            this.clickedPoint = clickedPoint;
        }
        
        /**
         * Returns the Text value of the cell that was clicked on.
         *
         * @return The Text value of the cell that was clicked on.
         */
        public String getText() {
            // The row and column are found from the point given at construction, so the text
            // reflects the cell at that point when getText is called.
            int row = table.rowAtPoint(clickedPoint);
            int column = table.columnAtPoint(clickedPoint);
            
            Object returnValue = table.getValueAt(row, column);
            // A null cell value is returned as an empty string.
            return (returnValue != null ? returnValue.toString() : "");
        }
    }
    
    /**
     * A panel that initially shows the divider location centered.
     */
    private static class InitiallyCenteredDividerSplitPane extends JSplitPane implements AncestorListener {
        private boolean dividerLocationCentered;
        
        /**
         * Construct instance of this class.
         */
        public InitiallyCenteredDividerSplitPane() {
            initComponents();
        }
        
        /**
         * Initialize the components of this panel.
         */
        private void initComponents() {
            addAncestorListener(this);
        }
       
        /** {@inheritDoc} */
        public void ancestorAdded(AncestorEvent event) {
            // Because this class doesn't know when it will get it's size
            // we wait until the component has been added.
            if (!dividerLocationCentered) {
                // A proportional divider location needs a real size. It is therefore applied on
                // the first ancestorAdded only, and later moves by the user are kept.
                setDividerLocation(0.5d);
                dividerLocationCentered = true;
            }
        }
        
        /** {@inheritDoc} */
        public void ancestorMoved(AncestorEvent event) {
            // DO NOTHING
        }
        
        /** {@inheritDoc} */
        public void ancestorRemoved(AncestorEvent event) {
            // DO NOTHING
        }
    }
}
