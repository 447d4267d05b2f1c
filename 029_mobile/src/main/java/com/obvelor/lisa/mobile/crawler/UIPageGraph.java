/*
 * Keeps a crawl's page graph: each distinct view source becomes a UIPage, found both by the
 * SHA-256 hash of that source and by its id. Each addPage call also links the previous page to the
 * current one through the action taken. Root pages get plain numeric ids counted from 0. A view
 * judged an update of the previous page becomes a variant of that page's root, with an id such as
 * "3.1". The graph is read from and written to XML files with the "appgraph" extension, and static
 * helpers find such files under a folder and read their app id from the first element.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.mobile.utils.XmlWriter;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.Base64;
import com.obvelor.util.XMLSAXSupport;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Describes the connections between UI pages. Many UI pages can goto one UI page.  pages(node)
 * are connected by transition(edge).
 */
public class UIPageGraph implements IWriteXML, VoyagerXmlConstants
{

   private static final Log logger = LogFactory.getLog(UIPageGraph.class);

   public static final String FILE_EXTENSION = "appgraph"; //NON-NLS-1$

   private static final String START_ID = "0"; //NON-NLS-1$

   private File appFile;
   private String appId;
   private String assetUrl;

   /**
    * Listeners are called from addPage on a copy of this list, so a listener may add or remove
    * listeners during its callback.
    */
   private List<UIPageGraphListener> listeners = Collections.synchronizedList(new ArrayList<UIPageGraphListener>());

   /**
    * Next root page id: addPage takes and increments it for each new non-variant page, and
    * loadPageGraph increments it once per loaded root page.
    */
   int nextPageIndex = 0;

   /**
    * pages keyed by the hash of their view source
    */
   private Map<String, UIPage> pagesByHash = new HashMap<String, UIPage>();

   /**
    * pages keyed by their page-id
    */
   private Map<String, UIPage> pagesById = new HashMap<String, UIPage>();

   /**
    * Keyed by UIDataProperty.getKey(), so a later property with the same key replaces the earlier
    * one.
    */
   private Map<String, UIDataProperty> dataProperties = new HashMap<String, UIDataProperty>();

   ThreadLocal<UIPage> prevMergePage = new ThreadLocal<UIPage>();

   public UIPageGraph()
   {
   }

   /**
    * Only adds or replaces: properties already held whose keys are absent from the list stay in
    * the graph.
    */
   public void mergeDataProperties( List<UIDataProperty> properties )
   {
      for( UIDataProperty property : properties )
      {
         dataProperties.put( property.getKey(), property );
      }
   }

   public List<UIDataProperty> getDataProperties()
   {
      List<UIDataProperty> properties = new ArrayList<UIDataProperty>( dataProperties.values() );
      // Uses the properties' natural order, the same order writeXml uses for them.
      Collections.sort( properties );
      return properties;
   }

   public void addListener( UIPageGraphListener listener )
   {
      listeners.add( listener );
   }

   public void removeListener( UIPageGraphListener listener )
   {
      listeners.remove( listener );
   }

   /**
    * Also recomputes appId from the file's application info; a null file gives a null id.
    */
   public void setAppFile( File app )
   {
      appFile = app;
      updateAppId();
   }

   public File getAppFile()
   {
      return appFile;
   }

   public String getAppId()
   {
      return appId;
   }

   private void updateAppId()
   {
      if( appFile == null )
      {
         appId = null;
      }
      else
      {
         appId = getAppId( appFile );
      }
   }

   public String getAssetUrl()
   {
      return assetUrl;
   }

   public void setAssetUrl( String url )
   {
      assetUrl = url;
   }

   /**
    * Keeps the name up to its first dot and appends ".appgraph" in the same folder. For example,
    * "app.v1.ipa" gives "app.appgraph", while ".hidden" (dot at index 0) is kept whole and gives
    * ".hidden.appgraph".
    */
   public static File correctGraphFilename( File file )
   {
      String name = file.getName();
      int ext = name.indexOf( '.' );
      if( ext > 0 )
      {
         name = name.substring( 0, ext );
      }
      name = name + '.' + FILE_EXTENSION;
      return new File( file.getParentFile(), name );
   }

