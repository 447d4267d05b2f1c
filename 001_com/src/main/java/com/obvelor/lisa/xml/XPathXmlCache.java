package com.obvelor.lisa.xml;

import com.obvelor.util.ConcurrentReferenceHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * XML 文件與 XPath/命名空間的執行時期結果快取。
 *
 * <p>
 * 持有兩個快取 Map，以軟引用（{@link com.obvelor.util.ConcurrentReferenceHashMap}）
 * 降低記憶體壓力：
 * <ul>
 *   <li><b>XPath 結果快取</b>（{@code xpathCache}）：以（XPath 表達式 + 命名空間對應 +
 *       XML 字串）為 Key，Value 為 XPath 評估結果字串。</li>
 *   <li><b>命名空間快取</b>（{@code namespaceCache}）：以 XML 字串為 Key，
 *       Value 為該 XML 的命名空間前綴-URI Map。</li>
 * </ul>
 *
 * <p>
 * <b>啟用方式：</b>透過 {@code -Dlisa.xml.xpath.cache.enabled=true} 啟用。
 * 預設為停用。
 *
 * <p>
 * <b>快取行為：</b>
 * <ul>
 *   <li>停用時：所有 get 方法回傳 {@code null}，所有 put 方法為無操作（no-op）</li>
 *   <li>啟用時：get 方法回傳快取內容（未命中時為 {@code null}），put 方法放入快取</li>
 *   <li>初始容量 128，兩個 Map 的 Key 與 Value 均使用軟引用</li>
 * </ul>
 *
 * @see com.obvelor.util.ConcurrentReferenceHashMap
 * @see XPathXmlCache#getXPathResult(java.lang.String, java.util.Map, java.lang.String)
 */
public final class XPathXmlCache {

    private static final Log log = LogFactory.getLog(XPathXmlCache.class.getName());

    /**
     * Read once when the class loads; changing the property later has no effect until restart.
     */
    private static final boolean enabled = Boolean.getBoolean("lisa.xml.xpath.cache.enabled");

    private static final ConcurrentMap<XPathNamespaceXml, String> xpathCache;
    private static final Map<String, Map<String, String>> namespaceCache;

    static {
        if (enabled) {
            log.info("The xml/xpath cache has been enabled");
        }
        
        // The maps exist even when disabled, so clearCaches is always safe to call; soft keys and
        // values let the garbage collector drop entries under memory pressure, so a hit is never
        // guaranteed.
        xpathCache = new ConcurrentReferenceHashMap<>(
                128,
                ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.SOFT);
        namespaceCache = new ConcurrentReferenceHashMap<>(
                128,
                ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.SOFT);
    }

    private XPathXmlCache() {
    }
    
    /**
     * <p>
     * 從快取取得指定 XPath + 命名空間 + XML 組合的評估結果。
     *
     * @param xpath     XPath 表達式
     * @param namespace 命名空間前綴 → URI 對應
     * @param xml       XML 字串
     * @return 快取命中時回傳結果字串；快取停用或未命中時回傳 {@code null}
     */
    public static final String getXPathResult(String xpath, Map<String, String> namespace, String xml) {
        if (!enabled) {
            return null;
        }
        
        // The key combines query, mappings and whole XML text, so the same query with different
        // mappings or documents is cached separately.
        XPathNamespaceXml key = new XPathNamespaceXml(xpath, namespace, xml);
        return xpathCache.get(key);
    }
    
    /**
     * <p>
     * 將 XPath 評估結果放入快取。
     *
     * <p>
     * 快取停用時為無操作。
     *
     * @param xpath     XPath 表達式
     * @param namespace 命名空間前綴 → URI 對應
     * @param xml       XML 字串（快取的 Key）
     * @param result    要快取的 XPath 評估結果字串
     */
    public static final void putXPathResult(String xpath, Map<String, String> namespace, String xml, String result) {
        if (!enabled) {
            return;
        }
        
        XPathNamespaceXml key = new XPathNamespaceXml(xpath, namespace, xml);
        // A later put for an equal key replaces the earlier result.
        xpathCache.put(key, result);
    }
    
    /**
     * <p>
     * 從快取取得指定 XML 字串的命名空間前綴 ↔ URI 對應。
     *
     * @param xml XML 字串
     * @return 快取命中時回傳命名空間 Map；快取停用或未命中時回傳 {@code null}
     */
    public static final Map<String, String> getNamespace(String xml) {
        if (!enabled) {
            return null;
        }
        
        return namespaceCache.get(xml);
    }
    
    /**
     * <p>
     * 將命名空間對應放入快取（以 XML 字串為 Key）。
     *
     * <p>
     * 快取停用時為無操作。
     *
     * @param xml       XML 字串（快取的 Key）
     * @param namespace 要快取的命名空間前綴 → URI Map
     */
    public static final void putNamespace(String xml, Map<String, String> namespace) {
        if (!enabled) {
            return;
        }
        
        namespaceCache.put(xml, namespace);
    }
    
    /**
     * Clears both maps regardless of the enabled flag.
     */
    static void clearCaches() {
        namespaceCache.clear();
        xpathCache.clear();
    }
}
