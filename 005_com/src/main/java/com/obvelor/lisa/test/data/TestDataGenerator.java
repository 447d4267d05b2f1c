/*
 * Supplies realistic-looking person records (names, addresses, card numbers, SSNs and more) for
 * tests, and hands out single fields of one record by column name. Records come either from a
 * TestData table through JPA, which is filled once from a CSV when first found empty, or straight
 * from the CSV through a shared TestDataReader that starts over at end of file; noDatabase decides
 * which source is used. The CSV is a readable TestData.csv in the home directory if there is one,
 * otherwise a locale-specific bundled resource with an en_US fallback. The header row's column
 * texts become the LOCAL_ names, which generate accepts alongside the fixed names.
 * ensureTestDataExists must run before random rows are drawn from the table, because it sets
 * maxId.
 */
package com.obvelor.lisa.test.data;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.StringGeneratorPattern;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static state is shared by the whole process and guarded by the class lock in the synchronized
 * static methods; an instance only caches one record for generate.
 */
public class TestDataGenerator {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

	/**
	 * Largest id in the TestData table, set by ensureTestDataExists: 0 before it runs, -1 when the
	 * table has no rows, which makes getRandomTestDataFromDb refuse.
	 */
	private static int maxId = 0;
	/**
	 * Seeded from the clock, so the sequence of draws differs between runs and cannot be replayed.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * A TreeSet, so entries that compare equal under StringGeneratorPattern's ordering are stored
	 * only once.
	 */
	private static Set<StringGeneratorPattern> patterns = new TreeSet<StringGeneratorPattern>();
	/**
	 * Names accepted by generate; filled from patterns in the static block and extended by
	 * refreshPatternNameSet.
	 */
	private static Set<String> knownPatternNames = new HashSet<String>();
	private static Log logger = LogFactory.getLog(TestDataGenerator.class);
	/**
	 * Set true only on the database path, so later calls skip the queries; volatile makes a write
	 * from the background thread visible to other threads.
	 */
	private static volatile boolean haveInitializedTestDataTable = false;
	/**
	 * System property holding a SimpleDateFormat pattern for the birthday column of a
	 * user-supplied CSV, for example dd.MM.yyyy; read in TestDataReader.init.
	 */
	private static final String DATE_FORMAT_PROP_NAME = "lisa.testdata.import.datePattern";
	/**
	 * Description text attached to every pattern, read from the resource bundle once at class
	 * load.
	 */
	final static  String source = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.16"); //$NON-NLS-1$

	// All of these fields are based on the column headers from test data file

	@NonNls
	public static final String SSN = "SSN";  //$NON-NLS-1$
	@NonNls
	public static final String CREDIT_CARD = "Credit Card"; //$NON-NLS-1$
	@NonNls
	public static final String CC_EXPIRY = "CC Expiry";  //$NON-NLS-1$
	@NonNls
	public static final String CC_VERIFICATION_CODE = "CC Verification Code"; //$NON-NLS-1$
	@NonNls
	public static final String FIRST_NAME = "First Name"; //$NON-NLS-1$
	@NonNls
	public static final String MIDDLE_INITIAL = "Middle Initial"; //$NON-NLS-1$
	@NonNls
	public static final String LAST_NAME = "Last Name"; //$NON-NLS-1$
	@NonNls
	public static final String STREET_ADDRESS = "Street Address"; //$NON-NLS-1$
	@NonNls
	public static final String CITY = "City"; //$NON-NLS-1$
	@NonNls
	public static final String STATE_CODE = "State Code"; //$NON-NLS-1$
	@NonNls
	public static final String ZIP_CODE = "Zip Code";  //$NON-NLS-1$
	@NonNls
	public static final String COUNTRY = "Country";  //$NON-NLS-1$
	@NonNls
	public static final String EMAIL = "Email";  //$NON-NLS-1$
	@NonNls
	public static final String TELEPHONE = "Telephone";  //$NON-NLS-1$
	@NonNls
	public static final String BIRTHDAY = "Birthday"; //$NON-NLS-1$
	@NonNls
	public static final String UPS_TRACKING_CODE = "UPS Tracking Code"; //$NON-NLS-1$

	// Below are fields to be used if we ever load a local test data file

