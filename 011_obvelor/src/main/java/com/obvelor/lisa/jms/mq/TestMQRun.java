/*
 * Manual check that sends one text message to an MQ queue over a TCP client channel and prints
 * what it reads back. main passes fixed connection values to run. run builds the factory directly
 * with the MQ JMS classes, opens an auto-acknowledge session, sends, and then waits on a receive
 * from the same queue. Any exception is printed rather than thrown, and a connection that was
 * opened is closed in the finally block.
 */
package com.obvelor.lisa.jms.mq;

import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class TestMQRun {

    public TestMQRun() {
        super();
    }

    @NonNls
    public static void main(String[] args) {
        // Arguments are, in order, host, channel, queue manager and queue.
        run ("192.168.0.20", "WAS.JMS.SVRCONN", "WAS_example_server1","WAS.PCF.REPLY");
    }

    public static void run(String hostn,String channel, String qManager,String queue){
        MQQueueConnectionFactory myMQ_QCF;
        QueueConnection qConnect = null;
        QueueSession qSession;
        Queue myQ;
        QueueSender   qSender;
        QueueReceiver qReceiver;
        TextMessage receiveOne;
        Message testMessage;
        String theMessage;
        String received;
        
        
        myMQ_QCF = new MQQueueConnectionFactory();
        
        try {
            // An empty host only prints a resource message and skips the run; a null host throws
            // NullPointerException here, which the catch prints.
            if (hostn.length()==0) {
                System.out.println(ModuleESB.resources.get("autogen.jms.mq.TestMQRun.str.0"));
            }else{
            	myMQ_QCF.setHostName(hostn);
            	myMQ_QCF.setTransportType(com.ibm.mq.jms.JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
            	myMQ_QCF.setChannel(channel);
            	myMQ_QCF.setQueueManager(qManager);
            	qConnect = myMQ_QCF.createQueueConnection();
            	// The connection must be started before the receiver can get messages; sending
            	// does not depend on it.
            	qConnect.start();
            	// false gives a non-transacted session, so the send takes effect at once and the
            	// received message is acknowledged automatically.
            	qSession = qConnect.createQueueSession (false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            	myQ = qSession.createQueue(queue);
            	qSender = qSession.createSender(myQ);
                theMessage = ModuleESB.resources.get("autogen.jms.mq.TestMQRun.str.1");
            	testMessage = qSession.createTextMessage(theMessage);
                
                // receive() has no timeout, so the run blocks until some message arrives on the
                // queue, which need not be the one sent. A non-text message fails the cast. The
                // connection is closed when the run ends.
                qReceiver = qSession.createReceiver(myQ);
                qSender.send(testMessage);
                
                receiveOne = (TextMessage) qReceiver.receive();
                received = receiveOne.getText();
                System.out.println("MESSAGE ["+received+"] ");
            }
        }catch (Exception e) {
        e.printStackTrace();
        }finally {
            if (qConnect != null) {
                try {
                    // Closing the connection also closes its session.
                    qConnect.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
    }
}
