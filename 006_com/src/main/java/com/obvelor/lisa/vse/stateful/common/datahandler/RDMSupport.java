/*
 * Converts between a one-line action language and RequestDataAction objects, and builds a
 * RequestDataManagerProtocolHandler from a list of such lines. The accepted form is an action
 * word, then "pattern" for keep or delete only, then a source data type with a name when that type
 * needs one. Copy and move add "to" and a target item, and any action may end with "matching" plus
 * one token. toString writes the same form back, lower-casing keywords and quoting names and the
 * match operation.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.lex.LexicalParser;
import com.obvelor.util.lex.ParserFactory;
import com.obvelor.util.lex.Token;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides supporting methods for the
 * RequestDataManagerProtocolHandler.
 *
 */
public final class RDMSupport {

    /**
     * Tokens are whitespace, identifiers and strings, so names containing spaces must be written
     * as quoted strings.
     */
    @NonNls
    private static final String LANGUAGE_SPEC = "whitespace; identifiers; strings;";
    @NonNls
    private static final String PATTERN = "pattern";
    @NonNls
    private static final String TO = "to";
    @NonNls
    private static final String MATCHING = "matching";

    /**
     * A null or empty array gives a handler with an empty action list. Lines are parsed in order,
     * and the first one that fails to parse throws, so no handler is returned.
     */
    public static final RequestDataManagerProtocolHandler createRDM(String... actions) {
        int size = (actions == null) ? 0 : actions.length;
        List<RequestDataAction> list = new ArrayList<RequestDataAction>(size);
        RequestDataManagerProtocolHandler rdm = new RequestDataManagerProtocolHandler();

        if (actions != null) {
            for (String action : actions) {
                list.add(parseActionString(action));
            }
        }

        rdm.setActionList(list);
        return rdm;
    }

    /**
     * Parse the string into a new {@code RequestDataAction}.
     */
    public static final RequestDataAction parseActionString(String str) {
        LexicalParser parser = ParserFactory.createParser(LANGUAGE_SPEC);
        RequestDataAction action = new RequestDataAction();
        Token tok = null;

        parser.setSource(new StringReader(str));
        // The first token is upper-cased and looked up in the Action enum; an unknown word makes
        // valueOf throw IllegalArgumentException.
        action.setAction(parseActionType(parser));

        if (action.getAction() == RequestDataAction.Action.KEEP ||
            action.getAction() == RequestDataAction.Action.DELETE) {

            // Peeking means "pattern" is consumed only when present; otherwise the same token is
            // read next as the source data type.
            tok = parser.peekNextToken();
            if (PATTERN.equalsIgnoreCase(tok.getText())) {
                action.setUseRegex(true);
                parser.getNextToken();
            }
        }

        parseDataItem(parser, action.getSource());

        // Only copy and move take a target, and it must be introduced by "to".
        if (action.getAction() == RequestDataAction.Action.COPY ||
            action.getAction() == RequestDataAction.Action.MOVE) {

            tok = parser.getRequiredToken();

            if (!TO.equalsIgnoreCase(tok.getText())) {
                String msg = "Expecting \"" + TO + "\" between the source and target.";
                throw new IllegalArgumentException(msg);
            }

            parseDataItem(parser, action.getTarget());
        }

        // Anything left must be exactly "matching" and one token. For example, "delete pattern
        // <type> <name> matching x y" fails on y.
        tok = parser.getNextToken();

        if (tok != null) {
            if (!MATCHING.equalsIgnoreCase(tok.getText())) {
                String msg = "Expecting \"" + MATCHING + "\".";
                throw new IllegalArgumentException(msg);
            }

            action.setMatchOperation(parser.getRequiredToken().getText());

            tok = parser.getNextToken();

            if (tok != null) {
                String msg = "Unexpected text found.";
                parser.throwTokenException(msg, tok);
            }
        }

        return action;
    }

    private static final RequestDataAction.Action parseActionType(LexicalParser parser) {
        Token tok = parser.getRequiredToken();
        String type = tok.getText().toUpperCase();

        return RequestDataAction.Action.valueOf(type);
    }

    /**
     * The type word is matched against DataType the same way as the action. A name token is
     * required only when the item reports needsName(), and is null otherwise.
     */
    private static final void parseDataItem(LexicalParser parser, RequestDataAction.DataItem item) {
        Token tok = parser.getRequiredToken();
        String type = tok.getText().toUpperCase();

        item.setType(RequestDataAction.DataType.valueOf(type));
        item.setName(item.needsName() ? parser.getRequiredToken().getText() : null);
    }

    /**
     * Return the specified action as a string.
     */
    public static final String toString(RequestDataAction action) {
        // Mirrors parseActionString step for step, so an action built by the parser is written
        // back with the same keywords in the same order.
        StringBuilder buf = new StringBuilder();

        buf.append(action.getAction().name().toLowerCase());

        if (action.getAction() == RequestDataAction.Action.KEEP ||
            action.getAction() == RequestDataAction.Action.DELETE) {

            if (action.isUseRegex()) {
                buf.append(" ").append(PATTERN);
            }
        }

        toString(buf, action.getSource());

        if (action.getAction() == RequestDataAction.Action.COPY ||
            action.getAction() == RequestDataAction.Action.MOVE) {

            buf.append(" ").append(TO);
            toString(buf, action.getTarget());
        }

        if (action.getMatchOperation() != null) {
            buf.append(" ").append(MATCHING).append(" ").append(quote(action.getMatchOperation()));
        }

        return buf.toString();
    }

    /**
     * Appends a space, the lower-cased type and, only when the type needs one, the quoted name.
     */
    private static final void toString(StringBuilder buf, RequestDataAction.DataItem item) {
        buf.append(' ').append(item.getType().name().toLowerCase());

        if (item.needsName()) {
            buf.append(' ').append(quote(item.getName()));
        }
    }

    /**
     * Puts a backslash before each double quote and then wraps the whole text in quotes. After an
     * insert the quote sits at p + 1, so the search resumes at p + 2. For example, a"b becomes
     * "a\"b".
     */
    @NonNls
    private static String quote(String str) {
        StringBuilder buf = new StringBuilder(str.length() + 5);

        buf.append(str);

        for (int p = buf.indexOf("\""); p >= 0; p = buf.indexOf("\"", p + 2)) {
            buf.insert(p, '\\');
        }

        buf.insert(0, '"').append('"');

        return buf.toString();
    }

}
