/*
 * Turns a recorded list of request/response pairs into ProxyTrans objects. assembleTransactions
 * sorts the pairs by id and logs them as XML. It then keeps taking the lowest-id pair that is not
 * yet assembled and lets getChainedPair follow intermediate responses to later pairs whose request
 * URL matches the response location. A finished chain becomes one ProxyTrans, built by
 * makeProxyTrans from the first pair's request and the last pair's response, while a chain with no
 * end is marked discarded. Each pair's assembled flag is the shared state that drives the loop.
 */
package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLinker
{
 @NonNls
 public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

 private static final String REQ_RESP_LIST_TAG = "RequestResponsePairList";
 private static final String CHAIN_LIST_TAG = "TransAssemblyList";
 private static final String CHAIN_TAG = "TransAssembly";
 private static final String PROXY_TRANS_LIST_TAG = "ProxyTransList";
 @NonNls
 private static final String SORT_ATTR = "sort";
 
 protected static Logger log = LoggerFactory.getLogger(TransactionLinker.class);
 /**
  * The constructor always overwrites this NullProxyLogger initializer, so all log output goes to
  * the logger passed in.
  */
 private ProxyLogger logger = new NullProxyLogger();
 /**
  * assembleTransactions appends accepted transactions here and returns this same list rather than
  * a new one.
  */
 private List<ProxyTrans> proxyTransList = new ArrayList<>();

	public TransactionLinker(ProxyLogger logger)
	{
		this.logger = logger;
	}

	/**
	 * Rescanned on every pass of the assembly loop, as its exit test and for the progress message;
	 * it falls by at least one per pass because getChainedPair always marks its starting pair
	 * assembled.
	 */
	private int countUnassembledPairs(List<RequestResponsePair> pairs)
	{
		int count = 0;
		for (RequestResponsePair p : pairs)
			if (!p.isAssembled())
				count++;

		return count;

	}

	/**
	 * Relies on the id sort in assembleTransactions, so the first unassembled entry is the oldest
	 * remaining pair; null is returned only when every pair is assembled, which the caller's count
	 * check rules out.
	 */
	private RequestResponsePair findFirstUnassembledPair(List<RequestResponsePair> pairs)
	{
		RequestResponsePair found = null;
		for (RequestResponsePair p : pairs)
		{
			if (!p.isAssembled())
			{
				found = p;
				break;
			}
		}
		return found;

	}

 public List<ProxyTrans> assembleTransactions(List<RequestResponsePair> pairs)
 {
		// Sorts the caller's list in place in ascending id order, e.g. ids 7, 3, 5 become 3, 5, 7,
		// so chain starts and redirect targets are both searched oldest first.
		Collections.sort(pairs,new Comparator<RequestResponsePair>()
		{
			@Override
			public int compare(RequestResponsePair p1, RequestResponsePair p2)
			{
				return p1.getId() - p2.getId();
			}
		});


		StringWriter buffer = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(buffer);

		Map<String, Object> attrs = new HashMap<>();
		attrs.put(SORT_ATTR, true);

		XMLUtils.streamOpenTag(pw, REQ_RESP_LIST_TAG, attrs);
		pw.println();
		for (RequestResponsePair p : pairs)
		{
			p.toXML(pw);
		}
		XMLUtils.streamCloseTag(pw, REQ_RESP_LIST_TAG);
		logger.logXMLChunk(-1, buffer.toString());

		RequestResponsePair first;
		RequestResponsePair last;
		log.info("Assembling transaction chains");
		logger.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.1"));

		int trancount = 0;

		List<List<RequestResponsePair>> chainList = new ArrayList<>();

		// loop until we've consumed all of the unassembled requests
		int count = 0;
		while ((count = countUnassembledPairs(pairs)) > 0)
		{
			logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.2",count));

			List<RequestResponsePair> curChain = new ArrayList<>();
			// find the oldest unassembled pair
			first = findFirstUnassembledPair(pairs);
			curChain.add(first);

			logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.3",first.getId(), first.getReq().getId(),first.getReq().getSaveThisURL()));
			log.info("Assembling transaction for: {}", first.getReq().getSaveThisURL());

			// Marks first and every linked pair assembled and appends the linked pairs to
			// curChain; returns the final pair, or null when the chain breaks.
			last = getChainedPair(pairs, first, trancount, curChain);

			// we're dead -- probably a request/response pair(s) got missed
			if (last == null)
			{
				logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.4",first.getId(), first.getReq().getId()));
				log.warn("END OF TRANSACTION CHAIN NOT FOUND -- DISCARDING TRANSACTION PAIR({}:{} ",first.getId(),first.getReq().getSaveThisURL());
				// The pair stays assembled, so it is never picked again; its chain is still added
				// to chainList, so the dump shows it with DISCARD.
				first.setDiscard(true);
			} else
			{
				logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.5", first.getId(), first.getReq().getId(), last.getId(), last.getResp().getId()));
				log.info("Completed Transaction: {}", first.getReq().getSaveThisURL());
				Request req = null;
				Response resp = null;
				try
				{
					// A redirect chain collapses into one transaction: for pair 3 (intermediate)
					// followed by pair 4, req comes from pair 3 and resp from pair 4.
					req = first.getReq();
					resp = last.getResp();

					// check for html-only recording
					if (Proxy.isHtmlOnlyFilter() && !resp.isHTMLResponse())
					{
						logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.6", last.getId(), resp.getId()));
						log.info(ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.7", req) == null ? "null" : req.getSaveThisURL());
					} else if (resp.getSaveItFlag()) // skip DNR responses
					{
						// Only a response whose save flag is set, and that passes the HTML-only
						// filter when the filter is on, becomes a ProxyTrans.
						ProxyTrans pt = makeProxyTrans(req, resp);

						proxyTransList.add(pt);

						logger.logProxyTrans(trancount, pt);
					} else
					{
						logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.8",last.getId(), last.getResp().getId()));
						log.info("Ignoring transaction -- its on the DNR (do not record) list");
					}
				} catch (Exception ex)
				{
					// Any failure while building the transaction skips only this chain; the loop
					// carries on with the next unassembled pair.
					logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.9"), ex);
					log.error(ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.10",req) == null ? "null" : req.getSaveThisURL(), ex);
				}
			}

			// Every chain, whether complete, discarded or filtered, is kept for the dump;
			// trancount numbers chains in start order and tags their log messages.
			chainList.add(curChain);
			trancount++;
		}

		// dump pairs and their new dispostion
		logger.logMessage(-1, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.11"));
		log.info("Assembling transactions complete");

		dumpChainList(chainList);
		dumpProxyTransList(proxyTransList);

		return proxyTransList;

 }

	/**
	 * Writes one line per chain, such as BEGIN->pair(3)->pair(4)->END, with DISCARD-> after a
	 * discarded pair, e.g. BEGIN->pair(5)->DISCARD->END.
	 */
	private void dumpChainList(List<List<RequestResponsePair>> list)
	{
		StringWriter buffer = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(buffer);


		XMLUtils.streamOpenTag(pw, CHAIN_LIST_TAG);
		for (List<RequestResponsePair> chain : list)
		{
			XMLUtils.streamOpenTag(pw, CHAIN_TAG);
			pw.write("BEGIN->");
			for (RequestResponsePair p : chain)
			{
				pw.write("pair(" + p.getId() + "");
				pw.write(")->");
				if (p.isDiscard())
					pw.write("DISCARD->");
			}
			pw.write("END");
			pw.println();
			XMLUtils.streamCloseTag(pw, CHAIN_TAG);
		}
		XMLUtils.streamCloseTag(pw, CHAIN_LIST_TAG);
		logger.logXMLChunk(-1, buffer.toString());

	}


	private void dumpProxyTransList(List<ProxyTrans> list)
	{
		StringWriter buffer = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(buffer);


		XMLUtils.streamOpenTag(pw, PROXY_TRANS_LIST_TAG);
		for (ProxyTrans p : list)
		{
			p.toXML(pw);
		}
		XMLUtils.streamCloseTag(pw, PROXY_TRANS_LIST_TAG);
		logger.logXMLChunk(-1, buffer.toString());

	}




	/**
	 * Depth-first walk from currentPair, which is marked assembled before anything else, so a pair
	 * with no response is still consumed and null is returned. A non-intermediate response ends
	 * the chain and currentPair is the result. An intermediate response is matched against
	 * unassembled pairs in list order; each match is appended, marked and recursed into, and if
	 * that returns null the scan continues, while the failed match stays assembled and in chain.
	 */
	private RequestResponsePair getChainedPair(List<RequestResponsePair> pairList, RequestResponsePair currentPair, int trancount, List<RequestResponsePair> chain)
	{
		Response resp = currentPair.getResp();
		currentPair.setAssembled(true);

		if (resp != null)
		{
			resp.parseResponse();
			RequestResponsePair found = null;
			if (resp.isIntermediate())
			{
				logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.17",currentPair.getId(), resp.getId(), resp.toString(), resp.getLocation()));
				LisaURL locURL = new LisaURL( resp.getLocation());

				// try to find next link..
				for (RequestResponsePair next : pairList)
				{
					if (!next.isAssembled())
					{
						// A pair whose client request type is 1 is never accepted as the next
						// link.
						if (next.getReq().getClientRequestType() == 1)
							continue;

						LisaURL reqURL = new LisaURL(next.getReq().getSaveThisURL());
						if (locURL.equalsIgnoringRef(reqURL)) // found link
						{
							if (next.getResp() != null)
								next.getResp().setResponseUrl(resp.getLocation());
							chain.add(next);
							next.setAssembled(true);
							logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.18"));
							log.info("found intermediate/redirect response -- continuing chain");

							found = getChainedPair(pairList, next, trancount, chain);
							if (found != null)
								return found;
						}
					}
				}
				return found;
			} else // not an intermediate response
			{
				logger.logMessage(trancount, ModuleHTTPWeb.resources.get("autogen.web.recorder3.TransactionLinker.str.19",currentPair.getId(), resp.getId(), resp.toString()));
				log.info("found end of chain");
				found = currentPair;
				return found;
			}
		}
		return null;
	}

	private ProxyTrans makeProxyTrans(Request req, Response resp)
	{
		ProxyTrans pr = new ProxyTrans();
		// Because textHTML is set here, the response-wrapping block below always runs.
		pr.textHTML = true;	// default to HTML PROXY

		pr.setRequestId(req.getId());
		pr.setResponseId(resp.getId());
		pr.method = req.getClientRequestType();
		pr.url = req.getSaveThisURL();

		// grab the user-credential -->
		resp.doUserAuth(req, pr);		
		// Method 0 carries no post data. Any other method takes the request's post args, and a
		// missing content-type header is recorded as an empty encoding.
		if (pr.method == 0)
		{
			pr.postArgs = null;
		} else
		{
			String ct = req.getClientHeaders().get("content-type");
			if (ct == null)
				ct = "";
			pr.postArgs = req.getPostArgs();
			pr.postEnc = ct;
		}
		pr.referer = req.getClientHeaders().get(Proxy.REFERER_KEY);
		pr.responseUrl = resp.getResponseUrl();

		// now grab the response as a string
		if (pr.textHTML)
		{
			HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
			String body = resp.makeRealResponse(req.getSaveThisURL());
			String charset = resp.getReturnedCharset();

			wrapper.setHeaders(resp.getResponseHeader());
			wrapper.setBody(body);
			pr.setResponseCharset(charset);
			pr.setResponse(wrapper);
			pr.parseResponseForName();
		}
		return pr;
	}


}
