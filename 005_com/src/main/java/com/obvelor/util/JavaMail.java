package com.obvelor.util;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Wraps a JavaMail session for sending a message to TO, CC and BCC lists, with optional file
 * attachments, as HTML or plain text.
 */
public class JavaMail 
{

	private static Logger cat = Logger.getLogger("com.obvelor.util.JavaMail");
	public static final String TYPE_HTML = "text/html";
    public static final String TYPE_TEXT = "text/plain";
	private String m_type = TYPE_HTML;

	private Session m_session = null;
	/** The mail host is SMTP server **/
	private String mailHost = null;
	/** The name of the user who is accessing mail if the mail server requires usernames **/
	private String user     = null;
	/** The password of the user who is accessing the mail server **/
	private String password = null;
	// The SMTP port number. default is 25.
    private String port     = "25";
	

	/**
	 * Builds a session with SMTP authentication off, so sendMessage always goes through
	 * Transport.send here, because user and password stay null.
	 */
	public JavaMail(String mailHost) 
	{

		try 
		{
			this.mailHost = StrUtil.safeString(mailHost);
			Properties props = new Properties();
			props.put("mail.smtp.host", this.mailHost);
			props.put("mail.smtp.auth", "false");
            // getInstance builds a separate session for each instance, so its props take effect.
            m_session = Session.getInstance(props, null);
			m_session.setDebug(false);
		}
		catch(Exception ex) 
		{
			// Failures are only printed, so m_session can stay null and later calls then throw
			// NullPointerException.
			ex.printStackTrace();
		}
	}
	
	public void setDebug(boolean dflag)
	{
		m_session.setDebug(dflag);
	}

