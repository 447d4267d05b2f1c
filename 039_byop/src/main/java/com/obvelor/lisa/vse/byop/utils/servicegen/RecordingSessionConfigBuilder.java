/*
 * Collects the inputs for turning a directory of RR-pair files into a RecordingSessionConfig, then
 * resolves them in build(). A copy request short-circuits everything else: each unset value is
 * taken from the template. Otherwise the order is fixed. A session XML file may override the name,
 * group, binary flag and protocol. The protocol is then taken from a VRS file or the HTTP default
 * if still unset, and finally the resource URI is derived from that protocol and the VSE host.
 * Protocols are created through ProtocolBuilder with the builder's current VSE, so vse() should be
 * called before build().
 */
package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.vse.byop.ModuleVseByop;
import com.obvelor.lisa.vse.byop.utils.servicegen.config.VRSParser;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.GUID;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Builder for {@link RecordingSessionConfig} instances, following the
 * Builder pattern.
 *
 */

public class RecordingSessionConfigBuilder {

    private final static Logger log = LoggerFactory.getLogger(RecordingSessionConfigBuilder.class);

    private static final String AUTO_GEN_NAME_PREFIX = "AutoGenService-";

    /**
     * Used when neither a session file protocol nor a VRS file supplies a protocol, and as the
     * class when a session file's protocol element has no class child.
     */
    @NonNls static final String defaultTPH = "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler";

    @NonNls private static final String NAME = "name";
    @NonNls private static final String GROUP = "group";
    @NonNls private static final String BINARY = "binary";
    @NonNls private static final String PROTOCOL = "protocol";
    @NonNls private static final String CLASS = "class";
    @NonNls private static final String CONFIG = "config";

    private String name;
    private String group;
    private Path rrDir;
    /**
     * Set to false by the constructor and only ever assigned false, true or a parsed boolean
     * afterwards.
     */
    private Boolean binaryTxns;
    private TransportProtocol tph;
    private String resourceURI;
    private ModelArchive mar;
    private Path vrsFile;
    private Path sessionFile;
    private VirtualServiceEnvironment vse;
    /**
     * When set, build() ignores the session and VRS files and merges from this template instead.
     */
    private RecordingSessionConfig copyFrom;

    /**
     * Static factory method that will create a new builder that can be used to set
     * up a transition from recording session to running service. This does not
     * actually do the work of converting anything to a service.
     *
     * @param rrDir directory containing all the RR XML files to import
     * @return builder that can configure the steps and perform them
     */
    public synchronized static RecordingSessionConfigBuilder newBuilder(Path rrDir) {
        return new RecordingSessionConfigBuilder(rrDir);
    }

    @NonNls
    private RecordingSessionConfigBuilder(Path rrDir) {
        Preconditions.checkNotNull(rrDir,
                ModuleVseByop.resources.get("RecordingSessionConfigBuilder.NPE.RRDirRequired"));
        this.rrDir = rrDir;
        this.name = makeDynamicName();
        this.binaryTxns = false;
    }

    private String makeDynamicName() {
        return AUTO_GEN_NAME_PREFIX + GUID.newGUIDHex();
    }

    public RecordingSessionConfigBuilder vse(VirtualServiceEnvironment vse) {
        this.vse = vse;
        return this;
    }

    /**
     * Input with any non-whitespace character is trimmed, for example "  Orders " becomes
     * "Orders". Null, empty or all-blank input gets a fresh generated name, which in a copy means
     * the template's name is kept.
     */
    public RecordingSessionConfigBuilder serviceName(String name) {
        if (CharMatcher.WHITESPACE.negate().matchesAnyOf(Strings.nullToEmpty(name))) {
            this.name = CharMatcher.WHITESPACE.trimFrom(name);
        } else {
            this.name = makeDynamicName();
        }
        return this;
    }

    public RecordingSessionConfigBuilder serviceGroup(String group) {
        this.group = group;
        return this;
    }

    public RecordingSessionConfigBuilder binaryTransactions() {
        this.binaryTxns = true;
        return this;
    }

    public RecordingSessionConfigBuilder nonBinaryTransactions() {
        this.binaryTxns = false;
        return this;
    }

    public RecordingSessionConfigBuilder generatedMAR(ModelArchive mar) {
        this.mar = mar;
        return this;
    }

    public RecordingSessionConfigBuilder transportProtocol(TransportProtocol tph) {
        this.tph = tph;
        return this;
    }

    public RecordingSessionConfigBuilder vrs(Path vrsFile) {
        this.vrsFile = vrsFile;
        return this;
    }

    public RecordingSessionConfigBuilder sessionFile(Path sessionFile) {
        this.sessionFile = sessionFile;
        return this;
    }

    public RecordingSessionConfigBuilder copyFrom(RecordingSessionConfig template) {
        this.copyFrom = template;
        return this;
    }

