package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.swing.PrefillCombo;

import java.util.TreeSet;

import javax.swing.JTable;

/**
 * Combos of property names for the custom editors: the properties the test case being edited
 * knows (its launch state and the keys of its configuration).
 */
public class CEProperty {

    public static PrefillCombo makePropertyCombo(TestCaseInfo tci) {
        PrefillCombo pc = makePropertyCombo(new String[0]);
        refreshList(pc, tci);
        return pc;
    }

    public static PrefillCombo makePropertyCombo(String[] names) {
        return makePropertyCombo(names, false, true);
    }

    /**
     * @param showPropertyIndicators show "{{" and "}}" around the field, so the bare name is typed
     * @param editable whether names can be typed as well as picked
     */
    public static PrefillCombo makePropertyCombo(String[] names, boolean showPropertyIndicators, boolean editable) {
        PrefillCombo pc = new PrefillCombo(CEProperty.class.getName(), null, names, null, false, null);
        pc.setEditable(editable);
        pc.setShowPropertyIndicators(showPropertyIndicators);
        return pc;
    }

    public static void refreshList(PrefillCombo pc, TestCaseInfo tci) {
        refreshList(pc, tci, false);
    }

    /**
     * @param asExpressions list the names as "{{name}}", for fields that take a value
     */
    public static void refreshList(PrefillCombo pc, TestCaseInfo tci, boolean asExpressions) {
        if (pc == null) {
            return;
        }
        String text = pc.getText();
        pc.setStaticList(getPropertyNames(tci, asExpressions));
        pc.setText(text);
    }

    /**
     * Makes the cells of a table column edited by a property combo.
     *
     * @return the combo, to be refreshed with {@link #refreshList(PrefillCombo, TestCaseInfo, boolean)}
     */
    public static PrefillCombo setTableColumnAsPropCombo(JTable table, int col, TestCaseInfo tci, boolean asExpressions,
            boolean editable) {
        PrefillCombo pc = makePropertyCombo(getPropertyNames(tci, asExpressions), false, editable);
        table.getColumnModel().getColumn(col).setCellEditor(pc.getCombo().getTableCellEditor());
        return pc;
    }

    private static String[] getPropertyNames(TestCaseInfo tci, boolean asExpressions) {
        TreeSet<String> names = new TreeSet<String>();
        if (tci != null) {
            for (String key : tci.getAllStateVariables().getKeyArray()) {
                names.add(key);
            }
            Configuration config = tci.getConfig();
            if (config != null) {
                try {
                    for (String key : config.getProps(null).getKeyArray()) {
                        names.add(key);
                    }
                } catch (TestDefException e) {
                    // a configuration that cannot be read adds no names
                }
            }
        }
        String[] list = names.toArray(new String[names.size()]);
        if (asExpressions) {
            for (int i = 0; i < list.length; i++) {
                list[i] = "{{" + list[i] + "}}";
            }
        }
        return list;
    }
}
