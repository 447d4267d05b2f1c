/*
 * Plays back a recorded user-interface session in an internal window. load fetches the session's
 * UI frames and the transactions of the same agent and session, encodes the UI frames into a media
 * URL, and setup builds a JMF player on that URL with a table of frames and transactions below the
 * video. The code treats video frame number i as element i of m_uiFrames, so seeking, the mapper
 * thread and video clicks all go between table rows and player frames through that list. The
 * player's StartEvent and StopEvent set m_playing, which makes the mapper thread follow playback
 * and makes table selection and video clicks do nothing. setup blocks on m_waitSync until
 * controllerUpdate reports each state change.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.client.UIClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.BrowserUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Duration;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.media.control.FramePositioningControl;
import javax.media.protocol.DataSource;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Registered with the player in setup, so controllerUpdate receives that player's events.
 */
public class UIFramesConsole extends JInternalFrame implements ControllerListener, ActionListener {

  private static final Icon EVT_ICON = AgentConsole.getIcon("event.png");
  private static final Icon CALL_DEFAULT = AgentConsole.getIcon("call_default.png");
  private static final Icon WEB_HTTP = AgentConsole.getIcon("call_web_http.png");
  private static final Icon CALL_GUI = AgentConsole.getIcon("duke.png");
  private static final Icon INSPECT_ICON = AgentConsole.getIcon("bsearch.gif");

  private static final Icon PLAY_ICON = AgentConsole.getIcon("uiplaystop.png");
  private static final Icon DPLAY_ICON = AgentConsole.getIcon("uidplay.png");
  private static final Icon STOP_ICON = AgentConsole.getIcon("uistop.gif");
  
  private UIClient m_uiClient;

  private Player m_player;
  private FramePositioningControl m_fpc;
  /**
   * m_waitSync guards m_stateTransitionOK: controllerUpdate sets the flag and notifies, and
   * waitForState waits on it. Starting true means a wait goes on until the target state is reached
   * or a ResourceUnavailableEvent clears the flag.
   */
  private final Object m_waitSync = new Object();
  private boolean m_stateTransitionOK = true;
  /**
   * Cleared when the window starts closing, which ends the mapper loop after its current pass.
   */
  private boolean m_runMapperThread = true;

  /**
   * Set by StartEvent and cleared by StopEvent in controllerUpdate. Read by the mapper thread, the
   * table selection listener and the video click handler.
   */
  private boolean m_playing = false;

  private AgentConsole m_mainConsole;
  /**
   * m_uiFrames is in video frame order, m_transactions holds the session's transactions, and
   * m_allFrames holds the table rows that interleaveFrames builds from both.
   */
  private List m_uiFrames;
  private List m_transactions;
  private List m_allFrames;
  
  private JTable m_uiFramesTable = new JTable();
  private JPanel m_videoPane = new JPanel( new BorderLayout() );
  private JPanel m_controlPane = new JPanel( new BorderLayout() );

  /**
   * Once a second while playing, finds the UI frame at the player's current media time and selects
   * its table row, so the table follows playback. It runs from construction on, but reads m_fpc
   * and m_player only when m_playing is true, which needs a started player.
   */
  private final Thread m_mapperThread = new Thread() {
    public void run() {
      while( m_runMapperThread ) {
        if( m_playing ) {
          UIFrame tframe;
          // get the current frame from fpc
          int index = m_fpc.mapTimeToFrame( m_player.getMediaTime() );

          // select the matching row in the frames table
          tframe = (UIFrame)m_uiFrames.get( index );
          // Rows are matched by identity, since column 0 returns the UIFrame object itself;
          // transaction rows never match. Because the selection listener returns early while
          // playing, this selection does not seek the player.
          for( int i = 0; i < m_uiFramesTable.getRowCount(); i++ ) {
            Object frameObj = m_uiFramesTable.getValueAt( i, 0 );
            if( tframe == frameObj ) {
              m_uiFramesTable.getSelectionModel().setSelectionInterval( i, i );
              m_uiFramesTable.scrollRectToVisible( m_uiFramesTable.getCellRect( i, 0, true ) );
              m_uiFramesTable.invalidate();
              m_uiFramesTable.repaint();
              break;
            }
          }
        }
        // Sleeps on every pass, playing or not, so the loop polls once per second.
        ThreadUtils.sleep( 1000 );
      }
    }
  };

