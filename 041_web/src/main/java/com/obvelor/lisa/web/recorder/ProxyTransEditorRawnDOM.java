/*
 * Builds a panel that first shows a live recording counter and, once switched to edit mode, a list
 * of recorded ProxyTrans entries beside a tabbed editor. The ListEditor drives editing through the
 * ListEditorHandler callbacks: it asks for labels, new elements, validation, display and save.
 * This class sends each of those to BaseEditor, RawEditor and the response text panel. The
 * constructor registers the counter panel as a Proxy transaction listener. tryingToStop removes
 * that listener only once the editor contents validate, and then saves the current element.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.web.recorder3.Proxy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyTransEditorRawnDOM extends JPanel implements ListEditorHandler
{
  protected static Logger log = LoggerFactory.getLogger(ProxyTransEditorRawnDOM.class);
  
  /**
   * Held by reference, not copied, so refresh reloads this same list into the ListEditor and
   * entries added to it elsewhere appear after a refresh.
   */
  private List transList = null;
  
  private ListEditor le;
  
  private BaseEditor base;
  private RawEditor raw;
  private NetBeansEditorPanel responseTF;
  
  private JTabbedPane tabs;
  private JSplitPane split;
  private RecorderCounterPanel recCounter = null;
  
  // Modes for display
  public static final int COUNTER_MODE = 1;
  public static final int EDIT_MODE = 2;
  

  // ============================================================================
  // CONSTRUCT SECTION
  // ============================================================================
  
  public ProxyTransEditorRawnDOM( List transList )
  {
    this.transList = transList;
    setup();
    // setup must run first because it creates le; the list is loaded only after the tabs that edit
    // its entries exist.
    le.setList( transList );
  }

  /**
   * Builds the detail tab (BaseEditor above RawEditor) and the response tab, and hands the tabs to
   * the ListEditor as its editing area. The list and tabs go into a split pane that is not shown
   * yet; only the counter panel is added here, to match the initial COUNTER_MODE.
   */
  private void setup()
  {
    base = new BaseEditor();
    raw = new RawEditor();
    
    JPanel holder = makeRespPanel();
    JPanel mainEditor = new JPanel( new BorderLayout() );
    mainEditor.add( base, BorderLayout.NORTH );
    mainEditor.add( raw, BorderLayout.CENTER );
    
    tabs = new JTabbedPane();
    tabs.add( mainEditor, ModuleLegacy.resources.get("editor.webrecorder.detail.tab.text") );
    tabs.add( holder, ModuleLegacy.resources.get("editor.webrecorder.resp.tab.text") );
    
    le = new ListEditor( this, ModuleLegacy.resources.get("editor.webrecorder.translist"), tabs );
    le.setControlVisable( false );
    split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, le, tabs );
    // Gives the list a starting width of 130 pixels; the user can still drag the divider.
    split.setDividerLocation( 130 );
    
    // Setup RRE pair count panel
    recCounter = new RecorderCounterPanel();
    // Registered on the static Proxy listener list, so the counter hears about proxy transactions
    // until tryingToStop removes it.
    Proxy.addTransactionListener( recCounter );
    
    setLayout( new BorderLayout() );
    add( recCounter, BorderLayout.CENTER );
  }
 
  /**
   * Starts in COUNTER_MODE because setup adds only recCounter to this panel.
   */
  private int mode = COUNTER_MODE;
  
  /**
   * Example: from COUNTER_MODE, setDisplayMode(EDIT_MODE) removes recCounter and puts the split
   * pane in the center, and a second EDIT_MODE call returns early.
   */
  public void setDisplayMode( int mode )
  { 
    // The swap depends on the current mode, not the requested one; requesting the active mode
    // leaves the panels as they are.
    if ( this.mode == mode )
    { return; }
    if ( this.mode == COUNTER_MODE )
    {
      remove( recCounter );
      add( split, BorderLayout.CENTER ); 
    }
    else
    {
      remove( split );
      add( recCounter, BorderLayout.CENTER ); 
    }
    this.mode = mode;
  }
  
  
  /**
   * responseTF is kept as a field so displayInEditor can fill it and saveFromEditor can read the
   * edited body back.
   */
  private JPanel makeRespPanel()
  {
    responseTF = new NetBeansEditorPanel( EditorType.HTML );
    responseTF.setEditable( true );
    responseTF.setPreferredSize( new Dimension( 200, 300 ) );
    JPanel holder = new JPanel( new BorderLayout() );
    holder.add( responseTF, BorderLayout.CENTER );
    JPanel out = new JPanel( new BorderLayout( 0, 0 ) );
    out.add( ClientUtils.makeTitleLabel( ModuleLegacy.resources.get("editor.webrecorder.responseT") ), BorderLayout.NORTH );
    out.add( holder, BorderLayout.CENTER );
    return out;
  }
  
  
  @Override
  public void displayInEditor( Object o )
  {
    ProxyTrans pt = ( ProxyTrans )o;
    // A null element returns at once, so the editors keep whatever they showed last.
    if ( pt == null )
    { return; }
    base.display( pt );
    raw.display( pt );
    String rsp = StrUtil.safeString( pt.getResponse() );
    responseTF.setText( rsp );
    // Moves the caret to the start so the top of the response is in view.
    responseTF.setCaretPosition( 0 );
  }

  @Override
  public String makeLE( Object o )
  {
    ProxyTrans pt = ( ProxyTrans )o;
    return pt.getName();
  }

  @Override
  public Object newOne()
  {
    ProxyTrans pt = new ProxyTrans();
    ProxyTrans last = ( ProxyTrans )le.getCurrElement();
    // A new entry copies the URL of the selected entry as its referer, plus that entry's method.
    // With nothing selected it copies the last entry in transList instead, and with an empty list
    // it stays blank. Example: a last entry with url X and method 1 gives a new entry with referer
    // X and method 1.
    if ( last == null && transList.size() > 0 )
    {    last = ( ProxyTrans )transList.get( transList.size() - 1 );   }
    if ( last != null )
    {
      pt.referer = last.url;
      pt.method = last.method;
    }
    return pt;
  }

  @Override
  public String isEditorValid()
  {
    // With no element selected there is nothing in the editors to check, so the editor counts as
    // valid.
    if ( le.getCurrElement() == null )
    {   return null;   } 
    
    // BaseEditor is checked first, and RawEditor only when BaseEditor reports no problem, so at
    // most one message comes back.
    String msg = base.isEditorValid();
    if ( msg == null )
    {  msg = raw.isEditorValid();  }

    return msg;
  }

  @Override
  public void saveFromEditor( Object o )
  {
    ProxyTrans pt = ( ProxyTrans )o;
    base.save( pt );
    raw.save( pt );
    
    // The edited text becomes the body of a new HtmlResponseWrapper that replaces the stored
    // response, so nothing else from the old response object carries over.
    HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
    wrapper.setBody( responseTF.getText() );
    pt.setResponse( wrapper );
  }
  
  public void addNode( ProxyTrans trans )
  {
    le.addElement( trans );
  }
  
  /**
   * An invalid editor blocks the stop, shows the message and returns false. Otherwise the counter
   * listener is detached and the current element is saved before true is returned.
   */
  public boolean tryingToStop()
  {
    String msg = isEditorValid();
    
    if ( msg != null )
    { 
      LisaGuiPanel.errorMsg( this, WebRecorder.title, msg );
      return false; 
    }
    else
    {
      // We are stopping the recording, make sure to take ourself off of the listener list
      Proxy.removeTransactionListener( recCounter );
      le.save();
      return true;
    }
  }
  
  public void refresh()
  {
    // Reloads the same transList reference so new or changed entries show up in the list.
    le.setList( transList );
  }
  
}