   /**
    * Returns the value of the first key present, checking CFBundleIdentifier before activityName.
    * It returns null if neither key is present, or if reading the application info throws a
    * FileException, which is logged.
    */
   public static String getAppId( File file )
   {
      String result = null;
      try
      {
         Map<String, Object> info = FileUtils.getApplicationInfo( file );
         String[] idKeys = new String[] {//
         "CFBundleIdentifier", //
               "activityName" //
         };
         for( String key : idKeys )
         {
            Object value = info.get( key );
            if( value != null )
            {
               result = value.toString();
               break;
            }
         }
      }
      catch( FileException e )
      {
         logger.error( e.getMessage(), e );
      }
      return result;
   }

   /**
    * Root pages are those whose id has no dot; they are sorted by string comparison, so "10" comes
    * before "2".
    */
   public synchronized List<UIPage> getRootPages()
   {
      List<UIPage> result = new ArrayList<UIPage>();
      for( UIPage page : pagesById.values() )
      {
         if( isRootId( page.id ) )
         {
            result.add( page );
         }
      }
      Collections.sort( result, new Comparator<UIPage>()
      {
         public int compare( UIPage p1, UIPage p2 )
         {
            return p1.id.compareTo( p2.id );
         }
      } );
      return result;
   }

   public synchronized int getPageCount()
   {
      return pagesById.size();
   }

   public synchronized UIPage getPage( String pageId )
   {
      return pagesById.get( pageId );
   }

   /**
    * Looks up the page by the hash of viewSrc; a known view is reused with isNew false. The
    * previous page is found by hashing prevViewSrc and gets a link to this page by action, whether
    * or not this page is new. A new view judged an UPDATE gets the id rootId.n, where n is the
    * root's current variant count: root "3" with two variants gives "3.2". Otherwise the page
    * takes the next root number.
    */
   public synchronized UIPage addPage( String pageSrc, String jsonPageSrc, String viewSrc, String screenshot, String prevViewSrc, CrawlerAction action )
   {
      UIPage prevPage = null;
      String hash = hash( viewSrc );
      if( prevViewSrc != null )
      {
         String prevHash = hash( prevViewSrc );
         prevPage = pagesByHash.get( prevHash );
      }
      boolean isNew = false;
      UIPage page = pagesByHash.get( hash );
      if( page == null )
      {
         isNew = true;
         String id = null;
         if( prevViewSrc != null )
         {
            UIStateDiff.UIDiff diff = UIStateDiff.compareUIPages( viewSrc, prevViewSrc );
            if( diff == UIStateDiff.UIDiff.UPDATE )
            {
               String rootId = getRootId( prevPage.id );
               UIPage rootPage = pagesById.get( rootId );
               int variantId = rootPage.variants.size();
               id = rootId + '.' + variantId;
               page = new UIPage( this, id, viewSrc, pageSrc, jsonPageSrc );
               rootPage.variants.add( page );
            }
         }
         if( id == null )
         {
            // The counter is consumed only when no variant id was made, so variants never use up
            // root numbers.
            id = Integer.toString( nextPageIndex++ );
         }
         if( page == null )
         {
            page = new UIPage( this, id, viewSrc, pageSrc, jsonPageSrc );
         }
         page.setScreenShot( screenshot );
         pagesByHash.put( hash, page );
         pagesById.put( id, page );
         logger.debug( "Added page: " + page );
      }
      if( prevPage != null )
      {
         prevPage.addLink( page.id, action );
      }
      if( !listeners.isEmpty() )
      {
         List<UIPageGraphListener> copy = new ArrayList<UIPageGraphListener>( listeners );
         // Listeners learn whether the page is a root and whether this call created it; they are
         // called while the graph's lock is held.
         boolean isRoot = isRootId( page.id );
         for( UIPageGraphListener listener : copy )
         {
            listener.visitedPage( page, isRoot, isNew );
         }
      }
      return page;
   }

