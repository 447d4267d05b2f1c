/*
 * Shows one recorded transaction read-only in a modal dialog: the request's operation, its
 * arguments, attributes, meta data and body in tabs, and one response at a time with its body,
 * meta data and think time. The static entry point builds the dialog for its owner, sizes it and
 * shows it, and both constructors hand off to init, which builds every panel and ends by selecting
 * the first response. Moving between responses goes through the PlayBar: actionPerformed turns the
 * pressed button into a new index, and setCurrentResponse rebuilds the response panel's content,
 * title and button state. The close button, Enter, Escape and the window's close box all dispose
 * the dialog.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ByteArrayEditor;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.OneOpenStack;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.sieditor.PlayBar;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.components.ReadOnlyTextView;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

/**
 * Listens only to its own close button and to the PlayBar, telling the two apart by event source
 * in actionPerformed.
 */
final class ViewTransactionDialog extends JDialog implements ActionListener {
    /**
     * Message pattern with two arguments, the 1-based response number and the response count,
     * formatted in init and setCurrentResponse.
     */
    private static final String RESPONSE_TITLE = ModuleLegacy.resources.get("vse.trafficeditor.transaction.response", new String[0]);
    /**
     * The transaction's responses. Indexes into this list are what currentResponse and
     * setCurrentResponse work with.
     */
    private List<Response> responses;
    /**
     * Index of the response now shown. Only setCurrentResponse changes it, and actionPerformed
     * compares against it to skip redundant rebuilds.
     */
    private int currentResponse;
    /**
     * Collapsible section whose center component is replaced each time the shown response changes.
     */
    private CollapsiblePanel responsePanel;
    /**
     * Navigation buttons placed in the top-right corner of the response section. Their enabled
     * state is recomputed on every response change.
     */
    private PlayBar playButtons;
    private JButton close;

    /**
     * Any owner that is not a Dialog is cast to Frame, so callers must pass one of the two or get
     * a ClassCastException. The dialog is modal, so setVisible blocks until it is disposed.
     */
    static void showTransaction(Window owner, Transaction transaction) {
        ViewTransactionDialog dialog = owner instanceof Dialog ? new ViewTransactionDialog((Dialog)owner, transaction) : new ViewTransactionDialog((Frame)owner, transaction);
        // Sizes the dialog to half the usable screen in each direction and centers it in that
        // area.
        Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        rect.width /= 2;
        rect.height /= 2;
        // The offsets use the already-halved size, so for a 1920x1040 area the dialog is 960x520
        // at (480, 260), which leaves equal margins on each side.
        rect.x += rect.width / 2;
        rect.y += rect.height / 2;
        dialog.setBounds(rect);
        dialog.setVisible(true);
    }

    private ViewTransactionDialog(Dialog owner, Transaction transaction) {
        super(owner, ModuleLegacy.resources.get("vse.recorder.recording.view.transaction", new String[0]), true);
        this.init(transaction);
    }

    private ViewTransactionDialog(Frame owner, Transaction transaction) {
        super(owner, ModuleLegacy.resources.get("vse.recorder.recording.view.transaction", new String[0]), true);
        this.init(transaction);
    }

    /**
     * The order matters: playButtons and responsePanel must exist before setCurrentResponse(0)
     * runs at the end, because that call fills and titles the response section and sets the button
     * state.
     */
    private void init(Transaction transaction) {
        this.responses = transaction.getResponses();
        this.currentResponse = 0;
        Request request = transaction.getRequest();
        int responseCount = this.responses.size();
        // With no responses the response panel gets null and createResponsePanel shows empty tabs
        // and a blank think time.
        Response response = responseCount == 0 ? null : transaction.getResponses().get(0);
        this.close = new JButton(ModuleLegacy.resources.get("common.close.b", new String[0]));
        this.playButtons = new PlayBar(27, 2, ModuleLegacy.resources.get("vse.trafficeditor.transaction.response.play.tip", new String[0]), this);
        JComponent content = (JComponent)this.getContentPane();
        CollapsiblePanel basics = new CollapsiblePanel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.basics", new String[0]), this.createBasicsPanel(request));
        OneOpenStack stack = new OneOpenStack();
        basics.setExpanded(true);
        this.playButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        stack.addItem(ModuleLegacy.resources.get("vse.trafficeditor.transaction.request", new String[0]), this.createRequestPanel(request)).setExpanded(true);
        // This initial title and content are replaced right away by setCurrentResponse(0). Only
        // the request section is expanded at first.
        this.responsePanel = stack.addItem(MessageFormat.format(RESPONSE_TITLE, new Object[]{"1", Integer.toString(responseCount)}), this.createResponsePanel(response));
        this.responsePanel.setTopRightComponent(this.playButtons);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.setLayout(new ExpressionLayout("ViewTransactionDialog"));
        content.add("basics", basics);
        content.add("stack", stack);
        content.add("close", this.close);
        // Enter and Escape are both bound to the close button, so either key closes the dialog.
        ITKODialog.assignEnterEscButtons(content, this.close, this.close);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setCurrentResponse(0);
        this.close.addActionListener(this);
        this.close.requestFocusInWindow();
    }

