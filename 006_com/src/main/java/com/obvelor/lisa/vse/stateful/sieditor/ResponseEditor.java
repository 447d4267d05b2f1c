/*
 * Edits one Response in a Swing panel, splitting the work between a body editor, an optional
 * metadata editor chosen by the current protocol, and a think-time text field with a configuration
 * button beside it. The protocol comes from the service image editor when the panel is built and
 * can be swapped through a popup of check-box items. Each swap saves pending valid edits, rebuilds
 * the sub-editors and layout, and reports the new protocol class name back to the service image
 * editor. Validation, change detection, saving and teardown fan out to the sub-editors, while
 * think time is handled here, with a blank field treated and stored as "0".
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Response editor
 */
public final class ResponseEditor extends Editor implements ActionListener
{
    /**
     * Action command shared by every popup item, so actionPerformed can tell protocol choices
     * apart from the config button's event.
     */
    @NonNls
    private static final String SET_PROTOCOL_CMD = "SetProtocol";

    /**
     * Client property key under which createItem attaches a ProtocolInfo to a menu item for
     * actionPerformed to read back; the "no protocol" item never gets one, so reading it yields
     * null.
     */
    @NonNls
    private static final String INFO_KEY         = "lisa.vse.info.object";

    /**
     * Selected protocol description, or null when none is chosen; compared against each popup item
     * to decide which one is shown checked.
     */
    private ProtocolInfo        protocolInfo;
    private Editor              bodyEditor;
    private Editor              metaDataEditor;
    private JLabel              thinkTimeLabel;
    private JTextField          thinkTime;
    private JButton             config;

    public ResponseEditor(ServiceImageEditor serviceImageEditor, TransactionEditor transactionEditor)
    {
        // Stays null when the service image editor names no protocol class or the name resolves to
        // no ProtocolInfo, which makes createEditors fall back to the default editors.
        Protocol protocol = null;

        String cn = serviceImageEditor.getEditorProtocolClassName();
        protocolInfo = cn == null ? null : ProtocolInfo.getProtocolInfo(cn);
        if (protocolInfo != null)
        {
            protocol = protocolInfo.createProtocol();
        }
        // Must be set before setEditorUsing, because createEditors hands transactionEditor to each
        // sub-editor it creates.
        setTransactionEditor(transactionEditor);
        thinkTimeLabel = new LisaLabel(ModuleLegacy.resources.get("vse.sieditor.response.think.time", new String[0]));
        thinkTime = new JTextField(10);
        config = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.sieditor.response.config.tip", new String[0]), ModuleLegacy.resources.getIcon("vse.sieditor.response.config.icon", new Object[0]), this);

        // Runs last because the layout adds the label, field and button built above, and
        // setResponse writes into thinkTime.
        setEditorUsing(protocol);
    }

    /**
     * Pending edits are saved only when isEditorValid returns null; otherwise they are dropped
     * when the old sub-editors are replaced.
     */
    void setEditorUsing(Protocol protocol)
    {
        JComponent center;

        if (hasChanged() && isEditorValid() == null)
        {
            save();
        }
        // Called after the save check so that hasChanged and save still see the old sub-editors.
        createEditors(protocol);
        removeAll();

        setLayout(new ExpressionLayout());

        // Without a metadata editor the body editor fills the centre directly; otherwise the two
        // editors share a tabbed pane.
        if (metaDataEditor == null)
        {
            center = bodyEditor;
        }
        else
        {
            JTabbedPane jtp = new JTabbedPane();
            jtp.add(ModuleLegacy.resources.get("vse.sieditor.response.body", new String[0]), bodyEditor);
            jtp.add(ModuleLegacy.resources.get("vse.sieditor.response.md", new String[0]), metaDataEditor);
            center = jtp;
        }

        // The centre stretches to the parent's right edge and ends 4 pixels above the think-time
        // field; the bottom row is pinned to the parent's bottom, with the button right-aligned
        // and vertically centred on the label, and the field spanning the gap between them.
        add(center, "name = 'center'; place: rx = parent.rx; by = tt.y - 4");
        add(thinkTimeLabel, "name = 'ttl'; h = max(h, tt.h, config.h); size: y = center.by + 4; place: y = parent.by - h");
        add(thinkTime, "name = 'tt'; x = ttl.rx + 4; y = ttl.y; h = ttl.h; place: rx = config.x - 2");
        add(config, "name = 'config'; y = ttl.y + ((ttl.h - h) / 2); size: x = tt.rx + 2; place: x = parent.rx - w");

        // The new sub-editors start empty, so the response already held by the base class is
        // pushed into them again.
        setResponse(super.getResponse());

        // Components were swapped, possibly while the panel is showing, so layout and painting
        // must be redone.
        revalidate();
        repaint();
    }

