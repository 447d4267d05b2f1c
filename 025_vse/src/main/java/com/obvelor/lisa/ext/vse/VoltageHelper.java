/*
 * Wraps a Voltage toolkit LibraryContext to format-preserving encrypt and decrypt field values and
 * to AES encrypt and decrypt strings. It also applies the format-preserving methods to fields
 * inside XML backend responses. A single eager instance builds the shared static context once.
 * Before that, it points the JVM's native library path at a lib directory chosen by the data model
 * and loads the native library. Each encrypt or decrypt call opens its own FPE session named after
 * a VoltageEfpeFormatType constant, and for most formats first consults isFPEDataEncrypted, so
 * values already in the target state pass through unchanged. Response handling looks up field
 * formats per backend and operation in XmlParser.backendOperationMap, rewrites matching tags by
 * string search and hands each value to modifyValue.
 */
package com.obvelor.lisa.ext.vse;

import com.voltage.toolkit.AES;
import com.voltage.toolkit.FPE;
import com.voltage.toolkit.LibraryContext;
import com.voltage.toolkit.ToolkitException;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import noNamespace.FieldDocument;
import noNamespace.OperationDocument;
import noNamespace.RequestDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handling does both encryption and decryption functionality
 */
public class VoltageHelper {
	/**
	 * Used by the response and value rewriting methods; the cryptographic methods print to
	 * standard output instead.
	 */
	private final  static Log log = LogFactory.getLog(VoltageHelper.class.getName());

	/** This is the local libraryContext object */
	private static LibraryContext CTX_INSTANCE = null;

	/**
	 * Authentication method to use with Voltage server.
	 */
	private static final String voltageAuthMethod = "UserPassword";

	/**
	 * Voltage User Name and password to use with Voltage server.
	 */
	private static final String voltageUserName = "VOLTAGE_USER";
	/**
	 * Joined with the user name as "user:password" for the credential argument of every FPE and
	 * AES session in this class.
	 */
	private static final String voltagePassword = "VOLTAGE_PASSWORD";

	/** Name of the system property for DLL/Shared Libraries Path */
	private static final String DLLPATHPROPERTY = "java.library.path";

	/** Name of the system property for DLL/Shared Libraries Path */
	private static final String SUNLIBPATHPROPERTY = "sun.boot.library.path";

	/** Certificate and KeyCache Directory to use with Voltage server. */
	private static final String keyCacheDir = "./voltageKeyCache";

	/**
	 * Relative like keyCacheDir, so both resolve against the working directory at the moment
	 * LibraryContext is built.
	 */
	private static final String trustStoreDir = "./voltageTrustStore";

	// Voltage Key Server Primary URL
	private static final String keyServerURL = "https://voltage-keys.example/policy/clientPolicy.xml";

	/**
	 * Name of the native Voltage library.
	 */
	private static String voltageNativeLibrayName = "vibesimplejava";

	/**
	 * Path of the native Voltage library, relative to the working directory.
	 * Default is set as lib
	 */
	private static String voltageNativeLibrayPath = "lib";

	/** Identity String used by Voltage. */
	private static final String FPEIdentity = "fpe-identity@identity.example";

	/**
	 * Must stay below the other static fields: voltageNativeLibrayName and voltageNativeLibrayPath
	 * are not final, so they would still be null if the constructor ran first, and the explicit
	 * null initializer of CTX_INSTANCE would wipe out a context created earlier.
	 */
	private static final VoltageHelper INSTANCE = new VoltageHelper();

