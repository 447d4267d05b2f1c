/*
 * Supplies the URL factory's host and port from the Rules settings, read anew on each call.
 */
package com.obvelor.lisa.remote.transactions.extensions.qc;

import com.obvelor.lisa.remote.instrument.Rules;

public class QCUrlFactoryRuleImpl extends AbstractQCUrlFactory {

	@Override
	protected String getQCHost() {
		return Rules.qc_rest_host.get();
	}
	@Override
	protected int getQCPort() {
		return Rules.qc_rest_port.get();
	}
}
