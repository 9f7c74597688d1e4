/*
 * Forwards the file name and path unchanged to the constructor-injected Deployer and returns its
 * Message as is; @ManagedResource marks the bean for Spring JMX export.
 */
package de.hybris.e2e.transport.rmi.impl;

import de.hybris.e2e.transport.rmi.Deployer;
import de.hybris.e2e.transport.rmi.Message;

import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class RemoteClient
{
    private Deployer deployer;

    public RemoteClient(final Deployer deployer)
    {
        this.deployer = deployer;
    }

    public Message start(final String fileName, final String pathToFile)
    {
        return this.deployer.deployChange(fileName, pathToFile);
    }
}
