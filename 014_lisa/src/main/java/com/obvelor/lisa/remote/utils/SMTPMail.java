package com.obvelor.lisa.remote.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * SMTPMail is a small helper which sends plain-text email via SMTP on port 25.
 * The message is sent with the following header lines:
 * </p>
 * <br>
 * <ol>
 * <li>From:</li>
 * <li>Sender:</li>
 * <li>To:</li>
 * <li>Reply-To:</li>
 * <li>Cc:</li>
 * <li>Subject:</li>
 * <li>Any additional header lines added with addAny</li>
 * </ol>
 * <p>
 * A typical sending process: create an instance with the SMTP host, call
 * setFrom, add at least one recipient with addTo (optionally addCc, addBcc,
 * addReplyTo), set the subject and text, then call sendMail().
 * </p>
 */
public class SMTPMail {

    /** The server to use */
    String      smtp_host    = "localhost";

    /** Your name */
    String      s_from_name  = "unknown";

    /** Your address */
    String      s_from_adr   = "unknown@localhost";

    /** The sender name */
    String      s_sender_name= "";

    /** The sender address */
    String      s_sender_adr = "";

    /** Mail subject */
    String      s_subject    = "";

    /** Name announced in the HELO command */
    String      s_auth_name  = "jSMTPmail";

    /**
     * Names and addresses are parallel lists: index i of a name list belongs to index i of the
     * matching address list. Each list starts with one placeholder entry from create_all_vars.
     */
    Vector      s_to_name    = new Vector();

    /** Destination addresses */
    Vector      s_to_adr     = new Vector();

    /** Reply to names */
    Vector      s_reply_name = new Vector();

    /** Reply to adresses */
    Vector      s_reply_adr  = new Vector();

    /** Carbon copy recipiants */
    Vector      s_cc_name    = new Vector();

    /** Carbon copy addresses */
    Vector      s_cc_adr     = new Vector();

    /** Blind Carbon copy recipiants */
    Vector      s_bcc_name   = new Vector();

    /** Blind Carbon copy addresses */
    Vector      s_bcc_adr    = new Vector();

    /** The actual mail text */
    StringBuffer s_text       = new StringBuffer(1024);

    /** Additional header lines */
    StringBuffer s_any        = new StringBuffer(1024);

    Socket       s            = null;

    PrintWriter  pout;         // SMTP Output stream

    DataInputStream pin;       // SMTP Input stream

    boolean do_verify = true;  // Do verify responses to commands

    boolean do_debug  = false; // Do prepare additional information

    /**
     * check_response sleeps 200 ms before each read, so the default of 200 steps allows about 40
     * seconds for one reply. Zero or a negative value still allows a single read.
     */
    int     time_out  = 200;   // Steps for timeout - counter


    /**
     * @brief private method because each constructor needs it
     * 
     */
    private void create_all_vars() {
        // let it make a bit easier for us.
        s_to_name.addElement("unknown");
        // Each list starts with a placeholder whose name is "unknown". The first add call removes
        // it. sendMail skips Cc, Bcc and Reply-To while the placeholder is still there. The To
        // placeholder is never skipped, so without addTo the mail goes to root@localhost.
        s_to_adr.addElement("root@localhost");
        s_reply_name.addElement("unknown");
        s_reply_adr.addElement("root@localhost");
        s_cc_name.addElement("unknown");
        s_cc_adr.addElement("root@localhost");
        s_bcc_name.addElement("unknown");
        s_bcc_adr.addElement("root@localhost");
    }

    /**
     * method necessary for reading from SMTP Socket. Replacement for
     * DataInputStream.readLine (which is deprecated, but still functional).
     * Returns one complete line of the SMTP response.
     */
    private StringBuffer read_line(DataInputStream fin) throws IOException {
        StringBuffer line = new StringBuffer(1024);
        char b;

        // Only bytes already buffered are read, so this can return a partial or empty line. The
        // loop stops at the first CR or LF, so after a CRLF the LF is left in the stream and the
        // next call returns an empty line at once.
        while (fin.available() > 0) {
            b = (char) fin.read();

            if ((b == '\n') || (b == '\r'))
                break;

            line.append(b);
        }

        return line;
    }


