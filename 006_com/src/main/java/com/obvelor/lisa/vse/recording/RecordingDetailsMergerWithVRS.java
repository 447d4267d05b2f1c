/*
 * Turns a recorded session description into VSRecordingDetails. doMerge accepts either VRS XML
 * text, which is loaded into a new DefaultRecordingSession, or an already loaded
 * DefaultRecordingSession, and both paths end in mergeFromRecordingSession. That method maps the
 * session's transport protocol to a config through TransportProtocolRegistry and builds fresh
 * ArtifactGeneration and SaveVsConfig objects. It adds one data protocol config for each
 * request-side and response-side data protocol and appends an INFO message naming settings it does
 * not set. The details object passed in is filled in place and returned.
 */
package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfigFactory;
import com.obvelor.lisa.vse.GenericProtocolConfig;
import com.obvelor.lisa.vse.RestDataProtocolConfig;
import com.obvelor.lisa.vse.SaveVsConfig;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.dph.rest.UriRule;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.rest.RestDataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.rest.urianalyser.RestUrl;
import com.obvelor.lisa.vse.stateful.recorder.DefaultRecordingSession;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the default setting of VSRecordingDetails and merges with the MOCK version VRS into the VSRecordingDetails
 * getting all the applicable values from the VRS file. <br>
 * It can be merged to VRS object as string or with DefaultRecordingSession object (valid VRS deserialised)
 */
public class RecordingDetailsMergerWithVRS implements RecordingDetailsMerger {

    private static final Logger log = LoggerFactory.getLogger(RecordingDetailsMergerWithVRS.class.getName());

    @Override
    public VSRecordingDetails doMerge(VSRecordingDetails anVSRecordingDetails, Object mergeWith) {
        VSRecordingDetails retVSRecordingDetails = anVSRecordingDetails;
        if (anVSRecordingDetails == null) {
            retVSRecordingDetails = new VSRecordingDetails();
        }
        if (mergeWith != null) {
            if (mergeWith instanceof String) {
                retVSRecordingDetails = this.merge(retVSRecordingDetails, (String) mergeWith);
            } else if (mergeWith instanceof DefaultRecordingSession) {
                retVSRecordingDetails = this.merge(retVSRecordingDetails, (DefaultRecordingSession) mergeWith);
            }
        }
        return retVSRecordingDetails;
    }

    private VSRecordingDetails merge(VSRecordingDetails anVSRecordingDetails, String vrsContent) {
        return mergeWithVRSContent(anVSRecordingDetails, vrsContent);
    }

    private VSRecordingDetails merge(VSRecordingDetails anVSRecordingDetails, DefaultRecordingSession anDefaultRecordingSession) {
        return mergeFromRecordingSession(anVSRecordingDetails, anDefaultRecordingSession);
    }

    /**
     * Only RuntimeException is caught. It is rethrown wrapped, with the full VRS text in the
     * message, so failures while loading and failures while merging both surface this way.
     */
    private VSRecordingDetails mergeWithVRSContent(VSRecordingDetails anVSRecordingDetails, String vrsContent) {
        try {
            log.info("mergeWithVRSContent- vrsContent:[" + vrsContent + "]");
            DefaultRecordingSession recordingSession = new DefaultRecordingSession();
            recordingSession.load(vrsContent);
            return mergeFromRecordingSession(anVSRecordingDetails, recordingSession);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error creating VSRecordingDetails from VRS file=" + vrsContent, e);
        }
    }