	public static String LOCAL_SSN = "";
	/**
	 * Column header texts of the CSV, starting with LOCAL_SSN above; empty until the header is
	 * seen in the file (setupLocalFieldNames) or in row 0 of the table (ensureTestDataExists).
	 * generate maps each to the same field as its fixed counterpart.
	 */
	public static String LOCAL_CREDIT_CARD = "";
	public static String LOCAL_CC_EXPIRY = "";
	public static String LOCAL_CC_VERIFICATION_CODE = "";
	public static String LOCAL_FIRST_NAME = "";
	public static String LOCAL_MIDDLE_INITIAL = "";
	public static String LOCAL_LAST_NAME = "";
	public static String LOCAL_STREET_ADDRESS = "";
	public static String LOCAL_CITY = "";
	public static String LOCAL_STATE_CODE = "";
	public static String LOCAL_ZIP_CODE = "";
	public static String LOCAL_COUNTRY = "";
	public static String LOCAL_EMAIL = "";
	public static String LOCAL_TELEPHONE = "";
	public static String LOCAL_BIRTHDAY = "";
	public static String LOCAL_UPS_TRACKING_CODE = "";
	
	/**
	 * Set by getTestDataAsInputStream when the home-directory file is picked and never reset here;
	 * init uses it to choose the birthday date format.
	 */
	private static boolean loadedUserSuppliedCsvFile = false;

	/**
	 * One record per generator instance, drawn on the first generate call, so every field this
	 * instance hands out (name, email, card) belongs to the same person.
	 */
	private TestData testDataSample;
	/**
	 * Shared reader for getRandomTestDataFromFile, created lazily and replaced at end of file;
	 * only touched under the class lock.
	 */
	private static TestDataReader testDataReader;