  /**
   * The mapper thread starts here, but the player and the frame lists exist only after load has
   * run.
   */
  public UIFramesConsole( AgentConsole mainConsole ) {
    super( "Session Recording", true, true, true, false );
    setDefaultCloseOperation( JInternalFrame.DISPOSE_ON_CLOSE );
    m_mainConsole = mainConsole;
    m_uiClient = AgentClient.getInstance().getUIClient();
    
    // Clearing the flag is what ends the mapper thread; disposing the window does not stop it.
    addInternalFrameListener( new InternalFrameAdapter() {
      public void internalFrameClosing( InternalFrameEvent e ) {
        m_runMapperThread = false;
      }
    } );
    
    m_mapperThread.start();
  }

  /**
   * Returns false only when the transaction frame has no UI frames or they cannot be encoded to a
   * URL.
   */
  public boolean load( TransactionFrame frame ) {
    try {
      String agentName;
      String url;
      TransactionsClient tc;
      DataSource ds;
      UIFrame first;
      UIFrame last;
      SimpleDateFormat df;
      
      try {
        // On an SQLException the title falls back to the agent GUID's string form.
        agentName = AgentClient.getInstance().getPersistedAgentInfo( frame.getAgentGuid() ).getName();
      } catch( SQLException e ) {
        agentName = String.valueOf( frame.getAgentGuid() );
      }

      m_uiFrames = m_uiClient.getUIFrames( frame, true );

      if( m_uiFrames.size() == 0 ) {
        return false;
      }
      
      // JMF later opens this URL as the media source, so the video's frames come from this list in
      // this order.
      url = m_uiClient.encode( m_uiFrames );
      if( url == null ) {
        return false;
      }

      tc = AgentClient.getInstance().getTransactionClient();
      m_transactions = tc.getTransactions( 0, 
                                           0, 
                                           null, 
                                           null, 
                                           frame.getAgentGuid(), 
                                           0, 
                                           null, 
                                           null, 
                                           frame.getSessionId(), 
                                           null, 
                                           0, 
                                           null, 
                                           0, 
                                           null, 
                                           0, 
                                           false, 
                                           true );
      // Reversing flips the fetched order, which is the order that transaction rows appear in the
      // table.
      Collections.reverse( m_transactions );

      // Must run after both lists are filled and before setup, which hands m_allFrames to the
      // table model.
      m_allFrames = interleaveFrames();

      ds = Manager.createDataSource( new MediaLocator( url ) );
      
      setup( ds );
      
      // The title's interval runs from the first UI frame's client time to the last one's, shown
      // as day, abbreviated month and time of day.
      first = (UIFrame)m_uiFrames.get( 0 );
      last = (UIFrame)m_uiFrames.get( m_uiFrames.size() - 1 );
      df = new SimpleDateFormat( "dd-MMM HH:mm:ss" );
      
      setTitle( "Recording [Agent: " + agentName + "][Session:" + frame.getSessionId() + "][Interval " +
                df.format( new Date( first.getClientTime() ) ) + " - " +
                df.format( new Date( last.getClientTime() ) ) + "]" );
      
    } catch( Exception e ) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Moves the player from Unrealized to Realized and then to Prefetched, blocking on each step. It
   * returns false with a message if the player cannot be created, a wait ends on a
   * ResourceUnavailableEvent, or frame positioning is not supported. Only after prefetching does
   * it build the table, the video pane and the toolbar.
   */
  public boolean setup( DataSource ds ) {
    // Create a Player using this DataSource
    try {
      m_player = Manager.createPlayer( ds );
    } catch( Exception e ) {
      System.err.println( "Failed to create a player from the given DataSource:\n \n" + e.getMessage() );
      return false;
    }

    // The listener is added before realize so the completion event that waitForState waits for
    // cannot be missed.
    m_player.addControllerListener( this );

    // Realize the player.
    m_player.realize();
    if( !waitForState( Player.Realized ) ) {
      System.err.println( "Failed to realize the JMF player." );
      return false;
    }

    // Get the frame positioning control from the player.
    m_fpc = (FramePositioningControl)m_player.getControl( "javax.media.control.FramePositioningControl" );
    if( m_fpc == null ) {
      System.err.println( "The player does not support FramePositioningControl." );
      return false;
    }

    // Find out how many frames we have.
    int totalFrames;
    Time duration = m_player.getDuration(); // may be unknown
    if( duration != Duration.DURATION_UNKNOWN ) {
      // mapTimeToFrame gives the zero-based number of the last frame, so adding one gives a count:
      // last frame 99 means 100 frames.
      totalFrames = m_fpc.mapTimeToFrame( duration ) + 1;
    }

    m_player.prefetch();
    if( !waitForState( Player.Prefetched ) ) {
      System.err.println( "Failed to prefetch the player." );
      return false;
    }

    m_uiFramesTable.setModel( new UIFrameTableModel( m_allFrames ) );
    
    // Widths in pixels for Event, Time, Path, Value and Context. The narrow last column holds only
    // the inspect icon.
    m_uiFramesTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 400 );
    m_uiFramesTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 100 );
    m_uiFramesTable.getColumnModel().getColumn( 2 ).setPreferredWidth( 300 );
    m_uiFramesTable.getColumnModel().getColumn( 3 ).setPreferredWidth( 200 );
    m_uiFramesTable.getColumnModel().getColumn( 4 ).setPreferredWidth( 20 );
    
