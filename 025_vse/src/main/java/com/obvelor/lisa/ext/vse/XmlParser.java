/*
 * Loads backend definitions from a fixed XML file into the static backendOperationMap. The map
 * links each backend name to a map from operation name to its Operation element.
 * VoltageDataProtocol calls the load on construction, and each successful load replaces the whole
 * map.
 */
package com.obvelor.lisa.ext.vse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import noNamespace.BackendDocument;
import noNamespace.OperationDocument;
import noNamespace.OperationsDocument;
import noNamespace.SPIBackendsDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlParser {

	private static final Log log = LogFactory.getLog(XmlParser.class.getName());
	// static xml properties
	public static Map<String, Map<String, OperationDocument.Operation>> backendOperationMap = null;

	

	public static void main(String[] args) throws Exception {
		loadSpiProperties();
	}

	public static void loadSpiProperties() throws Exception {
		log.debug("Loading XML");
		OperationDocument.Operation[] operations = null;
		Map<String, OperationDocument.Operation> operationMap = null;
		File file = new File("C:\\Lisa\\att_properties\\spi.xml");
		SPIBackendsDocument doc =SPIBackendsDocument.Factory.parse(file);
		if (doc != null) {
			SPIBackendsDocument.SPIBackends spiBackends = doc.getSPIBackends();
			if (spiBackends != null) {
				BackendDocument.Backend[] backends = spiBackends.getBackendArray();
				// When the file holds no backends, the field is not reassigned, so it keeps its
				// previous map or stays null.
				if (backends != null && backends.length > 0) {
					backendOperationMap = new HashMap<String, Map<String, OperationDocument.Operation>>();
					for (BackendDocument.Backend backend : backends) {
						if (backend != null) {
							System.out.println("Backend is "+backend.getName());
							OperationsDocument.Operations operationInfo = backend.getOperations();
							if (operationInfo != null) {
								operations = operationInfo.getOperationArray();
								if (operations != null && operations.length > 0) {
									operationMap = new HashMap<String, OperationDocument.Operation>();
									for (OperationDocument.Operation operation : operations) {
										if (operation != null) {
											// Duplicate operation names keep the last one. A
											// backend with no operations gets no entry at all.
											operationMap.put(operation.getOperationName(), operation);
										}
									}
									// A repeated backend name replaces the earlier backend's
									// operation map.
									backendOperationMap.put(backend.getName(), operationMap);
									
								}
								
							}

						}
					}
		
				}
			}
		}
		log.debug("Loading XML Done");
		System.out.println("done");
	}
}
