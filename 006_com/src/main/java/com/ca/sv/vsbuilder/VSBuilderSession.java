package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.remote.VSProtocolJSON;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public interface VSBuilderSession extends JSONSerializer, AssociatedResourceContainer
{
	/**
	 * Recorded under MIGRATION_SOURCE; NONE marks a session that was not migrated from another
	 * fixture type.
	 */
	public enum MigrationSource
	{
		VSM, VRS, VR2V1, NONE
	}

	/**
	 * Keys for JSON
	 */
	String VS_BUILDER_SESSION_NAME_PROP = "VS_BUILDER_SESSION_NAME";
	/**
	 * Placeholder form of the session-name property, e.g. "{{VS_BUILDER_SESSION_NAME}}", built
	 * from the key so the two always agree.
	 */
	String CURLY_VS_BUILDER_SESSION_NAME = "{{" + VS_BUILDER_SESSION_NAME_PROP + "}}";
	String NAME_KEY = "name";
	String DISPLAY_NAME_KEY = "displayName";
	String DESCRIPTION_KEY = "description";
	String CREATE_DATE_KEY = "createDate";
	String MODIFY_DATE_KEY = "modifyDate";
	String VERSION_KEY = "version";
    String DEFAULT_LEAF_TOLERANCE_KEY = "defaultLeafTolerance";
    String DEFAULT_NON_LEAF_TOLERANCE_KEY = "defaultNonLeafTolerance";
    String MIGRATION_SOURCE = "migrationSource";
    String SUPPORTS_REGEN_KEY = "supportsRegen";

    String STATUS_KEY = "status";

    /**
     * JSON key paired with getBundleId and setBundleId.
     */
    String BUNDLE_KEY = "bundleId";

	/**
	 * Available session statuses
	 */
	public enum Status
	{
		/**
		 * The display strings, not the enum names, are what get stored under STATUS_KEY; the
		 * catalog compares the stored value against getValue(), so renaming a string breaks
		 * finished-session cleanup for data already on disk.
		 */
		DRAFT("Draft"),
		READY("Ready"),
		ACTIVE("Active"),
		FINISHED("Finished");

		private final String value;

		Status(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		public static Status getStatus(String status)
		{
			// Linear scan over the four constants; matching is exact and case-sensitive, so
			// "draft" or "DRAFT" do not match "Draft".
			for (Status s : Status.values())
			{
				if (s.getValue().equals(status))
				{
					return s;
				}
			}
			// Unknown or null input yields null rather than an exception, so callers must
			// null-check before switching on the result.
			return null;
		}
	}

	/**
	 * Get the name of this Virtual Service Builder Session
	 */
	public String getName();

	/**
	 * Sets the name of this Virtual Service Builder Session
	 *
	 * @param name
	 */
	public void setName(String name);

	/**
	 * Get A friendly display name for this Virtual Service Builder Session. If this is not defined,
	 * the default is the same as the name
	 */
	public String getDisplayName();

	/**
	 * Set a friendly display name for this Virtual Service Builder Session
	 *
	 * @param displayName
	 */
	public void setDisplayName(String displayName);

	/**
	 * Get the description of this Virtual Service Builder Session
	 */
	public String getDescription();

	/**
	 * Set the description of this Virtual Service Builder Session
	 *
	 * @param description
	 */
	public void setDescription(String description);

	/**
	 * Get the creation date of this Virtual Service Builder Session
	 */
	public String getCreateDate();

	/**
	 * Set the creation date of this Virtual Service Builder Session
	 *
	 * @param createDate
	 */
	public void setCreateDate(Date createDate);

	/**
	 * Set the creation date of this Virtual Service Builder Session. This must be in the ISO 8601 format
	 *
	 * @param createDate
	 */
	public void setCreateDate(String createDate);

	/**
	 * Gets the last modified date of this Virtual Service Builder Session
	 */
	public String getModifyDate();

	/**
	 * Sets the last modified date of the Virtual Service Builder Session
	 *
	 * @param modifyDate
	 */
	public void setModifyDate(Date modifyDate);

	/**
	 * Sets the last modified date of the Virtual Service Builder Session. Date is in ISO 8601 format
	 *
	 * @param modifyDate
	 */
	public void setModifyDate(String modifyDate);

	/**
	 * Parses the creation date in ISO 8601 format and returns a Date object
	 *
	 * @return Date
	 * @throws ParseException
	 */
	public Date parseCreateDate() throws ParseException;

	/**
	 * Parses the last modified date in ISO 8601 format and returns a Date object
	 *
	 * @return Date
	 * @throws ParseException
	 */
	public Date parseModifyDate() throws ParseException;

	/**
	 * @return number of transport protocols associated with VS Builder session
	 */
	public int getTransportProtocolCount();

	/**
	 * Transport-level lists; the index of an entry here is the transportIndex expected by the
	 * per-transport methods below.
	 */
	public List<VSTransportRecorder> getTransportRecorders();
	public List<VSProtocolJSON> getTransportProtocols();
	public List<VSTrafficHandler> getTrafficHandlers();

    public VSProtocolJSON getTransportProtocol(int protocolIndex);
    /**
     * Replaces the protocol at an existing 0-based index and returns a protocol object;
     * IOException signals the change could not be persisted.
     */
    public VSProtocolJSON updateTransportProtocol(int protocolIndex, VSProtocolJSON protocol) throws IOException;
    /**
     * Returns the index the new transport protocol was given, for use as transportIndex in later
     * calls.
     */
    public int addTransportProtocol(VSProtocolJSON protocol) throws IOException;
    /**
     * Removing a transport may shift the indices of the transports after it, so indices cached by
     * callers should be refetched.
     */
    public void removeTransportProtocol(int protocolIndex);

	/**
	 * @return all transport recorders currently configured
	 */
	public List<DetectingTransportRecorder> getDetectingTransportRecorders();

    /**
	 * @param transportIndex 0-based index for transport protocol
	 * @return data protocols associated with transport
	 */
	List<VSProtocolJSON> getDataProtocols(int transportIndex);

	/**
	 * @param transportIndex 0-based index for transport protocol
	 * @return number of data protocols associated with transport
	 */
	public int getDataProtocolCount(int transportIndex);

    /**
     * Returns the index of the new data protocol within the given transport's list.
     */
    public int addDataProtocol(int transportIndex, VSProtocolJSON protocol) throws IOException;
    public VSProtocolJSON updateDataProtocol(int transportIndex, int dataIndex, VSProtocolJSON dataProtocol) throws IOException;
    /**
     * Applies the whole data-protocol list for one transport in a single call.
     */
    public void updateDataProtocols(int transportIndex, List<VSProtocolJSON> dataProtocols) throws IOException;
    public VSProtocolJSON getDataProtocol(int transportIndex, int dataIndex);
    public void removeDataProtocol(int transportIndex, int dataIndex);

    /**
     * The project this session belongs to, used to resolve project-relative resources.
     */
    public Project getProject();

	/**
	 * Persisted under BUNDLE_KEY.
	 */
	public String getBundleId();
	public void setBundleId(String bundleId);

	/**
	 * @param transportIndex 0-based index for transport protocol
	 * @return raw transactions for transport and/or data protocol/protocols.
	 */
    public List<VSTransaction> getRawTransactions(int transportIndex);

	/**
	 * Count for the same transport as getRawTransactions; both take the 0-based transport index.
	 */
	public int getRawTransactionCount(int transportIndex);

	/**
	 * Clears the recorded transactions of one transport only, leaving its protocol settings in
	 * place.
	 */
	public void clearTransactions(int transportIndex);

	/**
	 * @param transportIndex 0-based index for transport protocol
	 * @return raw request for transport and/or data protocol/protocols.
	 */
    public VSTransaction getRawTransaction(int transportIndex, int requestId);

    /**
     * requestId identifies the transaction within the transport, as in getRawTransaction, and is
     * not a list position.
     */
    public void deleteTransaction(int transportIndex, int requestId);

	/**
	 * @param transportIndex 0-based index for transport protocol association
	 * @param dataIndex 0-based index for data protocol association
	 * @return transactions associated with the data protocol handling
	 */
	public List<VSTransaction> getTransactionsFromDPH(int transportIndex, int dataIndex);

	/**
	 * @param transportIndex 0-based index for transport protocol association
	 * @param dataIndex 0-based index for data protocol association
	 * @param requestId identifier for given request/response
	 * @return transactions associated with the data protocol handling
	 */
	public VSTransaction getTransactionFromDPH(int transportIndex, int dataIndex, int requestId);

	/**
	 * Default tolerance in navigating and matching API calls to leaf entities. The default tolerances are used (which is
	 * the fallback) when an entity-specific tolerance has not been set. Tolerance rules for navigating to leaves as follows:
	 * (1) any persistence api call "MUST" match exact, (2) get-by-id and parent related apis "SHOULD" match exact, (3) no apis
	 * for matching must match exact.
	 *
	 */
	public String getDefaultLeafTolerance();

	/**
	 * The default leaf tolerance for API navigation in enum form
	 */
	public NavigationTolerance getDefaultLeafToleranceEnum();

	/**
	 * Default leaf tolerance setter.
	 *
	 * @param defaultLeafTolerance
	 */
	public void setDefaultLeafTolerance(String defaultLeafTolerance);

	/**
	 * Default tolerance in navigating and matching API calls to non-leaf entities. For navigating to non-leaf entities,
	 * tolerance generally only has meaning in identifier cases (get-by-id and parent related apis have an entity id in the URI).
	 * Tolerance rules for navigating to non-leaves as follows: (1) get-by-id and  parent related apis "SHOULD" match exact
	 *
	 */
	public String getDefaultNonLeafTolerance();

	/**
	 * Returns the default non leaf tolerance in enum form
	 */
	public NavigationTolerance getDefaultNonLeafToleranceEnum();

	/**
	 * The Default non leaf tolerance setter
	 *
	 * @param defaultNonLeafTolerance
	 */
	public void setDefaultNonLeafTolerance(String defaultNonLeafTolerance);

	/**
	 * Returns the migration source for the VDR
	 */
	MigrationSource getMigrationSource();

	/**
	 * Sets the migration source for the VDR
	 *
	 * @param migrationSource type of fixture migrated to VDR
	 */
	void setMigrationSource(MigrationSource migrationSource);

	/**
	 * Returns true if this VSTS is regeneratable (captures initial resources)
	 */
	boolean isRegenCapable();

	/**
	 * Sets regeneration capability.
	 *
	 * @param regenCapable
	 */
	void setRegenCapable(boolean regenCapable);

	/**
	 * Registers a producer session with this data definition.
	 * This will prevent cleanup of resources associated with this data definition.
	 * A producer must always call <tt>de-register</tt> after its session activity
	 * is complete.
	 * @param producer to register
	 */
	void registerActiveProducer(VSBuilderSessionTxnProducer producer);

	/**
	 * De-registers an active producer session.
	 * This is generally required when working with the rules APIs to allow cleanup of session resources.
	 * @param producer to deregister.
	 */
	void deregisterActiveProducer(VSBuilderSessionTxnProducer producer);

	/**
	 * Returns true if this VSBS has GUI diagram or imports associated with it.
	 */
	boolean hasArtifacts();

	/**
	 * Tells this VSBS to include GUI diagrams and/or imports.
	 */
	void setHasArtifacts(boolean hasArtifacts);

	/**
	 * Check whether this data definition has transaction producers which have been registered.
	 * @return <pre>true</pre> if so, false otherwise.
	 */
	boolean hasActiveProducer();
}