    /**
     * method necessary for reading from filestream.
     * Returns one line from the file specified in addFile
     * 
     * @param fin
     *            the file stream to read from
     * @return the line without its newline (empty if nothing is left)
     */
    private StringBuffer read_line_f(FileInputStream fin) throws IOException {
        StringBuffer line = new StringBuffer("");
        char b;

        // Splits on LF only, so a CR before it stays in the line. Each byte becomes one char, so
        // multi-byte text is not decoded.
        while (fin.available() > 0) {
            b = (char) fin.read();                // read one char

            if (b == '\n')                        // if it is newline
                break;                            // then we're done
            line.append(b);                       // else: add to readline
        }

        return line;
    }

    /**
     * Constructor with SMTP Server Address specified
     */
    public SMTPMail(String host) {
        smtp_host = host;
        create_all_vars();
    }


    /**
     * Constructor omitting Server Address
     */
    public SMTPMail() {
        create_all_vars();
    }

    /**
     * Instruct SMTPMail for who we are
     */
    public void setFrom(String real_name, String address) {
        s_from_name = real_name;
        s_from_adr  = address;
    }


    /**
     * Determine if even verifying output from SMTP server
     */
    public void setVerify(boolean how) {
        do_verify = how;
    }


    /**
     * Determine if debug information is logged
     */
    public void setDebug(boolean how) {
        do_debug = how;
    }

    /**
     * Determine count of steps for reading operation from SMTP server
     */
    public  void setTimeOut(int steps) {
        time_out = steps;
    }

    /**
     * Add Destination name and address.
     */
    public void addTo(String real_name, String address) {

        // The placeholder is recognised only by the name "unknown" at index 0. A real recipient
        // with that name is therefore wiped by the next add.
        if (((String) s_to_name.elementAt(0)).compareTo("unknown") == 0) {
            s_to_name.removeAllElements();
            s_to_adr.removeAllElements();

            //add the first real receiver
        }

        s_to_name.addElement(real_name);
        s_to_adr.addElement(address);
    }

    public void addCc(String real_name, String address) {

        if (((String) s_cc_name.elementAt(0)).compareTo("unknown") == 0) {
            s_cc_name.removeAllElements();
            s_cc_adr.removeAllElements();

            //add the first real receiver
        }

        s_cc_name.addElement(real_name);
        s_cc_adr.addElement(address);
    }

    public void addBcc(String real_name, String address) {

        if (((String) s_bcc_name.elementAt(0)).compareTo("unknown") == 0) {
            s_bcc_name.removeAllElements();
            s_bcc_adr.removeAllElements();

            //add the first real receiver
        }

        s_bcc_name.addElement(real_name);
        s_bcc_adr.addElement(address);
    }

    public void addReplyTo(String real_name, String address) {

        if (((String) s_reply_name.elementAt(0)).compareTo("unknown") == 0) {
            s_reply_name.removeAllElements();
            s_reply_adr.removeAllElements();

            //add the first real receiver
        }

        s_reply_name.addElement(real_name);
        s_reply_adr.addElement(address);
    }

    /**
     * Add any additional (complete) header-line as String.
     */
    public void addAny(String complete_line) {
        s_any.append(complete_line + "\n");
    }

    /**
     * Subject (header line)
     */
    public void setSubject(String subject) {
        s_subject = subject;
    }

    /**
     * Add to mail text
     */
    public void addText(String text) {
        s_text.append(text);
    }

    /**
     * Replace mail text
     */
    public void setText(String text) {
        s_text.setLength(0);
        s_text.append(text);
    }

