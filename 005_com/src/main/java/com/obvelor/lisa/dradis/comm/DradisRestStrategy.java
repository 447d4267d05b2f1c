/*
 * Sends registry data, events, metrics and component access events to the Dradis REST endpoint as
 * JSON, and fetches activation signatures and database info, all through one DradisRestClient held
 * in a field. Each send method first rebuilds the client from the stored URL if it is null. It
 * then wraps the Gson form of its bean in a single named JSON member and turns the reply into a
 * boolean with isMsgProcessed. Any exception during a send is logged and clears the client, so the
 * next call builds a new one, and the caller only sees false.
 */
package com.obvelor.lisa.dradis.comm;

import com.google.gson.Gson;
import com.obvelor.lisa.dradis.client.ComponentAccessEventBean;
import com.obvelor.lisa.dradis.client.RegistryActivationBean;
import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.RegistryEventsBean;
import com.obvelor.lisa.dradis.client.RegistryMetricsBean;
import com.obvelor.lisa.dradis.rest.client.DradisRestClient;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class DradisRestStrategy implements DradisCommStrategy {

	private String dradisRestUrl = null;
	/**
	 * Package-private and nulled after any failed send; each send method and isReachable recreate
	 * it from dradisRestUrl before use.
	 */
	DradisRestClient dradisRestClient = null;
	private static final Logger log = LoggerFactory.getLogger(DradisRestStrategy.class);
	
	public DradisRestStrategy(String dradisRestUrl) {
		setupDradisClient(dradisRestUrl);
	}

	/**
	 * Takes a ready client but stores no URL, so once a send fails and clears the field,
	 * resetDradisClient has no URL to rebuild from and the field stays null.
	 */
	public DradisRestStrategy(DradisRestClient mockClient) {
		this.dradisRestClient = mockClient;
	}
	
	@Override
	public String getDradisUrl() {
		return dradisRestUrl;
	}

	@Override
	public Map<String, String> getDradisDbInfo() {
		// Reads the whole body as one JSON object; a missing or non-object databaseInfo member
		// yields null rather than an empty map.
		Response response = dradisRestClient.getDradisDbInfo();
		JSONObject json = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
		JSONObject dbInfo = json.optJSONObject("databaseInfo");
		if (null == dbInfo) {
			return null;
		}
		// Copies each top-level key of databaseInfo with its value into a new map; the raw cast
		// lets it be returned as the declared map type.
		return (Map) dbInfo.keySet().stream().collect(Collectors.toMap(Function.identity(), key -> dbInfo.get(key)));
	}

	private void resetDradisClient() {
		setupDradisClient(dradisRestUrl);
	}

	private void setupDradisClient(String dradisRestUrl) {
		log.debug("Enterprise Dashboard URL: " + dradisRestUrl);
		// A null or empty URL leaves both fields unchanged, so the client can stay null and a
		// later send fails inside its try block and returns false.
		if (null != dradisRestUrl && !dradisRestUrl.isEmpty()) {
			dradisRestClient = new DradisRestClient(dradisRestUrl);
			this.dradisRestUrl = dradisRestUrl;
		}
	}

	@Override
	public String getActivationParmStr(RegistryActivationBean rab) {
		return rab.getDradisUrl() + rab.getRegistryPort() + rab.getRegistryName() + rab.getMachineName()
				+ rab.getExpireTime();
	}

	@Override
	public DradisActivationData getActivationData(RegistryActivationBean rab) {
		DradisActivationData dradisData = new DradisActivationData();
		Response response = dradisRestClient.getRegistryActivation(rab.getJsonObject().toString());
		if (null != response) {
			JSONObject jsonResponse = new JSONObject(new String(((TypedByteArray) response.getBody()).getBytes()));
			// create string that resembles activation command
			String dataStr = rab.getDradisUrl() + rab.getRegistryPort() + rab.getRegistryName() + rab.getMachineName()
					+ jsonResponse.getString("expireTime");
			log.debug("activation signature: '" + jsonResponse.getString("signature") + "', Expire Time="
					+ jsonResponse.getString("expireTime"));
			dradisData.setSignature(jsonResponse.getString("signature"));
			// The data string built above ends with the expireTime the server returned, not the
			// bean's, unlike getActivationParmStr.
			dradisData.setDataString(dataStr);
			dradisData.setExpireTimeString(jsonResponse.getString("expireTime"));
			dradisData.setValidResponse(true);
		}
		return dradisData;
	}

	@Override
	public boolean isReachable() {
		// Reports only whether a client object exists after a rebuild attempt; no request is sent,
		// so true does not mean the endpoint answered.
		if (dradisRestClient == null) {
			resetDradisClient();
		}
		if (null != dradisRestClient) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The Dradis Rest endpoint uses slashes in the name as a separator, so in
	 * order to have the Registry name and Component name be a single component
	 * in the middle of these slashes, they must be escaped.
	 * @param entityName Name of the registry or component
	 */
	private static String makeSafeEntityName(String entityName) {
		return entityName.replaceAll("/", "%2F");
	}
	
	@Override
	public boolean registryDataToDradis(RegistryBean rb) {
		boolean processed = false;
		try {
			if (dradisRestClient == null) {
				resetDradisClient();
			}
			Gson gson = new Gson();
			String json = gson.toJson(rb);
			Response response = dradisRestClient.postRegistry(makeSafeEntityName(rb.getComponentName()), "{\"registry\":" + json + "}");
			processed = isMsgProcessed(response);
		} catch (Exception e) {
			log.error("Failed sending component '" + rb.getComponentName() + "', saving to dradis cache.");
			log.error("Exception: " + e.getMessage());
			// Dropping the client makes the next call rebuild it from the stored URL; a null
			// component name also lands here, because makeSafeEntityName throws on it.
			dradisRestClient = null;
		}
		return processed;
	}

	@Override
	public boolean registryEventsToDradis(RegistryEventsBean reb) {
		boolean processed = false;
		try {
			if (dradisRestClient == null) {
				resetDradisClient();
			}
			Gson gson = new Gson();
			String json = gson.toJson(reb);
			Response response = dradisRestClient.postRegistryEvents(makeSafeEntityName(reb.getComponentName()), "{\"registryEvents\":" + json + "}");
			processed = isMsgProcessed(response);
		} catch (Exception e) {
			log.error("Failed sending component '" + reb.getComponentName() + "'', saving to dradis cache.");
			log.error("Exception: " + e.getMessage());
			dradisRestClient = null;
		}
		return processed;
	}

	@Override
	public boolean registryMetricsToDradis(RegistryMetricsBean rmb) {
		boolean processed = false;
		try {
			if (dradisRestClient == null) {
				resetDradisClient();
			}
			Gson gson = new Gson();
			String json = gson.toJson(rmb);
			Response response = dradisRestClient.postRegistryMetrics(makeSafeEntityName(rmb.getComponentName()), "{\"registryMetrics\":" + json + "}");
			processed = isMsgProcessed(response);
		} catch (Exception e) {
			log.error("Failed sending component '" + rmb.getComponentName() + "', saving to dradis cache.");
			log.error("Exception: " + e.getMessage());
			dradisRestClient = null;
		}
		return processed;
	}

	@Override
	public boolean componentAccessEventToDradis(ComponentAccessEventBean caeb) {
		boolean processed = false;
		try {
			if (dradisRestClient == null) {
				resetDradisClient();
			}
			Gson gson = new Gson();
			String json = gson.toJson(caeb);
			log.debug("componentAccessEventToDradis ComponentAccesEventBean.json: " + json);
			String compName = caeb.getComponentName();
			// Without a component name, the access event's UUID fills the component path segment;
			// unlike the registry name, that value is not slash-escaped.
			if (compName == null) {
				compName = caeb.getAccessEventLogBeanEx().getAccessEventUuid();
			}
			Response response = dradisRestClient.postComponentAccessEvent(makeSafeEntityName(caeb.getRegistryName()), compName,"{\"componentAccessEvent\":" + json + "}");
			processed = isMsgProcessed(response);
		} catch (Exception e) {
			log.error("Failed sending component '" + caeb.getComponentName() + "', saving to dradis cache.");
			log.error("Exception: " + e.getMessage());
			dradisRestClient = null;
		}
		return processed;
	}

	/**
	 * Any non-null response counts as processed unless its status is 507; for example 200 gives
	 * true with no log, 500 gives true with the body logged, 507 gives false with the body logged,
	 * and null gives false.
	 */
	public boolean isMsgProcessed(Response response) {
		boolean processed = false;
		if (null != response) {
			int status = response.getStatus();
			if (status != 507) {
				processed = true;
			}
			if (response.getStatus() != 200) {
				log.error(
						"Error sending message to Enterprise Dashboard: " + new String(((TypedByteArray) response.getBody()).getBytes()));
			}
		}
		return processed;
	}
	
}
