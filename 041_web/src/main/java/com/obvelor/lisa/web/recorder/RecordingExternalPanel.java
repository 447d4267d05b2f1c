package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.ie.IEUtils;
import com.obvelor.lisa.web.recorder3.Proxy;
import com.obvelor.util.win32.IEBrowserInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.SwingUtilities;

class RecordingExternalPanel extends RecordingPanel
{
  /**
   * Read once, when the class loads, from the lisa.editor.http.recorderPort system property, with
   * 8010 passed to convertStateInt; both recording panels use it.
   */
  static int port = TestExec.convertStateInt( System.getProperty( "lisa.editor.http.recorderPort" ), 8010 );
  private WebRecorder wr;
  /**
   * The proxy settings that were in place before handleAutoIE changed them. Non-null means they
   * still need restoring, and it also stops a second save from overwriting them.
   */
  private IEBrowserInfo savedIESettings;
  private Proxy proxy;
  private ProxyTransEditorRawnDOM editor;
  
  
  
  
  public RecordingExternalPanel( WebRecorder wr )
  {
    this.wr = wr;
    setup();
  }

  
  
  // ===========================================================================================================
  // CONSTRUCTOR SECTION
  // ===========================================================================================================
  private void setup()
  {
    setLayout( new BorderLayout() );
    editor = new ProxyTransEditorRawnDOM( wr.getNodes() );
    add( editor, BorderLayout.CENTER );
  }
  
  
  
  
  
  // ===========================================================================================================
  // RECORDER SECTION
  // ===========================================================================================================
  public void go() throws IOException
  {
    // hit go!
    WebRecorder.PrepPanel pp = wr.getPrepPanel();
    // Proxy settings change before the Proxy starts. If startup fails they are restored before the
    // exception is rethrown, so a failed go leaves them as they were.
    handleAutoIE( pp.isAutoIESetup() );
    IEUtils utils = new IEUtils();
    
    utils.clearCache( null );
    
    try
    {
      proxy = setupRecorderProxy( pp, wr );
    }
    catch ( IOException e )
    {
      resetAutoIE();
      throw e;
    }
    
    if ( pp.isHitGo() )
    {
      ClientUtils.launchBrowser( this, pp.getURL() );
    }
    else if ( !pp.isAutoIESetup() ) 
    {      
      LisaGuiPanel.doFirstTimeHelpMsgDlg( this, 
          "editor.webrecorder.noGoMsg",  
          WebRecorder.title, 
          ModuleLegacy.resources.get("editor.webrecorder.noGoMsg", "127.0.0.1", String.valueOf(port)));
    }
    
    setPreferredSize( new Dimension( 800, 600 ) );
  }
  
  
  /**
   * Sends traffic through the upstream proxy from the proxy panel when it is on; otherwise it
   * passes null hosts and -1 ports. Port text goes through Integer.parseInt, which throws
   * NumberFormatException on non-numeric input. A Proxy that did not open becomes an IOException
   * naming the address and port.
   */
  static Proxy setupRecorderProxy( WebRecorder.PrepPanel pp, WebRecorder wr ) throws IOException
  {
    // starting the recorder proxy
    Proxy proxy = new Proxy( port, wr );
    WebProxyCompEditor.WebProxyPanel psp = wr.getProxyPanel();
    if ( psp.isProxyOn() )
    {      
      proxy.setWeProxyThrough( psp.getHttpHost(),
          Integer.parseInt( psp.getHttpPort() ),
          psp.getHttpNonHosts(),
          psp.getHttpsHost(),
          Integer.parseInt( psp.getHttpsPort() ),
          psp.getHttpsNonHosts(),
          psp.isSimpleExcluded() );
    }
    else
    {
      proxy.setWeProxyThrough( null, -1, null, null, -1, null, false );
    }
    // The HTML-only filter is set on the Proxy class through a static call, not on this instance.
    Proxy.setHtmlOnlyFilter( pp.isHtmlOnly() );

    proxy.startProxy();
    if ( !proxy.isProxyOpened() ) 
    {      
      throw new IOException(ModuleLegacy.resources.get("editor.webrecorder.proxyFailed",
          new String[] {"127.0.0.1", String.valueOf(port)})); 
    }
    return proxy;
  }
  
  // ===========================================================================================================
  // TRANSACTION STUFF
  // ===========================================================================================================
  
  public void gotNewTrans()
  {
    // Queued on the Swing event thread so the list reloads there, whatever thread calls this.
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        editor.refresh();
      }
    } );
  }
  
  public void stop()
  {
    // proxy is set only in go, so go must have succeeded first. resetAutoIE does nothing when no
    // settings were saved.
    proxy.stopProxy();
    resetAutoIE();
  }
  
  // ===========================================================================================================
  // ABOUT IE AND MISC STUFF
  // ===========================================================================================================

  private void handleAutoIE( boolean wantIt )
  {
    // Returns when auto setup is off or settings are already saved, so repeated go calls keep the
    // first saved settings for restore.
    if ( !wantIt || savedIESettings != null )
    { return; }
    try
    {
      // Check whether the IE browser info service is available.
      if ( !IEBrowserInfo.isIEBrowserInfoServiceAvailable() )
      {
        return;
      }
      
      savedIESettings = IEBrowserInfo.getProxyInfo();
      IEBrowserInfo doLisa = new IEBrowserInfo( "127.0.0.1:" + port + "", true );
      IEBrowserInfo.setProxyInfo( doLisa );
      
      WebRecorder.log.debug("LISA's IE proxy settings have be set.");
    }
    
    catch ( Throwable tw )
    {   
      // Any Throwable is logged here and go carries on.
      WebRecorder.log.error( "{} {}", new Object[]{ModuleLegacy.resources.get("editor.webrecorder.badautoIE"), tw.getMessage(), tw } );
    }
  }
  
  
  private void resetAutoIE()
  {
    if ( savedIESettings != null )
    {
      IEBrowserInfo.setProxyInfo( savedIESettings );
      savedIESettings = null;
      WebRecorder.log.debug("Previous IE proxy settings have been restored.");
    }
  }

  public void stopCounting()
  {
    // Swaps the counter for the list editor and reloads the recorded entries.
    editor.setDisplayMode( ProxyTransEditorRawnDOM.EDIT_MODE );
    editor.refresh();

  }
  
}