   public UIPage getStartPage()
   {
      return pagesById.get( START_ID );
   }

   public static boolean isStartId( String pageId )
   {
      return START_ID.equals( pageId );
   }

   /**
    * A page id with no dot is a root; any dot marks a variant.
    */
   public static boolean isRootId( String pageId )
   {
      return pageId.indexOf( '.' ) < 0;
   }

   /**
    * strip the variant part from a page-id
    */
   public static String getRootId( String pageId )
   {
      int index = pageId.indexOf( '.' );
      if( index > 0 )
      {
         return pageId.substring( 0, index );
      }
      return pageId;
   }

   /**
    * Joins the target id and the action string with " by ", so two links to the same page by the
    * same action give the same key.
    */
   static String getHashLinkId( String toPageId, String action )
   {
      return toPageId + " by " + action; //$NON-NLS-1$
   }

   @SuppressWarnings("restriction")
   static String hash( String pageState )
   {
      try
      {
         MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
         byte[] hashedBytes = messageDigest.digest( pageState.getBytes() );
         String hash = Base64.encodeBytes( hashedBytes );
         return hash;
      }
      catch( NoSuchAlgorithmException e )
      {
         logger.error( "Failed to generate hash", e ); //$NON-NLS-1$
         throw new RuntimeException( e );
      }
   }

   /**
    * Parses only as far as the first start element. Its handler stores that element's appId
    * attribute and throws a SAXException to stop, which the catch below absorbs. The result is
    * null if no element was reached or the attribute is absent, and the stream is closed in every
    * case.
    */
   public static String loadAppId( File graphFile ) throws IOException
   {
      final String[] result = new String[1];
      InputStream in = new FileInputStream( graphFile );
      try
      {
         new XMLSAXSupport().doParse( in, new XMLSAXSupport.SAXAdapter()
         {
            @Override
            public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException
            {
               result[0] = atts.getValue( "appId" );
               throw new SAXException(); // Stop the parsing
            }

            @Override
            public void fatalError( SAXParseException exception ) throws SAXException
            {
               // everything failed?!
            }
         } );
      }
      catch( SAXException e )
      {
         // probably we stopped
      }
      finally
      {
         in.close();
      }
      return result[0];
   }

   /**
    * Walks projectRoot recursively and maps each ".appgraph" file whose first element has an appId
    * to that id. Unreadable folders and files that fail to parse are left out.
    */
   public static Map<File, String> getAvailableGraphFiles( File projectRoot )
   {
      Map<File, String> result = new HashMap<File, String>();
      getAvailableGraphFiles( projectRoot, result );
      return result;
   }

   private static Map<File, String> getAvailableGraphFiles( File projectRoot, Map<File, String> result )
   {
      File[] files = projectRoot.listFiles( new FileFilter()
      {
         public boolean accept( File pathname )
         {
            return pathname.isDirectory() || pathname.isFile() && pathname.getName().endsWith( '.' + UIPageGraph.FILE_EXTENSION );
         }
      } );
      // not a directory or not readable
      if( files == null )
      {
         return result;
      }
      for( File f : files )
      {
         if( f.isDirectory() )
         {
            getAvailableGraphFiles( f, result );
         }
         else
         {
            try
            {
               String appId = UIPageGraph.loadAppId( f );
               if( appId != null )
               {
                  result.put( f, appId );
               }
            }
            catch( Exception ex )
            {
               // don't include this file
            }
         }
      }
      return result;
   }

   /**
    * Checks only that the name ends with the extension text, then requires loadAppId to find an
    * app id; any failure gives false.
    */
   public static boolean isAppGraphFile( File f )
   {
      if( f.getName().endsWith( UIPageGraph.FILE_EXTENSION ) )
      {
         try
         {
            return UIPageGraph.loadAppId( f ) != null;
         }
         catch( Exception ex )
         {
            // doesn't include this file
         }
      }
      return false;
   }

