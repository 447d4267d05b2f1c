package com.obvelor.lisa.mobile.android.avd.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.avd.AvdDefinition;
import com.obvelor.lisa.mobile.android.avd.AvdException;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Retrieves Genymotion virtual devices from VBoxManage
 */
@Deprecated
public class AvdSourceGenymotionImpl extends AvdSourceImpl {

	/** Singleton
	 */
	public static final AvdSourceGenymotionImpl INSTANCE	= new AvdSourceGenymotionImpl();

	/** Default constructor as protected to force singleton usage
	 */
	protected AvdSourceGenymotionImpl() {
	}

	/** Cached AVDs
	 */
	private List< AvdDefinition >	cached;

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.android.avd.impl.AvdSourceImpl#clearCache()
	 */
	@Override
	public synchronized void clearCache() {
		// The next query() will run VBoxManage again.
		cached = null;
	}
	
	/** Extracts VM name from VBox
	 * @param line line
	 * @return name
	 */
	protected String extractVmName( String line ) {
		// VBoxManage lists each VM as "name" {uuid}, so the name is the text between the first and
		// last quote. A line with no quotes, or only one, is returned unchanged.
		int openQuote = line.indexOf( '"' );
		if ( openQuote < 0 )
			return line;
		int closeQuote = line.lastIndexOf( '"' );
		if ( openQuote == closeQuote )
			return line;
		return line.substring( openQuote + 1, closeQuote );
	}

	/** Extracts VM UUID from VBox
	 * @param line line
	 * @return id
	 */
	protected String extractVmUuid( String line ) {
		// The part up to the last quote is cut off first, so braces inside the name cannot be
		// confused with the UUID braces.
		int lastQuote = line.lastIndexOf( '"' );
		if ( lastQuote >= 0 )
			line = line.substring( lastQuote + 1 );
		int openBrace = line.indexOf( '{' );
		if ( openBrace < 0 )
			return line;
		int closeBrace = line.lastIndexOf( '}' );
		if ( openBrace == closeBrace )
			return line;
		return line.substring( openBrace + 1, closeBrace );
	}
	
