/*
 * Runs ClientEntryPoint in a separate java process on this JVM's own binary and class path, then
 * checks its exit code and its printed output. With no server started, a wrong argument count and
 * a failed call both end in code 8.
 */
package de.hybris.e2e.transport.rmi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ClientEntryPoint in a child JVM, since it calls System.exit; no server is running for it.
 */
class ClientEntryPointTest
{
	private static void assertExit( final int code, final String output, final String... args ) throws Exception
	{
		final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ClientEntryPoint.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one read capture every message, and reading it all
		// before waitFor keeps the child from stalling on a full pipe.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final String printed = new String(process.getInputStream().readAllBytes());

		assertEquals(code, process.waitFor(), printed);
		assertTrue(printed.contains(output), printed);
	}

	@Test
	void exitsWith8OnWrongArgumentsOrNoServer() throws Exception
	{
		assertExit(8, "Wrong number of parameters", "package.zip");
		assertExit(8, "Exception while comunicationg", "package.zip", "/tmp");
	}
}