    /**
     * Every section writes straight into anVSRecordingDetails. A session without a transport
     * protocol still gets artifact generation, save settings and the INFO message, but no
     * transport config and no data protocol configs.
     */
    private VSRecordingDetails mergeFromRecordingSession(VSRecordingDetails anVSRecordingDetails, DefaultRecordingSession anRecordingSession) {
        log.info("mergeFromRecordingSession- begin - details:[" + anVSRecordingDetails + "] anRecordingSession:[" + anRecordingSession + "]");
        if (anRecordingSession.getTransportProtocol() != null) {
            TransportProtocol protocolHandler = anRecordingSession.getTransportProtocol();

            // The handler class name is turned back into a registry name: HttpProtocolHandler
            // gives HTTP_GATEWAY, and createProtocol then instantiates HttpGatewayProtocolConfig.
            // createProtocol does not consult the empty version string.
            String tpName = TransportProtocolRegistry.getTPNameFromTPT(protocolHandler.getClass().getName());
            TransportProtocolConfig transportProtocolConfig = TransportProtocolRegistry.createProtocol(tpName, "");
            // Every class registered in TransportProtocolRegistry must implement
            // TransportProtocolConfigMerger, because the cast below is unchecked; the merger
            // copies handler settings into the new config and the details.
            if (transportProtocolConfig != null) {
                ((TransportProtocolConfigMerger) transportProtocolConfig).doMerger(protocolHandler, anVSRecordingDetails);
            }
            else {
                // An unregistered handler class gives a null name, protoRegistry.get(null) yields
                // null, and GenericProtocolConfig is stored without any merging.
                transportProtocolConfig = new GenericProtocolConfig();
            }
            anVSRecordingDetails.setTransportProtocol(transportProtocolConfig);
        }
        // A new object is built each time, so any artifact generation parameters already on the
        // details are replaced.
        ArtifactGeneration artifactGenerationParams = new ArtifactGeneration();
        this.mergeToArtifactGeneration(artifactGenerationParams, anRecordingSession);
        anVSRecordingDetails.setArtifactGenerationParams(artifactGenerationParams);

        // get the DPs for request and response sides
        TransportProtocol recordedTransport = anRecordingSession.getTransportProtocol();
        // The boolean selects the side, true for request and false for response, as the flags set
        // in the two loops below show.
        List<DataProtocol> dpsRequestSide = recordedTransport != null ? recordedTransport.getDataProtocols(true) : null;
        List<DataProtocol> dpsResponseSide = recordedTransport != null ? recordedTransport.getDataProtocols(false) : null;
        if (dpsRequestSide != null) {
            Iterator<DataProtocol> it = dpsRequestSide.iterator();
            while (it.hasNext()) {
                DataProtocol anDataProtocol = it.next();

                // The factory is keyed by the data protocol's class name, and its result is used
                // without a null check, so it must supply a config for every class reached here.
                // For a RestDataProtocol that config must be a RestDataProtocolConfig, or the cast
                // in the REST merge fails.
                DataProtocolConfig aDataProtocolConfig = DataProtocolConfigFactory.getConfig(anDataProtocol.getClass().getName());
                // This flag is provisional. mergeToDataProtocolConfig overwrites both the request
                // and response flags from the protocol's own configuration whenever that
                // configuration is non-null, so the list side only decides when getConfig()
                // returns null.
                aDataProtocolConfig.setIsRequest(true);
                this.mergeToDataProtocolConfig(aDataProtocolConfig, anDataProtocol.getConfig());
                if (anDataProtocol instanceof RestDataProtocol) {
                    this.mergeToRestDataProtocolConfig((RestDataProtocolConfig) aDataProtocolConfig, (RestDataProtocol) anDataProtocol);

                }
                // Configs are added in list order, with all request-side ones before any
                // response-side ones.
                anVSRecordingDetails.addAppliedDPH(aDataProtocolConfig);
            }
        }
        if (dpsResponseSide != null) {
            Iterator<DataProtocol> it = dpsResponseSide.iterator();
            while (it.hasNext()) {
                DataProtocol anDataProtocol = it.next();
                DataProtocolConfig aDataProtocolConfig = DataProtocolConfigFactory.getConfig(anDataProtocol.getClass().getName());
                // As on the request side, this flag is overridden when the protocol has its own
                // configuration.
                aDataProtocolConfig.setIsResponse(true);

                this.mergeToDataProtocolConfig(aDataProtocolConfig, anDataProtocol.getConfig());
                if (anDataProtocol instanceof RestDataProtocol) {
                    this.mergeToRestDataProtocolConfig((RestDataProtocolConfig) aDataProtocolConfig, (RestDataProtocol) anDataProtocol);

                }
                anVSRecordingDetails.addAppliedDPH(aDataProtocolConfig);
            }
        }

        SaveVsConfig saveVsConfig = new SaveVsConfig();
        if (recordedTransport != null) {
            // new Boolean(String) is true only for "true" in any letter case; "yes", an empty
            // string or null all give false.
            saveVsConfig.setAllowDupSpecific(new Boolean(recordedTransport.getConfig().getAllowingDupTxnsUnparsed()));
        }
        if (anRecordingSession.getConfig() != null) {
            String dnt = anRecordingSession.getConfig().getDefaultNonLeafToleranceUnparsed();
            // Tolerances are lower-cased, then passed through StrUtil.capFirstLetter, and a null
            // value is stored as null. mergeToArtifactGeneration copies the same values without
            // this case change.
            saveVsConfig.setDefaultNavigation(dnt != null ? StrUtil.capFirstLetter(dnt.toLowerCase()) : dnt);

            String dlt = anRecordingSession.getConfig().getDefaultLeafToleranceUnparsed();
            saveVsConfig.setLeafNavigation(dlt != null ? StrUtil.capFirstLetter(dlt.toLowerCase()) : dlt);

            // A value of "true" in any case selects "efficient"; anything else, null included,
            // selects "flexible". The same rule fills ArtifactGeneration.
            saveVsConfig.setVsmStyle(new Boolean(anRecordingSession.getConfig().getAsObjectUnparsed())	? "efficient" : "flexible");
        }
        anVSRecordingDetails.setSaveVsConfig(saveVsConfig);
		//Following are the not applicable seters
        VSRecordingValidationMessage msg = new VSRecordingValidationMessage("INFO", "defaultVSRecordingDetails",
                "protocolID, protocolVersion, concurrentCapacity, thinkTime, groupTag, saveOption, createBaseline, listenHost, sslClientAuthType");
        anVSRecordingDetails.addMessage(msg);
        log.info("mergeFromRecordingSession- end - details:[" + anVSRecordingDetails + "] anRecordingSession:[" + anRecordingSession + "]");
        return anVSRecordingDetails;
    }

