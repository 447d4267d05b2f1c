/*
 * Collects the response elements under a transaction and attaches each finished Response either to
 * a stored Transaction found by id or to an in-memory one.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.lisa.vse.stateful.jpamodel.Transaction;
import com.obvelor.util.DocumentParser;

import org.xml.sax.Attributes;

public final class ResponsesContext extends DocumentParser.Context {

	private Transaction transaction;
	private Long transactionId;
	/**
	 * The most recently opened response, which childElementComplete attaches once its element
	 * ends.
	 */
	private Response response;

	public ResponsesContext(Transaction transaction, Long transactionId) {
		this.transaction = transaction;
		this.transactionId = transactionId;
	}

	@Override
	protected DocumentParser.Context getNextContext(String name, Attributes atts) throws Exception {
		response = ResponseContext.createResponse(name, atts);
		return new ResponseContext(response);
	}

	/**
	 * With an id, the response is persisted, added to the freshly found Transaction in one
	 * committed transaction, and the manager is cleared. Without an id, it is added to the
	 * Transaction given at construction.
	 */
	@Override
	protected void childElementComplete(String name) {
		if (transactionId != null) {
			JpaUtil.getVSEUtil().getEm().getTransaction().begin();
			JpaUtil.getVSEUtil().getEm().persist(response);
			Transaction t = JpaUtil.getVSEUtil().getEm().find(Transaction.class, transactionId);
			t.addResponse(response);
			JpaUtil.getVSEUtil().getEm().getTransaction().commit();
			JpaUtil.getVSEUtil().getEm().clear();
		} else {
			transaction.addResponse(response);
		}
	}

}
