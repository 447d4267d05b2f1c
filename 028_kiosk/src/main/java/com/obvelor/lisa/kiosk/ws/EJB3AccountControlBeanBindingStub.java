package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Calendar;

import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * SOAP client of the EJB3AccountControlBean service.
 */
public class EJB3AccountControlBeanBindingStub extends BindingStub implements EJB3AccountControlBean {

    /** The security token sent with every call, as the sessionToken header. */
    public String sessionToken;

    public EJB3AccountControlBeanBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        super(endpointURL, service);
    }

    protected void addHeaders(Call call) {
        if (sessionToken != null)
            call.addHeader(new SOAPHeaderElement(NS, "sessionToken", sessionToken));
    }

    public String addAccount(String userId, Account account) throws RemoteException {
        return (String) invoke("addAccount", String.class, new Class<?>[] { String.class, Account.class }, userId, account);
    }

    public boolean deleteAccount(String userId, String accountId) throws RemoteException {
        return ((Boolean) invoke("deleteAccount", Boolean.class, new Class<?>[] { String.class, String.class }, userId, accountId)).booleanValue();
    }

    public String depositMoney(String id, BigDecimal amount, String description) throws RemoteException {
        return (String) invoke("depositMoney", String.class, new Class<?>[] { String.class, BigDecimal.class, String.class }, id, amount, description);
    }

    public Account getAccount(String id) throws RemoteException {
        return (Account) invoke("getAccount", Account.class, new Class<?>[] { String.class }, id);
    }

    public Transaction getTransaction(String id, String transactionId) throws RemoteException {
        return (Transaction) invoke("getTransaction", Transaction.class, new Class<?>[] { String.class, String.class }, id, transactionId);
    }

    public Transaction[] getTransactions(String id, Calendar fromDate, Calendar toDate) throws RemoteException {
        return (Transaction[]) invoke("getTransactions", Transaction[].class, new Class<?>[] { String.class, Calendar.class, Calendar.class }, id, fromDate, toDate);
    }

    public Account[] listAccounts(String userId) throws RemoteException {
        return (Account[]) invoke("listAccounts", Account[].class, new Class<?>[] { String.class }, userId);
    }

    public String transferMoney(String fromId, String toId, BigDecimal amount, String description) throws RemoteException {
        return (String) invoke("transferMoney", String.class, new Class<?>[] { String.class, String.class, BigDecimal.class, String.class }, fromId, toId, amount, description);
    }

    public String withdrawMoney(String id, BigDecimal amount, String description) throws RemoteException {
        return (String) invoke("withdrawMoney", String.class, new Class<?>[] { String.class, BigDecimal.class, String.class }, id, amount, description);
    }
}
