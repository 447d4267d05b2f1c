/*
 * Uses DefaultSpecTransactionProcessor unchanged, adding no WSDL-specific logic.
 */
package com.ca.sv.transbundle.strategy.wsdl;

import com.ca.sv.transbundle.strategy.DefaultSpecTransactionProcessor;

public class WsdlSpecTransactionProcessor extends DefaultSpecTransactionProcessor {

}
