/*
 * Starts the server and client Spring contexts once for the whole class, so each test's deployment
 * travels the configured RMI path from the client bean to the server. Each test reads the returned
 * Message for its return code and deployment log, and checks on disk what the deployment left in
 * the directory it was given.
 */
package de.hybris.e2e.transport.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.hybris.e2e.transport.rmi.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The server of rmi-server-config.xml called through the RemoteClient of rmi-client-config.xml.
 */
class DeploymentEndToEndTest
{
	private static ClassPathXmlApplicationContext server;
	private static ClassPathXmlApplicationContext client;

	@BeforeAll
	static void start()
	{
		server = new ClassPathXmlApplicationContext("rmi-server-config.xml");
		client = new ClassPathXmlApplicationContext("rmi-client-config.xml");
	}

	@AfterAll
	static void stop()
	{
		// The client context is closed before the server context, the reverse of the order they
		// were started in.
		client.close();
		server.close();
	}

	@Test
	void missingPackageComesBackAsCode8(@TempDir final Path directory)
	{
		// The fresh temp directory holds no missing.zip, so the server's failure comes back inside
		// the Message as code 8 rather than being thrown to the caller.
		final Message message = client.getBean(RemoteClient.class).start("missing.zip", directory.toString());

		assertEquals(8, message.getReturnCode());
		assertTrue(new String(message.getDeploymentLog()).startsWith("Unexpected error from deployment: "));
	}

	@Test
	void deploysPackageBuiltFromStubs(@TempDir final Path directory) throws Exception
	{
		// The outer package nests three zips, and the installer zip is built from the stubs folder
		// by a path relative to the working directory.
		Files.write(directory.resolve("package.zip"), Packages.zip(
				"installers-package.zip", Packages.zip(Paths.get("../stubs/installers-package")),
				"media-package.zip", Packages.zip("logo.txt", "picture"),
				"db-package.zip", Packages.zip("schema.sql", "create table t (id int);")));

		final Message message = client.getBean(RemoteClient.class).start("package.zip", directory.toString());

		final String log = new String(message.getDeploymentLog());
		assertEquals(0, message.getReturnCode(), log);
		// The deployment creates a timestamp folder inside the directory, and its subfolders are
		// named after the nested zips.
		final Path folder = Packages.timestampFolder(directory);
		for ( final String line : new String[] { "Database package unzipped", "Installer package unzipped", "Media package unzipped",
				"Media folder: " + folder.resolve("media-package"), "logo.txt", "Gradle return code is: 0", "Hybris deployment via RMI finished" } )
		{
			assertTrue(log.contains(line), line);
		}
		for ( final String landed : new String[] { "deployment.log", "installers-package/recipes/ctsimport_choose/build.gradle",
				"media-package/logo.txt", "db-package/schema.sql" } )
		{
			assertTrue(Files.exists(folder.resolve(landed)), landed);
		}
	}
}
