/*
 * Wraps a DestroyableSession and mirrors its state into a .vr2 JSON file in the project's
 * scenarios directory. The constructor either loads the session from an existing file or takes a
 * given session and derives its file path, then writes the file once either way. Most mutators
 * delegate to the wrapped session and then call saveBuilderSessionToFile, which writes
 * getJSONConfig plus a transportProtocols array with nested dataProtocols; loading reads the same
 * shape back. Saving, loading, MAR updates and deletion run under the write lock, while getters
 * call the wrapped session directly. destroy tears down the wrapped session and then deletes the
 * directory tree on disk.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.remote.VSProtocolJSON;
import com.google.common.io.CharStreams;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Responsible for synchronizing reads and writes to the VSBuilderSession so they go to the VR2 file.
 * This is a wrapper around a full session representation; every update made through it is persisted
 * to the session file.
 */
final class VSBuilderSessionCatalogEntry implements FileBasedBuilderSession<VSBuilderSessionCatalogEntry> {
    /**
     * Keys of the saved layout: transportProtocols is an array of {id, transportProtocol,
     * dataProtocols}, and each dataProtocols element is {id, dataProtocol}.
     * getJsonConfigToSaveToFile writes these keys and initFromConfigSavedInFile reads them back.
     */
    private static final String TRANSPORT_PROTOCOLS = "transportProtocols";
    private static final String ID = "id";
    private static final String TRANSPORT_PROTOCOL = "transportProtocol";
    private static final String DATA_PROTOCOL = "dataProtocol";
    private static final String DATA_PROTOCOLS = "dataProtocols";

    // --- FIELDS --- 
    private Path builderSessionFile;
    /**
     * Every delegate method forwards to this session. It is set once in the constructor and never
     * replaced, even by destroy.
     */
    private DestroyableSession builderSession;

    /**
     * The lock is reentrant, so updateSessionFromMar can hold the write lock and still call
     * saveBuilderSessionToFile, which takes the write lock again on the same thread.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    // --- CONSTRUCTORS ---
    /**
     * Create a catalog entry that can contain a built session (generated or loaded)
     * @param session a created session. If null, one must be loaded from file.
     * @param sessionFile a path to generate or load the session from. If null, the provided session is used.
     * @param project the project used when loading the session from file
     * @throws IOException
     */
    VSBuilderSessionCatalogEntry(DestroyableSession session, Path sessionFile, Project project) throws IOException {
         // Exactly one of session and sessionFile must be given. With both or neither, the else
         // branch throws IllegalStateException. The file field is assigned first because
         // createBuilderSessionFromFile reads builderSessionFile rather than taking a parameter.
         if (session == null && sessionFile != null ) {
            builderSessionFile = sessionFile;

            // in this case we try to create the builderSession from the sessionFile
            builderSession = createBuilderSessionFromFile(project);
        } else if (session != null && sessionFile == null) {
            // For a supplied session the path comes from its project and name, for example name
            // "orders" gives <scenarios dir>/orders.vr2. Getting that path also creates the
            // scenarios directory.
            builderSession = session;
            builderSessionFile = getBuilderSessionFile(session.getProject(), session.getName());           
        } else {
            throw new IllegalStateException("Couldn't find an existing session OR a file to load one from.");
        }

        // The file path is registered as the "session" resource before the first save below.
        // addAssociatedResource does not save on its own.
        if (builderSession.isRegenCapable()) {
            builderSession.addAssociatedResource("session", builderSessionFile.toString());
        }

        // The file is written even when the session was just loaded from it, so it is rewritten in
        // the layout this class produces. A write failure surfaces as a RuntimeException from the
        // constructor.
        saveBuilderSessionToFile();
    }

    @Override
    public BuilderSessionInit<VSBuilderSessionCatalogEntry> getTypeInit() {
         // The constructor itself serves as the factory for this session type.
         return VSBuilderSessionCatalogEntry::new;
    }

