package com.obvelor.lisa.mobile.perfecto.impl;

import com.obvelor.lisa.mobile.perfecto.PerfectoException;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandset;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetFactory;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.model.impl.SourceImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lists the handsets of the Perfecto service at the configured host, through its handsets service
 * ({@code https://HOST/services/handsets?operation=list}), whose XML answer holds one
 * {@code handset} element per device. The list is cached until clearCache.
 */
public class PerfectoHandsetSourceImpl extends SourceImpl<PerfectoHandset> implements PerfectoHandsetSource {

    private static final String ENC_CHARSET = "UTF-8";

    private static final int TIMEOUT_MS = 30000;

    private List<PerfectoHandset> handsets;
    private final String hostName;
    private final String userName;
    private final String password;

    public PerfectoHandsetSourceImpl(String hostName, String userName, String password) {
        this.hostName = hostName;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public synchronized void clearCache() {
        handsets = null;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public synchronized boolean isCached() {
        return handsets != null && handsets.size() > 0;
    }

    /**
     * The URL of the list operation; the host name may carry its own scheme.
     */
    protected String getUrlForList() throws PerfectoException {
        if (StringUtils.isEmpty(hostName)) {
            throw new PerfectoException("The host name cannot be empty");
        }
        try {
            String base = hostName.contains("://") ? hostName : "https://" + hostName;
            return base + "/services/handsets?operation=list&user=" + URLEncoder.encode(userName == null ? "" : userName, ENC_CHARSET)
                    + "&password=" + URLEncoder.encode(password == null ? "" : password, ENC_CHARSET);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new PerfectoException(e);
        }
    }

    @Override
    public synchronized List<PerfectoHandset> query() throws PerfectoException {
        debug("query: begin");
        if (isCached()) {
            debug("query: end, returning cached values");
            return handsets;
        }
        List<PerfectoHandset> result = new ArrayList<PerfectoHandset>();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrlForList()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new PerfectoException("The handsets service answered " + status + " " + connection.getResponseMessage());
            }
            Document doc;
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = dbf.newDocumentBuilder().parse(in);
            }
            NodeList list = doc.getElementsByTagName("handset");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                PerfectoHandsetImpl bean = (PerfectoHandsetImpl) PerfectoHandsetFactory.INSTANCE.create();
                bean.setDeviceId(text(element, "deviceId"));
                bean.setManufacturer(text(element, "manufacturer"));
                bean.setModel(text(element, "model"));
                bean.setName(text(element, "model"));
                bean.setOs(text(element, "os"));
                bean.setVersion(text(element, "osVersion"));
                bean.setMode(text(element, "mode"));
                bean.setAvailable(Boolean.parseBoolean(text(element, "available")));
                bean.setInUse(Boolean.parseBoolean(text(element, "inUse")));
                debug(String.format("query: found %s", bean));
                result.add(bean);
            }
        } catch (PerfectoException e) {
            throw e;
        } catch (Exception e) {
            debug("query: error");
            throw new PerfectoException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        handsets = Collections.unmodifiableList(result);
        debug(String.format("query: end, returning %d handsets", handsets.size()));
        return handsets;
    }

    /**
     * The trimmed text of the first direct child of the given name, or "".
     */
    private static String text(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }
}