    /**
     * Without a protocol, both editors are defaults. With one, a null body editor falls back to
     * the default, but a null metadata editor is kept, which removes the metadata tab. bodyEditor
     * is therefore never null afterwards.
     */
    private void createEditors(Protocol protocol)
    {
        bodyEditor = protocol == null ? null : protocol.getResponseBodyEditor();
        metaDataEditor = protocol == null ? new DefaultResponseMDEditor() : protocol.getResponseMDEditor();
        if (bodyEditor == null)
        {
            bodyEditor = new DefaultResponseBodyEditor();
        }
        bodyEditor.setTransactionEditor(transactionEditor);

        if (metaDataEditor != null)
        {
            metaDataEditor.setTransactionEditor(transactionEditor);
        }
    }

    /**
     * @return the response editor holding the component, or null for a component not inside one
     */
    static ResponseEditor getEditor(Component comp) {
        // getAncestorOfClass returns null when no ResponseEditor encloses the component.
        return (ResponseEditor) SwingUtilities.getAncestorOfClass(ResponseEditor.class, comp);
    }

    public Editor getMetaDataEditor()
    {
        return metaDataEditor;
    }

    /**
     * Fans the response out to the base class and every sub-editor; a null response clears the
     * think-time field.
     */
    public void setResponse(Response response)
    {
        super.setResponse(response);

        if (metaDataEditor != null)
        {
            metaDataEditor.setResponse(response);
        }
        bodyEditor.setResponse(response);

        thinkTime.setText(response == null ? null : response.getThinkTimeSpec());
    }

    public void relatedOperationChanged()
    {
        // With no response loaded, the sub-editors are not told about the change.
        if (response == null)
        {
            return;
        }

        if (metaDataEditor != null)
        {
            metaDataEditor.relatedOperationChanged();
        }
        if (bodyEditor != null)
        {
            bodyEditor.relatedOperationChanged();
        }
    }

    /**
     * Returns the first error message, checking metadata before the body; null means valid, and is
     * also returned when no response is loaded.
     */
    public String isEditorValid()
    {
        String message = null;

        if (response == null)
        {
            return null;
        }
        if (metaDataEditor != null)
        {
            message = metaDataEditor.isEditorValid();
        }
        if (message == null)
        {
            message = bodyEditor.isEditorValid();
        }

        return message;
    }

    public boolean isEmpty()
    {
        boolean blankThink;
        boolean blankMD;
        boolean blankBody;

        if (response == null)
        {
            return true;
        }

        // Think time counts as blank when empty or "0", so a response holding only "0", no
        // metadata and a zero-length body reports empty, while think time "100" makes it
        // non-empty.
        blankThink = StrUtil.isEmpty(response.getThinkTimeSpec()) || "0".equals(response.getThinkTimeSpec()); //$NON-NLS-1$
        blankMD = response.getMetaData().size() == 0;
        blankBody = response.getBodyAsByteArray() == null || response.getBodyAsByteArray().length == 0;

        return blankThink && blankMD && blankBody;
    }

    public boolean hasChanged()
    {
        if (response == null)
        {
            return false;
        }

        String thinkTimeText = thinkTime.getText();
        // A blank field is compared as "0", the same value save stores, so clearing a field whose
        // stored spec is "0" is not reported as a change.
        if (StrUtil.isEmpty(thinkTimeText))
        {
            thinkTimeText = "0"; //$NON-NLS-1$
        }

        return !thinkTimeText.equals(response.getThinkTimeSpec()) || bodyEditor.hasChanged() || (metaDataEditor != null && metaDataEditor.hasChanged());
    }

