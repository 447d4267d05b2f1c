package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.mobile.crawler.UIPage;
import com.obvelor.lisa.mobile.crawler.UIPageGraph;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.panels.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An interface for allowing a user to select a root page of a crawled page graph, given
 * a project directory (required), app ID (optional), and page graph file (optional).
 * 
 * Given both an app ID and a page graph file, no combo boxes are shown and the root
 * pages of that graph are displayed directly.
 * 
 * Given an app ID, the user is allowed to choose a page graph file out of those listed
 * in the project root as associated with that app ID.
 * 
 * Given no app ID in the constructor, the user must first select the app ID for which
 * they want to view the crawled app, then a page graph file associated with that app.
 * 
 * The selectable screens (the output of this dialog) are the root pages of the chosen
 * graph. Clicking one will select it and close the dialog. If closed otherwise, no page
 * is selected.
 *
 */
public class PageGraphPicker extends AbstractSelectionDialog<UIPage> {
    private static Log logger = LogFactory.getLog(PageGraphPicker.class);
    private static final Messages I18N = Messages.forClass(PageGraphPicker.class);
    
    private static final long serialVersionUID = -7906135279078979859L;

    private static final int SCREEN_COLUMNS = 5;    // number of columns in which to display the images
    
    private final File projectRoot; 
    private int maxWidth = 150;     // width of the screenshots
    
    private UIPage selection = null;
    private String appId = null;
    private File graphFile = null;
    
    UIPageGraph graph = null;
    
    // data for the UI
    private Map<File, String> graphData = null;
    
    // ui components
    private JComboBox<String> appCombo;
    private final Vector<String> appComboData = new Vector<String>();
    private JComboBox<String> graphDocCombo;
    private final Vector<String> graphDocComboData = new Vector<String>();
    private JPanel screenPickerPanel;
    private JScrollPane screenScrollPane;

    
    /**
     * Construct a PageGraphPicker dialog to allow the user to select a page from a page graph
     * found among some (or all) of the files in the given project root directory. The page
     * chosen following the invocation of this dialog is available via <code>getSelection()</code>.
     * Null indicates no user choice of page.
     * 
     * @param owner the parent frame (can be null)
     * @param projectRoot the project directory in which to look for page graph files
     * @param appId the app ID to filter on (can be null)
     * @param graphFile the page graph file to show (can be null)
     */
    public PageGraphPicker(JFrame owner, File projectRoot, String appId, File graphFile) {
        super(owner);
        
        this.projectRoot = projectRoot;
        this.appId = appId;
        this.graphFile = graphFile;
        
        // create() must run before populate(), because the background loaders fill components that
        // createContentPane builds.
        create();
        populate();
        pack();
    }
    public PageGraphPicker(JFrame owner, File projectRoot, String appId) {
        this(owner, projectRoot, appId, null);
    }
    public PageGraphPicker(JFrame owner, File projectRoot) {
        this(owner, projectRoot, null);
    }
    
    // ===================================================================
    // Getters/Setters
    // ===================================================================
    
    @Override
    public UIPage getSelection() {
        return selection;
    }
    
    @Override
    public boolean setSelection(Object selection) {
        // Accepts null to clear the selection; any non-UIPage value is rejected and the current
        // selection is left as it was.
        if (selection != null && ! (selection instanceof UIPage)) return false;
        this.selection = (UIPage) selection;
        return true;
    }
    
    // ===================================================================
    // Customize the Dialog display
    // ===================================================================
    