    /**
     * The protocol step must come after the session file step, because the session file may
     * already set tph and so skip buildTPH. The resource URI step must come after both, because it
     * is derived from tph.
     */
    public RecordingSessionConfig build() throws IOException {
        // 1. check to see if this is a copy request (shortcut)
        if (copyFrom != null) return newCopy();
        // 2. check to see if there's a session file
        if (this.sessionFile != null) setupBuilderFromSessionFile();
        // 3. determine TPH
        if (tph == null) buildTPH();
        // 4. need to make sure the resource URI has a value
        getResourceURI();
        // 5. bake the config
        return new RecordingSessionConfigImpl(this.name, this.group, this.rrDir,
                this.binaryTxns == null ? false : this.binaryTxns,
                this.tph, this.vse, (this.resourceURI != null) ? URI.create(this.resourceURI) : null, null);
    }

    /**
     * Values set on this builder win, and unset ones come from the template. A name still carrying
     * the generated prefix counts as unset, so the template's name is used. The resource URI is
     * recomputed from the merged protocol and VSE before falling back to the template's URI.
     */
    private RecordingSessionConfig newCopy() {
        this.tph = (this.tph != null) ? this.tph : this.copyFrom.getProtocol();
        this.vse = (this.vse != null) ? this.vse : this.copyFrom.getVse();
        getResourceURI();
        return new RecordingSessionConfigImpl(this.name.startsWith(AUTO_GEN_NAME_PREFIX) ? this.copyFrom.getName() : this.name,
                this.group,
                (this.rrDir != null) ? this.rrDir : this.copyFrom.getRRDir(),
                        (this.binaryTxns != null) ? this.binaryTxns : this.copyFrom.binaryTransactions(),
                                this.tph, this.vse,
                                (this.resourceURI != null) ? URI.create(this.resourceURI) : this.copyFrom.getResourceURI(),
                                        (this.mar != null) ? this.mar : this.copyFrom.getGeneratedMAR());
    }

    private void setupBuilderFromSessionFile() throws IOException {
        try {
            log.debug("Configuring recording session from file: {}", this.sessionFile);
            Document doc = XMLUtils.openXMLDoc(Files.newInputStream(this.sessionFile), false);
            Element element = doc.getDocumentElement();
            configFrom(element);
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Each lookup is handed the builder's current value as its third argument.
     * Boolean.parseBoolean yields true only for "true" ignoring case, so any other text in the
     * binary child sets the flag to false.
     */
    private void configFrom(Element element) {
        log.debug("Inspecting <{}> node to find configuration.", element.getNodeName());
        this.name = XMLUtils.findChildGetItsText(element, NAME, this.name);
        this.group = XMLUtils.findChildGetItsText(element, GROUP, this.group);
        this.binaryTxns = Boolean.parseBoolean(XMLUtils.findChildGetItsText(element, BINARY, String.valueOf(this.binaryTxns)));
        configureProtocol(element);
    }

    /**
     * Without a protocol child, tph stays unset and build() falls back to the VRS file or the
     * default class.
     */
    private void configureProtocol(Element element) {
        Element protocol = XMLUtils.findChildElement(element, PROTOCOL);
        if (protocol != null) {
            String protocolClass = XMLUtils.findChildGetItsText(protocol, CLASS, defaultTPH);
            Element config = XMLUtils.findChildElement(protocol, CONFIG);
            this.tph = getProtocolFromElement(protocolClass, config);
        }
    }

    /**
     * A config child is passed on only when present; otherwise ProtocolBuilder builds its default
     * configuration for the class.
     */
    private TransportProtocol getProtocolFromElement(String protoClass, Element config) {
        ProtocolBuilder protocolBuilder = ProtocolBuilder.newBuilder(protoClass).vse(vse);
        if (config != null) {
            protocolBuilder.config(config);
        }
        return protocolBuilder.build();
    }

    /**
     * A VRS file, when found, takes precedence over the HTTP default.
     */
    private void buildTPH() throws IOException {
        if (this.vrsFile != null) {
            buildTPHFromVRS();
        } else {
            buildDefaultTPH();
        }
    }

    private void buildTPHFromVRS() throws IOException {
        VRSParser vrsParser = new VRSParser(this.vrsFile);
        String protocolClass = vrsParser.getProtocolClass();
        Element protocolConfig = vrsParser.getProtocolConfig();

        this.tph = ProtocolBuilder.newBuilder(protocolClass).vse(vse).config(protocolConfig).build();
    }

    private void buildDefaultTPH() {
        this.tph = ProtocolBuilder.newBuilder(defaultTPH).vse(vse).build();
    }

    @NonNls
    private void getResourceURI() {
        if (vse == null) {
            resourceURI = ProtocolBuilder.getResourceURI(tph, "localhost");
        } else {
            resourceURI = ProtocolBuilder.getResourceURI(tph, getResourceHostFromVSE());
        }
    }

    @NonNls
    private String getResourceHostFromVSE() {
        // A RemoteException from the VSE is logged and also falls back to "localhost", so
        // computing the resource URI does not fail on it.
        try {
            return vse.getServiceName().getHost();
        } catch (RemoteException e) {
            log.error("Failed to get the hostname from VSE, falling back on 'localhost': " + e.getMessage(), e);
            return "localhost";
        }
    }
}
