package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TokenLocation;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Caret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A wizard step panel to identify tokens.
 * 
 */
final class IdentifyTokensPanel extends WizardStep 
                                    implements ListSelectionListener, CaretListener, ActionListener {
  /** logging category */
  private static final Log log = LogFactory.getLog(IdentifyTokensPanel.class.getName());

  /** NumberFormat instance for displaying the count of stateless transactions */
  private static final NumberFormat fmt = NumberFormat.getInstance();

  /** badge */
  private static final TextMessage header =
      new TextMessage(ModuleLegacy.resources.get("vse.recorder.tokens.header"), true);

  /** ComboBoxModel for empty lists */
  private static final ComboBoxModel EMPTY_COMBO_BOX_MODEL = new DefaultComboBoxModel();
  
  private static final String RESPONSE_BODY = ModuleVSE.resources.get("autogen.vse.stateful.recorder.IdentifyTokensPanel.str.0");
     
  /** Empty attribute set for clearing highlighting */
  private static final SimpleAttributeSet EMPTY_ATTR_SET = new SimpleAttributeSet();
  
  /** Attribute set for highlighting found tokens */
  private static final SimpleAttributeSet TOKEN_HIGHLIGHT = new SimpleAttributeSet();
  static {
    StyleConstants.setBackground(TOKEN_HIGHLIGHT, Color.yellow);
  }

  /** the wizard container */
  private RecordingWizard wizard;
  
  ////////
  // left side
  ///////
  
  /** Starter transactions */
  private ListListModel<Marker> startersModel;
  private JList startersList;
  private JScrollPane startersScroller;

  /** "Available" transactions */
  private ListListModel<Marker> availableModel;
  private JList availableList;
  private JScrollPane availableScroller;
  
  /** button to select other transactions matching the like kind */
  private JButton selectLikeKind;
  
  /** buttons to move starters/available transactions */
  private JButton toAvailable, toStarters, findTokens;
 
  /** display of available conversations */
  private JLabel conversationCount;
  
  /** controls for an available transaction */
  private JCheckBox forceStateless;
  private JButton showStateless;
 
  /** used to find additional starter transactions */
  private JComboBox response, section;
  
  /** section text and token marking */
  private JTextPane sectionText;
  private JButton markToken, clearToken;
 
  /** the starter transaction for which token boundaries are being found */
  private Marker starter;
  
  /** the transaction for which a token is being found */
  private Transaction transaction;
  
  /** Flag for whether or not we're setting starter token settings. */
  private boolean userAction;
  
  /** WYSIWYG section text */
  private String currentRealText;

  /** size threshold for JList prototype cell size setting */
  private static final int SIZE_THRESHOLD = 1000;

  /**
   * Construct an instance.
   * 
   * @param wizard the wizard container
   */
  IdentifyTokensPanel(RecordingWizard wizard) {
    this.wizard = wizard;
    userAction = true;
    currentRealText = null;
    setup(wizard.getTransportProtocol());
  }

  /**
   * Initialize the UI.
   * 
   * @param protocol the transport protocol
   */
  private void setup(TransportProtocol protocol) {
    setLayout(new ExpressionLayout());
    // These placeholder lists are replaced with model-backed lists in activate().
    startersList = new TransactionList(protocol, null, true);
    selectLikeKind = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.likeKind.tip"),
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.likeKind"), "selectLikeKind");
    toAvailable = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.toAvailable.tip"),
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.toAvailable"), "toAvailable");
    toStarters = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.toStarter.tip"),
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.toStarter"), "toStarters");
    findTokens = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.findTokens.tip"),
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.findTokens"), "findTokens");
    availableList = new TransactionList(protocol, null, true);
    conversationCount = new JLabel("0", SwingConstants.RIGHT);
    forceStateless = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.tokens.force.stateless"));
    showStateless = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.stateless.tip"),
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.stateless"), "showStateless");
    response = new JComboBox();
    section = new JComboBox();
    markToken = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.mark.tip"),
         ModuleLegacy.resources.getIcon("vse.recorder.tokens.mark"), "mark");
    clearToken = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.tokens.clear.tip"),  
        ModuleLegacy.resources.getIcon("vse.recorder.tokens.clear"),
        ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.DataModel.str.1"));
    sectionText = new JTextPane();
    selectLikeKind.addActionListener(this);
    toAvailable.addActionListener(this);
    toStarters.addActionListener(this);
    findTokens.addActionListener(this);
    forceStateless.addActionListener(this);
    showStateless.addActionListener(this);
    response.addActionListener(this);
    section.addActionListener(this);
    markToken.addActionListener(this);
    clearToken.addActionListener(this);
    sectionText.setEditable(false);
    sectionText.addCaretListener(this);
    
    add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.recorder.tokens.selected")),
        "name = 'stTitle'; place: rx = (parent.rx - max(slk.w, toSt.w, toAv.w, ft.w)) / 2 - 4");
    add(startersScroller = new JScrollPane(startersList),
        "name = 'st'; y = stTitle.by + 1; place: rx = stTitle.rx; by = (parent.by - force.h) / 2 - 2");
    add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.recorder.tokens.available")),
        "name = 'avTitle'; place: x = toSt.rx + 4; rx = parent.rx");
    add(availableScroller = new JScrollPane(availableList),
        "name = 'av'; x = avTitle.x; y = avTitle.by + 1; place: rx = avTitle.rx; by = st.by");
    add(selectLikeKind,
        "name = 'slk'; x = st.rx + 4; y = st.y; w = max(w, toAv.w, toSt.w, ft.w)");
    add(toAvailable,
        "name = 'toAv'; x = slk.x; y = st.y + (st.h / 2) - h - 2; w = slk.w");
    add(toStarters,
        "name = 'toSt'; x = toAv.x; y = toAv.by + 4; w = slk.w");
    add(findTokens,
        "name = 'ft'; x = toSt.x; y = st.by - h; w = slk.w");
    add(new JLabel(ModuleLegacy.resources.get("vse.recorder.tokens.conversation.count")),
        "name = 'ccL'; y = st.by + 2; h = max(h, cc.h, force.h, ss.h)");
    add(conversationCount,
        "name = 'cc'; x = ccL.rx + 4; y = ccL.y; h = ccL.h; rx = st.rx");
    add(forceStateless,
        "name = 'force'; x = av.x; y = av.by + 2; h = ccL.h");
    add(showStateless,
        "name = 'ss'; y = force.y; size: x = force.rx + 4; place: x = parent.rx - w");
    add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.recorder.tokens.token.id")),
        "name = 'idTitle'; y = force.by + 2; place: rx = parent.rx");
    add(new JLabel(ModuleLegacy.resources.get("vse.recorder.tokens.response")),
        "name = 'rspLabel'; y = idTitle.by + 2; h = max(h, rsp.h, liLabel.h, li.h)");
    add(response,
        "name = 'rsp'; x = rspLabel.rx + 4; y = rspLabel.y; h = rspLabel.h");
    add(new JLabel(ModuleLegacy.resources.get("vse.recorder.tokens.look.in")),
        "name = 'liLabel'; x = rsp.rx + 8; y = idTitle.by + 2; h = rspLabel.h");
    add(section,
        "name = 'li'; x = liLabel.rx + 4; y = liLabel.y; h = rspLabel.h; place: rx = mark.x - 8");
    add(markToken,
        "name = 'mark'; y = liLabel.y + ((liLabel.h - h) / 2); place: x = clear.x - w - 4");
    add(clearToken,
        "name = 'clear'; y = liLabel.y + ((liLabel.h - h) / 2); place: x = parent.rx - w");
    add(new JScrollPane(sectionText),
        "name = 'text'; y = li.by + 2; place: rx = parent.rx; by = parent.by");
    configureTransactionLists();
    setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
    crossVerify();
    wizard.addActionListener(this);
  }

  /**
   * Configure the two lists with this as the listener.
   */
  private void configureTransactionLists() {
    startersList.addListSelectionListener(this);
    startersScroller.getViewport().setView(startersList);
    availableList.addListSelectionListener(this);
    availableScroller.getViewport().setView(availableList);
  }

  /**
   * Detach component, listeners, etc. and remove from sight.
   */
  private void detachTransactionLists() {
    startersList.removeListSelectionListener(this);
    startersScroller.getViewport().setView(null);
    startersList = null;
    availableList.removeListSelectionListener(this);
    availableScroller.getViewport().setView(null);
    availableList = null;
  }

  /**
   * Cross verify the top and bottom of the screen.
   */
  private void crossVerify() {
    // Rebuilds all dependent controls from the current selection. A single selected starter takes
    // priority over the available list.
    Object[] selectedAvailable = availableList.getSelectedValues();
    Object[] selectedStarters = startersList.getSelectedValues();
    starter = selectedStarters.length == 1 ? (Marker) selectedStarters[0] : null;
    transaction = null;
    // Cleared while the controls are rebuilt and set again at the end.
    userAction = false;
    findTokens.setEnabled(false);
    forceStateless.setEnabled(false);
    
    if (starter != null) {
      transaction = starter.getTransaction(wizard.getRecordingSession().getTestExec(),
                                                wizard.getTransportProtocol(),
                                                null);
    } else if (selectedAvailable.length == 1) {
      Marker marker = (Marker) selectedAvailable[0];
      transaction = marker.getTransaction(wizard.getRecordingSession().getTestExec(),
                                               wizard.getTransportProtocol(),
                                               null);
      forceStateless.setSelected(marker.isForceStateless());
    }

    selectLikeKind.setEnabled(selectedAvailable.length == 1 || selectedStarters.length == 1);
    toStarters.setEnabled(selectedAvailable.length > 0);
    toAvailable.setEnabled(selectedStarters.length > 0);
    // Force stateless applies only to a single available transaction and never to a starter.
    forceStateless.setEnabled(starter == null && selectedAvailable.length == 1);

    if (transaction == null) {
      clearResponseFields();
    } else {
      setResponseFields();
    }
    
    enableSectionTextButtons();
    userAction = true;
  }

  /**
   * Clear the components relating to response data.
   */
  private void clearResponseFields() {
    response.setModel(EMPTY_COMBO_BOX_MODEL);
    response.setEnabled(false);
    setSectionFields();
  }

  /**
   * Set the components relating to response data.
   */
  private void setResponseFields() {
    List<Integer> work = new ArrayList<Integer>();
    TokenLocation tl = getLeadTokenLocation();
    int count = transaction.getResponses().size();
    // Shows the responses to the user as 1-based numbers; setResponseFields selects index 0 when
    // the starter has no token.
    for (int loop = 1; loop <= count; loop++) {
      work.add(new Integer(loop));
    }
    response.setModel(new DefaultComboBoxModel(work.toArray()));
    response.setEnabled(true);
    // Changing the selection fires actionPerformed, which rebuilds the section fields through
    // setSectionFields.
    response.setSelectedIndex(tl == null ? 0 : tl.getResponseIndex());
  }

  /**
   * Get the first token location, if any.
   * 
   * @return the location
   */
  private TokenLocation getLeadTokenLocation() {
    if (starter != null) {
      List<TokenLocation> tls = starter.getTokenLocations();
      if (tls.size() > 0) {
        return tls.get(0);
      }
    }
    return null;
  }

  /**
   * Set the components relating to section data.
   */
  private void setSectionFields() {
    List<String> work = new ArrayList<String>();
    if (transaction != null && response.getItemCount() > 0) {
      Map<String, Integer> map = new HashMap<String, Integer>();
      // Response entries are the numbers 1..count, so subtracting one gives the index into the
      // transaction's response list.
      int index = ((Integer) response.getSelectedItem()).intValue() - 1;
      Response response = transaction.getResponses().get(index);
      // Entry 0 is always the response body, so combo index i maps to meta index i - 1, and -1
      // means the body. setSectionText, addHighlights and findMoreTokens all rely on this offset.
      work.add(RESPONSE_BODY);
      for (Parameter meta : response.getMetaData()) {
        String key = meta.getKey();
        boolean newKey = !map.containsKey(key);
        if (newKey) {
          map.put(key, new Integer(1));
        } else {
          int count = map.get(key).intValue();
          if (count == 1) {
            // When a key turns up a second time, its first entry is renamed to "key (1)" and the
            // new one is added as "key (2)". Later repeats become "(3)" and so on, so each label
            // in the section combo stays unique.
            work.set(work.indexOf(key), "" + key + " (1)");
          }
          count++;
          map.put(key, new Integer(count));
          key = key + " (" + count + ")";
        }
        work.add(key);
      }
    }
    if (work.size() == 0) {
      section.setModel(EMPTY_COMBO_BOX_MODEL);
      section.setEnabled(false);
      sectionText.setText(null);
      currentRealText = null;
    } else {
      TokenLocation tl = getLeadTokenLocation();
      section.setModel(new DefaultComboBoxModel(work.toArray()));
      section.setEnabled(true);
      // A token's meta index is shifted by one here to skip the body entry; with no token the body
      // is selected.
      section.setSelectedIndex(tl == null ? 0 : tl.getMetaIndex() + 1);
    }
  }

  /**
   * Enable or disable the section text token mark/clear buttons.
   */
  private void enableSectionTextButtons() {
    // Marking needs a starter and a selection; clearing needs a starter that already has a token.
    markToken.setEnabled(starter != null &&
                          !StrUtil.isEmpty(sectionText.getSelectedText()));
    clearToken.setEnabled(starter != null &&
                           starter.getToken() != null);
  }

  /**
   * Set the section text string.  Sometimes the conversion of CR LF to NL LF
   * messes up the candidate dot positions, so what you see is often not the
   * same as what you search (remember, we <i>search</i> using NL LF).
   * Therefore, we place the 'real' text in a separate string so we can get
   * a reliable character count, and we use the CR LF count to play with it.
   * All this in the pathetic hope that it will come closer to what the user
   * intended to click on.  Swing text components are great, but require
   * magic sometimes.
   */
  private void setSectionText() {
    int responseIndex = ((Integer) response.getSelectedItem()).intValue() - 1;
    Response response = transaction.getResponses().get(responseIndex);
    int metaIndex = section.getSelectedIndex() - 1;
    // Section 0 shows the body text, or a fixed message in place of binary content. Any other
    // section shows the value of that metadata entry. This string is kept because the pane's own
    // text can differ from it at CR LF pairs.
    currentRealText = 
      metaIndex == -1 ? response.isBinary() ? ModuleVSE.resources.get("autogen.vse.stateful.recorder.IdentifyTokensPanel.str.8")
                                       : response.getBodyText() :
                        response.getMetaData().get(metaIndex).getValue(); 
    sectionText.setText(currentRealText);
    addHighlights();
    // The caret reset is deferred so it runs after the text change has been processed; the pane
    // then opens scrolled to the top.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        sectionText.setCaretPosition(0);
      }
    });
    enableSectionTextButtons();
  }

  /**
   * For the currently selected response and section, add highlighting for any
   * applicable tokens.
   */
  private void addHighlights() {
    StyledDocument document = sectionText.getStyledDocument();
    int responseIndex = ((Integer) response.getSelectedItem()).intValue() - 1;
    int metaIndex = section.getSelectedIndex() - 1;
    boolean haveHighlight = false;
    // Every call first wipes the whole document back to plain text, so a token that was cleared or
    // moved loses its old highlight.
    document.setCharacterAttributes(0,
                                    document.getLength(),
                                    EMPTY_ATTR_SET,
                                    true);
    if (starter != null) {
      for (TokenLocation tl : starter.getTokenLocations()) {
        if (tl.getResponseIndex() == responseIndex &&
            tl.getMetaIndex() == metaIndex) {
          int start = tl.getTokenStart();
          int end = tl.getTokenEnd();
          // Token offsets are positions in currentRealText, while the styled document holds one
          // character fewer for each CR LF pair. Subtracting the pairs before start shifts the
          // highlight left; subtracting the pairs inside the token shortens it. Example: start 10
          // and end 20 with two pairs before 10 and one between 10 and 20 gives offset 8 and
          // length 9.
          int sa = getCRLFCount(currentRealText, start);
          int sl = getCRLFCount(currentRealText, end) - sa;
          document.setCharacterAttributes(start - sa,
                                          end - start - sl,
                                          TOKEN_HIGHLIGHT,
                                          true);
          haveHighlight = true;
        }
      }
    }
    // Find Tokens is enabled only while the current response and section show at least one
    // highlighted token, so findTokensInTransactions can count on starter and its token being set.
    findTokens.setEnabled(haveHighlight);
  }

  /**
   * Calculate the number of CR LF's there are in the text up to the point
   * corresponding to the document dot.  We need to do this because the
   * RTF editor pane sometimes converts CR LF to NL LF, mucking up the
   * correct dot position.
   * 
   * @param text the section text
   * @param dot the document dot
   * @return the number of CR LF pairs up to the document dot
   */
  static int getCRLFCount(String text, int dot) {
    int length = text == null ? 0 : text.length();
    int count = 0;
    if (text != null) {
      // Scans backwards from dot - 1, so dot must not exceed text.length(); the loop < length - 1
      // test stops the check of the next character from running past the end. Example:
      // "a\r\nb\r\nc" with dot 4 counts one pair, since only the pair at 1..2 lies before index 4.
      for (int loop = dot - 1; loop >= 0; loop--) {
        if (text.charAt(loop) == '\r' &&
            loop < length - 1 &&
            text.charAt(loop + 1) == '\n') {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Update a token mark.
   */
  private void updateTokenMark() {
    String token = sectionText.getSelectedText();
    if (starter != null && !StrUtil.isEmpty(token)) {
      Caret caret = sectionText.getCaret();
      starter.setToken(wizard.getRecordingSession().getTestExec(),
                                wizard.getTransportProtocol(),
                                null,
                                token);
      // Setting the dot to its own position collapses the selection, which disables the mark
      // button until the user selects text again.
      caret.setDot(caret.getDot());
    }
    addHighlights();
    enableSectionTextButtons();
  }

  /**
   * Clear a token mark.
   */
  private void clearTokenMark() {
    if (starter != null) {
      starter.setToken(wizard.getRecordingSession().getTestExec(),
                                wizard.getTransportProtocol(),
                                null,
                                null);
    }
    addHighlights();
    enableSectionTextButtons();
  }

  /**
   * Select all transactions whose first lines are identical to the currently
   * selected line.
   */
  private void selectExtraTransactions() {
    JList list = startersList;
    int selectedIndex = startersList.getSelectedIndex();
    if (selectedIndex < 0) {
      list = availableList;
      selectedIndex = availableList.getSelectedIndex();
    }
    if (selectedIndex >= 0) {
      Marker marker = (Marker) list.getModel().getElementAt(selectedIndex);
      String text = getComparisonString(marker);
      for (int loop = 0; loop < list.getModel().getSize(); loop++) {
        if (loop == selectedIndex) {
          continue;
        }
        marker = (Marker) list.getModel().getElementAt(loop);
        if (text.equals(getComparisonString(marker))) {
          list.addSelectionInterval(loop, loop);
        }
      }
    }
  }

  /**
   * Get the comparison string for a list transaction text item.  The
   * comparison is based on the transactions having the same first line.
   * We drop the date since it makes everything seem different.  Something
   * like:
   * <pre>
   * GET /foobar.html HTTP/1.1
   * host: sample.example
   * </pre>
   * @param marker the marker containing the transaction
   * @return the comparison string
   */
  private String getComparisonString(Marker marker) {
    String text = marker.toString();
    StringBuilder buffer = new StringBuilder(text);
    int p;
    // Keeps each "key: " prefix on the lines after the first "<br>" and deletes each header value
    // up to the next "<br>", or to the end for the last one. Example: "GET /a<br>host: x<br>date:
    // y" becomes "GET /a<br>host: <br>date: ", so two requests that differ only in header values
    // compare equal.
    int q = (p = buffer.indexOf("<br>")) < 0 ? -1 : buffer.indexOf(": ", p);
    while (q >= 0) {
      p = buffer.indexOf("<br>", q);
      if (p < 0) {
        buffer.delete(q + 2, buffer.length());
        q = -1;
        continue;
      }
      // Deleting from q + 2 keeps the ": " itself, and the next search starts right after it,
      // inside the shortened buffer.
      buffer.delete(q + 2, p);
      q = buffer.indexOf(": ", q + 2);
    }
    return buffer.toString();
  }

  /**
   * Help the user find tokens in the starters list.  If the user wants to
   * select boundaries between the starter transaction's token, then open up
   * a dialog for that.  Once the boundaries have been selected, search the
   * starter transactions for tokens, and add those found to the UI.
   */
  private void findTokensInTransactions() {
    String token = starter.getToken();
    String text = sectionText.getText();
    // The pane's getText keeps the CR LF line ends of currentRealText, so the start offset is in
    // the same coordinates as the text the dialog gets.
    int start = findTokenStart(token, text);
    int length = token.length();
    TokenBoundaryDialog dialog =
      new TokenBoundaryDialog((JFrame)SwingUtilities.getWindowAncestor(this),
                              currentRealText, start, length);
    dialog.setVisible(true);
    String leftTokenBoundary = dialog.getLeftTokenBoundary();
    String rightTokenBoundary = dialog.getRightTokenBoundary();
    // A dialog that returns two null boundaries ends the search without changing anything.
    if (leftTokenBoundary == null && rightTokenBoundary == null) {
      return;
    }
    findMoreTokens(leftTokenBoundary, rightTokenBoundary);
  }

  /**
   * Find the starting position of the token within the text. Since our
   * tokens are sometimes un-enclosed, and because we might inadvertently find
   * a starting position that is a substring of a larger token, we have to do 
   * more work just to find out where to start looking for the real tokens.
   * 
   * @param token the token we are looking for (of course)
   * @param text the response text
   * @return the starting (indexOf) position of the token, preferring one
   *         that is enclosed in quotes when its left side is a quote.
   */
  private int findTokenStart(String token, String text) {
    int tokenStart = text.indexOf(token);
    if (tokenShouldBeWithinQuotes(tokenStart, text)) {
      tokenStart = findTokenWithinQuotes(tokenStart, token, text);
    }
    return tokenStart;
  }

  /**
   * Get the left token enclosure in text from which the token was found (or
   * not found) and determine if this is a quote.
   * 
   * @param tokenStart  the indexOf(token) for text.
   * @param text  the section text in which we are searching for tokens.
   * @return  true if this token includes a left quote enclosure and should be
   *          adjusted before we start looking for other similar tokens in 
   *          other responses, sections, or the starter and available 
   *          transactions.
   */
  private boolean tokenShouldBeWithinQuotes(int tokenStart, String text) {
    // A token found at index 0 or not found at all (-1) has no left character, so no quote
    // adjustment is attempted.
    if (tokenStart <= 0) {
      return false;
    }
    char tokenLeftEnclosure = text.charAt(tokenStart - 1);
    return tokenLeftEnclosure == '"';
  }

  /**
   * The starter token may have a left quote, but be an unenclosed token or a
   * substring of an enclosed token that can't be counted on to be just like
   * all other tokens in other responses, sections, and transactions. Therefore,
   * we must find a starter token whose right enclosure is a quote. If we cannot
   * find one, return the original starter token position. So either the
   * starter token will become a more reliable reference (when it is enclosed
   * in quotes), or it is what it always was --- that is, a crapshoot.
   * 
   * @param tokenStart  the indexOf(token) for text.
   * @param token  the token we are looking for (of course)
   * @param text  the section text in which we are searching for tokens.
   * @return  the first token whose right enclosure is a quote, or tokenStart
   *          if there is none.
   */
  private int findTokenWithinQuotes(int tokenStart, String token, String text) {
    int candidate = tokenStart;
    // Steps through later occurrences until one is followed by a quote. If none is found, the
    // first occurrence is kept.
    while (candidate >= 0 && !tokenRightEnclosureIsQuotes(candidate, token, text)) {
      candidate = findNextIncidenceOfToken(candidate, token, text);
    }
    return candidate >= 0 ? candidate : tokenStart;
  }

  /**
   * Find out if the right enclosure of the token found at tokenStart is a
   * quote character.
   * 
   * @param tokenStart  the indexOf(token) for text.
   * @param token  the token we are looking for (of course)
   * @param text  the section text in which we are searching for tokens.
   * @return  true if the character to the right of the token is a quote;
   *          false otherwise.
   */
  private boolean tokenRightEnclosureIsQuotes(int tokenStart, String token, String text) {
    int end = tokenStart + token.length();
    return end < text.length() && text.charAt(end) == '"';
  }

  /**
   * Find the next iteration of the token within the text. Start where we left
   * off and make sure we skip beyond the current token just in case it happens
   * to appear more than once within its own space. We should experiment with
   * token boundaries and rigidly page through each position of different
   * enclosures if we truly want to be robust.
   * 
   * @param tokenStart the indexOf(token) for text.
   * @param token the token we are looking for (of course)
   * @param text the section text in which we are searching for tokens.
   * @return the index of the next instance of the token; -1 if no instance.
   */
  private int findNextIncidenceOfToken(int tokenStart, String token, String text) {
    // Searching resumes past the whole current match, so overlapping occurrences are never
    // returned.
    return text.indexOf(token, tokenStart + token.length());
  }

  /**
   * Scan all starter transactions (except the current starter) that have no
   * token yet, looking for tokens.  When one is found, it is set as the
   * transaction's token.  Additional processing may be warranted if the
   * tokens are suspiciously too small or too large.  Once a token is found,
   * the scan is terminated for that particular transaction.
   * 
   * @param leftBoundary the text to be found on the LHS of the tokens; null
   *                     if the LHS is irrelevant.
   * @param rightBoundary the text to be found on the RHS of the tokens; null
   *                     if the RHS is irrelevant.
   */
  private void findMoreTokens(String leftBoundary, String rightBoundary) {
    TestExec testExec = wizard.getRecordingSession().getTestExec();
    startersModel.indexOf(starter);
    int metaIndex = section.getSelectedIndex() - 1;
    // The raw metadata key of the selected section is used, without any " (n)" suffix added to the
    // label for repeated keys.
    String metaName = metaIndex == -1 ? null
        : transaction.getResponses().get(((Integer) response.getSelectedItem()).intValue() - 1)
            .getMetaData().get(metaIndex).getKey();
    for (Marker marker : startersModel) {
      // Skips the reference starter and any starter that already has a token, so tokens the user
      // marked are never overwritten.
      if (marker.equals(starter) || marker.getToken() != null) {
        continue;
      }
      Transaction work = marker.getTransaction(testExec, wizard.getTransportProtocol(), null);
      String token = null;
      // Stops at the first response that yields a token. In a named metadata section only the
      // first matching key that yields a token is used.
      for (Iterator responses = work.getResponses().iterator(); responses.hasNext() && token == null;) {
        Response response = (Response) responses.next();
        if (metaName == null) {
          if (!response.isBinary()) {
            token = findToken(response.getBodyText(), leftBoundary, rightBoundary);
          }
        } else {
          ParameterList metaData = response.getMetaData();
          for (int loop2 = 0; loop2 < metaData.size() && token == null; loop2++) {
            if (metaName.equals(metaData.get(loop2).getKey())) {
              token = findToken(metaData.get(loop2).getValue(), leftBoundary, rightBoundary);
            }
          }
        }
      }
      if (token != null) {
        marker.setToken(testExec, wizard.getTransportProtocol(), null, token);
      }
    }
  }

  /**
   * Extract the token from the text, starting on its LHS at the index of the
   * left boundary, and terminating at its RHS at index of the right boundary.
   * Return null if the token cannot be found.
   * 
   * @param text the text from which the token is extracted.
   * @param leftBoundary the text to be found on the LHS of the token; null if
   *                     the LHS is irrelevant.
   * @param rightBoundary the text to be found on the RHS of the token; null if
   *                      the RHS is irrelevant.
   * @return the token found or null if none found.
   */
  private String findToken(String text, String leftBoundary, String rightBoundary) {
    if (!StrUtil.isEmpty(text)) {
      int p1 = leftBoundary == null ? 0 : text.indexOf(leftBoundary);
      // The right boundary is searched from the end of the left boundary. With a null left boundary
      // the token starts at 0; with a null right boundary it runs to the end of the text.
      int p2 = rightBoundary == null ? text.length()
          : text.indexOf(rightBoundary, leftBoundary == null ? p1 : p1 + leftBoundary.length());
      // If either boundary is missing from the text the result is null. The same happens for null
      // or empty text.
      if (p1 >= 0 && p2 >= 0) {
        if (leftBoundary != null) {
          // The token starts after the left boundary, so the boundary text is not part of the
          // token.
          p1 += leftBoundary.length();
        }
        return text.substring(p1, p2);
      }
    }
    return null;
  }

  /**
   * open up the stateless transactions in a dialog.
   */
  private void showStatelessTransactions() {
    // opens its own dialog
    StatelessListDialog dlg =
      new StatelessListDialog((JFrame) SwingUtilities.getWindowAncestor(this),
                                      startersModel,
                                      availableModel,
                                      wizard.getTransportProtocol());
    SwingMisc.showDialogBox(dlg);
  }

  /**
   * Move transactions from one marker list to another.
   * 
   * @param indices the indices of the items to move, in increasing order 
   * @param source the source list
   * @param target the target list
   */
  private void moveItems(int[] indices, ListListModel<Marker> source, ListListModel<Marker> target) {
    if (indices != null) {
      // Removes from the highest index down, so earlier indices stay valid as items are removed;
      // this needs indices in increasing order. The moved items are added to the target in reverse
      // order.
      for (int loop = indices.length - 1; loop >= 0; loop--) {
        target.add(source.remove(indices[loop]));
      }
    }
    // The count always shows the number of starters, whichever direction the items moved.
    conversationCount.setText(fmt.format(startersModel.size()));
  }

  /**
   * @see WizardStep#getHeaderComponent()
   */
  public Component getHeaderComponent() {
    return header.getComponent();
  }

  /**
   * @see WizardStep#activate()
   */
  public void activate() {
    TransportProtocol protocol = wizard.getTransportProtocol();
    LineJudge lineJudge = protocol.getLineJudge();
    int dphCount = protocol.getDataProtocols(true).size() + 
                   protocol.getDataProtocols(false).size();

    // Session creation from data protocol handlers runs only when at least one handler exists and
    // transactions are not all treated as stateless.
    if ((dphCount > 0) && (!protocol.isTreatAllAsStateless())) {
      tryCreatingSessions(lineJudge);
    }

    // The step is skipped when sessions already exist, when everything is stateless, or when the
    // wizard asks to skip it. Nothing below runs in those cases.
    if ((lineJudge.getSessionCount() > 0) || protocol.isTreatAllAsStateless() || wizard.shouldSkip("IdentifyTokens")) {
      wizard.skipMe();
      return;
    }
    List<Marker> starters = lineJudge.getStarters();
    List<Marker> nonStarters = lineJudge.getNonStarters();
    // The lists are replaced rather than refilled, so the old listeners and views must be detached
    // before the new ones are attached.
    detachTransactionLists();
    wizard.resetAllMarkerDisplays(null, true);
    availableModel = new ListListModel<Marker>(nonStarters);
    availableList = new TransactionList(availableModel, protocol, null, true);
    // For large lists a prototype cell lets the JList use a fixed cell size instead of measuring
    // every row.
    if (nonStarters.size() > SIZE_THRESHOLD) {
      availableList.setPrototypeCellValue(nonStarters.get(0));
    }
    startersModel = new ListListModel<Marker>(starters);
    startersList = new TransactionList(startersModel, protocol, null, true);
    if (starters.size() > SIZE_THRESHOLD) {
      startersList.setPrototypeCellValue(starters.get(0));
    }
    configureTransactionLists();
    conversationCount.setText(fmt.format(starters.size()));
    crossVerify();
  }

  /**
   * If this protocol knows how to create sessions out of its dialog protocol
   * handlers, then have them each do their thing.
   *
   * @param lineJudge the line judge to which the sessions belong.
   */
  private void tryCreatingSessions(LineJudge lineJudge) {
    DPHSessionApplier pc = new DPHSessionApplier(lineJudge);
    
    //could take a long time to do this, so if more than 2500 do so in the background
    if (lineJudge.getStatelessTransactions().size() < 2500) {
      pc.doCallback(null);
    } else {
      try {
        LisaGuiPanel.doProcessingDialog(VSERecorderAction.TITLE, this, ModuleVSE.resources.get("autogen.vse.stateful.recorder.IdentifyTokensPanel.str.9"), pc, false);
      } catch (Throwable t) {
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleVSE.resources.get("autogen.vse.stateful.recorder.IdentifyTokensPanel.str.10"), t);
      }
    }
  }

  /**
   * @see WizardStep#save()
   */
  public boolean save() {
    cleanup();
    return true;
  }

  /**
   * We clear former selections from both lists when there is a change in the
   * other.
   * 
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent event) {
    // Events fired while the selection is still being adjusted are ignored; only the final one
    // updates the controls.
    if (!event.getValueIsAdjusting()) {
      Object source = event.getSource();
      // Selecting in one list clears the other, so at most one list holds a selection. Clearing
      // the other list fires its own event, which recomputes the controls again.
      if (source == availableList && availableList.getSelectedIndex() >= 0) {
        startersList.clearSelection();
      }
      if (source == startersList && startersList.getSelectedIndex() >= 0) {
        availableList.clearSelection();
      }
      crossVerify();
    }
  }

  /**
   * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
   */
  public void caretUpdate(CaretEvent event) {
    markToken.setEnabled(starter != null &&
                          !StrUtil.isEmpty(sectionText.getSelectedText()));
  }

  /**
   * Handle component actions.
   * 
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    // The panel listens to the wizard as well as to its own controls; an event from the wizard
    // only clears both selections.
    if (source == wizard) {
      cleanup();
    } else if (source == response) {
      setSectionFields();
    } else if (source == section) {
      setSectionText();
    } else if (source == markToken) {
      updateTokenMark();
    } else if (source == clearToken) {
      clearTokenMark();
    } else if (source == selectLikeKind) {
      selectExtraTransactions();
    } else if (source == findTokens) {
      findTokensInTransactions();
    } else if (source == toStarters) {
      moveItems(availableList.getSelectedIndices(), availableModel, startersModel);
    } else if (source == toAvailable) {
      moveItems(startersList.getSelectedIndices(), startersModel, availableModel);
    } else if (source == forceStateless) {
      ((Marker) availableList.getSelectedValue()).setForceStateless(forceStateless.isSelected());
    } else if (source == showStateless) {
      showStatelessTransactions();
    }
  }

  /**
   * Release and clear resources.
   */
  private void cleanup() {
    availableList.clearSelection();
    startersList.clearSelection();
  }

  /** Processing callback to try creating sessions from DPHs */
  private final class DPHSessionApplier implements ProcessingCallback {

    private LineJudge lineJudge;
    
    DPHSessionApplier(LineJudge lineJudge) {
      this.lineJudge = lineJudge;
    }
    
    /**
     * @see com.obvelor.util.swing.panels.ProcessingCallback#doCallback(Object)
     */
    public void doCallback(Object argument) {
      lineJudge.tryCreatingSessionsFromDPHs();
    }
  }
}
