/*
 * Builds the kiosk's main window. A card-layout deck shows one of four panels at a time: ATM, back
 * office, application or log. A bottom toolbar holds buttons that switch cards or run actions. The
 * frame listens to every toolbar button itself, and actionPerformed picks the action by comparing
 * the event source with each stored button. The refresh action tells the ATM and back-office
 * panels that the user list changed.
 */
package com.obvelor.lisa.kiosk;

import com.obvelor.lisa.kiosk.components.ATM;
import com.obvelor.lisa.kiosk.components.ATMButton;
import com.obvelor.lisa.kiosk.components.Application;
import com.obvelor.lisa.kiosk.components.ApplicationButton;
import com.obvelor.lisa.kiosk.components.BackOffice;
import com.obvelor.lisa.kiosk.components.BackOfficeButton;
import com.obvelor.lisa.kiosk.components.ConfigButton;
import com.obvelor.lisa.kiosk.components.ConfigurationDialog;
import com.obvelor.lisa.kiosk.components.LogButton;
import com.obvelor.lisa.kiosk.components.PowerButton;
import com.obvelor.lisa.kiosk.components.RefreshButton;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/***
 * The application kiosk frame.
 */
public final class KioskFrame extends JFrame implements ActionListener {
    private JPanel deck;

    private CardLayout deckManager;

    private ATM atm;

    private BackOffice backOffice;

    private Application application;

    private ATMButton atmButton;

    private BackOfficeButton backOfficeButton;

    private ApplicationButton appButton;

    private ConfigButton configButton;

    private RefreshButton refreshButton;

    private LogButton logButton;

    private PowerButton powerButton;

    KioskFrame() {
        super(GUIStrings.getString("KioskFrame.USER_TITLE"));
        // deckManager is assigned inside the argument so the same CardLayout both lays out the
        // deck and receives the later show calls; a separate instance would not switch the deck's
        // cards.
        this.deck = new JPanel(this.deckManager = new CardLayout());
        this.atm = new ATM();
        this.backOffice = new BackOffice();
        this.application = new Application();
        this.atmButton = new ATMButton();
        this.backOfficeButton = new BackOfficeButton();
        this.appButton = new ApplicationButton();
        this.configButton = new ConfigButton();
        this.refreshButton = new RefreshButton();
        this.logButton = new LogButton();
        this.powerButton = new PowerButton();

        // Placing the ATM panel in NORTH of a holder keeps it at its preferred height instead of
        // stretching it over the whole card.
        JPanel atmHolder = new JPanel(new BorderLayout());
        JToolBar bottom = new JToolBar();
        atmHolder.add(this.atm, BorderLayout.NORTH);
        bottom.setFloatable(false);
        bottom.add(this.atmButton);
        bottom.add(this.backOfficeButton);
        bottom.add(this.appButton);
        // The glue pushes the configuration, refresh, log and power buttons to the right end,
        // leaving the three view buttons on the left.
        bottom.add(Box.createHorizontalGlue());
        bottom.addSeparator();
        bottom.add(this.configButton);
        bottom.add(this.refreshButton);
        bottom.add(this.logButton);
        bottom.addSeparator();
        bottom.add(this.powerButton);

        // These card names must match the strings passed to show in actionPerformed, or the button
        // leaves the view unchanged; ATM, added first, is the card shown at start.
        this.deck.add("ATM", atmHolder);
        this.deck.add("BackOffice", this.backOffice);
        this.deck.add("Application", this.application);
        this.deck.add("Log", Log.getComponent());
        add(this.deck, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Closing the window disposes the frame, the same as the power button, rather than calling
        // System.exit.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.atmButton.addActionListener(this);
        this.appButton.addActionListener(this);
        this.backOfficeButton.addActionListener(this);
        this.configButton.addActionListener(this);
        this.refreshButton.addActionListener(this);
        this.logButton.addActionListener(this);
        this.powerButton.addActionListener(this);
    }

    public ATM getATM() {
        return this.atm;
    }

    /**
     * Only the ATM and back-office panels are notified; the application panel is not.
     */
    public void userListChanged() {
        this.atm.userListChanged();
        this.backOffice.userListChanged();
    }

    /**
     * Sources are compared by identity, so an event from any component other than the seven
     * buttons does nothing.
     */
    public void actionPerformed(ActionEvent aEvent) {
        Object source = aEvent.getSource();

        if (source == this.atmButton) {
            this.deckManager.show(this.deck, "ATM");
        } else if (source == this.backOfficeButton) {
            this.deckManager.show(this.deck, "BackOffice");
        } else if (source == this.appButton) {
            this.deckManager.show(this.deck, "Application");
        } else if (source == this.configButton) {
            // This frame is passed as the argument, so the dialog is tied to the kiosk window.
            ConfigurationDialog.updateConfiguration(this);
        } else if (source == this.refreshButton) {
            userListChanged();
        } else if (source == this.logButton) {
            this.deckManager.show(this.deck, "Log");
        } else if (source == this.powerButton) {
            dispose();
        }
    }
}