    /**
     * Add to mail text from attached file
     */
    public void addFile(String filename) throws Exception {
        StringBuffer line;
        File f = new File(filename);
        FileInputStream fin = null;
        try {
            if (!f.exists())
                throw new Exception ("File Not found: " + filename);

            fin = new FileInputStream(f);
            line = new StringBuffer("");
            while (fin.available() > 0) {
                line = read_line_f(fin);                     // read line by line
                // The LF removed by read_line_f is put back on every line, including the last one,
                // even if the file did not end with a newline.
                addText(new String(line + "\n"));            // and collect
            }
        }
        catch (IOException e) {
            throw new Exception("File " + filename + " read error: " + e.getMessage());
        }
        finally {                                           // close file and leave.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Build standard output lines for name/addresses headers
     * If Real Name and Address are empty, return empty header
     */
    protected String buildStandardField(String cleartext, String address) {
        String result = "";

        // Example: ("Jo", "a@b") gives "Jo <a@b>", ("", "a@b") gives "<a@b>", and null or empty
        // for both gives "".
        if ((cleartext != null) && (!cleartext.equals(""))) {
            result += cleartext + " ";
        }
        
        if ((address != null) && (!address.equals(""))) {
            result += "<" + address + ">";
        }

        return result;
    }

    /**
     * response from SMTP-Server  (read until a line arrives or timeout).
     * A response code other than the expected one is only logged in debug mode.
     */
    private void check_response(int respvalue) throws Exception {
        String response = "";
        int counter = 0;

        // Polls until a non-empty line arrives. It throws after time_out + 1 reads, or at once on
        // an IOException.
        while (response.length() == 0) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
            }
            try {
                response = new String(read_line(pin));
            } catch (IOException e) {
                throw new Exception("IOException while reading from smtpd.: " + e.getMessage());
            }
            counter++;
            if (counter > time_out) {
                throw new Exception("SMTPmail: Timeout while waiting for smtpd response.");
            }
        }
        if (do_debug) {
            Log.getLogger().debug("-- SMTPmail Debug: Response: \n" + response);
        }

        int retval = 0;
        try {
            // The reply code is the first three characters. A reply that is too short or not
            // numeric counts as 0. A wrong code never throws; it is only logged when debug is on.
            retval = Integer.parseInt(response.substring(0, 3));
        }
        catch (Exception e) {
            retval = 0;
        }
        if (retval == respvalue) {
            if (do_debug) {
                Log.getLogger().debug("-- SMTPmail Debug: Response Ok (" + retval + "). ");
            }
        } else if (do_debug) {
                Log.getLogger().debug("-- SMTPmail Debug: Response NOT Ok. (Should be " + respvalue + 
                        " but is *" + retval + "*");
            }
    }

    /**
     * Send command to SMTP Server with new Output writer. responsecode-value is
     * the value, which is expected (result from SMTP server, see RFC SMTP).
     * e.g.: 250 for all transactions, 221 for quit, 354 for data transfer
     */
    private void send_out (String msg, int respvalue) throws Exception {
        // The PrintWriter auto-flushes, so each command reaches the server before the reply is
        // awaited. The line separator is the platform's.
        pout.println (msg);
        if (do_verify) {
            if (do_debug) {
                Log.getLogger().debug("-- SMTPmail Debug: Sent: \n" + msg);
            }
            check_response(respvalue);
        }
    }


