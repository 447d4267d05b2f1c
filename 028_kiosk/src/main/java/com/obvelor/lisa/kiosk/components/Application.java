/*
 * Builds the kiosk panel for opening a new user, with three cards: a form page, a processing
 * notice and a letter page. Clicks on clear, submit and OK all arrive at actionPerformed. Submit
 * validates the form, stores the built User in the user field, switches to the processing card and
 * starts an AddUserCall with this panel as its handler. The call ends in handleResult or
 * webServiceCallFailed, and both render a dated letter through showLetter. showLetter reads the
 * stored user and then sets it to null, so a letter can only follow a submission; OK on the letter
 * returns to the form.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.KioskFrame;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.AccountType;
import com.obvelor.lisa.kiosk.ws.AddUserCall;
import com.obvelor.lisa.kiosk.ws.Address;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.Role;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is a panel containing a card layout that implements the
 * "create user" function in a series of stages:
 * <ol>
 * <li value="1">form entry
 * <li>submission (web service call)
 * <li>response (success or error)
 * </ol>
 * <p>
 * This panel has very granular knowledge of what the kiosk looks like.
 * All of the "legal" values and restrictions are not confined to a model
 * or other data structure but are instead elements of this class.
 */
public final class Application extends JPanel implements ActionListener, ResultHandler {

    public static final String copyrightNotice
        = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * Card names used both when the cards are added to the deck and with deckManager.show, so the
     * two uses must match exactly.
     */
    private static final String APPLICATION_PAGE = "ApplicationPage";
    private static final String PROCESSING_PAGE = "ProcessingPage";
    private static final String LETTER_PAGE = "LetterPage";
    
    /**
     * The title fonts are package visible and also style other panels' headings, so changing them
     * restyles those panels too.
     */
    static final Font PLAIN_TITLE_FONT = new Font ("SansSerif", Font.PLAIN, 16);
    static final Font BOLD_TITLE_FONT = PLAIN_TITLE_FONT.deriveFont (Font.BOLD);

    /**
     * These templates are looked up once, when the class loads. LETTER_TEMPLATE receives, in
     * order, the date, the address lines as HTML with leading br tags, the salutation, the body
     * and the deck width in pixels.
     */
    private static final String LETTER_TEMPLATE = GUIStrings.getString ("Application.USER_LETTER_TEMPLATE");
    private static final String WELCOME_BODY = GUIStrings.getString ("Application.USER_WELCOME_TEMPLATE");
    /**
     * Each single-account sentence takes one account id; ACCOUNTS_SENTENCE takes the checking id
     * and then the savings id.
     */
    private static final String ACCOUNT_SENTENCE_CHECKING = GUIStrings.getString ("Application.USER_ACCOUNT_SENTENCE.CHECKING");
    private static final String ACCOUNT_SENTENCE_SAVINGS = GUIStrings.getString ("Application.USER_ACCOUNT_SENTENCE.SAVINGS");
    private static final String ACCOUNTS_SENTENCE = GUIStrings.getString ("Application.USER_ACCOUNTS_SENTENCE");
    private static final String REJECTION_BODY = GUIStrings.getString ("Application.USER_REJECTION_BODY");

    /**
     * Salutation format used when the configured choice is missing, empty or not an integer.
     */
    private static final int DEFAULT_SALUTATION_FORMAT = 1;

    private JPanel deck;
    private CardLayout deckManager;
    
    private Form form;
    private JLabel letter;
    private JButton clear;
    private JButton submit;
    private JButton ok;

    /**
     * Set by submitForm just before the web call and read by showLetter for the address and names;
     * showLetter then sets it back to null.
     */
    private transient User user;
    
    /**
     * Create the panel with an empty form and no letter content.
     * The initial page displayed will be application acquisition.
     */
    public Application () {
        super (new BorderLayout (4, 4));

        // The CardLayout is kept in deckManager because switching cards needs both the layout and
        // the deck.
        deck = new JPanel (deckManager = new CardLayout ());
        form = new Form (GUIStrings.getString ("Application.USER_FORM"));
        letter = new JLabel ();
        clear = new JButton (GUIStrings.getString ("Application.USER_CLEAR_BUTTON"));
        submit = new JButton (GUIStrings.getString ("Application.USER_SUBMIT_BUTTON"));
        ok = new JButton (GUIStrings.getString ("Application.USER_OK_BUTTON"));

        JPanel top = new JPanel (new FlowLayout (FlowLayout.RIGHT, 0, 0));
        JLabel t1 = new JLabel (GUIStrings.getString ("Application.USER_TITLE_LINE_1"));
        JLabel t2 = new JLabel (GUIStrings.getString ("Application.USER_TITLE_LINE_2"));

        t1.setFont (BOLD_TITLE_FONT);
        t2.setFont (PLAIN_TITLE_FONT);
        t2.setForeground (new Color (41, 93, 191));

        top.add (t1);
        top.add (t2);
        top.setBorder (BorderFactory.createEmptyBorder (0, 0, 8, 0));
        top.setBackground (Color.white);

        // CardLayout shows the first card added, so the application page is the one visible when
        // the panel first appears.
        deck.add (APPLICATION_PAGE, createApplicationPage ());
        deck.add (PROCESSING_PAGE, createProcessingPage ());
        deck.add (LETTER_PAGE, createLetterPage ());

        add (top, BorderLayout.NORTH);
        add (deck, BorderLayout.CENTER);

        setBackground (Color.white);
        
        // The buttons are fields so that actionPerformed can tell them apart by identity.
        clear.addActionListener (this);
        submit.addActionListener (this);
        ok.addActionListener (this);

    }

