package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation.OperationClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GraphUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The registry of the operation classes that the plug-ins declare ({@code @OperationClass}, read
 * back from the extension metadata). An operation is written in XML as the element of its class's
 * tag with its configuration as content.
 */
public class OperationClassRegistryImpl implements OperationClassRegistry {

    private static final Log logger = LogFactory.getLog(OperationClassRegistryImpl.class);

    private final Map<String, List<OperationClassEntry>> entriesByType = new LinkedHashMap<String, List<OperationClassEntry>>();
    private final Map<Class<?>, OperationClassEntry> entriesByClass = new LinkedHashMap<Class<?>, OperationClassEntry>();

    public OperationClassRegistryImpl() {
        this(declaredInfos());
    }

    /**
     * @return the infos the extension metadata declares; none if the metadata cannot be read.
     */
    private static java.util.Set<OperationClassInfo> declaredInfos() {
        try {
            return ExtensionMetaData.getExtensionMetaData().getInfosForType(OperationClassInfo.class);
        } catch (IllegalStateException e) {
            logger.error("Cannot read the extension metadata: " + e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    public OperationClassRegistryImpl(Collection<OperationClassInfo> infos) {
        for (OperationClassInfo info : infos) {
            try {
                register(new OperationClassEntry(info));
            } catch (LisaException e) {
                logger.warn("Operation class " + info.getAnnotatedClass() + " left out: " + e.getMessage());
            }
        }
    }

    public synchronized void register(OperationClassEntry entry) {
        if (entriesByClass.containsKey(entry.getTypeModelClass())) {
            return;
        }
        entriesByClass.put(entry.getTypeModelClass(), entry);
        for (String type : entry.getTypes()) {
            List<OperationClassEntry> list = entriesByType.get(type);
            if (list == null) {
                list = new ArrayList<OperationClassEntry>();
                entriesByType.put(type, list);
            }
            try {
                GraphUtils.addBeforeAfter(list, entry);
            } catch (IllegalStateException e) {
                logger.warn("Order of operation class " + entry.getClassName() + " ignored: " + e.getMessage());
                list.add(entry);
            }
        }
    }

    private synchronized List<OperationClassEntry> getEntriesForType(String type) {
        List<OperationClassEntry> list = entriesByType.get(type);
        return list == null ? Collections.<OperationClassEntry>emptyList() : new ArrayList<OperationClassEntry>(list);
    }

    public List<OperationClassEntry> listOperations(AssetContext context, OperationClassEntryFilter filter) {
        List<OperationClassEntry> result = new ArrayList<OperationClassEntry>();
        for (String type : filter.getTypes()) {
            for (OperationClassEntry entry : getEntriesForType(type)) {
                if (!result.contains(entry) && filter.accept(entry)) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    public void writeOperationToXml(AssetContext context, PrintWriter ps, Operation<?> operation) {
        if (operation == null) {
            return;
        }
        String tag = getTag(operation);
        XMLUtils.streamOpenTag(ps, tag);
        operation.writeToXml(context, ps);
        XMLUtils.streamCloseTag(ps, tag);
    }

    public Operation<?> readOperationFromXml(AssetContext context, Element parent, String type) {
        List<OperationClassEntry> entries = getEntriesForType(type);
        for (Element child : TypeModelXml.childElements(parent)) {
            OperationClassEntry entry = TypeModelXml.findByTag(entries, child.getNodeName());
            if (entry != null) {
                try {
                    Operation<?> operation = entry.newInstance();
                    operation.readFromXml(context, child);
                    return operation;
                } catch (LisaException e) {
                    logger.error("Cannot read operation " + entry.getClassName() + ": " + e.getMessage(), e);
                    return null;
                }
            }
        }
        return null;
    }

    public PortableOperation<?> readOperationFromVseCarrier(AssetContext context, IBodyCarrier carrier, @Nullable TestExec testExec, String type) {
        for (OperationClassEntry entry : getEntriesForType(type)) {
            if (!PortableOperation.class.isAssignableFrom(entry.getTypeModelClass())) {
                continue;
            }
            try {
                PortableOperation<?> operation = (PortableOperation<?>) entry.newInstance();
                if (operation.readFromVseCarrier(context, carrier, testExec)) {
                    return operation;
                }
            } catch (LisaException e) {
                logger.warn("Cannot make operation " + entry.getClassName() + ": " + e.getMessage());
            }
        }
        return null;
    }

    private synchronized String getTag(Operation<?> operation) {
        OperationClassEntry entry = entriesByClass.get(operation.getClass());
        if (entry != null && !StrUtil.isEmpty(entry.getTag())) {
            return entry.getTag();
        }
        com.obvelor.lisa.api.annotations.asset.operation.OperationClass oc =
                operation.getClass().getAnnotation(com.obvelor.lisa.api.annotations.asset.operation.OperationClass.class);
        return oc != null ? oc.tag() : operation.getClass().getSimpleName();
    }
}
