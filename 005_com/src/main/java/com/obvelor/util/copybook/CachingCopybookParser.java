package com.obvelor.util.copybook;

import com.obvelor.util.copybook.beans.definition.CopybookDef;
import com.obvelor.util.copybook.xstream.XStreamer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads copybook definitions from files and keeps them for a time. A file is either an XML copybook
 * definition (root element "copybook") or, when copybooks are converted, COBOL copybook source.
 */
public class CachingCopybookParser
{
    private static final Log log = LogFactory.getLog(CachingCopybookParser.class.getName());

    private static final Config config = new Config();

    /**
     * Settings shared by every parser: the column range of a source line that holds the code.
     */
    public static class Config
    {
        private volatile String cb2XmlColumnStartValue = "6";
        private volatile String cb2XmlColumnEndValue = "72";

        public String getCb2XmlColumnStartValue()
        {
            return cb2XmlColumnStartValue;
        }

        public void setCb2XmlColumnStartValue(String cb2XmlColumnStartValue)
        {
            this.cb2XmlColumnStartValue = cb2XmlColumnStartValue;
        }

        public String getCb2XmlColumnEndValue()
        {
            return cb2XmlColumnEndValue;
        }

        public void setCb2XmlColumnEndValue(String cb2XmlColumnEndValue)
        {
            this.cb2XmlColumnEndValue = cb2XmlColumnEndValue;
        }
    }

    public static Config getConfig()
    {
        return config;
    }

    private static class CachedDef
    {
        final CopybookDef def;
        final long loaded;

        CachedDef(CopybookDef def, long loaded)
        {
            this.def = def;
            this.loaded = loaded;
        }
    }

    /**
     * Seconds a definition stays cached: negative keeps it for good, 0 reads the file every time.
     */
    private final long expireSeconds;
    private volatile boolean convertCopybooks;
    private final Map<Path, CachedDef> cache = new ConcurrentHashMap<Path, CachedDef>();

    public CachingCopybookParser(long expireSeconds, boolean convertCopybooks)
    {
        this.expireSeconds = expireSeconds;
        this.convertCopybooks = convertCopybooks;
    }

    public long getExpireSeconds()
    {
        return expireSeconds;
    }

    public void setConvertCopybooks(boolean convertCopybooks)
    {
        this.convertCopybooks = convertCopybooks;
    }

    public CopybookDef getCopybookDef(Path path) throws Exception
    {
        Path file = path.toAbsolutePath().normalize();
        long now = System.currentTimeMillis();
        CachedDef cached = cache.get(file);
        if (cached != null && (expireSeconds < 0 || now - cached.loaded < expireSeconds * 1000))
        {
            return cached.def;
        }

        CopybookDef def = readCopybookDef(file);
        if (expireSeconds != 0)
        {
            cache.put(file, new CachedDef(def, now));
        }
        return def;
    }

    private CopybookDef readCopybookDef(Path file) throws Exception
    {
        byte[] content = Files.readAllBytes(file);
        String text = new String(content, StandardCharsets.UTF_8);
        if (StringUtils.stripStart(text, "\uFEFF \t\r\n").startsWith("<"))
        {
            if (log.isDebugEnabled())
            {
                log.debug("Reading copybook definition " + file);
            }
            return (CopybookDef) XStreamer.getInstance().fromXML(text);
        }
        if (!convertCopybooks)
        {
            throw new IllegalArgumentException("Not a copybook definition: " + file);
        }
        if (log.isDebugEnabled())
        {
            log.debug("Converting copybook " + file);
        }
        CopybookParser parser = new CopybookParser(NumberUtils.toInt(StringUtils.trim(config.getCb2XmlColumnStartValue()), 6),
                NumberUtils.toInt(StringUtils.trim(config.getCb2XmlColumnEndValue()), 72));
        return parser.parse(new String(content, StandardCharsets.ISO_8859_1), String.valueOf(file.getFileName()));
    }
}
