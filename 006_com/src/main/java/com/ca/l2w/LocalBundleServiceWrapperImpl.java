/*
 * Gives in-process access to bundle storage and builder sessions kept under a project's directory.
 * Static factories hand out one cached instance per base directory, either the project's
 * Recordings or Bundles subdirectory, and each instance pairs a bundle creator rooted at that
 * directory with a builder that reads from that creator. The inner wrapper classes keep only ids,
 * indexes and JSON snapshots, and they send every operation to the enclosing instance's creator or
 * builder, turning RemoteException and IOException into LisaException. Loading the class starts a
 * background sweep of stale per-process session directories and registers a shutdown hook that
 * deletes this process's own session directory.
 */
package com.ca.l2w;

import com.ca.l2w.gui.HTTPTransactionProtocolEditor;
import com.ca.l2w.gui.TransactionProtocolEditor;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.bundle.Bundle;
import com.ca.sv.bundle.BundleProcessorInfo;
import com.ca.sv.bundle.BundleRecording;
import com.ca.sv.bundle.BundleTransportProtocol;
import com.ca.sv.bundle.BundleTransportProtocolImpl;
import com.ca.sv.bundle.config.SwaggerConfig;
import com.ca.sv.bundle.config.WsdlConfig;
import com.ca.sv.json.JSONIdentifiableResource;
import com.ca.sv.json.JSONIdentifiableResourceBuilder;
import com.ca.sv.opaque.OpaqueTransportProtocol;
import com.ca.sv.remote.PagedJsonListSpec;
import com.ca.sv.remote.VSBuilder;
import com.ca.sv.remote.VSBuilderImpl;
import com.ca.sv.remote.VSBundleCreator;
import com.ca.sv.remote.VSBundleCreatorImpl;
import com.ca.sv.remote.VSProtocolJSON;
import com.ca.sv.transbundle.inputprocessor.dto.InputContainerDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusDTO;
import com.ca.sv.transbundle.inputprocessor.dto.InputProcessorStatusEnumDTO;
import com.ca.sv.transbundle.inputprocessor.dto.TransSourceInfoDTO;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.google.common.collect.ImmutableList;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.dynexec.axis.WSDLBundleUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSCopybookDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.json.JSONDataProtocolHandler2;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLDataProtocol;
import com.obvelor.util.ConcurrentReferenceHashMap;
import com.obvelor.util.GUID;
import com.obvelor.util.ProcessUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.text.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.wsdl.WSDLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The inner classes are non-static so they can reach the creator and builder fields of the
 * instance that made them. Instances are built only through the private constructor, which the
 * static factory reaches.
 */
public class LocalBundleServiceWrapperImpl implements LocalBundleServiceWrapper {
	
	private static final Logger log = LoggerFactory.getLogger(LocalBundleServiceWrapperImpl.class);
	
	/**
	 * Project subdirectory that backs the bundle instance. DIR_NAME_RECORDINGS backs the recording
	 * instance, so the two instances never share a store.
	 */
	@NonNls
	public static final String DIR_NAME_BUNDLES = "Bundles";
	@NonNls
	public static final String DIR_NAME_RECORDINGS = "Recordings";
	
	static {
		// Runs once, when the class is initialized. The sweep of other processes' leftover session
		// directories runs on its own thread so class loading does not wait for the disk scan.
		new Thread(LocalBundleServiceWrapperImpl::cleanUpOtherTempDirectories, "VSE Builder other directory cleanup").start();
		
		// At JVM exit, deletes the session directory for this process's "local" service name.
		Runtime.getRuntime().addShutdownHook(new Thread(LocalBundleServiceWrapperImpl::cleanUpTempDirectory, "VSE Builder other directory cleanup"));
	}
	
	/**
	 * Returns the shared wrapper for the project's Recordings directory, creating the directory
	 * and the wrapper on first use.
	 */
	public static LocalBundleServiceWrapperImpl getRecordingInstance(Project project) throws LisaException {
		return getLocalBundleServiceWrapper(getRecordingInstanceProjectPath(project));
	}
	
	/**
	 * Same as getRecordingInstance, but keyed on the project's Bundles directory.
	 */
	public static LocalBundleServiceWrapperImpl getBundleInstance(Project project) throws LisaException {
		return getLocalBundleServiceWrapper(getBundleInstanceProjectPath(project));
	}
	
	/**
	 * Holds the cache lock for the whole loop, so a concurrent factory call can neither return an
	 * instance that is being shut down nor add one midway. Each instance is removed before it is
	 * shut down, so the next factory call builds a fresh one. Paths with no cached instance are
	 * skipped.
	 */
	public static void shutdownInstancesForProject(Project project) throws LisaException {
		synchronized (cache) {
			List<Path> instances = ImmutableList.of(
					getRecordingInstanceProjectPath(project),
					getBundleInstanceProjectPath(project)
			);
			for (Path iPath : instances) {
				LocalBundleServiceWrapperImpl i = cache.remove(iPath);
				if (i != null) {
					i.shutdown();
				}
			}
		}
	}
	
	private static Path getRecordingInstanceProjectPath(Project project) {
		return project.getProjectDirPath().resolve(DIR_NAME_RECORDINGS);
	}
	
	private static Path getBundleInstanceProjectPath(Project project) {
		return project.getProjectDirPath().resolve(DIR_NAME_BUNDLES);
	}
	
	/**
	 * Maps each base directory to its wrapper. Every get and put happens inside
	 * synchronized(cache), which makes the check-then-create sequence in
	 * getLocalBundleServiceWrapper atomic.
	 */
	private static final ConcurrentReferenceHashMap<Path, LocalBundleServiceWrapperImpl> cache = new ConcurrentReferenceHashMap<>(1, ConcurrentReferenceHashMap.ReferenceType.SOFT, ConcurrentReferenceHashMap.ReferenceType.STRONG);
	