    /**
     * The clear and submit buttons placed here are the same instances the constructor registers
     * with this listener.
     */
    private JPanel createApplicationPage () {
        JPanel result = new JPanel (new BorderLayout (4, 4));
        JPanel top = new JPanel (new BorderLayout ());
        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.CENTER, 0, 0));
        JLabel t1 = new JLabel (GUIStrings.getString ("Application.USER_APPLICATION_PAGE_TITLE_LINE_1"), JLabel.CENTER);
        JLabel t2 = new JLabel (GUIStrings.getString ("Application.USER_APPLICATION_PAGE_TITLE_LINE_2"), JLabel.CENTER);

        t1.setFont (BOLD_TITLE_FONT.deriveFont (22f));
        t2.setFont (PLAIN_TITLE_FONT.deriveFont (Font.ITALIC, 12f));

        top.add (t1, BorderLayout.CENTER);
        top.add (t2, BorderLayout.SOUTH);
        top.setBorder (BorderFactory.createEmptyBorder (0, 0, 8, 0));
        top.setBackground (Color.white);

        buttons.add (clear);
        buttons.add ((Box.createHorizontalStrut (24)));
        buttons.add (submit);
        buttons.setBackground (Color.white);

        result.add (top, BorderLayout.NORTH);
        result.add (form, BorderLayout.CENTER);
        result.add (buttons, BorderLayout.SOUTH);

        return result;
    }

    private JLabel createProcessingPage () {
        JLabel result = new JLabel (GUIStrings.getString ("Application.USER_PROCESSING_MSG"), JLabel.CENTER);

        result.setOpaque (true);
        result.setBackground (Color.white);
        result.setForeground (Color.black);
        
        return result;
    }

    /**
     * The letter label stays empty until showLetter fills it.
     */
    private JPanel createLetterPage () {
        JPanel result = new JPanel (new BorderLayout (4, 4));
        JPanel buttons = new JPanel (new FlowLayout (FlowLayout.CENTER, 0, 0));

        buttons.add (ok);
        buttons.setBackground (Color.white);

        result.add (letter, BorderLayout.CENTER);
        result.add (buttons, BorderLayout.SOUTH);
        result.setBackground (Color.white);

        return result;
    }

    /**
     * Dispatches by source identity and ignores any other source. OK returns to the form whether
     * the letter was a welcome or a rejection; only its label differs.
     */
    public void actionPerformed (ActionEvent event) {
        Object source = event.getSource ();
        
        if (source == clear) {
            clear ();
        } else if (source == submit) {
            submitForm ();
        } else if (source == ok) {
            deckManager.show (deck, APPLICATION_PAGE);
        }
    }

    private void clear () {
        // The form is cleared only on an explicit Yes; No or closing the dialog leaves the entries
        // untouched.
        if (JOptionPane.showConfirmDialog (this,
                                           GUIStrings.getString ("Application.USER_CONFIRM_CLEAR_TXT"),
                                           GUIStrings.getString ("Application.USER_CONFIRM_CLEAR_TITLE"),
                                           JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            form.clear ();
        }
    }
    
    private void submitForm () {
        // The known users come from the enclosing KioskFrame, so the panel must sit inside one
        // when submit is pressed.
        KioskFrame frame = (KioskFrame) SwingUtilities.getAncestorOfClass (KioskFrame.class, this);
        User[] knownUsers = frame.getATM ().getUsers ();
        String firstName = form.getValue ("fname");
        String lastName = form.getValue ("lname");
        String email = form.getValue ("email");
        String phone = form.getValue ("phone");
        String line1 = form.getValue ("line1");
        String line2 = form.getValue ("line2");
        String city = form.getValue ("city");
        String state = form.getValue ("state");
        // The zip is converted at once so it can be range-checked below, where a negative value
        // counts as missing.
        int zipCode = AddressPanel.convertZipCode (form.getValue ("zip"));
        String login = form.getValue ("login");
        String pwd = form.getValue ("pwd");
        String ssn = form.getValue ("ssn");
        String name1 = form.getValue ("name1");
        String balance1Text = form.getValue ("balance1");
        String name2 = form.getValue ("name2");
        String balance2Text = form.getValue ("balance2");
        String message = null;
        BigDecimal balance1 = null;
        BigDecimal balance2 = null;

        // do the form entry validation

        // the firstName, lastName, login, pwd, and zipCode are required values
        if ((firstName == null) || (lastName == null)) {
            // The checks run in a fixed order, and each later check runs only while message is
            // still null, so only the first problem is reported. For example, a blank last name is
            // reported even if the login is also blank.
            message = GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_NAME");
        } else if ((login == null) || (pwd == null)) {
            message = GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_LOGIN_CREDENTIALS");
        } else if (zipCode < 0) {
            message = GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_ZIP");
        }

        // further the login has to be unique
        if (message == null && knownUsers != null) {
            // Each known login is compared with case-sensitive equals, and the loop variable
            // shadows the user field. The check is skipped when the frame returns no user array.
            for (User user : knownUsers) {
                if (login.equals (user.getLogin ())) {
                    message = MessageFormat.format (GUIStrings.getString ("Application.USER_LOGIN_NOT_UNIQUE"),
                                                    login);
                    break;
                }
            }
        }

        // each of the 2 stock account types needs both a name and a
        // valid balance, or neither
        if (message == null) {
            // Example: name1 "Main" with an empty balance field gives the missing-balance message
            // for checking, while leaving both empty means no checking account at all.
            if ((name1 == null) && (balance1Text != null)) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_ACCOUNT_NAME"),
                                                "checking");
            } else if ((name1 != null) && (balance1Text == null)) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_ACCOUNT_BALANCE"),
                                                "checking");
            }
        }

        if (message == null && balance1Text != null) {
            try {
                // A balance such as "12.50" parses, while "12,50" or "abc" throws and yields the
                // invalid-balance message; any throwable is caught here.
                balance1 = new BigDecimal (balance1Text);
            } catch (Throwable th) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_INVALID_ACCOUNT_BALANCE"),
                                                "checking");
            }
        }
        
        if (message == null) {
            // The same pairing rule as for checking, applied to the second account and reported as
            // savings.
            if ((name2 == null) && (balance2Text != null)) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_ACCOUNT_NAME"),
                                                "savings");
            } else if ((name2 != null) && (balance2Text == null)) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_MISSING_ACCOUNT_BALANCE"),
                                                "savings");
            }
        }
        
        if (message == null && balance2Text != null) {
            try {
                balance2 = new BigDecimal (balance2Text);
            } catch (Throwable th) {
                message = MessageFormat.format (GUIStrings.getString ("Application.USER_FORM_VALIDATION_INVALID_ACCOUNT_BALANCE"),
                                                "savings");
            }
        }
        
        if (message == null) {
            // Only accounts whose balance parsed are added, and an empty list leaves accounts null
            // rather than an empty array.
            List<Account> accountList = new ArrayList<Account> (2);
            Account[] accounts = null;
            Address[] addresses = null;

            if (balance1 != null) {
                accountList.add (new Account (balance1, null, name1, AccountType.CHECKING));
            }

            if (balance2 != null) {
                accountList.add (new Account (balance2, null, name2, AccountType.SAVINGS));
            }

            if (accountList.size () > 0) {
                accounts = new Account[accountList.size ()];

                accountList.toArray (accounts);
            }

            // An address is sent only if some part of it was entered; a zip of zero on its own
            // does not count.
            if ((line1 != null) || (line2 != null) || (city != null) || (state != null) || (zipCode > 0)) {
                addresses = new Address[] {
                    new Address (city, null, line1, line2, state, zipCode)
                };
            }

            // Every user built here gets Role.REGULAR.
            this.user = new User (accounts,
                                  addresses,
                                  email,
                                  firstName,
                                  lastName,
                                  login,
                                  true,
                                  phone,
                                  pwd,
                                  Role.REGULAR,
                                  ssn);

            // The processing card is shown before the call is started.
            deckManager.show (deck, PROCESSING_PAGE);

            // submit the new user; the result arrives in handleResult or webServiceCallFailed
            new AddUserCall (this, user).invoke ();
        } else {
            // On a validation error the form page stays up with all its entries kept.
            JOptionPane.showMessageDialog (this,
                                           message,
                                           GUIStrings.getString ("Application.USER_FORM_SUBMISSION_ERROR"),
                                           JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The result is the User returned by the call, and its account ids feed the welcome text. The
     * address and names in the letter still come from the user field set by submitForm, which this
     * local variable shadows.
     */
    public void handleResult (Object result) {
        KioskFrame frame = (KioskFrame) SwingUtilities.getAncestorOfClass (KioskFrame.class, this);
        User user = (User) result;
        StringBuffer letter = new StringBuffer (WELCOME_BODY);

        if (user.getAccounts () != null) {
            String checkingId = null;
            String savingsId = null;

            // If several accounts share a type, the last one's id wins. Example: a CHECKING
            // account "A1" and a SAVINGS account "S2" produce ACCOUNTS_SENTENCE with A1 and S2,
            // "A1" alone gives the checking sentence, and no account of either type adds nothing.
            for (Account account : user.getAccounts ()) {
                if (AccountType.CHECKING.equals (account.getType ())) {
                    checkingId = account.getId ();
                }

                if (AccountType.SAVINGS.equals (account.getType ())) {
                    savingsId = account.getId ();
                }
            }

            if (checkingId != null && savingsId != null) {
                letter.append (MessageFormat.format (ACCOUNTS_SENTENCE, checkingId, savingsId));
            } else if (checkingId != null) {
                letter.append (MessageFormat.format (ACCOUNT_SENTENCE_CHECKING, checkingId));
                
            } else if (savingsId != null) {
                letter.append (MessageFormat.format (ACCOUNT_SENTENCE_SAVINGS, savingsId));
            }
        }
        
        // Only on success is the frame told that the user list changed and the form cleared, so a
        // rejected applicant keeps the entries for another try.
        frame.userListChanged ();
        form.clear ();

        // The OK label changes here, but the button's action stays the same.
        ok.setText (GUIStrings.getString ("Application.USER_NEW_APPLICATION"));

        showLetter (letter.toString ());
    }

    public void webServiceCallFailed (String message) {
        // The failure message is not shown; the letter carries the fixed rejection body, and the
        // form keeps its entries.
        ok.setText (GUIStrings.getString ("Application.USER_REAPPLY"));

        showLetter (REJECTION_BODY);
    }

    private void showLetter (String body) {
        // The salutation and address must be read before user is set to null at the end, and only
        // the first address is used.
        String salutation = getSalutation ();
        Address address = (user.getAddresses () == null) ? null : user.getAddresses ()[0];
        StringBuilder addressText = new StringBuilder ();

        if (address != null) {
            if (address.getLine1 () != null) {
                addressText.append ("<br>").append (address.getLine1 ());
            }

            if (address.getLine2 () != null) {
                addressText.append ("<br>").append (address.getLine2 ());
            }

            // Example: city "Springfield", state "IL" and zip 62701 give the line "Springfield, IL
            // " followed by the formatted zip. With no city the comma is left out, and a zip of 0
            // counts as absent.
            if (address.getCity () != null || address.getState () != null || address.getZip () != 0) {
                addressText.append ("<br>");

                if (address.getCity () != null) {
                    addressText.append (address.getCity ());
                }
            
                if (address.getState () != null) {
                    if (address.getCity () != null) {
                        addressText.append (", ");
                    }
                
                    addressText.append (address.getState ());
                }

                if (address.getZip () != 0) {
                    if (address.getCity () != null || address.getState () != null) {
                        addressText.append ("  ");
                    }
                    
                    addressText.append (AddressPanel.formatZipCode (address.getZip ()));
                }
            }
        }

        // The date uses the long form of the default locale.
        DateFormat formatter = DateFormat.getDateInstance (DateFormat.LONG, Locale.getDefault ());
        String today = formatter.format (new Date ());

        // The deck width is passed so the template can size the letter to the panel.
        letter.setText (MessageFormat.format (LETTER_TEMPLATE,
                                              today,
                                              addressText.toString (),
                                              salutation,
                                              body,
                                              deck.getWidth ()));
        deckManager.show (deck, LETTER_PAGE);
        // Clearing user means each letter belongs to a fresh submission.
        user = null;
    }

    /**
     * The choice selects a key such as "Application.USER_LETTER_SALUTATION_FORMAT.1", which is
     * formatted with the first name and then the last name. If the lookup returns null, the
     * salutation is empty.
     */
    private String getSalutation () {
        int choice = getSalutationChoice ();
        String msgformat = GUIStrings.getString ("Application.USER_LETTER_SALUTATION_FORMAT." + choice);

        if (msgformat != null) {
            return MessageFormat.format (msgformat, user.getFname (), user.getLname ());
        }

        return "";
    }

    /**
     * Example: a configured "2" selects format 2, while "x" or an absent value falls back to
     * format 1.
     */
    private int getSalutationChoice () {
        String s = GUIStrings.getString ("Application.USER_LETTER_SALUTATION_FORMAT.choice");

        if (s == null || s.length () == 0) {
            return DEFAULT_SALUTATION_FORMAT;
        }

        try {
            return Integer.parseInt (s);
        } catch (Exception e) {
            return DEFAULT_SALUTATION_FORMAT;
        }
    }

}
