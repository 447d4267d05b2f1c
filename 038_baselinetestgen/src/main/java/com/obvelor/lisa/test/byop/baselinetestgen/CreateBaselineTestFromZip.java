/*
 * Turns a zip of request-response pairs into a baseline test model archive. create has the
 * inherited generateTransactionFrames fill the frame list for the given protocol, loads those
 * frames into a BaselineBuildSession, builds an expanded baseline pfi with PathfinderHelper, and
 * converts it with BaselineTestPfiToMar. The result is kept in mArchive for getmArchive, so create
 * must run first.
 */
package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.pathfinder.PathfinderHelper;
import com.obvelor.lisa.pathfinder.builders.BaselineBuildSession;
import com.obvelor.lisa.pathfinder.builders.BuilderType;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create baseline test based on a zip file with request-response pairs.
 * 
 */
public class CreateBaselineTestFromZip extends LoadRRPairsFromZip {
    private static final Logger log = LoggerFactory.getLogger(CreateBaselineTestFromZip.class);

    /**
     * Stays null until create converts a pfi; it is left unchanged when no frames are produced.
     */
    private ModelArchive mArchive = null;

    public ModelArchive getmArchive() {
        return mArchive;
    }

    public void setmArchive(ModelArchive mArchive) {
        this.mArchive = mArchive;
    }

    public CreateBaselineTestFromZip(Path zip, String baseURLString) {
        super(zip, baseURLString);
    }

    public CreateBaselineTestFromZip(String rrPairZipFile, String baseURLString) {
        super(rrPairZipFile, baseURLString);
    }

    public CreateBaselineTestFromZip(InputStream rrpairData, String baseURLString) throws IOException {
        super(rrpairData, baseURLString);
    }

    /**
     * An empty frame list is logged as an error, and the method returns without throwing and
     * without setting mArchive. Every other failure is logged and rethrown.
     */
    public void create(String testName, String protocolName) throws Exception {

        log.trace("Attempting to create baseline test from {}", getZip());
        try {
            generateTransactionFrames(protocolName);
        } catch (Throwable th) {
            log.error("Failed to geneate transaction frames from rr pair zip file: " + getZip().toString(), th);
            th.printStackTrace();
            throw th;
        }

        List<TransactionFrame> frames = getFrames();
        if (frames.size() == 0) {
            log.error("Failed to generate transaction frame from rr pair zip file: " + getZip().toString());
            return;
        }

        // config the BaselineBuildSession
        BaselineBuildSession session = new BaselineBuildSession(testName, frames.get(0), null, null, null, true, null, 0L);

        for (TransactionFrame frame : frames) {
            session.getFrames().add(frame);
        }

        try {
            // An empty list is passed for REST API catalog frames.
            List<TransactionFrame> restApiCatalogFrames = new ArrayList<TransactionFrame>();
            PfiFile pfiFile = PathfinderHelper.createPfiFile(session, frames.get(0), restApiCatalogFrames, BuilderType.EXPANDED_BASELINE, true);
            mArchive = BaselineTestPfiToMar.convertBaselinePfiToMar(pfiFile);
            log.info("Test suite has been created: " + pfiFile.getTestSuiteName());
            // Only at debug level is the archive also extracted to apiTestMar in the temp
            // directory. mkdir creates just one level, so the temp directory must already exist;
            // an existing folder is reused.
            if (log.isDebugEnabled()) {
                File marfolder = new File(Environment.getTempDir(), "apiTestMar");
                if (!marfolder.isDirectory()) {
                    if (!marfolder.mkdir()) {
                        throw new IOException("failed to create a folder to extract mar files " + marfolder.getAbsolutePath());
                    }
                }
                log.debug("The generated mar file is extracted to folder:  {}", marfolder.getAbsolutePath());
                mArchive.extractTo(marfolder);
            }
        } catch (Exception e) {
            // If extraction fails, mArchive has already been set by the conversion before the
            // exception is rethrown.
            log.error("Failed to create baseline tests from rr pair zip file: " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
    }

}
