package com.obvelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileHelper
{
    private static Log log = LogFactory.getLog(FileHelper.class);

    public static final String MISSING_PARAMETER_PREFIX = "The following parameter(s) is/are required ";

    /**
     * Cannot instantiate.
     */
    protected FileHelper()
    {
    }

    /**
     * Determine if a file is an XML file.
     *     .xml    true
     *     
     * @param fileName String       The file name ( .xml )
     * @return boolean              True if the file name ends with xml
     */
    public static boolean isXmlFile(String fileName)
    {
        // Blank input is rejected with an unchecked exception whose message starts with
        // MISSING_PARAMETER_PREFIX. The other helpers here follow the same rule.
        if (StringUtils.isBlank(fileName))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "fileName");
        }

        boolean isXmlFile = false;
        // Only the last three characters are compared, case-insensitively, so "FILE.XML" counts as
        // XML.
        String fileExtension = StringUtils.right(fileName, 3);
        isXmlFile = fileExtension.equalsIgnoreCase("xml");
        return isXmlFile;
    }

    /**
     * Replace all the back slashes in a path with forward slashes.
     * 
     * @param path String            The string containing the path
     * @return String                The string with the path containing all forward slashes
     */
    public static String replaceBackSlashWithSlash(String path)
    {
        if (StringUtils.isBlank(path))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "path");
        }
        path = StringUtils.replace(path, "\\", "/");
        return path;
    }

    /**
     * Removes the file name from a fully qualified pathName.
     * 
     *  
     * @param path              absolute path of the file.
     * @return path             the path without the file name.
     */
    public static String removeFileName(String path)
    {
        if (StringUtils.isBlank(path))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "path");
        }
        // Backslashes are normalised first so Windows paths split correctly. The result always
        // uses forward slashes: "C:\dir\f.txt" gives "C:/dir".
        path = replaceBackSlashWithSlash(path);
        path = path.substring(0, path.lastIndexOf("/"));
        return path;
    }

    /**
     * Returns the file name from a fully qualified pathName.
     * 
     *  
     * @param path              absolute path of the file.
     * @return fileName         filename.
     */
    public static String getFileName(String path)
    {
        if (StringUtils.isBlank(path))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "path");
        }

        String fileName = null;
        // Works on the normalised path, so both '\' and '/' count as separators. A path with no
        // separator is taken as the file name itself.
        path = replaceBackSlashWithSlash(path);
        if (path.indexOf("/") != -1)
        {
            fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
        }
        else
        {
            fileName = path;
        }
        log.debug("fileName = " + fileName);
        return fileName;
    }

    
    /**
     * Remove the extension from a filename.
     * For example Lab1.xml will remove .xml and return Lab1
     * 
     *  
     * @param fileName String          filename
     * @return String     filename with the extension removed
     */
    public static String removeFileExtension(String fileName)
    {
        if (StringUtils.isBlank(fileName))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "fileName");
        }

        // The dot must be past the first character, so a name such as ".profile" is returned
        // unchanged, and only the last extension is removed: "a.tar.gz" gives "a.tar".
        if (fileName.indexOf(".") > 0)
        {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    
    /**
     * Get the file extension from a filename.
     * For example Lab1.xml will return xml
     *  
     * @param fileName String        The filename
     * @return String  The filename extension
     */
    public static String getFileExtension(String fileName)
    {
        if (StringUtils.isBlank(fileName))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "fileName");
        }        
        
        String extension = null;

        // Returns null when there is no dot past the first character. Only the text after the last
        // dot is returned: "a.tar.gz" gives "gz".
        if (fileName.indexOf(".") > 0)
        {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
        return extension;
    }

    /**
     * Get the contents of a file as a string.
     * 
     * @param file File  The file to get the contents from
     * @return String    The contents of the file
     * @throws IOException
     */
    public static String getFileAsString(File file) throws IOException
    {
        if (file == null)
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "file");
        }

        // The file is read with the platform default charset.
        FileReader reader = new FileReader(file);
        String fileContents = getFileAsString(reader);
        reader.close();
        return fileContents;
    }

    /**
     * Get the contents of a file as a string.
     * 
     * @param path String              The path to the file
     * @return String                  The contents of the file
     * @throws IOException
     */
    public static String getFileAsString(String path) throws IOException
    {
        if (StringUtils.isBlank(path))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "path");
        }

        FileReader reader = new FileReader(path);
        String fileContents = getFileAsString(reader);
        reader.close();
        return fileContents;
    }

    /**
     * Get the contents of a file as a string.
     * 
     * @param fileName String         The path to the file
     * @return String                 The contents of the file
     * @throws IOException
     */
    public static String getFileAsStringFromClassPath(String fileName) throws IOException
    {
        if (StringUtils.isBlank(fileName))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "fileName");
        }

        // A null stream is reported as a RuntimeException naming the file, not as an IOException.
        InputStream is = getFileAsStreamFromClassPath(fileName);
        InputStreamReader reader = null;
        if (is != null)
        {
            reader = new InputStreamReader(is);
            String fileContents = getFileAsString(reader);
            reader.close();
            return fileContents;
        }
        else
        {
            throw new RuntimeException(fileName + " was not found in the CLASSPATH.");
        }
    }

    /**
     * Get the contents of a file as a stream from an InputStream.
     * 
     * @param fileName String        File path
     * @return InputStream           The contents of the file with read methods
     * @throws IOException
     */
    public static InputStream getFileAsStreamFromClassPath(String fileName) throws IOException
    {
        if (StringUtils.isBlank(fileName))
        {
            throw new RuntimeException(MISSING_PARAMETER_PREFIX + "fileName");
        }

        // A leading '/' is added when absent so the name is resolved from the classpath root
        // rather than relative to this class's package. A null return means the resource was not
        // found.
        InputStream instream = FileHelper.class.getResourceAsStream((fileName.startsWith("/") ? "" : "/") + fileName);
        return instream;
    }
    
    /**
     * Get the contents of a file on the classpath as bytes.
     * 
     * @param fileName String        File path
     * @return byte[]           The contents of the file
     */
    public static byte[] getFileAsBytesFromClassPath(String fileName) throws IOException
    { 
     
        InputStream instream =  getFileAsStreamFromClassPath(fileName);
        if (instream == null)
        {
            throw new RuntimeException(fileName + " was not found in the CLASSPATH.");
        }
        byte[] bytes = IOUtils.toByteArray(instream);
        instream.close();
        return bytes;
    }
    
    /**
     * Get the contents of a file as bytes.
     * 
     * @param fileName  String File path
     * @throws IOException 
     * @return byte[]           The contents of the file
     */
    public static byte[] getFileAsBytes(String fileName) throws IOException
    { 
     
        InputStream instream = new FileInputStream(new File(fileName));
        byte[] bytes = IOUtils.toByteArray(instream);
        instream.close();
        return bytes;
    }

    
    /**
     * Get the contents of a file as a string.
     * 
     * @param reader Reader           Use the contents in the reader object
     * @return String                 Returns the contents of the file as a string
     * @throws IOException
     */
    protected static String getFileAsString(Reader reader) throws IOException
    {
        // Lines are appended with no line separator between them, so "a\nb" is returned as "ab".
        // Callers that need line structure cannot rely on this method.
        BufferedReader br = new BufferedReader(reader);

        StringBuffer buff = new StringBuffer();
        String line = null;
        do
        {
            line = br.readLine();
            if (line != null)
            {
                buff.append(line);
            }
        } while (line != null);

        String testFile = buff.toString();
        return testFile;
    }

    
    
 
    
    /**
     * Camel case words and have the first letter uppercase.
     * 
     * @param words String     Words can be simple or compound ( SimpleCompound or Simple_Compound )
     * 
     * @return String String    The new camel cased string
     */
    public static String camelCaseWithFirstLetterUpperCase(String words)
    {
        String camelCase = camelCase(words);
        return camelCase;
    }

    /**
     * Camel case words and have the first letter lowercase.
     * 
     * @param words String      Words can be simple or compound ( Simple or Compound or Simple_Compound )
     * 
     * @return String String    The new camel cased string
     */
    public static String camelCaseWithFirstLetterLowerCase(String words)
    {
        String camelCase = camelCase(words);
        // The lower-case step runs only on non-blank results, so blank input passes through as it
        // came in.
        if (StringUtils.isNotBlank(camelCase))
        {
            String lowerCaseFirstLetter = StringUtils.substring(StringUtils.lowerCase(camelCase), 0, 1);
            StringBuffer buff = new StringBuffer();
            buff.append(lowerCaseFirstLetter).append(StringUtils.substring(camelCase, 1, words.length()));
            camelCase = buff.toString();
        }
        return camelCase;
    }

    
    /**
     * Given a string of words make an upper camel cased string. This
     * also considers period delimited and dollar sign delimited strings.
     * For example Invoke and Tell helper will return an upper case
     * InvokeAndTellHelper
     * 
     * @param words String words for method or property names
     * @return String       The camel cased version of the words
     */
    protected static String camelCase(String words)
    {
        log.debug("words = " + words);
        // Null, empty and whitespace-only input is returned unchanged rather than rejected.
        if (StringUtils.isBlank(words))
        {
            return words;
        }

        // Hyphens and underscores are turned into spaces first so that the loop below treats them
        // as word breaks, for example "simple_compound" gives "SimpleCompound".
        words = StringUtils.replace(words, "-", " ");
        words = StringUtils.replace(words, "_", " ");

        // Only the part after the last '.' and then after the last '$' is kept, so a qualified or
        // nested class name reduces to its simple name. For example "com.foo.Outer$inner_name"
        // becomes "inner name" before camel casing.
        words = words.substring(words.lastIndexOf('.') + 1);
        words = words.substring(words.lastIndexOf('$') + 1);

        char[] chars = words.toCharArray();

        StringBuffer buf = new StringBuffer();
        // A whitespace character is dropped and the character after it is upper cased, so "invoke
        // and tell helper" gives "InvokeAndTellHelper". The loop index is advanced inside the body
        // to consume that following character.
        for (int pos = 0; pos < chars.length; pos++)
        {
            if (Character.isWhitespace(chars[pos]))
            {
                pos++;
                if (pos < chars.length)
                {
                    buf.append(Character.toUpperCase(chars[pos]));
                }

            }
            else if (pos == 0)
            {
                buf.append(Character.toUpperCase(chars[pos]));
            }
            else
            {
                buf.append(chars[pos]);
            }
        }
        log.debug("words = " + buf.toString());
        return buf.toString();
    }

    /**
     *  Convenience method to write a String to the filesystem
     * 
     * @param body String               The body of the file
     * @param path String               The path within the filesystem
     */
    public static void writeStringToFileSystem(String body, String path)
    {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        try
        {
            fos = new FileOutputStream(path);
            // The body is always encoded as UTF-8, whatever the platform default charset is.
            // FileReader-based reads in this class use the platform default instead.
            osw = new OutputStreamWriter(fos, "UTF-8");

            // The writer is flushed before the finally block so buffered characters reach the file
            // stream before it is closed.
            osw.write(body);
            osw.flush();
        }
        catch (Exception e)
        {
            FileHelper.log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        finally
        {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(osw);
        }
    }

    /**
     *  Ensure the path has a trailing file separator.
     * 
     * @param path String               A filesystem path we want the trailing file separator on
     */
    public static String ensureTrailingFileSeparator(String path)
    {
        if (StringUtils.isNotBlank(path))
        {
            // The check uses File.separator, which depends on the platform ('\' on Windows, '/'
            // elsewhere). A path ending in the other separator still gets one appended.
            if (StringUtils.lastIndexOf(path, File.separator) != (path.length() - 1))
            {
                path += File.separator;
            }
        }
        return path;
    }

    /**
     *  Remove the trailing file separator.
     * 
     * @param path String               A filesystem path we want the trailing file separator removed
     */
    public static String removeTrailingFileSeparator(String path)
    {
        if (StringUtils.isNotBlank(path))
        {
            // Removes only one trailing separator of the platform kind, so "dir//" becomes "dir/".
            // Null and blank paths are returned as they are.
            if (StringUtils.lastIndexOf(path, File.separator) == (path.length() - 1))
            {
                path = path.substring(0, path.length() - 1);
            }
        }

        return path;
    }

    /**
     *  Ensure the url has a trailing slash.
     * 
     * @param url String               A url we want the trailing slash on
     */
    public static String ensureTrailingSlash(String url)
    {
        if (StringUtils.isNotBlank(url))
        {
            // Blank or null URLs are returned unchanged, so no bare "/" is ever produced.
            if (StringUtils.lastIndexOf(url, "/") != (url.length() - 1))
            {
                url += "/";
            }
        }
        return url;
    }
    
    /**
     * Saves java object to specified file. This method deletes file if it already exists. Throws
     * java.io.IOException if any error occured while saving.
     * 
     * @param obj Object
     * @param file File
     * @throws IOException
     */
    public static void saveToSer(Object obj, File file) throws IOException
    {
        // An existing file is deleted first so that createNewFile below returns true. If either
        // step fails, nothing is written and an IOException carries the absolute path.
        if (file.exists() && !file.delete())
        {
            throw new IOException("Unsuccessful deleting file: " + file.getAbsolutePath());
        }
        if (!file.createNewFile())
        {
            throw new IOException("Unsuccessful creating file: " + file.getAbsolutePath());
        }
    
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.close();
        }
        finally
        {
            IOUtils.closeQuietly(fos);
        }
    }
    
    /**
     * Retrives java object from file. Throws java.io.IOException or java.lang.ClassNotFoundException
     * if any error occured while reading.
     * 
     * @param file File
     * @return Object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object getFromSer(File file) throws IOException, ClassNotFoundException {
        // The stream is closed whether or not readObject returns normally.
        FileInputStream fis = new FileInputStream(file);
        try
        {
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object o = ois.readObject();
            ois.close();
            return o;
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }
    
    /**
     * Converts any character which cannot be used in a filename and replaces it with it's percent encoded value
     * 
     * "
     * *
     * /      this will get confused with linux directory separators
     * :      this will get confused with windows drive letter separation
     * <
     * >
     * ?
     * \      this will get confused with windows directory separators
     * |      this will get confused with piped commands
     * 
     * @param String fileName.  The name of the file. 
     * @return String fileName. The name of the file converted as necessary for usage as a filename.
     */
    public static String safeFileName(String fileName)
    {
        // Null is passed through rather than rejected, unlike the other helpers in this class.
        if (fileName == null)
        {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        
        char[] unsafeChars = fileName.toCharArray();
        for (char c : unsafeChars)
        {
            // Each listed character is written as '%' plus its upper-case hex code, so '"' (34)
            // becomes "%22" and '<' (60) becomes "%3C". The upper-casing matters only for codes
            // whose hex form has letters. The '%' character itself is not encoded.
            switch(c)
            {
                case 34:    // "
                    sb.append('%').append(Integer.toHexString(34).toUpperCase());
                    break;
                case 42:    // *
                    sb.append('%').append(Integer.toHexString(42).toUpperCase());
                    break;
                case 47:    // /
                    sb.append('%').append(Integer.toHexString(47).toUpperCase());
                    break;
                case 58:    // :
                    sb.append('%').append(Integer.toHexString(58).toUpperCase());
                    break;
                case 60:    // <
                    sb.append('%').append(Integer.toHexString(60).toUpperCase());
                    break;
                case 62:    // >
                    sb.append('%').append(Integer.toHexString(62).toUpperCase());
                    break;
                case 63:    // ?
                    sb.append('%').append(Integer.toHexString(63).toUpperCase());
                    break;
                case 92:    // \
                    sb.append('%').append(Integer.toHexString(92).toUpperCase());
                    break;
                case 124:   // |
                    sb.append('%').append(Integer.toHexString(124).toUpperCase());
                    break;
                default:    // acceptable character for filename
                    sb.append(c);
                    break;
            }
        }
        
        return sb.toString();
    }
    
    /**
     * <p>Returns a platform-independent representation of the given path:</p>
     * 
     * <p>All occurences of DOS directory separator ('\') will be replaced
     * with Unix directory separator ('/').</p>
     *
     * <p>If the given path is empty according to
     * <code>StrUtil.isEmpty</code>, the given path will be returned.</p>
     * 
     * @param path The path to cleanup.
     * @return The cleaned-up path representation.
     */
    public static String getPlatformNeutralPath(String path)
    {
        if (StrUtil.isEmpty(path))
        {
            return path;
        }
        
        // replace all DOS slashes with Unix slashes
        path = StrUtil.replaceString(path, "\\", "/");
        
        return path;
    }

    /**
     * <p>Checks if the two given paths denote equal
     * <code>java.io.File</code> objects.</p>
     * 
     * <p>If both paths are <code>null</code> or empty String,
     * <code>true</code> will be returned.</p>
     * 
     * @param path1 The first path to compare.
     * @param path2 The second path to compare.
     * @return <code>true</code> if both paths are equal, <code>false</code>
     * otherwise.
     */
    public static boolean arePathsEqual(String path1, String path2)
    {
        // null or empty path?
        if (StrUtil.isEmpty(path1) && StrUtil.isEmpty(path2))
        {
            return true;
        }
        
        // one path null or empty, other non-null content?
        if (   (   StrUtil.isEmpty(path1)
                && !StrUtil.isEmpty(path2))
            || (!  StrUtil.isEmpty(path1)
                &&  StrUtil.isEmpty(path2)))
        {
            return false;
        }

        File f1 = new File(path1);
        File f2 = new File(path2);
        
        // delegate to java.io.File
        return f1.equals(f2);
    }

    /**
     * @return the path moved from under the old base to the same place under the new base; a
     *         path not under the old base is returned as it is
     */
    public static Path changePathBase(Path path, Path oldBase, Path newBase) {
        if (path == null || oldBase == null || newBase == null || !path.startsWith(oldBase))
            return path;
        return newBase.resolve(oldBase.relativize(path));
    }

    /**
     * @return a file under the root as it is; otherwise the file moved under the root after the
     *         place where the last depth names of the root occur in its path, or the file as it is
     *         when they do not occur
     */
    public static File getRelativePath(File file, File root, int depth) {
        Path f = file.toPath().toAbsolutePath().normalize();
        Path r = root.toPath().toAbsolutePath().normalize();
        int n = r.getNameCount();
        if (f.startsWith(r) || depth < 1 || n < depth)
            return file;
        Path tail = r.subpath(n - depth, n);
        for (int i = f.getNameCount() - depth; i >= 0; i--) {
            if (f.subpath(i, i + depth).equals(tail))
                return i + depth == f.getNameCount() ? root : new File(root, f.subpath(i + depth, f.getNameCount()).toString());
        }
        return file;
    }
}
