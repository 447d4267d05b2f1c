package com.obvelor.lisa.kiosk.ws;

import java.math.BigDecimal;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * Account control bean interface.
 */
public interface EJB3AccountControlBean extends Remote {

	/**
	 * Adds an account to a user.
	 * 
	 * @param userId
	 *            the ID of the user to add the account to.
	 * @param account
	 *            the account to add.
	 * @return the ID of the new account.
	 * @throws RemoteException
	 *             if the accounts could not be created.
	 */
	public String addAccount(String userId, Account account)
			throws RemoteException;

	/**
	 * Deletes an account.
	 * 
	 * @param userId
	 *            the ID of the user to delete from.
	 * @param accountId
	 *            the ID of the account to delete.
	 * @throws RemoteException
	 *             if the account could not be found.
	 */
	public boolean deleteAccount(String userId, String accountId)
			throws RemoteException;

	/**
	 * Deposits money into an account. This call is limited to ATM tokens.
	 * 
	 * @param id
	 *            the ID of the account to deposit into.
	 * @param amount
	 *            the amount of money to deposit.
	 * @param description
	 *            a description of the new transaction.
	 * @return a success message.
	 * @throws RemoteException
	 *             if the account could not be found.
	 */
	public String depositMoney(String id, BigDecimal amount, String description)
			throws RemoteException;

	/**
	 * Returns an account. This call is limited to ATM tokens.
	 * 
	 * @param id
	 *            the ID of the account to retrieve.
	 * @return the account object.
	 * @throws RemoteException
	 *             if the account could not be found.
	 */
	public Account getAccount(String id) throws RemoteException;

	/**
	 * Returns a transaction. This call is limited to ATM tokens.
	 * 
	 * @param id
	 *            the ID of the account to get the transaction from.
	 * @param transactionId
	 *            the ID of the transaction.
	 * @return the transaction object.
	 * @throws RemoteException
	 *             if the account could not be found.
	 */
	public Transaction getTransaction(String id, String transactionId)
			throws RemoteException;

	/**
	 * Returns the transactions for an account. This call is limited to ATM
	 * tokens.
	 * 
	 * @param id
	 *            the ID of the account to get the transaction from.
	 * @param fromDate
	 *            the earliest date to get transactions from.
	 * @param toDate
	 *            the latest date to get transactions from.
	 * @return an array of transactions.
	 * @throws RemoteException
	 *             if the account could not be found.
	 */
	public Transaction[] getTransactions(String id, Calendar fromDate,
			Calendar toDate) throws RemoteException;

	/**
	 * Returns the accounts for a user.
	 * 
	 * @param userId
	 *            the ID of the user to list.
	 * @return an array of accounts.
	 * @throws RemoteException
	 *             if the user could not be found.
	 */
	public Account[] listAccounts(String userId) throws RemoteException;

	/**
	 * Transfers money from one account to another. This call is limited to ATM
	 * tokens.
	 * 
	 * @param fromId
	 *            ID of the account to transfer from.
	 * @param toId
	 *            ID of the account to transfer to.
	 * @param amount
	 *            the amount of money to transfer.
	 * @param description
	 *            the description of the transaction.
	 * @return a success message.
	 */
	public String transferMoney(String fromId, String toId, BigDecimal amount,
			String description) throws RemoteException;

	/**
	 * Removes money from an account. This call is limited to ATM tokens.
	 * 
	 * @param id
	 *            the ID of the account to remove from.
	 * @param amount
	 *            the amount of money to remove.
	 * @param description
	 *            the description of the transaction.
	 * @return a success message.
	 */
	public String withdrawMoney(String id, BigDecimal amount,
			String description) throws RemoteException;
}
