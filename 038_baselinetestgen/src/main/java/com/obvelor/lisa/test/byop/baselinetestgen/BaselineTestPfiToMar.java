/*
 * Turns a pfi archive into a model archive zip held in memory. Each pfi entry is copied under a
 * folder named after the pfi, and then metadata and default documents are added. The PfiFile
 * overload works out the folder name, suite name and config name, calls the byte overload to build
 * the zip, and wraps the result in a ModelArchive. Each template is loaded as a class resource or
 * through StreamHelp.fileOpener and its placeholders are filled in. A project.config template is
 * written only when the pfi did not already hold one.
 */
package com.obvelor.lisa.test.byop.baselinetestgen;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.pathfinder.deployers.PfiToMar;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.network.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pfi converter for baseline tests. The difference is about the passage of
 * parameters and creation of some metadata files.
 * 
 */
public class BaselineTestPfiToMar extends PfiToMar {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(BaselineTestPfiToMar.class);

    /**
     * Example: a pfi named "orders.pfi" produces entries under "orders/", and a name without the
     * extension is used unchanged.
     */
    public static ModelArchive convertBaselinePfiToMar(PfiFile pfi) throws IOException {
        byte[] pfiBytes = pfi.toByteArray();
        // String concatenation turns a null name or suite name into the text "null" instead of
        // failing later in replace.
        String marFileName = "" + pfi.getName();
        String suiteName = "" + pfi.getTestSuiteName();
        // strip off the pfi extension if so
        if (marFileName.endsWith(".pfi")) {
            // Drops the four characters of ".pfi": "orders.pfi" has length 10, so substring(0, 6)
            // gives "orders".
            marFileName = marFileName.substring(0, marFileName.length() - 4);
        }
        // Get the config name here..
        String configName = pfi.getConfigName();
        final ModelArchive mar = new ModelArchive(convertBaselinePfiToMar(pfiBytes, marFileName, suiteName, configName));
        return mar;
    }

    /**
     * Output layout: every pfi entry goes under name/, .marinfo and .maraudit go at the root, and
     * Configs/project.config (only when absent), Tests/StagingDocs/Run1User1Cycle.stg,
     * Tests/AuditDocs/DefaultAudit.aud and lisa.project go under name/.
     */
    public static byte[] convertBaselinePfiToMar(byte[] pfiBytes, String name, String suiteName, String configName) throws IOException {
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(pfiBytes));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zo = new ZipOutputStream(baos);
        boolean projectConfigPresent = false;
        // add each of these to the new one
        for (ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry()) {
            // Example: "Tests/a.tst" becomes "orders/Tests/a.tst". A directory entry keeps its
            // trailing slash, so it stays a directory.
            ZipEntry ze2 = new ZipEntry(name + "/" + ze.getName());
            zo.putNextEntry(ze2);
            // The check uses the original, unprefixed entry name, so only a config at exactly this
            // path in the pfi stops the default one from being added.
            if ("Configs/project.config".equals(ze.getName())) projectConfigPresent = true;
            if (!ze.isDirectory()) {
                // The ZipInputStream signals end of stream at the end of the current entry, so
                // this copy reads only this entry's data before it is written to the new entry.
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                IOUtils.copy(zin, baos2);
                IOUtils.copy(new ByteArrayInputStream(baos2.toByteArray()), zo);
            }
            zo.closeEntry();
        }

        // .marinfo
        String marinfoTemplate = convertStreamToString(BaselineTestPfiToMar.class.getResourceAsStream("marinfoBaselineTemplate.xml"));
        // replace inserts the values literally, so a "$" or "\" in the name is kept as is; a null
        // value throws.
        marinfoTemplate = marinfoTemplate.replace("@NAME@", name);
        marinfoTemplate = marinfoTemplate.replace("@SUITENAME@", suiteName);
        marinfoTemplate = marinfoTemplate.replace("@CONFIGNAME@", configName);
        ZipEntry marinfoEntry = new ZipEntry(".marinfo");
        zo.putNextEntry(marinfoEntry);
        // getBytes uses the platform default charset, so the written bytes depend on the JVM's
        // encoding.
        zo.write(marinfoTemplate.getBytes());
        zo.closeEntry();

        // .maraudit
        String marauditTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("marauditTemplate.xml"));
        // replaceAll reads the first argument as a regex; these placeholders hold no regex
        // metacharacters, so they match literally.
        marauditTemplate = marauditTemplate.replaceAll("@DATE@", new Date().toString());
        marauditTemplate = marauditTemplate.replaceAll("@HOST@", NetworkUtil.retrieveLocalHostName());
        marauditTemplate = marauditTemplate.replaceAll("@PROJECT_ROOT@", "");
        // Without a current security user, a default user from ACL_HELPER is used, so the user
        // info placeholder is always filled.
        User author = LisaSecurityManager.getCurrentUser();
        if (author == null) {
            author = ACL_HELPER.createDefaultUser();
        }
        String encryptedUserData = packAndEncryptUserData(author);
        marauditTemplate = marauditTemplate.replaceAll("@USER_INFO@", encryptedUserData);
        ZipEntry marauditEntry = new ZipEntry(".maraudit");
        zo.putNextEntry(marauditEntry);
        zo.write(marauditTemplate.getBytes());
        zo.closeEntry();

        // project config, unless the pfi already holds one (copied above)
        if (!projectConfigPresent) {
            String projectConfigTemplate = convertStreamToString(PfiToMar.class.getResourceAsStream("projectConfigTemplate.txt"));
            ZipEntry projectConfigEntry = new ZipEntry(name + "/Configs/project.config");
            zo.putNextEntry(projectConfigEntry);
            zo.write(projectConfigTemplate.getBytes());
            zo.closeEntry();
        }

        // default staging doc
        String defaultStagingDocTemplate = convertStreamToString(StreamHelp.fileOpener("com.obvelor.lisa.files.Run1User1CycleProp.stg"));
        ZipEntry defaultStagingDocEntry = new ZipEntry(name + "/Tests/StagingDocs/Run1User1Cycle.stg");
        zo.putNextEntry(defaultStagingDocEntry);
        zo.write(defaultStagingDocTemplate.getBytes());
        zo.closeEntry();

        // default audit doc
        String defaultAuditDocTemplate = convertStreamToString(StreamHelp.fileOpener("com.obvelor.lisa.files.DefaultAudit.aud"));
        ZipEntry defaultAuditDocEntry = new ZipEntry(name + "/Tests/AuditDocs/DefaultAudit.aud");
        zo.putNextEntry(defaultAuditDocEntry);
        zo.write(defaultAuditDocTemplate.getBytes());
        zo.closeEntry();

        // lisa.project
        String lisaProjectTemplate = convertStreamToString(BaselineTestPfiToMar.class.getResourceAsStream("lisaProjectBaselineTemplate.xml"));
        lisaProjectTemplate = lisaProjectTemplate.replace("@NAME@", name);
        lisaProjectTemplate = lisaProjectTemplate.replace("@CONFIGNAME@", configName);
        ZipEntry lisaProjectEntry = new ZipEntry(name + "/lisa.project");
        zo.putNextEntry(lisaProjectEntry);
        zo.write(lisaProjectTemplate.getBytes());
        zo.closeEntry();

        // Closing the stream writes the zip central directory, so the bytes must be taken only
        // after this call.
        zo.close();
        return baos.toByteArray();
    }

}
