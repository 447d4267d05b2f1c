/*
 * Turns a builder session's first traffic handler into project files and then into a model
 * archive. When regeneration is allowed, it writes a service image first. It then writes a virtual
 * service model, either creating a new one or merging into the existing file, and builds the
 * archive from that model's path. The constructor fixes both file paths from the session name and
 * creates their folders, so every later method reads and writes those same two paths.
 */
package com.ca.sv.vsbuilder;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.xml.ServiceImageContext;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSBuilderSessionMarCreator {
	private static final Logger log = LoggerFactory.getLogger(VSBuilderSessionMarCreator.class.getName());

	VSBuilderSession	builderSession;
	/**
	 * Set once in the constructor to <images dir>/<session name>.vsi; it is the target of both
	 * service image writers.
	 */
	private Path		siPath					= null;
	/**
	 * Set once in the constructor to <models dir>/<session name>.vsm; whether this file exists
	 * decides create versus update.
	 */
	private Path		vsmPath					= null;

	// Allow a call site to explicitly disable SI regens.
	private boolean		suppressRegen	= false;

	/**
	 * Throws IOException when the session name resolves outside either project folder, or when the
	 * folders cannot be created.
	 */
	public VSBuilderSessionMarCreator(VSBuilderSession builderSession, boolean suppressRegen) throws IOException {
		this.builderSession = builderSession;
		this.suppressRegen = suppressRegen;
		Project project = builderSession.getProject();
		siPath = resolveWithin(ProjectManager.getVSImagesPath(project), builderSession.getName() + ".vsi");
		Files.createDirectories(siPath.getParent());
		vsmPath = resolveWithin(ProjectManager.getVSModelsPath(project), builderSession.getName() + ".vsm");
		Files.createDirectories(vsmPath.getParent());
	}

	/**
	 * Resolves fileName under baseDir and rejects it unless the normalized result stays inside the
	 * normalized base. For example, base "images" and name "../x.vsi" normalize to a path beside
	 * "images", so an IOException is thrown. The unnormalized resolved path is returned.
	 */
	private static Path resolveWithin(String baseDir, String fileName) throws IOException {
		Path base = Paths.get(baseDir);
		Path resolved = base.resolve(fileName);
		if (!resolved.toAbsolutePath().normalize().startsWith(base.toAbsolutePath().normalize())) {
			throw new IOException("Invalid builder session name: " + fileName);
		}
		return resolved;
	}

	/**
	 * Returns null when the session has no traffic handlers or when writing the model throws an
	 * IOException.
	 */
	public ModelArchive generateModelArchive() {
		if (builderSession.getTrafficHandlers() != null && builderSession.getTrafficHandlers().size() != 0) {
			Project project = builderSession.getProject();
			// Only the first traffic handler is used; any others are ignored here.
			VSTrafficHandler trafficHandler = builderSession.getTrafficHandlers().get(0);
			// The service image is written before the model, so the model written next can
			// reference the fresh image file.
			if (allowSIRegen()) {
				generateServiceImage(trafficHandler);
			}
			// A RuntimeException from updateVsm is not caught here and propagates, but the finally
			// block still releases the handler's resources.
			try {
				writeVirtualServiceModel(project, trafficHandler);
			} catch (IOException e) {
				log.error("An error occurred while writing the VSM file", e);
				return null;
			} finally {
				// Cleanup runs whether or not writing the model succeeds.
				trafficHandler.cleanupResources();
			}

			File configFile = new File(project.getDefaultConfigFile());
			VSEMariBuilder builder = VSEMariBuilder.newBuilder();
			builder.configFile(configFile.getAbsolutePath());

			// The archive is built from the model file just written, using the project's default
			// config file.
			ModelArchiveInfo marInfo = builder.build(vsmPath.toString());
			if (builderSession.getDisplayName() != null)
				marInfo.setDisplayname(builderSession.getDisplayName());
			return new ModelArchive(project, marInfo);
		}
		return null;
	}

	/**
	 * Regeneration needs both the session's capability flag and no suppression by the caller.
	 */
	private boolean allowSIRegen() {
		return builderSession.isRegenCapable() && !suppressRegen;
	}

	private void writeVirtualServiceModel(Project project, VSTrafficHandler trafficHandler) throws IOException {
		if (Files.exists(vsmPath)) {
			updateVsm(trafficHandler);
		} else {
			createVsm(project, trafficHandler);
		}
	}

	/**
	 * The model refers to the service image through the project-relative property string form of
	 * siPath, not the raw file path.
	 */
	private void createVsm(Project project, VSTrafficHandler trafficHandler) throws IOException {
		TestCase vsm = new TestCase(builderSession.getName());
		vsm.setProjectRoot(project.getProjectDir().getCanonicalPath());
		trafficHandler.populateVsm(vsm, ProjectManager.convertPathToPropertyString(siPath.toString(), project),
				trafficHandler.isOutputAsObject());
		trafficHandler.populateAssociatedResource(builderSession);
		vsm.setDocumentation(builderSession.getDescription());
		// Since it's a new VSM, we'll just add all non-empty associated resources
		// from the builder session.
		updateAssociatedResources(vsm, (k, v) -> StrUtil.isNotEmpty(v));
		try (PrintWriter out = new PrintWriter(new FileWriter(vsmPath.toFile()))) {
			vsm.writeXML(out);
			// The session is marked as having artifacts only after writeXML returns without
			// throwing.
			builderSession.setHasArtifacts(true);
		}
	}

	private void updateVsm(VSTrafficHandler trafficHandler) {
		try {
			byte[] oldVsmContent = Files.readAllBytes(vsmPath);
			// Let the traffic handler update the existing VSM.
			TestCase vsm = trafficHandler.updateModel(new ByteArrayInputStream(oldVsmContent), vsmPath.toString(),
					siPath.toString(), builderSession.getDescription(), builderSession.isRegenCapable(),
					allowSIRegen());
			// Each resource value is added only when it is non-empty and not already listed under
			// its type in the updated model. This keeps repeated builds from adding duplicates.
			updateAssociatedResources(vsm,
					(k, v) -> StrUtil.isNotEmpty(v) && !vsm.getAssociatedResourcesOfType(k).contains(v));
			try (PrintWriter out = new PrintWriter(vsmPath.toString())) {
				vsm.writeXML(out);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null predicate copies every entry of the session's associated resources.
	 */
	private void updateAssociatedResources(TestCase vsm, BiPredicate<String, String> updateIf) {
		builderSession.getAssociatedResources().forEach((k, v) -> {
			if (updateIf == null || updateIf.test(k, v))
				vsm.addAssociatedResource(k, v);
		});
	}

	private void generateServiceImage(VSTrafficHandler trafficHandler) {
		// Merge the traffic handler's traffic into a new service image.
		ServiceImage serviceImage = new ServiceImage();
		// Tolerances come from the session's enum getters, and the two null arguments are passed
		// straight to the merger.
		TrafficMerger merger = new TrafficMerger(trafficHandler, null, null,
				builderSession.getDefaultNonLeafToleranceEnum(), builderSession.getDefaultLeafToleranceEnum());
		merger.setAllowDupSpecifics(trafficHandler.isAllowingDupeSpecifics());
		merger.populateTraffic(serviceImage);
		serviceImage.setUnknownStatelessRequestResponse(trafficHandler.getUnknownStatelessResponse());
		serviceImage.setUnknownConversationalRequestResponse(trafficHandler.getUnknownConversationalResponse());
		ServiceImageContext.writeXML(siPath.toString(), serviceImage);
	}

	/**
	 * Overwrites the service image file with the given XML as-is, with no parsing.
	 */
	public void updateServiceImage(String siXML) throws IOException {
		try (PrintWriter out = new PrintWriter(new FileWriter(siPath.toString()))) {
			out.write(siXML);
		}
	}
}
