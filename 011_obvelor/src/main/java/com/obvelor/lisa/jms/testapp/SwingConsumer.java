/*
 * Shows, in a Swing window, the text of messages taken from the JMS queue found as
 * "queue/testQueue" through a naming context built from a host and port. main applies the host and
 * port from the arguments. Then initialize sets the title, opens the JMS connection and receiver,
 * and builds a read-only text area with Start, Stop and Clear buttons. The receiver is the state
 * that setup shares with the button handler: Start registers this frame as its message listener,
 * Stop removes it, and onMessage puts each text message's body into the area.
 */
package com.obvelor.lisa.jms.testapp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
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
 * A simple text consumer that receives messages from a JMS queue and
 * displays the text of the messages in a text area.  The SwingConsumer class
 * receives JMS text messages asynchronously using a JMS QueueReceiver and a
 * JMS  MessageListener.
 */
public class SwingConsumer extends JFrame implements ActionListener, MessageListener {

    /**
     * Host and port of the naming service, 1099 by default. They must be set before initialize,
     * which reads them for both the title and the context lookup.
     */
    @NonNls
    private String hostname = "localhost"; //$NON-NLS-1$
    private int port = 1099;
	
	private JButton startButton;
	private JButton stopButton;
	private JTextArea textArea;

	/**
	 * The only JMS object kept after initializeJMS returns; the Start and Stop handlers attach and
	 * detach the listener on it.
	 */
	private QueueReceiver queueReceiver;
	
	/**
	 * Create components and initialize JMS.
	 */
	private void initialize() throws NamingException, JMSException {
		// The title comes from a resource pattern filled with three arguments: the queue name, the
		// host and the port.
		setTitle (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.1", //$NON-NLS-1$
			new Object[] {"queue/testQueue", getHostname(), //$NON-NLS-1$
				Integer.valueOf(getPort())}));
		setState(NORMAL);
		setSize(Utils.DEFAULT_SIZE);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
    	
		// JMS is set up before any component is built, so a lookup or connection failure ends
		// initialize with an exception before any window content exists.
		initializeJMS();

		JPanel contentPanel = new JPanel(new BorderLayout());
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setLineWrap(false);
		JScrollPane scrollPane = new JScrollPane(textArea);
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		startButton = new JButton(ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.2")); //$NON-NLS-1$
		startButton.setActionCommand (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.3")); //$NON-NLS-1$
		startButton.addActionListener (this);
		stopButton = new JButton(ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.4")); //$NON-NLS-1$
		stopButton.setActionCommand (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.5")); //$NON-NLS-1$
		stopButton.addActionListener (this);
		// Stop starts disabled because no listener is registered yet; the two buttons are kept in
		// opposite states so only the valid next action is offered.
		stopButton.setEnabled(false);
		JButton clearButton = new JButton(ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.6")); //$NON-NLS-1$
		clearButton.setActionCommand (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.7")); //$NON-NLS-1$
		clearButton.addActionListener (this);
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(clearButton);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);

		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Initialize JMS connection, session and receiver, and start the connection.
	 */
	private void initializeJMS() throws NamingException, JMSException {
		InitialContext ctx = Utils.createInitialContext (getHostname(), getPort());
			
		Object obj = ctx.lookup("ConnectionFactory"); //$NON-NLS-1$
		QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) obj;
		QueueConnection queueConnection = queueConnectionFactory.createQueueConnection();
		QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		obj = ctx.lookup ("queue/testQueue"); //$NON-NLS-1$
		Queue queue = (Queue) obj;
		queueReceiver = queueSession.createReceiver (queue);
		// The connection is started here, but no listener is set and no receive call is made, so
		// no message is consumed until Start registers one.
		queueConnection.start();
	} 
	  
	/**
	 * Handle button presses.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Commands are matched against the same resource keys that initialize passed to
		// setActionCommand: str.3 for Start, str.5 for Stop and str.7 for Clear.
		String actionCommand = event.getActionCommand();
		if (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.3").equals(actionCommand)) { //$NON-NLS-1$
			try {
				queueReceiver.setMessageListener (this);
				stopButton.setEnabled(true);
				startButton.setEnabled(false);
			} catch (JMSException jmsException) {
				System.err.println (ModuleESB.resources.get(
					"autogen.jms.testapp.SwingConsumer.str.9")); //$NON-NLS-1$
				jmsException.printStackTrace();
				// If registering fails, the buttons go back to the not-listening state so Start
				// can be tried again.
				stopButton.setEnabled(false);
				startButton.setEnabled(true);
			}
		} else if (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.5").equals(actionCommand)) { //$NON-NLS-1$
			try {
				queueReceiver.setMessageListener (null);
				startButton.setEnabled(true);
				stopButton.setEnabled(false);
			} catch (JMSException jmsException) {
				System.err.println (ModuleESB.resources.get(
					"autogen.jms.testapp.SwingConsumer.str.10")); //$NON-NLS-1$
				jmsException.printStackTrace();
				// If detaching fails, the listener is taken to be still attached, so Stop stays
				// enabled and Start stays disabled.
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
			}
		} else if (ModuleESB.resources.get(
			"autogen.jms.testapp.SwingConsumer.str.7").equals(actionCommand)) { //$NON-NLS-1$
			// Passing null empties the text area.
			textArea.setText(null);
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
		SwingConsumer consumer = new SwingConsumer();

		// Both arguments are optional: the first is the host and the second the port, so "broker
		// 2099" uses host broker on port 2099. A port that does not parse is reported and the
		// default is kept.
		if (args.length >= 1) {
			consumer.setHostname(args[0]);
		}
		if (args.length >= 2) {
			try {
				consumer.setPort(Integer.parseInt(args[1]));
			} catch (NumberFormatException numberFormatException) {
				System.err.println ("Couldn't parse integer: " //$NON-NLS-1$
					+ args[1]);
			}
		}
		// initialize must follow the setters because it reads the host and port; its exceptions
		// leave main before the window is made visible.
		consumer.initialize();
		consumer.setVisible(true);
	}
 
	/**
	 * Asynchronous JMS message receiver.
	 */
	public void onMessage(Message message) {
		// Messages that are not TextMessage are skipped. Each text message replaces the whole
		// area, so only the latest one stays visible.
		if (message instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) message;
			try {
				textArea.setText (textMessage.getText());
			} catch (JMSException jmsException) {
				System.err.println (ModuleESB.resources.get(
					"autogen.jms.testapp.SwingConsumer.str.11")); //$NON-NLS-1$
				jmsException.printStackTrace();
			}
		}
	}
}
