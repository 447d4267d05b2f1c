package com.obvelor.lisa.messaging.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** A saved XA queue or topic connection factory is read back as the class it was saved from. */
class JmsJndiXaQueueConnectionFactoryAssetTest {

    private static Asset<?> reload(AssetContext ctx, Asset<?> asset) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter ps = new PrintWriter(sw);
        ps.print("<Saved>");
        ctx.writeAssetToXml(ps, asset);
        ps.print("</Saved>");
        ps.flush();
        return ctx.getAssetClassRegistry().readAssetFromXml(ctx,
                XMLUtils.openXMLDocFromStrBuffer(sw.toString(), false).getDocumentElement(), "javax.jms.XAConnectionFactory");
    }

    @Test
    void xaQueueAndTopicFactoriesKeepTheirClassOnReload() throws Exception {
        AssetContext ctx = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        JmsJndiXaQueueConnectionFactoryAsset queue = new JmsJndiXaQueueConnectionFactoryAsset();
        queue.setLookupName("jms/XAQueueCF");
        JmsJndiXaTopicConnectionFactoryAsset topic = new JmsJndiXaTopicConnectionFactoryAsset();
        topic.setLookupName("jms/XATopicCF");

        assertEquals(JmsJndiXaQueueConnectionFactoryAsset.class, reload(ctx, queue).getClass());
        assertEquals(JmsJndiXaTopicConnectionFactoryAsset.class, reload(ctx, topic).getClass());
    }
}