	/**
	 * Exceptions are printed and swallowed so class initialisation still completes; if setup
	 * fails, CTX_INSTANCE stays null for every later call.
	 */
	private VoltageHelper() {

		try {
			if (CTX_INSTANCE == null) {
				getLibraryContext();
			}
		} catch (ToolkitException te) {
			te.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Setup already ran during class initialisation, so callers only receive the instance and
	 * never trigger context creation themselves.
	 */
	public static VoltageHelper getInstance() {
		return INSTANCE;
	}
	/**
	 * @return LibraryContext Returns the instance of the LibraryContext for
	 *         encryption and decryption.
	 * @throws Exception
	 */

	private static synchronized LibraryContext getLibraryContext()
			throws ToolkitException, Exception {

		if (CTX_INSTANCE == null) {

			// The path properties have to be changed before loadLibrary, because the loader
			// searches the directories listed there.
			verifyOSAndAssignDLLOrSOPathnName();

			try {
				// Any Throwable, including a link error when the library is not found, is printed
				// and dropped, so constructing the LibraryContext below is still attempted.
				System.loadLibrary(voltageNativeLibrayName);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

	        System.out.println("TrustStore Dir --> " + trustStoreDir);
	        System.out.println("keyCacheDir  --> " + keyCacheDir);
	        System.out.println("keyServerURL  --> " + keyServerURL);

			// CTX_INSTANCE is assigned only after the constructor returns, so a ToolkitException
			// here leaves it null and propagates to the constructor's catch.
			CTX_INSTANCE = new LibraryContext(0, 0, keyServerURL, keyCacheDir,
					"", trustStoreDir);
		}
		return (CTX_INSTANCE);
	}

	/**
	 * Prepends the working-directory lib folder and then its architecture subfolder to both
	 * library path properties, then clears the class loader's cached path list so the next
	 * System.loadLibrary rereads them.
	 */
	private static void verifyOSAndAssignDLLOrSOPathnName() {

		String osDataModel = System.getProperty("sun.arch.data.model");
		String osName = System.getProperty("os.name");


		System.out.println("Os Data Model --> " + osDataModel);
		System.out.println("Os osName --> " + osName);

		// Example with user.dir "/app", file separator "/", path separator ":" and an old value X:
		// the property becomes "/app/lib:X:".
		System.setProperty(DLLPATHPROPERTY,
				(System.getProperty("user.dir") + System
						.getProperty("file.separator") + voltageNativeLibrayPath)
						+ System.getProperty("path.separator")
						+ System.getProperty(DLLPATHPROPERTY)
						+ System.getProperty("path.separator"));

		System.setProperty(SUNLIBPATHPROPERTY,
						(System.getProperty("user.dir") + System
								.getProperty("file.separator") + voltageNativeLibrayPath)
								+ System.getProperty("path.separator")
								+ System.getProperty(SUNLIBPATHPROPERTY)
								+ System.getProperty("path.separator"));

		System.out.println("DLL Property  " + System.getProperty(DLLPATHPROPERTY));
		System.out.println("SUNLIBPATHPROPERTY  "
				+ System.getProperty(SUNLIBPATHPROPERTY));

		// voltageNativeLibrayPath is static and rewritten here, so every run appends to it again.
		// A data model other than 32 or 64 leaves it as lib. If the property is missing, equals
		// throws NullPointerException, which ends up in the constructor's catch.
		if (osDataModel.equals("32")) {
			voltageNativeLibrayPath = new StringBuilder(voltageNativeLibrayPath).append(
					System.getProperty("file.separator"))
					.append("voltage")
					.append(System.getProperty("file.separator"))
					.append("dll_32bit").toString();
		} else if (osDataModel.equals("64")) {
			voltageNativeLibrayPath = new StringBuilder(voltageNativeLibrayPath).append(
					System.getProperty("file.separator"))
					.append("voltage")
					.append(System.getProperty("file.separator"))
					.append("dll_64bit").toString();
		}

		// Continuing the example for a 64-bit model, java.library.path becomes
		// "/app/lib/voltage/dll_64bit:/app/lib:X::", so the architecture folder is searched first.
		System.setProperty(DLLPATHPROPERTY,
				(System.getProperty("user.dir") + System
						.getProperty("file.separator") + voltageNativeLibrayPath)
						+ System.getProperty("path.separator")
						+ System.getProperty(DLLPATHPROPERTY)
						+ System.getProperty("path.separator"));

		System.setProperty(SUNLIBPATHPROPERTY,
				(System.getProperty("user.dir") + System
						.getProperty("file.separator") + voltageNativeLibrayPath)
						+ System.getProperty("path.separator")
						+ System.getProperty(SUNLIBPATHPROPERTY)
						+ System.getProperty("path.separator"));

		// force the class loader to re-read the library path
		try {
			// ClassLoader keeps the parsed library path in the static sys_paths field; setting it
			// to null through reflection makes the next loadLibrary parse the updated property.
			// Each reflection failure is only printed, and the old cached list then stays in
			// effect.
			Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			fieldSysPath.set(null, null);
			System.out.println("Properties After Resetting " + System.getProperties());
			System.out.println("\n\n Java Library Path - "+DLLPATHPROPERTY+"  --> "+System.getProperty(DLLPATHPROPERTY));
		} catch (SecurityException e) {
			System.out.println("Security Exception thrown while trying to "
					+ "re-initialize java library path " + e);
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			System.out.println("Field Sys_path doesn't exist in the JVM " + e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			System.out.println("Illegal Argument Exception thrown while trying to "
					+ "re-initialize java library path " + e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("Illegal Access Exception thrown while trying to "
					+ "re-initialize java library path " + e);
			e.printStackTrace();
		}
	}



	/**
	 * Method checks whether the data passed is already encrypted or not. It
	 * determines based on the field type of the data which has to be passed.
	 * Upon the receipt of the field type, last character of the data is
	 * checked against the characters allowed in plain data of that field
	 * type. If the last character falls outside of them, then returns true,
	 * else false.
	 *
	 * @param data
	 * @param IDENTITY_STRING
	 * @return
	 *
	 */
	public boolean isFPEDataEncrypted(String data,
			VoltageEfpeFormatType IDENTITY_STRING) {

		// Null data throws NullPointerException here and empty data throws
		// ArrayIndexOutOfBoundsException two lines down, so callers must pass at least one
		// character.
		char[] dataCharArr = data.toCharArray();
		int len = dataCharArr.length;
		char lastChar = dataCharArr[len - 1];

		// skip trailing dashes
		for (int i = len - 1; i > 0; i--) {
			// The scan stops at index 1, so index 0 is never chosen by it; if every later
			// character is a dash, lastChar keeps the final dash. Example: "123-45-" yields '5'.
			if (dataCharArr[i] != '-') {
				lastChar = dataCharArr[i];
				System.out.println("Last Char -> " + lastChar);
				break;
			}
		}

		// Each case reports encrypted when lastChar falls outside the plain-text alphabet of that
		// format. Formats without a case, such as B64_GENERIC, reach default and report false.
		switch (IDENTITY_STRING) {
		case DRIVER_LIC_NUM:
			// alphanumeric + special characters
			int ascii = lastChar;
			// Plain here means one of the four listed character codes, a character from '-' to
			// '/', an uppercase letter or a digit; a lowercase 'x', for example, returns true.
			if (ascii != 32 && ascii != 35 && ascii != 42 && ascii != 95
					&& (ascii < (int) '-' || ascii > (int) '/')
					&& !hasUpperCaseCharacter(lastChar) && !isNumeral(lastChar)) {
				return true;
			}
			break;

		case ALPHANUM_SSN:
			// numerals and uppercase letters
			if (!isNumeral(lastChar) && !hasUpperCaseCharacter(lastChar)) {
				return true;
			}
			break;

		case ALLNUM_SSN:
			// numerals only
			if (!isNumeral(lastChar)) {
				return true;
			}
			break;

		case BIRTH_DATE:
			// numerals, colons & dashes
			for (int i = len - 1; i > 0; i--) {
				// Rescans from the end and overrides the dash-only result, also skipping colons,
				// so "12:" yields '2'.
				if (dataCharArr[i] != (char) 58 && dataCharArr[i] != '-') {
					lastChar = dataCharArr[i];
					System.out.println("Last Char -> " + lastChar);
					break;
				}
			}
			if (!isNumeral(lastChar)) {
				return true;
			}
			break;

		case ALLNUM_PIN:
			// numerals only, skipping padding and replaced characters
			for (int i = len - 1; i > 0; i--) {
				// Skips the listed padding and replacement codes; ALPHANUM_PIN and MOBILITY_LOC
				// use the same list, and PSWD_HINT uses it without the first code.
				if (dataCharArr[i] != (char) 32
						&& dataCharArr[i] != (char) 45
						&& dataCharArr[i] != (char) 38
						&& dataCharArr[i] != (char) 59
						&& dataCharArr[i] != (char) 64
						&& dataCharArr[i] != (char) 92
						&& dataCharArr[i] != (char) 94
						&& dataCharArr[i] != (char) 124) {
					lastChar = dataCharArr[i];
					System.out.println("Last Char -> " + lastChar);
					break;
				}
			}
			if (!isNumeral(lastChar)) {
				return true;
			}
			break;

		case ALPHANUM_PIN:
			// numerals and uppercase letters, skipping padding and replaced characters

			for (int i = len - 1; i > 0; i--) {
				if (dataCharArr[i] != (char) 32
						&& dataCharArr[i] != (char) 45
						&& dataCharArr[i] != (char) 38
						&& dataCharArr[i] != (char) 59
						&& dataCharArr[i] != (char) 64
						&& dataCharArr[i] != (char) 92
						&& dataCharArr[i] != (char) 94
						&& dataCharArr[i] != (char) 124) {
					lastChar = dataCharArr[i];
					System.out.println("Last Char -> " + lastChar);
					break;
				}
			}
			if (!isNumeral(lastChar) && !hasUpperCaseCharacter(lastChar)) {
				return true;
			}
			break;

		case BANK_NUM:
			// specific check - numerals only
			if (lastChar != ' ' && !hasUpperCaseCharacter(lastChar)
					&& !isNumeral(lastChar)) {
				return true;
			}
			break;

		case PSWD_HINT:
			// specific check- alphanumeric + limited special characters
			// refetch lastChar
			for (int i = len - 1; i > 0; i--) {
				if (dataCharArr[i] != (char) 45 && dataCharArr[i] != (char) 38
						&& dataCharArr[i] != (char) 59
						&& dataCharArr[i] != (char) 64
						&& dataCharArr[i] != (char) 92
						&& dataCharArr[i] != (char) 94
						&& dataCharArr[i] != (char) 124) {
					lastChar = dataCharArr[i];
					System.out.println("Last Char -> " + lastChar);
					break;
				}
			}
			// Space, '?', uppercase letters and digits are plain, so a lowercase final letter
			// counts as encrypted for this format.
			if (lastChar != ' ' && lastChar != '?'
					&& !hasUpperCaseCharacter(lastChar) && !isNumeral(lastChar)) {
				return true;
			}
			break;

		case MOBILITY_LOC: // numbers only
			// also - &;@\\^| //padding and replaced characters

			for (int i = len - 1; i > 0; i--) {
				if (dataCharArr[i] != (char) 32
						&& dataCharArr[i] != (char) 45
						&& dataCharArr[i] != (char) 38
						&& dataCharArr[i] != (char) 59
						&& dataCharArr[i] != (char) 64
						&& dataCharArr[i] != (char) 92
						&& dataCharArr[i] != (char) 94
						&& dataCharArr[i] != (char) 124) {
					lastChar = dataCharArr[i];
					System.out.println("Last Char -> " + lastChar);
					break;
				}
			}

			if (!isNumeral(lastChar)) {
				return true;
			}
			break;

		case CC_NUM:
			// all numbers only
		case CC_VARNUM:
			// Reached by CC_NUM through fall-through as well, so both card formats accept digits
			// only.
			if (!isNumeral(lastChar)) {
				return true;
			}
			break;

		case GENERIC_STRING_PCI:
			// int, char, numeral, special - // any combination of the above
		case GENERIC_STRING:
			// For both generic formats, only a lowercase final character counts as encrypted;
			// digits, uppercase letters and symbols report false.
			if (hasLowerCaseCharacter(lastChar)) {
				return true;
			}
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Method to check, whether the given value has uppercase character or not.
	 * Returns true if it has uppercase letter else false;
	 *
	 * @param dataChar
	 * @return
	 */

	public boolean hasUpperCaseCharacter(char dataChar) {

		int ascii = dataChar;
		if ((ascii >= (int) 'A') && (ascii <= (int) 'Z')) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param dataChar
	 * @return
	 */
	public boolean isNumeral(char dataChar) {
		int ascii = dataChar;
		if ((ascii >= (int) '0') && (ascii <= (int) '9')) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param dataChar
	 * @return
	 */
	public boolean hasLowerCaseCharacter(char dataChar) {

		int ascii = dataChar;
		if ((ascii >= (int) 'a') && (ascii <= (int) 'z')) {
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param dataChar
	 * @return
	 */
	public boolean hasSpecialCharacter(char dataChar) {

		int ascii = dataChar;
		// The last range runs from 'a' to '~', so lowercase letters also return true.
		if ((ascii >= (int) '!') && (ascii <= (int) '/')
				|| (ascii >= (int) ':') && (ascii <= (int) '@')
				|| (ascii >= (int) '[') && (ascii <= (int) '`')
				|| (ascii >= (int) 'a') && (ascii <= (int) '~')) {
			return true;
		}
		return false;
	}

	/**
	 * Method to encrypt the given data and get the encrypted data.
	 *
	 * @param data
	 *            Data which needs to encrypted
	 * @param formatType
	 *            Format in which the data to be encrypted.
	 * @return
	 */

	public String encrypt(String data, VoltageEfpeFormatType formatType) {

		String encryptedData = null;
		System.out.println("CTX_INSTANCE ::" + CTX_INSTANCE);

        System.out.println("format ::" + formatType.name());

		try {
			// Opens a new protect-mode session for each call; the custom format is selected by the
			// enum constant's name, e.g. "formatName=ALLNUM_SSN".
			FPE fpeEncObj = new FPE(CTX_INSTANCE, /* flags: */0, FPEIdentity,
					LibraryContext.getFPE_FORMAT_CUSTOM(), "formatName="
							+ formatType.name(), voltageAuthMethod,
					(voltageUserName + ":" + voltagePassword),
					(int) LibraryContext.MODE_PROTECT);

			// B64_GENERIC skips the already-encrypted check and always encrypts. The raw bytes are
			// Base64 encoded and right-padded with ':' to 15 characters: "abc" encodes to "YWJj"
			// and then gets eleven colons. Values of 15 or more characters get no padding. Base64
			// output has no spaces, so the replace only touches the padding.
			if (formatType.name().equals(
					VoltageEfpeFormatType.B64_GENERIC.name())) {

				byte[] b_str = data.getBytes();
				byte[] b64_b_str = CTX_INSTANCE.Base64Encode(
						LibraryContext.BASE64_NO_NEW_LINE, b_str);
				String b64_str = new String(b64_b_str);
				String pb64_str = String.format("%-15s", b64_str).replace(' ',
						':'); // pad to 15 characters with ':'

				encryptedData = fpeEncObj.Protect(pb64_str);
				System.out.println("Original String \"" + data
						+ "\"   Encoded/Padded: \"" + pb64_str
						+ "\"   Ciphered: \"" + encryptedData + "\"");

			} else {
				// Values that already look encrypted return unchanged, so encrypting the same
				// value twice gives the first ciphertext.
				if (isFPEDataEncrypted(data, formatType)) {
				return data;
				} else {
				encryptedData = fpeEncObj.Protect(data);
				}
			}

			fpeEncObj.delete();

		} catch (ToolkitException e) {
			e.printStackTrace();
        	// The error code fills both halves of the message, and codes 17 and 18 replace the
        	// second half with a name. For example, code 18 throws "Runtime exception18 ::
        	// VT_ERROR_INVALID_INPUT_LENGTH", while code 5 gives "Runtime exception5 :: 5".
        	Integer i = e.getErrorCode();
        	String errorCode = i.toString();
        	Integer i1 = e.getErrorCode();
        	String errorMessage = i1.toString();
           	if (errorCode.equalsIgnoreCase("17"))
        	{
        		errorMessage="VT_ERROR_INVALID_INPUT";
        	}
        	if (errorCode.equalsIgnoreCase("18"))
        	{
        		errorMessage="VT_ERROR_INVALID_INPUT_LENGTH";
        	}
        	StringBuffer message = new StringBuffer();
        	message.append(errorCode);
        	message.append(" :: ");
        	message.append(errorMessage);
        	throw new RuntimeException("Runtime exception"+message);
		}
		return encryptedData;
	}

	/**
	 * Method to encrypt the given data and get the encrypted data.
	 *
	 * @param data
	 *            Data which needs to encrypted
	 * @param formatType
	 *            Format in which the data to be encrypted.
	 * @return
	 * @throws Exception
	 */

	public String encryptProcessor(String data, VoltageEfpeFormatType formatType)
			throws Exception {

		// Follows the same flow as encrypt, but a ToolkitException reaches the caller unchanged
		// and the password is printed only as a mask.
		String encryptedData = null;
		System.out.println("CTX_INSTANCE ::" + CTX_INSTANCE);
		System.out.println("voltagePropertiesHelper.getVoltageAuthMethod() ::"
				+ voltageAuthMethod);
        System.out.println("voltagePropertiesHelper.getVoltageUserName() ::"
				+ voltageUserName);
        System.out.println("voltagePropertiesHelper.getVoltagePassword() ::"
						+ "****");
        System.out.println("format ::" + formatType.name());

		try {
			FPE fpeEncObj = new FPE(CTX_INSTANCE, /* flags: */0, FPEIdentity,
					LibraryContext.getFPE_FORMAT_CUSTOM(), "formatName="
							+ formatType.name(), voltageAuthMethod,
					(voltageUserName + ":" + voltagePassword),
					(int) LibraryContext.MODE_PROTECT);

			if (formatType.name().equals(
					VoltageEfpeFormatType.B64_GENERIC.name())) {
				byte[] b_str = data.getBytes();
				byte[] b64_b_str = CTX_INSTANCE.Base64Encode(
						LibraryContext.BASE64_NO_NEW_LINE, b_str);
				String b64_str = new String(b64_b_str);
				String pb64_str = String.format("%-15s", b64_str).replace(' ',
						':'); // pad to 15 characters with ':'

				encryptedData = fpeEncObj.Protect(pb64_str);
				System.out.println("Original String \"" + data
						+ "\"   Encoded/Padded: \"" + pb64_str
						+ "\"   Ciphered: \"" + encryptedData + "\"");

			} else {

				if (isFPEDataEncrypted(data, formatType)) {
					return data;
				} else {
					encryptedData = fpeEncObj.Protect(data);
				}
			}
			fpeEncObj.delete();

		} catch (ToolkitException e) {
			throw e;
		}

		return encryptedData;
	}

	/*
	 * Decrypts the given data. B64_GENERIC values are Base64 decoded after
	 * decryption; data that does not look encrypted is returned as is.
	 */
	public String decrypt(final String encryptedData,
			VoltageEfpeFormatType formatType) {

		String decryptedData = null;
		String dec_pb64 = null;

		try {

			// Opens an access-mode session with the same formatName string that encrypt builds, so
			// a value must be decrypted with the format it was encrypted under.
			FPE fpeDecObj = new FPE(CTX_INSTANCE, /* flags: */0, FPEIdentity,
					LibraryContext.getFPE_FORMAT_CUSTOM(), "formatName="
							+ formatType.name(), voltageAuthMethod,
					voltageUserName + ":" + voltagePassword,
					(int) LibraryContext.MODE_ACCESS);

			if (formatType.name().equals(
					VoltageEfpeFormatType.B64_GENERIC.name())) {

				// Reverses encrypt's padding: colons become spaces and trim removes them, so
				// "YWJj" plus colons decodes back to "abc". Both directions convert between String
				// and bytes with the platform default charset.
				dec_pb64 = fpeDecObj.Access(encryptedData).replace(':', ' ')
						.trim();
				byte[] b64_b_strd = dec_pb64.getBytes();
				byte[] b_strd = CTX_INSTANCE.Base64Decode(0, b64_b_strd);
				decryptedData = new String(b_strd);

			} else {

				// Values that do not look encrypted are returned as they are and are never passed
				// to Access.
				if (!isFPEDataEncrypted(encryptedData, formatType)) {
					return encryptedData;
				} else {

					decryptedData = fpeDecObj.Access(encryptedData);

				}
			}

			fpeDecObj.delete();

		} catch (ToolkitException e) {
			// On a toolkit failure the error is printed and null is returned.
			e.printStackTrace();
		}

		return decryptedData;
	}

	/*
	 * Decrypts the given data, passing toolkit errors to the caller.
	 * B64_GENERIC values are Base64 decoded after decryption; data that does
	 * not look encrypted is returned as is.
	 */
	public String decryptProcessor(final String encryptedData,
			VoltageEfpeFormatType formatType) throws Exception {

		String decryptedData = null;
		String dec_pb64 = null;

		try {

			FPE fpeDecObj = new FPE(CTX_INSTANCE, /* flags: */0, FPEIdentity,
					LibraryContext.getFPE_FORMAT_CUSTOM(), "formatName="
							+ formatType.name(), voltageAuthMethod,
					voltageUserName + ":" + voltagePassword,
					(int) LibraryContext.MODE_ACCESS);

			if (formatType.name().equals(
					VoltageEfpeFormatType.B64_GENERIC.name())) {

				dec_pb64 = fpeDecObj.Access(encryptedData).replace(':', ' ')
						.trim();
				byte[] b64_b_strd = dec_pb64.getBytes();
				byte[] b_strd = CTX_INSTANCE.Base64Decode(0, b64_b_strd);
				decryptedData = new String(b_strd);

			} else {

				if (!isFPEDataEncrypted(encryptedData, formatType)) {
					return encryptedData;
				} else {

					decryptedData = fpeDecObj.Access(encryptedData);

				}
			}

			fpeDecObj.delete();

		} catch (ToolkitException e) {
			throw e;
		}

		return decryptedData;
	}

	/*
	 * Implementation of AES encryption
	 */
	public String aesEncrypt(final String plainData) {
        byte[] encBytes = (byte[]) null;
	    String encryptedData=null;

		try {
			// Generate IV of 16 bytes (AES specific) of random data out of
			// Java's SecureRandom
			SecureRandom random = new SecureRandom();
			// Each call draws a fresh 16-byte random IV, the AES block size, so equal inputs give
			// different ciphertexts.
			byte[] ivBytes = new byte[16];
			random.nextBytes(ivBytes);

			// Opened a session with AES encryption scheme
			AES aesEncObj = new AES(CTX_INSTANCE, FPEIdentity,
					voltageAuthMethod, (voltageUserName + ":" + voltagePassword),
					LibraryContext.IBSE_AES_CBC, ivBytes,
					(int) LibraryContext.MODE_PROTECT);

			byte[] plaintextBytes = plainData.getBytes();
			byte[] ciphertextBytes = aesEncObj.Protect(plaintextBytes);

			System.out.println(Arrays.toString(ciphertextBytes));
			System.out.println("SIZE=" + ciphertextBytes.length);

			// Base 64 encoded
			byte[] b64ciphertextBytes = CTX_INSTANCE.Base64Encode(0,
					ciphertextBytes);
			encryptedData = new String(b64ciphertextBytes);

			System.out.println(encryptedData);
			System.out.println("Size=" + encryptedData.length());

		} catch (ToolkitException e) {
	        // On a toolkit failure the error is printed and null is returned.
	        e.printStackTrace();
		}

		return encryptedData;
	}

	/*
	 * Implementation of AES decryption
	 */
	public String aesDecrypt(String encryptedData) {
		String decryptedData = null;

		try {
			// Opened a session with a AES decryption scheme
			AES aesDecObj = new AES(CTX_INSTANCE, FPEIdentity,
					voltageAuthMethod, (voltageUserName + ":" + voltagePassword),
					LibraryContext.IBSE_AES_CBC, null,
					(int) LibraryContext.MODE_ACCESS);

			// Base64 decode before decrypting
			byte[] tmpb64ciphertextBytes = encryptedData.getBytes();
			// Undoes aesEncrypt's last step by decoding Base64 before Access. This session is
			// opened with a null IV.
			byte[] tmpciphertextBytes = CTX_INSTANCE.Base64Decode(0,
					tmpb64ciphertextBytes);

			byte[] resultBytes = aesDecObj.Access(tmpciphertextBytes);
			decryptedData = new String(resultBytes);
			System.out.println( decryptedData );

		} catch (ToolkitException e) {
			// On a toolkit failure the error is printed and null is returned.
			e.printStackTrace();
		}

		return decryptedData;
	}


	/**
	 * Demonstration run. B64_GENERIC has no case in isFPEDataEncrypted, so both checks print
	 * false, and the value goes through the padded Base64 path in both directions.
	 */
	public static void main(String[] args) {


		 VoltageHelper test = VoltageHelper.getInstance();

		 Date d = new Date();
		 SimpleDateFormat sss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 System.out.println(" Date - "+sss.format(d));

		 VoltageEfpeFormatType formatType = VoltageEfpeFormatType.B64_GENERIC;

		String data = "sampleSecAns2";
		String IDENTITY_STRING = "B64_GENERIC";

		String encData = "";
		System.out.println("is Data Encrypted .. " + data + " :> "  +  test.isFPEDataEncrypted(data, VoltageEfpeFormatType.valueOf(IDENTITY_STRING)));
		 try{
			 encData = test.encrypt(data, formatType);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		System.out.println("Encrypted Data - "+encData);

		System.out.println("is Data Encrypted .. " + encData + " :> "  + test.isFPEDataEncrypted(encData, VoltageEfpeFormatType.valueOf(IDENTITY_STRING)));

		String decData = test.decrypt(encData, formatType);
		System.out.println("DeCrypted Data - "+decData);
	}



	  /**
	   * Resolves an operation to its configured key. It returns null when the map or backend is
	   * absent, and the exact key when one exists. Otherwise it returns the first key, in the
	   * map's iteration order, that the operation ends with, ignoring case. For example,
	   * "getCustomerSSN" resolves to a key "CustomerSSN".
	   */
	  public String isEncrypted(String backend, String operation) {
		    if (XmlParser.backendOperationMap == null || XmlParser.backendOperationMap.get(backend) == null )
		      return null;
		    Map<String, OperationDocument.Operation> operationMap = XmlParser.backendOperationMap.get(backend);
		    if (operationMap.containsKey(operation)) {
		      return operation;
		    }
		    for (String operationName : operationMap.keySet()) {
		      if (operation.toUpperCase().endsWith(operationName.toUpperCase()))
		        return operationName;
		    }
		    return null;
		  }


		public String decryptField(String backend, String operation,String name,String value){
			// Backend and operation must be exact keys here, with no suffix matching; a missing
			// one makes get throw NullPointerException.
			OperationDocument.Operation operationInfo = XmlParser.backendOperationMap.get(backend).get(operation);
			RequestDocument.Request req = operationInfo.getRequest();
			if(req!=null){
				FieldDocument.Field[] fieldArr = req.getFieldArray();

				if(fieldArr!=null){
					for(FieldDocument.Field field :fieldArr){
						if(field!=null){
							// The first request field whose name the given name ends with,
							// ignoring case, decides the outcome. A null format returns the value
							// unchanged, and an unknown format name makes Enum.valueOf throw
							// IllegalArgumentException.
							if(name.toUpperCase().endsWith(field.getFieldName().toUpperCase())){
								if(field.getFieldFormat()!=null){
						          value = decrypt(value, Enum.valueOf(VoltageEfpeFormatType.class, field.getFieldFormat()));
								}
								break;
							}
						}
					}
				}
			}
			return value;
		}


		public String encryptDecryptResponse(String backend, String operation, String response,boolean isEncrypted)
		  {
			log.debug("Entering EncryptDecryptResponse");
		    // Each missing level (map, backend, operation or response definition) is only logged,
		    // and the response is returned untouched.
		    if (XmlParser.backendOperationMap != null)
		    {
		      if (XmlParser.backendOperationMap.get(backend) == null)
		      {
		    	  log.debug(backend+" notfound");
		      }
		      else if (XmlParser.backendOperationMap.get(backend).get(operation) == null)
		      {
		    	  log.debug("Operation is null");
		      }
		      else if (XmlParser.backendOperationMap.get(backend).get(operation).getResponse() == null)
		      {
		    	  log.debug("Response is null");
		      }
		      else
		      {
		      FieldDocument.Field[] fieldArr = XmlParser.backendOperationMap.get(backend).get(operation).getResponse().getFieldArray();

		      // isEncrypted true means the response holds ciphertext to decrypt; false means plain
		      // values to encrypt.
		      response=getEncrypedDecrypedMessage(fieldArr,response,isEncrypted,backend);
		      }
		    }
		    else {
		    	log.debug("Map is null");
		    }
		    log.debug("Exiting EncryptDecryptResponse");
		    return response;
		  }


		public String getEncrypedDecrypedMessage(FieldDocument.Field[] modifiedResponseconditionList, String backendResponse,boolean isEncrypted,String backend)
		{
			log.debug("Entering GetEncrypedDecrypedMessage");
			String oldTag = null;
			String valueFromXML = null;
			String newResponse=null;
			String name=null;
			String format = null;
			int beginIndex=0;
			int endIndex=0;

			for (FieldDocument.Field field : modifiedResponseconditionList) {
			name = field.getFieldName();
			format = field.getFieldFormat();
			String modifiedNewTag = "";
		    int k=0;
		    // BIM responses carry the field name in a <tag> element followed by its <value>
		    if(backend.equalsIgnoreCase("BIM")){
            // A BIM field absent from the response is skipped. Otherwise the search for the
            // following value element starts at its tag, so the value paired with that tag is the
            // one rewritten.
            if(backendResponse.indexOf("<tag>"+name+"</tag>")==-1) continue;

            k=backendResponse.indexOf("<tag>"+name+"</tag>");
            name="value";}


           // pick up the namespace prefix of the element
           if(backendResponse.indexOf(":"+name)!=-1){
		     // Takes the text between the first '/' after the name and the next ':', colon
		     // included. For "<ns:ssn>123</ns:ssn>", l is 12, m is 15 and the prefix is "ns:",
		     // giving "ns:ssn".
		     int l=backendResponse.indexOf("/",backendResponse.indexOf(name));
		     int m=backendResponse.indexOf(":",l);
		     String prefix = backendResponse.substring(l+1,m+1);
		     name=prefix+name;
		   }

		    int i;
	        int j;
	        // Continuing the example with k 0: i is 0 and j is 11. beginIndex is 1+6+1=8, the next
	        // occurrence of the name is at 13, so endIndex becomes 11, k becomes 20 and the value
	        // is "123". The next search from 20 finds nothing and the loop ends.
	        while (  (i =  backendResponse.indexOf("<"+ name+">",k))!=-1  && (j = backendResponse.indexOf("</"+ name+">",k))!=-1 &&  i < j)
		      {
	            beginIndex = backendResponse.indexOf(name,k) + name.length()+1;
		        endIndex = backendResponse.indexOf(name, beginIndex);
		        k=endIndex+name.length()+1;
		        // Backing off two characters drops the "</" that precedes the closing name.
		        endIndex=endIndex-2;
		        log.debug("beginIndex value:"+beginIndex);
		        log.debug("endIndex value:"+endIndex);
		        valueFromXML = backendResponse.substring(beginIndex,endIndex);

		        if (valueFromXML!=null && valueFromXML.length()>0){

		        	String modifiedValue=null;
		        	log.debug("Field Name of Response: "+name);
		        	log.debug("Field Value From Response:"+valueFromXML);
		        	// Values already inside CDATA are left alone, which keeps wrapped output from
		        	// being processed again. TLG output is not wrapped, so this does not apply to
		        	// it.
		        	if(!valueFromXML.contains("<![CDATA[")){
		        	modifiedValue=modifyValue(format, valueFromXML, isEncrypted);
		        	if("TLG".equals(backend)){
	                     modifiedNewTag ="<" + name + ">" + modifiedValue + "</"+ name + ">";
	                     }else{
	                     modifiedNewTag ="<" + name + ">" +"<![CDATA["+ modifiedValue + "]]>"  +"</"+ name + ">";
	                     }
		        	oldTag  = "<" + name + ">" + valueFromXML + "</"+ name + ">";
		        	// String.replace swaps every identical occurrence of the old tag in the
		        	// response, not only the one just read.
		        	newResponse= backendResponse.replace(oldTag,modifiedNewTag);
		        	backendResponse=newResponse;
		        	}
                  log.debug("Modified Value:"+modifiedValue);
		        }
		      }
			}
			log.debug("Exiting GetEncrypedDecrypedMessage");
					return backendResponse;
		 }

		/**
		 * isEncrypted true decrypts the value and false encrypts it. Any Throwable, such as
		 * IllegalArgumentException from an unknown format name, is logged and yields null.
		 */
		public String modifyValue(String format, String value, boolean isEncrypted)
		{

			String modifiedValue=null;
			try
			{
			if (isEncrypted)
			{
				log.debug("Inside isEncryped");
				modifiedValue = decrypt(value,Enum.valueOf(VoltageEfpeFormatType.class, format));
			}else
			{
				log.debug("Inside isDecryped");
				// birth dates are wrapped in /* */
				if("BIRTH_DATE".equals(format)){
				int beginIndex = value.indexOf("/*")+2;
		        int endIndex = value.indexOf("*/");
		        value=value.substring(beginIndex, endIndex);
				}
				// A four-character value for any format whose name contains SSN is returned
				// without encryption.
				if(format.contains("SSN") && value.length()==4){
					log.debug("Last Four SSN so returning");
					return value;
				}
				modifiedValue = encrypt(value,Enum.valueOf(VoltageEfpeFormatType.class, format));
			}
			}catch(Throwable e)
			{
				log.debug("Exception from modify value: "+e.getMessage());
			}
			return modifiedValue;
		}


}
