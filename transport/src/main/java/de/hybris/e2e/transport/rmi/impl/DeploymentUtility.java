/*
 * Deploys an uploaded zip package. It unpacks the package into a new folder named by time stamp,
 * runs the Gradle installer recipe inside it, and returns the result as a Message. deploy is the
 * entry point: it creates the folder and opens deployment.log, then calls unzip and then
 * runGradle. unzip recurses through handleSubpackages to expand known inner zips.
 * printGradleMessage writes each progress line to three places at once: the console,
 * deployment.log and an in-memory buffer. The buffer's bytes become the Message's deployment log.
 */
package de.hybris.e2e.transport.rmi.impl;

import de.hybris.e2e.transport.exceptions.CtsServerRmiException;
import de.hybris.e2e.transport.rmi.Message;
import de.hybris.e2e.transport.utils.ConsolePrinter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeploymentUtility 
{
	/**
	 * Set in the Gradle child's environment to the media-package folder under the deployment
	 * folder.
	 */
	public static final String MEDIA_PACKAGE_DIR_ENV_VAR = "MediaPackageDir";
	
	private DeploymentUtility( )
	{
	}
	
	/**
	 * Streams the archive entry by entry, and may call itself again through handleSubpackages for
	 * zips found inside it.
	 */
	public static void unzip( final String zipFilePath, final String destDirectory, final PrintStream ps, final ByteArrayOutputStream output ) throws IOException 
	{
		final File destDir = new File(destDirectory);
	    if (!destDir.exists()) 
	    {
	        destDir.mkdir();
	    }
		
	    try ( FileInputStream inStream = new FileInputStream(zipFilePath); 
	    		ZipInputStream zipIn = new ZipInputStream(inStream) )
	    {
		    ZipEntry entry = zipIn.getNextEntry();
		    // iterates over entries in the zip file
		    while (entry != null) 
		    {
		        // Every entry path is checked before anything is written for it, so an entry that
		        // resolves outside destDir stops the whole unzip with an IOException.
		        final String filePath = destDirectory + File.separator + entry.getName();
		        checkInsideDir(destDir, filePath);
		        if (!entry.isDirectory()) 
		        {
		            // if the entry is a file, extracts it
		            extractFile(zipIn, filePath);
		        } else 
		        {
		            // if the entry is a directory, make the directory
		        	createDir(filePath);
		        }
		        
		        // Runs for each entry, including directories, because the test it uses is a
		        // substring match on the full path.
		        handleSubpackages(destDirectory, filePath, ps, output);

		        zipIn.closeEntry();
		        entry = zipIn.getNextEntry();
		    }
	    }
	}
	
	private static void checkInsideDir( final File destDir, final String filePath ) throws IOException
	{
		// Both paths are canonical, so ".." parts and links are resolved first. For example, with
		// destDir /d, the entry "a/../../x" resolves to /x, which does not start with "/d/", so
		// the method throws.
		String destPath = destDir.getCanonicalPath();
		final String entryPath = new File(filePath).getCanonicalPath();
		if (!destPath.endsWith(File.separator))
		{
			destPath = destPath + File.separator;
		}
		// The second test accepts an entry that resolves to destDir itself.
		if (!entryPath.startsWith(destPath) && !(entryPath + File.separator).equals(destPath))
		{
			throw new IOException("Zip entry is outside of the target directory: " + filePath);
		}
	}

	public static boolean isLinuxOS( )
	{
		// Only an os.name equal to "linux", ignoring case, counts here. Any other system takes the
		// CMD branch in runGradle.
		return "linux".equalsIgnoreCase(System.getProperty("os.name") );
	}

	public static Message runGradle( final String dirName, final PrintStream ps, final ByteArrayOutputStream output ) throws CtsServerRmiException
	{
		Process process = null;
		ProcessBuilder builder = null;
		final Message message = new Message();
		
		try 
		{
			if( isLinuxOS() )
			{
				// The gradlew script unpacked from the zip must be executable before /bin/sh can
				// run it directly.
				setFilePermissions( dirName + File.separator + "installers-package/gradlew" );
				// $HYBRIS_PLATFORM_HOME and %HYBRIS_PLATFORM_HOME% are expanded by the shell from
				// the child's environment, not by Java.
				final String[] command = {
						"/bin/sh", "-c",
						dirName + File.separator + "installers-package/gradlew -b " + dirName + File.separator + "installers-package/recipes/ctsimport_choose/build.gradle setup -PplatformHome=$HYBRIS_PLATFORM_HOME -PstartDir=" + dirName
				};
				builder = getProcessBuilder( command );
			}
			else //windows
			{
				final String[] command = {
						"CMD", "/C",
						dirName + File.separator + "installers-package\\gradlew.bat -b " + dirName + File.separator + "installers-package\\recipes\\ctsimport_choose\\build.gradle setup -PplatformHome=%HYBRIS_PLATFORM_HOME% -PstartDir=" + dirName
				};
				builder = getProcessBuilder( command );
			}
			
			final Map<String, String> env = builder.environment();
			
			env.put(MEDIA_PACKAGE_DIR_ENV_VAR, dirName + File.separator + "media-package");
			
			// Merging stderr into stdout lets one reader drain the process. Reading that output
			// before waitFor keeps the child from blocking on a full pipe.
			builder.redirectErrorStream(true);
			process = builder.start();
			
			try ( final InputStream inputStream = process.getInputStream();
					final InputStreamReader reader = new InputStreamReader(inputStream);
					final BufferedReader br = new BufferedReader( reader ); )
			{
				String line;
				while( ( line = br.readLine() ) != null )
				{
					printGradleMessage(output, ps, line);
				}
			
				process.waitFor();
				
				//messages.log
				final ByteArrayOutputStream gradleMesageOutput = new ByteArrayOutputStream(); 
				// The build is expected to leave messages.log and returncode.log in the deployment
				// folder. If either one is missing, an exception is thrown and wrapped below.
				Files.copy(new File(dirName + File.separator + "messages.log").toPath(), gradleMesageOutput);
				
				final String gradleMessage = "Gradle message is: " + gradleMesageOutput.toString();
				printGradleMessage(output, ps, gradleMessage);
				
				//returncode.log
				final File rcFile = new File(dirName + File.separator + "returncode.log");
				
				try ( FileReader fRead = new FileReader(rcFile);
						final BufferedReader buffReader = new BufferedReader(fRead); )
				{
					// Only the first line of the file is used as the return code.
					final String returnCodeStr = buffReader.readLine();
					
					if( returnCodeStr == null || "".equals( returnCodeStr ) )
					{
						throw new IOException( "returncode.log file is empty" );
					}

					final String gradleReturncode = "Gradle return code is: " + returnCodeStr;
					printGradleMessage(output, ps, gradleReturncode);
					
					if( output != null )
					{
						// This snapshot is taken before the closing message is written. deploy
						// later replaces it with the full buffer.
						message.setDeploymentLog( output.toByteArray() );
					}

					convertReturnCodeToNumber(output, ps, message, returnCodeStr);

					printGradleMessage(output, ps, "Hybris deployment via RMI finished");
				}
			}
		} 
		catch ( final Exception e ) 
		{
			// Every failure, whether IO, interruption or a bad command, reaches the caller as a
			// CtsServerRmiException with the original as its cause.
			throw new CtsServerRmiException( e );
		}
		finally
		{
			if (output != null)
			{
				try
				{
					// Closing a ByteArrayOutputStream has no effect, so deploy can still read the
					// buffer after this.
					output.close();
				}
				catch ( final Exception closeException )
				{
					ConsolePrinter.println(closeException);
				}
			}
		}
		
		return message;
	}
	
	/**
	 * Only "/bin/sh" or "CMD" is accepted as the program to launch. Anything else, or null, is
	 * rejected before a ProcessBuilder is made.
	 */
	private static ProcessBuilder getProcessBuilder( final String[] command ) throws CtsServerRmiException
	{
	    final String firstParam = command[0]; 
	    if( firstParam == null )
	    {
	    	throw new CtsServerRmiException( "First parameter of ProcessBuilder is null" );
	    }
	    else if( ! ( "/bin/sh".equals( firstParam ) || "CMD".equals( firstParam ) ) )
	    {
	    	throw new CtsServerRmiException( "Bad first parameter of ProcessBuilder [" + firstParam + "]" );
	    }

		return new ProcessBuilder(command);
	}

	private static void convertReturnCodeToNumber( final ByteArrayOutputStream output, final PrintStream ps, final Message message, final String returnCodeStr ) throws IOException
	{
		try
		{
			// Surrounding whitespace is trimmed first, so " 0 " gives 0. A value such as "OK"
			// falls into the catch and gives 8.
			message.setReturnCode( Integer.parseInt(returnCodeStr.trim()) );
		}
		catch ( final NumberFormatException ex ) 
		{
			message.setReturnCode(8);
			final String msg = "Cannot convert Gradle return code to number!!! Thus return code from deployment is 8";
			printGradleMessage(output, ps, msg);
		}
		
	}
	
	protected static void setFilePermissions( final String fileName ) throws IOException 
	{
		// Grants read, write and execute to owner, group and others, which is the equivalent of
		// mode 777.
		final Set<PosixFilePermission> perms = new HashSet<>();
		perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        perms.add(PosixFilePermission.GROUP_READ);
        perms.add(PosixFilePermission.GROUP_WRITE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        perms.add(PosixFilePermission.OTHERS_READ);
        perms.add(PosixFilePermission.OTHERS_WRITE);
        perms.add(PosixFilePermission.OTHERS_EXECUTE);
        Files.setPosixFilePermissions(Paths.get(fileName), perms);		
	}

	protected static void printGradleMessage( final ByteArrayOutputStream output, final PrintStream ps, final String gradleMessage) throws IOException 
	{
		// If either output or ps is null, the message is dropped everywhere, including on the
		// console.
		if( output != null && ps != null )
		{
			ConsolePrinter.println(gradleMessage);
			
			ps.println(gradleMessage);

			output.write( ( gradleMessage + "\n" ).getBytes() );
		}
	}
	
	protected static void handleSubpackages(final String destDirectory, final String filePath, final PrintStream ps, final ByteArrayOutputStream output) throws IOException 
	{
		// The specific package names are tested before the generic ".zip" case, because they also
		// end in .zip. The first two are unpacked into the same directory, while the others get
		// their own subfolder.
		if (filePath.contains("hybrisServer-AllExtensions.zip")) {
	        
	    	unzip(filePath, destDirectory, ps, output);
	    	
	    	printGradleMessage(output, ps, "All extensions package unzipped");
	    }
		else if (filePath.contains("hybrisServer-Config.zip")) {
			
			unzip(filePath, destDirectory, ps, output);
	
			printGradleMessage(output, ps, "Config package unzipped");
		}
		else if (filePath.contains("db-package.zip")) {
			
			final File dir = new File(destDirectory + File.separator + "db-package");
			dir.mkdir();
			unzip(filePath, dir.getAbsolutePath(), ps, output);
	
			printGradleMessage(output, ps, "Database package unzipped");
		}
		else if (filePath.contains("installers-package.zip")) {
			
			final File dir = new File(destDirectory + File.separator + "installers-package");
			dir.mkdir();
			unzip(filePath, dir.getAbsolutePath(), ps, output);
	
			printGradleMessage(output, ps, "Installer package unzipped");
		}
		else if (filePath.contains("media-package.zip")) {
			
			final File dir = new File(destDirectory + File.separator + "media-package");
			dir.mkdir();
			unzip(filePath, dir.getAbsolutePath(), ps, output);
	
			printGradleMessage(output, ps, "Media package unzipped");
		}
		else if (filePath.contains("other-scripts.zip")) {
			
			final File dir = new File(destDirectory + File.separator + "other-scripts");
			dir.mkdir();
			unzip(filePath, dir.getAbsolutePath(), ps, output);
	
			printGradleMessage(output, ps, "Other scriptss package unzipped");
		}
		else if (filePath.contains(".zip")) {
			
			final File dir = new File(destDirectory + File.separator + "hybris-release");
			dir.mkdir();
			unzip(filePath, dir.getAbsolutePath(), ps, output);
	
			printGradleMessage(output, ps, "hybris Commerce Suite release unzipped");
		}
	}
	/**
	 * Extracts a zip entry (file entry)
	 * @param zipIn
	 * @param filePath
	 * @throws IOException
	 */
	protected static void extractFile(final ZipInputStream zipIn, final String filePath) throws IOException 
	{
	    // Parent folders are created because file entries can come before their directory entries,
	    // or without them.
	    new File(filePath).getParentFile().mkdirs();
	    try ( final FileOutputStream outStream = new FileOutputStream(filePath);
	    		final BufferedOutputStream bos = new BufferedOutputStream(outStream);  )
	    {
	        final byte[] bytesIn = new byte[1024];
	        int read = 0;
	        // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
	        // archive.
	        while ((read = zipIn.read(bytesIn)) != -1) 
	        {
	            bos.write(bytesIn, 0, read);
	        }
	    }
	}

	public static String createTimestamp(){
		// Gives a 14-digit local time to the second, so two deploys in the same second get the
		// same folder name.
		return new SimpleDateFormat( "yyyyMMddHHmmss" ).format( new Date() );
	}

	public static void createDir( final String fileName )
	{
		new File( fileName ).mkdirs();
	}

	public static Message deploy( final String filename, final String pathToFile ) throws CtsServerRmiException
	{
		Message message = new Message();

		//OK create directory for it
		final String dirName = pathToFile + File.separator + createTimestamp();

		ByteArrayOutputStream output = null;
		try 
		{
			// The folder is made under pathToFile, which is also where the uploaded zip must be.
			ConsolePrinter.println("Creating new folder: " + dirName );
			new File( dirName ).mkdir();
		} 
		catch ( final Exception e ) 
		{
			message.setReturnCode( 8 );
			throw new CtsServerRmiException( e );
		}
		
		// deployment.log lives inside the new folder. The stream is closed when this block ends,
		// after runGradle has finished.
		try (PrintStream ps = new PrintStream( new File( dirName + File.separator + "deployment.log" ))) 
		{
			output = new ByteArrayOutputStream();
			
			printGradleMessage(output, ps, "Hybris deployment via RMI started");
			printGradleMessage(output, ps, "Timestamp directory created");

			final String zipFile = pathToFile + File.separator + filename;
			unzip( zipFile, dirName, ps, output );

			// The Message built by runGradle replaces the local one, including its return code.
			message = runGradle(dirName, ps, output);
		} 
		catch ( final Exception e ) 
		{
			message.setReturnCode(8);
			throw new CtsServerRmiException( e );
		}
		finally
		{
			if (output != null)
			{
				// The finally block runs on both success and failure, so the log always holds
				// every line written to the buffer so far.
				message.setDeploymentLog( output.toByteArray() );
				
				try
				{
					output.close();
				}
				catch ( final Exception closeException )
				{
					ConsolePrinter.println( closeException );
				}
			}
			else //deployment failed and no output result -> worst case
			{
				message.setDeploymentLog( "Deployment via RMI failed".getBytes() );
			}
		}

		return message;
	}	
}
