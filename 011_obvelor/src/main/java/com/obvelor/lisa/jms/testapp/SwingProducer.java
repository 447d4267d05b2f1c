/*
 * Sends the contents of an editable Swing text area as a JMS text message to the queue found as
 * "queue/testQueue" through a naming context built from a host and port. main applies the host and
 * port from the arguments. Then initialize creates the session and sender before building the text
 * area and a single Send button. actionPerformed uses the session and sender on each press to
 * build a message from the current text and send it.
 */
package com.obvelor.lisa.jms.testapp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A simple text producer that sends messages to a JMS queue with the text
 * from a text area in the GUI.  The SwingProducer class sends JMS text
 * messages using a JMS QueueSender.
 */
public class SwingProducer extends JFrame implements ActionListener {
	
    /**
     * Host and port of the naming service, 1099 by default; initialize reads them, so they must be
     * set before it runs.
     */
    @NonNls
    private String hostname = "localhost"; //$NON-NLS-1$
    private int port = 1099;
	
	/**
	 * The session is kept because every send needs it to create the TextMessage; the sender is
	 * bound to the queue.
	 */
	private QueueSession queueSession;
	private QueueSender queueSender;
	private JTextArea textArea;
	
	/**
	 * Create components and initialize JMS.
	 */
	private void initialize() throws NamingException, JMSException {
		setTitle (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingProducer.str.0", //$NON-NLS-1$
			new Object[] {"queue/testQueue", getHostname(), //$NON-NLS-1$
				Integer.valueOf(getPort())}));
		setState(NORMAL);
		setSize(Utils.DEFAULT_SIZE);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
    	
		// JMS is set up before the components, so a lookup or connection failure stops initialize
		// before any window content is built.
		initializeJMS();

		JPanel contentPanel = new JPanel(new BorderLayout());
		textArea = new JTextArea();
		textArea.setEditable(true);
		textArea.setLineWrap(true);
		JScrollPane scrollPane = new JScrollPane(textArea);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton sendButton = new JButton(ModuleESB.resources.get(
			"autogen.jms.testapp.SwingProducer.str.1")); //$NON-NLS-1$
		sendButton.setActionCommand (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingProducer.str.2")); //$NON-NLS-1$
		sendButton.addActionListener (this);
		buttonPanel.add(sendButton);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Initialize JMS connection, session, and sender.
	 */
	private void initializeJMS() throws NamingException, JMSException {
		InitialContext ctx = Utils.createInitialContext (getHostname(), getPort());
			
		Object obj = ctx.lookup("ConnectionFactory"); //$NON-NLS-1$
		QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) obj;
		QueueConnection queueConnection = queueConnectionFactory.createQueueConnection();
		queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		obj = ctx.lookup ("queue/testQueue"); //$NON-NLS-1$
		Queue queue = (Queue) obj;
		// The connection is never started; in JMS, starting only controls delivery to consumers,
		// so sending works without it.
		queueSender = queueSession.createSender(queue);
	} 

	/**
	 * Handle button presses.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		// Matched against the str.2 key that initialize gave the Send button as its action
		// command.
		if (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingProducer.str.2").equals(actionCommand)) { //$NON-NLS-1$
			try {
				// The whole current text is sent, including an empty string when the area is
				// empty. The area is not cleared afterwards, so a second press sends the same text
				// again.
				TextMessage textMessage = 
					queueSession.createTextMessage(textArea.getText());
				queueSender.send(textMessage);
			} catch (JMSException jmsException) {
				// A failed send is only reported; the text stays in place for another try.
				System.err.println (ModuleESB.resources.get(
					"autogen.jms.testapp.SwingProducer.str.3")); //$NON-NLS-1$
				jmsException.printStackTrace();
			} 
		} 
	}

	/* Getters and setters */
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Main program.
	 */
    @NonNls
	static public void main(String[] args) throws Exception {
		SwingProducer producer = new SwingProducer();

		// The first argument is the host and the second the port; a port that does not parse is
		// reported and 1099 is kept.
		if (args.length >= 1) {
			producer.setHostname(args[0]);
		}
		if (args.length >= 2) {
			try {
				producer.setPort(Integer.parseInt(args[1]));
			} catch (NumberFormatException numberFormatException) {
				System.err.println ("Couldn't parse integer: " //$NON-NLS-1$
					+ args[1]);
			}
		}
		// initialize must follow the setters because it reads the host and port; its exceptions
		// leave main before the window is shown.
		producer.initialize();
		producer.setVisible(true);
	}

}
