/*
 * Calls DeploymentUtility.deploy directly on packages built in memory, each in its own
 * subdirectory of the temp folder. The tests cover where each kind of nested zip is unpacked, how
 * folders are created, how a zip entry outside the target folder is refused, and how the
 * installer's messages.log and returncode.log become the return code or an error.
 */
package de.hybris.e2e.transport.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.hybris.e2e.transport.exceptions.CtsServerRmiException;
import de.hybris.e2e.transport.rmi.Message;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DeploymentUtility.deploy called as the server calls it, each deployment in its own directory.
 */
class DeploymentUtilityTest
{
	@TempDir
	Path directory;

	/**
	 * Giving each call its own named subdirectory keeps the timestamp folders of different
	 * deployments apart; a name can be used only once, since createDirectory fails on an existing
	 * path.
	 */
	private Message deploy( final String name, final Object... entries ) throws Exception
	{
		final Path packageDir = Files.createDirectory(directory.resolve(name));
		Files.write(packageDir.resolve("package.zip"), Packages.zip(entries));
		return DeploymentUtility.deploy("package.zip", packageDir.toString());
	}

	/**
	 * An installers-package whose gradlew runs the script in the timestamp folder.
	 */
	private static byte[] installer( final String script ) throws Exception
	{
		// Once unpacked, $0 is installers-package/gradlew, so the script cds to its parent's
		// parent, and the log files it writes land in the timestamp folder.
		return Packages.zip("gradlew", "#!/bin/sh\ncd \"$(dirname \"$0\")/..\"\n" + script + "\n");
	}

	@Test
	void eachSubpackageLandsWhereItsKindSays() throws Exception
	{
		final Message message = deploy("kinds",
				"hybrisServer-AllExtensions.zip", Packages.zip("extensions.txt", "x"),
				"hybrisServer-Config.zip", Packages.zip("local.properties", "x"),
				"db-package.zip", Packages.zip("schema.sql", "x"),
				"installers-package.zip", installer("echo installed > messages.log; echo 0 > returncode.log"),
				"media-package.zip", Packages.zip("logo.txt", "x"),
				"other-scripts.zip", Packages.zip("cleanup.sh", "x"),
				"release.zip", Packages.zip("platform.txt", "x"));

		assertEquals(0, message.getReturnCode());
		final Path folder = Packages.timestampFolder(directory.resolve("kinds"));
		// The two hybrisServer zips unpack straight into the timestamp folder and release.zip goes
		// to hybris-release; every other zip gets a folder named after itself.
		for ( final String landed : new String[] { "extensions.txt", "local.properties", "db-package/schema.sql",
				"installers-package/gradlew", "media-package/logo.txt", "other-scripts/cleanup.sh", "hybris-release/platform.txt" } )
		{
			assertTrue(Files.exists(folder.resolve(landed)), landed);
		}
	}

	@Test
	void createsFoldersThatHaveNoDirectoryEntry() throws Exception
	{
		final Message message = deploy("nested",
				"installers-package.zip", installer("echo done > messages.log; echo 0 > returncode.log"),
				"media-package.zip", Packages.zip("images/logo.txt", "x", "videos/intro/", ""));

		assertEquals(0, message.getReturnCode());
		final Path folder = Packages.timestampFolder(directory.resolve("nested"));
		assertTrue(Files.exists(folder.resolve("media-package/images/logo.txt")));
		assertTrue(Files.isDirectory(folder.resolve("media-package/videos/intro")));
	}

	@Test
	void refusesZipEntryOutsideTheFolder()
	{
		// From the timestamp folder inside slip, ../outside.txt resolves to slip/outside.txt,
		// which is why that exact path must not exist after the refusal.
		final Exception e = assertThrows(CtsServerRmiException.class, () -> deploy("slip", "../outside.txt", "x"));

		assertTrue(e.getMessage().contains("Zip entry is outside of the target directory"), e.getMessage());
		assertFalse(Files.exists(directory.resolve("slip/outside.txt")));
	}

	@Test
	void handsBackTheInstallersReturnCode() throws Exception
	{
		// A readable returncode.log is handed back as is, so 3 comes back as 3, while text that is
		// not a number yields code 8 and a note in the log.
		final Message failed = deploy("failed", "installers-package.zip", installer("echo failed > messages.log; echo 3 > returncode.log"));
		assertEquals(3, failed.getReturnCode());

		final Message garbled = deploy("garbled", "installers-package.zip", installer("echo done > messages.log; echo three > returncode.log"));
		assertEquals(8, garbled.getReturnCode());
		assertTrue(new String(garbled.getDeploymentLog()).contains("Cannot convert Gradle return code to number"));
	}

	@Test
	void missingOrEmptyInstallerLogsAreErrors()
	{
		// Each row holds a script and the text expected in the exception: the first script writes
		// no messages.log, the second writes no returncode.log, and the third writes an empty
		// returncode.log.
		final String[][] scriptsAndReasons = {
				{ "echo 0 > returncode.log", "messages.log" },
				{ "echo done > messages.log", "returncode.log" },
				{ "echo done > messages.log; : > returncode.log", "returncode.log file is empty" } };
		for ( int i = 0; i < scriptsAndReasons.length; i++ )
		{
			// Each case needs a distinct name because deploy creates a new directory on every
			// call.
			final String name = "case" + i;
			final String script = scriptsAndReasons[i][0];
			final Exception e = assertThrows(CtsServerRmiException.class, () -> deploy(name, "installers-package.zip", installer(script)));
			assertTrue(e.getMessage().contains(scriptsAndReasons[i][1]), e.getMessage());
		}
	}
}
