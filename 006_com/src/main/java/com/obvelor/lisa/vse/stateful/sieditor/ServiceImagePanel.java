/*
 * Builds the form that edits a service image's basic properties and the two fallback responses it
 * uses for unknown conversational and unknown stateless requests. The constructor lays out the
 * widgets and then calls refresh, which copies the model's values into them. hasChanged compares
 * the widgets with the model, isEditorValid checks them, and saveChanges writes them back. The
 * anyTransactionChanged flag records that a response was saved, so hasChanged keeps reporting a
 * change after that save until clearChanges resets it. Each response editor sits in a ZoomPanel,
 * whose button hands the editor to the main window's zoom mechanism and leaves a blank label in
 * its place while zoomed.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ButtonBar;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.ParameterListUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
* Panel used for editing service image properties.
*/
final class ServiceImagePanel extends JPanel
{
    /**
     * ZoomPanel switches its button between these icons, and between the two tips below, as its
     * editor is zoomed and restored.
     */
    private static final Icon ZOOM_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.max.ur.icon");
    private static final Icon UNZOOM_ICON = ModuleLegacy.resources.getIcon("vse.trafficeditor.unmax.ur.icon");

    private static final String ZOOM_TIP = ModuleLegacy.resources.get("vse.sieditor.zoom.tip");
    private static final String UNZOOM_TIP = ModuleLegacy.resources.get("vse.sieditor.unzoom.tip");

    /**
     * These format instances are shared, and DateFormat and NumberFormat are not thread-safe, so
     * formatDate and formatNumber are synchronized to keep concurrent callers from interleaving on
     * them.
     */
    private static final DateFormat fmtTS = DateFormat.getDateTimeInstance();
    private static final NumberFormat fmtNum = NumberFormat.getInstance();

    private ServiceImage serviceImage;
    private JTextField name;
    private JLabel created;
    private JLabel modified;
    private JTextArea notes;
    private JLabel memoryUsage;
    private ResponseEditor ucrEditor;
    private ResponseEditor usrEditor;
    /**
     * Set by saveChanges when either response editor had changes, and cleared only by setup and
     * clearChanges; it keeps hasChanged true after those edits have been saved.
     */
    private boolean anyTransactionChanged;

    /**
     * setup must run before refresh, because refresh fills the fields that setup creates; the
     * editor is passed on to both response editors.
     */
    ServiceImagePanel(ServiceImageEditor editor, ServiceImage serviceImage) {
        this.serviceImage = serviceImage;

        setup(editor);
        refresh();
    }

