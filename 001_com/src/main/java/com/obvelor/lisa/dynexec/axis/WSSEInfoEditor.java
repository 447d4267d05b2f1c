package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * GUI editor to collect the info needed for WSSE negotiation.
 * @see {@link WsseClientHandler}
 */
public class WSSEInfoEditor extends JPanel {

    private static final String PFKEY = ModuleWS.resources.get("autogen.dynexec.axis.WSSEInfoEditor.str.0");

    private PrefillCombo nameCB;
    private PrefillCombo passwordCB;
    private JComboBox typeCB;

    public WSSEInfoEditor() {
        setup();
    }

    private void setup() {
        // Preference keys for the remembered name and password entries are built from the
        // localised PFKEY prefix.
        nameCB = new PrefillCombo("" + PFKEY + "name", null, LisaPrefs.getLisaPrefsObj(), false, this);
        passwordCB = new PrefillCombo("" + PFKEY + "pwd", null, LisaPrefs.getLisaPrefsObj(), false, this);
        typeCB = new JComboBox(WSSEInfo.PASSWORD_TYPES);
        // Not editable, so only entries from WSSEInfo.PASSWORD_TYPES (or a stored type added by
        // display) can be picked and the type
        // compares correctly against WSSE_NONE.
        typeCB.setEditable(false);

        GridPanel gp = new GridPanel();
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSSEInfoEditor.str.1"), typeCB);
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSSEInfoEditor.str.2"), nameCB.getComponent());
        gp.add(ModuleWS.resources.get("autogen.dynexec.axis.WSSEInfoEditor.str.3"), passwordCB.getComponent());

        JPanel editor = gp.getPanel();
        setLayout(new BorderLayout());
        add(editor, BorderLayout.CENTER);
    }

    //for initial display
    public void display(final WSSEInfo info) {
        // A type not in PASSWORD_TYPES is added to the combo so it is shown and kept on save.
        typeCB.setSelectedItem(info.getPassEncodeType());
        if (info.getPassEncodeType() != null && !info.getPassEncodeType().equals(typeCB.getSelectedItem())) {
            typeCB.addItem(info.getPassEncodeType());
            typeCB.setSelectedItem(info.getPassEncodeType());
        }
        // Null name or password are shown through StrUtil.safeString rather than passed on as
        // null.
        nameCB.setText(StrUtil.safeString(info.getName()));
        passwordCB.setText(StrUtil.safeString(info.getPassword()));
    }

    //for verification
    public String isEditorValid() {
        return null;
    }

    //save data
    public void save(final WSSEInfo info) {
        info.setPassEncodeType((String) typeCB.getSelectedItem());
        info.setName(nameCB.getText());
        info.setPassword(passwordCB.getText());
    }
}
