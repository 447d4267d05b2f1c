package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.remote.utils.FileUtils;

import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static utilities for working with content.
 */
public final class UpgradeFileUtils {

    /**
     * private logger
     */
    private static final Logger       LOGGER   = LoggerFactory.getLogger(UpgradeFileUtils.class);

    /**
     * Cannot instantiate
     */
    private UpgradeFileUtils() {
    }

    /**
     * Find all directories and files matching the criteria
     * @param start The location to start searching from
     * @param filter the filter to use for locating the given content.
     * @return the set of all found content - if empty then no matches were found.  It is the caller's requirement to
     * iterate through each item in the set and act accordingly (copy them over, delete them, etc.)
     */
    public static Set<Path> findContent(Path start, FileFilter filter) {
        // A null filter is not checked here and fails at the first visited entry.
        Objects.requireNonNull(start, "Starting path to walk must be valid.");

        final TreeSet<Path> matches = new TreeSet<>();

        try {
            // Walks depth first; matches are normalized and kept sorted with duplicates removed.
            Files.walkFileTree(start, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Objects.requireNonNull(dir);
                    Objects.requireNonNull(attrs);
                    if (filter.accept(dir.toFile())) {
                        dir = dir.normalize();
                        matches.add(dir);

                        LOGGER.info(String.format("Found directory content to copy - %s", dir));
                        // A matching directory is taken whole and its children are skipped, so
                        // nothing inside it is listed on its own or copied twice.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    else {
                        LOGGER.info(String.format("Directory '%s' does not match a content filter - searching its subtree instead", dir));
                        return FileVisitResult.CONTINUE;
                    }
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Objects.requireNonNull(file);
                    Objects.requireNonNull(attrs);
                    if (filter.accept(file.toFile())) {
                        file = file.normalize();
                        matches.add(file);

                        LOGGER.info(String.format("Found file content to copy - %s", file));
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    LOGGER.warn(String.format("Could not visit '%s' - skipping it", file), exc);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // A walk error is logged and whatever was matched before it is still returned, so the
            // set may be partial.
            LOGGER.error(String.format("Problem while walking the directory tree starting at %s", start.normalize()), e);
        }

        return matches;
    }

    /**
     * Copy the content matched by given paths to the destination path
     * @param baseSrcPath The base, source path location of the given content.  Required so the relativized
     * path and destination path can be resolved accordingly.  Note this cannot be null or an exception will be thrown.
     * @param content The content to copy under the source path tree.
     * @param baseDestPath The destination path to copy to.  This is where the structure of paths defined in the
     * content will be copied to, relative to the beginning portion of its path relative to the source path,
     * e.g. /data/conf/filterConf.xml is a relative path to dir source /data, and the destination is /copyDestPath,
     * the copied content would be /copyDestPath/conf/filterConf.xml relative to its destination.
     * @return The set of all content copied over, relative to the base destination path.  If empty, no content was
     * copied over.
     * @throws IOException - If erroneous behaviour occurs during the copy process
     */
    public static Set<Path> copyContent(Path baseSrcPath, Set<Path> content, Path baseDestPath)
        throws IOException {

        return copyContent(baseSrcPath, content, baseDestPath, null);
    }

    /**
     * destPathTransformFn, when not null, rewrites each destination after it is resolved and
     * normalized, so it sees the final absolute target.
     */
    public static Set<Path> copyContent(Path baseSrcPath,
                                        Set<Path> content,
                                        Path baseDestPath,
                                        Function<Path, Path> destPathTransformFn) throws IOException {
        Set<Path> copiedPaths = new TreeSet<>();

        if(baseSrcPath == null) {
            String errorMsg = String.format("Unknown base source path used when trying to copy and rename content to %s",
                                            baseDestPath.normalize());
            LOGGER.error(errorMsg);
            throw new IOException(errorMsg);
        }

        // Each content path must lie under baseSrcPath for relativize to give a path that stays
        // under baseDestPath.
        for(Path currContent : content) {

            // E.g. base /data and content /data/conf/a.xml give conf/a.xml, resolved to
            // /dest/conf/a.xml.
            Path relativeContentPath = baseSrcPath.relativize(currContent);
            Path fullDestContentPath = baseDestPath.resolve(relativeContentPath).normalize();
            if (destPathTransformFn != null) {
                fullDestContentPath = destPathTransformFn.apply(fullDestContentPath);
            }

            // Checks the source, not the destination; a directory copy needs no separate parent
            // creation here.
            if(Files.isDirectory(currContent)) {
                FileUtils.copy(currContent.toFile(), fullDestContentPath.toFile());

                copiedPaths.add(fullDestContentPath);

                LOGGER.info(String.format("Copied directory from '%s' to '%s'", currContent.normalize(), fullDestContentPath));
            }
            else {
                //Ensure ancestral directories exists
                Path parentOfFile = fullDestContentPath.getParent();
                if(!Files.exists(parentOfFile)) {
                    // mkdirs can return false if another process created the directory first; this
                    // is treated as failure and stops the rest of the copy.
                    if(!parentOfFile.toFile().mkdirs()) {
                        throw new IOException(String.format("Could not create ancestral directories for the destination file location %s",
                                                            fullDestContentPath.normalize()));
                    }
                }
                FileUtils.copy(currContent.toFile(), fullDestContentPath.toFile());

                copiedPaths.add(fullDestContentPath);

                LOGGER.info(String.format("Copied file from '%s' to '%s'", currContent.normalize(), fullDestContentPath));
            }
        }

        return copiedPaths;
    }

}
