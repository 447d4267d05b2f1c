package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is a panel containing a card layout that implements the
 * "back office" function of user authentication and user account
 * management.
 */
public final class BackOffice extends JPanel {

    private Heading heading;
    private JPanel deck;

    private LogonPanel logonPanel;
    private AdminPanel adminPanel;

    private CardLayout deckManager;
    
    /**
     * Create the panel and show the logon UI as the initial panel.
     */
    public BackOffice () {
        super (new BorderLayout (4, 4));

        // The heading text also records which card is showing; userListChanged checks it.
        heading = new Heading ();
        deck = new JPanel (deckManager = new CardLayout ());
        logonPanel = new LogonPanel (this);
        adminPanel = new AdminPanel (this);

        JPanel top = new JPanel (new BorderLayout (4, 4));
        JPanel line1 = new JPanel (new FlowLayout (FlowLayout.RIGHT, 0, 0));
        JLabel t1 = new JLabel (GUIStrings.getString ("BackOffice.USER_TITLE_LINE_1"));
        JLabel t2 = new JLabel (GUIStrings.getString ("BackOffice.USER_TITLE_LINE_2"));

        t1.setFont (Application.BOLD_TITLE_FONT);
        t2.setFont (Application.PLAIN_TITLE_FONT);
        t2.setForeground (new Color (41, 93, 191));

        line1.add (t1);
        line1.add (t2);

        top.add (line1, BorderLayout.NORTH);
        top.add (heading, BorderLayout.SOUTH);
        
        // Card names come from GUIStrings; the show methods must use the same keys.
        deck.add (GUIStrings.getString ("BackOffice.USER_LOGON_PANEL_NAME"), logonPanel);
        deck.add (GUIStrings.getString ("BackOffice.USER_ADMIN_PANEL_NAME"), adminPanel);

        add (top, BorderLayout.NORTH);
        add (deck, BorderLayout.CENTER);

        // Construction always ends on the logon card.
        showLogonPanel ();
    }

    /**
     * The heading is set and the card is shown before activated(); revalidate and repaint then lay
     * out the new heading text.
     */
    void showLogonPanel () {
        heading.setText (GUIStrings.getString ("BackOffice.USER_LOGON_PANEL_TITLE"));
        deckManager.show (deck, GUIStrings.getString ("BackOffice.USER_LOGON_PANEL_NAME"));
        logonPanel.activated ();
        revalidate ();
        repaint ();
    }

    void showAdminPanel () {
        heading.setText (GUIStrings.getString ("BackOffice.USER_ADMIN_PANEL_TITLE"));
        deckManager.show (deck, GUIStrings.getString ("BackOffice.USER_ADMIN_PANEL_NAME"));
        adminPanel.activated ();
        revalidate ();
        repaint ();
    }

    /**
     * Exposed so that other panels like {@link Application}, which could add
     * users in other workflows, can cause the admin panel to request the new
     * user list.
     */
    public void userListChanged () {
        // Forwards only while the admin card is showing, detected by heading text. This requires
        // the logon and admin titles to differ.
        if (GUIStrings.getString ("BackOffice.USER_ADMIN_PANEL_TITLE").equals (heading.getText ())) {
            adminPanel.userListChanged ();
        }
    }

}
