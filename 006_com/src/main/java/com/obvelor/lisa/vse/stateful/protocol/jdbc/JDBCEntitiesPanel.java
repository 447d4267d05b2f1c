/*
 * A wizard step where the user builds the list of JDBC entities (a URL plus an optional user) to
 * record. Entities come from three sources: a level-1 node picked in a statistics tree, a URL
 * pattern from an OEM driver in the drivers list, or text typed into the URL and user fields.
 * Every selection change, text edit and button action reruns crossVerify, which enables or
 * disables the buttons using the same coverage rule that addEntityToRecordList applies. activate
 * loads the endpoint info and any existing recording entities, then starts the pulse handler;
 * hiding the panel stops it. save hands the list to the protocol handler.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.jdbc.driver.Entity;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** The main recorder entity panel. */
final class JDBCEntitiesPanel extends WizardStep implements ListSelectionListener, TreeSelectionListener, DocumentListener, ActionListener {
    /** The logger. */
    private static final Log log = LogFactory.getLog(JDBCEntitiesPanel.class.getName());

    /** This component's header text. */
    private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.header"), true);

    /** The protocol handler. */
    private JDBCProtocolHandler protocolHandler;

    /** The endpoint panel. */
    private EndpointPanel endpoints;

    /** The driver list. */
    private JList drivers;

    /** The driver-to-URL button. */
    private JButton driverToUrl;

    /** The tree of statistics. */
    private StatisticsTree statistics;

    /** The add stats entity button. */
    private JButton addStatsEntity;

    /** The stats-to-URL button. */
    private JButton statsToUrl;

    /** The recorded entities list. */
    private DefaultListModel entitiesToRecord;

    /** The recorded entities list UI. */
    private JList entities;

    /** The remove entity button. */
    private JButton removeEntity;

    /** The URL text field. */
    private JTextField url;

    /** The user text field. */
    private JTextField user;

    /** The add button. */
    private JButton add;

    /** The pulse handler. */
    private PulseHandler pulseHandler;

    /** Constructs a JDBC entities panel.
     *  @param protocolHandler The protocol handler. */
    JDBCEntitiesPanel(JDBCProtocolHandler protocolHandler) { this.protocolHandler = protocolHandler; setup(); }

