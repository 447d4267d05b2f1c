/*
 * Builds and updates a Swing feedback view for a messaging recording session. The view is a table
 * with one row per request receive operation and one per response send operation, showing each
 * row's destination, a running message count and an error status, plus a pending-transaction
 * label, a general error button and a toggleable runtime monitor in a bottom slider panel. init
 * registers the operations and creates the rows, getComponent builds the widgets once, and the
 * recording callbacks update the counters and the table model. The model fires change events so
 * the table repaints. Errors are matched to a row by operation name and direction, and errors that
 * match no row go to a general list; every error list keeps at most the newest ten entries.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.operation.editor.OperationEditorWindow;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.AssetRuntimeStateMonitor;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.async.AsyncMessage;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperation;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.controls.ITKOJSliderPanelContainer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.LisaTextArea;
import com.garvarix.asc.sliderpanel.JSliderPanel;
import com.garvarix.asc.sliderpanel.JSliderPanelContainer;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Shows feedback for the recording in the main panel.
 */
class MessagingRecorderFeedback<M, D, S extends MessagingOperation<M, D>, R extends MessagingReceiveOperation<M, D>>
        implements MessagingRecorder.MessagingRecordingCallback<M, D> {
    // == MODEL GLOBALS ========================================================
    private final Model model = new Model();
    /**
     * Built on the first getComponent call and returned unchanged on later calls; null until then.
     */
    private JPanel panel;
    /**
     * Sorted view wrapping model; the renderers map view rows back to model rows through
     * getRealRowIndex.
     */
    private SortedTableModel sortedModel;
    private JTable table;
    /**
     * Shows totalRequestCount minus transactionCount; created in getComponent, so the callbacks
     * that refresh it need getComponent to have run first.
     */
    private JLabel pendingTranscationLabel;
    /**
     * Created on the first toggle of the runtime monitor, using the context and testExec set by
     * init at that time.
     */
    private AssetRuntimeStateMonitor monitor;
    /**
     * Holds the feedback panel as its base component and the bottom slider in which the runtime
     * monitor is shown.
     */
    private JSliderPanelContainer sliderPanel;
    /**
     * Hidden until an error cannot be matched to a table row; its text is then the latest
     * unmatched error.
     */
    private JButton generalErrorButton;
    /**
     * Errors that belong to no row, oldest first, trimmed to Model.MAX_VISIBLE_ERRORS.
     */
    private final List<ErrorEntry> generalErrors = new LinkedList<ErrorEntry>();

    /**
     * Set by init; used to resolve destination asset names and to build the runtime monitor and
     * the operation editor.
     */
    private AssetContext context;
    private TestExec testExec;
    /**
     * The rows' operations come from requestOp and responseOp, and the view button looks them up
     * again by name when clicked.
     */
    private AbstractMultiReceiveOperation<M, D, R> requestOp;
    private AbstractMultiSendOperation<M, D, S> responseOp;

    /**
     * Counts every request received, matched to a row or not; for example, 5 requests and 3
     * transactions leave a pending count of 2.
     */
    private int totalRequestCount;
    private int transactionCount;

    // == METHODS ===============================================================

    // -- used by the overall screen ------------------------------------------

    public Component getComponent() {
        // Later calls return the cached panel, so table, sortedModel and the other widget fields
        // are assigned only once.
        if (panel != null) {
            return panel;
        }
        JPanel feedbackPanel = new JPanel(new BorderLayout());

        generalErrorButton = ButtonManager.makeIconButton(errorIcon);
        generalErrorButton.setHorizontalAlignment(SwingConstants.LEFT);
        generalErrorButton.setVisible(false);
        generalErrorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens the popup just below the button: x is 0 and y is the button's height,
                // relative to the button.
                showErrorPopup(0, generalErrorButton.getHeight(), generalErrorButton, generalErrors);
            }
        });
        feedbackPanel.add(generalErrorButton, BorderLayout.NORTH);

        // Because the table shows the sorted wrapper, its row indices may differ from model
        // indices, which is why every renderer converts them.
        sortedModel = new SortedTableModel(model);
        table = new ITKOJTable(sortedModel);

        // One object serves as both renderer and editor: the renderer paints a static button,
        // while the editor hands out a clickable one, because only cells being edited receive
        // clicks.
        OperationViewerCellRenderer viewRenderer = new OperationViewerCellRenderer();
        table.getColumnModel().getColumn(Model.COLUMN_DESTINATION_NAME).setCellRenderer(viewRenderer);
        table.getColumnModel().getColumn(Model.COLUMN_DESTINATION_NAME).setCellEditor(viewRenderer);

        OperationStatusCellRenderer statusRenderer = new OperationStatusCellRenderer();
        table.getColumnModel().getColumn(Model.COLUMN_STATUS).setCellRenderer(statusRenderer);
        table.getColumnModel().getColumn(Model.COLUMN_STATUS).setCellEditor(statusRenderer);

        // The status cell holds only an icon, so its column is capped at the width of its header
        // text.
        restrictColumnToHeaderWidth(table, Model.COLUMN_STATUS, model);

        JScrollPane scrollPane = new JScrollPane(table);
        feedbackPanel.add(scrollPane, BorderLayout.CENTER);

        MutableGridPanel grid = new MutableGridPanel();
        pendingTranscationLabel = new JLabel();
        grid.add(ModuleMessaging.resources.get("autogen.messaging.vse.MessagingRecorderFeedback.str.0"), pendingTranscationLabel);
        feedbackPanel.add(grid.getPanel(), BorderLayout.SOUTH);
        // Called after the label exists, so it starts with the current count, for example "0"
        // right after init.
        updatePendingTransactionCount();

        // The feedback panel is wrapped inside the slider container, and that wrapper, not
        // feedbackPanel, is cached and returned.
        panel = buildBottomSliderPanel(feedbackPanel);
        return panel;
    }

    /**
     * Must run before recording starts so that rows exist for the callbacks. Request rows are
     * added first and response rows after them, so model indices follow that order.
     */
    public void init(AssetContext context, TestExec testExec, AbstractMultiReceiveOperation<M, D, R> requestOp,
                     AbstractMultiSendOperation<M, D, S> responseOp) {
        this.context = context;
        this.testExec = testExec;
        this.requestOp = requestOp;
        this.responseOp = responseOp;

        // Resets the counters and removes the old rows, so calling init again does not duplicate
        // rows.
        clear();

        for (String name : requestOp.getReceiveOperationNames()) {
            // false marks a request row; one name may have both a request row and a response row,
            // because lookups match on name and direction.
            model.addRow(name, requestOp.getReceiverData(name).getReceiveOperation(), false);
        }
        for (String name : responseOp.getSendOperationNames()) {
            model.addRow(name, responseOp.getSendOperation(name), true);
        }
    }

    /**
     * The general button is hidden only if getComponent has already built it; model.clear fires a
     * row-deletion event for any removed rows.
     */
    public void clear() {
        totalRequestCount = 0;
        transactionCount = 0;
        generalErrors.clear();
        if (generalErrorButton != null) {
            generalErrorButton.setVisible(false);
        }
        model.clear();
    }

    // -- MessagingRecordingCallback methods --------------------------------------

    @Override
    public void addTransaction(AsyncMessage<? extends M, D> requestMessage,
                               List<AsyncMessage<? extends M, D>> responseMessages) {
        // Only counts the transaction, since the message contents are not shown here; each
        // transaction lowers the pending count by one.
        transactionCount++;
        updatePendingTransactionCount();
    }

    @Override
    public void requestReceived(String operationName) {
        // An unknown operation name leaves the table unchanged but still raises the total and so
        // the pending count.
        totalRequestCount++;
        model.incrementMessageCount(operationName, false);
        updatePendingTransactionCount();
    }

    @Override
    public void responseReceived(String operationName) {
        // Responses update only their row's count and never the pending count.
        model.incrementMessageCount(operationName, true);
    }

    @Override
    public void notifyError(String error, LisaException exception, @Nullable String operationName, boolean isResponse) {
        ErrorEntry errorEntry = new ErrorEntry(error, exception);
        // A null name skips the model lookup; otherwise addError returns false when no row has
        // that name and direction, and the error falls back to the general list.
        if (operationName == null || !model.addError(operationName, isResponse, errorEntry)) {
            generalErrors.add(errorEntry);
            // Drops the oldest entries until ten remain; an eleventh error removes the first one.
            while (generalErrors.size() > Model.MAX_VISIBLE_ERRORS) {
                generalErrors.remove(0);
            }
            // The button text shows only the newest error, while its tooltip lists all kept
            // general errors.
            generalErrorButton.setText(error);
            setErrorTooltip(generalErrorButton, generalErrors);
            generalErrorButton.setVisible(true);
        }
    }

    // -- slider panel methods --------------------------------------------------

    private JPanel buildBottomSliderPanel(JComponent baseComponent) {
        // The base component fills the slider container, and the bottom slider is set up docked
        // and pinned with its menu bar visible.
        sliderPanel = new ITKOJSliderPanelContainer();

        sliderPanel.addBaseComponent(baseComponent);

        JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
        bottomSliderPanel.setBlockEvents(false);
        bottomSliderPanel.setMenuBarVisible(true);
        bottomSliderPanel.setDock(true);
        bottomSliderPanel.setPin(true);

        // Right-aligned button row with no gaps, placed below the slider container.
        JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        JButton showRuntimeMonitor = createSliderPanelButton(ModuleAsset.resources.get("autogen.ui.monitor.title"));
        showRuntimeMonitor.addActionListener(runtimeMonitorHandler);
        bottomButtonPanel.add(showRuntimeMonitor);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(sliderPanel, BorderLayout.CENTER);

        panel.add(bottomButtonPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Compact button with a 10-point font, no vertical margin and 11-pixel horizontal margins.
     */
    private static JButton createSliderPanelButton(String text) {
        JButton button = new JButton();
        button.setText(text);
        button.setFont(button.getFont().deriveFont((float) 10.0));
        button.setMargin(new Insets(0, 11, 0, 11));
        return button;
    }

    /**
     * Created with the instance, before init runs; createContentPanel is only called on a click,
     * so it reads context and testExec as they are at that point.
     */
    private final ToggleBottomSliderPanelActionListener runtimeMonitorHandler = new ToggleBottomSliderPanelActionListener(
            ModuleAsset.resources.get("autogen.ui.monitor.title")) {
        @Override
        protected JPanel createContentPanel() {
            if (monitor == null) {
                monitor = new AssetRuntimeStateMonitor(context, testExec);
            }
            return monitor.getComponent();
        }
    };

    /**
     * Shows or hides a lazily created content panel in the bottom slider panel.
     */
    private abstract class ToggleBottomSliderPanelActionListener implements ActionListener {
        /**
         * Placed in the slider's title panel each time the panel is toggled.
         */
        private final String title;
        /**
         * Cached so that isActive can compare the slider content with this panel by reference.
         */
        private JPanel contentPanel;

        private ToggleBottomSliderPanelActionListener(String title) {
            this.title = title;
        }

        protected abstract JPanel createContentPanel();

        private JPanel getContentPanel() {
            if (contentPanel == null) {
                contentPanel = createContentPanel();
            }
            return contentPanel;
        }

        /**
         * True only when the slider's content child is this listener's panel, compared by
         * identity; calling it creates the content panel if none exists yet.
         */
        public boolean isActive() {
            Component content = getBottomSliderPanelContent();
            return content != null && content == getContentPanel();
        }

        public void actionPerformed(ActionEvent actionEvent) {
            togglePanel();
        }

        private void togglePanel() {
            JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
            // Expects the bottom slider's first child to be a JPanel whose first child is the
            // title panel, which is replaced so it shows this listener's title.
            JPanel panel = (JPanel) bottomSliderPanel.getComponent(0);
            panel.remove(0);
            panel.add(ClientUtils.getTitlePanel(title), 0);
            // If this panel is already showing, a click hides it unless it is already hiding;
            // otherwise any other content is removed and this panel is shown.
            if (isActive() && bottomSliderPanel.isVisible()) {
                if (!bottomSliderPanel.isSliderHiding()) {
                    // if we are not hiding, hide us
                    sliderPanel.hidePanelBottom(2);
                }
            } else { // we are not visible
                // so we remove this and open us up
                bottomSliderPanel.removeSliderContent();
                sliderPanel.showPanelBottom(getContentPanel(), 2);
            }
        }

        private Component getBottomSliderPanelContent() {
            JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
            // Two children means content is present; with fewer there is no content and null is
            // returned.
            if (bottomSliderPanel.getComponentCount() == 2) {
                // panel contents, button are children
                return bottomSliderPanel.getComponent(1);
            }
            return null;
        }
    }

    // == INTERNAL CLASSES ==========================================================

    private void updatePendingTransactionCount() {
        // Example: 4 requests received and 1 transaction give the text "3".
        pendingTranscationLabel.setText(Integer.toString(totalRequestCount - transactionCount));
    }

    /**
     * Table model over a list of Entry rows with a fixed set of four columns.
     */
    private class Model extends AbstractTableModel {
        public static final int COLUMN_OPERATION_NAME = 0;
        public static final int COLUMN_DESTINATION_NAME = 1;
        public static final int COLUMN_MESSAGE_COUNT = 2;
        public static final int COLUMN_STATUS = 3;
        public static final int NUM_COLUMNS = 4;
        /**
         * Cap shared by each row's error list and the general error list.
         */
        public static final int MAX_VISIBLE_ERRORS = 10;
        private List<Entry> entries = new ArrayList<Entry>();

        /**
         * The old size is saved before clearing so the deletion event covers the removed range; an
         * empty list fires nothing, since the range would be 0 to -1.
         */
        public void clear() {
            int size = entries.size();
            entries.clear();
            if (size > 0) {
                fireTableRowsDeleted(0, size - 1);
            }
        }

        public Entry getEntry(int row) {
            return entries.get(row);
        }

        public void addRow(String operationName, MessagingOperation<?, D> operation, boolean response) {
            // The destination name is resolved once and stored as a string when the row is added.
            String destName = AssetUtils.getAssetName(context, operation.getDestinationAsset());
            // The stored row equals the list index at insertion, and it stays valid because rows
            // are only appended or cleared all at once.
            entries.add(new Entry(operationName, response, destName, entries.size()));
            fireTableRowsInserted(entries.size() - 1, entries.size() - 1);
        }

        /**
         * Updates the first row matching both name and direction; if none matches, nothing
         * happens.
         */
        public void incrementMessageCount(String operationName, boolean response) {
            for (Entry entry : entries) {
                if (entry.isResponse == response && entry.operationName.equals(operationName)) {
                    entry.messageCount++;
                    fireTableCellUpdated(entry.row, COLUMN_MESSAGE_COUNT);
                    return;
                }
            }
        }

        /**
         * Returns true when a matching row took the error, after trimming that row to its newest
         * ten errors and firing a status cell update so the icon and tooltip refresh.
         */
        public boolean addError(String operationName, boolean response, ErrorEntry error) {
            for (Entry entry : entries) {
                if (entry.isResponse == response && entry.operationName.equals(operationName)) {
                    entry.errors.add(error);
                    while (entry.errors.size() > MAX_VISIBLE_ERRORS) {
                        entry.errors.remove(0);
                    }
                    fireTableCellUpdated(entry.row, COLUMN_STATUS);
                    return true;
                }
            }
            return false;
        }

        /**
         * Header labels come from the resource bundle; an unknown column gets null.
         */
        @Override
        public String getColumnName(int column) {
            switch (column) {
                case COLUMN_OPERATION_NAME:
                    return ModuleMessaging.resources.get("autogen.messaging.asset.payload.AbstractJmsMessagePayload.str.13");
                case COLUMN_DESTINATION_NAME:
                    return ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.15");
                case COLUMN_MESSAGE_COUNT:
                    return ModuleMessaging.resources.get("autogen.messaging.vse.MessagingRecorderFeedback.Model.str.0");
                case COLUMN_STATUS:
                    return ModuleMessaging.resources.get("autogen.messaging.vse.MessagingRecorderFeedback.Model.str.1");
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return NUM_COLUMNS;
        }

        /**
         * The status column returns the row's live error list, but the renderers ignore the value
         * and read the entry directly.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Entry entry = entries.get(rowIndex);
            switch (columnIndex) {
                case COLUMN_OPERATION_NAME:
                    return entry.operationName;
                case COLUMN_DESTINATION_NAME:
                    return entry.destName;
                case COLUMN_MESSAGE_COUNT:
                    return entry.messageCount;
                case COLUMN_STATUS:
                    return entry.errors;
                default:
                    return null;
            }
        }

        /**
         * Only the two button columns are editable, so JTable routes clicks to their cell editors.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == COLUMN_DESTINATION_NAME || columnIndex == COLUMN_STATUS;
        }

        /**
         * One table row: its name and direction identify it, while the message count and error
         * list change during recording.
         */
        private class Entry {
            private final String operationName;
            private final boolean isResponse;
            private final String destName;
            private final int row;
            private int messageCount;
            private List<ErrorEntry> errors = new LinkedList<ErrorEntry>();

            private Entry(String operationName, boolean response, String destName, int row) {
                this.operationName = operationName;
                isResponse = response;
                this.destName = destName;
                this.row = row;
            }
        }
    }

    /**
     * An error message together with the exception whose stack trace the popup shows.
     */
    private static class ErrorEntry {
        private final String error;
        private final Exception exception;

        private ErrorEntry(String error, Exception exception) {
            this.error = error;
            this.exception = exception;
        }
    }

    /**
     * Icons shared by the renderers and the general error button; setErrorTooltip chooses between
     * the okay and error icons.
     */
    private static final ImageIcon viewIcon = ModuleAsset.resources.getIcon("asset.selector.view.icon");
    private static final ImageIcon okayIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.active");
    private static final ImageIcon errorIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.error");

    /**
     * Destination column: viewButton paints each cell, and clickButton is handed out when a cell
     * starts editing; clicking it opens an operation editor window for that row.
     */
    private class OperationViewerCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
        private final JButton viewButton;
        private final JButton clickButton;
        /**
         * Both fields are set in getTableCellEditorComponent; selectedRow is a view index, used to
         * place the window.
         */
        private Model.Entry selectedEntry;
        private int selectedRow;

        private OperationViewerCellRenderer() {
            viewButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.view"), viewIcon);
            viewButton.setHorizontalAlignment(SwingConstants.LEFT);
            viewButton.setOpaque(true);

            clickButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.view"), viewIcon);
            clickButton.setHorizontalAlignment(SwingConstants.LEFT);
            clickButton.setOpaque(true);
            clickButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Looks the operation up again by name and direction in the response or
                    // request multi-operation.
                    Operation<?> originalOperation = selectedEntry.isResponse
                            ? responseOp.getSendOperation(selectedEntry.operationName)
                            : requestOp.getReceiverData(selectedEntry.operationName).getReceiveOperation();
                    // The editor window is given a deep clone rather than the operation held by
                    // requestOp or responseOp.
                    Operation<?> operation = (Operation<?>) originalOperation.deepClone();

                    Point location = table.getLocationOnScreen();
                    // The model column is converted to a view column in case the columns were
                    // reordered; selectedRow is already a view index.
                    Rectangle cellRect = table.getCellRect(selectedRow, table.convertColumnIndexToView(Model.COLUMN_DESTINATION_NAME), false);
                    // Editing stops before the window opens, so the cell goes back to the painted
                    // button.
                    stopCellEditing();
                    com.obvelor.lisa.asset.operation.editor.OperationEditorWindow target = new OperationEditorWindow(true);
                    // The window opens at the cell's bottom-left corner on screen: a table at
                    // (100,200) and a cell at (150,40) with height 20 give (250,260).
                    target.show((Window) SwingUtilities.getAncestorOfClass(Window.class, table),
                            new OperationEditor(
                                    context, operation,
                                    new DefaultMutableGridManager() {
                                        @Override
                                        public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, GridDisplayMode previousResult) {
                                            // Parameters tagged "Message" are hidden in the editor
                                            // grid; every other parameter uses the default display
                                            // mode.
                                            if ("Message".equals(parameter.getTag())) {
                                                return GridDisplayMode.NONE;
                                            } else {
                                                return super.getDisplayMode(parameter, container, previousResult);
                                            }
                                        }
                                    },
                                    true), new Point((int) (location.getX() + cellRect.getX()), (int) (location.getY() + cellRect.getY() + cellRect.getHeight())));
                }
            });

        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Converts the view row to the model row before reading the entry.
            return configureButton(viewButton, model.getEntry(sortedModel.getRealRowIndex(row)), row, isSelected);
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            selectedRow = row;
            selectedEntry = model.getEntry(sortedModel.getRealRowIndex(row));
            return configureButton(clickButton, selectedEntry, row, isSelected);
        }

        /**
         * The button shows the destination name and takes selection colours from colorCell.
         */
        private Component configureButton(JButton button, Model.Entry value, int row, boolean selected) {
            button.setText(value.destName);
            colorCell(button, row, selected);
            return button;
        }

        /**
         * Model does not override setValueAt, and AbstractTableModel's version does nothing, so
         * this value changes no data.
         */
        public Object getCellEditorValue() {
            return selectedEntry;
        }
    }

    /**
     * Status column: the icon reflects whether the row has errors, and clicking shows the newest
     * error in a popup.
     */
    private class OperationStatusCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
        private final JButton statusButton;
        private final JButton clickButton;
        private Model.Entry selectedEntry;
        private int selectedRow;

        private OperationStatusCellRenderer() {
            statusButton = ButtonManager.makeIconButton(okayIcon);
            statusButton.setHorizontalAlignment(SwingConstants.CENTER);
            statusButton.setOpaque(true);

            clickButton = ButtonManager.makeIconButton(okayIcon);
            clickButton.setHorizontalAlignment(SwingConstants.CENTER);
            clickButton.setOpaque(true);
            clickButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The popup is placed at the cell's bottom-left in table coordinates; a cell
                    // at y 40 with height 20 gives y 60.
                    Rectangle cellRect = table.getCellRect(selectedRow, table.convertColumnIndexToView(Model.COLUMN_STATUS), false);
                    int x = (int) cellRect.getX();
                    int y = (int) (cellRect.getY() + cellRect.getHeight());
                    showErrorPopup(x, y, table, selectedEntry.errors);
                    // Editing stops after the popup is shown, so the cell returns to the painted
                    // button.
                    stopCellEditing();
                }
            });

        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            return configureButton(model.getEntry(sortedModel.getRealRowIndex(row)), statusButton, row, isSelected);
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            selectedRow = row;
            selectedEntry = model.getEntry(sortedModel.getRealRowIndex(row));
            return configureButton(selectedEntry, clickButton, row, isSelected);
        }

        private Component configureButton(Model.Entry selectedEntry, JButton button, int row, boolean selected) {
            // Icon and tooltip are recomputed from the entry's current errors each time the cell
            // is painted or edited.
            setErrorTooltip(button, selectedEntry.errors);
            colorCell(button, row, selected);
            return button;
        }

        public Object getCellEditorValue() {
            return selectedEntry;
        }
    }

    /**
     * No errors gives the okay icon and a fixed tooltip; one error gives its plain message;
     * several give an HTML tooltip with one message per line.
     */
    private void setErrorTooltip(JButton button, List<ErrorEntry> errors) {
        if (errors.isEmpty()) {
            button.setToolTipText("No errors");
            button.setIcon(okayIcon);
        } else {
            button.setIcon(errorIcon);
            if (errors.size() == 1) {
                button.setToolTipText(errors.get(0).error);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("<html>");
                for (ErrorEntry error : errors) {
                    builder.append(error.error).append("<br>\n");
                }
                // Removes the trailing "<br>\n", which is five characters: errors "a" and "b" give
                // "<html>a<br>\nb</html>".
                builder.setLength(builder.length() - 5);
                builder.append("</html>");
                button.setToolTipText(builder.toString());
            }
        }
    }

    /**
     * Shows only the newest error, the last in the list, with its message and stack trace; an
     * empty list opens nothing.
     */
    private static void showErrorPopup(int x, int y, JComponent anchor, List<ErrorEntry> errors) {
        if (!errors.isEmpty()) {
            ErrorEntry errorEntry = errors.get(errors.size() - 1);

            JPopupMenu popup = new JPopupMenu();
            popup.setLayout(new BorderLayout());
            MutableGridPanel gp = new MutableGridPanel(5, 5);
            gp.add(ModuleMessaging.resources.get("autogen.messaging.vse.MessagingRecorderFeedback.str.1"), new SimpleViewerPlugin(errorEntry.error).getComponent(true));
            // Read-only area of 10 rows by 50 columns without wrapping; the caret is set to 0 so
            // the trace is shown from its top line.
            LisaTextArea textArea = new LisaTextArea(10, 50);
            textArea.setEditable(false);
            textArea.setText(getStackTrace(errorEntry.exception));
            textArea.setLineWrap(false);
            textArea.setCaretPosition(0);
            JScrollPane scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            gp.add(ModuleMessaging.resources.get("autogen.messaging.vse.MessagingRecorderFeedback.str.2"), scrollPane);
            popup.add(gp.getPanel(), BorderLayout.CENTER);
            popup.show(anchor, x, y);
        }
    }

    /**
     * Prints the stack trace into a string buffer; the flush makes sure all output is written
     * before the buffer is read.
     */
    private static String getStackTrace(Throwable tw) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        tw.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    /**
     * Selected cells use the table's selection colours, and other cells use fixed black text on
     * white; the same component is returned.
     */
    private JComponent colorCell(JComponent label, int row, boolean selected) {
        if (selected) {
            label.setForeground(table.getSelectionForeground());
            label.setBackground(table.getSelectionBackground());
        } else {
            label.setForeground(Color.BLACK);
            label.setBackground(Color.WHITE);
        }
        return label;
    }

    /**
     * Measures the header renderer's preferred width for the column title and sets it as both
     * preferred and maximum width, so the column can shrink but never grow wider.
     */
    private static void restrictColumnToHeaderWidth(JTable table, int columnIndex, TableModel model) {
        TableColumn column = table.getColumnModel().getColumn(columnIndex);
        TableCellRenderer renderer = column.getHeaderRenderer();
        // Columns without their own header renderer use the table header's default renderer.
        if (renderer == null) {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        Component component = renderer.getTableCellRendererComponent(table, model.getColumnName(columnIndex),
                false, false, 0, columnIndex);
        int width = component.getPreferredSize().width;
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
    }

}
