package com.ca.sv.opaque;

import com.ca.calabs.bilby.FullILib;
import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.InteractionLibrary;
import com.ca.calabs.bilby.Message;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between LISA transactions and the interaction library form, carrying payloads as one
 * char per byte.
 */
public class BilbyConverter {

	/* create a bilbyscheme from lisa transactions 
	 * If the transaction is from a non-stateless vs, the transactions may be in a TransactionNode, or flat
	 */
	static InteractionLibrary extractPayloads(List<TransactionNode> translib) {
		FullILib lib= new FullILib();
		// Null specifics on a node are skipped, but a null translib or null response list throws.
		for(TransactionNode tn: translib) {
			List<Transaction> ts= tn.getSpecifics();
			if(ts == null) {
				continue;
			}
			for(Transaction t: ts) {
				Request lisarq= t.getRequest();
				// A null body gives a null request message, which is still wrapped into an
				// Interaction.
				Message bilbyrq= lisaRqToBilby(lisarq);
				
				List<Response> lisarps= t.getResponses();
				List<Message> bilbyrps= lisaRspsToBilby(lisarps);
				
				Interaction bilbytran= new Interaction(bilbyrq,bilbyrps);
				
				lib.add(bilbytran);
			}
		}
		return lib;
	}

	/* create a bilbyscheme from lisa transactions */
   public static InteractionLibrary lisaTxnListToInteractionLib(List<Transaction> translib) {
		FullILib lib= new FullILib();
		for(Transaction t: translib) {
			Request lisarq= t.getRequest();
			Message bilbyrq= lisaRqToBilby(lisarq);
			
			List<Response> lisarps= t.getResponses();
			List<Message> bilbyrps= lisaRspsToBilby(lisarps);
			
			// Unlike extractPayloads, this keeps the transaction id on the interaction.
			Interaction bilbytran= new Interaction(bilbyrq,bilbyrps,t.getId());
			
			lib.add(bilbytran);
		}
		return lib;
	}

	static final char[] bytesToChars(byte[] bpayload) {
		char[] cpayload= new char[bpayload.length];
		for(int i= 0; i < bpayload.length; i++) {
			// Sign-extends: byte -1 becomes char 0xFFFF, not 0xFF; charsToBytes truncates it back
			// to -1, so the round trip keeps every byte.
			cpayload[i]= (char)bpayload[i];
		}
		return cpayload;
	}
	static final byte[] charsToBytes(char[] cpayload) {
		byte[] bpayload= new byte[cpayload.length];
		for(int i= 0; i < cpayload.length; i++) {
			// Keeps only the low 8 bits, so chars above 0xFF lose their high byte (0x0141 becomes
			// 0x41).
			bpayload[i]= (byte)cpayload[i];
		}
		return bpayload;
	}
	static final Message lisaRqToBilby(Request lisarq) {
		byte[] rqbytes= lisarq.getBodyAsByteArray();
		if(rqbytes == null) {
			return null;
		}
		char[] rqchars= bytesToChars(rqbytes);
		Message bilbyrq= new Message(rqchars);
		return bilbyrq;
	}  	
	static final List<Message> lisaRspsToBilby(List<Response> lisarps) {
		List<Message> bilbyrps= new ArrayList<Message>(1);
		for(Response lisarp: lisarps) {
			byte[] rpbytes= lisarp.getBodyAsByteArray();
			// Responses with no body are dropped, so the result can be shorter than the input.
			if(rpbytes == null) {
				continue;
			}
			char[] rppayload= bytesToChars(rpbytes);
	  		Message bilbyrp= new Message(rppayload);
	  		bilbyrps.add(bilbyrp);
		}
		return bilbyrps;
	}
	
	public static final Transaction bilbyTxnToLisa(Interaction itn) {
		Transaction txn= new Transaction();
		// Only collecting request and response
			txn.setId(itn.getId());
			
			// The request text serves both as operation and as body.
			if(itn.getRequest() != null) {
				txn.getRequest().setOperation(itn.getRequest().getDataAsString());
				txn.getRequest().setBody(itn.getRequest().getDataAsString());
			}
			
			List<Response> lisaRsps= new ArrayList<Response>();
			for(int i= 0; i < itn.getResponses().size(); i++ ) {
				Message bilbyRsp= itn.getResponses().get(i);
				
				// Response
				Response lisaRsp= new Response();
				char[] plchars= bilbyRsp.getData();
				byte[] plbytes= charsToBytes(plchars);
				// The body is set from the byte array computed from the chars.
				lisaRsp.setBody(plbytes);
				lisaRsp.setBinary(true);
				lisaRsps.add(lisaRsp);			
				txn.addResponse(lisaRsp);
			}
		return txn;
	}
	
	
	
  static final List<TransientResponse> bilbyRspsToLisa(List<Message> bilbyrps) {
		List<Response> lisarps= new ArrayList<Response>(1);
		for(Message bilbyrp: bilbyrps) {
			Response lisarp= new Response();
			char[] plchars= bilbyrp.getData();
			byte[] plbytes= charsToBytes(plchars);
			// Here the body is the byte array itself, as in bilbyTxnToLisa.
			lisarp.setBody(plbytes);
			lisarp.setBinary(true);
			lisarps.add(lisarp);
		}
		List<TransientResponse> trps= TransientResponse.convert(lisarps);
		return trps;
	}
	
	/**
	 * getTrans - returns the list of transactions from a vs. <br>
	 * stateful vs may have a stateless set of transactions or none. 
	 * If zero - recurse collecting them from the conversations <br>
	 * Otherwise return what has been given - it will be in flat form. 
	 */
	public static final List<TransactionNode> getTrans(ServiceImage vsi) {
		// mop up what we can of transactions
		List<TransactionNode> ts= vsi.getStatelessTransactions();
		// Stateless transactions, when present, are returned as given; only an empty or null list
		// triggers the walk over conversations.
		if(ts == null || ts.size() == 0) {
			ts= new ArrayList<TransactionNode>();
			List<Conversation> convs= vsi.getConversations();
			for(Conversation c: convs) {
				TransactionNode t= c.getStarter();
				recurseTN(t, ts);
			}
		}
		return ts;
	}
	
	public static final void recurseTN(TransactionNode t, List<TransactionNode> ts) {
		// Pre-order: each node is added before its children, so starters precede their
		// descendants.
		ts.add(t);
		List<TransactionNode> children= t.getChildren();
		for(TransactionNode c: children) {
			recurseTN(c,ts);
		}
	}
	
	
}