	/**
	 * The directory is created before the wrapper is built, so the creator's bundles directory
	 * exists. If creation fails, a LisaException is thrown and nothing is cached, so a later call
	 * tries again. Example: a project directory /p gives the key /p/Bundles for getBundleInstance.
	 */
	private static LocalBundleServiceWrapperImpl getLocalBundleServiceWrapper(Path bundleBasePath) throws LisaException {
		synchronized (cache) {
			LocalBundleServiceWrapperImpl wrapper = cache.get(bundleBasePath);
			if (wrapper == null) {
				try {
					Files.createDirectories(bundleBasePath);
				} catch (IOException e) {
					throw new LisaException(e.getMessage(), e);
				}
				wrapper = new LocalBundleServiceWrapperImpl(bundleBasePath);
				cache.put(bundleBasePath, wrapper);
			}
			return wrapper;
		}
	}

	
	
	/**
	 * Stores bundles, recordings, input containers and content under this instance's base
	 * directory.
	 */
	private final VSBundleCreator creator;
	/**
	 * Builder sessions run over the bundles supplied by creator.
	 */
	private final VSBuilder builder;
	
	private LocalBundleServiceWrapperImpl(Path bundleBasePath) {
		// creator is assigned first because getVsBuilder needs it.
		creator = getVsBundleCreator(bundleBasePath);
		builder = getVsBuilder(creator);
	}
	
