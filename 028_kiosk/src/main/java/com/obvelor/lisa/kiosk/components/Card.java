/*
 * Draws a credit-card-like component that shows a randomly generated card number, an expiry date
 * and the chosen user's name, and lets the user pick that name from a popup list. setUsers sorts
 * the supplied users, fills the list model and keeps the current user only if its login is still
 * present. selectionMade stores the clicked user and makes a fresh number and date. paintComponent
 * records the name line's bounds in hotspot, which the shared MouseHandler uses for the hand
 * cursor and to open the popup on a single click. Because hotspot starts empty, clicks do nothing
 * until the card has been painted once.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Role;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 The card component used on the ATM.
 
 This component serves as a model for creation and management of a <code>User</code>
 set and to handle user selection. It contains a <code>JPopupMenu</code> which
 contains the <code>JList</code> for this selection. The user selection is rendered
 in custom UI which looks similar to a credit card.

*/
public final class
Card
extends
  JComponent {
    /**
     * Placeholder user list in use until setUsers gets real data; the constructor both selects its
     * only entry and passes the array to setUsers, which sorts it in place.
     */
    private static final User[] DEFAULT_LIST = new User[] {new User(null, null, null, "John Q",
                                                                    "Public", "johnqpublic", Boolean.valueOf(true), null, null, Role.GUEST, null)};
    private static final Sorter SORTER = new Sorter();
    private static final int ARC= 12;
    private static final int UNITS= 9;
    /**
     * With UNITS at 9 the card is 243 wide and 153 high, a 27:17 ratio; SHAPE uses the same size,
     * so painting, clipping and hit testing agree.
     */
    private static final int WIDTH= UNITS * 27;
    private static final int HEIGHT= UNITS * 17;
    private static final Shape SHAPE= new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, ARC, ARC);
    private static final ImageIcon BACKGROUND_IMAGE;
    private static final AffineTransform SCALER;
    private static final Font OCR_FONT;
    private static final Font OCR_FONT_NUMBER;
    private static final Font OCR_FONT_OTHER;
    private static final Font BACKUP_FONT;
    private static final Color GOLD;
    private static final Random RNG;
    static {
        // init image

            BACKGROUND_IMAGE= new ImageIcon(Card.class.getResource(GUIStrings
                                                                   .getString("Card.USER_IMAGE_LOCATION")));
        // The background is drawn at 110% of its size and clipped to SHAPE, so whatever falls
        // outside 243 by 153 is cut off.
        SCALER= AffineTransform.getScaleInstance(1.1, 1.1);
        // init fonts
        try {
            // OCR Font used for things that the user cares about
            OCR_FONT= new Font("Dialog", Font.PLAIN, 12);
        } catch (Exception x) {
            // Throwing here fails class initialization, so no Card can be created afterwards.
            throw new RuntimeException(GUIStrings.getString("Card.USER_FONT_LOADING_ERROR"), x);
        }
        // The card number uses the 18 pt variant; the name and expiry use the 12 pt one unless
        // getWorkableFont falls back.
        OCR_FONT_NUMBER= OCR_FONT.deriveFont(18.0f);
        OCR_FONT_OTHER= OCR_FONT.deriveFont(12.0f);
        // substitute when the OCR Font will not suffice
        BACKUP_FONT= new Font("Dialog", Font.PLAIN, 12);
        // init color
        GOLD= new Color(212, 160, 23);
        // init misc
        RNG= new Random();
    }


    /**
     * Sorted array behind the list; list indexes map straight into it because the model is filled
     * in the same order.
     */
    private User[] users;
    private JPopupMenu popup;
    private JList userList;
    private DefaultListModel userModel;
    /**
     * number, expDate and name are the texts painted on the card; number and expDate are
     * regenerated on every selection.
     */
    private String number;
    private String expDate;
    private String name;
    /**
     * Bounds of the name line as last painted; zero-sized until the first paint.
     */
    private Rectangle hotspot;
    /**
     * Currently selected user, or null when setUsers found no entry with its login.
     */
    private User user;

    /**
     * Falls back from "first last" to first, then last, then login; for example, a null first name
     * and a last name of "Doe" give "Doe".
     */
    static String
    getName(User user) {
        String last= user.getLname();
        String first= user.getFname();
        // either name may be null, so fall back in this order
        if(null != first && null != last) {
            return (first + " " + last);
        } else if(null != first) {
            return first;
        } else if(null != last) {
            return last;
        }
        return user.getLogin();
    }

    /**
     * The model exists before setUsers runs, and user is set to the default entry first so
     * setUsers finds it by login and keeps it. One handler listens on both the card and the list
     * and tells them apart by event source.
     */
    public
    Card() {
        super();
        Dimension dimension= new Dimension(WIDTH, HEIGHT);
        MouseHandler handler= new MouseHandler();
        setPreferredSize(dimension);
        setSize(dimension);
        setOpaque(false);
        popup= new JPopupMenu();
        userList= new JList((userModel= new DefaultListModel()));
        number= newCardNumber();
        expDate= newExpDate();
        name= "JOHN Q PUBLIC";
        hotspot= new Rectangle();
        user= DEFAULT_LIST[0];
        popup.add(new JScrollPane(userList));
        setUsers(DEFAULT_LIST);
        addMouseListener(handler);
        addMouseMotionListener(handler);
        userList.addMouseListener(handler);
        userList.addMouseMotionListener(handler);
    }// Card()

    /**
     * Appends four groups of four random digits, each preceded by a space; substring(1) drops the
     * leading space, giving 19 characters in the form "1234 5678 9012 3456".
     */
    private String
    newCardNumber() {
        StringBuilder buffer= new StringBuilder(17);
        for(int group= 0; group < 4; group++) {
            buffer.append(' ');
            for(int digit= 0; digit < 4; digit++) {
                buffer.append(RNG.nextInt(10));
            }
        }
        return buffer.substring(1);
    }// newCardNumber()

    /**
     * Month is 1 to 12 and year 0 to 99, each padded to two digits; month 3 and year 7 give
     * "03/07".
     */
    private String
    newExpDate() {
        StringBuilder buffer= new StringBuilder(5);
        int month= RNG.nextInt(12) + 1;
        int year= RNG.nextInt(100);
        if(month < 10) {
            buffer.append('0');
        }
        buffer.append(month).append('/');
        if(year < 10) {
            buffer.append('0');
        }
        buffer.append(year);
        return buffer.toString();
    }// newExpDate()

    public User[]
    getUsers() {
        return users;
    }// getUsers()

    /**
     * Sorts the given array in place with SORTER and keeps a reference to it, so the caller sees
     * the new order. Each entry is listed in upper case as first and last name when either is
     * non-empty, and otherwise as the login. The current user is swapped for the entry in the new
     * array with the same login; with no match it becomes null.
     */
    public void
    setUsers(User[] users) {
        boolean found= false;
        Arrays.sort(users, SORTER);
        this.users= users;
        userModel.clear();
        for(User user : users) {
            userModel.addElement(((null != user.getFname() && !"".equals(user.getFname())) || (null != user
                                                                                               .getLname()
                                                                                               && !""
                                                                                               .equals(user
                                                                                               .getLname()))) ? (user
                                                                                               .getFname()
                                                                                               + " " + user
                                                                                               .getLname())
                                                                                               .toUpperCase() : user.getLogin().toUpperCase());
            if(null != this.user && this.user.getLogin().equals(user.getLogin())) {
                this.user= user;
                found= true;
            }
        }
        // Shows between 1 and 10 rows: 25 users give 10, 3 give 3 and an empty array gives 1; pack
        // then resizes the popup to fit.
        userList.setVisibleRowCount(StrictMath.max(1, StrictMath.min(10, userModel.getSize())));
        popup.pack();
        if(!found) {
            this.user= null;
        }
    }// setUsers(User[])

    /**
     * Clears the selection so no row is highlighted until the pointer hovers over one, then opens
     * the popup just below the name line.
     */
    private void
    showPopup() {
        userList.setSelectedIndex(-1);
        popup.show((this), hotspot.x, hotspot.y + hotspot.height);
    }// showPopup()

    /**
     * Hides the popup and takes the user at the clicked index of the sorted array. It rebuilds the
     * shown name with the same rule as the list entries, then draws a new number and date and
     * repaints.
     */
    private void
    selectionMade(int index) {
        popup.setVisible(false);
        user= ((index < 0) ? (null) : (users[index]));
        name= ((null != user.getFname() && !"".equals(user.getFname())) || (null != user.getLname() && !""
                                                                                                       .equals(user
                                                                                                       .getLname()))) ? (user
                                                                                                       .getFname()
                                                                                                       + " " + user
                                                                                                       .getLname())
                                                                                                       .toUpperCase() : user.getLogin().toUpperCase();
        number= newCardNumber();
        expDate= newExpDate();
        repaint();
    }// selectionMade(int)

    User
    getUser() {
        return user;
    }// getUser()

    /**
     * Limits hit testing to the rounded card outline, so the cut corners do not count as part of
     * the card.
     */
    public boolean
    contains(int x, int y) {
        return SHAPE.contains(x, y);
    }// contains(int, int)

    /**
     * The clip is saved and restored so the rounded outline does not clip later painting. The
     * number sits on baseline 99, the name on 135 and the expiry one line above the name at x 108.
     * The hotspot then covers the name line, 211 wide, starting at the font's maximum ascent above
     * the baseline.
     */
    protected void
    paintComponent(Graphics g) {
        Graphics2D g2= (Graphics2D)g;
        Shape hold= g2.getClip();
        g2.setClip(SHAPE);
        g2.drawImage(BACKGROUND_IMAGE.getImage(), SCALER, null);
        g2.setFont(OCR_FONT_NUMBER);
        drawString(g2, number, 16, 99);
        // One font is chosen for both the name and the expiry, so they match even if only one of
        // them needs the fallback.
        g2.setFont(getWorkableFont(name, expDate));
        int fontHeight= g2.getFontMetrics().getHeight();
        int ascent= g2.getFontMetrics().getMaxAscent();
        final int baseLine= 135;
        drawString(g2, name, 16, baseLine);
        drawString(g2, expDate, 108, baseLine - fontHeight);
        g2.setClip(hold);
        hotspot.setBounds(16, baseLine - ascent, 211, fontHeight);
    }// paintComponent(Graphics)

    /**
     * Returns the backup font as soon as any character of any non-null string cannot be shown by
     * the 12 pt font; otherwise it returns the 12 pt font.
     */
    private Font
    getWorkableFont(String... strings) {
        for(String string : strings) {
            if(string != null) {
                for(int loop= 0; loop < string.length(); loop++) {
                    if(!OCR_FONT_OTHER.canDisplay(string.charAt(loop))) {
                        return (BACKUP_FONT);
                    }
                }
            }
        }
        return (OCR_FONT_OTHER);
    }// getWorkableFont(String[])

    /**
     * Draws the text twice: a black copy 2 pixels down and right as a shadow, then the gold text
     * over it.
     */
    private void
    drawString(Graphics2D g2, String text, int x, int y) {
        g2.setColor(Color.BLACK);
        g2.drawString(text, x + 2, y + 2);
        g2.setColor(GOLD);
        g2.drawString(text, x, y);
    }// drawString(Graphics2D, String, int, int)


    private final class
    MouseHandler
    extends
      MouseAdapter
    implements
      MouseMotionListener {
        /**
         * Over the card, this switches to the hand cursor inside the hotspot and the default
         * cursor elsewhere, setting it only when it changes. Over the list, it selects the row
         * under the pointer so that hovering highlights it.
         */
        public void
        mouseMoved(MouseEvent event) {
            Object source= event.getSource();
            if(source == Card.this) {
                Cursor currentCursor= getCursor();
                Cursor wantedCursor= Cursor.getPredefinedCursor(((hotspot
                                                                  .contains(event
                                                                  .getPoint())) ? (Cursor.HAND_CURSOR) : (Cursor.DEFAULT_CURSOR)));
                if(!currentCursor.equals(wantedCursor)) {
                    setCursor(wantedCursor);
                }
            } else if(source == userList) {
                userList.setSelectedIndex(userList.locationToIndex(event.getPoint()));
            }
        }// mouseMoved(MouseEvent)

        /**
         * Dragging is handled as moving, so the highlight follows the pointer while a button is
         * held.
         */
        public void
        mouseDragged(MouseEvent event) {
            mouseMoved(event);
        }// mouseDragged(MouseEvent)

        /**
         * Only single clicks count. On the card they must land in the hotspot to open the popup;
         * on the list they pick the row under the pointer.
         */
        public void
        mouseClicked(MouseEvent event) {
            Object source= event.getSource();
            if(source == Card.this) {
                if(hotspot.contains(event.getPoint()) && 1 == event.getClickCount()) {
                    showPopup();
                }
            } else if(source == userList) {
                if(1 == event.getClickCount()) {
                    selectionMade(userList.locationToIndex(event.getPoint()));
                }
            }
        }// mouseClicked(MouseEvent)
    }// MouseHandler


    /**
     * Orders by last name, using the login when the last name is null, then by first name. A null
     * first name comes before any non-null one, and two nulls stay equal, so Doe with no first
     * name sorts before Doe/Ann.
     */
    private static final class
    Sorter
    implements
      Comparator<User> {
        public int
        compare(User user1, User user2) {
            String last1= user1.getLname();
            String last2= user2.getLname();
            if(null == last1) {
                last1= user1.getLogin();
            }
            if(null == last2) {
                last2= user2.getLogin();
            }
            int result= last1.compareTo(last2);
            if(0 == result) {
                String first1= user1.getFname();
                String first2= user2.getFname();
                if(null == first1 && null != first2) {
                    result= -1;
                } else if(null != first1 && null == first2) {
                    result= +1;
                } else if(null != first1 && null != first2) {
                    result= first1.compareTo(first2);
                }
            }
            return (result);
        }// compare(User, User)
    }// Sorter
}// Card
