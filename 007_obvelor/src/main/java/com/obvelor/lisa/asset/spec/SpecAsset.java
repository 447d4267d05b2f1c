package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetSearch;
import com.obvelor.lisa.asset.AssetSearchCallback;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.AssetDisplay;
import com.obvelor.lisa.asset.ui.AssetSelector;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A parameter containing an asset.
 */
public class SpecAsset<T> extends AbstractSpecParameterImpl<SpecAsset<T>, Asset<? extends T>>{
	private static final Log logger = LogFactory.getLog(SpecAsset.class);

	/**
	 * A tag.
	 */
	@NonNls
	public static final String TAG_AUTOMATIC = "Automatic";
	
	private String type;
	
	private Set<String> selectableTypes;

	private SpecAsset<?> autopopulateSource;

	private SpecOperation<?, ?>[] autopopulateSourceOperations = new SpecOperation<?, ?>[0];

	private boolean automaticSkipsExistingSameType;
	
	private Asset<? extends T> asset;
	
	private boolean automatic;
	
	private boolean valueSet;
	
	private boolean evaluated;

	/**
	 * Should be treated as private -- needed for reflection.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public SpecAsset() {
	}
	
	/**
	 * Create an instance that is a copy of the passed in instance's meta-data.
	 * @param template the instance to copy.
	 */
	public SpecAsset(SpecAsset<T> template) {
		template.copyMetaDataTo(this);
	}

	/**
	 * Create an instance.
	 * @param tag the XML tag to save/load as.
	 * @param name the display name.
	 * @param desc the description.
	 * @param category the category.
	 * @param requiresValue whether <code>null</code> is an acceptable value.
	 * @param type the default type.
	 * @param additionalSelectableTypes the additional types the user may select instead of the <code>type</code> parameter.
	 */
	public SpecAsset(String tag, String name, String desc, String category, boolean requiresValue, String type, String ... additionalSelectableTypes) {
		super(tag, name, desc, category);
		this.type = type;
		setRequiresValue(requiresValue);
		
		selectableTypes = new HashSet<String>(additionalSelectableTypes.length+1);
		selectableTypes.add(type);
		Collections.addAll(selectableTypes, additionalSelectableTypes);
	}

	/**
	 * Create an instance whose first type is the default type, the others being the additional
	 * types the user may select.
	 * @param types the default type followed by the additional selectable types.
	 */
	public SpecAsset(String tag, String name, String desc, String category, boolean requiresValue, String[] types) {
		this(tag, name, desc, category, requiresValue, types[0], Arrays.copyOfRange(types, 1, types.length));
	}

	public SpecAsset<T> cloneMetaData() {
		SpecAsset<T> result = super.cloneMetaData();
		// Only metadata is cloned; the copy starts with no value and is marked as unset.
		result.asset = null;
		result.valueSet = false;
		return result;
	}

	/**
	 * Whether or not this parameter is set to automatically determine its value.
	 */
	public boolean isAutomatic() {
		return automatic;
	}
	
	/**
	 * Sets whether or not this parameter is set to automatically determine its value.
	 * @param automatic whether or not this parameter is to automatically determine its value.
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
		valueSet = true;
	}
	
	/**
	 * The spec asset this one will use if it's set to automatic.
	 */
	public SpecAsset<?> getAutopopulateSource() {
		return autopopulateSource;
	}
	
	/**
	 * Sets the spec asset this one will use if it's set to automatic.
	 * @param autopopulateSource the source for automatic population.
	 */
	public void setAutopopulateSource(SpecAsset<?> autopopulateSource) {
		// A required parameter with no value follows the source: it becomes automatic when a
		// source is given and stops being automatic when the source is cleared.
		this.autopopulateSource = autopopulateSource;
		if(asset == null && isRequiresValue()) setAutomatic(autopopulateSource != null);
	}

