/*
 * Read-only VSTransaction view of a stateful model Transaction. fromTransaction converts the
 * request and responses once through the builder request and response types, and keeps the id and
 * creation time. The private constructor means instances come only from fromTransaction.
 */
package com.ca.sv.vsbuilder;

import com.obvelor.lisa.vse.VSRequest;
import com.obvelor.lisa.vse.VSResponse;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.util.List;

class VSBuilderTransaction implements VSTransaction {
	private long		id;
	private VSRequest	request;
	private List<VSResponse>	responses;
	private long createTime;

	private VSBuilderTransaction(long id, long createTime, VSRequest request, List<VSResponse> responses) {
		this.id = id;
		this.request = request;
		this.responses = responses;
		this.createTime = createTime;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getRequestOperation() {
		// Throws if request is null, since it dereferences the stored request.
		return request.getOperation();
	}

	@Override
	public VSRequest getRequest() {
		return request;
	}

	@Override
	public List<VSResponse> getResponses() {
		// Returns the converted list itself, not a copy.
		return responses;
	}
	
	public long getCreateTime() {
		return createTime;
	}

	public static VSTransaction fromTransaction(Transaction transaction) {
		VSRequest vsRequest = VSBuilderRequest.fromRequest(transaction.getRequest());
		List<VSResponse> vsResponses = VSBuilderResponse.fromResponses(transaction.getResponses());
		return new VSBuilderTransaction(transaction.getId(), transaction.getCreationTime(), vsRequest,
				vsResponses);
	}
}
