/*
 * Forwards element start and end events to the registered SAXEventListener objects, in the order
 * they were added. Subclasses call notifyStartListeners and notifyEndListeners. Each of these
 * holds listenerLock while it walks the list, and adding or removing a listener takes the same
 * lock, so another thread cannot change the list mid-notification.
 */
package com.obvelor.lisa.history;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler for extended xml 
 * 
 *
 */
public class SAXBaseHandler extends DefaultHandler
{
   public static final String ITKO_RPT_LIST="iTKOReportList";
   public static final String ITKO_RPT="iTKOReport";
   
   public static final String TYPE_SUITE="suite";
   public static final String TYPE_TESTCASE="testcase";
   
   private final List<SAXEventListener> listeners=new ArrayList<SAXEventListener>( );
   private final ReentrantLock listenerLock=new ReentrantLock( );
         
   
   /**
    * notify the listeners for the start
    * 
    * @param uri
    * @param localName
    * @param qName
    */
   protected void notifyStartListeners( String uri, String localName, String qName )
   {
      try
      {
         // Listeners run while the lock is held, so a slow listener delays registration from other
         // threads.
         listenerLock.lock( );
         for( SAXEventListener saxListener:listeners )
         {
            saxListener.startElement( uri, localName, qName );
         }
      }
      finally
      {
         listenerLock.unlock( );
      }
   }
   
   protected void notifyEndListeners(  String uri, String localName, String qName )
   {
      try
      {
         listenerLock.lock( );
         for( SAXEventListener saxListener:listeners )
         {
            saxListener.endElement( uri, localName, qName );
         }
      }
      finally
      {
         listenerLock.unlock( );
      }
            
   }
   
   
   public synchronized boolean addSAXListener( SAXEventListener listener )
   {
      try
      {
         listenerLock.lock( );
         // Duplicates are allowed, so a listener added twice is notified twice; ArrayList.add
         // always returns true.
         return this.listeners.add( listener );
      }
      finally
      {
         listenerLock.unlock( );
      }
   }
   
    public synchronized boolean removeSAXListener( SAXEventListener listener )
   {
      try
      {
         listenerLock.lock( );
         // Removes only the first matching entry and returns whether one was found.
         return listeners.remove( listener );
      }
      finally
      {
         listenerLock.unlock( );
      }
   }
   
}