	/**
	 * Shuts down only the concrete implementations, because only they expose shutdown. If the
	 * creator's shutdown throws, the builder's shutdown is not attempted.
	 */
	private void shutdown() throws LisaException {
		try {
			if (creator instanceof VSBundleCreatorImpl) {
				VSBundleCreatorImpl creatorImpl = (VSBundleCreatorImpl) creator;
				creatorImpl.shutdown();
			}
			if (builder instanceof VSBuilderImpl) {
				VSBuilderImpl builderImpl = (VSBuilderImpl) builder;
				builderImpl.shutdown();
			}
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	/**
	 * The anonymous subclass points the bundles directory at the given path. This is what gives
	 * each project directory its own store.
	 */
	private static VSBundleCreator getVsBundleCreator(Path bundleDirectory) {
		return new VSBundleCreatorImpl(getServiceName(), true) {
			@Override
			protected Path getVseBundlesDirectory() {
				return bundleDirectory;
			}
		};
	}
	
	/**
	 * Returns the service name "local" that the creator, the builder and cleanUpTempDirectory all
	 * use, so the session directory deleted at exit matches the one the builder works in.
	 */
	private static ServiceName getServiceName() {
		return new ServiceName("local");
	}
	
	/**
	 * The registration hooks are overridden with empty bodies, so this builder skips whatever
	 * registration the base class's hooks perform. A RemoteException from construction is rethrown
	 * unchecked and surfaces from the private constructor.
	 */
	private static VSBuilder getVsBuilder(VSBundleCreator creator) {
		ServiceName sn = getServiceName();
		try {
			return new VSBuilderImpl(sn, creator) {
				@Override
				protected void register() throws RemoteException {
				}
				
				@Override
				protected void deregister() throws RemoteException {
				}
				
				@Override
				protected void deregister(boolean doItNow) throws RemoteException {
				}
			};
		} catch (RemoteException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Built lazily and shared by all instances. volatile makes a fully built map visible to other
	 * threads. Racing first calls may each build a map, and either result works because neither is
	 * changed after it is stored.
	 */
	private static volatile Map<String, SimpleProtocolInfo> dataProtocolMap;
	private static volatile Map<String, SimpleProtocolInfo> transportProtocolMap;
	
	private static Map<String, SimpleProtocolInfo> getDataProtocolMapStatic(){
		// Reads the volatile field once into a local, so the null check and the return see the
		// same map.
		Map<String, SimpleProtocolInfo> protocolMap = dataProtocolMap;
		if(protocolMap == null){
			protocolMap = getProtocolMap(ProtocolInfo.Type.DATA);
			dataProtocolMap = protocolMap;
		}
		return protocolMap;
	}
	private static Map<String, SimpleProtocolInfo> getTransportProtocolMapStatic(){
		// Same single-read lazy pattern as the data protocol map.
		Map<String, SimpleProtocolInfo> protocolMap = transportProtocolMap;
		if(protocolMap == null){
			protocolMap = getProtocolMap(ProtocolInfo.Type.TRANSPORT);
			transportProtocolMap = protocolMap;
		}
		return protocolMap;
	}
	
	/**
	 * Keys the protocols of the requested type by id, in the order getProtocolInfos returns them.
	 * Protocols with an empty id are left out. If an id repeats, the later entry's info replaces
	 * the earlier one but keeps the earlier position. The REQ and RESP flags are copied into each
	 * entry. The result is read-only.
	 */
	private static Map<String, SimpleProtocolInfo> getProtocolMap(ProtocolInfo.Type transport) {
		ProtocolInfo[] protocolInfos = ProtocolInfo.getProtocolInfos(false, transport);
		Map<String, SimpleProtocolInfo> map = new LinkedHashMap<>();
		for (ProtocolInfo protocolInfo : protocolInfos) {
			String id = protocolInfo.getId();
			if(!StrUtil.isEmpty(id)) {
				map.put(id, new SimpleProtocolInfo(
						id,
						protocolInfo.getName(),
						protocolInfo.getDescription(),
						protocolInfo.isSet("REQ"),
						protocolInfo.isSet("RESP")
				));
			}
		}
		return Collections.unmodifiableMap(map);
	}
	
	@Override
	public LocalBundleWrapper createBundle() throws LisaException {
		try {
			Bundle bundle = creator.createBundle();
			return new LocalBundleWrapperImpl(bundle);
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public void deleteBundle(String bundleId) throws LisaException {
		try {
			creator.deleteBundle(bundleId);
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public LocalBundleWrapperImpl getBundle(String bundleId) throws LisaException {
		try {
			Bundle bundle = creator.getBundle(bundleId);
			return new LocalBundleWrapperImpl(bundle);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public List<LocalBundleWrapper> listBundles() throws LisaException {
		try {
			List<Bundle> bundles = creator.getBundles();
			List<LocalBundleWrapper> wrappers = new ArrayList<>(bundles.size());
			wrappers.addAll(bundles.stream().map(LocalBundleWrapperImpl::new).collect(Collectors.toList()));
			return wrappers;
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public List<LocalBundleWrapper> listBundles(String bundleId) throws LisaException {
		try {
			List<Bundle> bundles = creator.getBundles();
			List<LocalBundleWrapper> wrappers = new ArrayList<>(bundles.size());
			wrappers.addAll(bundles.stream()
					.filter(bundle -> Objects.equals(bundle.getLinkedBundle(), bundleId))
					.map(LocalBundleWrapperImpl::new)
					.collect(Collectors.toList()));
			return wrappers;
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public LocalBundleRecordingWrapper startRecording(String bundleId, LisaJSON tphJson) throws LisaException {
		try {
			BundleRecording recording = creator.startRecording(bundleId, tphJson);
			return new LocalBundleRecordingWrapperImpl(recording);
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public Set<LocalBundleRecordingWrapper> getRecordings(String bundleId) throws LisaException {
		try{
			return creator.getRecordings(bundleId)
					.stream()
					.map(LocalBundleRecordingWrapperImpl::new)
					.collect(Collectors.toSet());
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public LocalBundleRecordingWrapper getRecording(String bundleRecordingId) throws LisaException {
		try {
			BundleRecording recording = creator.getRecording(bundleRecordingId);
			return new LocalBundleRecordingWrapperImpl(recording);
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public void stopAndRemoveRecording(String bundleRecordingId) throws LisaException {
		try {
			creator.stopAndRemoveRecording(bundleRecordingId);
		} catch (RemoteException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@NonNls
	private LisaJSON getTphJson(String targetHost) {
		return LisaJSON.builder().fromJSON(
				"{\n" +
						"    \"useGateway\": true,\n" +
						"    \"hostHeaderPassThrough\": false,\n" +
						"    \"allAreStateless\": true,\n" +
						"    \"targetEndpoint\": {\n" +
						"        \"port\": \"80\",\n" +
						"        \"host\": " + JSONObject.quote(targetHost) + "\n" +
						"    },\n" +
						"    \"typeId\": \"HTTP\",\n" +
						"    \"desensitize\": false,\n" +
						"    \"duptxns\": true,\n" +
						"    \"recordingEndpoint\": {\n" +
						"        \"port\": \"8080\"\n" +
						"    }\n" +
						"}"
		).build();
	}

	@Override
	public LocalBuilderSessionWrapper createBuilder(String sessionName) throws LisaException {
		try {
			String sessionKey = GUID.newGUID();
			LisaJSON json = LisaJSON.builder().fromJSON("{\"name\":" + JSONObject.quote(sessionName) + "}").build();
			return new LocalBuilderSessionWrapperImpl(sessionKey, builder.addOrUpdateBuilderSession(sessionKey, json));
		} catch (IOException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	@Override
	public LocalBuilderSessionWrapper createBuilder(File marFile) throws LisaException {
		try {
			String sessionKey = GUID.newGUID();
			return new LocalBuilderSessionWrapperImpl(sessionKey, builder.addBuilderSession(sessionKey, readFile(marFile)));
		} catch (IOException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}
	
	/**
	 * The initial buffer is sized from file.length(); a file over Integer.MAX_VALUE bytes makes
	 * that int cast negative and the constructor throws. The stream is closed on every path.
	 */
	private static byte[] readFile(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				baos.write(buffer, 0, read);
			}
			return baos.toByteArray();
		}
	}
	
	@Override
	public Map<String, SimpleProtocolInfo> getDataProtocolMap() {
		return getDataProtocolMapStatic();
	}
	
	@Override
	public Map<String, SimpleProtocolInfo> getTransportProtocolMap() {
		return getTransportProtocolMapStatic();
	}
	
	/**
	 * Replaces all of the bundle's current transaction protocols with a single HTTP protocol aimed
	 * at targetHost, built by getTphJson.
	 */
	public void setCurrentTPHtoHttp(String bundleId, String targetHost) throws LisaException {
		LinkedList<BundleTransportProtocol> protocols = new LinkedList<>();
		protocols.add(new BundleTransportProtocolImpl(getTphJson(targetHost)));
		getBundle(bundleId).getBundle().setCurrentTransactionProtocols(protocols);
	}
	
	@Override
	public List<TransactionProtocolEditor> getCurrentTransactionProtocolEditors(String bundleId) throws LisaException {
		List<TransactionProtocolEditor> list = new LinkedList<>();
		
		List<BundleTransportProtocol> currentTransactionProtocols = getBundle(bundleId).getBundle().getCurrentTransactionProtocols();
		for (BundleTransportProtocol protocol : currentTransactionProtocols) {
			LisaJSON json = protocol.getConfigurationJson();
			try {
				String typeId = (String) json.get("typeId");
				TransactionProtocolEditor editor = getTransactionProtocolEditor(typeId, json, null);
				if (editor != null) {
					list.add(editor);
				}
			} catch (JSONException e) {
				throw new LisaException("Unable to to find type id field in json " + json, e);
			}
		}
		return list;
	}
	
	/**
	 * Matches typeId without regard to case, and only HTTP yields an editor. When a transport
	 * wrapper is given, the editor works through that wrapper; otherwise it is built from the raw
	 * JSON.
	 */
	private static TransactionProtocolEditor getTransactionProtocolEditor(String typeId, LisaJSON json, TphWrapper tph) {
		switch (typeId.toUpperCase()) {
			case "HTTP":
				if(tph != null){
					return new HTTPTransactionProtocolEditor(tph);
				} else {
					return new HTTPTransactionProtocolEditor(json, false);
				}
		}
		return null;
	}
	
	/**
	 * Wraps one bundle and tracks the input containers added through this object that have not yet
	 * been processed. The pending list belongs to the wrapper object, so a wrapper newly returned
	 * by getBundle starts with none pending. Equality uses the bundle id only.
	 */
	public class LocalBundleWrapperImpl implements LocalBundleWrapper {
		
		private final String bundleId;
		private final Bundle bundle;
		/**
		 * A synchronized list, because containers can be added, processed and deleted from
		 * different threads. Code that loops over it works on a copy.
		 */
		private final List<InputContainerWrapperImpl> pendingInputContainers = Collections.synchronizedList(new LinkedList<>());
		
		public LocalBundleWrapperImpl(Bundle bundle) {
			this.bundle = bundle;
			this.bundleId = bundle.getId();
		}
		
		public Bundle getBundle() {
			return bundle;
		}
		
		@Override
		public String getBundleId() {
			return bundleId;
		}
		
		@Override
		public InputContainerWrapper addFile(Path file) throws LisaException {
			try {
				InputContainerDTO container = creator.createInputContainer(bundleId);
				addFileToBundle(container, file);
				return addInputContainer(container);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		/**
		 * Wraps the container and marks it pending, so processPendingInputContainers will pick it
		 * up.
		 */
		private InputContainerWrapperImpl addInputContainer(InputContainerDTO container) {
			InputContainerWrapperImpl icw = new InputContainerWrapperImpl(this, container.getId());
			pendingInputContainers.add(icw);
			return icw;
		}
		
		@Override
		public InputContainerWrapper addFiles(List<Path> files) throws LisaException {
			try {
				InputContainerDTO container = creator.createInputContainer(bundleId);
				if (files != null) {
					for (Path file : files) {
						addFileToBundle(container, file);
					}
				}
				return addInputContainer(container);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public InputContainerWrapper addUrl(URL url) throws LisaException {
			try {
				InputContainerDTO container = creator.createInputContainer(bundleId);
				creator.addContent(bundleId, container.getId(), url);
				return addInputContainer(container);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public List<InputContainerWrapper> getAllInputContainers() throws LisaException {
			try {
				Set<? extends InputContainerDTO> dtos = creator.getInputContainers(bundle.getId());
				return dtos.stream()
						.map(dto -> new InputContainerWrapperImpl(this, dto.getId()))
						.collect(Collectors.toList());
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public List<InputContainerWrapper> getPendingInputContainers() throws LisaException {
			return new ArrayList<>(pendingInputContainers);
		}
		
		@Override
		public void processPendingInputContainers() throws LisaException, InterruptedException {
			ArrayList<InputContainerWrapperImpl> list = new ArrayList<>(pendingInputContainers);
			for (InputContainerWrapperImpl icw : list) {
				icw.process();
			}
		}
		
		/**
		 * Files ending in .wsdl, in any case, are packed into a zip bundle and uploaded as the
		 * file name plus ".zip"; for example, Svc.WSDL becomes Svc.WSDL.zip. If packing fails, the
		 * error is logged and the raw file is uploaded under its own name. Any other file is
		 * uploaded unchanged.
		 */
		private void addFileToBundle(InputContainerDTO container, Path path) throws IOException {
			byte[] bytes;
			String filename;
			if (path.toString().toLowerCase().endsWith(".wsdl")) {
				// 20 KB is only the starting capacity; the stream grows as needed.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(20 * 1024);
				String uid = new GUID().toString();
				try {
					WSDLBundleUtils.createWSDLBundle(new File(path.toString()).toURI().toURL().toString(), bos, uid, new ArrayList<>());
					bytes = bos.toByteArray();
					filename = path.getFileName().toString() + ".zip";
				} catch (TestRunException | SAXException | URISyntaxException | WSDLException e) {
					log.error("Unable to create WSDL Bundle for " + path, e);
					bytes = Files.readAllBytes(path);
					filename = path.getFileName().toString();
				}
			} else {
				bytes = Files.readAllBytes(path);
				filename = path.getFileName().toString();
			}
			creator.addContent(bundleId, container.getId(), bytes, filename);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			LocalBundleWrapperImpl that = (LocalBundleWrapperImpl) o;
			
			return bundleId.equals(that.bundleId);
		}
		
		@Override
		public int hashCode() {
			return bundleId.hashCode();
		}
	}
	
	/**
	 * Wraps a recording that may be null, which gives a null id. equals uses instanceof rather
	 * than an exact class check, so instances of subclasses can compare equal.
	 */
	public class LocalBundleRecordingWrapperImpl implements LocalBundleRecordingWrapper {
		
		private final String bundleRecordingId;
		private final BundleRecording bundleRecording;
		private final List<InputContainerWrapperImpl> pendingInputContainers = Collections.synchronizedList(new LinkedList<>());
		
		public LocalBundleRecordingWrapperImpl(BundleRecording bundleRecording) {
			this.bundleRecording = bundleRecording;
			if (bundleRecording != null) {
				this.bundleRecordingId = bundleRecording.getRecordingId();
			} else {
				this.bundleRecordingId = null;
			}
		}
		
		public BundleRecording getBundleRecording() {
			return bundleRecording;
		}
		
		public String getBundleRecordingId() {
			return bundleRecordingId;
		}
		
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LocalBundleRecordingWrapperImpl)) return false;
			
			LocalBundleRecordingWrapperImpl that = (LocalBundleRecordingWrapperImpl) o;
			
			// Two wrappers with null ids compare equal, and hashCode gives 0 for both, which keeps
			// the two consistent.
			return bundleRecordingId != null ? bundleRecordingId.equals(that.bundleRecordingId): that.bundleRecordingId == null;
		}
		
		@Override
		public int hashCode() {
			return bundleRecordingId != null ? bundleRecordingId.hashCode() : 0;
		}
	}
	
	/**
	 * Identifies a container by its owning bundle wrapper and its container id. Whether it is
	 * pending is stored in the bundle wrapper's list, so list lookups depend on equals.
	 */
	public class InputContainerWrapperImpl implements InputContainerWrapper {
		
		private final LocalBundleWrapperImpl bundle;
		private final String inputContainerId;
		
		public InputContainerWrapperImpl(LocalBundleWrapperImpl bundle, String inputContainerId) {
			this.bundle = bundle;
			this.inputContainerId = inputContainerId;
		}
		
		@Override
		public String getInputContainerId() {
			return inputContainerId;
		}
		
		@Override
		public List<ContentWrapper> getTransSources() throws LisaException {
			try {
				Collection<TransSourceInfoDTO> transSources = creator.getInputContainer(bundle.getBundleId(), inputContainerId).getTransSources();
				return transSources.stream()
						.map(dto -> new ContentWrapperImpl(this, dto.getId()))
						.collect(Collectors.toList());
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void delete() throws LisaException {
			try {
				creator.deleteInputContainers(bundle.getBundleId(), inputContainerId);
				bundle.pendingInputContainers.remove(this);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public boolean isPending() {
			return bundle.pendingInputContainers.contains(this);
		}
		
		@Override
		public void process() throws LisaException, InterruptedException {
			if (!isPending()) {
				return;
			}
			try {
				InputProcessorDTO processor = creator.createInputProcessor(bundle.getBundleId(), inputContainerId);
				while (true) {
					InputProcessorStatusDTO status = creator.getStatus(bundle.getBundleId(), processor.getId());
					if (status.getStatusEnum() == InputProcessorStatusEnumDTO.COMPLETED) {
						bundle.pendingInputContainers.remove(this);
						break;
					}
					Thread.sleep(100L);
				}
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			
			InputContainerWrapperImpl that = (InputContainerWrapperImpl) o;
			
			if (!bundle.equals(that.bundle)) return false;
			return inputContainerId.equals(that.inputContainerId);
		}
		
		@Override
		public int hashCode() {
			int result = bundle.hashCode();
			result = 31 * result + inputContainerId.hashCode();
			return result;
		}
	}
	
	/**
	 * Points to one content item by bundle id, container id and content id. Each read asks the
	 * creator again, so no state is cached here.
	 */
	public class ContentWrapperImpl implements ContentWrapper {
		
		private final InputContainerWrapperImpl inputContainer;
		private final String contentId;
		
		public ContentWrapperImpl(InputContainerWrapperImpl inputContainer, String contentId) {
			this.inputContainer = inputContainer;
			this.contentId = contentId;
		}
		
		@Override
		public TransSourceInfoDTO getSourceInfo() throws LisaException {
			try {
				return creator.getContentInfo(inputContainer.bundle.getBundleId(), inputContainer.getInputContainerId(), contentId);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public String getContentInfoJson() throws LisaException {
			TransSourceInfoDTO sourceInfo = getSourceInfo();
			switch (sourceInfo.getType()) {
				case "swagger":
				case "wsdl":
					return sourceInfo.getInfo();
			}
			return null;
		}
		
		@Override
		public void setContentInfoJson(String contentInfoJson) throws LisaException {
			try {
				creator.setContentInfo(inputContainer.bundle.getBundleId(), inputContainer.getInputContainerId(), contentId, contentInfoJson);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		/**
		 * Turns the info of swagger or wsdl content into a typed config object; for any other type
		 * it returns null.
		 */
		public Object getContentConfig() throws LisaException {
			TransSourceInfoDTO sourceInfo = getSourceInfo();
			switch (sourceInfo.getType()) {
				case "swagger":
					return new SwaggerConfig(sourceInfo.getInfo());
				case "wsdl":
					return new WsdlConfig(sourceInfo.getInfo());
			}
			return null;
		}
		
		/**
		 * configObject must match the content's current type: SwaggerConfig for swagger,
		 * WsdlConfig for wsdl. A mismatch throws ClassCastException. Any other content type is
		 * rejected with IllegalArgumentException before anything is written.
		 */
		public void setContentConfig(Object configObject) throws LisaException {
			TransSourceInfoDTO sourceInfo = getSourceInfo();
			String json;
			switch (sourceInfo.getType()) {
				case "swagger":
					json = ((SwaggerConfig) configObject).toJson();
					break;
				case "wsdl":
					json = ((WsdlConfig) configObject).toJson();
					break;
				default:
					throw new IllegalArgumentException(sourceInfo.getType());
			}
			try {
				creator.setContentInfo(inputContainer.bundle.getBundleId(), inputContainer.getInputContainerId(), contentId, json);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void delete() throws LisaException {
			try {
				creator.deleteContent(inputContainer.bundle.getBundleId(), inputContainer.getInputContainerId(), contentId);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Wraps one builder session by its key. The name, display name, description and bundle id are
	 * cached from the session JSON at construction. The setters write to the builder first and
	 * update the cache only after the write succeeds.
	 */
	public class LocalBuilderSessionWrapperImpl implements LocalBuilderSessionWrapper {
		
		private final String sessionId;
		
		private String bundleId;
		
		private String name;
		private String displayName;
		private String description;
		
		public LocalBuilderSessionWrapperImpl(String sessionId, LisaJSON lisaJSON) {
			this.sessionId = sessionId;
			try {
				// If the name is missing, the error is logged and name stays null; displayName
				// then falls back to that null.
				name = lisaJSON.getString("name");
			} catch (JSONException e){
				log.error("",e);
			}
			displayName = lisaJSON.optString("displayName", name);
			bundleId = lisaJSON.optString("bundleId");
			description = lisaJSON.optString("description");
		}
		
		@NonNls
		public void setHttpTph() throws LisaException {
			try {
				int size = builder.getTransportProtocols(sessionId, PagedJsonListSpec.builder().build()).size();
				if (size > 0) {
					for (int i = size - 1; i >= 0; i--) {
						builder.deleteTransportProtocol(sessionId, i);
					}
				}
				LisaJSON tphJson = LisaJSON.builder().build()
						.put("typeId", "HTTP")
						.put("allAreStateless", true)
						.put("duptxns", true);
				builder.addTransportProtocol(sessionId, new VSProtocolJSON("HTTP1", tphJson));
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void setTph(List<BundleTransportProtocol> currentTransactionProtocols) throws LisaException {
			try {
				int size = builder.getTransportProtocols(sessionId, PagedJsonListSpec.builder().build()).size();
				if (size > 0) {
					for (int i = size - 1; i >= 0; i--) {
						builder.deleteTransportProtocol(sessionId, i);
					}
				}
				for (BundleTransportProtocol t : currentTransactionProtocols) {
					builder.addTransportProtocol(sessionId, new VSProtocolJSON(GUID.newGUID(), t.getConfigurationJson()));
				}
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@NonNls
		public void setDph(String dphType) throws LisaException {
			try {
				int size = builder.getDataProtocolCount(sessionId, 0);
				if (size > 0) {
					for (int i = size - 1; i >= 0; i--) {
						builder.deleteDataProtocol(sessionId, 0, i);
					}
				}
				addDph(0, dphType);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public VSProtocolJSON addDph(int tphIndex, String dphType) throws LisaException {
			try {
				LisaJSON json = LisaJSON.builder().fromJSON("{\"typeId\": " + JSONObject.quote(dphType) + " }").build();
				VSProtocolJSON dataProtocolToAdd = new VSProtocolJSON(GUID.newGUID(), json);
				builder.addDataProtocol(sessionId, tphIndex, dataProtocolToAdd);
				return dataProtocolToAdd;
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public VSTransaction getTransactionFromDPH(int tphIndex, int dphIndex, int txIndex) throws LisaException {
			try {
				return builder.getTransactionFromDPH(sessionId, tphIndex, dphIndex, txIndex);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void deleteDph(int tphIndex, int dphIndex) throws LisaException {
			try {
				builder.deleteDataProtocol(sessionId, tphIndex, dphIndex);
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		/**
		 * Blocks, polling every 100 ms, until the processor reports FINISHED. An interrupt ends
		 * the wait, restores the interrupt flag and raises LisaException.
		 */
		@Override
		public void processBundle(LocalBundleWrapper bundle) throws LisaException {
			try {
				String processorKey = GUID.newGUID();
				// A new random processor key is used per call, and the polling loop below looks
				// the processor up by that key.
				builder.addBundleProcessor(processorKey, sessionId, bundle.getBundleId());
				while (true) {
					BundleProcessorInfo bundleProcessorInfo = builder.getBundleProcessor(processorKey);
					if(bundleProcessorInfo.getStatus() == BundleProcessorInfo.ProcessorStatus.FINISHED){
						break;
					}
					Thread.sleep(100L);
				}
			} catch (IOException e){
				throw new LisaException(e.getMessage(), e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		/**
		 * Returns snapshots: each wrapper keeps the index and JSON it had at call time. After
		 * transports are deleted or re-added, those indexes may point to other transports.
		 */
		public List<TphWrapper> geTphs() throws LisaException {
			List<TphWrapper> list = new LinkedList<>();
			try {
				int tphCount = builder.getTransportProtocolCount(sessionId);
				for (int tphIndex = 0; tphIndex < tphCount; tphIndex++) {
					VSProtocolJSON tph = builder.getTransportProtocol(sessionId, tphIndex);
					TphWrapperImpl tphWrapper = new TphWrapperImpl(this, tphIndex, tph);
					list.add(tphWrapper);
				}
				return list;
			} catch (RemoteException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		/**
		 * The parameter order is dphIndex first, then tphIndex. It replaces the data protocol at
		 * that position with the parsed JSON under the given protocolId.
		 */
		public void saveDph(int dphIndex, int tphIndex, String protocolId, String json) throws LisaException {
			try {
				LisaJSON lisaJson = LisaJSON.builder().fromJSON(json).build();
				builder.updateDataProtocol(sessionId, tphIndex, dphIndex, new VSProtocolJSON(protocolId, lisaJson));
			} catch (IOException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public List<TransactionProtocolEditor> getTransactionProtocolEditors() throws LisaException {
			List<TransactionProtocolEditor> list = new LinkedList<>();
			try {
				int tphCount = builder.getTransportProtocolCount(sessionId);
				for (int tphIndex = 0; tphIndex < tphCount; tphIndex++) {
					VSProtocolJSON tph = builder.getTransportProtocol(sessionId, tphIndex);
					TphWrapperImpl tphWrapper = new TphWrapperImpl(this, tphIndex, tph);
					TransactionProtocolEditor editor = tphWrapper.getEditor();
					if (editor != null) {
						list.add(editor);
					}
				}
			} catch (RemoteException e){
				throw new LisaException(e.getMessage(), e);
			}
			return list;
		}
		
		@Override
		public void updateServiceImage(String siXML) throws LisaException {
			try {
				builder.updateServiceImage(sessionId, siXML);
			} catch (RemoteException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void dispose() {
			log.debug("Clearing builder session " + sessionId, new Exception("Clearing builder session " + sessionId));
			try {
				builder.removeBuilderSession(sessionId);
			} catch (RemoteException e){
			}
		}
		
		//region getters
		@Override
		public String getName() {
			return name;
		}
		
		@Override
		public String getDisplayName() {
			return displayName != null ? displayName : name;
		}
		
		@Override
		public void setDisplayName(String displayName) throws LisaException {
			try {
				LisaJSON session = builder.getBuilderSession(sessionId);
				session.put("name", this.name);
				session.put("displayName", displayName);
				builder.addOrUpdateBuilderSession(sessionId, session);
				this.displayName = displayName;
			} catch (IOException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public String getDescription() {
			return description;
		}
		
		@Override
		public void setDescription(String description) throws LisaException {
			try {
				LisaJSON session = builder.getBuilderSession(sessionId);
				session.put("description", description);
				builder.addOrUpdateBuilderSession(sessionId, session);
				this.description = description;
			} catch (IOException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public String getBundleId() {
			return bundleId;
		}
		
		@Override
		public byte[] getMar(boolean suppressRegen) throws LisaException {
			try {
				return builder.getBuilderSessionMAR(sessionId, suppressRegen);
			} catch (RemoteException e){
				throw new LisaException(e.getMessage(), e);
			}
		}
		//endregion
	}
	
	/**
	 * Holds a transport's index in its session and a snapshot of its JSON. Writes go to the
	 * builder by index, and saveTph replaces the snapshot. Inside the constructor, the parameter
	 * named builder hides the outer builder field.
	 */
	public class TphWrapperImpl implements TphWrapper {
		private LocalBuilderSessionWrapperImpl localBuilderSessionWrapper;
		private int tphIndex;
		private VSProtocolJSON vsProtocolJSON;
		
		TphWrapperImpl(LocalBuilderSessionWrapperImpl builder, int tphIndex, VSProtocolJSON vsProtocolJSON) {
			this.localBuilderSessionWrapper = builder;
			this.tphIndex = tphIndex;
			this.vsProtocolJSON = vsProtocolJSON;
		}
		
		@Override
		public int getTphIndex() {
			return tphIndex;
		}
		
		@Override
		public VSProtocolJSON getVsProtocolJson() {
			return vsProtocolJSON;
		}
		
		@Override
		public String getTypeId() {
			LisaJSON json = getVsProtocolJson().getJSON();
			return (String) json.get("typeId");
		}
		
		@Override
		public String getTypeName() {
			String typeId = getTypeId();
			SimpleProtocolInfo info = getTransportProtocolMap().get(typeId);
			return info != null ? info.getName() : typeId;
		}
		
		@Override
		public void saveTph(String json) throws LisaException {
			try {
				String protocolId = getVsProtocolJson().getProtocolId();
				LisaJSON lisaJson = LisaJSON.builder().fromJSON(json).build();
				VSProtocolJSON tphJson = new VSProtocolJSON(protocolId, lisaJson);
				builder.updateTransportProtocol(localBuilderSessionWrapper.sessionId, tphIndex, tphJson);
				vsProtocolJSON = tphJson;
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public TransportProtocolConfiguration getConfigObject() throws LisaException {
			LisaJSON json = getVsProtocolJson().getJSON();
			try {
				JSONIdentifiableResource resource = JSONIdentifiableResourceBuilder.get(json).build();
				return ((TransportProtocol) resource).getConfig();
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void updateConfigObject(Object configObject) throws LisaException {
			String typeId = getTypeId();
			TransportProtocol p;
			switch (typeId.toUpperCase()){
				case "HTTP":
					p = new HttpProtocolHandler();
					break;
				case "CICS":
					p = new CICSProtocolHandler();
					break;
				case "ODP":
					p = new OpaqueTransportProtocol();
					break;
				case "TCP":
					p = new TCPProtocolHandler();
					break;
				default:
					return;
			}
			p.getConfig().copyUnparsedValuesFrom((TransportProtocolConfiguration) configObject, true);
			LisaJSON jsonConfig = ((VSBuilderTransport) p).getIdentifiableJSON();
			saveTph(jsonConfig.toString());
		}
		
		public TransactionProtocolEditor getEditor() throws LisaException {
			// Passes this wrapper along, so an HTTP editor works through the session rather than
			// on detached JSON.
			String typeId = getTypeId();
			return getTransactionProtocolEditor(typeId, getVsProtocolJson().getJSON(), this);
		}
		
		@Override
		public List<TxWrapper> getTransactions() throws LisaException {
			try {
				int txCount = builder.getRawTransactionCount(localBuilderSessionWrapper.sessionId, tphIndex);
				ArrayList<TxWrapper> list = new ArrayList<>(txCount);
				for (int txIndex = 0; txIndex < txCount; txIndex++) {
					VSTransaction tx = builder.getRawTransaction(localBuilderSessionWrapper.sessionId, this.tphIndex, txIndex);
					list.add(new TxWrapperImpl(this, txIndex, tx));
				}
				
				return list;
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public List<DphWrapper> getDphs() throws LisaException {
			try {
				int dphCount = builder.getDataProtocolCount(localBuilderSessionWrapper.sessionId, tphIndex);
				ArrayList<DphWrapper> list = new ArrayList<>(dphCount);
				for (int dphIndex = 0; dphIndex < dphCount; dphIndex++) {
					VSProtocolJSON dataProtocol = builder.getDataProtocol(localBuilderSessionWrapper.sessionId, getTphIndex(), dphIndex);
					list.add(new DphWrapperImpl(localBuilderSessionWrapper, this, dphIndex, dataProtocol));
				}
				
				return list;
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public int getDphCount() throws LisaException {
			try {
				int dphCount = builder.getDataProtocolCount(localBuilderSessionWrapper.sessionId, tphIndex);
				return dphCount;
			} catch (RemoteException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		
		@Override
		public VSTransaction getTransactionFromDPH(int dphIndex, int txIndex) throws LisaException {
			
			// Supplies this wrapper's transport index to the session-level lookup.
			return localBuilderSessionWrapper.getTransactionFromDPH(tphIndex, dphIndex, txIndex);
		}
		
		@Override
		public VSProtocolJSON addDph(String typeId) throws LisaException {
			// Adds the new data protocol under this wrapper's transport.
			return localBuilderSessionWrapper.addDph(tphIndex, typeId);
		}
		
		
		@Override
		public List<DphWrapper> updateDphs(List<VSProtocolJSON> dataProtocols) throws LisaException {
			try {
				builder.updateDataProtocols(localBuilderSessionWrapper.sessionId, tphIndex, dataProtocols);
				return getDphs();
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Holds a data protocol's position under its transport, plus a JSON snapshot. The index can
	 * change through setDphIndex, so callers can keep it in step after deletes or reordering.
	 */
	public class DphWrapperImpl implements DphWrapper {
		private LocalBuilderSessionWrapperImpl localBuilderSessionWrapper;
		private final TphWrapperImpl tphWrapper;
		private int dphIndex;
		private VSProtocolJSON vsProtocolJSON;
		
		public DphWrapperImpl(LocalBuilderSessionWrapperImpl localBuilderSessionWrapper, TphWrapperImpl tphWrapper, int dphIndex, VSProtocolJSON vsProtocolJSON) {
			this.localBuilderSessionWrapper = localBuilderSessionWrapper;
			this.tphWrapper = tphWrapper;
			this.dphIndex = dphIndex;
			this.vsProtocolJSON = vsProtocolJSON;
		}
		
		@Override
		public TphWrapperImpl getTphWrapper() {
			return tphWrapper;
		}
		
		@Override
		public int getDphIndex() {
			return dphIndex;
		}
		
		public void setDphIndex(int dphIndex) {
			this.dphIndex = dphIndex;
		}
		
		@Override
		public VSProtocolJSON getVsProtocolJSON() {
			return vsProtocolJSON;
		}
		
		@Override
		public String getTypeId() {
			LisaJSON json = getVsProtocolJSON().getJSON();
			return (String) json.get("typeId");
		}
		
		@Override
		public boolean isForRequest() {
			LisaJSON json = getVsProtocolJSON().getJSON();
			return json.getBoolean("forRequest");
		}
		
		@Override
		public String getTypeName() {
			String typeId = getTypeId();
			SimpleProtocolInfo info = getDataProtocolMap().get(typeId);
			return info != null ? info.getName() : typeId;
		}
		
		@Override
		public void saveDph(String json) throws LisaException {
			try {
				String protocolId = getVsProtocolJSON().getProtocolId();
				LisaJSON lisaJson = LisaJSON.builder().fromJSON(json).build();
				VSProtocolJSON dphJson = new VSProtocolJSON(protocolId, lisaJson);
				builder.updateDataProtocol(localBuilderSessionWrapper.sessionId, tphWrapper.getTphIndex(), dphIndex, dphJson);
				vsProtocolJSON = dphJson;
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public DataProtocolConfiguration getConfigObject() throws LisaException {
			LisaJSON json = getVsProtocolJSON().getJSON();
			try {
				JSONIdentifiableResource resource = JSONIdentifiableResourceBuilder.get(json).build();
				return ((DataProtocol) resource).getConfig();
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public void updateConfigObject(Object configObject) throws LisaException {
			String typeId = getTypeId();
			DataProtocol p;
			switch (typeId.toUpperCase()){
				case "CICSCOPYBOOKDPH":
					p = new CICSCopybookDataProtocol();
					break;
				case "COPYBOOKDPH":
					p = new CopybookDataProtocol();
					break;
				case "JSONDPH":
					p = new JSONDataProtocolHandler2();
					break;
				case "RESTDPH":
					p = new RestDataProtocol();
					break;
				case "SOAPDPH":
					p = new WSSOAPProtocolHandler();
					break;
				case "XMLDPH":
					p = new XMLDataProtocol();
					break;
				default:
					return;
			}
			p.getConfig().copyUnparsedValuesFrom((DataProtocolConfiguration) configObject, true);
			LisaJSON jsonConfig = ((VSBuilderDataProtocol) p).getIdentifiableJSON();
			saveDph(jsonConfig.toString());
		}
		
		@Override
		public void deleteDph() throws LisaException {
			try {
				builder.deleteDataProtocol(localBuilderSessionWrapper.sessionId, tphWrapper.getTphIndex(), dphIndex);
			} catch (IOException e) {
				throw new LisaException(e.getMessage(), e);
			}
		}
		
		@Override
		public String toString() {
			return getTypeName();
		}
	}
	
	/**
	 * A fixed snapshot of one raw transaction and its index under a transport.
	 */
	public class TxWrapperImpl implements TxWrapper {
		private final TphWrapperImpl tphWrapper;
		private final int txIndex;
		private final VSTransaction tx;
		
		TxWrapperImpl(TphWrapperImpl tphWrapper, int txIndex, VSTransaction tx) {
			this.tphWrapper = tphWrapper;
			this.txIndex = txIndex;
			this.tx = tx;
		}
		
		@Override
		public TphWrapperImpl getTphWrapper() {
			return tphWrapper;
		}
		
		@Override
		public int getTxIndex() {
			return txIndex;
		}
		
		@Override
		public VSTransaction getTx() {
			return tx;
		}
		
		@Override
		public String getName() {
			return getTx().getRequestOperation();
		}
		
		@Override
		public String toString() {
			return getName();
		}
	}
	
	
	//region utils
	private static void cleanUpTempDirectory() {
		// Deletes the builder session directory that belongs to service name "local" in this
		// process.
		deleteDirectory(Rules.getVseBuilderSessionDirectory(getServiceName()));
	}
	
	/**
	 * Does nothing if this process's pid is unknown. Otherwise it deletes each directory under the
	 * builder root named local_ followed by digits whose pid is neither its own nor among the
	 * running pids; if the running set is null, every foreign match is deleted. Example: own pid
	 * 400 and running {400, 512}: local_512 is kept, local_77 is deleted and local_abc is ignored.
	 */
	private static void cleanUpOtherTempDirectories() {
		String pid = ProcessUtils.getPid();
		Set<String> runningPids = ProcessUtils.getRunningPids();
		if(pid != null) {
			Path root = Rules.getVseBuilderRootDirectory();
			try (Stream<Path> entries = Files.list(root)) {
				entries
						.filter(Files::isDirectory)
						.forEach(path -> {
							// Uses only the last path element, so the regex is matched against the
							// bare directory name.
							String name = path.getName(path.getNameCount() - 1).toString();
							Matcher matcher = RegexUtil.getPattern("^local_(\\d+)$").matcher(name);
							if(matcher.matches()) {
								String filePid = matcher.group(1);
								if(!pid.equals(filePid) && (runningPids == null || !runningPids.contains(filePid))) {
									deleteDirectory(path);
								}
							}
						});
			} catch (IOException e) {
				// A failure to list the root is logged at debug level only, so the background
				// thread ends quietly.
				if(log.isDebugEnabled()) {
					log.debug("Unable to clean up " + root + ": " + e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Deletes depth-first: files as they are visited, and each directory after its contents. Each
	 * failed delete is logged and the walk goes on, so a directory that still holds an undeletable
	 * file stays. A missing start path ends in the outer catch.
	 */
	private static void deleteDirectory(Path path) {
		try {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					try {
						Files.delete(file);
					} catch (IOException e) {
						if(log.isDebugEnabled()) {
							log.debug("Unable to delete " + file + ": " + e.getMessage(), e);
						}
					}
					// The superclass returns CONTINUE, so one failed delete does not stop the
					// walk.
					return super.visitFile(file, attrs);
				}
				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					try {
						Files.delete(dir);
					} catch (IOException e) {
						if(log.isDebugEnabled()) {
							log.debug("Unable to delete " + dir + ": " + e.getMessage(), e);
						}
					}
					// The superclass rethrows exc if it is non-null, which ends the walk and lands
					// in the outer catch.
					return super.postVisitDirectory(dir, exc);
				}
			});
		} catch (IOException e) {
			if(log.isDebugEnabled()) {
				log.debug("Unable to clean up " + path + ": " + e.getMessage(), e);
			}
		}
	}
	//endregion
}
