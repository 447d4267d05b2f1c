/*
 * Virtual-service data protocol that passes request arguments and response bodies through
 * VoltageHelper, based on a configured backend name and the request's operation. For each request
 * or response, the backend name is read from the parameter list and VoltageHelper.isEncrypted is
 * asked for an operation name. When that name is not null, request argument values are replaced
 * with decryptField results, and recorded response bodies are passed with the flag true. The
 * operation is stored in the response metadata. Transient responses read it back from their own
 * metadata and are passed with the flag false. Every update ends with the superclass call, even
 * after a logged exception.
 */
package com.obvelor.lisa.ext.vse;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.ParameterListDataProtocol;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoltageDataProtocol extends ParameterListDataProtocol {

	private static final Log log = LogFactory
			.getLog(VoltageDataProtocol.class.getName());

	public static final String ENCRYPTED = "crypttext";

	public static final String UNENCRYPTED = "plaintext";

	/**
	 * Shared by all instances, because the field is static and set once when the class loads.
	 */
	private static VoltageHelper voltageHelper = VoltageHelper.getInstance();

	/**
	 * Both the key used to look up the backend name and its default value are the same string.
	 */
	private static String ATT_KEY = "Backend";
	private static String ATT_MARKER = "Backend";

	/**
	 * Every construction reloads the backend/operation map through XmlParser. A loading failure is
	 * logged only at debug level, and the protocol is still created.
	 */
	public VoltageDataProtocol() {
		try {
			log.debug("Loading of spi xml start");
			XmlParser.loadSpiProperties();
			log.debug("Loading of spi xml end");
		} catch (Exception e) {
			log.debug("Exception while loading spi xml");
			log.debug(e.getMessage());
		}
	}

	@Override
	public void updateRequest(TestExec testExec, Request request) {
		log.debug("Entering UpdateRequest");
		try {
			String backendName = getParameterList().getParameterValue(ATT_KEY);
			String operation = request.getOperation();
			log.debug("Operation name from Request: " + operation);
			log.debug("Backend name coming from recorder: " + backendName);

			// The operation is replaced by whatever isEncrypted returns. A null result means the
			// arguments are left untouched.
			operation = voltageHelper.isEncrypted(backendName, operation);
			log.debug("Operation name from xml: " + operation);
			if (operation != null) {
				updateSpiRequest(request, backendName, operation);
			}
		} catch (Exception ex) {
			log.debug("Exception in UpdateRequest of VoltageDataProtocol:"
					+ ex);
		}
		// This runs whether or not the decryption step succeeded, so normal parameter-list
		// handling always applies.
		super.updateRequest(request);
		log.debug("Exiting UpdateRequest");
	}

	private void updateSpiRequest(Request request, String backendName,
			String operation) {
		log.debug("Entering updateSpiRequest");
		ParameterList args = request.getArguments();
		for (Parameter param : args) {
			log.debug(String.format("Param name'%s'", param.getName()));
			log.debug(String.format("Param key '%s'", param.getKey()));
			log.debug(String.format("Param value '%s'", param.getValue()));
			String modifiedValue = voltageHelper.decryptField(backendName,
					operation, param.getName(), param.getValue());
			log.debug(String.format("Modified value for '%s'", param.getName()));
			// The value is replaced first, so the ...Enc metadata entry added below holds the
			// value returned by decryptField, not the original one.
			param.setValue(modifiedValue);
			request.getMetaData().addParameter(
					new Parameter("AttVoltageRequestArg:" + param.getName(),
							ENCRYPTED));
			request.getMetaData().addParameter(
					new Parameter("AttVoltageRequestArgEnc:" + param.getName(),
							param.getValue()));
		}
		log.debug("Exiting updateSpiRequest");
	}

	@Override
	public void updateResponse(Response response) {
		log.debug("Entering UpdateResponse");
		try {
			String operation = null;
			String backendName = null;
			Transaction trans = response.getTransaction();
			if (trans != null) {
				Request req = trans.getRequest();
				if (req != null) {
					operation = req.getOperation();
					backendName = getParameterList()
							.getParameterValue(ATT_KEY);
					log.debug("Operation name from Request: " + operation);
					log.debug("Backend name coming from recorder: "
							+ backendName);

					operation = voltageHelper
							.isEncrypted(backendName, operation);
					log.debug("Operation name from xml: " + operation);
					if (operation != null) {
						// Stored so the later updateResponse(TransientResponse) can find the
						// operation, since it reads the same metadata key.
						response.getMetaData().put("operation", operation);
						// Response is encrypted that's why call to
						// VoltageHelper is done to Decrypt
						boolean isResponseEncrypted = true;
						String encryptedResponse = updateSpiResponse(response
								.getBodyAsString(), backendName, operation,
								isResponseEncrypted);
						response.setBody(encryptedResponse);
					}
				}
			}
		} catch (Exception ex) {
			log.debug("Exception in UpdateResponse of VoltageDataProtocol:"
					+ ex);
		}
		super.updateResponse(response);
		log.debug("Exiting UpdateResponse");
	}

	private String updateSpiResponse(String response, String backendName,
			String operation, boolean isEncrypted) {
		log.debug("Entering UpdateSpiResponse");
		String encryptedResponse = voltageHelper.encryptDecryptResponse(
				backendName, operation, response, isEncrypted);
		log.debug("Exiting UpdateSpiResponse");
		return encryptedResponse;
	}

	@Override
	public void updateResponse(TransientResponse response) {
		log.debug("Entering UpdateTransientResponse");
		try {
			String operation = null;
			String backendName = null;

			// A transient response has no transaction here, so the operation comes only from
			// metadata. If it is missing, isEncrypted is skipped and the body is left as is.
			operation = response.getMetaData().get("operation");
			backendName = getParameterList().getParameterValue(ATT_KEY);

			log.debug("Operation name from Request: " + operation);
			log.debug("Backend name coming from recorder: " + backendName);

			if (operation != null) {
				operation = voltageHelper.isEncrypted(backendName, operation);
			}

			log.debug("Operation name from xml: " + operation);
			if (operation != null) {
				// Response is unencrypted that's why call to VoltageHelper is
				// done to Encrypt
				boolean isResponseEncrypted = false;
				String encryptedResponse = updateSpiResponse(response
						.getBodyAsString(), backendName, operation,
						isResponseEncrypted);
				log.debug("Encrypted Response:" + encryptedResponse);
				response.setBody(encryptedResponse);
			}
		} catch (Exception ex) {
			log
					.debug("Exception in UpdateResponse of VoltageDataProtocol:"
							+ ex);
		}

		super.updateResponse(response);
		log.debug("Exiting UpdateTransientResponse");
	}

	/**
	 * Declares one configurable parameter under ATT_KEY, the key every update method uses to read
	 * the backend name.
	 */
	@Override
	protected ParameterList createDefaultParameters() {
		ParameterList list = new ParameterList();
		list.addParameter(new Parameter("Acme Backend name: ", ATT_KEY,
				ATT_MARKER, String.class));
		return list;
	}
}
