/*
 * Defines a command-line argument with short flag 'f', long name favor and the values source and
 * target, passing two resource texts to EnumArgument.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.EnumArgument;

public final class FavorArgument extends EnumArgument
{

    public FavorArgument()
    {
        super('f', "favor", ModuleLegacy.resources.get("vsi.manager.favor"), ModuleLegacy.resources.get("vsi.manager.bad.favor"), new String[] { "source",
                "target" });
    }
}
