/*
 * Describes one rule that edits a request: an action (keep, move, copy or delete) applied to a
 * source item and, for move and copy, to a target item. Each item is the operation, the body text,
 * or a named entry in the request's argument, attribute or meta-data parameter list. applyUpdate
 * first checks an optional operation pattern. It then reads, writes or removes values through
 * DataItem, which maps each data type onto the matching Request accessor, or through getParameters
 * onto a ParameterList. The setters keep action and item type non-null, and they keep the regex
 * flag false unless the action is keep or delete.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single request data manager (RDM) action.
 */
final class RequestDataAction {
    private static final Log log = LogFactory.getLog(RequestDataAction.class.getName());

    /**
     * Enumeration of action types, with user visible names.
     */
    enum Action {
        KEEP(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.Action.KEEP")),
        MOVE(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.Action.MOVE")),
        COPY(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.Action.COPY")),
        DELETE(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.Action.DELETE"));

        private String displayName;

        Action(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Returns the resource text, so combo boxes and table cells show it; code that needs the
         * constant itself should use name().
         */
        public String toString() {
            return displayName;
        }
    }

    /**
     * Enumeration of data (item) types, with user visible names.
     */
    enum DataType {
        OPERATION(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.DataType.OPERATION")),
        ARGUMENT(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.DataType.ARGUMENT")),
        ATTRIBUTE(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.DataType.ATTRIBUTE")),
        META_DATA(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.DataType.META_DATA")),
        REQUEST_BODY(ModuleVSE.resources.get("vse.stateful.common.datahandler.RequestDataAction.DataType.REQUEST_BODY"));

        private String displayName;

        DataType(String displayName) {
            this.displayName = displayName;
        }

        public String toString() {
            return displayName;
        }
    }

    /**
     * Each action applies to a single data item.
     */
    final static class DataItem {
        private DataType type;
        private String name;

        DataItem(DataType type, String name) {
            this.type = type;
            this.name = name;
        }

        DataType getType() {
            return type;
        }

        void setType(DataType type) {
            // A null type falls back to REQUEST_BODY, the same default the owning action starts
            // with; the constructor does not apply this fallback.
            this.type = (type == null ? DataType.REQUEST_BODY : type);
        }

        boolean needsName() {
            // Only these 2 have a fixed name.
            return (type != DataType.OPERATION && type != DataType.REQUEST_BODY);
        }

        String getName() {
            return name;
        }

        void setName(String name) {
            // Names that StrUtil treats as empty become null and the rest are trimmed, so " id "
            // is stored as "id".
            this.name = StrUtil.isEmpty(name) ? null : name.trim();
        }

        String getValue(Request request) {
            switch (type) {
                case OPERATION:
                    return request.getOperation();

                case REQUEST_BODY:
                    return request.getBodyText();

                default:
                    // The lookup is by exact name, and a missing parameter yields null, so copying
                    // an absent parameter writes null into the target.
                    Parameter p = getParameters(request, type).getParameter(name);
                    return (p == null ? null : p.getValue());
            }
        }

        void setValue(Request request, String value) {
            switch (type) {
                case OPERATION:
                    request.setOperation(value);
                    break;
                case REQUEST_BODY:
                    request.setBodyText(value);
                    break;
                default: {
                    // An existing parameter is updated in place and a new one is appended only
                    // when none exists, so repeated copies do not add duplicate names.
                    ParameterList pl = getParameters(request, type);
                    Parameter p = pl.getParameter(name);
                    if (p == null) {
                        pl.addParameter(new Parameter(name, value));
                    }
                    else {
                        p.setValue(value);
                    }
                    break;
                }
            }
        }

        void deleteValue(Request request, boolean useRegex) {
            switch (type) {
                case OPERATION:
                    request.setOperation(null);
                    break;
                case REQUEST_BODY:
                    request.setBodyText(null);
                    break;
                default: {
                    ParameterList pl = getParameters(request, type);
                    // With regex, every key in the list that the name pattern matches is removed;
                    // otherwise only the parameter with exactly this name is removed.
                    if (useRegex) {
                        for (String key : pl.getKeyArray()) {
                            if (isMatch(key, name, true)) {
                                pl.removeParameter(key);
                            }
                        }
                    }
                    else {
                        pl.removeParameter(name);
                    }
                    break;
                }
            }
        }

        boolean isNotValid() {
            // OPERATION and REQUEST_BODY items are always valid; the other types are invalid only
            // while their name is empty.
            return needsName() && StrUtil.isEmpty(name);
        }

        public boolean equals(Object object) {
            if (object instanceof DataItem) {
                DataItem theOther = (DataItem)object;
                if (type == theOther.type) {
                    // Two items are equal when their types match and their names are both null or
                    // both equal.
                    if (name == null && theOther.name == null) {
                        return true;
                    }
                    if (name != null && theOther.name != null) {
                        return name.equals(theOther.name);
                    }
                }
            }
            return false;
        }

        public int hashCode() {
            // The type hash is shifted left 16 bits and the name hash is added; a null name adds
            // nothing, which stays consistent with equals.
            int result = type.hashCode() << 16;
            if (name != null) {
                result += name.hashCode();
            }
            return result;
        }
    }

    /**
     * A fresh action copies the body onto itself until it is edited.
     */
    private Action action = Action.COPY;
    private DataItem source = new DataItem(DataType.REQUEST_BODY, null);
    private boolean useRegex = false;
    private DataItem target = new DataItem(DataType.REQUEST_BODY, null);
    private String matchOperation = null;

    Action getAction() {
        return action;
    }

    void setAction(Action action) {
        // Null falls back to COPY, and switching to MOVE or COPY clears the regex flag, because
        // only keep and delete use pattern matching.
        this.action = (action == null ? Action.COPY : action);
        if (this.action != Action.KEEP && this.action != Action.DELETE) {
            this.useRegex = false;
        }
    }

    DataItem getSource() {
        return source;
    }

    boolean isUseRegex() {
        return useRegex;
    }

    void setUseRegex(boolean state) {
        // Because this depends on the current action, setAction must run before setUseRegex, or a
        // requested true may be dropped.
        this.useRegex = ((this.action == Action.KEEP || this.action == Action.DELETE) ? state : false);
    }

    DataItem getTarget() {
        return target;
    }

    String getMatchOperation() {
        return matchOperation;
    }

    void setMatchOperation(String matchOperation) {
        // An empty filter is stored as null, which makes the action apply to every operation.
        this.matchOperation = (StrUtil.isEmpty(matchOperation) ? null : matchOperation);
    }

    /**
     * Returns an error message if the source or target item is incomplete,
     * otherwise null.
     */
    String isEditorValid() {
        // The lowercased display name of the action goes into the message; the source is checked
        // first, so only its problem is reported when both items are incomplete.
        String typeName = action.toString().toLowerCase();

        if (source.isNotValid()) {
            return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataAction.str.0", new String[] { typeName });
        }
        if (target.isNotValid()) {
            return ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataAction.str.1", new String[] { typeName });
        }
        return null;
    }

    /**
     * Run this action (and return the source / target item that was affected).
     */
    DataItem applyUpdate(Request request) {
        // If this doesn't match, give somebody else a chance.
        if (!StrUtil.isEmpty(matchOperation)) {
            try {
                // The filter is a regex tested against the operation; a null result tells the
                // caller that this action changed nothing.
                if (!RegexUtil.isMatch(matchOperation, request.getOperation())) {
                    return null;
                }
            }
            catch (PatternSyntaxException pse) {
                log.error("Bad pattern in an RDM operation filter.", pse);
                // A bad pattern is logged and only this action is skipped, and request processing
                // continues.
                return null;
            }
        }

        switch (action) {
            case KEEP:
                // KEEP changes nothing here; returning the source lets the caller collect the
                // names to preserve.
                return source;

            case MOVE: {
                // The value is read first and written last, so a move from an item onto the same
                // item deletes it and then re-adds it with its old value.
                String value = source.getValue(request);
                source.deleteValue(request, false);
                target.setValue(request, value);
                return target;
            }

            case COPY:
                target.setValue(request, source.getValue(request));
                return target;

            case DELETE:
                // DELETE falls through to return null, so nothing from it is recorded as kept.
                source.deleteValue(request, useRegex);
        }
        return null;
    }

    /**
     * Only the three list-backed types map to a ParameterList; OPERATION and REQUEST_BODY yield
     * null, so callers should check needsName first.
     */
    static ParameterList getParameters(Request request, DataType dataType) {
        switch (dataType) {
            case ARGUMENT:
                return request.getArguments();

            case ATTRIBUTE:
                return request.getAttributes();

            case META_DATA:
                return request.getMetaData();

            default:
                return null;
        }
    }

    static boolean isMatch(String key, String name, boolean useRegex) {
        // The pattern path is used only when regex is requested and the name is non-empty;
        // otherwise plain equality is used. A bad pattern counts as no match.
        if (useRegex && !StrUtil.isEmpty(name)) {
            try {
                return RegexUtil.isMatch(name, key);
            }
            catch (PatternSyntaxException pse) {
                log.error("Bad pattern in an RDM source item name.", pse);
                return false;
            }
        }
        return key.equals(name);
    }

}