    m_uiFramesTable.setBackground( Color.WHITE );
    // getColumnClass takes each column's class from row 0, so the class that applies depends on
    // whether the first row is a UI frame or a transaction. Registering the same renderer for
    // every class either kind can return makes cells render alike in both cases.
    m_uiFramesTable.setDefaultRenderer( UIFrame.class, new UIFrameTableRenderer() );
    m_uiFramesTable.setDefaultRenderer( TransactionFrame.class, new UIFrameTableRenderer() );
    m_uiFramesTable.setDefaultRenderer( Date.class, new UIFrameTableRenderer() );
    m_uiFramesTable.setDefaultRenderer( AgentConsole.class, new UIFrameTableRenderer() );
    m_uiFramesTable.setDefaultRenderer( UIFramesConsole.class, new UIFrameTableRenderer() );
    
    // Selecting a UI frame row seeks the player to that frame's position in m_uiFrames.
    // Transaction rows, and any selection made while playing, are ignored.
    m_uiFramesTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

      public void valueChanged( ListSelectionEvent e ) {
        
        if( m_playing ) {
          return;
        }
        
        if( m_uiFramesTable.getSelectedRow() > -1 ) {
          Object frameObj = m_uiFramesTable.getValueAt( m_uiFramesTable.getSelectedRow(), 0 );
          if( frameObj instanceof UIFrame ) {
        
            int index = -1;
            // Identity search, since column 0 holds the list element itself.
            for( int i = 0; i < m_uiFrames.size(); i++ ) {
              if( frameObj == m_uiFrames.get( i ) ) {
                index = i;
                break;
              }
            }
            if( index > -1 ) {
              m_fpc.seek( index );
            }
          }
        }
      }
    } );
    
    m_uiFramesTable.addMouseMotionListener( new MouseMotionAdapter() {
      public void mouseMoved( MouseEvent e ) {
        Point loc = new Point( e.getX(), e.getY() );
        int col = m_uiFramesTable.columnAtPoint( loc );
        // Only the Context column (index 4) shows the hand cursor, matching the click handler
        // below.
        m_uiFramesTable.setCursor( col > 3 ? Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) :
                                             Cursor.getDefaultCursor() );
      }} );
    
    m_uiFramesTable.addMouseListener( new MouseAdapter() {
      public void mouseClicked( MouseEvent e ) {
        Point click = new Point( e.getX(), e.getY() );
        int column = m_uiFramesTable.columnAtPoint( click );
        int row = m_uiFramesTable.rowAtPoint( click );
        // Column 0, not the column 4 marker, decides the action: a transaction row opens a
        // transaction console at 800x800, and a UI frame row opens its captured hierarchy as HTML
        // in the browser.
        if( column == 4 ) {
          Object frameObj = m_uiFramesTable.getValueAt( row, 0 );
          
          if( frameObj instanceof TransactionFrame ) {
            TransactionFrame frame = (TransactionFrame)frameObj;
            TransactionConsole trc = TransactionConsole.newConsole( frame, m_mainConsole, new Dimension( 800, 800 ), new Point( 10, 10 ) );                
            
            trc.showFrameTransaction( frame );
          }
          if( frameObj instanceof UIFrame ) {
            UIFrame frame = (UIFrame)frameObj;
            try {
              // The temp file is deleted when the JVM exits, not when the browser closes.
              File resp = File.createTempFile( "lisa", ".html" );
              resp.deleteOnExit();
              BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( resp ) );
              // Links are fixed against the frame's URL and scripts are removed before writing.
              // getBytes uses the platform's default charset.
              String html = XMLUtils.fixResponseLinks( frame.getHierarchy(), frame.getUrl() );
              html = XMLUtils.removeScripts( html );
              bos.write( html.getBytes() );
              bos.flush();
              bos.close();
              BrowserUtils.launch( resp.getAbsolutePath() );
            } catch( IOException e1 ) {
              e1.printStackTrace();
            }
          }
        }
      }
    });
    
    // The last UI frame's size sets the video pane's preferred size. With scale 1.0, a 1280x720
    // frame asks for 1280x720 pixels.
    UIFrame last = ( UIFrame )m_uiFrames.get( m_uiFrames.size() - 1 );
    
    Component vc;
    
    if( ( vc = m_player.getVisualComponent() ) != null ) {
      double scale = 1.0;
      Dimension scaled = new Dimension( 
          (int)( scale*last.getWidth() ),
          (int)( scale*last.getHeight() ) );
      m_videoPane.setPreferredSize( scaled );
      m_videoPane.add( vc, BorderLayout.CENTER );
      
      vc.addMouseListener( new MouseAdapter() {
        public void mouseClicked( MouseEvent e ) {
          
          if( m_playing ) {
            return;
          }
   
          int index = m_fpc.mapTimeToFrame( m_player.getMediaTime() );
          UIFrame tframe = ( UIFrame )m_uiFrames.get( index );
          // The ratios convert between the displayed size and the recorded size. A 640-pixel-wide
          // component showing a 1280-wide frame gives wratio 0.5, so a click at x=100 becomes
          // sx=200, and a target at r.x=400 is drawn at x=200.
          double wratio = ( double )vc.getWidth() / tframe.getWidth();
          double hratio = ( double )vc.getHeight() / tframe.getHeight();
          
          int sx = ( int )( e.getX() / wratio );
          int sy = ( int )( e.getY() / hratio );
          
          Rectangle r = tframe.findTarget( new Point( sx, sy ) );
          if( r != null ) {
            int x = ( int )( wratio*r.x );
            int y = ( int )( hratio*r.y );
            int w = ( int )( wratio*r.width );
            int h = ( int )( hratio*r.height );
            // Two rectangles one pixel apart make a two-pixel red border. They are drawn straight
            // onto the component's Graphics rather than in its paint method.
            Graphics g = vc.getGraphics();
            g.setColor( Color.RED );
            g.drawRect( x, y, w, h );
            g.drawRect( x - 1, y - 1, w + 2, h + 2 );
            
            vc.invalidate();
            vc.repaint();
          }
        }
      } );
    }
    
    Component cc;
    if( ( cc = m_player.getControlPanelComponent() ) != null ) {
      m_videoPane.add( cc, BorderLayout.SOUTH );
    }
    
    JButton play = new JButton( PLAY_ICON );
    play.setToolTipText( "Play Next Event" );

    JButton dplay = new JButton( DPLAY_ICON );
    dplay.setToolTipText( "Play All" );
    
    JButton stop = new JButton( STOP_ICON );
    stop.setToolTipText( "Stop" );
    
    JToolBar tb = new JToolBar();
    tb.setFloatable( false );
    tb.add( new JLabel( "Debugger:  " ) );
    tb.add( play );
    tb.add( new JLabel( "  " ) );
    tb.add( dplay );
    tb.add( new JLabel( "  " ) );
    tb.add( stop );
    
    JScrollPane jsp = new JScrollPane( m_uiFramesTable );
    jsp.getViewport().setBackground( Color.WHITE );
    // Keeps the current preferred width and sets the table area's preferred height to 200 pixels.
    m_controlPane.setPreferredSize( new Dimension( ( int )m_controlPane.getPreferredSize().getWidth(), 200 ) );
    m_controlPane.add( jsp, BorderLayout.CENTER );
    m_controlPane.add( tb, BorderLayout.PAGE_END );
    
    // Video on top, table and toolbar below.
    JSplitPane mainSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT, 
        m_videoPane, m_controlPane );
    
    setContentPane( mainSplit );
    pack();
    return true;
  }

  /**
   * Starting the player and at once stopping it sends a StartEvent and then a StopEvent, so
   * m_playing ends up false.
   */
  public void reshow() {
    m_player.start();
    m_player.stop();
  }
  
  /**
   * Packs again once the frame has a parent, so the layout uses the preferred sizes set in setup.
   */
  public void addNotify() {
    super.addNotify();
    pack();
  }

  /**
   * Each transaction is followed by every UI frame whose anchor id equals its frame id, in
   * m_uiFrames order. UI frames anchored to no fetched transaction get no row, and with no
   * transactions the table is empty while the video still plays. Example: transactions T1, T2 and
   * UI frames U1→T2, U2→T1, U3→T2 give the rows T1, U2, T2, U1, U3.
   */
  private List interleaveFrames() {
    
    List allFrames = new ArrayList();
    
    for( int i = 0; i < m_transactions.size(); i++ ) {
      TransactionFrame frame = ( TransactionFrame )m_transactions.get( i );
      allFrames.add( frame );
      for( int j = 0; j < m_uiFrames.size(); j++ ) {
        UIFrame uiFrame = ( UIFrame )m_uiFrames.get( j );
        if( uiFrame.getAnchorFrameId().equals( frame.getFrameId() ) ) {
          allFrames.add( uiFrame );
        }
      }
    }
    
    return allFrames;
  }
  
  /**
   * Depends on the JMF state constants rising from Unrealized to Started, so "less than" means the
   * state is not reached yet. Returns false once a ResourceUnavailableEvent clears the flag. An
   * interrupt ends the wait and returns the flag's current value.
   */
  private boolean waitForState( int state ) {
    synchronized( m_waitSync ) {
      try {
        while( m_player.getState() < state && m_stateTransitionOK ) {
          m_waitSync.wait();
        }
      } catch( Exception e ) {
      }
    }
    return m_stateTransitionOK;
  }

  public void actionPerformed( ActionEvent ae ) {
    m_fpc.mapTimeToFrame( m_player.getMediaTime() );
  }

  /**
   * Completion events wake waitForState with the flag true, and ResourceUnavailableEvent wakes it
   * with the flag false.
   */
  public void controllerUpdate( ControllerEvent evt ) {

    if( evt instanceof ConfigureCompleteEvent || 
        evt instanceof RealizeCompleteEvent ||
        evt instanceof PrefetchCompleteEvent ) {
      synchronized( m_waitSync ) {
        m_stateTransitionOK = true;
        m_waitSync.notifyAll();
      }
    } else if( evt instanceof ResourceUnavailableEvent ) {
      synchronized( m_waitSync ) {
        m_stateTransitionOK = false;
        m_waitSync.notifyAll();
      }
    } else if( evt instanceof EndOfMediaEvent ) {
    } else if( evt instanceof SizeChangeEvent ) {
    }
    
    // EndOfMediaEvent is a StopEvent in JMF, so reaching the end of the recording also clears
    // m_playing.
    if( evt instanceof StartEvent ) {
      m_playing = true;
    }
    
    if( evt instanceof StopEvent ) {
      m_playing = false;
    }
  }
  
  /**
   * Row i is element i of m_allFrames. Column 4 returns this console for UI rows and the main
   * console for transaction rows, so the renderer can tell the two markers apart.
   */
  private class UIFrameTableModel extends AbstractTableModel {
    private String[] columnNames = {
        "Event", 
        "Time",
        "Path",
        "Value",
        "Context" 
    };
    private List m_allFrames = new ArrayList();
    
    public UIFrameTableModel( List allFrames ) {
      m_allFrames = allFrames;
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return m_allFrames.size();
    }

    public String getColumnName( int col ) {
      return columnNames[col];
    }

    public Object getValueAt( int row, int col ) {
      // Guards getColumnClass, which asks for row 0 even when there are no rows.
      if( m_allFrames.isEmpty() ) {
        return null;
      }
      
      Object frameObj = m_allFrames.get( row );
      
      if( frameObj instanceof UIFrame ) {
      
        UIFrame uiFrame = ( UIFrame )frameObj;
      
        switch( col ) {
        case 0 :
          return uiFrame;
        case 1 :
          return new Date( uiFrame.getClientTime() );
        case 2 :
          return uiFrame.getXPath();
        case 3 :
          return uiFrame.getValue();
        case 4 :
          return UIFramesConsole.this;
        }
      }
      
      if( frameObj instanceof TransactionFrame ) {
      
        TransactionFrame frame = ( TransactionFrame )frameObj;
      
        switch( col ) {
        case 0 :
          return frame;
        case 1 :
          return new Date( frame.getTime() );
        case 2 :
          return null;
        case 3 :
          return null;
        case 4 :
          return m_mainConsole;
        }
      }
  
      return null;
    }
    
    /**
     * Example: if the first row is a transaction, column 1 is Date and columns 2 and 3 are Object,
     * since those cells are null.
     */
    public Class getColumnClass( int c ) {
      Object o = getValueAt( 0, c );
      return ( o != null ) ? o.getClass() : Object.class;
    }
  }
  
  
  /**
   * The superclass call sets selection colours and the default text from toString. The checks
   * below then replace the text or the icon according to the value's type.
   */
  private class UIFrameTableRenderer extends DefaultTableCellRenderer {
    private final DateFormat s_df = new SimpleDateFormat( "HH:mm:ss SSS" );

    public Component getTableCellRendererComponent(JTable table, 
                                                   Object value, 
                                                   boolean isSelected, 
                                                   boolean hasFocus, 
                                                   int row, 
                                                   int column) {
      super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row,
          column );

      if( value instanceof UIFrame ) {
        UIFrame frame = ( UIFrame )value;
        setText( frame.getEvtType() );
        setIcon( EVT_ICON );
      }
      
      if( value instanceof TransactionFrame ) {
        TransactionFrame frame = ( TransactionFrame )value;
        // The icon follows the transaction's category: GUI, web HTTP, or any other.
        switch( frame.getCategory() ) {
        case TransactionFrame.CATEGORY_GUI :
          setIcon( CALL_GUI );
          break;

        case TransactionFrame.CATEGORY_WEB_HTTP :
          setIcon( WEB_HTTP );
          break;

        default :
          setIcon( CALL_DEFAULT );
        }
      }

      if( value instanceof Date ) {
        Date date = ( Date )value;
        // Shows time of day to the millisecond, such as 14:03:07 042.
        setText( s_df.format( date ) );
      }

      // Both markers show only the inspect icon, and the tooltip tells which view a click opens.
      if( value instanceof UIFramesConsole ) {
        setText( " " );
        setIcon( INSPECT_ICON );
        setToolTipText( "View GUI state" );
      }

      if( value instanceof AgentConsole ) {
        setText( " " );
        setIcon( INSPECT_ICON );
        setToolTipText( "View in Transaction Context" );
      }

      return this;
    }
  }
}
