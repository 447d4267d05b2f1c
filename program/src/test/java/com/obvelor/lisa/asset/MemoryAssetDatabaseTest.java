package com.obvelor.lisa.asset;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Assets stored in memory and loaded back. */
class MemoryAssetDatabaseTest {

    static class Pair implements Asset<String> {
        AssetInfo info;
        Asset<?> first;
        Asset<?> second;

        public String getType() {
            return String.class.getName();
        }

        public AssetInfo getInfo() {
            return info;
        }

        public void setInfo(AssetInfo info) {
            this.info = info;
        }

        public Asset<String> deepClone() {
            Pair copy = new Pair();
            copy.first = first;
            copy.second = second;
            return copy;
        }

        public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
            first = visitor.visit(context, first);
            second = visitor.visit(context, second);
        }

        public void readFromXml(AssetContext context, Element element) {
        }

        public void writeToXml(AssetContext context, PrintWriter ps) {
        }
    }

    @Test
    void fullAssetResolvesASharedParameterEverywhere() throws LisaException {
        MemoryAssetDatabase db = new MemoryAssetDatabase("test");
        Pair shared = new Pair();
        db.saveAsset(null, shared);
        Pair parent = new Pair();
        parent.first = new RefAsset<String>(shared);
        parent.second = new RefAsset<String>(shared);
        db.saveAsset(null, parent);
        Pair full = (Pair) db.loadFullAsset(null, parent.getInfo().getUrl());
        assertFalse(full.first instanceof RefAsset || full.second instanceof RefAsset);
    }
}
