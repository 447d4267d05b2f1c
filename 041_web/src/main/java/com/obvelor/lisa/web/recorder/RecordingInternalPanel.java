package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.web.BrowserUtilFactory;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.BrowserWrapper;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.ie.IEBrowser;
import com.obvelor.lisa.web.ie.IEUtils;
import com.obvelor.lisa.web.recorder3.Proxy;
import com.obvelor.lisa.web.replay.ReplayEngine;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class RecordingInternalPanel extends RecordingPanel
{
  
  /**
   * Static, so every panel uses the same BrowserUtils from the factory.
   */
  private static BrowserUtils browserUtils = BrowserUtilFactory.getInstance();
  
  private WebRecorder wr;
  private ReplayEngine  replayer;
  private JTabbedPane tabs;
  private BrowserWrapper webBrowser;
  private ProxyTransEditorRawnDOM editor;
  private Proxy proxy;
  
  

  // ===========================================================================================================
  // CONSTRUCTOR SECTION
  // ===========================================================================================================
  public RecordingInternalPanel( WebRecorder wr )
  {
    this( wr, null );
  }
  
  public RecordingInternalPanel( WebRecorder wr, ReplayEngine replayer )
  {
    this.wr = wr;
    this.replayer = replayer;
    setup();
  }
  
  private void setup()
  {
    // Changes the shared ToolTipManager, so heavyweight tooltip popups apply across the whole
    // Swing application, not just this panel.
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled( false ); 
    editor = new ProxyTransEditorRawnDOM( wr.getNodes() );

    webBrowser = browserUtils.getRecorderBrowserWrapper( true );
    
    tabs = new JTabbedPane( JTabbedPane.TOP );    
    
    tabs.add( ModuleHTTPWeb.resources.get( "autogen.web.recorder.RecordingInternalPanel.str.0" ), webBrowser.getBrowserPanel() );
    tabs.add( ModuleHTTPWeb.resources.get( "autogen.web.recorder.RecordingInternalPanel.str.1" ), editor );
    
    tabs.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent event)
      {
        // The check is deferred with invokeLater, and only a selected editor tab triggers a
        // refresh.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            if ( tabs.getSelectedComponent() instanceof ProxyTransEditorRawnDOM )
            {
              editor.refresh();
            }
          }          
        });
      }  
    });
    
    webBrowser.setRootTabs( tabs );
    webBrowser.setWebRecorder( wr );
    
    setLayout( new BorderLayout() );
    add( tabs, BorderLayout.CENTER );
  }

  
  
  // ===========================================================================================================
  // RECORDING SECTION
  // ===========================================================================================================

  public void go() throws IOException
  {
    if ( webBrowser instanceof IEBrowser )
    {
      IEUtils utils = new IEUtils();
      utils.clearCache( webBrowser );
    }
    WebRecorder.PrepPanel pp = wr.getPrepPanel();
    String turl = pp.getURL();
    
    // Lower-case an upper-case HTTP/HTTPS scheme prefix
    if ( turl.startsWith( "HTTPS" ) && ( turl.length() > 5 ) )
    {      turl = "https" + turl.substring( 5 );    }
    else if ( turl.startsWith( "HTTP" ) && ( turl.length() > 4 ) )
    {      turl = "http" + turl.substring( 4 );     }
    
    final String url = turl;
    
    // If the proxy fails to open, the IOException leaves go before the browser's proxy settings or
    // location are touched.
    proxy = RecordingExternalPanel.setupRecorderProxy( pp, wr );
    browserUtils.setProxyInfo( "127.0.0.1", RecordingExternalPanel.port, "127.0.0.1", RecordingExternalPanel.port, null, null, webBrowser );
    // Navigation is queued on the event thread after the browser's proxy settings are in place.
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        if ( replayer == null )
        {
          webBrowser.setLocation( url );
        }
        else
        {
          webBrowser.migrateFromTestExec( replayer.getTestExec() );
        }
      }
    } );
    setPreferredSize( new Dimension( 800, 600 ) );
  }
  
  /** Nothing to do here; the editor is refreshed when its tab is selected. */
  public void gotNewTrans()
  { }

  public void stop()
  {
    proxy.stopProxy();
    browserUtils.resetProxyInfo( webBrowser );
    // webBrowser is cleared after it is destroyed. setAllowNetworkTransactions is static, so it
    // applies to all BrowserUtils users.
    webBrowser.destroy();
    webBrowser = null;
    BrowserUtils.setAllowNetworkTransactions( false );
  }

  public void stopCounting()
  {
    editor.setDisplayMode( ProxyTransEditorRawnDOM.EDIT_MODE );
    editor.refresh();
    // Index 0 is the browser tab added first in setup, which leaves only the editor tab; this must
    // run once, or the editor tab goes as well.
    tabs.remove( 0 );
  }

}
