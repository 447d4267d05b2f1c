/*
 * Maps each builder type plus a string key to the Builder class that handles a recorded
 * transaction frame, and creates new builder instances on request. The static initializer fills
 * one sub-map per BuilderType. The register methods turn a category number or the wildcard, plus
 * an optional step-kind suffix, into a key. createBuilder builds the same kind of key from the
 * frame's category, falls back to the wildcard entry for that suffix, and instantiates the found
 * class by reflection. The maps are written only during class initialization, and nothing shown
 * changes them afterwards.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.builders.sap.SAPVSAssetBuilder;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements and encapsulates LTA's runtime support for end users to plug-in
 * their own assets builders. This registry makes it possible to register pairs
 * of transport keys (https, jms, wm...) and category names with
 * implementations of builders (classes) for a specific asset type
 * (conso/exp/vs...).
 */
public final class BuilderRegistry {

	/**
	 * Secondary keys appended to the category key, so one category can map to different builder
	 * classes per step kind. createBuilder only finds the baseline registrations when it is given
	 * one of these as its secondary key.
	 */
	public static final String LISA_TEST_STEPS = "LISATestSteps"; //$NON-NLS-1$
	public static final String TF_EXEC_STEP = "TFExecutionStep"; //$NON-NLS-1$

	/**
	 * Primary key of the fallback entries that createBuilder tries when the frame's own category
	 * has no registration.
	 */
	private static final String WILDCARD = "*"; //$NON-NLS-1$

	/**
	 * The outer key is the builder type. The inner key is the category string, optionally followed
	 * by an underscore and a secondary key, for example "*_LISATestSteps" for the wildcard with
	 * LISA_TEST_STEPS.
	 */
	private static final Map<BuilderType, Map<String, Class<? extends Builder>>> REGISTRY = new HashMap<BuilderType, Map<String, Class<? extends Builder>>>();

	static {
		// Runs once at class load, so the registry is complete before createBuilder can first be
		// called.
		initialize();
	}

	private static void initialize() {

		// Every type gets an empty sub-map first, because register and createBuilder use the
		// sub-map without a null check. STATEFUL_BASELINE receives no registrations, so
		// createBuilder returns null for it.
		for (BuilderType type : BuilderType.values()) {
			Map<String, Class<? extends Builder>> subMap = new HashMap<String, Class<? extends Builder>>();
			REGISTRY.put(type, subMap);
		}

		// CONSOLIDATED_BASELINE Registrations
		registerConsolidatedBasedline();

		// EXPANDED_BASELINE Registrations
		registerExpandedBasedline();

		// VS_ASSETS Registrations
		registerVsAssets();

		// EXTRACTED_DATA Registrations
		registerExtractedData();
	}

	/**
	 * Every key here carries a secondary key, so consolidated lookups must name the step kind. A
	 * later registration with an identical key would replace the earlier one.
	 */
	private static void registerConsolidatedBasedline() {
		// HTTP
		register(BuilderType.CONSOLIDATED_BASELINE, 22, LISA_TEST_STEPS, HttpConsolidatedBaselineBuilder.class);
		register(BuilderType.CONSOLIDATED_BASELINE, 23, LISA_TEST_STEPS, HttpConsolidatedBaselineBuilder.class);
		register(BuilderType.CONSOLIDATED_BASELINE, 24, LISA_TEST_STEPS, HttpConsolidatedBaselineBuilder.class);
		register(BuilderType.CONSOLIDATED_BASELINE, 20, LISA_TEST_STEPS, HttpConsolidatedBaselineBuilder.class);
		register(BuilderType.CONSOLIDATED_BASELINE, 21, LISA_TEST_STEPS, HttpConsolidatedBaselineBuilder.class);

		// EJB
		register(BuilderType.CONSOLIDATED_BASELINE, 40, LISA_TEST_STEPS, EjbDefaultConsolidatedBaselineBuilder.class);
		// The same EJB builder class serves both step kinds here, while the expanded registrations
		// use a separate class for TF_EXEC_STEP.
		register(BuilderType.CONSOLIDATED_BASELINE, 40, TF_EXEC_STEP, EjbDefaultConsolidatedBaselineBuilder.class);

		// JMS
		register(BuilderType.CONSOLIDATED_BASELINE, 60, LISA_TEST_STEPS, JmsConsolidatedBaselineBuilder.class);

		// MQ
		register(BuilderType.CONSOLIDATED_BASELINE, 61, LISA_TEST_STEPS, MQConsolidatedBaselineBuilder.class);

		// WM
		register(BuilderType.CONSOLIDATED_BASELINE, 62, LISA_TEST_STEPS, WMConsolidatedBaselineBuilder.class);
		// Unlike the other listed categories, this one has a builder class of its own for
		// TF_EXEC_STEP frames.
		register(BuilderType.CONSOLIDATED_BASELINE, 62, TF_EXEC_STEP, WMConsolidatedTFExecBaselineBuilder.class);

		// Missing recorded category
		register(BuilderType.CONSOLIDATED_BASELINE, WILDCARD, LISA_TEST_STEPS, DefaultConsolidatedBaselineBuilder.class);
		// Fallback for categories not listed above. The wildcard keys become "*_LISATestSteps" and
		// "*_TFExecutionStep".
		register(BuilderType.CONSOLIDATED_BASELINE, WILDCARD, TF_EXEC_STEP, DefaultConsolidatedBaselineBuilder.class);
	}

