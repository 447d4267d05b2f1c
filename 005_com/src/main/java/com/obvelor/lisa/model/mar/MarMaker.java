/*
 * Command-line tool that either prints what a model archive or archive-info file holds, or builds
 * model archives from archive-info files. main parses the arguments against the static argument
 * set and handles each one in turn. Show picks a printer by file extension. Create collects its
 * companion options, checks their combination in validate, and builds one archive from a single
 * info file, or one archive per info file found under a source directory. Errors go through
 * badParamExit or main's catch, which exit the JVM unless doNotSystemExit is set, and that flag is
 * cleared after each exit it suppresses.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.StringArgument;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

public final class MarMaker {
    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";

    //
    // Command line argument strings
    //

    @NonNls
    private static final String SHOW = "show";
    private static final String SHOW_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.0");
    @NonNls
    private static final String CREATE = "create";
    private static final String CREATE_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.1");
    @NonNls
    private static final String MARI = "marinfo";
    private static final String MARI_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.2");
    @NonNls
    private static final String ARCHIVE = "archive";
    private static final String ARCHIVE_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.3");
    @NonNls
    private static final String SOURCE = "source-dir";
    private static final String SOURCE_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.4");
    @NonNls
    private static final String TARGET = "target-dir";
    private static final String TARGET_HELP = ModuleCore.resources.get("autogen.model.mar.MarMaker.str.5");

    @NonNls
    private static final CmdLineArgument SHOW_FILE = new FileArgument(CmdLineArgument.NO_SHORT_FORM, SHOW, 10, SHOW_HELP);
    @NonNls
    private static final CmdLineArgument CREATE_MARS = new FlagArgument('c', CREATE, CREATE_HELP);
    @NonNls
    private static final CmdLineArgument MARI_STRING = new StringArgument('m', MARI, "mar-info-name", MARI_HELP);
    @NonNls
    private static final FileArgument ARCHIVE_FILE = new FileArgument('a', ARCHIVE, 1, "archive-file", ARCHIVE_HELP);
    @NonNls
    private static final FileArgument SOURCE_DIR = new FileArgument('s', SOURCE, 6, "directory", SOURCE_HELP);
    @NonNls
    private static final FileArgument TARGET_DIR = new FileArgument('t', TARGET, 6, "output-directory", TARGET_HELP);

    private static final CmdLineArgumentSet CMD_LINE_ARGS;
    /**
     * Must stay above the static block: static initializers run in source order, so moving it
     * below would hand null to addUsage.
     */
    private static final String[] HEADERS = {ModuleCore.resources.get("autogen.model.mar.MarMaker.str.14"),
    	ModuleCore.resources.get("autogen.model.mar.MarMaker.str.15"), ""};

    static {
        CMD_LINE_ARGS = new CmdLineArgumentSet(new CmdLineArgument[] { new CmdLineArgument.Help(), SHOW_FILE, CREATE_MARS, MARI_STRING,
            SOURCE_DIR, TARGET_DIR, ARCHIVE_FILE });
        CMD_LINE_ARGS.addUsage(HEADERS);
    }

    /**
     * One-shot switch: when true, the next place that would call System.exit skips it and resets
     * this to false, so an embedding caller must set it again before each exit it wants
     * suppressed.
     */
    private static boolean doNotSystemExit = false;

    public static void setDoNotSystemExit(boolean doNotSystemExit) {
        MarMaker.doNotSystemExit = doNotSystemExit;
    }

    public static void main(String[] args) {
        new Environment("MarMaker");
        Environment.banner("MarMaker");
        LisaProductInfo.welcome();
        System.out.println();

        CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (cmdLine.isAllOk()) {
            try {
                // Arguments are handled in the order the handler returns them, so several show and
                // create options on one command line each run in turn.
                for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument(); arg != null; arg = cmdLine.getNextArgument()) {
                    CmdLineArgument spec = arg.getArgument();
                    if (SHOW_FILE.equals(spec)) {
                        showFileInfo((File) arg.getValue());
                    } else if (CREATE_MARS.equals(spec)) {
                        // The whole handler is passed, not a value, because create reads its
                        // companion options through getDependentArguments.
                        createMARFiles(cmdLine);
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        // With exits suppressed, the flag is cleared and the loop goes on to the
                        // next argument.
                        if (!doNotSystemExit) {
                            System.exit(0);
                        }
                        doNotSystemExit = false;
                    } else {
                        // Any recognised argument without its own branch here ends the run as a
                        // bad parameter.
                        badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.17", spec.getLongForm()));
                    }
                }
            } catch (Throwable ex) {
                // Any failure from showing or creating, including runtime errors, is reported with
                // its message and stack trace and exits with status 255 unless suppressed; the
                // remaining arguments are not processed.
                System.out.println(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.18", ex.getMessage()));
                ex.printStackTrace();
                if (!doNotSystemExit) {
                    System.exit(255);
                }
                doNotSystemExit = false;
            }
        }
    }

    private static void showFileInfo(File file) throws IOException, SAXException {
        // The name is lower-cased so extensions match regardless of case, e.g. MODEL.MAR goes to
        // showMarInfo.
        String name = file.getName().toLowerCase();

        if (name.endsWith(ModelArchive.MAR_EXT)) {
            showMarInfo(file);
        } else if (name.endsWith(".mari")) {
            showMariInfo(file);
        } else {
            badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.20", file.getName()));
        }
    }

    private static void showMarInfo(File marFile) throws IOException, SAXException {
        ModelArchive ma = new ModelArchive(marFile);

        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);

        // The archive info XML and the audit XML, wrapped in an audit element, go into one buffer
        // and are printed together once the buffer is closed.
        ma.getMARInfo().writeXML(bw.getPW());
        bw.getPW().println("<audit>");
        ma.getAuditInfo().writeXML(bw.getPW());
        bw.getPW().println("</audit>");

        String info = bw.close();
        System.out.println(info);
    }

    private static void showMariInfo(File mariFile) throws IOException, SAXException {
        // The info file is already text, so it is printed as read with no parsing.
        String info = StreamHelp.readFileIntoString(mariFile.getAbsolutePath());
        System.out.println(info);
    }

    /**
     * options are:
     * <ul>
     *   <li>marInfo -a archive
     *   <li>marInfo -s srcDir -t targetDir
     *   <li>        -s srcDir -t targetDir
     * </ul>
     */
    private static void createMARFiles(CmdLineArgumentHandler cmdLine) {
        // Values are looked up by argument spec; validate treats a null value as an option that
        // was not given.
        Map deps = cmdLine.getDependentArguments(new CmdLineArgument[] { MARI_STRING, ARCHIVE_FILE, SOURCE_DIR, TARGET_DIR });
        String marInfo = (String) deps.get(MARI_STRING);
        File archive = (File) deps.get(ARCHIVE_FILE);
        File source = (File) deps.get(SOURCE_DIR);
        File target = (File) deps.get(TARGET_DIR);

        File sourceMARInfo = validate(marInfo, archive, source, target);

        // Null means a source directory was given, so marInfo is a file-name pattern rather than a
        // path; with no pattern, every .mari file under the source is taken.
        if (sourceMARInfo == null) {
            if (StrUtil.isEmpty(marInfo)) {
                marInfo = "*" + ".mari";
            }

            List marInfos = findMARInfoFiles(source, marInfo);

            for (Iterator iterator = marInfos.iterator(); iterator.hasNext();) {
                File mariFile = (File) iterator.next();
                // Each matching file becomes its own archive; when target is a directory,
                // createMARFile picks a non-clashing name for each.
                createMARFile(mariFile, target);
            }
        } else {
            // Destination priority is target, then archive, then the current directory, e.g. -m
            // x.mari alone writes x.mar in the working directory.
            File theTarget = null;
            if (target != null) {
                theTarget = target;
            } else if (archive != null) {
                theTarget = archive;
            } else {
                theTarget = new File("./");
            }
            createMARFile(sourceMARInfo, theTarget);
        }
    }

    /**
     * checks the argument combination. returns the mari file to build the mar from, or null to indicate the source directory
     * should be searched for mari files instead.
     */
    private static File validate(String marInfo, File archive, File source, File target) {
        // -archive and -source are exclusive
        if (archive != null && source != null) {
            badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.24"));
        }

        // -archive and -target are exclusive
        if (archive != null && target != null) {
            badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.25"));
        }

        // -source requires -target
        if (source != null && target == null) {
            badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.26"));
        }

        // marInfo (as file) is mandatory if -source not specified
        File result = null;
        // With no source, marInfo must name an existing regular file; a missing path or a
        // directory is rejected.
        if (source == null) {
            if (StrUtil.isEmpty(marInfo)) {
                badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.27"));
            }
            result = FileArgument.asFile(marInfo);
            if (!result.isFile()) {
                badParamExit(ModuleCore.resources.get("autogen.model.mar.MarMaker.str.28", marInfo));
            }
        }

        // Null is returned exactly when source was given, which is the signal createMARFiles
        // branches on.
        return result;
    }

    // we support * wildcards.
    private static List findMARInfoFiles(File sourceDir, String patternText) {

        // escape real . characters
        patternText = patternText.replaceAll("\\Q" + "." + "\\E", "\\\\" + ".");

        // support (semi-intuitive?) star wildcards
        patternText = patternText.replaceAll("\\Q" + "*" + "\\E", ".*?");

        // Worked example: the default *.mari becomes *\.mari after escaping dots, then .*?\.mari;
        // CASE_INSENSITIVE plus matches() against the whole name accepts report.MARI but not
        // report.mari.bak.
        Pattern pattern = Pattern.compile(patternText, Pattern.CASE_INSENSITIVE);

        List files = new LinkedList();
        gatherMARInfoFiles(sourceDir, pattern, files);
        return files;
    }

    /**
     * Walks the tree depth-first, recursing into each subdirectory, so files are collected in
     * listFiles order, which is not sorted.
     */
    private static void gatherMARInfoFiles(File sourceDir, Pattern pattern, List files) {
        // listFiles returns null for an unreadable or non-directory path, and such a path is
        // skipped.
        File[] nodes = sourceDir.listFiles();
        if (nodes == null) {
            return;
        }
        for (int i = 0; i < nodes.length; i++) {
            File f = nodes[i];
            if (f.isDirectory()) {
                gatherMARInfoFiles(f, pattern, files);
            } else if (f.isFile() && (pattern.matcher(f.getName()).matches())) {
                files.add(f);
            }
        }
    }

    /**
     * dest is either a directory or a file. if a dir, a free .mar name is picked inside it; if a file, the archive is written there
     */
    private static void createMARFile(File mariFile, File dest) {
        // The archive is built fully in memory from the info file before anything is written.
        ModelArchive archive = new ModelArchive(mariFile.getAbsolutePath());
        if (dest.isDirectory()) {
            String name = mariFile.getName();

            // Only the last extension is dropped, e.g. a.b.mari gives a.b; a name without a dot is
            // kept whole.
            int p = name.lastIndexOf('.');
            int suffix = 1;
            if (p >= 0) {
                name = name.substring(0, p);
            }

            File file = new File(dest, name + ModelArchive.MAR_EXT);
            while (file.exists()) {
                // suffix is pre-incremented from 1, so the first alternative is _2: with model.mar
                // present the archive becomes model_2.mar, then model_3.mar.
                file = new File(dest, name + ("_" + ++suffix) + ModelArchive.MAR_EXT);
            }
            dest = file;
        }
        // A dest that is not a directory is used as a file path, and writeModelArchive adds .mar
        // when it is missing.
        archive.writeModelArchive(dest);
    }

    private static void badParamExit(String message) {
        System.out.println(message);
        // Status 1 marks a bad parameter, versus 255 for an unexpected failure in main; when
        // suppressed, the message is still printed and the method returns after clearing the flag.
        if (!doNotSystemExit) {
            System.exit(1);
        }
        doNotSystemExit = false;

    }
}