    @Override
    public void updateSessionFromMar(byte[] marBytes) throws IOException {
        // The write lock spans both the inherited MAR update and the save, so no other locked
        // operation of this entry can run between the change and its persistence.
        rwLock.writeLock().lock();
        try {
            FileBasedBuilderSession.super.updateSessionFromMar(marBytes);
            saveBuilderSessionToFile();
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    private Path getBuilderSessionFile(Project builderSessionProj, String sessionName) throws IOException {
        // createDirectories does nothing if the directory already exists and creates any missing
        // parents.
        Path vrscenariosDir = Paths.get(ProjectManager.getVSScenariosPath(builderSessionProj));
        Files.createDirectories(vrscenariosDir);
        return vrscenariosDir.resolve(sessionName + ".vr2");
    }

    private void saveBuilderSessionToFile() {
        rwLock.writeLock().lock();
        // Files.newBufferedWriter creates or truncates the file, so each save replaces the whole
        // content. toString(4) pretty-prints the JSON with an indent of 4.
        try(Writer writer = Files.newBufferedWriter(builderSessionFile)){
            writer.write(getJsonConfigToSaveToFile().toString(4));
        } catch (IOException e) {
            // IOException is wrapped as unchecked so that setters whose signatures declare no
            // IOException can still save.
            throw new RuntimeException("Error while attempting to write VSBuilderSession to file " + builderSessionFile + "\n", e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private DestroyableSession createBuilderSessionFromFile(Project project) {
        rwLock.writeLock().lock();
        // The whole file is read into one string and parsed into a LisaJSON config. A read failure
        // becomes a RuntimeException naming the file.
        try(Reader fr = Files.newBufferedReader(builderSessionFile)) {
            LisaJSON config = LisaJSON.builder().fromJSON(CharStreams.toString(fr)).build();
            return initFromConfigSavedInFile(project, config);
        } catch (IOException e) {
            throw new RuntimeException("Error creating VSBuilderSession from file = " + builderSessionFile + "\n", e);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
    
    private LisaJSON getJsonConfigToSaveToFile() {
        // The output starts from the wrapped session's own config. transportProtocols is added
        // only when the session returns a non-null list; a null list leaves the key out entirely.
        LisaJSON config = getJSONConfig();
        List<VSProtocolJSON> protocols = builderSession.getTransportProtocols();
        if (protocols != null) {
            JSONArray transportProtocolsJsonArray = new JSONArray();
            // The index i is passed to getDataProtocols so each transport entry gets the data
            // protocols of that same transport. With two transports, entry 0 holds
            // getDataProtocols(0) and entry 1 holds getDataProtocols(1).
            for (int i=0;i<protocols.size();i++) {
                VSProtocolJSON protocol = protocols.get(i);
                LisaJSON tphJson = LisaJSON.builder().build().put(ID,protocol.getProtocolId())
                                                        .put(TRANSPORT_PROTOCOL, protocol.getJSON());

                JSONArray dataProtocolJsonArray = new JSONArray();
                List<VSProtocolJSON> dps = builderSession.getDataProtocols(i);
                // When a transport's data protocol list is null, its entry is written without a
                // dataProtocols key. initDataProtocols reads such an entry back as an empty list.
                if (dps != null) {
                    for (VSProtocolJSON builderDataProtocol:dps) {
                        LisaJSON dphJson = LisaJSON.builder().build().put(ID,builderDataProtocol.getProtocolId())
                                                                        .put(DATA_PROTOCOL, builderDataProtocol.getJSON());
                        dataProtocolJsonArray.put(dphJson.getJSONObject());
                    }
                    tphJson.put(DATA_PROTOCOLS,dataProtocolJsonArray);
                }                                                
                transportProtocolsJsonArray.put(tphJson.getJSONObject());
            }
            config.put(TRANSPORT_PROTOCOLS, transportProtocolsJsonArray);
        }
        
        return config;
    }     

    private DestroyableSession initFromConfigSavedInFile(Project project, LisaJSON config) throws IOException {
        // VSBuilderSessionImpl is built from the whole config, then migrationSource and both dates
        // are applied from their string values. migrationSource goes through Enum.valueOf, which
        // throws IllegalArgumentException for a name that is not a MigrationSource constant.
        DestroyableSession newBuilderSession = new VSBuilderSessionImpl(project, config);
        LisaJSON.consumeString(config, "migrationSource",
                        value -> newBuilderSession.setMigrationSource(VSBuilderSession.MigrationSource.valueOf(value)));
        LisaJSON.consumeString(config, "createDate", value -> newBuilderSession.setCreateDate(value));
        LisaJSON.consumeString(config, "modifyDate", value -> newBuilderSession.setModifyDate(value));

        // Transport entries are handled in array order. Each must carry a non-empty id and a
        // transportProtocol object, otherwise IOException stops the load. Transports already added
        // stay in the partly built session, but that session is never returned.
        LisaJSON.consumeJSONArray(config, TRANSPORT_PROTOCOLS,
                            value -> {
                                final JSONArray tphJsonArray = value;
                                if (tphJsonArray == null) {
                                    return;
                                }
                                for (int i = 0; i < tphJsonArray.length(); i++) {
                                    JSONObject tphJsonEntry = tphJsonArray.getJSONObject(i);

                                    final String id = tphJsonEntry.has(ID) ? tphJsonEntry.getString(ID) : null;
                                    if (StrUtil.isEmpty(id)) {
                                        throw new IOException("Couldn't find ID in provided protocol JSON, so cannot construct protocol");
                                    }
                            
                                    if (!tphJsonEntry.has(TRANSPORT_PROTOCOL)){
                                        throw new IOException("Couldn't find transport protocol config in provided protocol JSON, so cannot construct protocol");
                                    }
                                    final LisaJSON tphJson = LisaJSON.builder().fromJSON(tphJsonEntry.getJSONObject(TRANSPORT_PROTOCOL)).build();

                                    //Get the data protocols, if any
                                    final List<VSProtocolJSON> dphs = initDataProtocols(tphJson);

                                    // The converter chooses between two paths. If it will update
                                    // the transport from the model, the session is marked as
                                    // having artifacts, a transport is rebuilt with a fresh
                                    // TestExec, and the converter updates the session; the parsed
                                    // id and data protocols are not added directly on that path.
                                    // Otherwise the transport is added with its saved id, and its
                                    // data protocols go under the index that call returns.
                                    VSBuilderSessionConverter converter = VSBuilderSessionConverter.getInstance(newBuilderSession);
                                    if(converter.willUpdateTransportFromModel()) {
                                        newBuilderSession.setHasArtifacts(true);
                                        TestExec te = ProjectUtils.createTestExec(project);
                                        VSBuilderTransport bt = VSBuilderTransport.getFor(tphJson,te);
                                        converter.updateTransportFromModelThenUpdateSession(bt.toTransportProtocol(), te);
                                    } else {
                                        int tpIdx = newBuilderSession.addTransportProtocol(new VSProtocolJSON(id, tphJson));
                                        for(VSProtocolJSON dpJSON: dphs){
                                            newBuilderSession.addDataProtocol(tpIdx, dpJSON);
                                        }
                                    }
                                }
                            }
        );

        return newBuilderSession;
    }

    /**
     * Collects the data protocols nested in one transport entry, in array order. If there is no
     * dataProtocols array the result is empty.
     */
    private List<VSProtocolJSON> initDataProtocols(LisaJSON tphJson) throws IOException {
        final List<VSProtocolJSON> dphs = new ArrayList<>();
        LisaJSON.consumeJSONArray(tphJson, DATA_PROTOCOLS,
                            value -> {
                                final JSONArray dpJsonArray = value;
                                if (dpJsonArray == null) {
                                    return;
                                }
                                for (int j = 0; j < dpJsonArray.length(); j++) {
                                    final JSONObject dpJsonEntry = dpJsonArray.getJSONObject(j);
                                    // A data protocol entry needs a non-empty id and a
                                    // dataProtocol object. Missing either one throws IOException
                                    // and aborts the whole load.
                                    final String dp_id = dpJsonEntry.has(ID) ? dpJsonEntry.getString(ID) : null;
                                    if (StrUtil.isEmpty(dp_id)) {
                                        throw new IOException("Couldn't find ID in provided data protocol JSON, so cannot construct protocol");
                                    }
                            
                                    if (!dpJsonEntry.has(DATA_PROTOCOL)){
                                        throw new IOException("Couldn't find data protocol config in provided protocol JSON, so cannot construct protocol");
                                    }

                                    final JSONObject dpJson = dpJsonEntry.getJSONObject(DATA_PROTOCOL);
                                    final VSProtocolJSON dpJSON = new VSProtocolJSON(dp_id, LisaJSON.builder().fromJSON(dpJson).build());
                                    dphs.add(dpJSON);
                                }
                            }
        );
        return dphs;
    }

    // --- METHODS ---
    @Override
    public void destroy() throws IOException {
        // The wrapped session is destroyed before the lock is taken and before anything is deleted
        // on disk.
        builderSession.destroy();

        rwLock.writeLock().lock();
        try {
            // The tree removed is the parent of the project root resolved from the session file
            // path, not just the .vr2 file.
            final Path builderSessionDir = Paths.get(ProjectManager.getProjectRoot(builderSessionFile.toString())).getParent();
            // At most three attempts. A successful walk sets builderSessionFile to null, which
            // ends the loop. For an existing directory there is one walk and one 50 ms sleep, then
            // exit. For a missing directory there are three 50 ms sleeps, then the method returns
            // without deleting anything.
            for(int tries = 3; tries > 0 && builderSessionFile != null; tries--) {
                if (Files.isDirectory(builderSessionDir) && Files.exists(builderSessionDir)) {
                    try(Stream<Path> dir = Files.walk(builderSessionDir)) {
                        // Reverse path order visits children before their parents, so each
                        // directory is already empty when Files.delete reaches it.
                        dir.sorted(Comparator.reverseOrder())
                                .forEach(this::deleteUnchecked);
                        builderSessionFile = null;
                    } catch (RuntimeException re) {
                        // deleteUnchecked hides IOException inside a RuntimeException; this
                        // unwraps it so destroy throws the original IOException. The first failed
                        // delete ends destroy at once rather than starting another attempt.
                        if (re.getCause() != null && re.getCause() instanceof IOException) {
                            throw (IOException) re.getCause();
                        } else {
                            throw re;
                        }
                    }
                }
                try {
                    // An interrupt is swallowed here, so the remaining attempts still run.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Wraps Files.delete so it can be used as a Stream.forEach action, which cannot throw checked
     * exceptions.
     */
    private void deleteUnchecked(Path file) {
        try {
            Files.delete(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // --- DELEGATE METHODS --- 
    @Override
    public String getName() {
        // Getters read the wrapped session directly and take no lock.
        return builderSession.getName();
    }

    @Override
    public void setName(String name) {
        builderSession.setName(name);
        // Persist after the wrapped session has changed. If the setter throws, nothing is saved.
        saveBuilderSessionToFile();
    }

    @Override
    public String getDisplayName() {
        return builderSession.getDisplayName();
    }

    @Override
    public void setDisplayName(String displayName) {
        builderSession.setDisplayName(displayName);
        saveBuilderSessionToFile();
    }

    @Override
    public String getDescription() {
        return builderSession.getDescription();
    }

    @Override
    public void setDescription(String description) {
        builderSession.setDescription(description);
        saveBuilderSessionToFile();
    }

    @Override
    public String getCreateDate() {
        return builderSession.getCreateDate();
    }

    @Override
    public void setCreateDate(Date createDate) {
        // Both createDate overloads save afterward. The String form is also the one used when
        // loading from file.
        builderSession.setCreateDate(createDate);
        saveBuilderSessionToFile();
    }

    @Override
    public void setCreateDate(String createDate) {
        builderSession.setCreateDate(createDate);
        saveBuilderSessionToFile();
    }

    @Override
    public String getModifyDate() {
        return builderSession.getModifyDate();
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        builderSession.setModifyDate(modifyDate);
        saveBuilderSessionToFile();
    }

    @Override
    public void setModifyDate(String modifyDate) {
        builderSession.setModifyDate(modifyDate);
        saveBuilderSessionToFile();
    }

    @Override
    public Date parseCreateDate() throws ParseException {
        return builderSession.parseCreateDate();
    }

    @Override
    public Date parseModifyDate() throws ParseException {
        return builderSession.parseModifyDate();
    }

    @Override
    public String getDefaultLeafTolerance() {
        return builderSession.getDefaultLeafTolerance();
    }

    @Override
    public NavigationTolerance getDefaultLeafToleranceEnum() {
        return builderSession.getDefaultLeafToleranceEnum();
    }

    @Override
    public void setDefaultLeafTolerance(String defaultLeafTolerance) {
        builderSession.setDefaultLeafTolerance(defaultLeafTolerance);
        saveBuilderSessionToFile();
    }

    @Override
    public String getDefaultNonLeafTolerance() {
        return builderSession.getDefaultNonLeafTolerance();
    }

    @Override
    public NavigationTolerance getDefaultNonLeafToleranceEnum() {
        return builderSession.getDefaultNonLeafToleranceEnum();
    }

    @Override
    public void setDefaultNonLeafTolerance(String defaultNonLeafTolerance) {
        builderSession.setDefaultNonLeafTolerance(defaultNonLeafTolerance);
        saveBuilderSessionToFile();
    }

    @Override
    public VSBuilderSession.MigrationSource getMigrationSource() {
        return builderSession.getMigrationSource();
    }

    @Override
    public void setMigrationSource(VSBuilderSession.MigrationSource migrationSource) {
        builderSession.setMigrationSource(migrationSource);
        saveBuilderSessionToFile();
    }

    @Override
    public boolean isRegenCapable() {
        return builderSession.isRegenCapable();
    }

    @Override
    public void setRegenCapable(boolean regenCapable) {
        builderSession.setRegenCapable(regenCapable);
        saveBuilderSessionToFile();
    }

    @Override
    public int getTransportProtocolCount() {
        return builderSession.getTransportProtocolCount();
    }

    @Override
    public List<VSTransportRecorder> getTransportRecorders() {
        return builderSession.getTransportRecorders();
    }

    @Override
    public List<VSProtocolJSON> getTransportProtocols() {
        return builderSession.getTransportProtocols();
    }

    @Override
    public List<VSTrafficHandler> getTrafficHandlers() {
        return builderSession.getTrafficHandlers();
    }

    @Override
    public VSProtocolJSON getTransportProtocol(int index) {
        return builderSession.getTransportProtocol(index);
    }

    @Override
    public VSProtocolJSON updateTransportProtocol(int index, VSProtocolJSON updated) throws IOException {
        // The wrapped session's result is returned only after the save. If the update throws, the
        // file keeps its previous content.
        VSProtocolJSON builderProtocol = builderSession.updateTransportProtocol(index, updated);
        saveBuilderSessionToFile();
        return builderProtocol;
    }

    @Override
    public int addTransportProtocol(VSProtocolJSON protocol) throws IOException {
        // The returned index is the wrapped session's, and it is the position later passed as
        // tpIndex.
        int index = builderSession.addTransportProtocol(protocol);
        saveBuilderSessionToFile();
        return index;
    }

    @Override
    public void removeTransportProtocol(int index) {
        // Removing a transport drops its data protocols from the next save, because
        // getJsonConfigToSaveToFile walks only the transports that remain.
        builderSession.removeTransportProtocol(index);
        saveBuilderSessionToFile();
    }

    @Override
    public List<DetectingTransportRecorder> getDetectingTransportRecorders() {
        return builderSession.getDetectingTransportRecorders();
    }

    @Override
    public List<VSProtocolJSON> getDataProtocols(int tpIndex) {
        return builderSession.getDataProtocols(tpIndex);
    }

    @Override
    public int getDataProtocolCount(int tpIndex) {
        return builderSession.getDataProtocolCount(tpIndex);
    }

    @Override
    public int addDataProtocol(int tpIndex, VSProtocolJSON protocol) throws IOException {
        // The file is rewritten in full, so the new data protocol appears under its transport's
        // entry.
        int dpIndex = builderSession.addDataProtocol(tpIndex, protocol);
        saveBuilderSessionToFile();
        return dpIndex;
    }

    @Override
    public VSProtocolJSON updateDataProtocol(int tpIndex, int dpIndex, VSProtocolJSON updated) throws IOException {
        VSProtocolJSON dp = builderSession.updateDataProtocol(tpIndex, dpIndex, updated);
        saveBuilderSessionToFile();
        return dp;
    }

    @Override
    public void updateDataProtocols(int tpIndex, List<VSProtocolJSON> reorderedBuilderDPs) throws IOException {
        // The list order passed in becomes the dataProtocols array order in the saved file.
        builderSession.updateDataProtocols(tpIndex, reorderedBuilderDPs);
        saveBuilderSessionToFile();
    }

    @Override
    public VSProtocolJSON getDataProtocol(int tpIndex, int index) {
        return builderSession.getDataProtocol(tpIndex, index);
    }

    @Override
    public void removeDataProtocol(int tpIndex, int index) {
        builderSession.removeDataProtocol(tpIndex, index);
        saveBuilderSessionToFile();
    }

    @Override
    public Project getProject() {
        return builderSession.getProject();
    }

    @Override
    public String getBundleId() {
        return builderSession.getBundleId();
    }

    @Override
    public void setBundleId(String bundleId) {
        // The bundle id change is delegated without a save, so the file reflects it only after
        // some later save.
        builderSession.setBundleId(bundleId);
    }

    @Override
    public List<VSTransaction> getRawTransactions(int tpIndex) {
        return builderSession.getRawTransactions(tpIndex);
    }

    @Override
    public int getRawTransactionCount(int tpIndex) {
        return builderSession.getRawTransactionCount(tpIndex);
    }

    @Override
    public void clearTransactions(int tpIndex) {
        // Clearing transactions is delegated without a save.
        builderSession.clearTransactions(tpIndex);
    }

    @Override
    public VSTransaction getRawTransaction(int tpIndex, int transactionIndex) {
        return builderSession.getRawTransaction(tpIndex, transactionIndex);
    }

    @Override
    public void deleteTransaction(int tpIndex, int transactionIndex) {
        // Deleting a transaction is likewise delegated without a save.
        builderSession.deleteTransaction(tpIndex, transactionIndex);
    }

    @Override
    public List<VSTransaction> getTransactionsFromDPH(int tpIndex, int dpIndex) {
        return builderSession.getTransactionsFromDPH(tpIndex, dpIndex);
    }

    @Override
    public VSTransaction getTransactionFromDPH(int tpIndex, int dpIndex, int transactionIndex) {
        return builderSession.getTransactionFromDPH(tpIndex, dpIndex, transactionIndex);
    }

    @Override
    public void initFromJSON(LisaJSON config) throws IOException {
        builderSession.initFromJSON(config);
        // The wrapped session is reinitialized from the config and then the file is rewritten from
        // the result.
        saveBuilderSessionToFile();
    }

    @Override
    public LisaJSON getJSONConfig() {
        // This config is the base object that saveBuilderSessionToFile extends with the protocol
        // arrays.
        return builderSession.getJSONConfig();
    }

    @Override
    public LisaJSON getJSONSchema() throws IOException {
        return builderSession.getJSONSchema();
    }

    @Override
    public Map<String, String> getAssociatedResources() {
        return builderSession.getAssociatedResources();
    }

    @Override
    public void addAssociatedResource(String resourceType, String resourcePath) {
        // Delegated without a save. The constructor call that adds the "session" resource is
        // followed by its own save.
        builderSession.addAssociatedResource(resourceType, resourcePath);
    }

    @Override
    public void registerActiveProducer(VSBuilderSessionTxnProducer producer) {
        // Registering a producer does not save, but deregisterActiveProducer saves after it
        // delegates.
        builderSession.registerActiveProducer(producer);
    }

    @Override
    public void deregisterActiveProducer(VSBuilderSessionTxnProducer producer) {
        builderSession.deregisterActiveProducer(producer);
        saveBuilderSessionToFile();
    }

    @Override
    public boolean hasArtifacts() {
        return builderSession.hasArtifacts();
    }

    @Override
    public void setHasArtifacts(boolean hasArtifacts) {
        // Delegated without a save. The load path sets this flag on the new session before the
        // catalog entry wraps it.
        builderSession.setHasArtifacts(hasArtifacts);
    }

    @Override
    public boolean hasActiveProducer() {
        return builderSession.hasActiveProducer();
    }
}
