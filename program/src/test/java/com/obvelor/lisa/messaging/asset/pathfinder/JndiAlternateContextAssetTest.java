package com.obvelor.lisa.messaging.asset.pathfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.asset.AssetClassRegistryImpl;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextImpl;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.messaging.asset.JndiInitialContextAsset;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The contexts of a saved alternate are read back from its XML. */
class JndiAlternateContextAssetTest {

    @Test
    void savedContextsAreReadBack() throws Exception {
        AssetClassInfo info = new AssetClassInfo();
        info.setAnnotatedClass(JndiInitialContextAsset.class.getName());
        info.setTag(JndiInitialContextAsset.TAG);
        info.setType("javax.naming.Context");
        AssetContext ctx = new AssetContextImpl(DefaultAssetContextFactory.getInstance().getRootAssetContext(), null,
                new AssetClassRegistryImpl(Collections.singleton(info)), null, null, null, null, null);
        JndiInitialContextAsset initial = new JndiInitialContextAsset();
        initial.setContextFactory("org.example.Factory");
        JndiAlternateContextAsset alternate = new JndiAlternateContextAsset();
        alternate.getContextList().add(initial);

        StringWriter sw = new StringWriter();
        PrintWriter ps = new PrintWriter(sw);
        ps.print("<Alternate>");
        alternate.writeToXml(ctx, ps);
        ps.print("</Alternate>");
        ps.flush();
        JndiAlternateContextAsset read = new JndiAlternateContextAsset();
        read.readFromXml(ctx, XMLUtils.openXMLDocFromStrBuffer(sw.toString(), false).getDocumentElement());

        assertEquals(1, read.getContextList().size());
        assertEquals("org.example.Factory", ((JndiInitialContextAsset) read.getContextList().get(0)).getContextFactory());
    }
}
