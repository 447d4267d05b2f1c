package com.obvelor.lisa.stats;

import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.snmp.SNMP4JWalker;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

/**
 * Lets the user pick an OID from the results of an SNMP walk.
 */
class SNMPWalkDlg extends JDialog {

    // just the title of this
    private static final String tit = Strings.get( "stats.snmpi.title" );

    // context help manager
    ContextHelpMgr helper = null;

    // from where you get all your OID data
    private List<String[]> results;

    // our table
    private JTable jt = null;

    // did you cancel or save?
    boolean saved = false;
    // which selection if any the user has made
    String savedOID;

    /**
     * CTOR.
     */
    public SNMPWalkDlg( Frame f, List<String[]> results ) {
        super( f, tit, true );

        // the metrics table we'll display after the select is done
        this.results = results;

        // We need the context help manager
        helper = LisaFrame.getLisaMainPanel() == null ? null: LisaFrame.getLisaMainPanel().getContextHelpMgr();
        if( helper != null )
            helper.setHelpTextIDUntilCleared( "gui.stats.snmp.walkdlg" );

        // go
        setup();
    }

    /**
     * Setup.
     */
    private void setup() {
        // get your datapoints in there
        String[][] allData = SNMP4JWalker.convertResultsToStringArray( results );

        // two columns
        jt = new ITKOJTable( allData, new String[]{
                    Strings.get( "stats.snmpi.oidcol" ),
                    Strings.get( "stats.snmpi.valuecol" ) } );
        // Ends any cell edit when focus leaves the table, so pressing Select does not leave an
        // edit half-done.
        jt.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );
        // scroll pane
        JScrollPane js = new JScrollPane( jt,
                                     ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );

        // buttons
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.CENTER ) );

        JButton ok = new JButton( Strings.get( "stats.snmpi.selectB" ) );
        buttons.add( ok );
        ok.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                if( save() ) {
                    // saved is set only when save succeeds, so a dialog closed with no row
                    // selected still counts as cancelled.
                    saved = true;
                    done();
                }
            }
        } );

        JButton cancel = new JButton( Strings.get( "common.cancel.b", "Cancel" ) );
        buttons.add( cancel );
        cancel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                done();
            }
        } );

        // pull it all together
        JPanel whole = new JPanel( new BorderLayout() );
        whole.add( js, BorderLayout.CENTER );
        whole.add( buttons, BorderLayout.SOUTH );

        ITKODialog.assignEnterEscButtons( whole, ok, cancel );

        // all done
        setContentPane( whole );
    }

    /**
     * Done, clears help info if it was there and close up
     */
    void done() {
        // Clears the help text set in the constructor on both Select and Cancel.
        if( helper != null )
            helper.clearSetHelpText();
        dispose();
    }

    /**
     * Check that a row is selected.
     * @return boolean
     */
    private boolean isEditorValid() {
        int row = jt.getSelectedRow();
        if( row < 0 ){
            LisaGuiPanel.errorMsg( this, tit, Strings.get( "stats.snmpi.norowMsg" ) );
            return( false );
        }
        return( true );
    }

    /**
     * Remember the OID of the selected row.
     */
    public boolean save() {
        // without a selected row there is nothing to save
        if( !isEditorValid() )
            return( false );

        // Indexes results by the view row directly, which assumes the table is neither sorted nor
        // filtered; column 0 of each row holds the OID.
        String[] row = results.get( jt.getSelectedRow() );
        savedOID = row[0];

        return( true );
    }
}
