/*
 * Plays back a recorded UI session as JMF video next to a table that interleaves the session's
 * transactions with the UI frames anchored to them. load fetches the UI frames, encodes them into
 * a media URL, fetches and reverses the session's transactions, interleaves them, and then calls
 * setup. setup realizes and prefetches a Player, blocking on m_waitSync until controllerUpdate
 * reports each state, and then builds the table, video pane and toolbar. A background mapper
 * thread follows playback by selecting the current frame's row, and while playback is stopped,
 * selecting a row seeks the video instead. m_playing, driven by Start and Stop events, decides
 * which of the two directions is active.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.client.UIClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionView;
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

public class UIFramesConsole extends JInternalFrame implements ControllerListener, ActionListener {
   /**
    * Icons shared by all instances: EVT_ICON marks UI event rows, the CALL_ and WEB_ icons mark
    * transaction rows by category, and INSPECT_ICON marks the clickable Context column.
    */
   private static final Icon EVT_ICON = AgentConsole.getIcon("event.png");
   private static final Icon CALL_DEFAULT = AgentConsole.getIcon("call_default.png");
   private static final Icon WEB_HTTP = AgentConsole.getIcon("call_web_http.png");
   private static final Icon CALL_GUI = AgentConsole.getIcon("duke.png");
   private static final Icon INSPECT_ICON = AgentConsole.getIcon("bsearch.gif");

   /**
    * Icons for the toolbar buttons built in setup.
    */
   private static final Icon PLAY_ICON = AgentConsole.getIcon("uiplaystop.png");
   private static final Icon DPLAY_ICON = AgentConsole.getIcon("uidplay.png");
   private static final Icon STOP_ICON = AgentConsole.getIcon("uistop.gif");

   /** UI client */
   private UIClient m_uiClient;

   /** player object */
   private Player m_player;

   /** fpc object */
   private FramePositioningControl m_fpc;

   /** wait sync object */
   private final Object m_waitSync = new Object();

   /** state transition okay flag */
   private boolean m_stateTransitionOK = true;
   /**
    * Loop condition of the mapper thread; it is cleared when the internal frame is closing, which
    * ends the thread after its current sleep.
    */
   private boolean m_runMapperThread = true;
   /**
    * Set by StartEvent and cleared by StopEvent in controllerUpdate. While true, the mapper thread
    * follows playback; while false, the row-selection and video-click handlers act.
    */
   private boolean m_playing = false;
   private AgentConsole m_mainConsole;
   /**
    * UI frames in the order getUIFrames returns them. The code treats a frame's position here as
    * its frame number in the encoded video, both for seek and for mapTimeToFrame.
    */
   private List /* UIFrame */m_uiFrames;
   private List /* TransactionFrames */m_transactions;
   /**
    * Rows of the table: each transaction followed by its anchored UI frames, as built by
    * interleaveFrames.
    */
   private List /* UIFrame or TransactionFrames */m_allFrames;
   private JTable m_uiFramesTable = new JTable();
   private JPanel m_videoPane = new JPanel(new BorderLayout());
   private JPanel m_controlPane = new JPanel(new BorderLayout());

   /**
    * Once per second while playing, maps the player's media time to a frame index, takes that
    * UIFrame, and selects and scrolls to the table row holding it. A search is needed because
    * interleaved transaction rows shift table rows away from m_uiFrames positions. The selection
    * listener ignores these changes because m_playing is true, so they cause no seek back.
    */
   private final Thread m_mapperThread = new Thread() {
      public void run() {

         while (m_runMapperThread) {
            if (m_playing) {
               int index = m_fpc.mapTimeToFrame(m_player.getMediaTime());
               UIFrame tframe = (UIFrame) m_uiFrames.get(index);
               for (int i = 0; i < m_uiFramesTable.getRowCount(); i++) {
                  Object frameObj = m_uiFramesTable.getValueAt(i, 0);
                  // Identity comparison works because column 0 returns the frame object itself.
                  if (tframe == frameObj) {
                     m_uiFramesTable.getSelectionModel().setSelectionInterval(i, i);
                     m_uiFramesTable.scrollRectToVisible(m_uiFramesTable.getCellRect(i, 0, true));
                     m_uiFramesTable.invalidate();
                     m_uiFramesTable.repaint();
                     break;
                  }
               }
            }
            // The sleep sits outside the if, so the thread also idles when not playing, and the
            // selection can lag playback by up to about a second.
            ThreadUtils.sleep(1000);
         }
      }
   };

   public UIFramesConsole(AgentConsole mainConsole) {
      super("Session Recording", true, true, true, false);
      setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);

      m_mainConsole = mainConsole;
      m_uiClient = AgentClient.getInstance().getUIClient();

      addInternalFrameListener(new InternalFrameAdapter() {
         public void internalFrameClosing(InternalFrameEvent e) {
            // Without this the mapper thread would keep looping after the window is disposed.
            m_runMapperThread = false;
         }
      });

      // Started before load, but it touches m_fpc and m_player only while m_playing is true, which
      // needs a StartEvent from a player built by setup.
      m_mapperThread.start();
   }

   /**
    * Returns false when the transaction has no UI frames or encoding yields no URL. If a later
    * step throws, the exception goes to the main console's onConsoleException and the method
    * returns true.
    */
   public boolean load(TransactionFrame frame) {
      try {

         String agentName;
         try {
            // The agent name is used only in the title; if the lookup throws SQLException, the
            // agent GUID as text is used instead.
            agentName = AgentClient.getInstance().getPersistedAgentInfo(frame.getAgentGuid()).getName();
         } catch (SQLException e) {
            agentName = String.valueOf(frame.getAgentGuid());
         }

         // Get UI Frames
         m_uiFrames = m_uiClient.getUIFrames(frame, true);

         // UI Frame - Barf if there arent any
         if (m_uiFrames.size() == 0) {
            return false;
         }

         // Encode
         String url = m_uiClient.encode(m_uiFrames);

         // A null URL from encode means no media can be built, so no player or table is set up.
         if (url == null) {
            return false;
         }

         // Get All Transactions
         TransactionsClient tc = AgentClient.getInstance().getTransactionClient();
         // Only the agent GUID and session id are given as filters; every other argument is zero,
         // null or false, except the final true.
         m_transactions = tc.getTransactions(0, 0,
               null,
               null,
               frame.getAgentGuid(), // agent
               0,
               null,
               null,
               frame.getSessionId(), // session id.
               null,
               0,
               null,
               0,
               null,
               0,
               false, true);

         // Reverse the returned order.
         Collections.reverse(m_transactions);
         // Must run after the reversal and after m_uiFrames is loaded, because row order follows
         // m_transactions and each transaction pulls its UI frames from m_uiFrames.
         m_allFrames = interleaveFrames();

         // Create a dataSource for the frames
         DataSource ds = Manager.createDataSource(new MediaLocator(url));

         // Build the player from the data source
         setup(ds);

         // Safe to index because the size check above has returned on an empty list; the first and
         // last client times bound the interval in the title.
         UIFrame first = (UIFrame) m_uiFrames.get(0);
         UIFrame last = (UIFrame) m_uiFrames.get(m_uiFrames.size() - 1);

         // Day, short month name and time to the second, applied to both ends of the interval.
         SimpleDateFormat df = new SimpleDateFormat("dd-MMM HH:mm:ss");
         setTitle("Recording [Agent: " + agentName + "][Session:" + frame.getSessionId() + "][Interval "
               + df.format(new Date(first.getClientTime())) + " - " + df.format(new Date(last.getClientTime())) + "]");

      } catch (Exception e) {
         m_mainConsole.onConsoleException(e);
      }

      return true;
   }

   /**
    * Create a Player given a DataSource
    */
   public boolean setup(DataSource ds) {
      // ////////////////////////////////////////////////////
      //
      // Create a MediaPlayer
      // and allow control by FramePositioning
      //
      // ////////////////////////////////////////////////////

      // Create the player object
      try {
         // On failure, nothing is registered or built and load still proceeds to set the title.
         m_player = Manager.createPlayer(ds);
      } catch (Exception e) {
         System.err.println("Failed to create a player from the " + "given DataSource:\n \n" + e.getMessage());
         return false;
      }

      // Registered before realize so that RealizeCompleteEvent reaches controllerUpdate and wakes
      // waitForState.
      m_player.addControllerListener(this);

      // Realize the player
      m_player.realize();
      // realize returns immediately; waitForState blocks until the player is Realized or a
      // ResourceUnavailableEvent arrives.
      if (!waitForState(Player.Realized)) {
         System.err.println("Failed to realize the JMF player.");
         return false;
      }

      // FPC ?
      m_fpc = (FramePositioningControl) m_player.getControl("javax.media.control.FramePositioningControl");

      // Seeking from the table and mapping time to rows both need this control, so without it the
      // method returns before building any UI.
      if (m_fpc == null) {
         System.err.println("The player does not support " + "FramePositioningControl.");
         return false;
      }

      // Get frames
      int totalFrames = -1;

      Time duration = m_player.getDuration();

      if (duration != Duration.DURATION_UNKNOWN) {
         // The duration maps to the last frame's index, so the count is one more; if that index is
         // 9, there are 10 frames.
         totalFrames = m_fpc.mapTimeToFrame(duration) + 1;
      }

      // Prefetch is also asynchronous and waited for in the same way as realize.
      m_player.prefetch();
      if (!waitForState(Player.Prefetched)) {
         System.err.println("Failed to prefetch the player.");
         return false;
      }

      // /////////////////////////////////////////////////////////
      //
      // Ok, from this point look we have a working player.
      //
      // /////////////////////////////////////////////////////////

      m_uiFramesTable.setModel(new UIFrameTableModel(m_allFrames));
      // Preferred widths for the five model columns Event, Time, Path, Value and Context.
      m_uiFramesTable.getColumnModel().getColumn(0).setPreferredWidth(400);
      m_uiFramesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
      m_uiFramesTable.getColumnModel().getColumn(2).setPreferredWidth(300);
      m_uiFramesTable.getColumnModel().getColumn(3).setPreferredWidth(200);
      m_uiFramesTable.getColumnModel().getColumn(4).setPreferredWidth(20);
      // Colors
      m_uiFramesTable.setBackground(java.awt.Color.WHITE);
      // Renderers
      m_uiFramesTable.setDefaultRenderer(UIFrame.class, new UIFrameTableRenderer());
      // Renderers are keyed by class because getColumnClass uses row 0's value, and row 0 is
      // always a transaction. So column 0 reports TransactionFrame and column 4 reports the
      // console class. UI frames in column 0 still render correctly because every registered class
      // uses the same renderer type.
      m_uiFramesTable.setDefaultRenderer(TransactionFrame.class, new UIFrameTableRenderer());
      m_uiFramesTable.setDefaultRenderer(Date.class, new UIFrameTableRenderer());
      m_uiFramesTable.setDefaultRenderer(AgentConsole.class, new UIFrameTableRenderer());
      m_uiFramesTable.setDefaultRenderer(UIFramesConsole.class, new UIFrameTableRenderer());
      // Selection listener of table.
      m_uiFramesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
         // Only acts when stopped and a row is selected. It finds the selected UIFrame's position
         // in m_uiFrames by identity and seeks to that frame number; transaction rows cause no
         // seek.
         public void valueChanged(ListSelectionEvent e) {
            // selection changed.
            if (!m_playing && m_uiFramesTable.getSelectedRow() > -1) {
               Object frameObj = m_uiFramesTable.getValueAt(m_uiFramesTable.getSelectedRow(), 0);
               if (frameObj instanceof UIFrame) {
                  int index = -1;
                  for (int i = 0; i < m_uiFrames.size(); i++) {
                     if (frameObj == m_uiFrames.get(i)) {
                        index = i;
                        break;
                     }
                  }
                  if (index > -1) {
                     m_fpc.seek(index);
                  }
               }
            }
         }
      });

      // Column Listener
      m_uiFramesTable.addMouseMotionListener(new MouseMotionAdapter() {
         // Shows a hand cursor over any column index above 3, which is only Context, the column
         // that mouseClicked acts on.
         public void mouseMoved(MouseEvent e) {
            Point loc = new Point(e.getX(), e.getY());
            int col = m_uiFramesTable.columnAtPoint(loc);
            m_uiFramesTable.setCursor(col > 3 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor
               .getDefaultCursor());
         }
      });
      // gui / trans listener
      m_uiFramesTable.addMouseListener(new MouseAdapter() {
         // A click in the Context column opens either a transaction view for a transaction row or
         // the UI frame's captured hierarchy as an HTML page in a browser.
         public void mouseClicked(MouseEvent e) {
            Point click = new Point(e.getX(), e.getY());
            int column = m_uiFramesTable.columnAtPoint(click);
            int row = m_uiFramesTable.rowAtPoint(click);
            if (column == 4) {
               Object frameObj = m_uiFramesTable.getValueAt(row, 0);
               if (frameObj instanceof TransactionFrame) {
                  TransactionFrame frame = (TransactionFrame) frameObj;
                  TransactionView trc = TransactionConsole.newTransactionView(frame, m_mainConsole);
                  trc.showFrameTransaction(frame);
               }
               if (frameObj instanceof UIFrame) {
                  UIFrame frame = (UIFrame) frameObj;
                  try {
                     // A new temporary file per click, removed when the JVM exits.
                     File resp = File.createTempFile("lisa", ".html");
                     resp.deleteOnExit();
                     BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(resp));
                     // Links in the hierarchy are adjusted against the frame's URL and scripts are
                     // removed before the page is written; getBytes uses the platform default
                     // charset.
                     String html = XMLUtils.fixResponseLinks(frame.getHierarchy(), frame.getUrl());
                     html = XMLUtils.removeScripts(html);
                     bos.write(html.getBytes());
                     bos.flush();
                     bos.close();
                     BrowserUtils.launch(resp.getAbsolutePath());
                  } catch (IOException e1) {
                     m_mainConsole.onConsoleException(e1);
                  }
               }
            }
         }
      });
      // ////////
      //
      // Video ?
      //
      // ///////

      // Get last frame size.
      UIFrame last = (UIFrame) m_uiFrames.get(m_uiFrames.size() - 1);
      // The video pane's preferred size is the last UI frame's width and height at a scale of 1.0.
      final Component vc;
      if ((vc = m_player.getVisualComponent()) != null) {
         double scale = 1.0;
         Dimension scaled = new Dimension((int) (scale * last.getWidth()), (int) (scale * last.getHeight()));
         m_videoPane.setPreferredSize(scaled);
         m_videoPane.add(vc, BorderLayout.CENTER);

         // =========
         // == Add mouse listener
         // =========
         vc.addMouseListener(new MouseAdapter() {
            // When stopped, converts the click from component pixels to the current frame's
            // coordinates, asks the frame for the target rectangle there, and scales that
            // rectangle back to outline it. With a component 800 wide and a frame 1600 wide,
            // wratio is 0.5, so a click at x=100 maps to sx=200.
            public void mouseClicked(MouseEvent e) {
               if (!m_playing) {
                  int index = m_fpc.mapTimeToFrame(m_player.getMediaTime());
                  UIFrame tframe = (UIFrame) m_uiFrames.get(index);

                  double wratio = (double) vc.getWidth() / tframe.getWidth();
                  double hratio = (double) vc.getHeight() / tframe.getHeight();

                  int sx = (int) (e.getX() / wratio);
                  int sy = (int) (e.getY() / hratio);
                  Rectangle r = tframe.findTarget(new Point(sx, sy));
                  if (r != null) {
                     // Fix rectangle for ratio.
                     int x = (int) (wratio * r.x);
                     int y = (int) (hratio * r.y);
                     int w = (int) (wratio * r.width);
                     int h = (int) (hratio * r.height);
                     // Draws directly on the component's graphics; the two rectangles one pixel
                     // apart give a two-pixel red outline.
                     Graphics g = vc.getGraphics();
                     g.setColor(Color.RED);
                     g.drawRect(x, y, w, h);
                     g.drawRect(x - 1, y - 1, w + 2, h + 2);
                     vc.invalidate();
                     vc.repaint();
                  }
               }
            }
         });

      }

      // ////////////
      //
      // Controls ?
      //
      // ////////////
      Component cc;
      // The player's own control bar, when it provides one, sits below the video.
      if ((cc = m_player.getControlPanelComponent()) != null) {
         m_videoPane.add(cc, BorderLayout.SOUTH);
      }

      // //////////
      //
      // Buttons ?
      //
      // //////////
      JButton play = new JButton(PLAY_ICON);
      // These buttons have tooltips but no listeners are attached here.
      play.setToolTipText("Play Next Event");
      JButton dplay = new JButton(DPLAY_ICON);
      dplay.setToolTipText("Play All");
      JButton stop = new JButton(STOP_ICON);
      stop.setToolTipText("Stop");

      // ************************************************************
      // UI Frames
      // ************************************************************

      JToolBar tb = new JToolBar();
      tb.setFloatable(false);
      tb.add(new JLabel("Debugger:  "));
      tb.add(play);
      tb.add(new JLabel("  "));
      tb.add(dplay);
      tb.add(new JLabel("  "));
      tb.add(stop);

      // Scroll Pane for UI Frames/ Descriptors
      JScrollPane jsp = new JScrollPane(m_uiFramesTable);
      jsp.getViewport().setBackground(Color.WHITE);

      // Control Pane & Add
      m_controlPane.setPreferredSize(new Dimension((int) m_controlPane.getPreferredSize().getWidth(), 200));
      // The control pane keeps its preferred width and gets a fixed preferred height of 200 pixels
      // for the table and toolbar.
      m_controlPane.add(jsp, BorderLayout.CENTER);
      m_controlPane.add(tb, BorderLayout.PAGE_END);

      // Split
      JSplitPane mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_videoPane, m_controlPane);

      // UI Frame
      setContentPane(mainSplit);
      // Sizes the internal frame to the preferred sizes set above.
      pack();

      // Good to go
      return true;
   }

   /**
    * This shows a player. Call this after player is preloaded
    */
   public void reshow() {
      // ////////////////////////////////////////////////////
      //
      // Show the display components and start.
      //
      // ////////////////////////////////////////////////////

      // Start the player
      m_player.start();
      // Stop the player
      m_player.stop();
   }

   /**
    * Update the sizes of the components.
    */
   public void addNotify() {
      // Packs again once the frame is added to a displayable parent, so sizes reflect the real
      // peer.
      super.addNotify();
      pack();
   }

   /**
    * For each transaction in list order, adds the transaction and then every UI frame whose anchor
    * id equals its frame id, in m_uiFrames order. If transaction A anchors UI frames 2 and 5, the
    * rows are A, frame 2, frame 5, B and so on. A UI frame whose anchor matches no transaction
    * gets no row.
    */
   private List interleaveFrames() {
      List allFrames = new ArrayList();
      for (int i = 0; i < m_transactions.size(); i++) {
         TransactionFrame frame = (TransactionFrame) m_transactions.get(i);
         allFrames.add(frame);
         for (int j = 0; j < m_uiFrames.size(); j++) {
            UIFrame uiFrame = (UIFrame) m_uiFrames.get(j);
            if (uiFrame.getAnchorFrameId().equals(frame.getFrameId())) {
               allFrames.add(uiFrame);
            }
         }
      }
      return allFrames;
   }

   // ///////////////////////////////////////////////
   //
   // Blocking for the realized/prefetch state
   // transitions.
   //
   // ///////////////////////////////////////////////

   private boolean waitForState(int state) {
      // JMF states are ordered integers, so "below the target" means not yet reached. The loop
      // ends when controllerUpdate's notifyAll either brings the state up or clears
      // m_stateTransitionOK.
      synchronized (m_waitSync) {
         try {
            while (m_player.getState() < state && m_stateTransitionOK) {
               m_waitSync.wait();
            }
         } catch (Exception e) {
         }
      }
      // False only after a ResourceUnavailableEvent; the completion events set the flag back to
      // true.
      return m_stateTransitionOK;
   }

   public void actionPerformed(ActionEvent ae) {
      m_fpc.mapTimeToFrame(m_player.getMediaTime());
   }

   public void controllerUpdate(ControllerEvent evt) {

      // Any completion event wakes waiters, who then re-check the player's state in their loop.
      if (evt instanceof ConfigureCompleteEvent || evt instanceof RealizeCompleteEvent
         || evt instanceof PrefetchCompleteEvent) {
         synchronized (m_waitSync) {
            m_stateTransitionOK = true;
            m_waitSync.notifyAll();
         }
      } else if (evt instanceof ResourceUnavailableEvent) {
         synchronized (m_waitSync) {
            // Makes waitForState stop waiting and report failure.
            m_stateTransitionOK = false;
            m_waitSync.notifyAll();
         }
      } else if (evt instanceof EndOfMediaEvent) {
         // nothing
      } else if (evt instanceof SizeChangeEvent) {
         // nothing
      }

      // Checked apart from the chain above because Start and Stop events are separate types.
      // EndOfMediaEvent is a StopEvent, so reaching the end also clears m_playing.
      if (evt instanceof StartEvent) {
         m_playing = true;
      }

      if (evt instanceof StopEvent) {
         m_playing = false;
      }

   }

   // ///////////////////////////////////////////////////////////
   //
   // tables
   //
   // ///////////////////////////////////////////////////////////

   /**
    * UI Frame Table Model
    */
   private class UIFrameTableModel extends AbstractTableModel {
      /**
       * Column 4, Context, holds a marker object rather than data so the renderer can show the
       * inspect icon.
       */
      private String columnNames[] = { "Event", "Time", "Path", "Value", "Context" };
      /**
       * Shadows the console's field of the same name; the constructor replaces this empty list
       * with the list passed in.
       */
      private List m_allFrames = new ArrayList();

      public UIFrameTableModel(List allFrames) {
         m_allFrames = allFrames;
      }

      public int getColumnCount() {
         return columnNames.length;
      }

      public int getRowCount() {
         return m_allFrames.size();
      }

      public String getColumnName(int col) {
         return columnNames[col];
      }

      /**
       * Returns the row's object in column 0 so renderers and click handlers can reach the frame.
       * With no rows, every cell is null, which getColumnClass turns into Object.class.
       */
      public Object getValueAt(int row, int col) {

         if (m_allFrames.isEmpty()) {
            return null;
         }

         Object frameObj = m_allFrames.get(row);

         // UI Frame?!
         if (frameObj instanceof UIFrame) {
            UIFrame uiFrame = (UIFrame) frameObj;

            // Colmn valz
            switch (col) {
               case 0:
                  return uiFrame;
               case 1:
                  return new Date(uiFrame.getClientTime());
               case 2:
                  return uiFrame.getXPath();
               case 3:
                  return uiFrame.getValue();
               case 4:
                  // The console itself marks this cell for the renderer's "View GUI state" icon.
                  return UIFramesConsole.this;
            }
         }

         if (frameObj instanceof TransactionFrame) {
            TransactionFrame frame = (TransactionFrame) frameObj;
            // Transaction rows have no path or value, and their Context cell carries the main
            // console as its marker.
            switch (col) {
               case 0:
                  return frame;
               case 1:
                  return new Date(frame.getTime());
               case 2:
                  return null;
               case 3:
                  return null;
               case 4:
                  return m_mainConsole;
            }
         }
         return null;
      }

      /*
       * The column class is taken from the value in the first row,
       * so JTable picks the matching default renderer.
       */
      public Class getColumnClass(int c) {
         // Row 0 is always a transaction, so columns 2 and 3 yield null and fall back to
         // Object.class and JTable's default renderer.
         Object o = getValueAt(0, c);
         return (o != null ? o.getClass() : Object.class);
      }
   }

   /**
    * Renders frame cells with event icons, times and context links
    */
   private class UIFrameTableRenderer extends DefaultTableCellRenderer {
      /**
       * Hours, minutes, seconds and milliseconds; each renderer instance has its own formatter.
       */
      private final DateFormat s_df = new SimpleDateFormat("HH:mm:ss SSS");

      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {

         // The superclass sets colors, selection and the value's toString text before the
         // type-specific overrides below.
         super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

         if (value instanceof UIFrame) {
            UIFrame frame = (UIFrame) value;
            // A UI frame row shows its event type as text instead of toString.
            setText(frame.getEvtType());
            setIcon(EVT_ICON);
         }
         if (value instanceof TransactionFrame) {
            TransactionFrame frame = (TransactionFrame) value;
            // A transaction keeps its toString text and gets an icon chosen by its category, with
            // CALL_DEFAULT for any other category.
            switch (frame.getCategory()) {
               case TransactionFrame.CATEGORY_GUI:
                  setIcon(CALL_GUI);
                  break;
               case TransactionFrame.CATEGORY_WEB_HTTP:
                  setIcon(WEB_HTTP);
                  break;
               default:
                  setIcon(CALL_DEFAULT);
                  break;
            }
         }
         if (value instanceof Date) {
            setText(s_df.format((Date) value));
         }
         // The context marker from a UI frame row shows only the inspect icon.
         if (value instanceof UIFramesConsole) {
            setText(" ");
            setIcon(INSPECT_ICON);
            setToolTipText("View GUI state");
         }
         // The context marker from a transaction row uses the same icon but a different tooltip.
         if (value instanceof AgentConsole) {
            setText(" ");
            setIcon(INSPECT_ICON);
            setToolTipText("View in Transaction Context");
         }

         return this;
      }
   }
}