    private void setup(ServiceImageEditor editor) {
        serviceImage.getLastModified();

        name = new JTextField(10);
        // A single space keeps these labels from collapsing to zero height before refresh gives
        // them text.
        created = new JLabel(" ");
        modified = new JLabel(" ");
        notes = new JTextArea(5, 10);
        // Both response editors start with no response; refresh always gives each one a Response.
        ucrEditor = new ResponseEditor(editor, null);
        usrEditor = new ResponseEditor(editor, null);
        memoryUsage = new JLabel(" ");

        anyTransactionChanged = false;

        ZoomPanel ucrPanel = new ZoomPanel("vse.trafficeditor.ucr", ucrEditor);
        ZoomPanel usrPanel = new ZoomPanel("vse.trafficeditor.usr", usrEditor);

        JLabel ml1 = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.mem"));
        JLabel ml2 = new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.mem2"));
        memoryUsage.setToolTipText(ModuleLegacy.resources.get("vse.trafficeditor.image.mem.tip"));
        ml1.setToolTipText(ModuleLegacy.resources.get("vse.trafficeditor.image.mem.tip"));
        ml2.setToolTipText(ModuleLegacy.resources.get("vse.trafficeditor.image.mem.tip"));

        // The string passed with each add call below is that component's constraint for this
        // layout.
        setLayout(new ExpressionLayout("ServiceImagePanel"));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        add("biTitle", ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.trafficeditor.basics")));
        add("nameLabel", new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.name")));
        add("name", name);
        add("createdLabel", new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.created")));
        add("created", created);
        add("modifiedLabel", new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.modified")));
        add("modified", modified);
        JLabel label = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.image.notes"));
        label.setHorizontalAlignment(SwingConstants.LEFT);
        add("notesLabel", label);
        add("notes", new JScrollPane(notes));
        add("muLabel", ml1);
        add("mu", memoryUsage);
        add("muLabel2", ml2);
        add("ucrEditor", ucrPanel);
        add("usrEditor", usrPanel);
    }

    /**
     * Reloads every field from the model, which discards unsaved edits. A missing last-modified
     * date shows as a single space. A missing fallback response is replaced by an empty Response
     * so each editor always has something to show; saveChanges turns an empty editor back into
     * null.
     */
    void refresh() {
        Date lm = serviceImage.getLastModified();
        Response ucr = serviceImage.getUnknownConversationalRequestResponse();
        Response usr = serviceImage.getUnknownStatelessRequestResponse();

        name.setText(serviceImage.getName());
        created.setText(formatDate(serviceImage.getCreated()));
        modified.setText((lm == null) ? " " : formatDate(lm));
        notes.setText(serviceImage.getNotes());
        memoryUsage.setText(formatNumber(serviceImage.getMemoryUsed()));

        ucrEditor.setResponse((ucr == null) ? new Response() : ucr);
        usrEditor.setResponse((usr == null) ? new Response() : usr);
    }

    /**
     * The name is compared trimmed because saveChanges stores it trimmed, so leading or trailing
     * spaces alone don't count as an edit. Notes are compared exactly as typed.
     */
    boolean hasChanged() {
        return (anyTransactionChanged ||
            ParameterListUtils.areDifferent(name.getText().trim(), serviceImage.getName()) ||
            ParameterListUtils.areDifferent(notes.getText(), serviceImage.getNotes()) ||
            ucrEditor.hasChanged() ||
            usrEditor.hasChanged());
    }

    void clearChanges() {
        anyTransactionChanged = false;
    }

    /**
     * Returns null when everything is valid, otherwise the first problem's message. A blank or
     * all-space name is checked first, then the conversational editor, then the stateless one.
     */
    String isEditorValid() {
        String newName = name.getText().trim();

        if (StrUtil.isEmpty(newName)) {
            return ModuleLegacy.resources.get("vse.trafficeditor.image.name.missing");
        }

        String message = ucrEditor.isEditorValid();

        if (message == null) {
            message = usrEditor.isEditorValid();
        }

        return message;
    }

    void saveChanges() {
        boolean realChanges = false;

        serviceImage.setName(name.getText().trim());
        serviceImage.setNotes(notes.getText());
        // Reloads the field from the model so that it matches the stored, trimmed name, and
        // hasChanged then sees no difference.
        name.setText(serviceImage.getName());

        // Each editor is saved only if it has changes. An editor left empty sets the model's
        // response to null rather than storing an empty Response.
        if (ucrEditor.hasChanged()) {
            ucrEditor.save();
            realChanges = true;
            Response newResponse = ucrEditor.isEmpty() ? null : ucrEditor.getResponse();
            serviceImage.setUnknownConversationalRequestResponse(newResponse);
        }

        if (usrEditor.hasChanged()) {
            usrEditor.save();
            realChanges = true;
            Response newResponse = usrEditor.isEmpty() ? null : usrEditor.getResponse();
            serviceImage.setUnknownStatelessRequestResponse(newResponse);
        }
        // This is or-ed in so that a change recorded by an earlier save is not lost when this save
        // touched no response.
        anyTransactionChanged |= realChanges;
    }

    /**
     * Releases both response editors and removes every child component from the form.
     */
    void destroy() {
        ucrEditor.destroy();
        usrEditor.destroy();
        removeAll();
    }

    static synchronized String formatDate(Date date) {
        return fmtTS.format(date);
    }

    static synchronized String formatNumber(long number) {
        return fmtNum.format(number);
    }

    /**
     * Wraps one response editor under a title bar with a zoom button. A click calls toggleZoom,
     * which registers this panel with the main panel and asks it to zoom. aboutToZoom and
     * finishedZoom are the Zoomable callbacks that move this panel out of the form and back into
     * it.
     */
    private final class ZoomPanel extends JPanel implements Zoomable, ActionListener
    {
        /**
         * This empty label holds this panel's slot in the form while the panel itself is shown
         * zoomed.
         */
        private JLabel surrogate;
        private JButton zoom;

        ZoomPanel(String titleKey, ResponseEditor editor) {
            super(new BorderLayout(1, 1));

            JPanel title = ClientUtils.getTitlePanel(ModuleLegacy.resources.get(titleKey));
            // The bar's first component is taken as the zoom button and given its icon; this panel
            // handles its clicks through actionPerformed.
            ButtonBar buttonBar = new ButtonBar(64, 4, ModuleLegacy.resources.get("vse.sieditor.zoom.tip"), this);
            zoom = (JButton)buttonBar.getComponent(0);
            zoom.setIcon(ZOOM_ICON);
            title.add(buttonBar, BorderLayout.EAST);

            add(title, BorderLayout.NORTH);
            add(editor, BorderLayout.CENTER);
            surrogate = new JLabel();
        }

        void toggleZoom() {
            LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
            lmp.setCurrentZoomable(this);
            lmp.zoomPanel();
        }

        public void aboutToZoom() {
            zoom.setIcon(UNZOOM_ICON);
            zoom.setToolTipText(UNZOOM_TIP);
            // Puts the surrogate into the layout slot keyed by this panel's name, so the form
            // keeps its shape while the panel is shown elsewhere.
            ServiceImagePanel.this.remove(this);
            ServiceImagePanel.this.add(getName(), surrogate);
        }

        public void finishedZoom() {
            zoom.setIcon(ZOOM_ICON);
            zoom.setToolTipText(ZOOM_TIP);
            // Reverses aboutToZoom: the surrogate leaves and this panel returns under the same
            // layout key.
            ServiceImagePanel.this.remove(surrogate);
            ServiceImagePanel.this.add(getName(), this);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            toggleZoom();
        }
    }
}