	private static void registerExpandedBasedline() {
		// HTTP
		register(BuilderType.EXPANDED_BASELINE, 22, LISA_TEST_STEPS, HttpExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, 23, LISA_TEST_STEPS, HttpExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, 24, LISA_TEST_STEPS, HttpExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, 20, LISA_TEST_STEPS, HttpExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, 21, LISA_TEST_STEPS, HttpExpandedBaselineBuilder.class);

		// EJB
		register(BuilderType.EXPANDED_BASELINE, 40, LISA_TEST_STEPS, EjbExpandedBaselineBuilder.class);

		// EJB frames of the TF_EXEC_STEP kind get a different class than LISA_TEST_STEPS frames,
		// unlike the consolidated registration.
		register(BuilderType.EXPANDED_BASELINE, 40, TF_EXEC_STEP, EjbDefaultExpandedBaselineBuilder.class);

		// JMS
		register(BuilderType.EXPANDED_BASELINE, 60, LISA_TEST_STEPS, JmsExpandedBaselineBuilder.class);

		// MQ
		register(BuilderType.EXPANDED_BASELINE, 61, LISA_TEST_STEPS, MQExpandedBaselineBuilder.class);

		// WM
		register(BuilderType.EXPANDED_BASELINE, 62, LISA_TEST_STEPS, WMExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, 62, TF_EXEC_STEP, WMExpandedTFExecBaselineBuilder.class);

		// Missing recorded category
		register(BuilderType.EXPANDED_BASELINE, WILDCARD, LISA_TEST_STEPS, DefaultExpandedBaselineBuilder.class);
		register(BuilderType.EXPANDED_BASELINE, WILDCARD, TF_EXEC_STEP, DefaultExpandedBaselineBuilder.class);
	}

	private static void registerVsAssets() {
		// HTTP
		register(BuilderType.VS_ASSETS, 22, null, HttpVSAssetBuilder.class);
		register(BuilderType.VS_ASSETS, 23, null, HttpVSAssetBuilder.class);
		register(BuilderType.VS_ASSETS, 24, null, HttpVSAssetBuilder.class);
		register(BuilderType.VS_ASSETS, 20, null, HttpVSAssetBuilder.class);
		register(BuilderType.VS_ASSETS, 21, null, HttpVSAssetBuilder.class);

		// JMS
		register(BuilderType.VS_ASSETS, 60, null, JmsVSAssetBuilder.class);

		// MQ
		register(BuilderType.VS_ASSETS, 61, null, MQVSAssetBuilder.class);

		// CICS
		register(BuilderType.VS_ASSETS, 100, null, CICSVSAssetBuilder.class);

		// EJB
		register(BuilderType.VS_ASSETS, 40, null, EjbVSAssetBuilder.class);

		// JCA
		register(BuilderType.VS_ASSETS, 55, null, JCAVSAssetBuilder.class);

		// JDBC
		register(BuilderType.VS_ASSETS, 50, null, JDBCVSAssetBuilder.class);

		// WebMethods
		register(BuilderType.VS_ASSETS, 62, null, WMVSAssetBuilder.class);

		// SAP
		register(BuilderType.VS_ASSETS, 130, null, SAPVSAssetBuilder.class);

		// POJOs
		register(BuilderType.VS_ASSETS, 0, null, POJOVSAssetBuilder.class);

		// Missing recorded category
		register(BuilderType.VS_ASSETS, WILDCARD, null, DefaultVSAssetBuilder.class);
	}