    /**
     * Builds an authenticating session on the given port, with session debug output turned on.
     */
    public JavaMail(String mailHost, String user, String password, String portNumber)
	{
		try 
		{
			this.mailHost = StrUtil.safeString(mailHost);
			this.user     = StrUtil.safeString(user);
			this.password = StrUtil.safeString(password);
			this.port 	  = StrUtil.safeString(portNumber);
			Properties props = new Properties();
			// These props take the safeString results stored in the fields.
			props.put("mail.smtp.host", this.mailHost );
			props.put("mail.smtp.user", this.user);
			props.put("mail.smtp.password", this.password);
			props.put("mail.smtp.port", port);
			props.put("mail.smtp.auth", "true");
			m_session = null;
			m_session = Session.getInstance(props, null);
			m_session.setDebug(true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    
    /**
     * Same as the four-argument constructor, but with debug off and the given content type.
     */
    public JavaMail(String mailHost, String user, String password, String portNumber, String type)
    {
        try 
        {
            this.mailHost = StrUtil.safeString(mailHost);
            this.user     = StrUtil.safeString(user);
            this.password = StrUtil.safeString(password);
            this.port     = StrUtil.safeString(portNumber);
    		Properties props = new Properties();
    		props.put("mail.smtp.host", this.mailHost );
    		props.put("mail.smtp.user", this.user);
    		props.put("mail.smtp.password", this.password);
    		props.put("mail.smtp.port", port);
    		props.put("mail.smtp.auth", "true");
            m_session = null;
            m_session = Session.getInstance(props, null);
            m_session.setDebug(false);
            setType(type);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    
    /**
     * The one-argument constructor runs first, so the type is set after the session is built.
     */
    public JavaMail(String mailHost, String type)
    {
        this(mailHost);
        setType(type);
    }

    /**
     * Sets the mail message format (e.g., html, text etc.)
     * @param type Message format - TYPE_HTML, TYPE_TEXT etc.
     */
    public void setType(String type) 
    {
        // A null type falls back to HTML. Any other string is passed unchecked to setContent as
        // the MIME type.
        if (type == null) 
        {
        	m_type = TYPE_HTML;
        }
        else
        {
        	m_type = type;
        }
    }
    
    /**
     * Keys are recipient addresses and values are display names. There are no CC, BCC or
     * attachments.
     */
    public void sendMessage(Hashtable recipientList/* address-keys, name-values as in
    { 
   	   foo-at-yahoo.com = FooBar,
   	   foo2-at-yahoo.com = foo2bar,
   	   ... 
   	}*/, 
   	String senderName,
   	String senderAddress,
   	String subject,
   	String body) throws MessagingException, IOException
    {
    	sendMessage(recipientList, null, null, senderName, senderAddress, subject, body);
    }
    
    public void sendMessage(String recipientName, 
    	String recipientAddress, 
    	String senderName,
    	String senderAddress,
    	String subject,
    	String body) throws MessagingException, IOException
	{
    	// Wraps the single recipient into the address-to-name map that the main overload expects.
    	Hashtable<String, String> h = new Hashtable<String, String>();
    	h.put(recipientAddress, recipientName);
    	
		sendMessage(h, null, null, senderName, senderAddress, subject, body);
	}
    
    public void sendMessage(Hashtable recipientList/* address-keys, name-values as in
                                     { 
     	                               foo-at-yahoo.com = FooBar,
     	                               foo2-at-yahoo.com = foo2bar,
     	                               ... }
     	                            */, 
    						 Hashtable ccList,
    						 Hashtable bccList, 
    						 String senderName,
                             String senderAddress,
                             String subject,
                             String body) throws MessagingException, IOException
    {
    	sendMessage(recipientList, ccList, bccList, senderName, senderAddress, subject, body, null);
    }
    
    public void sendMessage(Hashtable recipientList/* address-keys, name-values as in
                                     { 
     	                               foo-at-yahoo.com = FooBar,
     	                               foo2-at-yahoo.com = foo2bar,
     	                               ... }
     	                            */, 
    						 Hashtable ccList,
    						 Hashtable bccList, 
    						 String senderName,
                             String senderAddress,
                             String subject,
                             String body,
                             String[] attachments) throws MessagingException, IOException
    {
    
    	// A missing recipient list or sender address is only logged at debug level. Nothing is
    	// sent and no exception is thrown.
    	if (recipientList == null || recipientList.size() == 0)
    	{
    		cat.debug("JavaMail: recipient name/address not specified");
    		return;
    	}
    	if (senderAddress == null || senderAddress.length() == 0) 
        {
    		cat.debug("JavaMail: sender address not specified");
    		return;
        }
        //Message is the top level in the MIME message (RFC822)
        //It represents a JavaMail abstraction of the message
        Message msg = new MimeMessage(m_session);
        
        // Set the from address
        msg.setFrom(new InternetAddress(senderAddress, senderName));

        msg.setSubject(subject);
        msg.setSentDate(new Date());
        
        // add all recipients
        Enumeration e = recipientList.keys();
        
        while(e.hasMoreElements())
        {
        	// Keys are converted with toString, but values are cast to String, so a value that is
        	// not a String throws ClassCastException.
        	String addr = e.nextElement().toString();
        	String name = (String) recipientList.get(addr);
        	
        	msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addr, name));
        }

        // add carbon-copy and blind carbon-copy recipients
        if (ccList != null && ccList.size() > 0)
        {
        	Enumeration e1 = ccList.keys();
			while(e1.hasMoreElements())
			{
				String addr = e1.nextElement().toString();
				String name = (String) ccList.get(addr);
				        	
				msg.addRecipient(Message.RecipientType.CC, new InternetAddress(addr, name));
			}
        }
        
        if (bccList != null && bccList.size() > 0)
        {
        	Enumeration e1 = bccList.keys();
        	
        	while(e1.hasMoreElements())
            {
            	String addr = e1.nextElement().toString();
            	String name = (String) bccList.get(addr);
            	
            	msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(addr, name));
            }
        }

        //Multipart is a container for multiple BodyParts
        MimeMultipart content = 
        	new MimeMultipart(attachments != null && attachments.length != 0 ? "mixed" : "alternative");
        //The BodyPart contains the bytes that represent the actual data

        BodyPart part = new MimeBodyPart();
        // The body is sent with the MIME type chosen through setType, which is HTML by default.
        part.setContent(body, m_type);
        
        content.addBodyPart(part);
        
        if (attachments != null)
        {
           for(int i = 0; i < attachments.length; i++)
        	{
        		part = new MimeBodyPart();
        		
        		//set a filedatasource
        		FileDataSource fds = new FileDataSource(attachments[i]);
        		part.setDataHandler(new DataHandler(fds));
        		// The attachment name is the file's last path component, taken from
        		// FileDataSource.
        		part.setFileName(fds.getName());
        		
        		content.addBodyPart(part);
        	}
        }
        
        
        //Here the content/payload is set. At this point the MIME message is
        //in MIME format. The msg object can now be used to send the message.
        msg.setContent(content);
        
        // Connects explicitly only when both user and password are non-empty. Otherwise
        // Transport.send relies on the session properties.
        if (!StrUtil.isEmpty(user) && !StrUtil.isEmpty(password))
		{
			Transport transport = m_session.getTransport("smtp");
			try
			{
			transport.connect(mailHost, user, password);
				
			/*This call will flush the changes saved with msg.saveChanges(). 
			However this is only needed when the content has changed. Changing
			simple Headers like msg.setSendDate(Date) will not require a call
			to saveChanges only this call to flush the changes. It does not hurt
			to have this call anyway. This comment assumes you have used 
			msg.saveChanges() if you have made any changes to the content. This 
			is not required if you have added an attachment by simpling adding it 
			to the content=part object.*/
			msg.saveChanges(); 
			//msg.saveChanges() must be called before transport.sendMessage(msg);
			transport.sendMessage(msg, msg.getAllRecipients());
			}
			finally
			{
			//Close the connection
			transport.close();
			}
		}
		else
		{
			// Transport.send calls saveChanges itself before sending.
			Transport.send(msg);
		}	
    }

}
