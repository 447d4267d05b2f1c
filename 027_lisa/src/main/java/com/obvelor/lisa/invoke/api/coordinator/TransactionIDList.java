package com.obvelor.lisa.invoke.api.coordinator;

import java.util.Collection;

/**
 * Holds a collection of TransactionID values, reached through getTestList and setTestList, with no
 * schema attributes of its own.
 */
public class TransactionIDList
{
    
    private Collection<TransactionID> testList;

    
    public Collection<TransactionID> getTestList()
    {
        return testList;
    }

   
    public void setTestList(Collection<TransactionID> testList)
    {
        this.testList = testList;
    }

    
}
