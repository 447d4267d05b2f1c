/*
 * Scans a source directory for user data to migrate: non-hidden hotDeploy entries that don't match
 * the installer's hot deploy name patterns, the listed configuration files that exist as regular
 * files, and entries under Projects whose names differ from the installed example projects. Each
 * finder builds a new list of UserDataItemImpl objects tagged with a CopyUserData.UserDataType,
 * and copyFromPath is the only state they share.
 */
package com.ca.lisa.core.userdataupgrade;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds all User Files that need to be copied to CA_LISA_DATA
 */
public class FindUserData {
    private static final Logger LOGGER = LoggerFactory.getLogger(FindUserData.class);

    // Path to look for User Data
    private String copyFromPath;

    public static final String PROJECTS = "Projects";
    public static final String HOTDEPLOY = "hotDeploy";
    public static final String[] propFiles = {"logging.properties", "de-identify.xml", "local.properties"};

    /**
     * Default Constructor
     */
    FindUserData() {
    }

    /**
     * Constructor
     *
     * @param path Path (file/Folder)
     */
    FindUserData(String path) {
        this.copyFromPath = path;
    }

    /**
     * Find HotDeploy Files
     *
     * @return list of User Data Items(HotDeploy Files)
     */
    public List<UserDataItem> findHotDeployFiles() {
        InstallerSpecificContent content = new InstallerSpecificContent();
        List<UserDataItem> retList = new ArrayList<UserDataItem>();
        // The hotDeploy directory under copyFromPath; if it is missing or not a directory, the
        // result is an empty list.
        File copyFromUserDataDir = new File(copyFromPath + File.separator + HOTDEPLOY);
        if (copyFromUserDataDir.isDirectory()) {
            File[] allFiles = copyFromUserDataDir.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (final File eachFile : allFiles) {
                    // Names starting with a dot are skipped. isHotDeployContent tests only the
                    // file name against the installer patterns, so "itko-ejb3-examples-1.0.jar"
                    // matches the regex and is left out.
                    if (!eachFile.getName().startsWith(".")) {
                        if (!content.isHotDeployContent(eachFile)) {
                            UserDataItem userDataItem = new UserDataItemImpl(CopyUserData.UserDataType.HOT_DEPLOY, eachFile);
                            retList.add(userDataItem);
                        }
                    }
                }
            }
        }
        return retList;
    }

    /**
     * Finds Configuration Files
     *
     * @return list of User Data items (Config Files)
     */
    public List<UserDataItem> findConfigurationFiles() {
        File newFile;
        List<UserDataItem> confFilesList = new ArrayList<UserDataItem>();
        for (String propertyFile : propFiles) {
            newFile = new File(copyFromPath + File.separator + propertyFile);
            // isFile rejects directories and missing paths; results keep the order of propFiles.
            if (newFile.isFile()) {
                UserDataItem userDataItem = new UserDataItemImpl(CopyUserData.UserDataType.CONFIGURATIONS, newFile);
                confFilesList.add(userDataItem);
            }
        }
        return confFilesList;

    }

    /**
     * Finds project folders
     *
     * @return list of User Data Items (Project Folders)
     */
    public List<UserDataItem> findProjectFolders() {
        List<String> defaultProjects = new ArrayList<String>();
        List<UserDataItem> retList = new ArrayList<UserDataItem>();
        InstallerSpecificContent content = new InstallerSpecificContent();
        // Only installed example projects that exist as directories under LISA home are returned,
        // so any other example name is not removed below.
        Set<Path> eachPath = content.getProjectFolderContent();

        for (Path path : eachPath) {
            defaultProjects.add(path.getFileName().toString());
        }

        String pathName = copyFromPath + File.separator + PROJECTS;
        String[] files = new File(pathName).list();
        // list() returns null when Projects is missing or not a directory; Collections.emptyList
        // is immutable, unlike the lists returned elsewhere.
        if (files == null)
            return Collections.emptyList();
        List<String> userProjects = new ArrayList<String>(Arrays.asList(files));
        // removeAll compares exact, case-sensitive names: "Bank v5" is dropped but "bank v5"
        // stays. Plain files are kept too, since list() returns files as well as folders.
        userProjects.removeAll(defaultProjects);

        for (String eachFile : userProjects) {
            if (!eachFile.startsWith(".")) {
                UserDataItem userDataItem = new UserDataItemImpl(CopyUserData.UserDataType.PROJECT, new File(pathName + File.separator + eachFile));
                retList.add(userDataItem);
            }
        }
        return retList;
    }
}
