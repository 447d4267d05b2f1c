/*
 * Shows one VSE frame in an internal window as tabs of read-only XML editors with syntax
 * highlighting and a line gutter. Each entry of the frame's second argument list gets a tab that
 * puts the matching first-list argument on the left and that entry on the right, and a last tab
 * shows the result XML. A frame with no arguments and no result is first reloaded by its frame id.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.sql.SQLException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

public class VSEFrameViewer extends JInternalFrame {

  private static final Icon VSE_ICON = AgentConsole.getIcon( "vse.png" );
  private AgentConsole m_mainConsole;
  private AgentClient m_client;

  public VSEFrameViewer( AgentConsole mainConsole, String title ) {
    super( title, true, true, true, false );
    setFrameIcon( VSE_ICON );
    setDefaultCloseOperation( JInternalFrame.DISPOSE_ON_CLOSE );
    m_mainConsole = mainConsole;
    m_client = AgentClient.getInstance();
  }

  /**
   * Builds a new tabbed content pane on each call, replacing the previous one.
   */
  public void show( VSEFrame frame ) {

    // The reload replaces the frame only when the query returns exactly one match. A query error
    // is printed, and the frame passed in is shown as it is.
    if( ( frame.getArgumentsXML().length == 0 ) && ( frame.getResultXML() == null ) ) {
      try {
        List candidates = m_client.getVSEClient().getVSEFrames( null, 
                                                                null, 
                                                                null, 
                                                                new String[] {
                                                                frame.getFrameId() },
                                                                null, 
                                                                null, 
                                                                null, 
                                                                null, 
                                                                true, 
                                                                0 );
        if( candidates.size() == 1 ) {
          frame = ( VSEFrame )candidates.get( 0 );
        }
      } catch( SQLException e ) {
        e.printStackTrace();
      }
    }

    JTabbedPane tabs = new JTabbedPane();

    // The number of tabs follows getArgumentsXML2. If the first list is shorter, the missing left
    // panes are empty, and extra first-list entries get no tab. Example: lengths 1 and 3 give tabs
    // Arg 0 to Arg 2, with Arg 1 and Arg 2 empty on the left.
    for( int i = 0; i < frame.getArgumentsXML2().length; i++ ) {
      JComponent left = addArgPane( i < frame.getArgumentsXML().length ?
                                    frame.getArgumentsXML()[i] : "" );
      JComponent right = addArgPane( frame.getArgumentsXML2()[i] );
      JSplitPane splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, left, right );
      // Puts the divider 430 pixels from the left edge.
      splitter.setDividerLocation( 430 );
      tabs.add( "Arg " + i, splitter );
    }

    SourceCodeEditor ed = new SourceCodeEditor();
    SyntaxDocument doc = new SyntaxDocument();
    doc.setSyntax( SyntaxFactory.getSyntax( "xml" ) );
    ed.setDocument( doc );
    ed.setEditable( false );

    JScrollPane scrollPane = new JScrollPane( ed );
    SyntaxGutter gutter = new SyntaxGutter( ed );
    SyntaxGutterBase gutterBase = new SyntaxGutterBase( gutter );
    scrollPane.setRowHeaderView( gutter );
    scrollPane.setCorner( ScrollPaneConstants.LOWER_LEFT_CORNER, gutterBase );

    // The result XML may still be null, for example when the reload did not return exactly
    // one frame. The pane is then left empty.
    String xml = frame.getResultXML() == null ? "" : frame.getResultXML().replaceAll( "&", "&amp;" );
    ed.setText( XMLUtils.prettify( xml ) );
    tabs.add( "Ret", scrollPane );

    setContentPane( tabs );
  }

  /**
   * Returns a scroll pane holding a read-only XML editor with a line gutter for the given text.
   * xml must not be null, since replaceAll is called on it.
   */
  private JComponent addArgPane( String xml ) {

    SourceCodeEditor ed = new SourceCodeEditor();
    SyntaxDocument doc = new SyntaxDocument();
    doc.setSyntax( SyntaxFactory.getSyntax( "xml" ) );
    ed.setDocument( doc );
    ed.setEditable( false );

    JScrollPane scrollPane = new JScrollPane( ed );
    SyntaxGutter gutter = new SyntaxGutter( ed );
    SyntaxGutterBase gutterBase = new SyntaxGutterBase( gutter );
    scrollPane.setRowHeaderView( gutter );
    scrollPane.setCorner( ScrollPaneConstants.LOWER_LEFT_CORNER, gutterBase );

    // Every ampersand is escaped before pretty-printing, including ones that already begin an
    // entity. So "&amp;" becomes "&amp;amp;".
    xml = xml.replaceAll( "&", "&amp;" );
    ed.setText( XMLUtils.prettify( xml ) );

    return scrollPane;
  }
}