	static {

		// The sixteen fixed column names become the builtin patterns, each with an empty pattern
		// string.
		patterns.add(new StringGeneratorPattern(SSN, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(CREDIT_CARD, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(CC_EXPIRY, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(CC_VERIFICATION_CODE, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(FIRST_NAME, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(MIDDLE_INITIAL, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LAST_NAME, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(STREET_ADDRESS, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(CITY, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(STATE_CODE, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(ZIP_CODE, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(COUNTRY, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(EMAIL, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(TELEPHONE, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(BIRTHDAY, "", source));//$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(UPS_TRACKING_CODE, "", source));//$NON-NLS-1$

		// Copying the names lets isKnownName do a hash lookup instead of consulting the TreeSet.
		for (StringGeneratorPattern p : patterns) {
			knownPatternNames.add(p.getName());
		}

	}

	/**
	 * Routes to the CSV when noDatabase reports true, otherwise to the table; each call may return
	 * a different record.
	 */
	public synchronized static TestData getRandomTestData() {
		if( noDatabase() ){
			return getRandomTestDataFromFile();
		} else {
			return getRandomTestDataFromDb();
		}
	}

    public synchronized static TestData getRandomTestDataFromDb() {
        // maxId is -1 only after an earlier ensureTestDataExists found the table empty; on the
        // first call it is still 0 and gets set two lines below.
        if( maxId == -1 ){
            throw new IllegalStateException( ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.17") );//$NON-NLS-1$
        }

        ensureTestDataExists();

        EntityManager em = JpaUtil.getReportUtil().getEm();
        // nextInt(maxId) yields 0..maxId-1, so ids 1..maxId are drawn; with maxId 500 a draw of
        // 499 fetches row 500. Row 0, which holds the stored header, is never picked.
        int randomRowId = random.nextInt(maxId) + 1;
        // A gap in the ids makes find return null, and the call then fails rather than drawing
        // again.
        TestData td = em.find(TestData.class, randomRowId);
        if(td != null){
            if( logger.isDebugEnabled() ){
                logger.debug("random td: " + td); //$NON-NLS-1$
            }
            return td;
        }else{
            throw new IllegalStateException( ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.17") );//$NON-NLS-1$
        }
    }
	/**
	 * Hands out records in file order rather than at random; at end of file the reader is closed
	 * and a fresh one reopens the file from the top, so records cycle.
	 */
	public synchronized static TestData getRandomTestDataFromFile() {
		if(testDataReader == null){
			testDataReader = new TestDataReader();
			testDataReader.init();
		}
		TestData td;
		try {
			td = testDataReader.readNext();
			if( td == null ){
				// try to re-init if we arrived at the end of file
				testDataReader.close();
				testDataReader = new TestDataReader();
				testDataReader.init();
				// A fresh reader starts with linesProcessed 0, so its first line is again treated
				// as the header when field 0 is not a number.
				td = testDataReader.readNext();
			}
		} catch (IOException e) {
			throw new IllegalStateException( ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.25") );//$NON-NLS-1$
		}
		// Still null after a reopen means the file yields no usable record, or readNext gave up
		// after too many bad lines.
		if(td == null) {
			throw new IllegalStateException( ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.17") );//$NON-NLS-1$
		}
		return td;
	}

	/**
	 * Exact, case-sensitive match against the fixed and the LOCAL_ names.
	 */
	public static boolean isKnownName(String name) {
		return knownPatternNames.contains(name);
	}

	/**
	 * Unknown names raise IllegalStateException; the pattern argument only affects the credit card
	 * branch.
	 */
	public synchronized String generate(String name, String pattern) throws IllegalArgumentException {
		if (!isKnownName(name)) {
			throw new IllegalStateException(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.18", name));//$NON-NLS-1$
		}

		// The first call draws the record; every later call on this instance reuses it.
		if (testDataSample == null) {
			testDataSample = getRandomTestData();
		}

		// Each branch accepts the fixed name or the header text from the loaded CSV.
		if (SSN.equals(name) || LOCAL_SSN.equals(name)) {
			return testDataSample.getSsn();
		}

		if (CREDIT_CARD.equals(name) || LOCAL_CREDIT_CARD.equals(name)) {
			String card = testDataSample.getCcNumber();
			// An empty pattern or one containing '-' groups the number in fours, so
			// 4111111111111111 becomes 4111-1111-1111-1111. The number needs at least 16
			// characters, or substring throws StringIndexOutOfBoundsException.
			if (pattern.contains("-") || pattern.length() == 0) {//$NON-NLS-1$
				card = card.substring(0, 4) + "-" + card.substring(4, 8) + "-" + card.substring(8, 12) + "-" + card.substring(12, 16);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// A pattern containing a space groups with spaces instead, giving 4111 1111 1111 1111.
			if (pattern.contains(" ")) {//$NON-NLS-1$
				card = card.substring(0, 4) + " " + card.substring(4, 8) + " " + card.substring(8, 12) + " " + card.substring(12, 16);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return card;
		}

		if (CC_EXPIRY.equals(name) || LOCAL_CC_EXPIRY.equals(name)) {
			return testDataSample.getCcExpires();
		}

		if (CC_VERIFICATION_CODE.equals(name) || LOCAL_CC_VERIFICATION_CODE.equals(name)) {
			return testDataSample.getCcVerification();
		}

		if (FIRST_NAME.equals(name) || LOCAL_FIRST_NAME.equals(name)) {
			return testDataSample.getGivenName();
		}

		if (MIDDLE_INITIAL.equals(name) || LOCAL_MIDDLE_INITIAL.equals(name)) {
			return testDataSample.getMiddleInitial();
		}

		if (LAST_NAME.equals(name) || LOCAL_LAST_NAME.equals(name)) {
			return testDataSample.getSurname();
		}

		if (STREET_ADDRESS.equals(name) || LOCAL_STREET_ADDRESS.equals(name)) {
			return testDataSample.getStreetAddress();
		}

		if (CITY.equals(name) || LOCAL_CITY.equals(name)) {
			return testDataSample.getCity();
		}

		if (STATE_CODE.equals(name) || LOCAL_STATE_CODE.equals(name)) {
			return testDataSample.getStateCode();
		}

		if (ZIP_CODE.equals(name) || LOCAL_ZIP_CODE.equals(name)) {
			return testDataSample.getZipCode();
		}

		if (COUNTRY.equals(name) || LOCAL_COUNTRY.equals(name)) {
			return testDataSample.getCountry();
		}

		if (EMAIL.equals(name) || LOCAL_EMAIL.equals(name)) {
			return testDataSample.getEmail();
		}

		if (TELEPHONE.equals(name) || LOCAL_TELEPHONE.equals(name)) {
			return testDataSample.getTelephone();
		}

		if (BIRTHDAY.equals(name) || LOCAL_BIRTHDAY.equals(name)) {
			// The birthday is stored as a Date and formatted on each call with a bundle pattern
			// passed through undoPseudoL10N; a new SimpleDateFormat per call keeps that
			// non-thread-safe formatter local.
			SimpleDateFormat sdf = new SimpleDateFormat(
					ResourceLoader.undoPseudoL10N(
							ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.19")));
			return sdf.format(testDataSample.getBirthday());
		}

		if (UPS_TRACKING_CODE.equals(name) || LOCAL_UPS_TRACKING_CODE.equals(name)) {
			return testDataSample.getUps();
		}

		// Reached only by a name that passed isKnownName but matches no branch.
		throw new RuntimeException(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.20"));//$NON-NLS-1$
	}

	/**
	 * ensureTestDataExists runs first so header names from row 0 of the table are added before the
	 * copy; the caller gets an unmodifiable snapshot that later additions do not change.
	 */
	public static List<StringGeneratorPattern> getBuiltinPatterns() {
		ensureTestDataExists();
		List<StringGeneratorPattern> list = new ArrayList<StringGeneratorPattern>(patterns);

		return Collections.unmodifiableList(list);
	}

	/**
	 * Does its work once per process on the database path; on the CSV path it returns before
	 * setting the flag, so every call rechecks noDatabase.
	 */
	public synchronized static void ensureTestDataExists() {
		if(!haveInitializedTestDataTable){
			if( noDatabase() ){
				return;
			} else {

				EntityManager em = JpaUtil.getReportUtil().getEm();

				Query queryRowCount = em.createQuery("SELECT count(td.id) from TestData td");//$NON-NLS-1$
				Number n = (Number)queryRowCount.getSingleResult();
				// An empty table is filled from the CSV and counted again, so the row-count check
				// below uses the new total.
				if (n.intValue() == 0) {
					loadTestDataFromResource();
					em = JpaUtil.getReportUtil().getEm();
					queryRowCount = em.createQuery("SELECT count(td.id) from TestData td");//$NON-NLS-1$
					n = (Number)queryRowCount.getSingleResult();
				}

				Query q = em.createQuery("SELECT max(td.id) from TestData td");//$NON-NLS-1$
				Number max = (Number)q.getSingleResult();
				// max is null only for an empty table, for example after an empty CSV; the flag is
				// still set so the load is not attempted again.
				if (max == null) {
					maxId = -1;
					haveInitializedTestDataTable = true;
					logger.info("No test data detected in db!!. Should not happen unless you have a deliberately empty LISA_HOME/TestData.csv"); //$NON-NLS-1$
					return;
				}

				maxId = max.intValue();

				logger.info("There are " + maxId + " rows of test data");//$NON-NLS-1$ //$NON-NLS-2$
				// The loader stores the header as id 0 next to rows 1..n, so a consistent table
				// has a count of maxId (no header) or maxId+1 (with header): 1001 rows with maxId
				// 1000 passes.
				if( n.intValue() != maxId  &&  n.intValue() != maxId + 1){
					logger.warn("The number of rows in the TestData table ("+ n.intValue() +") does not equal the maximum value of the id field ("+maxId+"). This means something is wrong with your test data. It is recommended that you recreate the LISA database or at the very least drop the TestData table (it will be recreated automatically)");
				}

				// Row 0 is the stored header; its column values are the column names, copied into
				// the LOCAL_ fields and registered as extra accepted names.
				TestData td = em.find( TestData.class, 0 );
				if (td != null) {
					LOCAL_FIRST_NAME = td.getGivenName();
					LOCAL_MIDDLE_INITIAL = td.getMiddleInitial();
					LOCAL_LAST_NAME = td.getSurname();
					LOCAL_STREET_ADDRESS = td.getStreetAddress();
					LOCAL_CITY = td.getCity();
					LOCAL_STATE_CODE = td.getStateCode();
					LOCAL_ZIP_CODE = td.getZipCode();
					LOCAL_COUNTRY = td.getCountry();
					LOCAL_EMAIL = td.getEmail();
					LOCAL_TELEPHONE = td.getTelephone();
					LOCAL_BIRTHDAY = td.getMothersMaiden();
					LOCAL_CREDIT_CARD = td.getCcNumber();
					LOCAL_CC_VERIFICATION_CODE = td.getCcVerification();
					LOCAL_CC_EXPIRY = td.getCcExpires();
					LOCAL_SSN = td.getSsn();
					LOCAL_UPS_TRACKING_CODE = td.getUps();
					refreshPatternNameSet();
				}
				haveInitializedTestDataTable = true;
			}
		}
	}

    /**
     * Reports Environment.isL2w(); true sends every read to the CSV and skips JPA entirely.
     */
    protected static boolean noDatabase() {
        if( Environment.isL2w() ){
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Adds a pattern per LOCAL_ name and re-registers every name; called after the LOCAL_ fields
	 * change, and repeating it adds no duplicates because both targets are sets.
	 */
	private static void refreshPatternNameSet() {
		patterns.add(new StringGeneratorPattern(LOCAL_SSN, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_CREDIT_CARD, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_CC_EXPIRY, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_CC_VERIFICATION_CODE, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_FIRST_NAME, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_MIDDLE_INITIAL, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_LAST_NAME, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_STREET_ADDRESS, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_CITY, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_STATE_CODE, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_ZIP_CODE, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_COUNTRY, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_EMAIL, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_TELEPHONE, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_BIRTHDAY, "", source)); //$NON-NLS-1$
		patterns.add(new StringGeneratorPattern(LOCAL_UPS_TRACKING_CODE, "", source)); //$NON-NLS-1$

		for (StringGeneratorPattern p : patterns) {
			knownPatternNames.add(p.getName());
		}
	}

	/**
	 * Bulk-loads every record the reader yields, header row included, through an isolated
	 * EntityManager that the finally block closes.
	 */
	private static void loadTestDataFromResource(){
	    EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
	    em.getTransaction().begin();
	    long startTime = System.currentTimeMillis();
	    int linesProcessed = 0;
	    TestDataReader reader = new TestDataReader();
	    reader.init();
	    try {
		    TestData td;
	            while ((td = reader.readNext() ) != null) {
	                    em.persist(td);
	                    if( logger.isTraceEnabled() ){
	                            logger.trace("created test data object: " + td); //$NON-NLS-1$
	                    }
	                    // linesProcessed is tested before it is incremented, so flushes happen at
	                    // rows 0, 250, 500 and so on; flush then clear writes pending inserts and
	                    // detaches them, keeping memory bounded for large files.
	                    if (linesProcessed % 250 == 0) {
	                            if (logger.isDebugEnabled()) {
	                                    logger.debug("Flushing test data, rows processed = " + linesProcessed); //$NON-NLS-1$
	                            }
	                            em.flush();
	                            em.clear();
	                    }
	                    // Commits at rows 0, 2000, 4000 and so on; 2000 is a multiple of 250, so
	                    // each commit follows a flush, and a later failure rolls back only the
	                    // rows since the last commit.
	                    if (linesProcessed % 2000 == 0) {
	                            if (logger.isDebugEnabled()) {
	                                    logger.debug("Committing test data, rows processed = " + linesProcessed); //$NON-NLS-1$
	                            }
	                            em.getTransaction().commit();
	                            em.getTransaction().begin();
	                    }
	                    linesProcessed++;
	            }
	            // Commits the remaining rows, also when readNext stopped early after too many bad
	            // lines.
	            em.getTransaction().commit();
		} catch (IOException e) {
		    logger.error("Error loading TestData.csv", e);//$NON-NLS-1$
		    logger.error("Line "+ linesProcessed);//$NON-NLS-1$
		    // Only the open batch is undone; the exception then propagates out of
		    // ensureTestDataExists.
		    em.getTransaction().rollback();
		    throw new IllegalStateException( ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.25") );//$NON-NLS-1$
		} finally {
		    reader.close();
		    em.close();
		    // Whole seconds by integer division: 2500 ms is logged as 2.
		    long totalTime = ( System.currentTimeMillis() - startTime ) /1000;
		    logger.info("One-time load of test data to reports db took "+totalTime+ " seconds");//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Maps header columns by position to LOCAL_ names; columns 0, 1, 12 and 14 get no name and
	 * column 13 feeds LOCAL_BIRTHDAY. Needs at least 20 entries, which readNext checks before
	 * calling.
	 */
	private static void setupLocalFieldNames(String[] split) {
		LOCAL_FIRST_NAME = split[2];
		LOCAL_MIDDLE_INITIAL = split[3];
		LOCAL_LAST_NAME = split[4];
		LOCAL_STREET_ADDRESS = split[5];
		LOCAL_CITY = split[6];
		LOCAL_STATE_CODE = split[7];
		LOCAL_ZIP_CODE = split[8];
		LOCAL_COUNTRY = split[9];
		LOCAL_EMAIL = split[10];
		LOCAL_TELEPHONE = split[11];
		LOCAL_BIRTHDAY = split[13];
		LOCAL_CREDIT_CARD = split[15];
		LOCAL_CC_VERIFICATION_CODE = split[16];
		LOCAL_CC_EXPIRY = split[17];
		LOCAL_SSN = split[18];
		LOCAL_UPS_TRACKING_CODE = split[19];
		refreshPatternNameSet();
	}

	/**
	 * Turns CSV lines into TestData objects; init must be called before readNext and close
	 * releases the streams. It has no locking of its own, so callers hold the class lock or own
	 * the instance.
	 */
	static class TestDataReader {

		private SimpleDateFormat sdf;
		private InputStream is;
		private Reader isr;
		private BufferedReader br;

		private int linesProcessed;
		private int errors;
		/**
		 * Throws IllegalStateException when no input stream can be found or the encoding step
		 * fails.
		 */
		public void init() {
                    is = getTestDataAsInputStream();
                    if (is == null) {
                        String msg = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.23");//$NON-NLS-1$
                        logger.error(msg);
                        throw new IllegalStateException(msg);
                    }
                    try {
                    	// Guessing the encoding consumes the stream, so a fresh stream is opened
                    	// for the actual reader. An unsure guess gives null: the default encoding is
                    	// taken then (a BOM still decides).
                    	String encoding = StreamHelp.guessEncoding(is);
                    	is = getTestDataAsInputStream();
                    	isr = StreamHelp.toSafeReader(is, encoding != null ? encoding : StreamHelp.DEFAULT_READ_ENCODING);
                    } catch (IOException e1) {
                    	String msg = ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.26");//$NON-NLS-1$
                    	logger.error(msg, e1);
                    	throw new IllegalStateException(msg);
                    }
                    br = new BufferedReader(isr);

                    linesProcessed = 0;
                    errors = 0;

                    String userDefinedDatePattern =	System.getProperty(DATE_FORMAT_PROP_NAME);
                    // With no property and a Japanese default locale, user files are read as
                    // yyyy/MM/dd.
                    if (userDefinedDatePattern == null && "ja_JP".equals(Locale.getDefault().toString())) { //$NON-NLS-1$
                    	userDefinedDatePattern = "yyyy/MM/dd"; //$NON-NLS-1$
                    }
                    // Bundled resources always use MM/dd/yyyy; a user file uses the chosen pattern
                    // if there is one, otherwise the no-argument SimpleDateFormat, which takes the
                    // default locale's short date pattern.
                    if (loadedUserSuppliedCsvFile && userDefinedDatePattern == null) {
                    	sdf = new SimpleDateFormat();
                    } else if (loadedUserSuppliedCsvFile && userDefinedDatePattern != null) {
                    	sdf = new SimpleDateFormat(userDefinedDatePattern);
            		} else {
            			sdf = new SimpleDateFormat("MM/dd/yyyy");
            		}
		}

		/**
		 * Prefers a readable TestData.csv in the home directory over the bundled resources.
		 */
		protected InputStream getTestDataAsInputStream() {
		    // First check if user has a custom file
		    File f = new File( Environment.getLisaHomeFile("TestData.csv") );
		    if( f.exists() && f.isFile() && f.canRead() ){
		        logger.debug("Attempting to load test data from "+ f.getAbsolutePath() );
		        try {
                    return new FileInputStream( f );
                } catch (FileNotFoundException e) {
                    logger.error("This should never happen. File was there now it's gone??");
                } finally {
                    // The flag is set even when opening fails, after which the code falls through
                    // to the bundled resources.
                    loadedUserSuppliedCsvFile = true;
                }
		    }
			// user doesn't have a file, so we'll load default data from resource

			String locale = StrUtil.safeString(
					System.getProperty("lisa.testdata.locale"),
					Locale.getDefault(Locale.Category.FORMAT).toString());
			// A locale of de_DE, for example, asks for TestData_de_DE.csv.
			String resourceName = "com/obvelor/lisa/test/data/TestData_" + locale + ".csv";
			InputStream is = TestDataGenerator.class.getClassLoader().getResourceAsStream(resourceName);
			if (is == null) {
				logger.info("Localised resource " + resourceName + " not found");
				resourceName = "com/obvelor/lisa/test/data/TestData_en_US.csv";
				is = TestDataGenerator.class.getClassLoader().getResourceAsStream(resourceName);
			}
			// Returns null when neither resource exists; init checks for that.
			logger.info("TID: "+Thread.currentThread().getId()+" loading test data from resource " + resourceName);
			return is;
		}

		/**
		 * Closes only when a stream is open, then clears all three so a second close does nothing.
		 */
		public void close() {
			if(is != null){
				StreamHelp.close(is);
				StreamHelp.close(isr);
				StreamHelp.close(br);
			}
			is = null;
			isr = null;
			br = null;
		}

		/**
		 * Returns the next valid record, skipping bad lines, or null at end of input or after too
		 * many errors.
		 */
		public TestData readNext() throws IOException {
			String line = br.readLine();
			while (line != null) {
			    // String.split drops trailing empty strings, so a line whose last field is empty
			    // would give 19 fields; appending "0" keeps it at 20.
			    if( line.endsWith(",") ){//$NON-NLS-1$
			        line += "0";
			    }
			    String[] split = line.split(",");//$NON-NLS-1$
                // Lines with any other field count are logged and skipped.
                if( split.length == 20 ){
    				int id = 1;
					Date birthday = new Date();

                    try {
                        id = Integer.parseInt( split[0] );
                    }
                    catch( NumberFormatException e ) {
                        // A non-numeric id on the very first line marks the header: its texts
                        // become the LOCAL_ names and it is returned as a record with id 0.
                        if( linesProcessed == 0 ){
                            setupLocalFieldNames( split );
                            id = 0;
                        }
                        else {
                            logger.error("Bad record (no integer field id in field 0) : " + line);//$NON-NLS-1$
                            logger.error("lines processed: " + linesProcessed );//$NON-NLS-1$
                            // errors is shared by all three kinds of bad line and compared before
                            // it is incremented, so 51 bad lines are skipped and the 52nd makes
                            // readNext return null.
                            if( errors++ > 50 ){
                                logger.error("Too many errors, bailing out of loading testdata");//$NON-NLS-1$
                                return null;
                            }
                            line = br.readLine();
                            linesProcessed++;
                            continue;
                        }
                    }
					// The header row (id 0) skips date parsing and keeps the current time as its
					// birthday; a bad date on a data row skips that line.
					if (id > 0) {
						try {
							birthday = sdf.parse(split[13]);
						} catch (ParseException e) {
							logger.error("Cannot parse birth date '" + split[13] + "' ", e); //$NON-NLS-1$ //$NON-NLS-2$
							logger.error("We are using date format '" + sdf.toLocalizedPattern() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
							logger.error("Override by setting " + DATE_FORMAT_PROP_NAME); //$NON-NLS-1$
							if (errors++ > 50 ) {
								logger.error("Too many errors, bailing out of loading testdata");//$NON-NLS-1$
								return null;
							}
							line = br.readLine();
							linesProcessed++;
							continue;
						}
					}

					// At this point we have everything to fully populate a TestData object
					TestData td = new TestData(id,
						split[1], split[2], split[3], split[4], split[5],
						split[6], split[7], split[8], split[9], split[10],
						split[11], id!=0?split[12]:split[13], birthday,
						split[14], split[15], split[16], split[17],
						split[18], split[19]);
					// The record above takes column 12 as its 13th argument for data rows but
					// column 13 for the header; counting the returned line keeps the header test
					// limited to the first line.
					linesProcessed++;
					return td;
				} else {
					logger.error("Bad record, expected 20 comma separated fields, got " + split.length + " : " + line);//$NON-NLS-1$ //$NON-NLS-2$
					logger.error("lines processed: " + linesProcessed );//$NON-NLS-1$
					if( errors++ > 50 ){
						logger.error("Too many errors, bailing out of loading testdata");//$NON-NLS-1$
						return null;
					}
				}
				line = br.readLine();
				linesProcessed++;
			}
			return null;
		}
	}

	  /**
	   * Runs ensureTestDataExists on a new minimum-priority thread after a ten-second pause, so
	   * the one-time table load happens off the caller's thread.
	   */
	  public static void backgroundEnsureTestDataExists(){
	        Thread t = new Thread( new Runnable(){
	            public void run(){
	                try {
	                    Thread.sleep(10000L);
	                } catch (InterruptedException e) {
	                    // An interrupt only cuts the pause short; the check still runs.
	                    ;
	                }
	                TestDataGenerator.ensureTestDataExists();
	            }});
	        t.setName(ModuleCore.resources.get("autogen.test.data.TestDataGenerator.str.26"));
	        t.setPriority(Thread.MIN_PRIORITY);
	        t.start();
	    }
}
