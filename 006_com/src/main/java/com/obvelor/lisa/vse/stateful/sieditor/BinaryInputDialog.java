/*
 * Turns typed text into bytes to insert into, or replace within, a binary body, as text in a given
 * charset, raw hex, or a 1/2/4/8-byte integer or 4/8-byte float in either byte order. One modal
 * instance is reused: showDialog resets its state, shows it and returns dataToInject, which stays
 * null unless OK parses the entry without error. Each edit, type change, size change or endianness
 * toggle runs formatAction, which parses the entry to show the resulting byte count and then
 * clears the parsed bytes again. Only the OK branch keeps them.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog used to insert/replace data within a binary body editor.
 *
 */

final class BinaryInputDialog
  extends JDialog
  implements DocumentListener, ActionListener {

//------------------------------------------------------------------------------
// Generaly Useful Manifest Constants
//------------------------------------------------------------------------------

  // The title of the dialog
  //
  private static String       TITLE    = Strings.get("vse.binary.input.title");

//------------------------------------------------------------------------------
// Input Type Manifest Constants
//------------------------------------------------------------------------------

  private static final int TEXT           = 0;
  /**
   * These values are compared with the type combo box's selected index, so they follow the order
   * of the items listed in it.
   */
  private static final int RAW_HEX        = 1;
  private static final int INTEGRAL       = 2;
  private static final int FLOATING_POINT = 3;

//------------------------------------------------------------------------------
// Life Cycle
//------------------------------------------------------------------------------

  /** This dialog is implemented as a singleton instance. */

  private static BinaryInputDialog instance = null;

  /**
   * Show ourself.  Ok/Cancel are really just events that toggle dialog
   * visibility or disposal, so this is a modal dialog.
   *
   *
   * @param charset        The charset context.
   * @param bytesToReplace The number of bytes to replace, 0 for insert.
   * @return the array of bytes to insert/replace, if canceled, this will be null
   */

  static synchronized byte [] showDialog( Charset charset, int bytesToReplace ) {
    // The first call builds the dialog; later calls reset the reused instance so the previous
    // entry and result cannot leak into this one.
    if (instance == null) {
      instance = new BinaryInputDialog(charset, bytesToReplace);
    } else {
      instance.charset        = charset;
      instance.bytesToReplace = bytesToReplace;
      instance.dataToInject   = null;
      instance.entry.setText(null);
      // Called explicitly because clearing text that is already empty fires no document event, and
      // the label must reflect the new bytesToReplace.
      instance.formatAction();
    }

    SwingMisc.showDialogBox(instance);
    // Null on cancel, or when the dialog closes without a successful OK, because formatAction
    // nulls the parsed bytes after every preview.
    return instance.dataToInject;
  }

  private BinaryInputDialog( Charset charset, int bytesToReplace ) {
    super(LisaFrame.getInstance(), TITLE, true);
    JComponent        content;
    JScrollPane       input;
    JLabel            inLabel;
    JLabel            typeLabel;
    OkCancelPanel     okc;

    // Initialize the data
    //
    this.charset        = charset;
    this.bytesToReplace = bytesToReplace;
    this.dataToInject   = null;
    this.entry          = new JTextArea(3, 40);
    this.type           = new JComboBox(Strings.getAll("vse.binary.input.type."));
    this.byteCount      = new JComboBox();
    this.bigEndian      = new JCheckBox(Strings.get("vse.binary.input.big.endian"), true);
    this.action         = new JLabel(" ");

    // Placeholder item so the size combo has a selection while TEXT or RAW_HEX is chosen.
    // bytesFromIntegral and bytesFromFloatingPoint cast this item to Integer, so it must never be
    // selected under those types.
    this.byteCount.addItem("  ");
    this.byteCount.setSelectedIndex(0);

    // What we put on the screen
    //
    content   = (JComponent)getContentPane();
    inLabel   = new JLabel(Strings.get("vse.binary.input.input"), SwingConstants.RIGHT);
    input     = new JScrollPane(entry);
    typeLabel = new JLabel(Strings.get("vse.binary.input.treat"), SwingConstants.RIGHT);
    okc       = new OkCancelPanel(this);

    // Construction layout
    //
    content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    content.setLayout(new ExpressionLayout("BinaryInputDialog"));
    content.add("inputLabel", inLabel);
    content.add("input", input);
    content.add("treatLabel", typeLabel);
    content.add("type", type);
    content.add("byteCount", byteCount);
    content.add("bigEndian", bigEndian);
    content.add("action", action);
    content.add("okc", okc);

    // Finalize yourself
    //
    ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
    // Sets the initial enablement and action label before any listener is attached, so
    // construction triggers no listener callbacks.
    crossVerify();

    // Live and die by the widgets you spawn.
    //
    entry.getDocument().addDocumentListener(this);
    type.addActionListener(this);
    byteCount.addActionListener(this);
    bigEndian.addActionListener(this);
  }

  private void crossVerify() {
    int  selected;

    // Which cross-validation depends on selection type.
    //
    selected = type.getSelectedIndex();
    // Size and byte order only matter for numeric input, so they are disabled for text and hex.
    byteCount.setEnabled((selected == INTEGRAL) || (selected == FLOATING_POINT));
    bigEndian.setEnabled((selected == INTEGRAL) || (selected == FLOATING_POINT));
    formatAction();
  }

  private void formatAction() {
    String key;
    String    data;
    String           result;
    int              bytesToInsert;

    // Format and set the target action.
    //
    key           = (bytesToReplace == 0) ? "vse.binary.input.insert.action" : "vse.binary.input.replace.action";
    data          = createData();
    // createData returns an error message or null. Only on null does dataToInject hold the parsed
    // bytes whose length is shown. Otherwise the label reports 0 bytes.
    bytesToInsert = (data == null) ? dataToInject.length : 0;
    result        = Strings.get(key, new Object [] {new Integer(bytesToInsert), new Integer(bytesToReplace)});
    // The preview must not leave a result behind, so Cancel returns null. OK re-parses to set
    // dataToInject.
    dataToInject  = null;

    action.setText(result);
  }

//------------------------------------------------------------------------------
// Document Listener Interface
//------------------------------------------------------------------------------

  /**
   * The change events are via the JTextArea, keep the status of the operation
   * updated.
   *
   * @param event The event (ignored)
   */

  public void changedUpdate( DocumentEvent event ) {
    formatAction();
  }

  /**
   * The change events are via the JTextArea, keep the status of the operation
   * updated.
   *
   * @param event The event (ignored)
   */

  public void insertUpdate( DocumentEvent event ) {
    formatAction();
  }

  /**
   * The change events are via the JTextArea, keep the status of the operation
   * updated.
   *
   * @param event The event (ignored)
   */

  public void removeUpdate( DocumentEvent event ) {
    formatAction();
  }

//------------------------------------------------------------------------------
// ActionListener Interface
//------------------------------------------------------------------------------

  /**
   * Handle the action events raised when buttons are pressed or during type
   * selection.
   *
   * @param event The event.
   */

  public void actionPerformed( ActionEvent event ) {
    String  command;
    Object            src;

    command = event.getActionCommand();
    src     = event.getSource();

    if (src == type) {
      int      selected;

      selected = type.getSelectedIndex();
      // Rebuilding the items fires action events on byteCount. Detaching the listener keeps
      // formatAction from running while the list is half built, for example with the placeholder
      // still selected under INTEGRAL, where the Integer cast would fail.
      byteCount.removeActionListener(this);
      byteCount.removeAllItems();

      switch (selected) {
        case INTEGRAL:
          byteCount.addItem(new Integer(1));
          byteCount.addItem(new Integer(2));
          byteCount.addItem(new Integer(4));
          byteCount.addItem(new Integer(8));
          // Index 2 selects 4 bytes as the default integer size. For floating point, index 0 is
          // also 4 bytes, i.e. float.
          byteCount.setSelectedIndex(2);
          break;
        case FLOATING_POINT:
          byteCount.addItem(new Integer(4));
          byteCount.addItem(new Integer(8));
          byteCount.setSelectedIndex(0);
          break;
        default:
          byteCount.addItem("  ");
          byteCount.setSelectedIndex(0);
          break;
      }

      byteCount.addActionListener(this);
      crossVerify();
    } else if ((src == byteCount) || (src == bigEndian)) {
      formatAction();
    } else if (command.equals(Strings.get("common.ok.b", "Ok"))) {
      String     error;

      // Re-parses so dataToInject is set at dispose time. On error the message is shown and the
      // dialog stays open.
      error = createData();

      if (error == null) {
        dispose();
      } else {
        LisaGuiPanel.errorMsg(this, TITLE, error);
      }
    } else if (command.equals(Strings.get("common.cancel.b", "Cancel"))) {
      dispose();
    }
  }

  private String createData() {
    String    text;
    String           result;

    // Only leading and trailing whitespace is removed, so inner spaces still make hex or number
    // parsing fail.
    text = entry.getText().trim();

    if (StrUtil.isEmpty(text)) {
      return Strings.get("vse.binary.input.missing.entry");
    }

    result = null;

    // Each branch either fills dataToInject and leaves result null, or returns a localized error
    // message.
    switch (type.getSelectedIndex()) {
      case TEXT:
        // Copy only the encoded bytes, the backing array may be larger
        ByteBuffer encoded = charset.encode(text);
        dataToInject = new byte[encoded.remaining()];
        encoded.get(dataToInject);
        break;
      case RAW_HEX:
        if (!bytesFromHex(text))
          result = Strings.get("vse.binary.input.bad.hex");
        break;
      case INTEGRAL:
        result = bytesFromIntegral(text);
        break;
      case FLOATING_POINT:
        result = bytesFromFloatingPoint(text);
        break;
      default:
    }

    return result;
  }

  private boolean bytesFromHex( String text ) {
    // Every character is checked before anything is written, so invalid input leaves dataToInject
    // untouched.
    for (int loop = 0; loop < text.length(); loop++) {
      if (Character.digit(text.charAt(loop), 16) < 0)
        return false;
    }

    // An odd digit count gets a leading zero. For example, "abc" becomes "0abc", giving bytes 0x0a
    // and 0xbc.
    if ((text.length() % 2) != 0)
      text = ("0" + text);

    dataToInject = new byte[text.length() / 2];

    for (int loop = 0; loop < text.length(); loop += 2) {
      int  hi;
      int           lo;

      hi = Character.digit(text.charAt(loop), 16);
      lo = Character.digit(text.charAt(loop + 1), 16);

      // High nibble times 16 plus low nibble. For example, 'b','c' gives 11*16+12 = 188, stored as
      // the signed byte -68 (0xbc).
      dataToInject[loop / 2] = (byte)((hi * 16) + lo);
    }

    return true;
  }

  private String bytesFromIntegral( String text ) {
    int  count;
    long number;

    number = 0;

    try {
      number = Long.parseLong(text);
    } catch (NumberFormatException nfe) {
      return Strings.get("vse.binary.input.bad.number");
    }

    // Safe only because selecting INTEGRAL fills byteCount with Integer items.
    count = ((Integer)byteCount.getSelectedItem()).intValue();
    long  max;
    long min;

    min = Long.MIN_VALUE;
    max = Long.MAX_VALUE;

    // Count 8 keeps the full long range. The smaller sizes accept only the signed range of that
    // width. For example, 300 at 1 byte is rejected, while -1 at 2 bytes becomes 0xff 0xff.
    switch (count) {
      case 1:
        min = -128;
        max = 127l;
        break;
      case 2:
        min = -32768;
        max = 32767l;
        break;
      case 4:
        min = -2147483648l;
        max = 2147483647l;
        break;
      default:
    }

    if ((number < min) || (number > max))
      return Strings.get("vse.binary.input.bad.precision");

    createByteArray(number, count);

    return null;
  }

  private String bytesFromFloatingPoint( String text ) {
    int  count;
    long number;

    count  = ((Integer)byteCount.getSelectedItem()).intValue();
    number = 0;

    try {
      // Stores the IEEE bit pattern, not the numeric value. For example, 1.0 at 4 bytes gives
      // 0x3f800000. The int result is sign-extended to long, but only its low 4 bytes are written.
      number = (count == 4) ? Float.floatToIntBits(Float.parseFloat(text)) : Double.doubleToLongBits(Double.parseDouble(text));
    } catch (NumberFormatException nfe) {
      return Strings.get("vse.binary.input.bad.number");
    }

    createByteArray(number, count);

    return null;
  }

  private void createByteArray( long number, int count ) {
    int index;
    int               delta;

    // The least significant byte is always produced first. Big endian writes it at the last index
    // and moves backwards. For example, 0x1234 at 2 bytes gives {0x12, 0x34}, and little endian
    // gives {0x34, 0x12}.
    index = (bigEndian.isSelected()) ? count - 1 : 0;
    delta = (bigEndian.isSelected()) ? -1 : 1;

    dataToInject = new byte[count];

    for (int loop = 0; loop < count; loop++) {
      dataToInject[index] = (byte)(number & 0xffl);
      index += delta;
      // The arithmetic shift keeps the sign, so negative numbers come out in two's complement at
      // any width.
      number = number >> 8;
    }
  }

//------------------------------------------------------------------------------
// Implementation Data
//------------------------------------------------------------------------------

  private Charset        charset;
  private int                   bytesToReplace;
  private JTextArea             entry;
  private JComboBox type;
  private JComboBox byteCount;
  private JCheckBox          bigEndian;
  private JLabel                action;
  /**
   * The parsed result. It is cleared by formatAction and by showDialog, and set only by
   * createData.
   */
  private byte []               dataToInject;

}
