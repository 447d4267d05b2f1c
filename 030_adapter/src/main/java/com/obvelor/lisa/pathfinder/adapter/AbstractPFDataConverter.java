package com.obvelor.lisa.pathfinder.adapter;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract PathFinder data converter
 */
public abstract class AbstractPFDataConverter
{
	/**
	 * Abstract PathFinder data converter
	 * constructor.
	 * 
	 * @param inputStream the InputStreamReader to the source of the data to be 
	 * converted into VSE interaction model
	 * @param dataType type of source data
	 */
	public AbstractPFDataConverter(InputStreamReader inputStream,
			String dataType)
	{
		this.m_inputStream = inputStream;
		this.m_dataType = dataType;
		// Starts empty; subclasses fill it inside convert(), and iteration returns null until they
		// do.
		this.m_transactionList = new ArrayList<PFTransaction>();
		this.m_index = 0;
	}

	/**
	 * inner PathFinder data transaction with
	 * Request and Response, supporting fields
	 * are source and delta time to the next one,
	 * may be null
	 */
	public class PFTransaction
	{
		/**
		 * HTTP request
		 */
		protected Request m_Request;
		
		/**
		 * HTTP responses
		 */
		private List<TransientResponse> m_responses;
		
		/**
		 * source string representation of the transaction
		 */
		private String m_source;
		
		/**
		 * model data for converting from 
		 * provided data source format to the
		 * VSE interaction model, the following
		 * keys are used:
		 * 		isUseSSL
		 * 		getListenPort
		 */
		private Map<String, Object> m_modelData;

		/**
		 * Stays 0 unless a value is set, so a transaction without timing data reports no delay.
		 */
		private long m_timeDelta;
		
		/**
		 * get the HTTP request
		 * @return the HTTP request
		 */
		public Request getRequest()
		{
			return m_Request;
		}
		
		/**
		 * get the HTTP responses
		 * @return the list of HTTP responses
		 */
		public List<TransientResponse> getResponses()
		{
			return m_responses;
		}
		
		/**
		 * get source string representation of the transaction
		 * @return the source string representation of the transaction
		 */
		public String getSource()
		{
			// Throws NullPointerException if setSource was never called; the HTTP converter always
			// sets an empty string first.
			return this.m_source.toString();
		}
		
		/**
		 * get environmental data
		 * @return the environmental data
		 */
		public Map<String, Object> getModelData()
		{
			return m_modelData;
		}
		
		/**
		 * get the time delta to the next transaction
		 * @return the time delta to the next transaction
		 */
		public long getTimeDelta()
		{
			return m_timeDelta;
		}
		
		/**
		 * set the HTTP request
		 * @param req the HTTP request
		 */
		public void setRequest(Request req)
		{
			m_Request = req;
		}

		/**
		 * set the HTTP responses
		 * @param responses the HTTP responses
		 */
		public void setResponses(List<TransientResponse> responses)
		{
			m_responses = responses;
		}

		/**
		 * set the source
		 * @param source the source
		 */
		public void setSource(String source)
		{
			this.m_source = source;
		}

		/**
		 * set environmental data
		 * @param modelData environmental data
		 */
		public void setModelData(Map<String, Object> modelData)
		{
			m_modelData = modelData;
		}

		/**
		 * set the time delta to the next transaction
		 * @param timeDelta the time delta to the next transaction
		 */
		public void setTimeDelta(long timeDelta)
		{
			this.m_timeDelta = timeDelta;
		}

	}

	protected InputStreamReader m_inputStream;
	
	protected String m_dataType;
	
	/**
	 * get the first transaction, so prepare for subsequent getNextTransaction() 
	 * @return the first transaction, or null if there is none
	 */
	public PFTransaction getFirstTransaction()
	{
		// Returns null when convert() has added nothing yet; otherwise rewinds the cursor so the
		// list can be walked again from the start.
		if (this.m_transactionList.isEmpty())
		{
			return null;
		}
		this.m_index = 0;
		return this.m_transactionList.get(m_index);
	}
	
	/**
	 * get the next transaction
	 * @return the next transaction, or null if there is no other
	 * transaction to return.
	 */
	public PFTransaction getNextTransaction()
	{
		// With index 0 and one stored transaction, 1 <= 0 + 1 holds and null comes back; the
		// cursor only moves forward when a further element exists.
		if (this.m_transactionList.size() <= m_index + 1)
		{
			return null;
		}
		m_index ++;
		return this.m_transactionList.get(m_index);
	}
	
	/**
	 * convert to VSE interaction model transactions
	 * return the number of transactions converted
	 * @throws ParseException when data fails to conform 
	 * to the format
	 * @return the number of transactions converted
	 */
	public abstract int convert() throws ParseException;
	
	/**
	 * converted data
	 */
	protected List<PFTransaction> m_transactionList;
	
	/**
	 * index for iterating transactions
	 */
	private int m_index;
}