    /**
     * Fills the given object in place, and the caller ignores the returned reference. The base
     * path is read only when the transport is an HttpProtocolHandler, and instanceof is false for
     * a null transport.
     */
    private ArtifactGeneration mergeToArtifactGeneration(ArtifactGeneration anArtifactGeneration, DefaultRecordingSession anRecordingSession) {
        ArtifactGeneration params = anArtifactGeneration;
        if (anRecordingSession.getTransportProtocol() instanceof HttpProtocolHandler) {
            params.setBasePath(((HttpProtocolHandler) anRecordingSession.getTransportProtocol()).getConfig().getBasePathUnparsed());
        }
        TransportProtocol recordedTransport = anRecordingSession.getTransportProtocol();
        if (recordedTransport != null) {
            // Duplicate handling uses the same "true"-only parse as SaveVsConfig; the export file
            // is copied as the raw string.
            params.setAllowDuplicateSpecificTransactions(new Boolean(recordedTransport.getConfig().getAllowingDupTxnsUnparsed()));
            params.setExportFile(recordedTransport.getConfig().getExportFileUnparsed());
        }
        if (anRecordingSession.getConfig() != null) {
            params.setDefaultLeafNavigation(anRecordingSession.getConfig().getDefaultLeafToleranceUnparsed());
            params.setDefaultNonLeafNavigation(anRecordingSession.getConfig().getDefaultNonLeafToleranceUnparsed());
            params.setVsmStyle(new Boolean(anRecordingSession.getConfig().getAsObjectUnparsed()) ? "efficient" : "flexible");
        }

        return params;
    }

    /**
     * When a configuration is present, the two flags are set as complements from isRequestSide,
     * replacing what the caller set. A null configuration leaves the caller's flag untouched. The
     * returned reference is the same object.
     */
    private DataProtocolConfig mergeToDataProtocolConfig(DataProtocolConfig anDataProtocolConfig, DataProtocolConfiguration dataProtocolConfig) {
        DataProtocolConfig retDataProtocolConfig = anDataProtocolConfig;
        if (dataProtocolConfig != null) {
            retDataProtocolConfig.setIsResponse(!dataProtocolConfig.isRequestSide()); // usease is if isRequestSide is true then response is false and vice a versa.
            retDataProtocolConfig.setIsRequest(dataProtocolConfig.isRequestSide());
        }

        return retDataProtocolConfig;
    }

    /**
     * Each URL in the REST analyser's rules becomes a UriRule holding that URL and the result of
     * RestUrl.basicValidation(true, url). The new rules are appended to whatever rules the config
     * already holds.
     */
    private DataProtocolConfig mergeToRestDataProtocolConfig(RestDataProtocolConfig anRPh, RestDataProtocol dataProtocol) {
        ArrayList<RestUrl> uRules = dataProtocol.getConfig().getRestAnalyser().getRules().getUrls();
        Iterator<RestUrl> it = uRules.iterator();
        while (it.hasNext()) {
            RestUrl anRestUrl = it.next();
            UriRule anUriRule = new UriRule();
            anUriRule.setUri(anRestUrl.getUrl());
            anUriRule.setValid(RestUrl.basicValidation(true, anRestUrl.getUrl()));
            anRPh.getRules().add(anUriRule);
        }
        return anRPh;
    }
}
