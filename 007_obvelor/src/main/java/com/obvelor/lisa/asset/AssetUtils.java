package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.ConvertiblePayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for assets: names and infos, copies, evaluation and references, runtime scopes, the XML
 * of properties and encrypted values, and the prefix of virtual service meta data.
 */
public final class AssetUtils {

    private static final Log logger = LogFactory.getLog(AssetUtils.class);

    /** Encoding used for encrypted values in XML. */
    public static final String ENCODING_ENCRYPTED = "encrypted";
    /** Tag used for individual properties. */
    public static final String TAG_PROP = "Prop";
    /** Attribute used to name an individual property. */
    public static final String ATTR_NAME = "Name";
    /** Attribute used to give the type of a property. */
    public static final String ATTR_TYPE = "Type";
    /** Attribute used to indicate the encoding of a value. */
    public static final String ATTR_ENCODING = "itko_enc";
    /** The last part of the meta data prefix that stands for the body of a carrier. */
    public static final String BODY_VSE_METADATA_PREFIX = "body";

    private AssetUtils() {
    }

    // ............................................................................ infos and names

    /**
     * @return the info of the asset, completed with its type, class and (for a runtime asset) its
     *         default runtime scope; null for a null asset.
     */
    public static AssetInfo getAssetInfo(@Nullable Asset<?> asset) {
        if (asset == null) {
            return null;
        }
        AssetInfo info = asset.getInfo();
        if (info == null) {
            info = new AssetInfo();
            asset.setInfo(info);
        }
        if (info.getType() == null) {
            info.setType(asset.getType());
        }
        if (info.getClassName() == null && !(asset instanceof RefAsset)) {
            info.setClassName(asset.getClass().getName());
        }
        if (info.getRuntimeScope() == null && asset instanceof RuntimeAsset<?>) {
            RuntimeScope scope = ((RuntimeAsset<?>) asset).getDefaultRuntimeScope();
            info.setRuntimeScope(scope != null ? scope : RuntimeAsset.DEFAULT_RUNTIME_SCOPE);
        }
        return info;
    }

    /**
     * @return the info of the asset (see {@link #getAssetInfo(Asset)}).
     */
    public static AssetInfo getAssetInfo(AssetContext context, @Nullable Asset<?> asset) {
        return getAssetInfo(asset);
    }

