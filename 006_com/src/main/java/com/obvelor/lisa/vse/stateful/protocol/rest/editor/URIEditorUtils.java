/*
 * Helpers for the REST rule editor that collect display strings for recorded requests, either
 * those that match a given rule or those that match no rule. Each request becomes an OpString
 * holding two strings. One is tested against the RestUrlAnalyser: the operation with any {name}
 * placeholders replaced by argument values. The other is shown to the user: the HTTP method and
 * URI plus any query arguments. Traffic can come from a TransactionIterator, a
 * ConversationIterator, or a list of VSRecordedTransaction that is converted to Request objects.
 * The caller supplies the output list, and collection stops once that list reaches the configured
 * cap.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrlAnalyser;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger.ConversationIterator;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger.TransactionIterator;
import com.obvelor.util.Parameter;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class URIEditorUtils {
	/**
	 * The maximum number of occurrences of Previously Observed Traffic that
	 * will be displayed in the RESTful Rule Editor
	 */
	protected static final int MAX_NO_RECORDS_OBSERVED_TRAFFIC = Rules.getRESTRuleEditorObservedTrafficMaxCount();
	
	/**
	 * The maximum number of occurrences of URLs that don't match any REST Rule
	 * that will be displayed in the RESTful Rule Editor.
	 */
	protected static final int MAX_NO_RECORDS_UNMATCHED_TRAFFIC = Rules.getRESTRuleEditorUnmatchedTrafficMaxCount();
	
	
	/**
	 * Returns false when either the HTTP-Method or the HTTP-URI metadata key is missing. In that
	 * case operationToTest is already set but operationToDisplay is left unset. Example: operation
	 * "/users/{id}" with arguments id=7 and page=2, method GET and URI "/users/7" gives a test
	 * string of "/users/7" and a display string of "GET /users/7?page=2".
	 */
	static boolean createHTTPOpFromRequest(Request req, OpString op) {
	   // Displayed op is the HTTP method and requested URI, plus any query arguments
	   String reqOp = req.getOperation();
	   op.operationToTest = reqOp;
	   StringBuilder opToDisplayBuilder = new StringBuilder();

	   if (req.getMetaData().containsKey("HTTP-Method") && req.getMetaData().containsKey("HTTP-URI")) {
	      opToDisplayBuilder
	         .append(req.getMetaData().get("HTTP-Method"))
	         .append(" ")
	         .append(req.getMetaData().get("HTTP-URI"));
	   } else {
	      return false;
	   }

	   if (req.getArguments().size() > 0) {
		   // If the URI already has a query string, any arguments that are not placeholders are
		   // skipped rather than appended as a second query.
		   boolean queryStringPresent = opToDisplayBuilder.indexOf("?") != -1;
		   boolean bFirst = true;

		   Iterator<Parameter> it = req.getArguments().iterator();
		   while (it.hasNext()) {
	            Parameter p = it.next();
	            String sOpParam = String.format("{%s}", p.getName());
	            if (!reqOp.contains(sOpParam)){
	                if (queryStringPresent) {
	                    continue;
	                }
	        	   if (!bFirst) {
			              // The first extra argument is introduced with "?", and later ones are
			              // joined by the argument list's own delimiter.
			              opToDisplayBuilder.append(req.getArguments().getDelimiter());
			           } else {
			              opToDisplayBuilder.append("?");
			              bFirst = false;
			           }
		           opToDisplayBuilder.append(p.getName())
		                             .append( "=")
		                             .append(p.getValue());		           
		       } else {
	        	   // Every occurrence of the placeholder is replaced, and the replacements build
	        	   // up across loop iterations.
	        	   op.operationToTest = op.operationToTest.replace(sOpParam, p.getValue());
		       }
		   }
	   }
	   
	   op.operationToDisplay = opToDisplayBuilder.toString();
	   
	   return true;
	}

    public static void InvalidRuleDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, ModuleVSE.resources
              .get("HTTPRestDPH.editor.AddRule.Invalid.Message"), ModuleVSE.resources
              .get("HTTPRestDPH.editor.AddRule.Invalid.Title"), JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * The cap is checked after each request, so a list that already holds entries counts them
     * toward MAX_NO_RECORDS_UNMATCHED_TRAFFIC.
     */
    public static void getUnMatchedTraffic(RestUrlAnalyser analyser, TransactionIterator it, List<String> data) {
        while (it.hasNext()) {
           Transaction t = it.next();
           Request req = t.getRequest();
           determineUnmatchedTraffic(analyser, req, data);
           if (data.size() >= MAX_NO_RECORDS_UNMATCHED_TRAFFIC) {
              break;
           }
        }        
     }
    
    private static void determineUnmatchedTraffic(RestUrlAnalyser analyser, Request req, List<String> data) {
        OpString op = new OpString();
        // A request counts as unmatched only if its HTTP metadata is present and the analyser
        // returns no rule. Requests without that metadata are never listed.
        if (createHTTPOpFromRequest(req, op) && analyser.getMatchingRule(op.operationToTest) == null) {
           data.add(op.operationToDisplay);
        }      
    }
    
    public static void getUnMatchedTraffic(RestUrlAnalyser analyser, List<VSRecordedTransaction> allTransactions, List<String> data) {
        for (VSRecordedTransaction transaction : allTransactions) {
            // Recorded transactions that have no request are skipped before conversion.
            if (transaction.getRequest() == null) continue;
            Request req = convertToRequest(transaction);
            determineUnmatchedTraffic(analyser, req, data);
            if (data.size() >= MAX_NO_RECORDS_UNMATCHED_TRAFFIC) {
               break;
            }
         }        
     }

     /**
      * Builds a model Request from the recorded request by passing across its charset, operation,
      * metadata and arguments through the setters.
      */
     private static Request convertToRequest(VSRecordedTransaction transaction) {
        Request req = new Request();
        req.setCharset(transaction.getRequest().getCharset());
        req.setOperation(transaction.getRequest().getOperation());
        req.setMetaData(transaction.getRequest().getMetaData());
        req.setArguments(transaction.getRequest().getArguments());
        return req;
     }
    
    public static void getMatchedTraffic(RestUrlAnalyser analyser, String sRule, TransactionIterator trafficIt, List<String> matches) {
        while (trafficIt.hasNext()) {
         Transaction t = trafficIt.next();
         determineMatchedTraffic(analyser, sRule, t.getRequest(), matches);
         if (matches.size() >= MAX_NO_RECORDS_OBSERVED_TRAFFIC) {
            break;
         }
      }       
    }

    private static void determineMatchedTraffic(RestUrlAnalyser analyser, String sRule, Request request, List<String> matches) {
        OpString op = new OpString();
        // An empty or null test string is never offered to the analyser.
        if (createHTTPOpFromRequest(request, op) && op.operationToTest != null && op.operationToTest.length() > 0) {
           RestUrl match = analyser.getMatchingRule(op.operationToTest);
           if (match != null) {
              String sTrafficsRule = match.getUrl();
              // The traffic is kept only when the rule that the analyser picks has exactly the URL
              // string sRule. Traffic that also fits sRule but resolves to a different rule is
              // excluded.
              if (sRule.equals(sTrafficsRule)) {
                 matches.add(op.operationToDisplay);
              }
           }
        }
    }
    
    public static void getMatchedTraffic(RestUrlAnalyser analyser, String sRule, List<VSRecordedTransaction> allTransactions, List<String> matches) {
        for (VSRecordedTransaction transaction : allTransactions) {
            if (transaction.getRequest() == null) continue;
            Request req = convertToRequest(transaction);
            determineMatchedTraffic(analyser, sRule, req, matches);           
            if (matches.size() >= MAX_NO_RECORDS_OBSERVED_TRAFFIC) {
               break;
            }
         }        
     }
    
    /**
     * Each conversation's transactions are scanned by the iterator overload. The outer check then
     * stops moving on to further conversations once the shared list reaches the cap.
     */
    public static void getMatchedTraffic(RestUrlAnalyser mAnalyser, String sRule, ConversationIterator convIt, List<String> matches) {
        while (convIt.hasNext()) {
           TransactionIterator transIt = convIt.next();
           getMatchedTraffic(mAnalyser, sRule, transIt, matches);
           if (matches.size() >= MAX_NO_RECORDS_OBSERVED_TRAFFIC) {
              break;
           }
        }
    }

    
    /**
     * Holds the pair of strings that createHTTPOpFromRequest fills in. The fields are
     * package-private and are read directly by the determine methods.
     */
    static public class OpString {
	   String operationToTest;
	   String operationToDisplay;
	}	
}