    @Override
    protected JPanel createContentPane() {
        JPanel panel = new JPanel(new BorderLayout());
        
        // set the dimension
        panel.setPreferredSize(new Dimension((maxWidth + 10) * SCREEN_COLUMNS + 25, 500));
        
        // combo box
        MutableGridPanel comboPanel = new MutableGridPanel();
        if (appId == null) {
            // The app combo appears only when no app ID was passed in. Otherwise the given ID is
            // fixed for the life of the dialog.
            comboPanel.add(I18N.get("app"), new Component[] { appCombo = new JComboBox<String>(appComboData) } );
            appCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXX");
            appCombo.setRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    String newValue = (value == null ? null : value.toString());
                    if (newValue != null) {
                        int start = newValue.lastIndexOf('.');
                        // Shows only the text after the last '.', so "com.x.App" is displayed as
                        // "App". The combo item itself keeps the full ID, and the listener reads
                        // the full ID back from the selection.
                        if (start > 0) newValue = newValue.substring(start + 1);
                    }
                    return super.getListCellRendererComponent(list, newValue, index, isSelected, cellHasFocus);
                }
            });
            appCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    appId = (String) appCombo.getSelectedItem();
                    refreshGraphPicker();
                    // graphDocCombo exists only when no graph file was given, so it is enabled
                    // only when it was created.
                    if (graphDocCombo != null) graphDocCombo.setEnabled(true);
                    
                    pack();
                }
            });
        }
        if (graphFile == null) {
            // The graph combo appears only when no graph file was passed in. Given both values, no
            // combos are shown at all.
            comboPanel.add(I18N.get("pageGraph"), new Component[] { graphDocCombo = new JComboBox<String>(graphDocComboData) } );
            graphDocCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXX");
            graphDocCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String graphDoc = (String) graphDocCombo.getSelectedItem();
                    graphFile = new File(projectRoot, graphDoc);
                    refreshScreenPicker();
                }
            });
        }
        panel.add(comboPanel.getPanel(), BorderLayout.NORTH);
        
        // scrollpane for the screen results
        JPanel viewPanel = new JPanel(new BorderLayout());
        // Placing the grid WEST keeps the cells at their preferred width instead of stretching
        // them across the scroll view. A row count of 0 lets the grid grow one row per 5 pages.
        viewPanel.add(screenPickerPanel = new JPanel(new GridLayout(0, SCREEN_COLUMNS)), BorderLayout.WEST);
        screenScrollPane = new JScrollPane(viewPanel);
        panel.add(screenScrollPane, BorderLayout.CENTER);
        
        return panel;
    }

    @Override
    protected JPanel createButtonPane(JRootPane rootPane) {
        // supply a blank - this is a selection dialog, the "OK" is only when we pick a screen
        return new JPanel();
    }

    // ===================================================================
    // Loading data and refreshing the UI
    // ===================================================================
    
    private void populate() {
        (new GraphFileLoader()).execute();    // populates in the background
    }
    private void refreshFromGraphData() {
        if (appId == null) {
            // Collects the distinct app IDs from the file-to-app map, since many graph files can
            // share one app ID. A HashSet gives no fixed order, so the combo order can differ from
            // run to run.
            Set<String> apps = new HashSet<String>(graphData.values());
            appComboData.clear();
            appComboData.addAll(apps);
        } else {
            if (graphFile == null) {
                refreshGraphPicker();
            } else {
                refreshScreenPicker();
            }
        }
        pack();
    }
    private void refreshGraphPicker() {
        graphDocComboData.clear();
        for (Map.Entry<File, String> entry : graphData.entrySet()) {
            if (entry.getValue().equals(appId)) {
                String value = entry.getKey().getAbsolutePath();
                // Strips the project root path and its separator, so a file such as root +
                // "/a/g.xml" is listed as "a/g.xml". This relies on every graph file lying under
                // projectRoot; the combo listener rebuilds the file by joining the name back onto
                // projectRoot.
                value = value.substring(projectRoot.getAbsolutePath().length() + 1);
                graphDocComboData.add(value);
            }
        }
    }
    private void refreshScreenPicker() {
        // A fresh graph is made before every load, so pages from a previously chosen file never
        // mix into the new set of root pages.
        graph = new UIPageGraph();
        // Clears the old screenshots at once. The new ones are added later, in GraphLoader.done,
        // on the event thread.
        screenPickerPanel.removeAll();
        
        (new GraphLoader()).execute();       // background
    }
    
    // ===================================================================
    // Worker threads to load data in the background so as to keep from locking up the UI
    // ===================================================================
    
    /**
     * Inner class to populate the graph file combo box in a background thread so
     * as not to lock up the UI.
     *
     */
    private class GraphFileLoader extends SwingWorker<Map<File, String>, Object> {
        @Override
        protected Map<File, String> doInBackground() throws Exception {
            return UIPageGraph.getAvailableGraphFiles(projectRoot);
        }
        @Override
        protected void done() {
            try {
                // Failures from the worker are logged; graphData then stays null and the combos
                // stay empty.
                graphData = get();
                refreshFromGraphData();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Inner class to populate the screen images in a background thread so as not to
     * lock up the UI.
     *
     */
    private class GraphLoader extends SwingWorker<List<JPanel>, Object> {
        private final UIPageGraph loaderGraph = graph;
        private final File loaderFile = graphFile;
        @Override
        protected List<JPanel> doInBackground() throws Exception {
            try {
                // If the file cannot be read, the error is only logged. The loop below then runs
                // over whatever root pages the empty graph returns, which gives a blank panel.
                try (FileInputStream in = new FileInputStream(loaderFile)) {
                    loaderGraph.loadPageGraph(in);
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            
            List<JPanel> panels = new ArrayList<JPanel>();
            for (final UIPage page : loaderGraph.getRootPages()) {
                ImageIcon screen = page.getScreenshotImage(maxWidth);
                // Panels are built off the event thread but are only attached to visible
                // containers in done(), which runs on the event thread.
                JPanel pagePanel = new JPanel() {
                    private static final long serialVersionUID = 1L;
                    public Point getToolTipLocation(MouseEvent event) {
                        return new Point(10, 10);
                    }
                };
                pagePanel.add(new ImagePanel(screen));
                
                // add listeners
                final UIPage fPage = page;
                pagePanel.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        selection = fPage;
                        // A click on a screenshot is the only way to confirm. It stores the page
                        // and closes the dialog, because the button pane is left empty.
                        doOk();
                    }
                });
                
                // add tooltip
                pagePanel.setToolTipText(page.getTitle());
                
                panels.add(pagePanel);
            }
            
            return panels;
        }
        @Override
        protected void done() {
            if (loaderGraph != graph) return;
            try {
                List<JPanel> panels = get();
                for (JPanel panel : panels) {
                    screenPickerPanel.add(panel);
                }
                screenScrollPane.revalidate();
                screenScrollPane.doLayout();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    // ===================================================================
    // Main entry point to display the UI
    // ===================================================================
    
    public static void main(String[] args) {
        try {
            String workingDir = System.getProperty("user.dir");
            // Looks for graph files in the "tests" folder under the working directory.
            PageGraphPicker dialog = new PageGraphPicker(null, new File(workingDir + "/tests"));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setVisible(true);
            UIPage result = dialog.getSelection();
            logger.info(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