    /** Initializes the UI. */
    private void setup() {
        // The constraint strings refer to sibling components by the name each one is given in its
        // own 'name = ...' clause, including names of components added later.
        setLayout(new ExpressionLayout());
        endpoints = new EndpointPanel(protocolHandler.getRecordingSession().getTestExec());
        drivers = new JList<>(new DefaultListModel());
        driverToUrl = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.driver.to.url"));
        statistics = new StatisticsTree();
        addStatsEntity = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.add.from.stats"));
        statsToUrl = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.stats.to.url"));
        // entitiesToRecord is the model behind the entities list; coverage checks, merging and
        // save all read it directly.
        entities = new JList<>(entitiesToRecord = new DefaultListModel());
        removeEntity = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.remove.entity"));
        url = new JTextField(16);
        user = new JTextField(8);
        add = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.add.entity"));
        // The pulse handler receives the drivers list and statistics tree, so the entries in those
        // two views come from it and not from this class.
        pulseHandler = new PulseHandler(protocolHandler, this, drivers, statistics);

        drivers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        drivers.setVisibleRowCount(1);
        entities.setVisibleRowCount(5);
        url.setToolTipText(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.url.tip"));
        user.setToolTipText(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.user.tip"));

        JTabbedPane tabs = new JTabbedPane();
        JPanel statsPanel = new JPanel(new ExpressionLayout());
        JPanel driverPanel = new JPanel(new ExpressionLayout());
        statsPanel.add(new JScrollPane(statistics), "name = 'stats'; place: rx = addStats.x - 4; by = parent.by");
        statsPanel.add(addStatsEntity, "name = 'addStats'; w = max(w, statsToUrl.w); size: x = stats.rx + 4; place: x = parent.rx - w");
        statsPanel.add(statsToUrl, "name = 'statsToUrl'; x = addStats.x; y = addStats.by + 2; w = addStats.w");
        driverPanel.add(new JScrollPane(drivers), "name = 'drivers'; place: rx = driverToUrl.x - 4; by = parent.by");
        driverPanel.add(driverToUrl, "name = 'driverToUrl'; size: x = drivers.rx + 4; place: x = parent.rx - w");
        tabs.addTab(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.stats.title"), statsPanel);
        tabs.addTab(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.drivers.title"), driverPanel);
        add(endpoints, "name = 'endpoints'; place: rx = parent.rx");
        // The tabs stretch from just below the endpoint panel down to the recording title label,
        // so they take whatever height the bottom rows leave.
        add(tabs, "name = 'tabs'; y = endpoints.by + 1; place: rx = parent.rx; by = urlTitle.y - 1");
        add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.recorder.jdbc.entities.recording.title")), "name = 'urlTitle'; size: y = tabs.by + 1; place: y = entities.y - h - 1; rx = parent.rx");
        add(new JScrollPane(entities), "name = 'entities'; size: y = urlTitle.by + 1; place: y = url.y - max(h, removeEntity.h) - 1; rx = removeEntity.x - 4");
        add(removeEntity, "name = 'removeEntity'; size: y = entities.y; place: y = url.y - max(h, entities.h) - 1; x = parent.rx - w");
        // The URL, the '/' label, the user field and the add button form one bottom row pinned to
        // the parent's bottom edge, with the add button against the right edge.
        add(url, "name = 'url'; size: y = max(entities.by, removeEntity.by) + 4; place: y = parent.by - h; rx = l.x - 4");
        add(new JLabel("/"), "name = 'l'; h = url.h; size: x = url.rx + 1; y = url.y; place: x = user.x - w - 1; y = parent.by - h");
        add(user, "name = 'user'; h = url.h; size: x = l.rx + 1; y = url.y; place: x = addUrl.x - w - 4; y = parent.by - h");
        add(add, "name = 'addUrl'; h = url.h; size: x = url.rx + 4; y = url.y; place: x = parent.rx - w; y = parent.by - h");
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        // Runs before any listener is attached so the initial state is set: with nothing selected
        // and an empty URL, every button starts disabled.
        crossVerify();

        // From here on, every selection change, text edit and button press re-evaluates the
        // enabled states through crossVerify.
        drivers.addListSelectionListener(this);
        driverToUrl.addActionListener(this);
        statistics.addTreeSelectionListener(this);
        addStatsEntity.addActionListener(this);
        statsToUrl.addActionListener(this);
        entities.addListSelectionListener(this);
        removeEntity.addActionListener(this);
        url.addActionListener(this);
        url.getDocument().addDocumentListener(this);
        user.getDocument().addDocumentListener(this);
        add.addActionListener(this);
    }

    /** Enables or disables components based on the current selections and field contents. */
    private void crossVerify() {
        Object value = drivers.getSelectedValue();
        TreePath path = statistics.getSelectionPath();
        DefaultMutableTreeNode node = path == null ? null : (DefaultMutableTreeNode)path.getLastPathComponent();
        // Only level-1 nodes hold an Entity user object; the root and deeper detail nodes cannot
        // be added or copied into the URL field.
        boolean goodNode = node != null && node.getLevel() == 1;
        int entityIndex = entities.getSelectedIndex();

        // Only OEMDriverInfo items carry a URL pattern, so other list values leave the button
        // disabled.
        driverToUrl.setEnabled(value instanceof OEMDriverInfo);
        addStatsEntity.setEnabled(goodNode && !entityIsCovered(getEntityFromStats()));
        statsToUrl.setEnabled(goodNode);
        removeEntity.setEnabled(entityIndex >= 0);
        // An empty URL gives a null entity, which counts as covered, so add stays disabled until a
        // URL is typed.
        add.setEnabled(!entityIsCovered(getCurrentEntity()));
    }

    /** Returns the current entity based on the URL and user settings.
     *  @return The entity or null if no URL is set. */
    private Entity getCurrentEntity() {
        String urlText = url.getText().trim();
        String userText = user.getText().trim();
        // Both fields are trimmed, and a blank user becomes null; for example, URL " jdbc:x " with
        // an empty user gives Entity("jdbc:x", null).
        return urlText.length() == 0 ? null : new Entity(urlText, userText.length() == 0 ? null : userText);
    }

    /** Returns the entity from the stats tree.
     *  @return The entity or null. */
    private Entity getEntityFromStats() {
        TreePath path = statistics.getSelectionPath();
        DefaultMutableTreeNode selected = path == null ? null : (DefaultMutableTreeNode)path.getLastPathComponent();
        return selected == null || selected.getLevel() != 1 ? null : (Entity)selected.getUserObject();
    }

    /** Returns whether the given entity is already covered by the recorded entities. */
    private boolean entityIsCovered(Entity entity) {
        // A null entity counts as covered, so callers treat "nothing to add" and "already present"
        // the same way.
        if(entity == null) return true;
        for(int loop = 0; loop < entitiesToRecord.getSize(); loop++) {
            Entity test = (Entity)entitiesToRecord.getElementAt(loop);
            // A matching entry covers the candidate unless the recorded entry has a user and the
            // candidate has none; for example, recorded (u, "bob") does not cover candidate (u,
            // null), but recorded (u, null) covers both.
            if(entity.matches(test) && (!test.hasUser() || entity.hasUser())) return true;
        }
        return false;
    }

    /** Adds an entity to recording. */
    private void addEntityToRecordList(Entity entity) {
        if(entity == null) return;
        boolean replaced = false;
        // Scans every matching entry. The first match that the new entity does not cover is
        // overwritten in place, and any later such matches are removed.
        for(int loop = 0; loop < entitiesToRecord.getSize(); loop++) {
            Entity test = (Entity)entitiesToRecord.getElementAt(loop);
            if(entity.matches(test)) {
                // Same coverage test as entityIsCovered: if an existing match already covers the
                // new entity, the list is left unchanged from this point.
                if(!test.hasUser() || entity.hasUser()) return;
                // Decrementing loop after the removal makes the next pass examine the element that
                // shifted into this index.
                if(replaced) entitiesToRecord.remove(loop--);
                else { entitiesToRecord.setElementAt(entity, loop); replaced = true; }
            }
        }
        // The entity is appended only when no match was overwritten.
        if(!replaced) entitiesToRecord.addElement(entity);
    }

    // WizardStep.

    public Component getHeaderComponent() { return header.getComponent(); }

    /**
     * Order matters: the endpoint panel gets its specs before it is registered for status updates,
     * and existing entities are merged before the pulse handler starts.
     */
    public void activate() {
        EndpointManager manager = protocolHandler.getEndpointManager();
        endpoints.setInfo(protocolHandler.getEndpointSpecs());
        manager.addStatusListener(endpoints);
        // Going through addEntityToRecordList merges the manager's entities with any already
        // listed, so reactivating the step adds no duplicates.
        for(Entity entity : manager.getRecordingEntities()) addEntityToRecordList(entity);
        pulseHandler.start(manager);
    }

    /**
     * Hiding the step stops the pulse handler before the panel is hidden; showing it does not
     * restart the handler, because activate does that.
     */
    public void setVisible(boolean state) { if(!state) cleanup(); super.setVisible(state); }

    /** Stops the pulse handler. */
    void cleanup() { pulseHandler.stop(); }

    // ListSelectionListener.

    public void valueChanged(ListSelectionEvent event) { if(!event.getValueIsAdjusting()) crossVerify(); }

    // TreeSelectionListener.

    public void valueChanged(TreeSelectionEvent event) { crossVerify(); }

    // DocumentListener.

    public void changedUpdate(DocumentEvent event) { crossVerify(); }

    /**
     * Each insertion into or removal from the URL or user text reruns crossVerify, so the add
     * button follows the text as it is typed.
     */
    public void insertUpdate(DocumentEvent event) { crossVerify(); }

    public void removeUpdate(DocumentEvent event) { crossVerify(); }

    // ActionListener.

    public void actionPerformed(ActionEvent event) {
        // Pressing Enter in the URL field fires the same path as the add button.
        Object source = event.getSource();
        if(source == driverToUrl) editUrlFromDriver();
        else if(source == addStatsEntity) addEntityFromStats();
        else if(source == statsToUrl) editUrlFromStats();
        else if(source == removeEntity) removeSelectedEntity();
        else if(source == add || source == url) addEntityToRecordList();
        // Every action can change the list, the selection or the fields, so the enabled states are
        // recomputed afterwards.
        crossVerify();
    }

    /** Sets the URL field from the selected driver. */
    private void editUrlFromDriver() {
        Object selected = drivers.getSelectedValue();
        if(selected instanceof OEMDriverInfo) {
            // The URL field is filled with "jdbc:" followed by the driver's pattern, and the user
            // field is cleared because a pattern carries no user.
            url.setText("jdbc:" + ((OEMDriverInfo)selected).getUrlPattern() + "");
            user.setText(null);
        }
    }

    /** Adds an entity from the stats tree. */
    private void addEntityFromStats() {
        Entity entity = getEntityFromStats();
        // Repeats the coverage check that enables the button, so an add from the stats tree never
        // inserts an entity that is already covered.
        if(!entityIsCovered(entity)) addEntityToRecordList(entity);
    }

    /** Sets the URL field from the selected statistics entity. */
    private void editUrlFromStats() {
        Entity entity = getEntityFromStats();
        // Copies both the URL and the user, which may be null, into the fields for editing before
        // they are added.
        if(entity != null) { url.setText(entity.getUrl()); user.setText(entity.getUser()); }
    }

    /** Removes the selected entities. */
    private void removeSelectedEntity() {
        int[] indices = entities.getSelectedIndices();
        // Removes from the highest index down so earlier removals do not shift the indices still
        // to be processed; for example, for [1, 3], index 3 goes first, then index 1.
        for(int loop = indices.length - 1; loop >= 0; loop--) entitiesToRecord.remove(indices[loop]);
    }

    /** Adds the current URL/user to the record list. */
    private void addEntityToRecordList() {
        Entity entity = getCurrentEntity();
        if(entity != null) {
            addEntityToRecordList(entity);
            // Selects and scrolls to a list entry equal to the entity, which can be an existing
            // entry if merging left the list unchanged.
            entities.setSelectedValue(entity, true);
            // Clearing the fields fires the document listeners, so crossVerify runs and add
            // becomes disabled again.
            url.setText(null);
            user.setText(null);
        }
    }

    // WizardStep.

    public boolean save() {
        // An empty list blocks leaving the step: an error dialog is shown and false is returned.
        if(entitiesToRecord.getSize() == 0) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.recorder.jdbc.entities.empty.list"));
            return false;
        }
        // Copies the entries in display order into a new list for the protocol handler.
        List<Entity> list = new ArrayList<>(entitiesToRecord.getSize());
        for(int loop = 0; loop < entitiesToRecord.getSize(); loop++) list.add((Entity)entitiesToRecord.getElementAt(loop));
        protocolHandler.setEntitiesToRecord(list);
        return true;
    }
}
