package com.obvelor.lisa.mobile.helpers;

import com.obvelor.lisa.coordinator.VSEManager;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.MarMaker;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Hook;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.io.File;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * automatically deploys the VSM associated with a test, if available. Can be
 * added to any test where we want to have seamless mobile behavior with the VSM
 */
public class AutoVseMarDeployHook extends Hook {

	private static final Log LOGGER = LogFactory.getLog(AutoVseMarDeployHook.class);

	public static final String WE_DEPLOYED_A_SERVICE_CALLED = "lisa.hidden.autoDeployedService";

	@Override
	public void startupHook(TestExec ts) throws TestRunException {
		String name = ts.getTestCase().getName();
		ts.log("startupHook for " + name);

		// The hook only acts for tests whose path ends with autoVseDeploy.
		String path = ts.getStateString("LISA_TC_PATH", "");
		// we assume the tag to make it all happen is autoVseDeploy
		if (!path.endsWith("autoVseDeploy")) {
			ts.log("Nothing to autodeploy from " + path);
			return;
		}

		String vsmFilename = ts.parseInState("{{LISA_RELATIVE_PROJ_ROOT}}/VServices/" + name + ".vsm");
		File vsmFile = new File(vsmFilename);
		String config = ts.getTestCase().getRealTimeConfig().getLocation();
		ts.log("vsmfile " + vsmFile + " exists: " + vsmFile.exists() + " config " + config + " exists " + new File(config).exists());

		// No VSM file named after the test means nothing is deployed.
		if (!vsmFile.exists()) {
			return;
		}
		// build VSE Mari
		VSEMariBuilder builder = VSEMariBuilder.newBuilder().configFile(config).thinkScale(0);
		ModelArchiveInfo mari = builder.build(vsmFilename);
		mari.setOptimized(false);
		final File mariFile = new File(ts.parseInState("{{LISA_RELATIVE_PROJ_ROOT}}/TmpMarInfos/" + name
				+ ".mari"));
		File tmpDir = mariFile.getParentFile();
		// mkdirs returns false when the directory already exists, so the result is only logged.
		boolean result = tmpDir.mkdirs();
		ts.log("Result of mkdir " + result);
		// save to mari file
		mari.save(mariFile);
		// build MAR
		LinkedList<String> args = new LinkedList<String>();
		File marFile = new File(ts.getStateString("LISA_RELATIVE_PROJ_ROOT", ""), name + ".mar");
		args.add("-c");
		args.add("-m");
		args.add(mariFile.getAbsolutePath());
		args.add("-a");
		args.add(marFile.getAbsolutePath());
		ts.log("MarMaker " + args.toString());
		// MarMaker.main is called in-process; this flag keeps it from exiting the JVM and is reset
		// afterwards.
		MarMaker.setDoNotSystemExit(true);
		MarMaker.main(args.toArray(new String[args.size()]));
		MarMaker.setDoNotSystemExit(false);
		// delete mari file
		result = mariFile.delete();
		ts.log("Result of delete " + result);
		// deploy VSE Mar
		args.clear();
		args.add("--deploy");
		args.add(marFile.getAbsolutePath());
		ts.log("VSEManager " + args.toString());
		// Deploys the MAR built above; any failure becomes a TestRunException.
		VSEManager manager = new VSEManager(args);
		try {
			manager.processCommands();
			// let the run engine know that we need to remove the service on teardown
			ts.setStateObject(WE_DEPLOYED_A_SERVICE_CALLED, name);
			// slight delay to make sure we really can use the service
			Thread.sleep(1000);
			// The MAR file is deleted only after a successful deploy.
			result = marFile.delete();
		} catch (Exception e) {
			throw new TestRunException(e.getLocalizedMessage(), e);
		}
		setLongMsg(true, ModuleCore.resources.get("autogen.test.event.hook.startup", new String[] { name }));
	}

	@Override
	public void endHook(TestExec ts) {
		ts.log("End hook");
		// Nothing is removed if this run did not deploy a service.
		if (ts.getStateObject(WE_DEPLOYED_A_SERVICE_CALLED) == null) {
			return;
		}
		LinkedList args = new LinkedList();
		args.add("--remove");
		// The service is removed by test name, the same name used for the VSM and MAR files.
		args.add(ts.getTestCase().getName());
		ts.log("VSEManager " + args.toString());
		VSEManager manager = new VSEManager(args);
		try {
			manager.processCommands();
		} catch (Exception e) {
			// Removal failures are logged so the test end is not interrupted.
			LOGGER.error(e, e);
		}
	}
}
