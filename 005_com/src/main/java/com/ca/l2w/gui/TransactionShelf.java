/*
 * Keeps an in-memory, ordered list of captured HTTP request/response pairs and shows it in a Swing
 * list, where each row has a short coloured method tag and the trimmed request path. Callers add
 * and remove entries through shelve and unshelve, and exportTo copies every entry into a bundle as
 * a transaction with one response and empties the list when every entry copied. The list model
 * wraps the shelf list, so list changes go through the model and reach the JList and any
 * registered ListDataListener. A hover index is shared by the mouse listeners, which update it and
 * repaint, and by the cell renderer, which reads it to highlight the row under the pointer. In
 * SHELF mode every add, remove or export also asks the main Explorer to refresh its save buttons,
 * and the Delete and Backspace keys remove the selected rows.
 */
package com.ca.l2w.gui;

import com.ca.l2w.Explorer;
import com.ca.l2w.FontUtil;
import com.ca.l2w.HTTPClientUtils;
import com.ca.l2w.L2WProjectAssetPanel;
import com.ca.l2w.LocalBundleServiceWrapper;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.sv.bundle.BundleRequestImpl;
import com.ca.sv.bundle.BundleResponseImpl;
import com.ca.sv.bundle.BundleTransactionImpl;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ListListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ListDataListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionShelf extends L2WProjectAssetPanel {
    private static final Logger log = LoggerFactory.getLogger(TransactionShelf.class);

    public static final Color SELECTION_BACKGROUND;

    public static final Color SELECTION_FOREGROUND;

    private ListListModel<HistoricalTransaction> transactionModel;
    private JList<HistoricalTransaction> transactionList;
    /**
     * Backing list for transactionModel; it is wrapped, not copied, so it must not be changed
     * directly or the list view will miss the change.
     */
    private List<HistoricalTransaction> shelf = new LinkedList<>();

    /**
     * Chosen once in the constructor; only SHELF turns on Explorer save-button refreshes and key
     * deletion.
     */
    private Mode mode;

    /**
     * Each transaction becomes one request with one response, using empty header maps and the full
     * request and response text encoded as UTF-8; its created time fills every timestamp, and the
     * operation sent is getLongOperation, for example "GET /api/users".
     */
    public void exportTo(LocalBundleServiceWrapper.LocalBundleWrapper bundle) {
        // Counts encoding failures inside the lambda, where a plain local long could not be
        // changed.
        AtomicLong errors = new AtomicLong(0l);
        transactionModel.stream().forEach(t -> {
            try {
                    bundle.getBundle().addTransaction(new BundleTransactionImpl(GUID.newGUID(),
                            new BundleRequestImpl(t.getLongOperation(), new LinkedHashMap<>(),
                                new LinkedHashMap<>(), new LinkedHashMap<>(), false, "UTF-8",
                                t.getRequestFull().getBytes("UTF-8"), t.getCreated(), t.getCreated()),
                            Collections.singletonList(new BundleResponseImpl(GUID.newGUID(), new LinkedHashMap<>(), false, "UTF-8",
                                t.getResponseFull().getBytes("UTF-8"), t.getCreated(), t.getCreated())),
                            t.getCreated(), t.getCreated()));

            } catch (UnsupportedEncodingException e) {
                log.error("", e);
                errors.incrementAndGet();
            }
        });

        // The shelf is emptied only when no transaction failed, so after any failure every entry
        // stays for a retry, including those already added to the bundle.
        if(errors.get() == 0){
            transactionModel.clear();
            if(mode == Mode.SHELF){
                Explorer explorer = LisaFrame.getLisaMainPanel().getExplorer();
                if (explorer != null) {
                    explorer.updateSaveButtonsStatus();
                }
            }
        }
    }

    public enum Mode {
        HISTORY,
        SHELF
    }

    public TransactionShelf(Mode mode) {
        this.mode = mode;
        buildEditorUI();
    }

    private void buildEditorUI() {
        setLayout(new BorderLayout());

        // Must run before the JList is built, because the JList shows this model.
        transactionModel = new ListListModel<>(shelf);

        transactionList = new JList<>(transactionModel);

        transactionList.setBackground(TransactionBundleEditor.BACKGROUND);

        transactionList.setCellRenderer(new HistoricalTransactionCellRenderer());
        transactionList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {

                // locationToIndex gives the nearest row even below the last one, so the
                // cell-bounds check that follows decides whether the pointer is really over a row.
                int index = transactionList.locationToIndex(e.getPoint());
                Rectangle r = transactionList.getCellBounds(index, index);
                if (r != null && r.contains(e.getPoint())) {
                    int oldIndex = mouseOverIndex;
                    mouseOverIndex = index;
                    // Moving within the same row needs no repaint or cursor change.
                    if(mouseOverIndex == oldIndex){
                        return;
                    }
                    transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                    // Both the new and old hovered rows are repainted so that the highlight moves
                    // instead of being left on both.
                    transactionList.repaint(r);

                    if (oldIndex > -1) {
                        Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                } else {
                    // Pointer is over the list but not over a row, such as the empty area under
                    // the last entry, so the hover is cleared.
                    int oldIndex = mouseOverIndex;

                    mouseOverIndex = -1;
                    if (oldIndex > -1) {
                        Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                        if (cellBounds != null) {
                            transactionList.repaint(cellBounds);
                        }
                    }
                    transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                }
            }
        });
        transactionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                int oldIndex = mouseOverIndex;
                mouseOverIndex = -1;
                if (oldIndex > -1) {
                    Rectangle cellBounds = transactionList.getCellBounds(oldIndex, oldIndex);
                    if (cellBounds != null) {
                        transactionList.repaint(cellBounds);
                    }
                }
                transactionList.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        });
        transactionList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2){
                    // The union of the rows from the first to the last visible one; a double-click
                    // outside it, such as in empty space below the rows, opens nothing.
                    Rectangle r = transactionList.getCellBounds(0, transactionList.getLastVisibleIndex());

                    if (r != null && r.contains(e.getPoint())) {
                        int index = transactionList.locationToIndex(e.getPoint());
                        if (index > -1) {
                            HistoricalTransaction selectedValue = transactionList.getModel().getElementAt(index);
                            GuiMenuBar.loadExplorer(selectedValue);
                        }
                    }
                }
            }
        });
        if(mode == Mode.SHELF) {
            // Added only in SHELF mode, so a HISTORY list cannot be emptied from the keyboard.
            transactionList.addKeyListener(new KeyAdapter() {
                //DEL or BACKSPACE removes the selected transactions from the shelf
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                        for (HistoricalTransaction transaction : transactionList.getSelectedValuesList()) {
                            // Goes through unshelve so each removal also refreshes the Explorer
                            // save buttons.
                            unshelve(transaction);
                        }
                        // Clears the selection once every selected row has been removed.
                        transactionList.clearSelection();
                    }
                }
            });
        }
        // Horizontal scrolling is off because the renderer shortens long paths to fit the list
        // width.
        JScrollPane scrollPane = new JScrollPane(transactionList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * No duplicate check is made here; callers can use isShelved first.
     */
    public void shelve(HistoricalTransaction tx) {
        transactionModel.add(tx);
        if(mode == Mode.SHELF) {
            Explorer explorer = LisaFrame.getLisaMainPanel().getExplorer();
            if (explorer != null) {
                explorer.updateSaveButtonsStatus();
            }
        }
    }

    public void addListener(ListDataListener tListChangeListener) {
        transactionModel.addListDataListener(tListChangeListener);
    }

    public void removeListener(ListDataListener tListChangeListener) {
        transactionModel.removeListDataListener(tListChangeListener);
    }

    /**
     * Feeds the Explorer save-button state that shelve, unshelve and exportTo refresh.
     */
    public boolean hasItems() {
        return transactionModel.size() > 0;
    }

    public boolean isShelved(HistoricalTransaction tx){
        return transactionModel.contains(tx);
    }

    public void unshelve(HistoricalTransaction tx) {
        transactionModel.remove(tx);
        if(mode == Mode.SHELF) {
            Explorer explorer = LisaFrame.getLisaMainPanel().getExplorer();
            if (explorer != null) {
                explorer.updateSaveButtonsStatus();
            }
        }
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    protected boolean hasChanged() {
        return false;
    }

    @Override
    public boolean closePanel(boolean b) {
        return true;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }


    /**
     * One panel instance is reused for every row; each call resets text, colours and opacity, so
     * no state from an earlier row carries over.
     */
    private class HistoricalTransactionCellRenderer extends JPanel implements ListCellRenderer<HistoricalTransaction> {

        private static final int LEFT = 5;
        private static final int RIGHT = 5;
        private final JLabel operation;
        private final JLabel type;
        private final Color origFG;

        public HistoricalTransactionCellRenderer() {
            super(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(0, LEFT, 0, RIGHT));
            // The tag label is fixed at 32 pixels wide so that path text lines up in one column
            // whatever the tag length.
            type = new JLabel("") {

                @Override
                public Dimension getSize() {
                    return getPreferredSize();
                }

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(32, super.getPreferredSize().height);
                }

                @Override
                public Dimension getMinimumSize() {
                    return getPreferredSize();
                }
            };
            type.setFont(FontUtil.deriveTitleMedium(type.getFont().getSize() - 3));
            // Stored but not used by the renderer below, which changes only the operation label's
            // foreground for selection.
            origFG = type.getForeground();

            operation = new JLabel("");

            add(type, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 0), 0, 0));
            add(operation, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(1, 1, 1, 2), 0, 0));
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends HistoricalTransaction> list, HistoricalTransaction transaction, int index, boolean isSelected, boolean cellHasFocus) {
            HTTPClientUtils.Method method = null;
            try {
                 // Method names that do not match a known enum constant leave method null, which
                 // leaves the tag empty.
                 method = HTTPClientUtils.Method.valueOf(transaction.getMethod());
            } catch (IllegalArgumentException e) {
                // method not found
            }


            // The hover highlight shows only on a row that is not selected, so the selection
            // colour wins.
            boolean active = !isSelected && mouseOverIndex > -1 && mouseOverIndex == index;

            type.setText("");
            if (method != null) {
                type.setText(method.getAbreviation());
                type.setForeground(method.getColor());
            }

            // Space for the path is the list width less the tag width less 11; with a 300-pixel
            // list and the 32-pixel tag, 300 - 32 - 11 = 257 pixels.
            operation.setText(ProjectListPanel.getSquishedString(transaction.getOperation(), list.getWidth() - type.getPreferredSize().width - 4 - 1 - 6, this));

            if (isSelected) {
                setOpaque(true);
                setBackground(SELECTION_BACKGROUND);
                operation.setForeground(SELECTION_FOREGROUND);
            } else {

                // Rows that are neither hovered nor selected are transparent and show the list
                // background behind them.
                setOpaque(active);
                setBackground(active ? TransactionBundleEditor.ACTIVE_BACKGROUND : list.getBackground());

                operation.setForeground(list.getForeground());
            }

            return this;
        }
    }

    /**
     * Row under the pointer, or -1 for none; written by the mouse listeners and read by the
     * renderer.
     */
    private int mouseOverIndex = -1;

    static {
        // Read once from the current look and feel when the class loads.
        SELECTION_BACKGROUND = UIManager.getColor("List.selectionBackground");
        SELECTION_FOREGROUND = UIManager.getColor("List.selectionForeground");
    }

    /**
     * Captured exchange that is shown on the shelf and exported to bundles; operation is derived
     * once in the constructor, and the other fields are stored as given.
     */
    public static class HistoricalTransaction {
        String method;
        String endpoint;
        String operation;
        Instant created;
        Controller testNodeController;
        Object request;
        Object response;

        String requestHeaders;
        String responseHeaders;

        String requestBody;
        String responseBody;

        String responseFull;
        String requestFull;

        public HistoricalTransaction(String method, String endpoint, Instant created, Controller testNodeController, Object request, Object response, String requestHeaders, String requestBody, String requestFull, String responseHeaders, String responseBody, String responseFull) {
            this.method = method;
            this.endpoint = endpoint;
            // Gives the short path shown in the list and used by getLongOperation.
            this.operation = parse(requestHeaders, endpoint);
            this.created = created;
            this.testNodeController = testNodeController;
            this.request = request;
            this.response = response;
            this.requestHeaders = requestHeaders;
            this.responseHeaders = responseHeaders;
            this.requestBody = requestBody;
            this.responseBody = responseBody;
            this.responseFull = responseFull;
            this.requestFull = requestFull;
        }


        /**
         * Prefers the target in the first request-header line, for example "GET /api/users?id=3
         * HTTP/1.1" gives "/api/users?id=3", and falls back to the endpoint when the headers are
         * empty or that line has no space.
         */
        private String parse(String requestHeaders, String endpoint) {
            String result = null;
            if (StrUtil.isNotEmpty(requestHeaders)) {
                String[] split = requestHeaders.split("\n");
                if (split.length > 0) {
                    String[] lineSplit = split[0].split(" ");
                    if (lineSplit.length > 1) {
                        log.info("Parsed header for " + lineSplit[1]);
                        result = lineSplit[1];

                    }
                }
            }

            if(result == null){
                result = endpoint;
            }

            //we need to clean up the result so that it is canonical
            if(result.contains("?")){
                result = result.substring(0, result.indexOf("?"));
            }
            if(result.contains("&")){
                result = result.substring(0, result.indexOf("&"));
            }


            if(result.startsWith("http") && result.contains("//")){
                result = result.substring(result.indexOf("//")+2);
                if(result.contains("/")) {
                    result = result.substring(result.indexOf("/"));
                }
            }
            log.info("Parsed endpoint for " + result);

            return result;
        }

        public String getMethod() {
            return method;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public Instant getCreated() {
            return created;
        }

        public Controller getTestNodeController() {
            return testNodeController;
        }

        public Object getRequest() {
            return request;
        }

        public Object getResponse() {
            return response;
        }

        public String getRequestHeaders() {
            return requestHeaders;
        }

        public String getResponseHeaders() {
            return responseHeaders;
        }

        public String getRequestBody() {
            return requestBody;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public String getResponseFull() {
            return responseFull;
        }

        public String getRequestFull() {
            return requestFull;
        }

        @Override
        public String toString() {
            // Uses the raw endpoint, not the parsed operation.
            return method + " " + endpoint;
        }

        public String getOperation(){
            return operation;
        }

        public String getLongOperation() {
            return getMethod() + " " + getOperation();
        }
    }
}
