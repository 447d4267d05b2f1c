/*
 * Adds no members, so DefaultSpecTransactionProcessor supplies all behavior.
 */
package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.strategy.DefaultSpecTransactionProcessor;

public class SwaggerTransactionProcessor extends DefaultSpecTransactionProcessor {
}
