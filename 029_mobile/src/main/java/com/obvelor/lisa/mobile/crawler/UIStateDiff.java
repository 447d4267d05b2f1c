/*
 * Classifies how two view sources differ as SAME, UPDATE or NEW_PAGE. It diffs the XML strings
 * with XMLDiffEngine, counts added and deleted elements, and compares the deletions with the
 * number of elements in prevPage. NEW_PAGE results from a changed attribute on a "title" path,
 * from deletions reaching half the element count, or from any failure. UPDATE results from other
 * element changes, and SAME from none.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.xml.xmldiff.XMLDiffEngine;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult;
import com.obvelor.util.XMLUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UIStateDiff
{
   private static Log logger = LogFactory.getLog( UIStateDiff.class );

   public enum UIDiff {
      SAME, UPDATE, NEW_PAGE
   }

   public static UIDiff compareUIPages( String prevPage, String currentPage )
   {
      try
      {
         // Each '=' followed by a character other than a double quote is replaced, together with
         // that character, by '~'. So a=b becomes a~, while attr="x" is untouched. Only these
         // altered strings are diffed; the element count below uses the raw prevPage.
         String hackPrevPage = prevPage.replaceAll( "=[^\"]", "~" );
         String hackCurrentPage = currentPage.replaceAll( "=[^\"]", "~" );

         // xml diff : xpath of changes
         List<XMLDiffResult> xmlDiffResult = XMLDiffEngine.computeDifferences( hackPrevPage, hackCurrentPage, null );
         if( !xmlDiffResult.isEmpty() )
         {
            Document doc = XMLUtils.openXMLDocFromStrBuffer( prevPage, false );
            // "*" under the document element matches all descendant elements but not the root
            // element itself.
            NodeList targetNodes = doc.getDocumentElement().getElementsByTagName( "*" );
            int addedCount = 0;
            int deleteCount = 0;
            for( XMLDiffResult diff : xmlDiffResult )
            {
               switch( diff.getType() )
               {
                  case ELEMENT_ADDED :
                     addedCount++;
                     break;
                  case ELEMENT_DELETED :
                     deleteCount++;
                     break;
                  case ATTRIBUTE_ADDED :
                  case ATTRIBUTE_VALUE_CHANGED :
                  case ATTRIBUTE_DELETED :
                  {
                     String attrXPath = ( (XMLDiffResult.AttributeDiffResult)diff ).getFirstXPath();
                     // A changed attribute whose XPath contains "title" gives NEW_PAGE at once.
                     if( attrXPath.contains( "title" ) )
                     {
                        return UIDiff.NEW_PAGE;
                     }
                  }
                     break;
                  default :
                     break;
               }
               if( diff.getType() != XMLDiffResult.Type.ELEMENT_DELETED )
                  logger.debug( diff.getType() );
            }

            // Integer division: 9 elements give a threshold of 4. With 0 or 1 elements the
            // threshold is 0, so any reported difference gives NEW_PAGE.
            int prevNodeCount = targetNodes.getLength();
            // With 10 previous elements, 5 deletions reach the threshold of 5.
            if( deleteCount >= prevNodeCount / 2 )
               return UIDiff.NEW_PAGE;
            // Reached when the only differences were attribute changes outside "title" paths.
            if( deleteCount == 0 && addedCount == 0 )
               return UIDiff.SAME;
            return UIDiff.UPDATE;
         }
         // With no differences, the pages are the same.
         return UIDiff.SAME;
      } catch( Throwable e )
      {
         logger.error( e.getMessage(), e );
      }
      // Any Throwable, including an XML parse failure, is logged and the pages are treated as
      // different.
      return UIDiff.NEW_PAGE;
   }
}
