package com.obvelor.lisa.vse.stateful.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Represents a stateful conversation. A collection of transactions between a client and server. Each conversation contains one starter transaction, which can be
 * followed by further transactions, creating conversational workflow.
 */
public class Conversation extends NamedObject implements ServiceImageVisitable {

    /**
     * This field can hold one of the {@link Type#INSTANCE} or {@link Type#TOKEN} values from enum {@link Conversation.Type}.
     */
    private Type type = Type.INSTANCE;

    /**
     * Token pattern of a {@link Type#TOKEN} type conversation; null when not set or empty.
     */
    private String tokenPattern = null;

    /**
     * {@link TransactionNode} that initiates the conversation and is a "first" node for the whole conversation.
     */
    private TransactionNode starter = null;

    Conversation(String name) {
        super();
        setName(name);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            // The type must never be null; INSTANCE is the default.
            throw new NullPointerException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.Conversation.str.0", new String[] {}));
        }
        this.type = type;
    }

    public String getTokenPattern() {
        return tokenPattern;
    }

    public void setTokenPattern(final String tokenPattern) {
        // Empty patterns are stored as null, so callers only have to test for null.
        this.tokenPattern = StrUtil.isEmpty(tokenPattern) ? null : tokenPattern;
    }

    public TransactionNode getStarter() {
        return starter;
    }

    /**
     * Keeps the two-way link consistent: the old starter is detached before the new one points
     * back here.
     */
    public void setStarter(final TransactionNode starter) {
        if (this.starter != null) {
            this.starter.setConversation(null); // Nullify the old starter as it does not belong to the conversation anymore.
        }
        this.starter = starter;
        if (starter != null) {
            starter.setConversation(this);
        }
    }

    public enum Type {
        INSTANCE {
            @Override
            public String toString() {
                return ModuleLegacy.resources.get("vse.trafficeditor.conversation.type.INSTANCE", new String[0]);
            }
        },
        TOKEN {
            @Override
            public String toString() {
                return ModuleLegacy.resources.get("vse.trafficeditor.conversation.type.TOKEN", new String[0]);
            }
        }
    }

    /**
     * Copies only name, type and pattern; the starter tree and id are not copied, so the copy has
     * no transactions.
     */
    Conversation createCopy() {
        Conversation conversation = new Conversation(getName());
        conversation.type = this.type;
        conversation.tokenPattern = this.tokenPattern;
        return conversation;
    }

    @Override
    public long getMemoryUsed() {
        // Adds 8 bytes each for the type and starter references, and counts the whole starter
        // subtree.
        return super.getMemoryUsed() + getMemoryUsed(tokenPattern) + 8L + 8L + (starter == null ? 0 : starter.getMemoryUsed());
    }

    @Override
    public void accept(final SIVisitor v) {
        // Pre-order visit: the conversation first, then its transaction tree, then afterVisit once
        // the children are done.
        v.onVisit(this);
        if (getStarter() != null) {
            getStarter().accept(v);
        }
        v.afterVisit(this);
    }

    /**
     * Writes only id and name. On an IOException the output may be partial JSON.
     */
    public String toJSONString() {
        StringWriter out = new StringWriter();
        final JsonFactory f = new JsonFactory();
        try {
            JsonGenerator g = f.createJsonGenerator(out);
            // @formatter:off
            g.writeStartObject();
            g.writeNumberField("id", getId());
            g.writeStringField("name", getName());
            g.writeEndObject();
            // @formatter:on
            g.close();
        } catch (IOException ignore) {
        }
        return out.toString();
    }

}