    public void stopEditing()
    {
        if (metaDataEditor != null)
        {
            metaDataEditor.stopEditing();
        }
        bodyEditor.stopEditing();
    }

    public void save()
    {
        if (response == null)
        {
            return;
        }

        String thinkTimeText = thinkTime.getText();

        // A blank field is stored as "0" before the sub-editors save their own parts.
        response.setThinkTimeSpec(StrUtil.isEmpty(thinkTimeText) ? "0" : thinkTimeText); //$NON-NLS-1$
        if (metaDataEditor != null)
        {
            metaDataEditor.save();
        }
        bodyEditor.save();
    }

    // IMPLEMENTS: ActionListener -----------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        Object obj = e.getSource();
        String cmd = e.getActionCommand();
        // The source is cast to JComponent whether it is the config button or a menu item; only
        // menu items carry the INFO_KEY property.
        Object proto = ((JComponent) obj).getClientProperty(INFO_KEY);

        if (obj == config)
        {
            showProperPopup();
        }
        else if (SET_PROTOCOL_CMD.equals(cmd))
        {
            // The "no protocol" item has no property, so protocolInfo becomes null and the default
            // editors are used.
            protocolInfo = (ProtocolInfo) proto;
            Protocol protocol = protocolInfo == null ? null : protocolInfo.createProtocol();
            setEditorUsing(protocol);

            // The service image editor is told after the rebuild, passing null when no protocol is
            // chosen.
            ServiceImageEditor siEditor = ServiceImageEditor.getEditor(this);
            siEditor.editorProtocolChanged(protocolInfo == null ? null : protocolInfo.getClassName());
        }

    }

    private void showProperPopup()
    {
        ProtocolInfo[] pis;
        JPopupMenu popup = new JPopupMenu();

        // First item always clears the protocol; the loop then adds one checked-or-unchecked item
        // per ProtocolInfo returned for the fixed filter.
        pis = ProtocolInfo.getProtocolInfos(new String[] { "RESPED" }); //$NON-NLS-1$
        popup.add(createItem(ModuleLegacy.resources.get("vse.sieditor.response.no.protocol", new String[0]), null, SET_PROTOCOL_CMD, null, protocolInfo)); //$NON-NLS-1$
        for (ProtocolInfo pi : pis)
        {
            popup.add(createItem(pi.toString(), pi.getDescription(), SET_PROTOCOL_CMD, pi, protocolInfo));
        }
        popup.pack();

        Dimension dim = popup.getPreferredSize();
        // Right-aligns the popup with the button and places it just above: a button at x=300,
        // width 20, y=400 and a popup 150 by 80 give (170, 320) in the parent's coordinates.
        int x = config.getX() + config.getWidth() - dim.width;
        int y = config.getY() - dim.height;

        popup.show(config.getParent(), x, y);
    }

    private JMenuItem createItem(String label, String toolTip, String actionCommand, Object infoObj, Object lastSelected)
    {
        // An item is checked when both values are null (the "no protocol" item while none is
        // chosen) or when its ProtocolInfo equals the current one.
        boolean selected = (infoObj == null && lastSelected == null) || (infoObj != null && infoObj.equals(lastSelected));
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(label, selected);

        mi.setActionCommand(actionCommand);
        mi.setToolTipText(toolTip);
        if (infoObj != null)
        {
            mi.putClientProperty(INFO_KEY, infoObj);
        }
        mi.addActionListener(this);

        return mi;
    }

    // ---------------------------------------------------------------------------

    void destroy()
    {
        // Sub-editors are destroyed before the base class.
        if (bodyEditor != null)
        {
            bodyEditor.destroy();
        }
        if (metaDataEditor != null)
        {
            metaDataEditor.destroy();
        }
        super.destroy();
    }

}
