package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns recorded transaction frames into VSE frames. Protocol managers register their builders
 * with the {@link Factory}; the builder it hands out asks each registered builder in turn.
 */
public interface VSEFrameBuilder {

    /**
     * Fills <code>out</code> (created when null) from <code>in</code>; answers <code>out</code>
     * unchanged when this builder does not handle the frame.
     */
    VSEFrame buildVSEFrame(TransactionFrame in, VSEFrame out) throws Exception;

    /**
     * Hands every frame of the tree that this builder virtualizes for the selected category to the
     * visitor; answers whether any was.
     */
    boolean virtualizeTransactionFrameTree(TransactionFrame frame, int selectedCategory, String selectedName,
            Visitor visitor) throws Exception;

    /** Whether the frame is best played back stateless; null when this builder has no opinion. */
    Boolean isStatelessPreferred(TransactionFrame transactionFrame);

    interface Visitor {
        void accept(TransactionFrame transactionFrame, VSEFrame vseFrame);

        void addTargetProtocol(String protocol);
    }

    class Factory {
        private static final List s_builders = new CopyOnWriteArrayList();

        public static void registerVSEFrameBuilder(VSEFrameBuilder builder) {
            if (builder != null && !s_builders.contains(builder)) {
                s_builders.add(builder);
            }
        }

        public static Factory newFactory() {
            return new Factory();
        }

        public VSEFrameBuilder newVSEFrameBuilder() {
            return new VSEFrameBuilder() {
                public VSEFrame buildVSEFrame(TransactionFrame in, VSEFrame out) throws Exception {
                    for (Iterator i = s_builders.iterator(); i.hasNext();) {
                        out = ((VSEFrameBuilder) i.next()).buildVSEFrame(in, out);
                    }
                    return out != null || in == null ? out : new VSEFrame(in);
                }

                public boolean virtualizeTransactionFrameTree(TransactionFrame frame, int selectedCategory,
                        String selectedName, Visitor visitor) throws Exception {
                    for (Iterator i = s_builders.iterator(); i.hasNext();) {
                        if (((VSEFrameBuilder) i.next()).virtualizeTransactionFrameTree(frame, selectedCategory,
                                selectedName, visitor)) {
                            return true;
                        }
                    }
                    if (frame != null
                            && TransactionFrameUtils.getGeneralizedCategory(frame) == TransactionFrameUtils.generalizeCategory(selectedCategory)
                            && (selectedName == null || selectedName.equals(TransactionFrameUtils.getPath(frame)))) {
                        visitor.accept(frame, buildVSEFrame(frame, null));
                        return true;
                    }
                    return false;
                }

                public Boolean isStatelessPreferred(TransactionFrame transactionFrame) {
                    for (Iterator i = s_builders.iterator(); i.hasNext();) {
                        Boolean b = ((VSEFrameBuilder) i.next()).isStatelessPreferred(transactionFrame);
                        if (b != null) {
                            return b;
                        }
                    }
                    return null;
                }
            };
        }
    }
}
