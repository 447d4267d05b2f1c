package com.obvelor.lisa.remote.vse.jca;

import javax.resource.cci.InteractionSpec;

/**
 * InteractionSpec determines properties of the interaction with an EIS instance, such as the name of the function to be executed or
 * database stored procedure to be called.
 */
public class VSEInteractionSpec implements InteractionSpec {
}