    /**
     * Sending the email Look into the varaibles you filled and send the message
     * via SMTP.
     */
    public void sendMail() throws Exception {
        int i;
        
        try {
            s = new Socket(smtp_host, 25);

            // All commands, headers and body text are encoded as Shift_JIS.
            pout = new PrintWriter(new OutputStreamWriter(s.getOutputStream(),"Shift_JIS"), true);
            pin  = new DataInputStream(s.getInputStream());

            // The 220 greeting must be read before HELO, so that its line does not count as the
            // reply to HELO.
            check_response (220);
            send_out("HELO " + s_auth_name, 250);
            send_out("MAIL FROM: <" + s_from_adr + ">", 250);

            //check to see maybe multiple email-recipients exist.
            for( i = 0; i < s_to_adr.size(); i++ ) {
                send_out("RCPT TO: <" + (String) s_to_adr.elementAt(i) + ">", 250);
            }

            // Cc and Bcc addresses go out only as RCPT TO here. Bcc never appears in the headers,
            // so those recipients stay hidden from the others.
            if (((String) s_cc_name.elementAt(0)).compareTo("unknown") != 0) {
                for( i = 0; i < s_cc_adr.size(); i++) {
                    send_out("RCPT TO: <" + (String) s_cc_adr.elementAt(i) + ">", 250);
                }
            } 

            if (((String) s_bcc_name.elementAt(0)).compareTo("unknown") != 0) {
                for( i = 0; i < s_bcc_adr.size(); i++) {
                    send_out("RCPT TO: <" + (String) s_bcc_adr.elementAt(i) + ">", 250);
                }
            }

            send_out("DATA", 354);

            if (do_debug) {
                Log.getLogger().debug("-- SMTPmail Debug: Sending message body... ");
            }
            
            // Headers are sent only after DATA has been answered with 354, so they become part of
            // the message content.
            pout.println("From: " + buildStandardField(s_from_name, s_from_adr));
            pout.println("Sender: " + buildStandardField(s_sender_name, s_sender_adr));

            for (i=0; i<s_to_adr.size(); i++)
                pout.println("To: " + 
                        buildStandardField((String) s_to_name.elementAt(i), (String) s_to_adr.elementAt(i)));

            if (((String) s_reply_name.elementAt(0)).compareTo("unknown") != 0) {
                for (i=0; i<s_reply_adr.size(); i++)
                    pout.println("Reply-To: " + 
                            buildStandardField((String) s_reply_name.elementAt(i), 
                                    (String) s_reply_adr.elementAt(i)));
            }

            if (((String) s_cc_name.elementAt(0)).compareTo("unknown") != 0) {
                for (i=0; i<s_cc_adr.size(); i++) 
                    pout.println("Cc: " + 
                            buildStandardField((String) s_cc_name.elementAt(i), 
                                    (String) s_cc_adr.elementAt(i)));
            }

            pout.println("Subject: " + s_subject);

            if (s_any.length() > 0) {
                pout.println(s_any);
            }

            // This blank line separates the headers from the body.
            pout.println("");
            pout.println(s_text+"\n");
            pout.println(".");

            // Called directly, not through send_out, so the reply to the end of the message is
            // read even when do_verify is false.
            check_response(250);
        }
        catch (IOException e) {
            if (do_debug) {
                Log.getLogger().debug("-- SMTPmail Debug: Error" + e.getMessage() + " throw exception.");
            }
            throw new Exception("IOException collected: " + e.getMessage());
        }

        try {
            // A failure during QUIT or close is ignored, because the message was already handed
            // over.
            send_out("QUIT", 221);
            s.close();
        }
        catch (IOException e) {}
        

        if (do_debug) {
            Log.getLogger().debug("-- SMTPmail Debug: done.");
        }
    }
    
    public static void sendMessage(String mailHost, String senderName, String senderAddress, 
        String recipientName, String recipientAddress, String subject, String body) throws Exception {
        // Hashtable rejects null keys and values, so a null recipient name or address throws
        // NullPointerException.
        Hashtable h = new Hashtable();
        h.put(recipientName, recipientAddress);
        
        sendMessage(mailHost, senderName, senderAddress, h, null, null, subject, body);
    }
    
    public static void sendMessage(String mailHost, String senderName, String senderAddress, 
        Hashtable recipientList, String subject, String body) throws Exception {
        
        sendMessage(mailHost, senderName, senderAddress, recipientList, null, null, subject, body);
    }

    /**
     * Host, recipient list and sender address are required. ccList and bccList may be null or
     * empty.
     */
    public static void sendMessage(String mailHost, String senderName, String senderAddress, 
        Hashtable recipientList, Hashtable ccList, Hashtable bccList, String subject, String body) throws Exception {
        
        if (mailHost == null || mailHost.length() == 0) {
            throw new Exception("mail host not specified");
        }
        
        if (recipientList == null || recipientList.size() == 0) {
            throw new Exception("recipient name/address not specified");
        }
        
        if (senderAddress == null || senderAddress.length() == 0) {
            throw new Exception("sender address not specified");
        }

        SMTPMail msg = new SMTPMail(mailHost);
        msg.setDebug(false);

        // Keys are recipient names and values are addresses. Hashtable order is unspecified, so
        // the To lines may not keep insertion order, and two addresses cannot share a name.
        Enumeration e = recipientList.keys();

        while (e.hasMoreElements()) {
            String name = e.nextElement().toString();
            msg.addTo(name, recipientList.get(name).toString());
        }
        
        if (ccList != null && ccList.size() > 0) {
            Enumeration e1 = ccList.keys();
            
            while (e1.hasMoreElements()) {
                String name = e1.nextElement().toString();
                msg.addCc(name, ccList.get(name).toString());
            }
        }
        
        if (bccList != null && bccList.size() > 0) {
            Enumeration e1 = bccList.keys();
            
            while (e1.hasMoreElements()) {
                String name = e1.nextElement().toString();
                msg.addBcc(name, bccList.get(name).toString());
            }
        }
        
        msg.setFrom(senderName, senderAddress);
        msg.setSubject(subject);
        msg.addText(body);
        msg.sendMail();
    }
}
