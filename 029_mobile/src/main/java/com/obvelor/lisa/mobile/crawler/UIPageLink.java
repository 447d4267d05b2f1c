package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.utils.XmlWriter;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Represents a link between pages in the application.<br>
 * This class is used by {@link UIPage}s to visualize links in a graph in terms of the title of the
 * target page and the action.
 * the transition (edge) of the page graph
 * 
 */
public class UIPageLink implements IWriteXML
{

   static final String ROOT_TAG = "link"; //NON-NLS-1$
   private static final String FROM_ATTR = "from"; //NON-NLS-1$
   private static final String TO_ATTR = "to"; //NON-NLS-1$

   /**
    * Kept so toString can look up the target page's title.
    */
   final UIPageGraph graph;
   final String fromPageId;
   final String toPageId;
   final CrawlerAction action;

   UIPageLink( UIPageGraph graph, String fromPageId, String toPageId, CrawlerAction action )
   {
      this.graph = graph;
      this.fromPageId = fromPageId;
      this.toPageId = toPageId;
      this.action = action;
   }

   public String getToPageId()
   {
      return toPageId;
   }

   public String getFromPageId()
   {
      return this.fromPageId;
   }

   public CrawlerAction getAction()
   {
      return action;
   }

   @Override
   public String toString()
   {
      // Requires the target page to be in the graph when toString is called.
      UIPage toPage = graph.getPage( toPageId );
      return toPage.getTitle() + " <- " + action; //NON-NLS-1$
   }

   public void writeXML( PrintWriter pw )
   {
      writeXML( new com.obvelor.lisa.mobile.utils.XmlWriter( pw ) );
   }

   public void writeXML( XmlWriter xml )
   {
      // The action is written as a child element, which loadPageLink reads back from "action".
      xml.openTag( UIPageLink.ROOT_TAG, FROM_ATTR, fromPageId, TO_ATTR, toPageId );
      action.writeXML( xml );
      xml.closeTag();
   }

   public String getHashLinkId()
   {
      return UIPageGraph.getHashLinkId( toPageId, action.getActionString() );
   }

   static UIPageLink loadPageLink( UIPageGraph parent, UIPage source, Element xml )
   {
      String fromPageId = xml.getAttribute( FROM_ATTR );
      String toPageId = xml.getAttribute( TO_ATTR );
      Element actionXml = XMLUtils.findChildElement( xml, "action" );
      // The source page is passed through to action loading; the from id comes from the attribute.
      CrawlerAction action = CrawlerAction.loadAction( source, actionXml );
      return new UIPageLink( parent, fromPageId, toPageId, action );
   }
}
