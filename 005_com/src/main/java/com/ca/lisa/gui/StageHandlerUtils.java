/*
 * Keeps a static registry of StageHandler instances, keyed both by lowercased file suffix and by
 * model archive type, and fills it at class load with handlers for tests, virtual services and
 * suites. getStageHandler(String) picks a handler from a file name. Names ending in .mar are
 * opened to read their archive type. Other names are matched against the registered suffixes in
 * registration order. Registering the same suffix or type again replaces the earlier handler.
 */
package com.ca.lisa.gui;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Utility class to handle staging for Tests, VSEs, TestSuites, and extensions.
 * 
 */
public class StageHandlerUtils {
	private static final Log logger = LogFactory.getLog(StageHandlerUtils.class);

	// handlers are looked up by model archive type as well as by file extension
	private static final Map<String, StageHandler> extensionToHandler = new LinkedHashMap<String, StageHandler>(2);
	private static final Map<ModelArchiveInfoType, StageHandler> typeTohandler = new LinkedHashMap<ModelArchiveInfoType, StageHandler>(2);

	// register builtin handlers
	static {
		// If any built-in handler lookup throws, the registrations after it in this block are
		// skipped and only a warning is logged, so lookups for those types then return null.
		try {
			registerStageHandler(".tst", ModelArchiveInfoType.TEST, getTestStageHandler());
			registerStageHandler(".vsm", ModelArchiveInfoType.VIRTUAL_SERVICE, getVseStageHandler());

			registerStageHandler(".ste", ModelArchiveInfoType.SUITE, getSuiteStageHandler());
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
	}


	public static void registerStageHandler(String fileSuffix, ModelArchiveInfoType type, StageHandler handler) {
		extensionToHandler.put(fileSuffix.toLowerCase(), handler);
		typeTohandler.put(type, handler);
	}


	public static StageHandler getVseStageHandler() {
		return ModuleUtils.getModuleHelper(VSEHelper.class).getVseStageHandler();
	}


	public static StageHandler getTestStageHandler() {
		return TestStageHandler.getInstance();
	}


	public static StageHandler getSuiteStageHandler() {
		return SuiteStageHandler.getInstance();
	}


	public static StageHandler getStageHandler(String fileName) {
		// is this a package archive
		String lowerName = fileName.toLowerCase();
		// A .mar name whose archive type has no registered handler goes to the final null; suffix
		// matching is not tried for it.
		if (lowerName.endsWith(".mar")) {
			// check the archive to see if we can determine the type
			ModelArchiveInfoType type = ModelArchiveUtils.getMarType(new File(fileName));
			StageHandler handler = getStageHandler(type);
			if (handler != null) {
				return handler;
			}
		} else {
			// The first registered suffix that ends the lowercased name wins, so for ".tst",
			// "Foo.TST" resolves to the test handler.
			for (Map.Entry<String, StageHandler> entry : extensionToHandler.entrySet()) {
				if (lowerName.endsWith(entry.getKey())) {
					// already lowercase
					return entry.getValue();
				}
			}
		}
		return null;
	}


	public static StageHandler getStageHandler(ModelArchiveInfoType type) {
		return typeTohandler.get(type);
	}
}
