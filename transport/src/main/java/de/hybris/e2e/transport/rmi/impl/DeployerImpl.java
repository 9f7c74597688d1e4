/*
 * Exposes deployment through the Deployer interface by handing the file name and folder to
 * DeploymentUtility.deploy. Any exception is caught here and never reaches the caller.
 */
package de.hybris.e2e.transport.rmi.impl;

import de.hybris.e2e.transport.rmi.Deployer;
import de.hybris.e2e.transport.rmi.Message;
import de.hybris.e2e.transport.utils.ConsolePrinter;

public class DeployerImpl implements Deployer
{

	@Override
	public Message deployChange( final String filename, final String pathToFile ) 
	{
		Message returnedValue = null;
		try 
		{
			returnedValue = DeploymentUtility.deploy(filename, pathToFile);
		} 
		catch ( final Exception e ) 
		{
			// The class, message and stack trace go only to the console, and the caller gets a
			// Message with return code 8 and a short text log.
			ConsolePrinter.println(e.getClass().getName() + "/" + e.getMessage());
			for ( final StackTraceElement stackTraceElement : e.getStackTrace() ) 
			{
				ConsolePrinter.println(stackTraceElement.toString());
			}

			returnedValue = new Message();
			returnedValue.setReturnCode(8);
			returnedValue.setDeploymentLog(( "Unexpected error from deployment: " + e.getMessage() ).getBytes());
		}
		
		return returnedValue;
	}
}
