package de.hybris.e2e.transport.rmi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds deployment packages for the tests.
 */
final class Packages
{
	private Packages()
	{
	}

	/**
	 * Zips entries given as name, content, name, content...; a content is a String or the bytes of a
	 * nested zip, and a name ending in / is a directory entry.
	 */
	static byte[] zip(final Object... namesAndContents) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				final Object content = namesAndContents[i + 1];
				zip.write(content instanceof String ? ((String) content).getBytes() : (byte[]) content);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Zips a folder's content, each directory entry before what it holds.
	 */
	static byte[] zip(final Path folder) throws IOException
	{
		final List<Object> entries = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(folder).skip(1))
		{
			for (final Path path : (Iterable<Path>) paths::iterator)
			{
				final boolean directory = Files.isDirectory(path);
				entries.add(folder.relativize(path).toString().replace('\\', '/') + (directory ? "/" : ""));
				entries.add(directory ? "" : Files.readAllBytes(path));
			}
		}
		return zip(entries.toArray());
	}

	/**
	 * The timestamp folder that a deployment created in the given directory.
	 */
	static Path timestampFolder(final Path directory) throws IOException
	{
		try (Stream<Path> paths = Files.list(directory))
		{
			return paths.filter(Files::isDirectory).findFirst().orElseThrow();
		}
	}
}
