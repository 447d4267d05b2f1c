/*
 * Defines the JMS passthrough operation, which AbstractPassthroughOperation assembles from a
 * service reply-to destination, a send part and a receive part. The send part is a
 * JmsMultiSendOperation whose spec overrides its editor plugin. When that plugin lays out fields
 * in the grid, the CorrelationScheme and SenderIgnoreReplyTo parameters are hidden, while all
 * others keep the mode the wrapped grid manager reports. The receive part is a plain
 * JmsMultiReceiveOperation spec. deepClone and getType follow the same pattern as the multi-send
 * and multi-receive operations.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.editor.VariableOperationEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;

import javax.jms.Destination;
import javax.jms.Message;

@OperationClass(tag = JmsPassthroughOperation.TAG, type = "javax.jms.Message",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multisend.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.multisend.desc"
)
public class JmsPassthroughOperation
    extends AbstractPassthroughOperation<Message, Destination, JmsSendOperation, JmsReceiveOperation>{

    @NonNls
    public static final String TAG = "JmsPassthrough";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.jms.JmsPassthroughOperation";

    /**
     * An anonymous subclass of SpecOperation, built once at class load, that overrides
     * getEditorPlugin. Each plugin it returns filters the grid through a delegating manager.
     */
    private static final SpecOperation<Message, JmsMultiSendOperation> SENDOP_SPEC =
        new SpecOperation<Message, JmsMultiSendOperation>
            ("SendOp", "javax.jms.Message",
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.6"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.7"),
            Spec.CATEGORY_BASIC, JmsMultiSendOperation.class)
            {

            /**
             * {@inheritDoc}
             */
            public synchronized PayloadEditorPlugin<Message> getEditorPlugin(AssetContext ac)
            {
                // Builds a new plugin on every call and passes this spec object to it.
                return new VariableOperationEditorPlugin<Message, JmsMultiSendOperation>(ac, this, null, false) {

                    /**
                     * {@inheritDoc}
                     */
                    public void addToGrid(final MutableGridManager mgr)
                    {
                        // Hide the correlation scheme and ignore-reply-to parameters of the send operation
                        super.addToGrid(new DelegateMutableGridManager(mgr) {

                            /**
                             * {@inheritDoc}
                             */
                            public GridDisplayMode getDisplayMode(SpecParameter sp, SpecParameterContainer spc, GridDisplayMode gdm)
                            {
                                // Tags are matched as exact strings. CorrelationScheme matches the
                                // tag JmsMultiSendOperation gives its correlation spec, so
                                // renaming either tag would bring the parameter back into the
                                // grid.
                                if("CorrelationScheme".equals(sp.getTag())) return GridDisplayMode.NONE;
                                if("SenderIgnoreReplyTo".equals(sp.getTag())) return GridDisplayMode.NONE;
                                // Every other parameter keeps whatever mode the delegated manager
                                // reports, so the rest of the layout is unchanged.
                                return super.getDisplayMode(sp, spc, gdm);
                            }
                        });
                    }
                };
            }
    };

    /**
     * Unlike SENDOP_SPEC, this spec has no getEditorPlugin override, so the receive part's grid is
     * not filtered here.
     */
    private static final SpecOperation<Message, JmsMultiReceiveOperation> RECEIVEOP_SPEC =
        new SpecOperation<Message, JmsMultiReceiveOperation>(
            "ReceiveOp", "javax.jms.Message",
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.8"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.9"), Spec.CATEGORY_BASIC, JmsMultiReceiveOperation.class);
    /**
    * {@code SpecAsset<Destination>} object for the optional ReplyTo {@code Destination} operand.
    */
    public static final SpecAsset<Destination> FIELD_SPEC_REPLYTO_DEST = new SpecAsset<Destination>(
        "ServiceReplyTo",
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.0"),
        ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.16"),
        Spec.CATEGORY_BASIC, true, Destination.class.getName()
    );

    /**
    * Constructor which defaults the {@code Operation} spec object.
    */
    public JmsPassthroughOperation() {
        // Arguments go as reply-to destination, send spec, then receive spec. The reply-to tag
        // here, ServiceReplyTo, differs from the ReplyToDest tag in JmsMultiReceiveOperation.
        super(FIELD_SPEC_REPLYTO_DEST, SENDOP_SPEC, RECEIVEOP_SPEC);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public Operation<Message> deepClone() {
        // A default instance brings the same three specs, and copyTo then carries this instance's
        // values across.
        return copyTo(new JmsPassthroughOperation());
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getType() {
        // Matches the type attribute in the annotation and in the send and receive specs.
        return "javax.jms.Message";
    }

}
