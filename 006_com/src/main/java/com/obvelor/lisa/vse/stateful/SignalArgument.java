/*
 * A command-line argument with short flag 'g' and long name "signal" that accepts only "start" or
 * "stop", with help and error text from resources.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.EnumArgument;

public final class SignalArgument extends EnumArgument {

    public SignalArgument() {
        super('g', "signal", ModuleLegacy.resources.get("vsi.manager.signal"), ModuleLegacy.resources.get("vsi.manager.bad.signal"),
                new String[] {"start", "stop"});
    }
}