	/**
	 * Sets the spec asset this one will use if it's set to automatic, and the operations the source
	 * belongs to.
	 * @param autopopulateSource the source for automatic population.
	 * @param sourceOperations the operations holding the source.
	 */
	public void setAutopopulateSource(SpecAsset<?> autopopulateSource, SpecOperation<?, ?>... sourceOperations) {
		setAutopopulateSource(autopopulateSource);
		this.autopopulateSourceOperations = sourceOperations == null ? new SpecOperation<?, ?>[0] : sourceOperations.clone();
	}

	/**
	 * The operations the autopopulate source belongs to (none if not given).
	 */
	public SpecOperation<?, ?>[] getAutopopulateSourceOperations() {
		return autopopulateSourceOperations.clone();
	}

	/**
	 * Whether the automatic search passes over existing assets of this parameter's own type, so that
	 * a new asset is made for it instead of sharing one.
	 */
	public boolean isAutomaticSkipsExistingSameType() {
		return automaticSkipsExistingSameType;
	}

	/**
	 * @param automaticSkipsExistingSameType whether the automatic search passes over existing assets
	 *            of this parameter's own type.
	 */
	public void setAutomaticSkipsExistingSameType(boolean automaticSkipsExistingSameType) {
		checkCommitted();
		this.automaticSkipsExistingSameType = automaticSkipsExistingSameType;
	}

	/**
	 * The type of the asset.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type of this parameter. This will only affect initial loading or new instantiation of this parameter.
	 * @param type the new type. Must not be <code>null</code>
	 * @throws IllegalStateException if the parameter has already been committed.
	 */
	public void setType(String type) {
		checkCommitted();
		this.type = type;
	}

	/**
	 * The additional types that the user may select instead of the default.
	 */
	public Set<String> getSelectableTypes() {
		return selectableTypes;
	}

	public void commit() {
		super.commit();
		// After commit, the set of selectable types becomes read-only. copyMetaDataTo shares this
		// same set instance with copies.
		if(selectableTypes != null) selectableTypes = Collections.unmodifiableSet(selectableTypes);
	}

	public void copyMetaDataTo(SpecAsset<T> spec) {
		super.copyMetaDataTo(spec);
		spec.selectableTypes = selectableTypes;
		spec.setType(getType());
		spec.automaticSkipsExistingSameType = automaticSkipsExistingSameType;
	}

	public <O extends SpecAsset<T>> void copyValueTo(O result) {
		result.setValue(asset == null ? null : asset.deepClone());
		result.setAutomatic(isAutomatic());
	}

	/**
	 * Runs once per instance; later calls return at once. Progress is split, with the first half
	 * for auto-population and the second half for evaluating the resulting asset.
	 */
	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		if(evaluated) return;
		
		Asset<? extends T> autoValue = getAutoPopulateValue(context, testExec,
			ProgressUtils.wrap(progress, 0, .5d));
		if(autoValue != null) {
			if(logger.isTraceEnabled()) logger.trace("Automatically setting " + getType() + " asset to " + AssetUtils.getAssetName(autoValue));
			setValue(autoValue);
		}
		
		// A reference is swapped for the asset it points to before evaluation, so evaluate runs on
		// the real asset.
		if(asset instanceof RefAsset) setValue(((RefAsset<? extends T>) getValue()).getAsset(context));
		if(asset != null) asset.evaluate(context, testExec, ProgressUtils.wrap(progress, .5d, 1d));
		
