/*
 * Starts the RMI server by loading the Spring context from rmi-server-config.xml on the classpath.
 */
package de.hybris.e2e.transport.rmi.impl;

import de.hybris.e2e.transport.utils.ConsolePrinter;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RmiExporterBootstrap 
{
	private RmiExporterBootstrap()
	{
	}
	
	/**
	 * Do the Spring RMI initialization
	 * @param args 
	 */
	public static void main(final String[] args) 
	{
		try
		{
			new ClassPathXmlApplicationContext("rmi-server-config.xml");
		}
		catch ( final Exception e )
		{
			// A startup failure is only printed to the console, and main then returns normally.
			ConsolePrinter.println(e.getMessage());
			for ( final StackTraceElement stackTraceElement : e.getStackTrace() ) 
			{
				ConsolePrinter.println(stackTraceElement.toString());
			}
		}
	}
}