   /**
    * Parse errors reach the caller as an IOException wrapping the SAXException.
    */
   public void loadPageGraph( InputStream is ) throws IOException
   {
      try
      {
         Document doc = XMLUtils.openXMLDoc( is, false );
         loadPageGraph( this, doc );
      }
      catch( SAXException e )
      {
         throw new IOException( e );
      }
   }

   /**
    * Fills the graph from a PageGraph element. appId is always replaced from the XML, but appFile
    * is only taken from it when not already set, for example by setAppFile. Pages for which
    * loadPage returns null are skipped.
    */
   public static void loadPageGraph( UIPageGraph graph, Document doc )
   {
      Element root = doc.getDocumentElement();
      graph.appId = root.getAttribute( "appId" );
      if( graph.appFile == null )
      {
         graph.appFile = new File( root.getAttribute( "appFile" ) );
      }
      graph.assetUrl = DOMTraversal.getAttributeOrNull( root, "assetURL" );

      Element properties = XMLUtils.findChildElement( root, "DataProperties" );
      if( properties != null )
      {
         for( Element property : DOMTraversal.childrenOf( properties ) )
         {
            UIDataProperty dataProperty = UIDataProperty.loadDataProperty( graph, property );
            graph.dataProperties.put( dataProperty.getKey(), dataProperty );
         }
      }

      Element pages = XMLUtils.findChildElement( root, "Pages" );
      for( Element pageXml : XMLUtils.getChildNodeList( pages, "page" ) )
      {
         UIPage page = UIPage.loadPage( graph, pageXml );
         if( page == null )
         {
            continue;
         }
         String id = page.getId();
         if( isRootId( id ) )
         {
            // After loading, nextPageIndex equals the number of root pages read, and new root ids
            // count on from there.
            graph.nextPageIndex++;
         }
         graph.pagesById.put( id, page );
         graph.pagesByHash.put( page.hash, page );
      }

      // Variants are reattached only after all pages are loaded, because pages may come in any
      // order. The prefix includes the dot, so "3.1" joins root "3" but "31" does not. Variants
      // are added in HashMap order, not by variant number.
      for( UIPage page : graph.getRootPages() )
      {
         String idPrefix = page.getId() + '.';
         for( UIPage subPage : graph.pagesById.values() )
         {
            if( subPage.getId().startsWith( idPrefix ) )
            {
               page.variants.add( subPage );
            }
         }
      }
   }

   /**
    * save/marshal as XML
    */
   public void writeXML( java.io.PrintWriter pw )
   {
      writeXml( new com.obvelor.lisa.mobile.utils.XmlWriter( pw ) );
   }

   /**
    * save/marshal as XML
    */
   public synchronized void writeXml( XmlWriter xml )
   {
      // appFile must be set, since its absolute path is written. DataProperties is written only
      // when non-empty and in sorted order; pages are written in pagesById iteration order.
      xml.openTag( "PageGraph", "appId", appId, "appFile", appFile.getAbsolutePath(), "assetURL", assetUrl );
      if( dataProperties.size() > 0 )
      {
         xml.openTag( "DataProperties" );
         List<UIDataProperty> properties = new ArrayList<UIDataProperty>( dataProperties.values() );
         Collections.sort( properties );
         for( UIDataProperty property : properties )
         {
            property.writeXml( xml );
         }
         xml.closeTag();
      }
      xml.openTag( "Pages" );
      for( UIPage page : pagesById.values() )
      {
         page.writeXML( xml );
      }
      xml.close();
   }

   /**
    * Called by addPage once per visited page, including revisits of known pages.
    */
   public interface UIPageGraphListener
   {
      void visitedPage( UIPage page, boolean isRoot, boolean isNew );
   }
}