    /**
     * @return the name given to the asset, else the name it makes from its configuration.
     */
    public static String getAssetName(AssetContext context, @Nullable Asset<?> asset) {
        if (asset == null) {
            return ModuleAsset.resources.get("asset.ui.AssetSelector.none");
        }
        AssetInfo info = asset.getInfo();
        if (info != null && !StrUtil.isEmpty(info.getName())) {
            return info.getName();
        }
        try {
            String name = asset.generateName(context);
            if (!StrUtil.isEmpty(name)) {
                return name;
            }
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot make the name of asset " + asset.getClass().getName() + ": " + e.getMessage(), e);
            }
        }
        return asset.getClass().getSimpleName();
    }

    /**
     * @return the name of the asset, made with the root context.
     */
    public static String getAssetName(@Nullable Asset<?> asset) {
        return getAssetName(DefaultAssetContextFactory.getInstance().getRootAssetContext(), asset);
    }

    /**
     * @return the name of the asset of the info.
     */
    public static String getAssetName(AssetContext context, @Nullable AssetInfo info) {
        if (info == null) {
            return ModuleAsset.resources.get("asset.ui.AssetSelector.none");
        }
        if (!StrUtil.isEmpty(info.getName())) {
            return info.getName();
        }
        if (context != null && info.getUrl() != null && context.getAssetDatabase() != null) {
            AssetInfo stored = context.getAssetDatabase().getAssetInfo(context, info.getUrl());
            if (stored != null && stored != info && !StrUtil.isEmpty(stored.getName())) {
                return stored.getName();
            }
        }
        return info.getUrl() != null ? info.getUrl() : String.valueOf(info.getType());
    }

    /**
     * @return the name of the asset of the info.
     */
    public static String getAssetName(@Nullable AssetInfo info) {
        return getAssetName((AssetContext) null, info);
    }

    /**
     * @return the shown name of the asset's class.
     */
    public static String getAssetClassName(AssetContext context, @Nullable Asset<?> asset) {
        if (asset == null) {
            return null;
        }
        if (context != null && context.getAssetClassRegistry() != null) {
            AssetClassEntry entry = context.getAssetClassRegistry().getRegisteredEntryForAsset(asset);
            if (entry != null) {
                return entry.getName();
            }
        }
        return asset.getClass().getSimpleName();
    }

    /**
     * @return the shown name of the class of the info's asset.
     */
    public static String getAssetClassName(AssetContext context, @Nullable AssetInfo info) {
        if (info == null || info.getClassName() == null) {
            return null;
        }
        if (context != null && context.getAssetClassRegistry() != null) {
            for (AssetClassEntry entry : context.getAssetClassRegistry().getRegisteredEntriesForType(info.getType())) {
                if (entry.getClassName().equals(info.getClassName())) {
                    return entry.getName();
                }
            }
        }
        String className = info.getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * @return the description of the asset, or null.
     */
    public static String getAssetDescription(@Nullable Asset<?> asset) {
        AssetInfo info = asset == null ? null : asset.getInfo();
        return info == null ? null : info.getDescription();
    }

    /**
     * Merges two descriptions into one: a description contained in the other is dropped, two
     * different ones are put on separate lines.
     */
    public static String mergeDescriptions(String desc1, String desc2) {
        if (desc1 == null || desc2 == null) {
            return desc1 != null ? desc1 : desc2;
        }
        if (desc1.contains(desc2)) {
            return desc1;
        }
        if (desc2.contains(desc1)) {
            return desc2;
        }
        return desc1 + '\n' + desc2;
    }

    // ............................................................................ copies

    /**
     * @return a deep copy of the asset, or null for null.
     */
    public static <C> Asset<C> cloneAsset(@Nullable Asset<C> asset) {
        return asset == null ? null : asset.deepClone();
    }

    /**
     * @return a deep copy of the asset in which every reference ({@link RefAsset}), the asset
     *         itself included, is replaced by a copy of the asset it refers to.
     */
    public static <C> Asset<C> cloneAndDereferenceAsset(AssetContext context, @Nullable Asset<C> asset) throws LisaException {
        if (asset == null) {
            return null;
        }
        Asset<C> clone = asset instanceof RefAsset<?> ? ((RefAsset<C>) asset).getAsset(context).deepClone() : asset.deepClone();
        clone.visitParameters(context, DEREFERENCE_VISITOR);
        return clone;
    }

    /**
     * @return a dereferenced copy (see {@link #cloneAndDereferenceAsset}) evaluated for a run.
     */
    public static <C> Asset<C> cloneAndEvaluateAsset(AssetContext context, @Nullable TestExec testExec, @Nullable Asset<C> asset,
            @Nullable ProgressCallback progress) throws LisaException {
        Asset<C> clone = cloneAndDereferenceAsset(context, asset);
        if (clone != null) {
            clone.evaluate(context, testExec, progress);
        }
        return clone;
    }

    /**
     * @return a deep copy of the operation in which every asset reference is replaced by a copy of
     *         the asset it refers to.
     */
    @SuppressWarnings("unchecked")
    public static <O extends Operation<?>> O cloneAndDereferenceOperation(AssetContext context, @Nullable O operation) throws LisaException {
        if (operation == null) {
            return null;
        }
        O clone = (O) operation.deepClone();
        clone.visitParameters(context, DEREFERENCE_VISITOR);
        return clone;
    }

    /**
     * @return a dereferenced copy of the operation (see {@link #cloneAndDereferenceOperation})
     *         evaluated for a run.
     */
    public static <O extends Operation<?>> O cloneAndEvaluateOperation(AssetContext context, @Nullable TestExec testExec, @Nullable O operation,
            @Nullable ProgressCallback progress) throws LisaException {
        O clone = cloneAndDereferenceOperation(context, operation);
        if (clone != null) {
            clone.evaluate(context, testExec, progress);
        }
        return clone;
    }

    /**
     * Replaces references by copies of the assets they refer to, all the way down.
     */
    private static final AssetVisitor DEREFERENCE_VISITOR = new AssetVisitor() {
        @Override
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            if (asset == null) {
                return null;
            }
            Asset<C> result = asset;
            if (asset instanceof RefAsset<?>) {
                result = ((RefAsset<C>) asset).getAsset(context).deepClone();
            }
            result.visitParameters(context, this);
            return result;
        }
    };

    /**
     * @return the first asset of the type among the parameter assets of the asset (searched depth
     *         first), or null.
     */
    @SuppressWarnings("unchecked")
    public static <C> Asset<? extends C> findParameterAsset(AssetContext context, @Nullable Asset<?> asset, final String type) {
        if (asset == null) {
            return null;
        }
        final List<Asset<?>> found = new ArrayList<Asset<?>>(1);
        try {
            asset.visitParameters(context, new AssetVisitor() {
                @Override
                public <T> Asset<T> visit(AssetContext ctx, Asset<T> parameter) throws LisaException {
                    if (parameter == null || !found.isEmpty()) {
                        return parameter;
                    }
                    if (type.equals(parameter.getType())) {
                        found.add(parameter);
                    } else {
                        parameter.visitParameters(ctx, this);
                    }
                    return parameter;
                }
            });
        } catch (LisaException e) {
            logger.warn("Cannot search the parameters of " + getAssetName(context, asset) + ": " + e.getMessage(), e);
        }
        return found.isEmpty() ? null : (Asset<? extends C>) found.get(0);
    }

    // ............................................................................ runtime scopes

    /**
     * @return the scope the instance of the asset lives in when it is opened as a (nested)
     *         parameter of the top asset: its own scope, raised to the widest scope of the assets on
     *         the way to it, within its maximum.
     */
    public static RuntimeScope getActualRuntimeScope(AssetContext context, @Nullable Asset<?> asset, @Nullable Asset<?> topAsset) {
        if (asset == null) {
            return null;
        }
        AssetInfo info = getAssetInfo(asset);
        RuntimeScope scope = info.getRuntimeScope() != null ? info.getRuntimeScope() : RuntimeAsset.DEFAULT_RUNTIME_SCOPE;
        if (topAsset == null || topAsset == asset) {
            return scope;
        }
        List<Asset<?>> path = new LinkedList<Asset<?>>();
        if (findPath(context, topAsset, asset, path)) {
            for (Asset<?> parent : path) {
                RuntimeScope parentScope = getAssetInfo(parent).getRuntimeScope();
                if (parentScope != null && parentScope.compareTo(scope) > 0) {
                    scope = parentScope;
                }
            }
        }
        RuntimeScope max = info.getMaxRuntimeScope();
        if (max != null && scope.compareTo(max) > 0) {
            scope = max;
        }
        return scope;
    }

    /**
     * Fills the path with the assets from the top asset (included) down to the parent of the target.
     */
    private static boolean findPath(AssetContext context, final Asset<?> top, final Asset<?> target, final List<Asset<?>> path) {
        final boolean[] found = new boolean[1];
        path.add(top);
        try {
            top.visitParameters(context, new AssetVisitor() {
                @Override
                public <C> Asset<C> visit(AssetContext ctx, Asset<C> parameter) throws LisaException {
                    if (found[0] || parameter == null) {
                        return parameter;
                    }
                    if (parameter == target) {
                        found[0] = true;
                    } else if (findPath(ctx, parameter, target, path)) {
                        found[0] = true;
                    }
                    return parameter;
                }
            });
        } catch (LisaException e) {
            logger.debug("Cannot search the parameters of " + getAssetName(context, top) + ": " + e.getMessage(), e);
        }
        if (!found[0]) {
            path.remove(path.size() - 1);
        }
        return found[0];
    }

    /**
     * Raises the runtime scope of every nested asset of the part to at least the scope of the asset
     * it belongs to (within the nested asset's maximum), so a parameter instance outlives the
     * instance using it.
     */
    public static void adjustRuntimeScopes(AssetContext context, TypeModel model) throws LisaException {
        if (model == null) {
            return;
        }
        RuntimeScope scope = model instanceof Asset<?> ? getAssetInfo((Asset<?>) model).getRuntimeScope() : null;
        adjustRuntimeScopes(context, model, scope);
    }

    private static void adjustRuntimeScopes(AssetContext context, TypeModel model, final RuntimeScope parentScope) throws LisaException {
        model.visitParameters(context, new AssetVisitor() {
            @Override
            public <C> Asset<C> visit(AssetContext ctx, Asset<C> asset) throws LisaException {
                if (asset == null) {
                    return null;
                }
                AssetInfo info = getAssetInfo(asset);
                if (parentScope != null && (info.getRuntimeScope() == null || info.getRuntimeScope().compareTo(parentScope) < 0)) {
                    info.setRuntimeScope(parentScope);
                }
                adjustRuntimeScopes(ctx, asset, info.getRuntimeScope());
                return asset;
            }
        });
    }

    // ............................................................................ parameters

    /**
     * Copies the values of the parameters of one container to the parameters with the same tag of
     * another.
     *
     * @return null on success, else the reason the copy is not possible.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String copyParameters(AssetContext context, SpecParameterContainer from, SpecParameterContainer to,
            Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        int matched = 0;
        for (SpecParameter<?, ?> target : to.getSpecParameters()) {
            SpecParameter<?, ?> source = findParameter(from, target.getTag());
            if (source == null) {
                continue;
            }
            matched++;
            if (source.getClass() == target.getClass()) {
                ((SpecParameter) source).copyValueTo(target);
            } else if (source.getValue() != null) {
                try {
                    ((SpecParameter) target).setValue(source.getValue());
                } catch (ClassCastException | IllegalArgumentException e) {
                    if (callback != null && callback.shouldCancel(context, source, e.getMessage())) {
                        throw new ConversionCanceledException(e.getMessage(), e);
                    }
                }
            }
        }
        if (matched == 0 && !to.getSpecParameters().isEmpty() && !from.getSpecParameters().isEmpty()) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        return null;
    }

    /**
     * Carries the configuration of one operation over to another (of a related class).
     *
     * @return null on success, else the reason the copy is not possible.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static String copyParameters(AssetContext context, Operation<?> from, Operation<?> to, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (to instanceof Convertible) {
            String message = ((Convertible) to).copyParametersFrom(context, from, callback);
            if (message == null) {
                return null;
            }
        }
        if (from instanceof Convertible) {
            return ((Convertible) from).copyParametersTo(context, to, callback);
        }
        if (from instanceof SpecParameterContainer && to instanceof SpecParameterContainer) {
            return copyParameters(context, (SpecParameterContainer) from, (SpecParameterContainer) to, callback);
        }
        return Convertible.CONVERSION_NOT_SUPPORTED;
    }

    private static SpecParameter<?, ?> findParameter(SpecParameterContainer container, String tag) {
        if (tag == null) {
            return null;
        }
        for (SpecParameter<?, ?> parameter : container.getSpecParameters()) {
            if (tag.equals(parameter.getTag())) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Converts a value (a payload, or a plain object) into a payload of the type.
     *
     * @return the payload of the type, or null if no payload class of the type takes the value.
     */
    @SuppressWarnings("unchecked")
    public static <C> Payload<? extends C> createPayloadToSpec(AssetContext context, @Nullable Object value, String type) throws LisaException {
        return (Payload<? extends C>) createPayloadToSpec(context, value, type, Convertible.DEFAULT_CALLBACK);
    }

    /**
     * Converts a value (a payload, or a plain object) into the live object of a payload of one of
     * the types (tried in order).
     *
     * @return the live object of the first payload that takes the value.
     * @throws LisaException if none of the types takes the value.
     */
    public static Object createPayloadToSpec(AssetContext context, @Nullable Object value, Set<String> types, @Nullable ProgressCallback progress,
            Convertible.ConvertibleCallback callback) throws LisaException {
        for (String type : types) {
            Payload<?> payload = createPayloadToSpec(context, value, type, callback);
            if (payload != null) {
                return payload.createInstance(context, progress);
            }
        }
        throw new LisaException("Cannot convert " + (value == null ? "null" : value.getClass().getName()) + " to any of " + types, null);
    }

    private static Payload<?> createPayloadToSpec(AssetContext context, @Nullable Object value, String type, Convertible.ConvertibleCallback callback)
            throws LisaException {
        if (value == null) {
            return null;
        }
        PayloadClassRegistry registry = context.getPayloadClassRegistry();
        if (value instanceof Payload<?>) {
            Payload<?> source = (Payload<?>) value;
            if (type.equals(source.getType())) {
                return source;
            }
            for (PayloadClassEntry entry : registry.getRegisteredEntriesForType(type)) {
                Payload<?> target = entry.newInstance();
                if (copyPayload(context, source, target, callback)) {
                    return target;
                }
            }
            return null;
        }
        Payload<?> payload = registry.readPayloadFromObject(context, value, type);
        if (payload != null) {
            return payload;
        }
        // through a payload of the value's own type
        Payload<?> own = registry.readPayloadFromObject(context, value);
        return own == null || type.equals(own.getType()) ? own : createPayloadToSpec(context, own, type, callback);
    }

    /**
     * Carries the content of one payload into another (of another class).
     *
     * @return true if the target took the content.
     */
    public static boolean copyPayloadParameters(AssetContext context, @Nullable Payload<?> from, Payload<?> to) {
        if (from == null || to == null) {
            return false;
        }
        try {
            return copyPayload(context, from, to, Convertible.DEFAULT_CALLBACK);
        } catch (LisaException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot convert payload " + from.getType() + " to " + to.getType() + ": " + e.getMessage(), e);
            }
            return false;
        }
    }

    private static boolean copyPayload(AssetContext context, Payload<?> source, Payload<?> target, Convertible.ConvertibleCallback callback)
            throws LisaException {
        try {
            if (target instanceof ConvertiblePayload<?> && ((ConvertiblePayload<?>) target).copyParametersFrom(context, source, callback) == null) {
                return true;
            }
            if (source instanceof ConvertiblePayload<?> && ((ConvertiblePayload<?>) source).copyParametersTo(context, target, callback) == null) {
                return true;
            }
        } catch (ConversionCanceledException e) {
            throw new LisaException(e.getMessage(), e);
        }
        Object instance = source.createInstance(context, null);
        return instance != null && target.readFromObject(context, instance) == null;
    }

    /**
     * Stores a received (or sent) message in the run: each part of the message payload is set as
     * the property {@code prefix + "." + tag}, and the body (the part tagged "body", else the whole
     * message) becomes the step's response.
     *
     * @return the body.
     */
    public static Object extractPayloadAndProps(@Nullable TestExec testExec, String prefix, Object message, @Nullable Payload<?> payload,
            boolean quiet) {
        Object body = message;
        if (payload instanceof SpecParameterContainer) {
            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
            for (SpecParameter<?, ?> parameter : ((SpecParameterContainer) payload).getSpecParameters()) {
                Object value = parameter.getValue();
                if (value instanceof Payload<?>) {
                    try {
                        value = ((Payload<?>) value).createInstance(context, null);
                    } catch (LisaException e) {
                        logger.warn("Cannot read part " + parameter.getTag() + " of the message: " + e.getMessage(), e);
                        continue;
                    }
                }
                if (parameter.getTag() == null) {
                    continue;
                }
                if (isBodyVseMetaDataPrefix(parameter.getTag())) {
                    body = value;
                }
                if (testExec != null) {
                    testExec.setStateValue(prefix + "." + parameter.getTag(), value, !quiet);
                }
            }
        }
        if (testExec != null) {
            testExec.setLastResponse(body);
        }
        return body;
    }

    /**
     * Writes the payload as its XML (the element of its registered tag).
     */
    public static String payloadToXml(AssetContext context, Payload<?> payload) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        context.getPayloadClassRegistry().writePayloadToXml(context, pw, payload);
        pw.flush();
        return sw.toString();
    }

    /**
     * @return the directory that holds the asset files belonging to a configuration file: beside it,
     *         named after it with "_assets" appended.
     */
    public static java.io.File getAssetDirForConfig(java.io.File configFile) {
        String name = configFile.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return new java.io.File(configFile.getAbsoluteFile().getParentFile(), name + "_assets");
    }

    // ............................................................................ test run values

    /**
     * Evaluates a configuration value with the properties of the run (no run: the value as it is).
     */
    public static String evaluateValue(@Nullable TestExec testExec, String value) {
        return testExec == null || value == null ? value : testExec.parseInState(value);
    }

    /**
     * Stores a value of an object in the configuration, if one is given, and returns a property
     * reference ({{prefix + property}}) in its place; without configuration the value itself.
     */
    public static String getPropertyOrValue(String value, String prefix, String property, @Nullable ParameterList config) {
        if (config == null) {
            return value;
        }
        String name = prefix + property;
        config.put(name, value);
        return "{{" + name + "}}";
    }

    /**
     * Clears the response of the current step.
     */
    public static void setNullPayload(@Nullable TestExec testExec) {
        if (testExec != null) {
            testExec.setLastResponse(null);
        }
    }

    /**
     * @return the configurations that apply to the test, from the root (the default configuration)
     *         to the leaf (the active one).
     */
    public static List<Configuration> getConfigListRootToLeaf(TestCase test) {
        List<Configuration> list = new ArrayList<Configuration>(2);
        if (test == null) {
            return list;
        }
        Configuration root = test.getDefaultConfig();
        Configuration leaf = test.getRealTimeConfig();
        if (root != null) {
            list.add(root);
        }
        if (leaf != null && leaf != root) {
            list.add(leaf);
        }
        return list;
    }

    // ............................................................................ class checks

    /**
     * @return the object cast to the class, or null for null.
     * @throws LisaException if the object is not an instance of the class.
     */
    public static <C> C ensureClass(Object obj, Class<C> clazz) throws LisaException {
        if (obj == null) {
            return null;
        }
        if (!clazz.isInstance(obj)) {
            throw new LisaException("Wrong object type, expected " + clazz + ", got: " + obj.getClass(), null);
        }
        return clazz.cast(obj);
    }

    /**
     * @return the object cast to the class, or null if it is null or no instance of the class.
     */
    public static <B, C extends B> C checkClass(B obj, Class<C> clazz) {
        if (obj == null || !clazz.isInstance(obj)) {
            return null;
        }
        return clazz.cast(obj);
    }

    // ............................................................................ XML properties

    /**
     * Reads the property elements ({@code <Prop Name="..">value</Prop>}) of the element into the map.
     */
    public static void readXmlProperties(Element element, Map<String, Object> map) {
        for (Element prop : XMLUtils.getChildNodeList(element, TAG_PROP)) {
            map.put(prop.getAttribute(ATTR_NAME), readValue(prop, prop.getAttribute(ATTR_NAME)));
        }
    }

    /**
     * Reads the property elements of the element into the parameter list.
     */
    public static void readXmlProperties(Element element, ParameterList params) {
        for (Element prop : XMLUtils.getChildNodeList(element, TAG_PROP)) {
            String name = prop.getAttribute(ATTR_NAME);
            addParameter(params, name, readValue(prop, name), prop.getAttribute(ATTR_TYPE));
        }
    }

    /**
     * Reads the setter elements ({@code <name>value</name>}) of the element into the map.
     */
    public static void readXmlSetters(Element element, Map<String, Object> map) {
        for (Node node : XMLUtils.getChildNodeList(element, true)) {
            if (node instanceof Element) {
                map.put(node.getNodeName(), readValue((Element) node, node.getNodeName()));
            }
        }
    }

    /**
     * Reads the setter elements of the element into the parameter list.
     */
    public static void readXmlSetters(Element element, ParameterList params) {
        for (Node node : XMLUtils.getChildNodeList(element, true)) {
            if (node instanceof Element) {
                Element prop = (Element) node;
                addParameter(params, prop.getNodeName(), readValue(prop, prop.getNodeName()), prop.getAttribute(ATTR_TYPE));
            }
        }
    }

    private static void addParameter(ParameterList params, String name, String value, String type) {
        if (!StrUtil.isEmpty(type)) {
            params.addParameter(new Parameter(name, value, (Object) type));
        } else {
            params.addParameter(new Parameter(name, value));
        }
    }

    private static String readValue(Element prop, String name) {
        String value = XMLUtils.getChildText(prop);
        if (ENCODING_ENCRYPTED.equals(prop.getAttribute(ATTR_ENCODING))) {
            try {
                value = decrypt(value);
            } catch (Exception e) {
                logger.error("Unable to decrypt value for property " + name + ": " + e.getMessage(), e);
            }
        }
        return value;
    }

    /**
     * Writes the map as property elements.
     */
    public static void streamXmlProperties(PrintWriter ps, Map<String, ?> props) {
        for (Map.Entry<String, ?> prop : props.entrySet()) {
            streamXmlProp(ps, prop.getKey(), prop.getValue() == null ? null : prop.getValue().toString());
        }
    }

    /**
     * Writes the parameter list as property elements.
     */
    public static void streamXmlProperties(PrintWriter ps, ParameterList props) {
        for (Parameter prop : props) {
            streamXmlProp(ps, prop.getName(), prop.getValue(), prop.getType() == null ? null : prop.getType().toString(), false);
        }
    }

    public static void streamXmlProp(PrintWriter ps, String name, String value) {
        streamXmlProp(ps, name, value, null, false);
    }

    public static void streamXmlProp(PrintWriter ps, String name, String value, String type) {
        streamXmlProp(ps, name, value, type, false);
    }

    /**
     * Writes one property element; an encrypted value carries the encoding attribute.
     */
    public static void streamXmlProp(PrintWriter ps, String name, String value, String type, boolean encrypted) {
        Map<String, String> attrs = new LinkedHashMap<String, String>(3);
        attrs.put(ATTR_NAME, name);
        if (!StrUtil.isEmpty(type)) {
            attrs.put(ATTR_TYPE, type);
        }
        if (encrypted && value != null) {
            try {
                value = encrypt(value);
                attrs.put(ATTR_ENCODING, ENCODING_ENCRYPTED);
            } catch (Exception e) {
                logger.error("Unable to encrypt value for property " + name + ": " + e.getMessage(), e);
            }
        }
        XMLUtils.streamOpenTag(ps, TAG_PROP, attrs);
        if (value != null) {
            ps.write(XMLUtils.encodeString(value));
        }
        XMLUtils.streamCloseTag(ps, TAG_PROP);
    }

    /**
     * Writes the map as setter elements (the name is the element name).
     */
    public static void streamXmlSetters(PrintWriter ps, Map<String, ?> props) {
        for (Map.Entry<String, ?> prop : props.entrySet()) {
            streamXmlSetter(ps, prop.getKey(), prop.getValue() == null ? null : prop.getValue().toString(), null);
        }
    }

    /**
     * Writes the parameter list as setter elements.
     */
    public static void streamXmlSetters(PrintWriter ps, ParameterList props) {
        for (Parameter prop : props) {
            streamXmlSetter(ps, prop.getName(), prop.getValue(), prop.getType() == null ? null : prop.getType().toString());
        }
    }

    private static void streamXmlSetter(PrintWriter ps, String name, String value, String type) {
        Map<String, String> attrs = new LinkedHashMap<String, String>(1);
        if (!StrUtil.isEmpty(type)) {
            attrs.put(ATTR_TYPE, type);
        }
        XMLUtils.streamOpenTag(ps, name, attrs);
        if (value != null) {
            ps.write(XMLUtils.encodeString(value));
        }
        XMLUtils.streamCloseTag(ps, name);
    }

    // ............................................................................ encryption

    /**
     * Writes an element whose text is the encrypted value.
     */
    public static void streamTagAndEncryptedChild(PrintWriter ps, String name, String value) {
        try {
            value = encrypt(value);
            XMLUtils.streamOpenTag(ps, name, Collections.singletonMap(ATTR_ENCODING, ENCODING_ENCRYPTED));
        } catch (Exception e) {
            logger.error("Unable to encrypt value for tag " + name + ": " + e.getMessage(), e);
            XMLUtils.streamOpenTag(ps, name);
        }
        if (value != null) {
            ps.write(XMLUtils.encodeString(value));
        }
        XMLUtils.streamCloseTag(ps, name);
    }

    /**
     * @return the text of the child element with the tag, decrypted if it is marked encrypted; null
     *         if there is no such child.
     */
    public static String findChildGetItsEncryptedText(Element parent, String tag) {
        Element child = XMLUtils.findChildElement(parent, tag);
        if (child == null) {
            return null;
        }
        String value = XMLUtils.getChildText(child);
        if (value == null || value.length() == 0) {
            return value;
        }
        if (ENCODING_ENCRYPTED.equals(child.getAttribute(ATTR_ENCODING))) {
            try {
                value = decrypt(value);
            } catch (Exception e) {
                logger.error("Unable to decrypt value for tag " + tag + ": " + e.getMessage(), e);
            }
        }
        return value;
    }

    /**
     * @return the value encrypted (with a random salt, so equal values encrypt differently).
     */
    public static String encrypt(String data) throws Exception {
        if (data == null) {
            return null;
        }
        return AESCrypto.encrypt(SALT_HEADER + getSalt() + SALT_FOOTER + data);
    }

    /**
     * @return the decrypted value (see {@link #encrypt(String)}).
     */
    public static String decrypt(String value) throws Exception {
        if (value == null) {
            return null;
        }
        String decoded = AESCrypto.decrypt(value);
        if (decoded.length() > 0 && decoded.charAt(0) == SALT_HEADER && decoded.indexOf(SALT_FOOTER) > 0) {
            decoded = decoded.substring(decoded.indexOf(SALT_FOOTER) + 1);
        }
        return decoded;
    }

    private static final ThreadLocal<Random> saltRandom = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            return new Random();
        }
    };

    private static String getSalt() {
        byte[] bytes = new byte[4];
        saltRandom.get().nextBytes(bytes);
        return new String(Hex.encodeHex(bytes));
    }

    private static final char SALT_HEADER = 9;
    private static final char SALT_FOOTER = ':';

    // ............................................................................ VSE meta data prefix

    private static final ThreadLocal<LinkedList<String>> vseMetaDataPrefix = new ThreadLocal<LinkedList<String>>() {
        @Override
        protected LinkedList<String> initialValue() {
            return new LinkedList<String>();
        }
    };

    /**
     * @return the meta data key prefix under which payloads currently read and write a carrier, or
     *         null at the top (the body).
     */
    public static String getVseMetaDataPrefix() {
        LinkedList<String> stack = vseMetaDataPrefix.get();
        return stack.isEmpty() ? null : stack.getFirst();
    }

    /**
     * Enters a nested part: the prefix becomes the current one plus "." plus the name.
     *
     * @return the new prefix.
     */
    public static String pushVseMetaDataPrefix(String name) {
        LinkedList<String> stack = vseMetaDataPrefix.get();
        String prefix = stack.isEmpty() ? name : stack.getFirst() + "." + name;
        stack.addFirst(prefix);
        return prefix;
    }

    /**
     * Leaves the nested part entered last.
     */
    public static void popVseMetaDataPrefix() {
        LinkedList<String> stack = vseMetaDataPrefix.get();
        if (!stack.isEmpty()) {
            stack.removeFirst();
        }
    }

    /**
     * @return true if the prefix stands for the body of the carrier (the top, or a part named
     *         "body").
     */
    public static boolean isBodyVseMetaDataPrefix(@Nullable String prefix) {
        if (prefix == null) {
            return true;
        }
        String last = prefix.substring(prefix.lastIndexOf('.') + 1);
        return BODY_VSE_METADATA_PREFIX.equalsIgnoreCase(last);
    }
}