    /**
     * A null operation is shown as a fixed resource text. The value also serves as tooltip so a
     * long name can still be read when the label is cut off.
     */
    private JPanel createBasicsPanel(Request request) {
        String operation = request.getOperation();
        if (operation == null) {
            operation = ModuleVSE.resources.get("autogen.vse.stateful.model.Request.str.11", new String[0]);
        }

        JPanel result = new JPanel(new BorderLayout(4, 4));
        JLabel op = new JLabel(operation);
        op.setToolTipText(operation);
        // The 4 is SwingConstants.RIGHT, which pushes the caption against the operation label next
        // to it.
        result.add(new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.operation", new String[0]), 4), "West");
        result.add(op, "Center");
        return result;
    }

    /**
     * Three parameter tabs share createParametersPanel. The body tab treats the request as a
     * BodyCarrier, so binary and text bodies get different viewers.
     */
    private JTabbedPane createRequestPanel(Request request) {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.arguments", new String[0]), this.createParametersPanel(request.getArguments()));
        tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.attributes", new String[0]), this.createParametersPanel(request.getAttributes()));
        tabs.addTab(ModuleLegacy.resources.get("vse.trafficeditor.request.meta.data", new String[0]), this.createParametersPanel(request.getMetaData()));
        tabs.addTab(ModuleLegacy.resources.get("vse.sieditor.response.body", new String[0]), this.createBodyPanel(request));
        return tabs;
    }

    /**
     * Builds a fresh panel on every call, and setCurrentResponse calls it for each navigation
     * step. A null response yields empty placeholder tabs and an empty think-time string instead
     * of failing.
     */
    private JPanel createResponsePanel(Response response) {
        JPanel panel = new JPanel(new ExpressionLayout());
        JTabbedPane tabs = new JTabbedPane();
        JComponent body = response == null ? new JPanel() : this.createBodyPanel(response);
        JComponent md = response == null ? new JPanel() : this.createParametersPanel(response.getMetaData());
        String thinkTimeSpec = response == null ? "" : response.getThinkTimeSpec();
        tabs.addTab(ModuleLegacy.resources.get("vse.sieditor.response.body", new String[0]), body);
        tabs.addTab(ModuleLegacy.resources.get("vse.sieditor.response.md", new String[0]), md);
        // The tabs fill the space above the think-time row, ending 2 pixels above it. That row is
        // anchored to the bottom edge of the panel, and its height is the larger of the caption
        // and value labels.
        panel.add(tabs, "name = 'tabs'; place: rx = parent.rx; by = ttl.y - 2");
        panel.add(new LisaLabel(ModuleLegacy.resources.get("vse.sieditor.response.think.time", new String[0])), "name = 'ttl'; h = max(h, tt.h); size: y = tabs.by + 2; place: y = parent.by - h");
        panel.add(new JLabel(thinkTimeSpec), "name = 'tt'; x = ttl.rx + 4; y = ttl.y; h = ttl.h");
        return panel;
    }

    /**
     * Lays out the parameters as a two-column key/value table in a scroll pane, showing 8 rows by
     * default, and does not force its width to the viewport. An empty list gives an empty
     * scrolling area.
     */
    private JComponent createParametersPanel(ParameterList parameters) {
        ScrollableJPanel result = new ScrollableJPanel(new ExpressionLayout());
        Color evenBG = StripedListRenderer.getBackground("List", 0);
        Color oddBG = StripedListRenderer.getBackground("List", 1);
        // Only the first key label uses this constraint. It makes key_0 as wide as the widest
        // label whose name matches key_.*, so all keys line up in one column.
        String keyConstraint = "w = max('key_.*', 'w')";
        int row = 0;
        result.setForceWidth(false);
        result.setPreferredVisibleRows(8);

        JLabel key;
        // Row numbering gives unique layout names (key_0 with value_0, key_1 with value_1, and so
        // on) that later rows refer to.
        for(Iterator iterator = parameters.iterator(); iterator.hasNext(); ++row) {
            Parameter parameter = (Parameter)iterator.next();
            String keyName = "key_" + row;
            String valueName = "value_" + row;
            String valueText = parameter.getValue();
            key = new JLabel(parameter.getKey() + "    ");
            // An empty value becomes a single space so the label keeps its text height and the row
            // stays as tall as its key.
            JLabel value = new JLabel(StrUtil.isEmpty(valueText) ? " " : valueText);
            // Stripes alternate by row: rows 0, 2, 4 get the even list background and rows 1, 3
            // the odd one. Both labels are made opaque so the color shows.
            boolean even = row % 2 == 0;
            key.setOpaque(true);
            key.setBackground(even ? evenBG : oddBG);
            value.setOpaque(true);
            value.setBackground(even ? evenBG : oddBG);
            result.add(key, "name = '" + keyName + "'; " + keyConstraint);
            result.add(value, "name = '" + valueName + "'; x = " + keyName + ".rx; y = " + keyName + ".y; place: rx = parent.rx");
            // Sets up the next key: same width as key_0, placed directly below this row's key.
            // Each value sits to the right of its key and stretches to the panel's right edge.
            keyConstraint = "w = key_0.w; y = " + keyName + ".by";
        }

        return new JScrollPane(result);
    }

    /**
     * A binary body goes into a non-editable byte editor returned as is. A text body goes into a
     * read-only text view wrapped in a scroll pane.
     */
    private JComponent createBodyPanel(BodyCarrier carrier) {
        if (carrier.isBinary()) {
            ByteArrayEditor editor = new ByteArrayEditor();
            editor.setEditable(false);
            editor.setBody(carrier.getBodyAsByteArray());
            return editor;
        } else {
            ReadOnlyTextView view = new ReadOnlyTextView();
            view.setEditable(false);
            view.setText(carrier.getBodyAsString());
            return new JScrollPane(view);
        }
    }

    /**
     * Shows the response at index, retitles the section and enables or disables the navigation
     * buttons. With three responses, index 0 gives flags 24, index 1 gives 27 and index 2 gives 3.
     */
    private void setCurrentResponse(int index) {
        Integer number = new Integer(index + 1);
        int count = this.responses.size();
        String title = MessageFormat.format(RESPONSE_TITLE, new Object[]{number, new Integer(count)});
        int flags = 0;
        this.currentResponse = index;
        // A transaction without responses shows an empty response panel
        this.responsePanel.setCenterComponent(this.createResponsePanel(index < count ? this.responses.get(index) : null));
        this.responsePanel.getTitleBar().setTitle(title);
        this.responsePanel.getTitleBar().repaint();
        // 3 combines the values 1 and 2, which actionPerformed handles as going to the first
        // response and stepping back. Both apply only when there is an earlier response.
        if (index > 0) {
            flags += 3;
        }

        // 24 combines 8 and 16, which actionPerformed handles as stepping forward and going to the
        // last response. Both apply only when there is a later response.
        if (index < count - 1) {
            flags += 24;
        }

        this.playButtons.setEnabled(flags);
    }

    /**
     * Any event not from the close button is treated as coming from the PlayBar.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.close) {
            this.dispose();
        } else {
            int playType = PlayBar.getSourceType(e);
            int newCurrent = this.currentResponse;
            // The step cases do not clamp, so the index stays in range only while the moves fired
            // match those enabled by setCurrentResponse. Any other play type leaves the index
            // unchanged.
            switch(playType) {
                case 1:
                    newCurrent = 0;
                    break;
                case 2:
                    --newCurrent;
                    break;
                case 8:
                    ++newCurrent;
                    break;
                case 16:
                    newCurrent = this.responses.size() - 1;
            }

            // Skips the rebuild when the move lands on the current response, for example "first"
            // while already at index 0.
            if (newCurrent != this.currentResponse) {
                this.setCurrentResponse(newCurrent);
            }

        }
    }
}
