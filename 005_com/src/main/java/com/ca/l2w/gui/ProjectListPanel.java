/*
 * Builds the project side panel: an explorer button, then a list of transaction bundles, a list of
 * virtual services and, when tests are enabled, a list of tests and suites. Each SelectionJList
 * loads its rows (bundles from the local bundle service, other rows from the project's .mar files
 * filtered by type), draws them with a shared hover highlight and an optional trailing badge, and
 * opens the chosen row in its editor through GuiMenuBar. Only one row or the explorer button is
 * selected at a time, which clearAllSelections enforces. A navigation listener on the current
 * project selects the matching row when navigation happens elsewhere. The inNavListener flag keeps
 * these programmatic selections from reopening editors.
 */
package com.ca.l2w.gui;

import com.ca.l2w.Explorer;
import com.ca.l2w.FontUtil;
import com.ca.l2w.L2Workstation;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.l2w.VirtualServiceEditor;
import com.ca.sv.bundle.Bundle;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectNavPanel;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectListPanel extends ScrollableJPanel implements ProjectNavPanel {
    private static final Logger log = LoggerFactory.getLogger(ProjectListPanel.class);

    public static final Color BACKGROUND = LAFUtil.getColor("PROJECT_LIST_BACKGROUND");
    public static final Color FOREGROUND = LAFUtil.getColor("PROJECT_LIST_FOREGROUND").brighter();
    public static final Color FOREGROUND_HIGHLIGHT = LAFUtil.getColor("PROJECT_LIST_FOREGROUND_HIGHLIGHT");
    public static final Color BACKGROUND_HIGHLIGHT = LAFUtil.getColor("PROJECT_LIST_BACKGROUND_HIGHLIGHT");

    public static final Color FOREGROUND_ACTIVE = LAFUtil.getActiveTextFg();
    /**
     * Hover background derived from BACKGROUND: lightened on a dark theme and darkened on a light
     * one, so a hovered row stands out either way.
     */
    public static final Color ACTIVE_BACKGROUND = LAFUtil.isDarkTheme()
            ? new TransactionBundleEditor.BrighterColor(BACKGROUND, .8).brighter()
            : new TransactionBundleEditor.BrighterColor(BACKGROUND, .8).darker();

    /**
     * Selection colors come from the look-and-feel list defaults, so selected rows match other
     * Swing lists.
     */
    public static final Color SELECTION_BACKGROUND = UIManager.getColor("List.selectionBackground");
    public static final Color SELECTION_FOREGROUND = UIManager.getColor("List.selectionForeground");

    /**
     * Icons are static and loaded once by resource key, so every panel instance shares them.
     */
    private static ImageIcon exploreIcon = ModuleL2W.resources.getIcon(
            "projlist.explore.icon.tiny");
    private static ImageIcon bundleIcon = ModuleL2W.resources.getIcon(
            "projlist.bundle.icon.tiny");
    private static ImageIcon recordingIcon = ModuleL2W.resources.getIcon(
            "projlist.record.icon.tiny");
    private static ImageIcon activeRecordingIcon = ModuleL2W.resources.getIcon(
            "projlist.record.active.icon.tiny");
    private static ImageIcon testIcon = ModuleL2W.resources.getIcon(
            "projlist.test.icon.tiny");
    private static ImageIcon vsIcon = ModuleL2W.resources.getIcon("projlist.virtual.service.icon.tiny");
    private static ImageIcon vsRunIcon = ModuleL2W.resources.getIcon("projlist.running.virtualservice.icon.tiny");
    /**
     * One label instance is reused by the virtual service renderer for every running row, because
     * a renderer component is painted once per cell.
     */
    private JLabel vsRunIconLabel = new JLabel(vsRunIcon);

    private Project project;
    /**
     * Created lazily by getBundleService and set back to null whenever the project changes or
     * closes, so it always belongs to the current project.
     */
    private LocalBundleServiceWrapper bundleService;
    private LocalBundleServiceWrapper recordingsService;

    /**
     * Backing models for the three lists; each SelectionJList iterates its model directly for
     * matching, removal and reselection.
     */
    private ListListModel<BundleLink> bundleModel = new ListListModel<>(new ArrayList<>());
    private ListListModel<ModelArchive> vsModel = new ListListModel<>(new ArrayList<>());
    private ListListModel<ModelArchive> testModel = new ListListModel<>(new ArrayList<>());
    private ListListModel<Bundle> recordingModel = new ListListModel<>(new ArrayList<>());
    private ListListModel<File> configModel = new ListListModel<>(new ArrayList<>());

    /**
     * Count badges for the bundle renderer, refilled with new text on every cell paint.
     */
    private JLabel sizeLabel = new CircleLabel(ProjectListPanel.FOREGROUND);
    private JLabel activeLabel = new CircleLabel(LAFUtil.getColor("PROJECT_LIST_CIRCLE_ICON"));
    private JLabel recordingsLabel = new JLabel(recordingIcon);
    private JLabel activeRecordingsLabel = new JLabel(activeRecordingIcon);
    /**
     * Shared trailing panel for bundle rows; the bundle list's component converter empties and
     * refills it before returning it.
     */
    JPanel recordingRendererPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    JPanel virtualServiceRendererPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

    private JLabel vsRunningLabel = new JLabel(recordingIcon);
    private JLabel vsStopLabel = new JLabel(recordingIcon);


    /**
     * Bundle rows show the bundle's display name, plus a trailing recordings indicator when the
     * bundle service reports recordings for it.
     */
    private SelectionJList<BundleLink> bundleList = new SelectionJList<BundleLink>(
            ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.6"), bundleIcon, bundleModel, value -> ((BundleLink)value).getBundle().getDisplayName(), (value -> {
                String id= ((BundleLink)value).getBundle().getId();
                try {
                    Set<LocalBundleServiceWrapper.LocalBundleRecordingWrapper> recordings = getBundleService().getRecordings(id);
                    int size = recordings.size();
                    // No recordings means no trailing component, so the row shows its name only.
                    if (size <= 0)
                        return null;

                    recordingRendererPanel.removeAll();
                    recordingRendererPanel.setOpaque(false);
                    // The set starts as a copy of every recording, and the counts below are taken
                    // from it. With 3 recordings, activeRecordingSize is 3, sizeLabel reads "0"
                    // and activeLabel reads "3".
                    Set<LocalBundleServiceWrapper.LocalBundleRecordingWrapper> activeRecordings = new HashSet<LocalBundleServiceWrapper.LocalBundleRecordingWrapper>();
                    activeRecordings.addAll(recordings);
                    int activeRecordingSize = activeRecordings.size();
                    sizeLabel.setText("" + (size - activeRecordingSize));
                    activeLabel.setText("" + (activeRecordingSize));

                    // The first badge appears only when there are several recordings and some are
                    // outside activeRecordings. The second appears only when there are several
                    // recordings and at least one is in it.
                    if (size > 1 && size != activeRecordingSize)
                        recordingRendererPanel.add(sizeLabel);
                    if (size > 1 && activeRecordingSize > 0)
                        recordingRendererPanel.add(activeLabel);

                    // The last icon is the active-recording icon when any recording is counted as
                    // active, otherwise the plain recording icon.
                    recordingRendererPanel.add(activeRecordings != null && activeRecordingSize > 0 ? activeRecordingsLabel : recordingsLabel);
                    return recordingRendererPanel;
                } catch (LisaException e) {
                    // A failed lookup is logged, and the row is drawn without an indicator instead
                    // of failing the paint.
                    log.error("Unable to find recordings for bundle " + ((BundleLink) value).getBundle().getDisplayName() + " " + id, e);
                    return null;
                }
            })){

        void display(BundleLink selectedValue) {
            GuiMenuBar.loadTransactionBundleIntoEditor(selectedValue.getBundle().getId());
        }
        @Override
        List<BundleLink> load(boolean newTB) throws LisaException {
            List<BundleLink> collect = load();
            if (collect.size() > 0 && !newTB)
                GuiMenuBar.loadTransactionBundleIntoEditor(collect.get(0).getBundle().getId());
            return collect;
        }
        @Override
        List<BundleLink> load() throws LisaException {
            // Bundles are sorted by display name and wrapped in BundleLink objects, so every
            // reload yields new wrapper instances.
            List<BundleLink> collect = getBundleService().listBundles()
                    .stream()
                    .map(LocalBundleServiceWrapper.LocalBundleWrapper::getBundle)
                    .sorted(Comparator.comparing(Bundle::getDisplayName))
                    .map(BundleLink::new)
                    .collect(Collectors.toList());

            Map<String, BundleLink> map = new HashMap<>();
            collect.forEach(b -> map.put(b.getBundle().getId(), b));
            return collect;
        }
        @Override
        void refresh(BundleLink to) throws LisaException {
        }
        @Override
        protected boolean matches(BundleLink bundle, String to) {
            return bundle.getBundle().getId().equals(to)
                    || bundle.getRecordings().stream().anyMatch(r -> Objects.equals(to, r.getId()));
        }
        @Override
        protected boolean matches(BundleLink r, BundleLink s) {
            return r.getBundle().getId().equals(s.getBundle().getId());
        }
    };
    /**
     * The virtual service renderer always returns its panel. The panel holds the running icon only
     * when an open editor for that archive reports it is running.
     */
    private SelectionJList<ModelArchive> vsList = new SelectionJList<ModelArchive>(
            ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.0"), vsIcon, vsModel, value -> ((ModelArchive)value).getMARInfo().getDisplayName(), (value -> {
        ModelArchive mar = ((ModelArchive) value);
        virtualServiceRendererPanel.removeAll();
        virtualServiceRendererPanel.setOpaque(false);
        // When no editor is open for this archive path, the service is shown as not running.
        VirtualServiceEditor virtualServiceEditor = VirtualServiceEditor.findExistingEditor(null, mar.getFile().getPath().toString());
        if (virtualServiceEditor != null && virtualServiceEditor.isRunning()) {
            virtualServiceRendererPanel.add(vsRunIconLabel);
        }
        return virtualServiceRendererPanel;
    })){

        void display(ModelArchive selectedValue) {
            GuiMenuBar.loadVirtualServiceIntoEditor(selectedValue.getFile().toPath().toString());
        }
        @Override
        List<ModelArchive> load(boolean newTB) throws LisaException {
            return load();
        }
        @Override
        List<ModelArchive> load() throws LisaException {
            List<ModelArchive> mars = new ArrayList<>();
            for (String marFilename : ProjectManager.findFiles(project, ".mar")) {
                ModelArchive mar = new ModelArchive(new File(marFilename));
                mars.add(mar);
            }

            return mars.stream()
                    .filter(mar -> mar.getMARInfo().getType() == ModelArchiveInfoType.VIRTUAL_SERVICE)
                    .sorted(Comparator.comparing(o -> o.getMARInfo().getDisplayName()))
                    .collect(Collectors.toList());
        }
        @Override
        void refresh(ModelArchive to) throws LisaException {
        }
        @Override
        protected boolean matches(ModelArchive modelArchive, String to) {
            File file = new File(to);
            return modelArchive.getFile().equals(file);
        }
        @Override
        protected boolean matches(ModelArchive r, ModelArchive s) {
            return r.getFile().equals(s.getFile());
        }
    };
    /**
     * Test rows have no trailing component, and their renderer gets a null component converter.
     */
    private SelectionJList<ModelArchive> testList = new SelectionJList<ModelArchive>(
            ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.1"), testIcon, testModel, value -> ((ModelArchive)value).getMARInfo().getDisplayName()){

        void display(ModelArchive selectedValue) {
            GuiMenuBar.loadTestCaseSuiteIntoEditor(selectedValue.getFile().toPath().toString());
        }
        @Override
        List<ModelArchive> load(boolean newTB) throws LisaException {
            return load();
        }
        @Override
        List<ModelArchive> load() throws LisaException {
            List<ModelArchive> mars = new ArrayList<>();
            for (String marFilename : ProjectManager.findFiles(project, ".mar")) {
                ModelArchive mar = new ModelArchive(new File(marFilename));
                mars.add(mar);
            }

            // Keeps both test cases and suites, sorted by display name.
            return mars.stream()
                    .filter(mar -> mar.getMARInfo().getType() == ModelArchiveInfoType.TEST || mar.getMARInfo().getType() == ModelArchiveInfoType.SUITE)
                    .sorted(Comparator.comparing(o -> o.getMARInfo().getDisplayName()))
                    .collect(Collectors.toList());
        }
        @Override
        void refresh(ModelArchive to) throws LisaException {
        }
        @Override
        protected boolean matches(ModelArchive modelArchive, String to) {
            File file = new File(to);
            return modelArchive.getFile().equals(file);
        }
        @Override
        protected boolean matches(ModelArchive r, ModelArchive s) {
            return r.getFile().equals(s.getFile());
        }
    };

    private List<ListListModel<?>> models = Arrays.asList(bundleModel, vsModel, testModel);
    /**
     * Every cross-list action (selection clearing, navigation, entry refresh and removal, reload)
     * iterates this list, so the test list is ignored entirely when tests are disabled.
     */
    private List<SelectionJList<?>> lists = L2Workstation.isTestEnabled()
            ? Arrays.asList(bundleList, vsList, testList)
            : Arrays.asList(bundleList, vsList);

    private final JPanel explorerPanel;
    private NavigationManager.NavigationListener navigationListener;

    /**
     * True while code rather than the user changes a selection. The list selection listener then
     * returns early, so navigation and reloads do not reopen an editor.
     */
    private boolean inNavListener;
    private boolean isInNavListener() {
        return inNavListener;
    }

    /**
     * Bundle paired with a list of recording bundles. Equality is not overridden, so the lists
     * compare links by bundle id instead.
     */
    private class BundleLink {
        Bundle bundle;
        List<Bundle> recordings = new LinkedList<>();

        public BundleLink(Bundle bundle) {
            this.bundle = bundle;
        }

        public void addRecording(Bundle recording) {
            recordings.add(recording);
        }

        public void removeRecording(Bundle recording) {
            recordings.remove(recording);
        }

        public void setRecording(List<Bundle> recordings) {
            this.recordings = recordings;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public List<Bundle> getRecordings() {
            return recordings;
        }
    }

    /**
     * Turns a row value into its display text.
     */
    private interface Converter {
        String convert(Object value);
    }

    /**
     * Supplies an optional trailing component for a row; null means none.
     */
    private interface Converter2 {
        JComponent getComponent(Object value);
    }

    /**
     * Subclasses supply load, display and the two matches methods; this class handles selection,
     * hover tracking, rendering, navigation and reloading on top of them.
     */
    private abstract class SelectionJList<R> extends JList<R> implements NavigationManager.NavigationListener {
        private final String title;
        private final ListListModel<R> dataModel;
        private Icon icon;

        public SelectionJList(
                String title,
                ListListModel<R> dataModel,
                Converter converter) {
            this(title, null, dataModel, converter, null);
        }
        public SelectionJList(
                String title,
                Icon icon,
                ListListModel<R> dataModel,
                Converter converter) {
            this(title, icon, dataModel, converter, null);
        }
        public SelectionJList(
                String title,
                Icon icon,
                ListListModel<R> dataModel,
                Converter converter,
                @Nullable Converter2 converter2) {
            // The ListListModel becomes the JList model and is also kept so matching code can
            // iterate it directly.
            super(dataModel);
            this.dataModel = dataModel;
            this.icon = icon;
            this.title = title;
            setBackground(BACKGROUND);
            setCellRenderer(new ProjectItemCellRenderer(converter, converter2));
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Opens the editor only for a user-made, settled, non-empty selection. Before opening,
            // it clears the other lists and the explorer button so a single item stays selected.
            addListSelectionListener(e -> {
                if (isInNavListener())
                    return;
                if (e.getValueIsAdjusting())
                    return;
                if (getSelectedValue() == null)
                    return;

                clearAllSelections(this);
                display(getSelectedValue());
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    // locationToIndex returns the nearest row even below the last cell, so the
                    // cell bounds are checked to confirm the pointer is really over a row.
                    int index = SelectionJList.this.locationToIndex(e.getPoint());
                    Rectangle r = SelectionJList.this.getCellBounds(index, index);
                    if (   r != null
                            && r.contains(e.getPoint()))
                    {
                        // mouseOver and mouseOverIndex are outer-class fields shared by every
                        // list, so only one row in the whole panel can be highlighted.
                        int oldIndex = mouseOverIndex;
                        SelectionJList oldOver = mouseOver;
                        mouseOver = SelectionJList.this;
                        mouseOverIndex = index;
                        // Still over the same cell, so there is nothing to repaint.
                        if (mouseOver == oldOver && mouseOverIndex == oldIndex)
                            return;

                        SelectionJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        SelectionJList.this.repaint(r);
                        // The previous cell may sit in another list, so it is repainted through
                        // its own list to remove the old highlight.
                        if (oldOver != null) {
                            Rectangle cellBounds = oldOver.getCellBounds(oldIndex, oldIndex);
                            if (cellBounds != null)
                                oldOver.repaint(cellBounds);
                        }
                    } else {
                        // Pointer over empty list space: the index is reset to -1 and the old cell
                        // repainted. mouseOver stays set, but the renderer's index check keeps it
                        // inactive.
                        int oldIndex = mouseOverIndex;
                        mouseOverIndex = -1;
                        if (mouseOver != null && oldIndex > -1) {
                            Rectangle cellBounds = mouseOver.getCellBounds(oldIndex, oldIndex);
                            if (cellBounds != null)
                                mouseOver.repaint(cellBounds);
                        }
                        SelectionJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            });
            addMouseListener(new MouseAdapter() {

                // Leaving the list clears the hover the same way; otherwise the last row would
                // stay highlighted.
                public void mouseExited(MouseEvent e) {
                    int oldIndex = mouseOverIndex;
                    mouseOverIndex = -1;
                    if (mouseOver != null && oldIndex > -1) {
                        Rectangle cellBounds = mouseOver.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null)
                            mouseOver.repaint(cellBounds);
                    }
                    SelectionJList.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            });
        }

        /**
         * One renderer per list, rebuilt on every call and reused for every row.
         */
        private class ProjectItemCellRenderer extends JPanel implements ListCellRenderer<Object> {
            private static final int LEFT = 5;
            private static final int RIGHT = 5;

            private final JLabel operation;
            private final Color origFG;
            private final Converter converter;
            private final Converter2 converter2;

            public ProjectItemCellRenderer(Converter converter, @Nullable Converter2 converter2) {
                super(new GridBagLayout());
                setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));
                this.converter = converter;
                this.converter2 = converter2;

                this.operation = new JLabel("");
                operation.setForeground(FOREGROUND);
                origFG = operation.getForeground();

            }

            @Override
            public Component getListCellRendererComponent(
                    JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

                // Long names are shortened in the middle to fit the list width minus one pixel.
                operation.setText(getSquishedString(converter.convert(value), list.getWidth() - 1, this));

                // Hover highlight applies only to an unselected row that is under the pointer in
                // this same list.
                boolean active = !isSelected
                        && mouseOverIndex > -1
                        && mouseOver == list
                        && mouseOverIndex == index;

                if (isSelected) {
                    setOpaque(true);
                    setBackground(SELECTION_BACKGROUND);
                    operation.setForeground(SELECTION_FOREGROUND);
                } else {
                    // Unhovered rows are transparent so the list background shows through; hovered
                    // rows paint ACTIVE_BACKGROUND.
                    setOpaque(active);
                    setBackground(active ? ACTIVE_BACKGROUND : BACKGROUND);
                    operation.setForeground(list.getForeground());
                }

                JComponent comp = null;
                if (converter2 != null)
                    comp = converter2.getComponent(value);

                // The same panel serves every row, so the previous row's label and badge are
                // removed before this row's are added.
                removeAll();
                // The label's weightx of 1.0 takes the spare width, which pushes the trailing
                // component to the right edge. The left inset of 15 indents the text.
                add(operation, new GridBagConstraints(0, 0,
                        1, 1,
                        1.0, 0.0,
                        GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE,
                        new Insets(1, 15, 1, 2),
                        0, 0));
                if (comp != null) {
                    GridBagConstraints gbc = new GridBagConstraints(1, 0,
                            1, 1,
                            0.0, 0.0,
                            GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE,
                            new Insets(1, 0, 1, 2),
                            0, 0);

                    add(comp, gbc);
                }
                return this;
            }
        }

        public String getTitle() {
            return title;
        }

        public Icon getIcon() {
            return icon;
        }

        /**
         * Opens the given item in its editor.
         */
        abstract void display(R selectedValue);

        /**
         * May have side effects, such as the bundle list opening its first bundle; load() only
         * fetches.
         */
        abstract List<R> load(boolean newTB) throws LisaException;
        abstract List<R> load() throws LisaException;
        /**
         * Per-item update run by refresh(String) before that item's cell is repainted.
         */
        abstract void refresh(R item) throws LisaException;

        @Override
        public boolean navigated(String to) {
            for (R r: dataModel)
                if (matches(r, to)) {
                    setSelectedValue(r, true);
                    return true;
                }
            return false;
        }

        protected abstract boolean matches(R item, String to);
        protected abstract boolean matches(R r, R s);

        /**
         * Default does nothing, so rename(String, String) has no effect unless a list overrides
         * this.
         */
        protected void rename(R r, String to) {
        }

        /**
         * Every matching row is refreshed and repainted. A failure is logged and the loop goes on
         * with the other matches.
         */
        public void refresh(String to) {
            for (R r: dataModel)
                if (matches(r, to)) {
                    int index0 = dataModel.indexOf(r);
                    try{
                        refresh(r);
                        repaint(getCellBounds(index0, index0));
                    } catch (LisaException e) {
                        log.error("Unable to refresh " + to + " in " + title, e);
                    }
                }
        }

        /**
         * Matches are collected first and removed afterwards, so the model is not changed while it
         * is being iterated.
         */
        public void remove(String to) {
            List<R> matched = new ArrayList<>();
            for (R r: dataModel)
                if (matches(r, to)) {
                    matched.add(r);
                }
            for (R r: matched)
                dataModel.remove(r);
        }

        public void rename(String to, String name) {
            for (R r: dataModel)
                if (matches(r, to)) {
                    rename(r, name);
                }
        }

        public void refresh() throws LisaException {
            refresh(false);
        }

        /**
         * Keeps the current selection, replaces the model contents with a fresh load, then
         * reselects the equivalent new item by matches(R, R). The flag is cleared in finally even
         * on the early return. If nothing matches, the list is left unselected.
         */
        public void refresh(boolean newTB) throws LisaException {
            R selectedValue = getSelectedValue();
            List<R> load = load(newTB);
            dataModel.clear();
            dataModel.addAll(load);
            if (selectedValue != null) {
                try {
                    for (R r : dataModel) {
                        if (matches(r, selectedValue)) {
                            // Set before setSelectedValue, so the selection listener does not
                            // reopen the item that is already open.
                            inNavListener = true;
                            setSelectedValue(r, true);
                            return;
                        }
                    }
                } finally {
                    inNavListener = false;
                }
            }
        }
    }

    /**
     * Shortens text in the middle with "..." when it is wider than availableWidth. Characters are
     * taken alternately from the end and the start while the total stays below the limit. With
     * every character and each dot 10 wide, "abcdefgh" at 70 gives "a...gh". Text that already
     * fits is returned unchanged.
     */
    public static String getSquishedString(String name, int availableWidth, JComponent renderer) {
        FontMetrics fm = renderer.getFontMetrics(renderer.getFont());
        String resultsName = name;
        if(fm.stringWidth(name) > availableWidth)
        {
            String dots = "...";
            String prefix = "";
            String postfix = "";
            int textWidth = fm.stringWidth(dots);
            // i < j stops the two ends from meeting, so no character is taken twice.
            for(int i = 0,j=name.length()-1;i < j;i++,j--)
            {
                textWidth += fm.charWidth(name.charAt(j));
                if(textWidth >= availableWidth) break;
                postfix = name.charAt(j) + postfix;

                textWidth += fm.charWidth(name.charAt(i));
                if(textWidth >= availableWidth) break;
                prefix = prefix + name.charAt(i);
            }
            resultsName = prefix + dots + postfix;
        }
        return  resultsName;
    }

    public ProjectListPanel(Project project) {
        super(new GridBagLayout());
        // One constraints object is shared and changed by each add helper. With gridx fixed at 0
        // and gridy left relative, each component stacks below the previous one.
        GridBagConstraints gbc = new GridBagConstraints();

        setBackground(BACKGROUND);

        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;

        explorerPanel = addExplorer(gbc);

        // The bundle section's title carries a plus button that calls the bundle editor loader
        // with no id.
        addList(gbc, bundleList).setRightComponent(ButtonManager.getButton(
                null, ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.2"),
                ModuleL2W.resources.getIcon("projlist.plus.icon.small"),
                null, l -> {
                    GuiMenuBar.loadTransactionBundleIntoEditor(null);
                }, null, null, new Insets(0,0,0,0), null, null, false));

        addList(gbc, vsList);

        if (L2Workstation.isTestEnabled())
            addList(gbc, testList);

        addStrut(gbc);
        // Runs last because clearAllSelections and the reload need the lists and explorerPanel
        // already built.
        setProject(project);
    }

    /**
     * Adds a title row and then the list itself, each with its own fill and insets. weighty 0
     * keeps lists at their preferred height. Returns the title panel so the caller can attach a
     * right-hand component.
     */
    private ClientUtils.LisaPlainTitlePanel addList(GridBagConstraints gbc, SelectionJList<?> list) {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(15, 0, 0, 0);

        ClientUtils.LisaPlainTitlePanel comp = setupTitle(list.getTitle(), list.getIcon());
        add(comp, gbc);

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5, 0, 15, 0);
        add(setupList(list), gbc);

        return comp;
    }

    private JPanel addExplorer(GridBagConstraints gbc) {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(15, 0, 4, 0);
        JPanel comp = setupExplorerButton(ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.3"));
        add(comp, gbc);
        return comp;
    }

    private void addSeparator(GridBagConstraints gbc) {
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(1, 0, 0, 0);

        JSeparator comp = new JSeparator(SwingConstants.HORIZONTAL);
        comp.setForeground(BACKGROUND);
        comp.setBackground(LAFUtil.isDarkTheme()
                ? UIManager.getColor("Panel.background")
                : UIManager.getColor("Panel.background").darker() );
        add(comp, gbc);
    }

    /**
     * The only component with weighty 1.0, so it takes all extra height and keeps the sections
     * packed at the top.
     */
    private void addStrut(GridBagConstraints gbc) {
        JPanel strut = new JPanel(null);
        strut.setOpaque(false);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(strut, gbc);

    }

    public static ClientUtils.LisaPlainTitlePanel setupTitle(String title) {
        return setupTitle(title, true);
    }
    public static ClientUtils.LisaPlainTitlePanel setupTitle(String title, Icon icon) {
        return setupTitle(title, icon, true);
    }
    public static ClientUtils.LisaPlainTitlePanel setupTitle(String title, boolean colors) {
        return setupTitle(title, null, colors);
    }
    /**
     * With colors false, the title panel keeps its own background and title color.
     */
    public static ClientUtils.LisaPlainTitlePanel setupTitle(String title, Icon icon, boolean colors) {
        ClientUtils.LisaPlainTitlePanel titlePanel = new ClientUtils.LisaPlainTitlePanel(title);
        titlePanel.setTitleIcon(icon);
        titlePanel.setFont(FontUtil.deriveTitleRegular(14.0f));
        if (colors) {
            titlePanel.setBackground(BACKGROUND);
            titlePanel.setTitleColor(FOREGROUND);
        }
        return titlePanel;
    }

    /**
     * Makes the explorer button act like a selected row. clearAllSelections resets it unless the
     * explorer panel is the one kept.
     */
    boolean explorerSelected = false;
    /**
     * The selected state overrides hover. Otherwise the panel is opaque only while hovered.
     */
    private void updateExplorerButtonColors(JPanel p, boolean active) {
        if (explorerSelected) {
            p.setOpaque(true);
            p.setBackground(SELECTION_BACKGROUND);
            explorerButton.setForeground(SELECTION_FOREGROUND);
        } else {
            p.setBackground(active ? ACTIVE_BACKGROUND : BACKGROUND);
            p.setOpaque(active);
            explorerButton.setForeground(FOREGROUND);
        }
    }

    private JButton explorerButton;
    private JPanel setupExplorerButton(String title) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(0,3,0,0);

        // The first click marks the explorer selected, clears every list and loads the explorer.
        // Clicks while it is already selected only recolor the panel.
        explorerButton = ButtonManager.getButton(title, null, exploreIcon, null, e ->
        {
            if (explorerSelected == false) {
                explorerSelected = true;
                updateExplorerButtonColors(p, false);

                // Passing p keeps the explorer's own selected state, because p is the panel stored
                // as explorerPanel.
                clearAllSelections(p);

                GuiMenuBar.loadExplorer();
            } else {
                updateExplorerButtonColors(p, false);
            }

        }, null, null, new Insets(0,5,0,5), null, null, false);
        explorerButton.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                updateExplorerButtonColors(p, true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                updateExplorerButtonColors(p, false);
            }
        });
        explorerButton.setFont(FontUtil.deriveTitleRegular(14.0f));
        explorerButton.setHorizontalTextPosition(AbstractButton.TRAILING);
        explorerButton.setHorizontalAlignment(AbstractButton.LEFT);

        explorerButton.setVerticalTextPosition(AbstractButton.CENTER);
        explorerButton.setVerticalAlignment(AbstractButton.CENTER);
        explorerButton.setIconTextGap(4);
        // Called after explorerButton is assigned, since the color update writes to that field.
        updateExplorerButtonColors(p, false);
        p.add(explorerButton, gbc);

        return p;
    }

    /**
     * Lists are added without their own scroll panes; the whole panel is scrolled through
     * getComponent.
     */
    private Component setupList(JList<?> list) {
        list.setForeground(FOREGROUND);
        return list;
    }

    private JComponent setupScroll(JComponent list) {
        // Scrolls vertically only, so long names are shortened by the renderer instead of
        // scrolling sideways.
        JScrollPane scroll = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(null);
        scroll.setPreferredSize(new Dimension(150, 50));
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);

        return scroll;
    }

    @Override
    public void detectCfgFileModification() {
    }

    @Override
    public void refreshProjectTree() {
        try {
            refresh();
        } catch (LisaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshProjectTree(boolean newTB) {
        try {
            refresh(newTB);
        } catch (LisaException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshEntry(String fileName) {
        lists.forEach(list -> list.refresh(fileName));
    }

    @Override
    public void removeEntry(String fileName) {
        lists.forEach(list -> list.remove(fileName));
    }

    @Override
    public boolean renameProjectTo(String newName) {

        if (this.project.getName().equals(newName))
            return true;

        // keep a reference, closeProject() clears the field
        Project project = this.project;
        Path oldProjectBasePath = project.getProjectDirPath();
        Path newProjectBaseDir = oldProjectBasePath.getParent().resolve(newName);
        if (Files.exists(newProjectBaseDir)) {
            LisaGuiPanel.errorMsg(this, ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.4"),
                    ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.5", newName));
            return false;
        }

        // When the editors do not all close, the rename stops before the project is touched.
        if (!LisaFrame.getMe().closeAndRemoveFileEditors())
            return false;

        closeProject();

        try {
            // After the rename, the navigation manager is told the old base path moved to the new
            // one.
            ProjectManager.renameProject(project, newName);

            LisaFrame.getLisaMainPanel().getCurrentProject().getNavigationManager()
                    .projectMoved(oldProjectBasePath, newProjectBaseDir);

        } catch (Exception e) {
            if (log.isDebugEnabled()) log.debug("Error renaming the project.", e);
            LisaGuiPanel.errorMsg(this, "", ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.6"));
            return false;
        } finally {
            setProject(project);
            refreshProjectTree();
            LisaFrame.getLisaMainPanel().getCurrentProject()
                    .getNavigationManager().goCurrent();
        }

        // Reached only on success: the renamed project directory is recorded in the Projects
        // prefill list and, for L2W, as the current project preference.
        PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), project.getProjectDir().getPath());
        if (Environment.isL2w())
            LisaPrefs.setPersistentPref("lisa.project.current", project.getProjectDir().getPath());

        QuickStartPanel qsp = LisaFrame.getLisaMainPanel()
                .getControlPanel().getQuickStartPanel();
        if (qsp != null)
            qsp.reset();
        return true;
    }

    @Override
    public void saveCurrentProject() {
        project.saveProject();
    }

    @Override
    public void setProject(Project project) {
        clearAllSelections(null);

        if (this.project != null && navigationListener != null)
            this.project.getNavigationManager().removeNavigationListener(navigationListener);

        // Uses the same monitor as the synchronized service getters, so a lazy lookup never pairs
        // the new project with an old service.
        synchronized (this) {
            bundleService = null;
            recordingsService = null;
            this.project = project;
        }

        PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), project.getProjectDir().getPath());
        if (Environment.isL2w())
            LisaPrefs.setPersistentPref("lisa.project.current", project.getProjectDir().getPath());

        project.getNavigationManager().addNavigationListener(
                navigationListener = to -> {
                    try {
                        inNavListener = true;
                        for (SelectionJList<?> list: lists)
                            if (list.navigated(to)) {
                                clearAllSelections(list);
                                return true;
                            }

                        if (to.equals(Explorer.class.getName())) {
                            explorerSelected = true;
                            updateExplorerButtonColors(explorerPanel, false);
                            explorerPanel.repaint();
                            clearAllSelections(explorerPanel);
                        }
                        return false;
                    } finally {
                        inNavListener = false;
                    }
                });

        refreshProjectTree();
    }

    @Override
    public void closeProject() {
        if (project != null) {
            try {
                VSEHelper hlp = ModuleUtils.getModuleHelper(VSEHelper.class);
                hlp.shutdownLocalServicesForProject(project);
                if (navigationListener != null)
                    project.getNavigationManager().removeNavigationListener(navigationListener);
                synchronized (this) {
                    bundleService = null;
                    recordingsService = null;
                    project = null;
                }
            } catch (LisaException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the service once for the current project and caches it. A failed lookup is logged
     * and returns null, and the next call tries again.
     */
    private synchronized LocalBundleServiceWrapper getBundleService() {
        if (bundleService == null ) {
            try {
                VSEHelper hlp = ModuleUtils.getModuleHelper(VSEHelper.class);
                bundleService = hlp.getLocalBundleServiceWrapper(project);
            } catch (LisaException e) {
                log.error(e.getMessage(), e);
            }
        }
        return bundleService;
    }

    @Deprecated
    private synchronized LocalBundleServiceWrapper getRecordingsService() {
        if (recordingsService == null ) {
            try {
                VSEHelper hlp = ModuleUtils.getModuleHelper(VSEHelper.class);
                recordingsService = hlp.getLocalRecordingServiceWrapper(project);
            } catch (LisaException e) {
                log.error(e.getMessage(), e);
            }
        }
        return recordingsService;
    }

    /**
     * ignore names the component that keeps its selection: a list, the explorer panel, or null to
     * clear everything. The explorer state is reset unless ignore is explorerPanel.
     */
    private void clearAllSelections(Object ignore) {
        for (SelectionJList<?> model: lists) {
            if (ignore != model)
                model.clearSelection();
        }

        if (ignore != explorerPanel) {
            explorerSelected = false;
            updateExplorerButtonColors(explorerPanel, false);
            explorerPanel.repaint();
        }
    }

    /**
     * Hover state shared by every list; an index of -1 means no row is hovered.
     */
    SelectionJList mouseOver = null;
    int mouseOverIndex = -1;

    @Override
    public JComponent getComponent() {
        return setupScroll(this);
    }

    private void refresh() throws LisaException {
        refresh(false);
    }

    /**
     * The bundle list, identified by its title text, receives newTB; the other lists reload with
     * the default of false.
     */
    private void refresh(boolean newTB) throws LisaException {
        for (SelectionJList<?> list: lists) {
            if (list.title.equals(ModuleL2W.resources.get("autogen.ca.l2w.gui.ProjectListPanel.str.6")))
                list.refresh(newTB);
            else
                list.refresh();
        }
    }
}