	/** Retrieves details about a VM
	 * @param uuid UUID of the VM
	 * @throws AvdException
	 */
	@Deprecated
	protected Map< String, String > getInfo( String uuid ) throws AvdException {
		
		// result
		Map< String, String > info = new HashMap< String, String >();

		// start process
		ProcessBuilder processBuilder = new ProcessBuilder( getProgramForVBoxManage(), "showvminfo", uuid, "--machinereadable" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try {

			Process process = processBuilder.start();
			try ( InputStreamReader isr = new InputStreamReader( process.getInputStream() ) ) {
				try ( BufferedReader br = new BufferedReader( isr ); ) {
					String line = null;
					while( ( line = br.readLine() ) != null ) {
						// Only the first '=' splits the line, so a value that contains '=' stays
						// whole.
						int separatorIndex = line.indexOf( "=" ); //$NON-NLS-1$
						if ( separatorIndex < 0 )
							continue;
						String key = line.substring( 0, separatorIndex );
						String value = line.substring( separatorIndex + 1 );
						// Surrounding quotes are removed, so "a" becomes a. A value that is a
						// single quote character is also turned into an empty string.
						if ( value.startsWith( "\"" ) && value.endsWith( "\"" ) ) //$NON-NLS-1$ //$NON-NLS-2$
							value = value.length() < 2 ? "" : value.substring( 1, value.length() - 1 ); //$NON-NLS-1$
						info.put( key, value );
					}
				}
			}			
				
		} catch ( IOException e ) {
			throw new AvdException( ERR_CANNOT_RETRIEVE_AVD_DETAILS, e );
		}
		
		return info;
	}

	/** Retrieves the path of the VBoxManage command
	 * @return path of the VBoxManage command
	 * @throws AvdException
	 */
	protected String getProgramForVBoxManage() throws AvdException {
		String cmd = Android.INSTANCE.getGenymotion().getVBoxManageCmd();
		if ( StringUtils.isEmpty( cmd ) )
			throw new AvdException( "Cannot find VBoxManage" ); //$NON-NLS-1$
		return cmd;
	}

	/** Returns the Android version associated to a VM 
	 * @param uuid UUID of the VM
	 * @return Android version (ie: "5.0.1 - API 21" or null if unknown)
	 * @throws AvdException
	 */
	protected String getVersion( String uuid ) throws AvdException {

		String version = null;

		ProcessBuilder processBuilder = new ProcessBuilder( getProgramForVBoxManage(), "guestproperty", "get", uuid, "android_version" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		try {

			Process process = processBuilder.start();
			try ( InputStreamReader isr = new InputStreamReader( process.getInputStream() ) ) {
				try ( BufferedReader br = new BufferedReader( isr ); ) {
					String line = null;
					while( ( line = br.readLine() ) != null ) {
						// The output is expected as "Value: x". If the line has more than one ':',
						// it does not give exactly two segments and is skipped, so the version
						// stays null.
						if ( line.lastIndexOf( ":" ) < 0 ) //$NON-NLS-1$
							continue;
						String segments[] = line.split( ":" ); //$NON-NLS-1$
						if ( segments.length == 2 ) {
							version = segments[ 1 ].trim();
							break;
						}
					}
				}
			} finally {
				process.destroy();
			}
				
		} catch ( IOException e ) {
			throw new AvdException( ERR_CANNOT_RETRIEVE_AVD_DETAILS, e );
		}
		
		return version;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List< AvdDefinition > query() throws AvdException {

		debug( "query: begin" ); //$NON-NLS-1$

		// from cache ?
		if ( cached != null ) {
			debug( "query: end, cached" ); //$NON-NLS-1$
			return cached;
		}

		// Genymotion may be unsupported on this platform
		if ( ! DeviceUtils.isGenymotionSupported() ) {
			// An unsupported platform is cached as empty, so the platform check is not repeated
			// until clearCache() is called.
			cached = Collections.emptyList();
			return cached;
		} 

		// get list of devices
		List< String > vms = new ArrayList< String >();
		final String command = getProgramForVBoxManage();
		debug( String.format( "query: launching: %s list vms", command ) ); //$NON-NLS-1$
		ProcessBuilder processBuilder = new ProcessBuilder( command, "list", "vms" ); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuffer output = new StringBuffer();
		StringBuffer error = new StringBuffer();
		try {

			Process process = processBuilder.start();
			// Stdout and stderr are drained on separate threads, so that if one pipe fills up it
			// cannot stall waitFor().
			ExecutorService threadPool = Executors.newFixedThreadPool( 2 );
			threadPool.execute( new ProcessUtils.OutputRunnable( process, ProcessUtils.OutputRunnable.Source.OUT, output ) );
			threadPool.execute( new ProcessUtils.OutputRunnable( process, ProcessUtils.OutputRunnable.Source.ERR, error ) );
			threadPool.shutdown();
			int exitCode = process.waitFor();
			// The wait is limited to one minute, and if that time runs out the output read so far
			// is used anyway.
			threadPool.awaitTermination( 1, TimeUnit.MINUTES );

			// When the output is empty, this split gives one empty line. That line reaches
			// getVersion with an empty UUID.
			for ( String line : output.toString().split( "\\n" ) ) { //$NON-NLS-1$
				debug( String.format( "query: VBoxManage stdout: %s", line ) ); //$NON-NLS-1$
				vms.add( line );
			}

			if ( error.length() > 0 ) {
				warn( String.format( "query: VBoxManage stderr: %s", error.toString() ) ); //$NON-NLS-1$
			}

			// A nonzero exit code is only logged, and any lines that were read are still parsed.
			if ( exitCode != 0 ) {
				warn( String.format( "query: VBoxManage exit code: %d", exitCode ) ); //$NON-NLS-1$
			}

		} catch ( IOException | InterruptedException e ) {
			error( "An error occurred while extracting the list of Genymotion AVDs", e ); //$NON-NLS-1$
			// When the process fails, the empty result is cached as well, so later calls will not
			// retry without clearCache().
			cached = Collections.emptyList();
			return cached;
		}

		// parse list of devices
		List< AvdDefinition > result = new ArrayList< AvdDefinition >();
		for ( String vm : vms ) {
			String name = extractVmName( vm );
			String uuid = extractVmUuid( vm );
			// This starts one VBoxManage process per VM, and a failure here throws out of query()
			// without caching anything.
			String version = getVersion( uuid );
			// device without version is discarded
			if ( version == null )
				continue;
			AvdDefinitionGenymotionImpl bean = new AvdDefinitionGenymotionImpl();
			bean.setName( name );
			bean.setUuid( uuid );
			bean.setVersion( version );
			debug( String.format( "query: found %s", bean ) ); //$NON-NLS-1$
			result.add( bean );
		}

		// return immutable list
		debug( String.format( "query: found %d AVDs", result.size() ) ); //$NON-NLS-1$
		debug( "query: end" ); //$NON-NLS-1$
		cached = Collections.unmodifiableList( result );
		return cached;
	}

}
