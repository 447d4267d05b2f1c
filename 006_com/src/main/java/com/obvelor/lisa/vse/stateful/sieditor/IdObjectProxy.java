/*
 * Wraps an IdObject for display in the transaction tree of a TransactionsPanel. Subclasses supply
 * base text that may hold a "{}" placeholder, which is filled with the id or removed depending on
 * the owner's show-ids setting. Equality and hashing go to the wrapped object, so two proxies for
 * the same object compare equal.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.vse.stateful.model.IdObject;

/**
 * Base class for objects representing the masters or detail in the Transaction Editor left side tree.
 */
abstract class IdObjectProxy {
    protected TransactionsPanel owner;
    protected IdObject object;

    protected IdObjectProxy(TransactionsPanel owner, IdObject object) {
        this.owner = owner;
        this.object = object;
    }

    public String getDisplayText() {
        String ret = getBaseText();
        String with = null;

        // Only the first "{}" is replaced; text without one is returned unchanged.
        int i = ret.indexOf("{}");
        if (owner.isShowIds()) {
            if (i >= 0) {
                long id = object.getId();
                // For example, "{}Order" with id 42 gives "[42] Order", and with id 0 it gives
                // "[?] Order".
                with = "[" + ((id == 0) ? "?" : String.valueOf(id)) + "] ";
            }
        } else if (i >= 0) {
            // With ids hidden, the placeholder is simply removed.
            with = "";
        }
        if (with != null) {
            ret = ret.substring(0, i) + with + ret.substring(i + 2);
        }
        return ret;
    }

    protected abstract String getBaseText();

    public boolean equals(Object o) {
        if (o instanceof IdObjectProxy) {
            IdObjectProxy oo = (IdObjectProxy) o;
            return object.equals(oo.object);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return object.hashCode();
    }

    public String toString() {
        return getDisplayText();
    }
}
