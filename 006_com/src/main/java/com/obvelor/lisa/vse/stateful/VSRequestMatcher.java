/*
 * Collects the ids of stored transactions whose request matches one test request, acting as a
 * visitor over stored Request objects. Each visit sorts a match by navigation tolerance: a
 * tolerance means a conversational transaction, null means stateless. The lists only grow, so
 * callers visit every candidate request first and then read getMatchedTransactions.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.IdObjectVisitor;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSRequestMatcher implements IdObjectVisitor<Request>
{
    private static final Logger log = LoggerFactory.getLogger(VSRequestMatcher.class);
    /**
     * Ids are not deduplicated; each matching visit appends one id.
     */
    private List<Long> statelessTransactions = new ArrayList<Long>();
    private List<Long> conversationalTransactions = new ArrayList<Long>();

    private TestExec testExec;
    private Request testRequest;
    
    public VSRequestMatcher(TestExec testExec, Request request)
    {
        this.testExec = testExec;
        this.testRequest = request;
    }
    
    @Override
    public void visit(Request r)
    {
        if (log.isTraceEnabled())
        {
            log.trace("Comparing request to " + r.toJSONString(true));
        }
        // Matching uses the stored request's own match tolerance, not one chosen by the test
        // request.
        if (r.matches(testExec, testRequest, r.getMatchTolerance() ))
        {
            Transaction transaction = r.getTransaction();
            NavigationTolerance navigationTolerance = getNavigationTolerance(transaction);
            // Null is taken as stateless, so a TransactionNode with no tolerance also lands in the
            // stateless list.
            if (navigationTolerance == null)
            {
              statelessTransactions.add(Long.valueOf(transaction.getId()));
            }
            else
            {
            	conversationalTransactions.add(Long.valueOf(transaction.getId()));
            }
        }
    }

	private NavigationTolerance getNavigationTolerance(Transaction transaction) {
		NavigationTolerance navigationTolerance = null;
		// A plain Transaction takes the navigation tolerance of its parent node
		if (transaction instanceof TransactionNode)
		{
			navigationTolerance = ((TransactionNode)transaction).getNavigationTolerance();
		}
		else
			navigationTolerance = transaction.getParent().getNavigationTolerance();
		
		return navigationTolerance;
	}

    public List<Long> getMatchedTransactions() 
    {
    	// Conversational ids come first, then stateless ones. The result is a snapshot, so later
    	// visits do not change a list already returned.
    	List<Long> transactionList = new ArrayList<Long>(conversationalTransactions);
    	transactionList.addAll(statelessTransactions);
    	return Collections.unmodifiableList(transactionList);
    }
}
