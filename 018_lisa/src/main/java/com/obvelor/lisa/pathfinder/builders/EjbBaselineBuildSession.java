/*
 * A baseline build session that also carries EJB lookup settings. The constructor builds an
 * EjbInfo from the frame group and copies the JNDI factory, URL, package prefixes, user,
 * credentials and EJB3 flag into it. The EJB baseline builders pass this session to
 * EjbTransactionFrameSupport.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.LinkedHashMap;
import java.util.Map;

public class EjbBaselineBuildSession extends BaselineBuildSession {

	private EjbInfo ejbInfo;

	EjbBaselineBuildSession(String name, TransactionFrame frameGroup, LinkedHashMap<String, String> uriToAliasMap, Map<String, String> candidateList, String templateFileName, boolean autoUseMagicDates, String jndiFactory, String jndiUrl,
			String jndiPkgPrefixes, String jndiUser, String jndiCred, boolean isEjb3) {

		super(name, frameGroup, uriToAliasMap, candidateList, templateFileName, autoUseMagicDates, null, 0L);

		// set EJB info
		this.ejbInfo = new EjbInfo(frameGroup);
		ejbInfo.setJndiFactory(jndiFactory);
		ejbInfo.setJndiUrl(jndiUrl);
		ejbInfo.setJndiPkgPrefixes(jndiPkgPrefixes);
		// The JNDI user and credential are stored as EjbInfo's principal and credentials.
		ejbInfo.setPrincipal(jndiUser);
		ejbInfo.setCredentials(jndiCred);
		ejbInfo.setEjb3(isEjb3);
	}

	public EjbInfo getEjbInfo() {
		return ejbInfo;
	}

}
