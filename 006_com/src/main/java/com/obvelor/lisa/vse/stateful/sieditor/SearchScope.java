package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Scope for Find and Replace.
 */
enum SearchScope {
    /** Search only for this transaction */
    THIS_TRANSACTION(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.this.txn", new String[0])),
    /** Search this transactions and any children */
    THIS_TRANSACTION_AND_CHILDREN(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.this.txn.tree", new String[0])),
    /** Search this transactions and all other transactions in this conversation */
    THIS_CONVERSATION(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.this.conv", new String[0])),
    /** Search the ENTIRE service image */
    ENTIRE_IMAGE(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.entire.image", new String[0])) ;
    
    /**
     * the text to display as a ScopeType 
     */
    private String displayText;
    
    /** only constructor */
    SearchScope(String displayText) {
        // The text is read from resources once, when the enum class is loaded.
        this.displayText = displayText;
    }

    /**
     * @return {@link #displayText}
     */
    @Override
    public String toString() {
        // Returns the localized text so a combo box or list shows the scope by its display name
        // instead of the constant name.
        return displayText;
    }

}
