package com.obvelor.util;

import java.io.File;

/**
 * A command-line argument for referring to filesystem files.
 * The text is turned into a canonical File instance, or an
 * absolute one if canonicalization fails; relative paths are
 * resolved against the current working directory.<br>
 * See the <code>FILE_MUST_BE_DIR</code> and other public static int
 * values for flags which can be used to specify what file
 * criteria must be valid.
 */
public final class FileArgument extends CmdLineArgument<File>
{
    /** The parent directory of the file must exist. */
    public static final int PARENT_FILE_MUST_EXIST = 0x01;
    /** The file must exist. */
    public static final int FILE_MUST_EXIST = 0x02;
    /** If the file exists, it must be a directory. */
    public static final int FILE_MUST_BE_DIR = 0x04;
    /** If the file exists, it must not be a directory. */
    public static final int FILE_MUST_BE_FILE = 0x08;
    /** The file must exist and must be a directory. */
    public static final int FILE_MUST_EXIST_AS_DIR = FILE_MUST_EXIST | FILE_MUST_BE_DIR;
    /** The file must exist and must not be a directory. */
    public static final int FILE_MUST_EXIST_AS_FILE = FILE_MUST_EXIST | FILE_MUST_BE_FILE;

    /** Flags for validation of the current file. */
    private int validationFlags;

    /** Whether the file must exist. */
    private boolean fileMustExist;

    /** Whether the file must be a directory. */
    private boolean fileMustBeDir;

    /**
     * As the superclass constructor, but specifies <code>file-name</code> as the
     * argument word for use in help messages.
     *
     * @param shortTag the short tag (e.g., 'o' for "-o")
     * @param longTag the long tag (e.g., "height" for "--height=6")
     * @param validationFlags the FILE_MUST_* and PARENT_FILE_MUST_EXIST flags
     *        the file of this argument must satisfy, or 0 for no checks
     * @param description the description of this argument
     */
    public FileArgument(char shortTag, String longTag, int validationFlags, String description)
    {
        this(shortTag, longTag, validationFlags, "file-name", description);
    } // FileArgument

    /**
     * Public constructor, as per the superclass.
     *
     * @param shortTag the short tag (e.g., 'o' for "-o")
     * @param longTag the long tag (e.g., "height" for "--height=6")
     * @param validationFlags the FILE_MUST_* and PARENT_FILE_MUST_EXIST flags
     *        the file of this argument must satisfy, or 0 for no checks
     * @param argWord the word to place in usages, as in the word "file name"
     * @param description the description of this argument
     */
    public FileArgument(char shortTag, String longTag, int validationFlags,
                        String argWord, String description)
    {
        super(shortTag, longTag, argWord, description);
        this.validationFlags = validationFlags;
    } // FileArgument

    /**
     * Checks the file against the validation flags.
     *
     * @param text the raw text of the value to check, in string form
     * @return <code>null</code> if there is no problem,
     *         or an error message describing the problem otherwise
     */
    public String validate(String text)
    {
        File file = asFile(text);
        // isSet wants every bit of the mask, so combined flags need all of their parts.
        if (isSet(PARENT_FILE_MUST_EXIST))
        {
            // getParentFile is null for a filesystem root, which has no parent directory.
            if (file.getParentFile() == null || !file.getParentFile().isDirectory())
                return "The parent directory for the specified file " + file + " does not exist.";
        }
        if (isSet(FILE_MUST_EXIST))
        {
            if (!file.exists()) return "The specified file " + file + " does not exist.";
        }
        // The DIR and FILE flags are only checked when the file already exists.
        if (file.exists())
        {
            if (isSet(FILE_MUST_BE_DIR))
            {
                if (!file.isDirectory()) return "The specifiedfile " + file + " must be a directory.";
            }
            if (isSet(FILE_MUST_BE_FILE))
            {
                if (file.isDirectory()) return "The specifiedfile " + file + " must not be a directory.";
            }
        }
        return null;
    } // validate

    /**
     * Whether the given validation flag is enabled.
     * @param flag the flag in question
     * @return whether that flag is set in the current validation flags
     */
    private boolean isSet(int flag)
    {
        // For example, FILE_MUST_EXIST_AS_DIR (0x06) is set only when both 0x02 and 0x04 are
        // present.
        return (validationFlags & flag) == flag;
    }

    /**
     * Return the value as a file.
     * @param text the raw text from the user representing the pathname
     * @return the File given by {@link #asFile(String)}
     */
    public Object asObject(String text)
    {
        return asFile(text);
    } // asObject

    /**
     * Returns the <em>text</em> (your actual file name string)
     * as a File instance.
     * @param text the file path to turn into a file
     * @return the canonical file instance unless an exception was thrown out of
     * File.getCanonicalFile, in which case it just returns the absolute file
     */
    public static File asFile(String text)
    {
        File file = new File(text);
        try
        {
            // Canonical form resolves relative paths against the working directory and removes "."
            // and "..".
            file = file.getCanonicalFile();
        }
        catch (Throwable th)
        {
            file = file.getAbsoluteFile();
        }
        return file;
    } // asFile
} // FileArgument
