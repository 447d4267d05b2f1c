/*
 * Makes the IDL-to-Java compiler place generated types in a caller-chosen package. mystart logs
 * the arguments and checks the package name if one is given. It then sets the inherited compiler
 * field to this instance and calls start. During emission, preEmitSTElement adds a package mapping
 * for each entry not already placed. pkgName is the state shared by the two methods, so it is set
 * before start runs.
 */
package com.obvelor.lisa.dynexec.corba;

import com.sun.tools.corba.ee.idl.InvalidArgument;
import com.sun.tools.corba.ee.idl.SymtabEntry;
import com.sun.tools.corba.ee.idl.toJavaPortable.Arguments;
import com.sun.tools.corba.ee.idl.toJavaPortable.Compile;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomCorbaCompiler extends Compile {
	private static final Log log = LogFactory.getLog(CustomCorbaCompiler.class.getName());

	private String pkgName;

	public void mystart(String[] args, String pkgName) throws IOException, InvalidArgument {
		log.debug("Compile args");
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			log.debug(arg);
		}
		this.pkgName = pkgName;
		if (this.pkgName != null && this.pkgName.length() > 0)
			CorbaClientGenerator.checkPackageNameValid(this.pkgName);
		compiler = this;
		start(args);
	}

	// override to customize the package
	@Override
	protected void preEmitSTElement(SymtabEntry entry) {
		// A null or empty pkgName leaves every entry to the base compiler unchanged.
		if (this.pkgName != null && this.pkgName.length() > 0) {
			Hashtable packages = ((Arguments) arguments).packages;
			String key = entry.fullName();
			// entries with a module set by the IDL itself, Corba types and
			// already mapped entries keep their package.
			if (!isModuleSet(entry) && !isCorbaType(key) && !packages.containsKey(key)) {
				// Example: with pkgName "com.x", an interface "Account" declared outside any
				// module is mapped to "com.x", while "long" and "org/omg/CORBA/Object" are
				// skipped.
				packages.put(key, this.pkgName);
				log.debug("SymtabEntry = " + key);
			}
		}
		// Runs after the map is updated, so the base handling sees the new entry.
		super.preEmitSTElement(entry);
	}

	private static boolean isModuleSet(SymtabEntry entry) {
		// An empty module string counts as no module.
		return entry.module() != null && entry.module().length() > 0;
	}

	/**
	 * Matches IDL primitive names exactly, plus anything starting with "unsigned " or "org/omg".
	 */
	private boolean isCorbaType(String s) {
		return "org".equals(s) || s.startsWith("org/omg") || "short".equals(s) || "long".equals(s) || "long long".equals(s)
				|| s.startsWith("unsigned ") || "string".equals(s) || "wstring".equals(s) || "char".equals(s) || "wchar".equals(s)
				|| "octet".equals(s) || "float".equals(s) || "double".equals(s) || "fixed".equals(s) || "boolean".equals(s)
				|| "any".equals(s);
	}

}