	private static void registerExtractedData() {
		// Only the wildcard is registered, so every frame category resolves to ExtractDataBuilder
		// when the secondary key is empty.
		register(BuilderType.EXTRACTED_DATA, WILDCARD, null, ExtractDataBuilder.class);
	}

	/**
	 * Converts the numeric category through FrameUtils.getCategoryDebug before joining, so numeric
	 * registrations get the same string form that toKey(int, String) produces for lookups.
	 */
	private static void register(BuilderType builderType, int primaryKey, String secondaryKey, Class<? extends Builder> factory) {
		String key = toKey(primaryKey, secondaryKey);
		register(builderType, key, factory);
	}

	/**
	 * Used for the wildcard, whose primary key is already a string.
	 */
	private static void register(BuilderType builderType, String primaryKey, String secondaryKey, Class<? extends Builder> factory) {
		String key = toKey(primaryKey, secondaryKey);
		register(builderType, key, factory);
	}

	/**
	 * HashMap.put replaces any class already stored under the same key, so the last registration
	 * for a key wins.
	 */
	private static void register(BuilderType builderType, String key, Class<? extends Builder> factory) {
		Map<String, Class<? extends Builder>> subMap = REGISTRY.get(builderType);
		subMap.put(key, factory);
	}

	private static String toKey(int primaryKey, String secondaryKey) {
		return toKey(FrameUtils.getCategoryDebug(primaryKey), secondaryKey);
	}

	private static String toKey(String primaryKey, String secondaryKey) {
		// Joins with an underscore only when StrUtil.isEmpty reports the secondary key non-empty.
		// For example, ("*", null) gives "*", and ("*", "TFExecutionStep") gives
		// "*_TFExecutionStep".
		return StrUtil.isEmpty(secondaryKey) ? primaryKey : (primaryKey + "_" + secondaryKey);
	}

	/**
	 * Creates a builder of type 'builderType' for the given transport category
	 * (https, jms, ejb...). If no builder has been registered for that
	 * transport category, returns a builder for that type that can handle
	 * unknown categories (custom protocols and versions).
	 */
	public static Builder<?> createBuilder(BuilderType builderType, TransactionFrame frame, String secondaryKey) {
		// builderType must not be null. The outer map holds no null key, so subMap would be null
		// and the next get would throw.
		Map<String, Class<? extends Builder>> subMap = REGISTRY.get(builderType);

		// The frame's category goes through the matching toKey overload, so the key has the same
		// form as the registered ones.
		String key = toKey(frame.getCategory(), secondaryKey);
		Class<? extends Builder> factory = subMap.get(key);

		// no builder found -> try "take 'em all" one
		if (factory == null) {
			// Only the category is replaced by the wildcard and the secondary key is kept. An
			// unknown category with TF_EXEC_STEP therefore falls back to "*_TFExecutionStep", not
			// to the LISA_TEST_STEPS entry.
			key = toKey(WILDCARD, secondaryKey);
			factory = subMap.get(key);
		}

		// Reached when neither the exact key nor the wildcard key exists, as for STATEFUL_BASELINE
		// or a secondary key that no entry uses.
		if (factory == null) {
			return null;
		}

		try {
			// Creates a fresh instance on each call, so callers never share a builder. The class
			// needs an accessible no-argument constructor.
			return factory.newInstance();
		} catch (Exception e) {
			// Any instantiation failure becomes an unchecked exception whose localized message
			// names the builder class, with the cause kept.
			throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.server.console.BuilderRegistry.builder.create.error", new String[]{factory.getName()}), e); //$NON-NLS-1$
		}
	}

	/**
	 * Dummy constructor to avoid instantiation of this class.
	 */
	private BuilderRegistry() {
		super();
	}
}
