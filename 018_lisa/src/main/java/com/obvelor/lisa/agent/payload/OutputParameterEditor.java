/*
 * Edits one output parameter: a key typed as string or int, plus either a scalar CellValue with a
 * free-form type and text or a DataSet shown in an embedded JDBCRSEditor. Controls are placed with
 * ExpressionLayout constraint strings that refer to one another by name. isEditorValid checks the
 * fields without changing anything, and commit writes the key and any scalar value back into the
 * CellValue objects passed in.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorDialog;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class OutputParameterEditor extends JPanel {
  @NonNls
  private static final String STRING         = "string";
  @NonNls
  private static final String SQL_DATE       = "sql-date";
  @NonNls
  private static final String SQL_TIME       = "sql-time";
  @NonNls
  private static final String SQL_TIMESTAMP  = "sql-timestamp";
  @NonNls
  private static final String NULL           = "null";
  
  /**
   * Offered in the value-type combo; "null" is treated specially by validation and commit.
   */
  private static final String[] BASIC_TYPES = new String[] {
    boolean.class.getName(), byte.class.getName(), "byte-array", short.class.getName(), int.class.getName(),
    long.class.getName(), float.class.getName(), double.class.getName(), char.class.getName(), STRING,
    SQL_DATE, SQL_TIME, SQL_TIMESTAMP, NULL
  };
  
  private static final List<String> KNOWN_TYPES = Arrays.asList(BASIC_TYPES);

  /**
   * The lowercased name is the stored key type, so STRING maps to "string" and INT to "int";
   * toString gives the localized label shown in the combo.
   */
  private enum KeyType {
    STRING("agent.editor.OutputParameterEditor.key.type.string"),
    INT("agent.editor.OutputParameterEditor.key.type.int");
    
    private String text;
    
    KeyType(String key) {
      text = ModulePFCoreBridge.resources.get(key, new String[0]);
    }

    public String toString() {
      return text;
    }
  }

  private CellValue key;
  /**
   * Null when the value is a DataSet; then valueType, valueValue and showEditor are null too and
   * rsEditor is set instead.
   */
  private CellValue value;
  private JComboBox<KeyType> keyType;
  private JTextField keyValue;
  private JComboBox<String> valueType;
  private JTextField valueValue;
  private JButton showEditor;
  private JDBCRSEditor rsEditor;

  OutputParameterEditor(CellValue k, Object v) {
    super(new ExpressionLayout());
    
    key = k;
    value = null;
    
    keyType = new JComboBox<KeyType>(KeyType.values());
    keyValue = new JTextField(k.getValue(), 16);
    // The extra width clause is added only when a value row exists, so the key label takes the
    // value label's width and both columns line up.
    String width = "";
    
    if (v instanceof CellValue) {
      value = (CellValue) v;
      String type = value.getType();
      
      valueType = new JComboBox<String>(BASIC_TYPES);
      valueValue = new JTextField(value.getValue(), 16);
      showEditor = ButtonManager.makeIconButton(
          ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.show.tip", new String[0]),
          ModulePFCoreBridge.resources.getIcon("agent.editor.OutputParameterEditor.show.icon", new Object[0]),
          new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              showExtendedEditor();
            }
          });
      width = "; w = max(w, vl.w)";

      // An unknown stored type is added at the top so it stays selectable; the combo is also
      // editable for typing other types.
      if (!KNOWN_TYPES.contains(type)) {
        valueType.insertItemAt(type, 0);
      }
      
      valueType.setSelectedItem(type);
      valueType.setEditable(true);
    } else {
      // Any value that is not a CellValue must be a DataSet, or the cast throws
      // ClassCastException.
      rsEditor = new JDBCRSEditor((DataSet) v);
    }
    
    // The key's type must be "string" or "int" in any case, or valueOf throws
    // IllegalArgumentException.
    keyType.setSelectedItem(KeyType.valueOf(k.getType().toUpperCase(Locale.ROOT)));
    
    add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.key", new String[0])),
        "name = 'kl'" + width + "; h = max(h, kt.h, kv.h)");
    add(keyType, "name = 'kt'; x = kl.rx + 4; h = kl.h");
    add(keyValue, "name = 'kv'; x = kt.rx + 2; h = kl.h; place: rx = parent.rx");
    
    if (valueType != null) {
      add(new LisaLabel(ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.value", new String[0])),
          "name = 'vl'; y = kl.by + 2; w = kl.w; h = max(h, vt.h, vv.h, se.h)");
      add(valueType, "name = 'vt'; x = vl.rx + 4; y = vl.y; w = kt.w; h = vl.h");
      add(valueValue, "name = 'vv'; x = vt.rx + 4; y = vl.y; h = vl.h; place: rx = se.x - 4");
      add(showEditor, "name = 'se'; y = vl.y; h = vl.h; size: x = vv.rx + 4; place: x = parent.rx - w"); 
    } else {
      add(rsEditor, "name = 'rs'; y = kl.by + 1; place: rx = parent.rx; by = parent.by");
    }
  }
  
  /**
   * Returns null when valid, otherwise the first failing message in this order: empty key,
   * non-numeric int key, empty value type, bad value, then the DataSet editor's own message.
   */
  String isEditorValid() {
    KeyType type = (KeyType) keyType.getSelectedItem();
    String keyText = keyValue.getText().trim();
    
    if (StrUtil.isEmpty(keyText)) {
      return ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.no.key", new String[0]);
    }
    
    // Int keys that TestExec.hasState accepts skip the parse; any other int key must parse as an
    // integer, so "abc" fails.
    if (type == KeyType.INT && !TestExec.hasState(keyText)) {
      try {
        Integer.parseInt(keyText);
      } catch (NumberFormatException nfe) {
        return ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.key.nan", new String[0]);
      }
    }
    
    if (value != null) {
      String valueTypeText = (String) valueType.getSelectedItem();
      String valueValueText = valueValue.getText().trim();

      if (StrUtil.isEmpty(valueTypeText)) {
        return ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.no.value.type", new String[0]);
      }
      
      // The value is checked unless its type is "null" with empty text; "null" with some text is
      // still checked.
      if (!NULL.equals(valueTypeText) || !StrUtil.isEmpty(valueValueText)) {
        if (!XStreamHelper.isValueValid(valueTypeText.trim(), valueValueText)) {
          return ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.bad.value", new String[0]);
        }
      }
    }
    
    return rsEditor == null ? null : rsEditor.isEditorValid();
  }
  
  private void showExtendedEditor() {
    String type = (String) valueType.getSelectedItem();
    String text = valueValue.getText();
    
    // Byte arrays open the payload dialog; a null result keeps the field as it was.
    if ("byte-array".equals(type)) {
      byte[] bytes = XStreamHelper.toByteArray(text);
      bytes = (byte[]) PayloadEditorDialog.showDialog(bytes);

      if (bytes != null) {
        valueValue.setText(XStreamHelper.toXMLValue(bytes));
      }
    } else {
      PopoutTextView.launchExtendedView(LisaFrame.getInstance(),
      ModulePFCoreBridge.resources.get("agent.editor.OutputParameterEditor.show.title", new String[0]), text, true, true, null, true, 120);

      // The field is updated only when the viewer reports a change.
      if (PopoutTextView.getCurrentViewer().isChanged()) {
        try {
          text = PopoutTextView.getCurrentViewer().getText();
          valueValue.setText(text);
        } catch (Exception ex) {
          // Leave the field unchanged if the edited text cannot be read
        }
      }
    }
  }
  
  /**
   * Writes into the key and value objects held by the caller rather than making new ones; text is
   * trimmed as isEditorValid trimmed it.
   */
  void commit() {
    KeyType type = (KeyType) keyType.getSelectedItem();
    
    // Reverses the uppercase lookup in the constructor, so INT is stored as "int".
    key.setType(type.name().toLowerCase(Locale.ROOT));
    key.setValue(keyValue.getText().trim());
    
    if (value != null) {
      String valueTypeText = (String) valueType.getSelectedItem();
      String valueValueText = valueValue.getText().trim();
  
      // An empty value of type null is stored as a real null
      if (NULL.equals(valueTypeText) && StrUtil.isEmpty(valueValueText)) {
        valueValueText = null;
      }
      
      value.setType(valueTypeText.trim());
      value.setValue(valueValueText);
    }
  }
}
