package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;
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
import org.xml.sax.SAXException;

/**
 * The registry of the payload classes that the plug-ins declare ({@code @PayloadClass}, read back
 * from the extension metadata). A payload is written in XML as the element of its class's tag with
 * its value as content.
 */
public class PayloadClassRegistryImpl implements PayloadClassRegistry {

    private static final Log logger = LogFactory.getLog(PayloadClassRegistryImpl.class);

    private final Map<String, List<PayloadClassEntry>> entriesByType = new LinkedHashMap<String, List<PayloadClassEntry>>();
    private final Map<Class<?>, PayloadClassEntry> entriesByClass = new LinkedHashMap<Class<?>, PayloadClassEntry>();

    public PayloadClassRegistryImpl() {
        this(declaredInfos());
    }

    /**
     * @return the infos the extension metadata declares; none if the metadata cannot be read.
     */
    private static java.util.Set<PayloadClassInfo> declaredInfos() {
        try {
            return ExtensionMetaData.getExtensionMetaData().getInfosForType(PayloadClassInfo.class);
        } catch (IllegalStateException e) {
            logger.error("Cannot read the extension metadata: " + e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    public PayloadClassRegistryImpl(Collection<PayloadClassInfo> infos) {
        for (PayloadClassInfo info : infos) {
            try {
                register(new PayloadClassEntry(info));
            } catch (LisaException e) {
                logger.warn("Payload class " + info.getAnnotatedClass() + " left out: " + e.getMessage());
            }
        }
    }

    public synchronized void register(PayloadClassEntry entry) {
        if (entriesByClass.containsKey(entry.getTypeModelClass())) {
            return;
        }
        entriesByClass.put(entry.getTypeModelClass(), entry);
        for (String type : entry.getTypes()) {
            List<PayloadClassEntry> list = entriesByType.get(type);
            if (list == null) {
                list = new ArrayList<PayloadClassEntry>();
                entriesByType.put(type, list);
            }
            try {
                GraphUtils.addBeforeAfter(list, entry);
            } catch (IllegalStateException e) {
                logger.warn("Search order of payload class " + entry.getClassName() + " ignored: " + e.getMessage());
                list.add(entry);
            }
        }
    }

    public synchronized List<PayloadClassEntry> getRegisteredEntriesForType(String type) {
        List<PayloadClassEntry> list = entriesByType.get(type);
        return list == null ? Collections.<PayloadClassEntry>emptyList() : new ArrayList<PayloadClassEntry>(list);
    }

    @SuppressWarnings("unchecked")
    public <C> Payload<C> createPayload(AssetContext context, String type) throws LisaException {
        List<PayloadClassEntry> entries = getRegisteredEntriesForType(type);
        if (entries.isEmpty()) {
            throw new LisaException("No payload class is registered for type " + type, null);
        }
        return (Payload<C>) entries.get(0).newInstance();
    }

    public <C> Payload<? extends C> readPayloadFromObject(AssetContext context, @Nullable C object) {
        if (object == null) {
            return null;
        }
        for (String type : TypeModelXml.typeNames(object)) {
            Payload<? extends C> payload = readPayloadFromObject(context, object, type);
            if (payload != null) {
                return payload;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <C> Payload<? extends C> readPayloadFromObject(AssetContext context, @Nullable C object, String type) {
        if (object == null) {
            return null;
        }
        for (PayloadClassEntry entry : getRegisteredEntriesForType(type)) {
            try {
                Payload<? extends C> payload = (Payload<? extends C>) entry.newInstance();
                if (payload.readFromObject(context, object) == null) {
                    return payload;
                }
            } catch (LisaException e) {
                logger.warn("Cannot make payload " + entry.getClassName() + ": " + e.getMessage());
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <C> PortablePayload<? extends C> readPayloadFromVseCarrier(AssetContext context, IBodyCarrier carrier, @Nullable TestExec testExec, String type) {
        for (PayloadClassEntry entry : getRegisteredEntriesForType(type)) {
            if (!PortablePayload.class.isAssignableFrom(entry.getTypeModelClass())) {
                continue;
            }
            try {
                PortablePayload<? extends C> payload = (PortablePayload<? extends C>) entry.newInstance();
                if (payload.readFromVseCarrier(context, carrier, testExec)) {
                    return payload;
                }
            } catch (LisaException e) {
                logger.warn("Cannot make payload " + entry.getClassName() + ": " + e.getMessage());
            }
        }
        return null;
    }

    public void writePayloadToXml(AssetContext context, PrintWriter ps, Payload<?> payload) {
        if (payload == null) {
            return;
        }
        String tag = getTag(payload);
        XMLUtils.streamOpenTag(ps, tag);
        payload.writeToXml(context, ps);
        XMLUtils.streamCloseTag(ps, tag);
    }

    @SuppressWarnings("unchecked")
    public Payload<?> readPayloadFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        Collection<PayloadClassEntry> all;
        synchronized (this) {
            all = new ArrayList<PayloadClassEntry>(entriesByClass.values());
        }
        for (Element child : TypeModelXml.childElements(parent)) {
            PayloadClassEntry entry = TypeModelXml.findByTag(all, child.getNodeName());
            if (entry != null) {
                try {
                    Payload<?> payload = entry.newInstance();
                    payload.readFromXml(context, child);
                    return payload;
                } catch (LisaException e) {
                    throw new SAXException("Cannot read payload " + entry.getClassName() + ": " + e.getMessage(), e);
                }
            }
        }
        throw new ClassNotFoundException("No payload class is registered for the content of element " + parent.getNodeName());
    }

    private synchronized String getTag(Payload<?> payload) {
        PayloadClassEntry entry = entriesByClass.get(payload.getClass());
        if (entry != null && !StrUtil.isEmpty(entry.getTag())) {
            return entry.getTag();
        }
        com.obvelor.lisa.api.annotations.asset.payload.PayloadClass pc =
                payload.getClass().getAnnotation(com.obvelor.lisa.api.annotations.asset.payload.PayloadClass.class);
        return pc != null ? pc.tag() : payload.getClass().getSimpleName();
    }
}