		evaluated = true;
	}

	/**
	 * Finds the value for this field when it's set to automatic.
	 * @param testExec
	 * @param context the current asset context.
	 * @param progressCallback an optional progress callback.
	 */
	public Asset<? extends T> getAutoPopulateValue(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progressCallback) throws LisaException {
		if(automatic) {
			if(autopopulateSource == null) {
				throw new LisaException("Automatic not supported for " + getName(), null);
			}
			
			// check for automatically supported types
			if(autopopulateSource.getType().equals(getType())) {
				autopopulateSource.evaluate(context, testExec, progressCallback);
				return null;
			}
			
			Asset<?> srcValue = autopopulateSource.getValue();
			if(srcValue != null) {
				return doAutoPopulate(context, testExec, srcValue, ProgressUtils.wrap(progressCallback, 0, .5d));
			} else {
				// A blank source is an error only for required parameters; optional ones simply
				// stay empty.
				if(isRequiresValue()) {//only throw exception if actually required
					throw new LisaException("Unable to automatically populate " + getName() + ", source " + autopopulateSource.getName() + " is blank", null);
				} else {
					return null;
				}
			}
		} else if(getValue() != null && !getType().equals(getValue().getType())) {//check to make sure type matches
			// check to see if we don't have the right subclass
			AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAsset(getValue());
			// A value whose registered entry lists this type as a subtype already fits, so only
			// unregistered or unrelated types get converted.
			if(entry == null || !entry.getSubTypes().contains(getType())) {
				return doAutoPopulate(context, testExec, getValue(), ProgressUtils.wrap(progressCallback, 0, .5d));
			}
		}

		return null;//all good
	}
	
	/**
	 * Does auto-populate, once autoPopulate is resolved to what it should be.
	 * @param testExec
	 * @param context the current asset context.
	 * @param srcValue the determined source asset.
	 * @param progressCallback an optional progress callback.
	 * @return the found asset.
	 */
	private Asset<? extends T> doAutoPopulate(AssetContext context, @Nullable TestExec testExec, Asset<?> srcValue, ProgressCallback progressCallback) throws LisaException {
		//special case -- the source value is the destination value
		if(getType().equals(srcValue.getType())) return (Asset<? extends T>) srcValue;
		//special case -- the source value is a subclass of the destination value
		AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAsset(srcValue);
		if(entry != null && entry.getSubTypes().contains(getType())) {
			return (Asset<? extends T>) srcValue;
		}
		
		FindAssetInfoVisitor visitor = new FindAssetInfoVisitor();
		visitor.visit(context, srcValue);

		if(visitor.foundAsset != null) {
			return (Asset<? extends T>) visitor.foundAsset;
		} else if(visitor.foundInfo != null) {
			return (Asset<? extends T>) context.getAssetDatabase().loadAsset(context, visitor.foundInfo.getUrl());
		} else if(visitor.searchStartInfo != null) {
			if(logger.isDebugEnabled()) logger.debug("Automatically finding " + getType() + " asset associated with " + AssetUtils.getAssetName(srcValue));
			if(progressCallback != null) {
				progressCallback.setIndeterminate();
				progressCallback.setStatus(ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.4",new String[]{getName()}));
			}
			// The search has no known length, so progress stays indeterminate until it returns and
			// is then marked complete.
			Asset<? extends T> result = searchForValue(testExec, context, visitor.searchStartInfo, progressCallback);
			if(progressCallback != null) progressCallback.setDeterminate(1.0d);
			return result;
		} else {
			throw new LisaException("Unable to automatically populate " + getName() + " from " + AssetUtils.getAssetName(context, srcValue), null);
		}
	}
	
	public void verifyEnvironment(AssetContext context, ProgressCallback progressCallback) throws LisaException {
		if(getValue() instanceof RuntimeAsset) {
			((RuntimeAsset) getValue()).verifyEnvironment(context, progressCallback);
		}
	}

	/**
	 * The first time the editor opens on a value that was never assigned, it defaults to automatic
	 * when a source exists; otherwise the value is explicitly cleared.
	 */
	public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
		if(!valueSet) {
			if(autopopulateSource != null) {
				setAutomatic(true); 
			} else {
				setValue(null);
			}
		}
		return new AbstractEditorPluginState(context) {
			private AssetSelector<T> assetSelector;

			public void assetContextChanged(AssetContext newContext) {
				super.assetContextChanged(newContext);
				assetSelector.assetContextChanged(newContext);
			}

			protected void registerFireChange() {
				assetSelector.addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						if("lisa.asset".equals(evt.getPropertyName())) fireChange();
					}
				});
			}

			public Object getValue() {
				return assetSelector.getAssetInfo();
			}

			protected JComponent getComponent() {
				if(assetSelector == null) assetSelector = new AssetSelector<T>(assetContext, SpecAsset.this, SpecAsset.this.getValue());
				return assetSelector;
			}

			// In manual mode, values are compared by the URL of the selected reference, not by
			// asset identity.
			public boolean hasChanged() {
				if(assetSelector.isAutomaticSelected()) {
					return !SpecAsset.this.isAutomatic();
				} else {
					Asset<? extends T> asset = SpecAsset.this.getValue();
					if(assetSelector.getRefAsset() == null) return asset != null;
					if(asset == null) return true;
					String newUrl = assetSelector.getRefAsset().getInfo().getUrl();
					return !newUrl.equals(AssetUtils.getAssetInfo(asset).getUrl());
				}
			}

			public String isEditorValid() {
				if(assetSelector.getAssetInfo() == null) {
					if(assetSelector.isAutomaticSelected() && SpecAsset.this.getAutopopulateSource() == null) {
						return ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.1",new String[]{});	
					} else if(!assetSelector.isAutomaticSelected() && SpecAsset.this.isRequiresValue()) {
						return ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.2",new String[]{});
					}
				}
				return super.isEditorValid();
			}

			// Order matters: setValue(null) may itself turn automatic on or off, so the explicit
			// setAutomatic call must come afterwards to have the final word.
			public void updatePayload() {
				if(assetSelector.isAutomaticSelected()) {
					SpecAsset.this.setValue(null);
					SpecAsset.this.setAutomatic(true);
				} else {
					SpecAsset.this.setValue(assetSelector.getRefAsset());
					SpecAsset.this.setAutomatic(false);
				}
			}
		};
	}

	public PayloadViewerPlugin getViewerPlugin(final AssetContext context) {
		return new AbstractEditorPlugin(context, true) {
			private AssetDisplay<? extends T> assetDisplay;

			protected JComponent getComponent() {
				if(assetDisplay == null) assetDisplay = new AssetDisplay<T>(assetContext, SpecAsset.this.getValue());
				return assetDisplay;
			}

			public boolean hasChanged() {
				return false;
			}

			public void updatePayload() {}
		};
	}

	@Nullable
	public TestNode createTestNode(AssetContext context) {
		return getValue() instanceof PortableAsset ? ((PortableAsset<?>)getValue()).createTestNode(context) : null;
	}
	
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		Asset<? extends T> asset = (Asset<? extends T>) context.getAssetClassRegistry().readAssetFromNode(context, testNode, testExec, getType());
		if(asset != null) {
			setValue(asset);
			return true;
		} else {
			return false;
		}
	}
	
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList props) throws LisaException {
		if(getValue() instanceof PortableAsset) ((PortableAsset<?>)getValue()).writeToTestNode(context, testNode, config, props);
	}
	
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		Asset<? extends T> asset = (Asset<? extends T>) context.getAssetClassRegistry().readAssetFromVseCarrier(context, carrier, testExec, getType());
		if(asset != null) {
			setValue(asset);
			return true;
		} else {
			return false;
		}
	}
	
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		if(getValue() instanceof PortableAsset) ((PortableAsset<?>)getValue()).writeToVseCarrier(context, carrier, config);
	}

	/**
	 * A missing tag element leaves the value untouched but still marks it as set, so the editor
	 * will not apply its defaults later.
	 */
	public void readFromXml(AssetContext context, Element element) {
		String tag = getTag();
		if(tag != null) element = XMLUtils.findChildElement(element, tag);
		if(element != null) {
			setAutomatic(Boolean.valueOf(XMLUtils.findChildGetItsText(element, TAG_AUTOMATIC, "false")));
			setValue(context.getAssetClassRegistry().readAssetFromXml(context, element, getType()));
		}
		valueSet = true;
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		// Nothing is written for an empty, non-automatic parameter; in automatic mode only the
		// flag is written and the stored value is not.
		if(getValue() == null && !automatic) return;
		
		String tag = getTag();
		if(tag != null) XMLUtils.streamOpenTag(ps, tag);

		if(automatic) {
			XMLUtils.streamTagAndChild(ps, TAG_AUTOMATIC, "true");
		} else {
			context.getAssetClassRegistry().writeAssetToXml(context, ps, getValue());
		}
		
		if(tag != null) XMLUtils.streamCloseTag(ps, tag);		
	}

	/**
	 * Clearing the value keeps or turns on automatic mode when an autopopulate source exists for a
	 * required parameter, so a required field with a source is never left plainly empty.
	 */
	public void setValue(Asset<? extends T> value) {
		this.asset = value;

		valueSet = true;
		// setAutomatic also sets valueSet, so every path through here counts as an explicit
		// assignment.
		setAutomatic(value == null && (automatic || (autopopulateSource != null && isRequiresValue())));
	}

	public String copyParametersTo(AssetContext context, SpecAsset<T> newAsset, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return copyParameters(context, this, newAsset);
	}

	public String copyParametersFrom(AssetContext context, SpecAsset<T> originalAsset, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return copyParameters(context, originalAsset, this);
	}
	
	/**
	 * Same-type parameters copy the value directly. Otherwise automatic mode carries over, and a
	 * value is converted into the target type. A conversion failure is returned as a message
	 * instead of being thrown.
	 */
	private static String copyParameters(AssetContext context, SpecAsset<?> from, SpecAsset<?> to) {
		if(from == null || to == null) return null;
		
		if(from.getType().equals(to.getType())) {
			((SpecAsset) from).copyValueTo(to);
			return null;
		}

		if(from.isAutomatic()) {
			to.setAutomatic(true);
			return null;
		} 
		
		if(from.getValue() == null) {
			to.setValue(null);
			return null;
		}
		
		try {
			// The converted asset that this call returns is assigned to the target parameter.
			((SpecAsset) to).setValue(to.doAutoPopulate(context, null, from.getValue(), null));
			return null;
		} catch (LisaException e) {
			return e.getMessage();
		}
	}

	/**
	 * The first candidate the search reports is used, whether it is an existing asset or a newly
	 * created one. If there are no candidates, the call throws.
	 */
	public Asset<? extends T> searchForValue(@Nullable TestExec testExec, AssetContext context, AssetInfo startAsset, ProgressCallback progress) throws LisaException {
		final List<Asset<?>> list = new LinkedList<Asset<?>>();
		AssetSearchCallback callback = new AssetSearchCallback() {
			public boolean foundExistingAsset(AssetContext ac, AssetInfo start, AssetInfo foundAsset) {
				if (!automaticSkipsExistingSameType || !getType().equals(foundAsset.getType())) {
					list.add(new RefAsset<Object>(foundAsset));
				}
				return true;
			}

			public boolean noMoreExistingAssets(AssetContext assetContext, AssetInfo assetInfo) {
				return false;
			}

			public boolean foundNewAsset(AssetContext ac, AssetInfo start, Asset<?> foundAsset, boolean firstCreated, boolean hasParentContext) {
				list.add(foundAsset);
				return true;
			}

			public boolean noMoreNewAssets(AssetContext assetContext, AssetInfo assetInfo) {
				return false;
			}
		};
		AssetSearch as = new AssetSearch(testExec, context, startAsset, callback, progress, getType());
		as.run();
		if(!list.isEmpty()) {
			Asset<? extends T> result = (Asset<? extends T>) list.get(0);
			// A newly created asset has no URL yet, so it takes the runtime scope of the asset the
			// search started from.
			if(AssetUtils.getAssetInfo(result).getUrl() == null) {
				//new asset
				result.getInfo().setRuntimeScope(startAsset.getRuntimeScope());
			}
			return result; 
		} else {
			throw new LisaException(ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.0",new String[]{AssetUtils.getAssetName(context, startAsset), AssetUtils.getAssetClassName(context, startAsset)}), null);
		}
	}
	
	/**
	 * In automatic mode with a source of the same type, the source's current value is returned
	 * live rather than the stored field, so changes to the source show up here.
	 */
	public Asset<? extends T> getValue() {
		if(automatic && autopopulateSource != null && autopopulateSource.getType().equals(getType())) {
			return (Asset<? extends T>) autopopulateSource.getValue();
		} else {
			return asset;
		}
	}
	
	/**
	 * A per-thread stack, with the innermost entry at index 0, so nested visits can find the
	 * parameter that encloses them.
	 */
	private static final ThreadLocal<List<SpecAsset<?>>> CURRENT_SPEC = new ThreadLocal<List<SpecAsset<?>>>(){
		@Override
		protected List<SpecAsset<?>> initialValue() {
			return new LinkedList<SpecAsset<?>>();
		}
	};
	
	/**
	 * Returns the currently-visited {@link SpecAsset}, if available.
	 */
	public static SpecAsset<?> getCurrentSpec() {
		List<SpecAsset<?>> list = CURRENT_SPEC.get();
		return list.isEmpty() ? null : list.get(0);
	}
	
	/**
	 * Visits this parameters value, if it has one.
	 * @param context the current asset context.
	 * @param visitor the visitor to visit this value with.
	 * @throws LisaException 
	 */
	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		Asset<? extends T> asset = getValue();
		if (asset != null) {
			// The push and pop are balanced by the finally block, so the stack stays correct even
			// when the visitor throws.
			CURRENT_SPEC.get().add(0, this);
			try {
				Asset<? extends T> visited = visitor.visit(context, asset);
				// A visitor may replace the asset, and a replacement is stored back through
				// setValue.
				if(visited != asset) setValue(visited);
			} finally {
				CURRENT_SPEC.get().remove(0);
			}
		}
	}

	public String toString() {
		return getName() + ": " + (getValue() != null ? getValue().toString() :
			(isAutomatic() ? "Automatic" : ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1", new String[]{})));
	}

	/**
	 * Equality and the hash look only at the stored asset field, not at metadata or the automatic
	 * flag.
	 */
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		SpecAsset<?> specAsset = (SpecAsset<?>) o;

		if(asset != null ? !asset.equals(specAsset.asset) : specAsset.asset != null) return false;

		return true;
	}

	public int hashCode() {
		return (asset != null ? asset.hashCode() : 0);
	}

	private class FindAssetInfoVisitor extends AssetVisitor {
		private AssetInfo searchStartInfo;
		private AssetInfo foundInfo;
		private Asset<?> foundAsset;

		/**
		 * It stops after the first match. Stored assets are not descended into; the first stored
		 * asset with another type is kept as the starting point for a search.
		 */
		public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
			if(foundInfo != null || foundAsset != null) return asset;

			if(asset.getType().equals(SpecAsset.this.getType())) {
				foundAsset = asset;
			} else {
				AssetInfo info = AssetUtils.getAssetInfo(asset);
				if(info != null && info.getUrl() != null && info.getSource() != null) {
					if(info.getType().equals(SpecAsset.this.getType())) {
						foundInfo = info;
					} else if(searchStartInfo == null) {
						searchStartInfo = info;
					}
				} else {
					asset.visitParameters(context, this);

					// found asset in contained parameters, raise its runtime scope to this asset's if this one's is higher
					if(foundAsset != null || foundInfo != null) {
						// The match takes on the enclosing asset's runtime scope if that scope is
						// higher, so the found asset is never scoped below its container.
						AssetInfo foundInfo = foundAsset != null ? AssetUtils.getAssetInfo(foundAsset) : this.foundInfo;
						RuntimeScope objScope = AssetUtils.getAssetInfo(asset).getRuntimeScope();
						if(foundInfo.getRuntimeScope().compareTo(objScope) < 0) foundInfo.setRuntimeScope(objScope);
					}
				}
			}

			return asset;
		}
	}
}
