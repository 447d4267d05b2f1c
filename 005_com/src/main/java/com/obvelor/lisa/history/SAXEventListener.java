package com.obvelor.lisa.history;

import java.util.EventListener;

/**
 * Told by a {@link SAXBaseHandler} when an element starts and ends.
 */
public interface SAXEventListener extends EventListener
{
   void startElement( String uri, String localName, String qName );

   void endElement( String uri, String localName, String qName );
}
