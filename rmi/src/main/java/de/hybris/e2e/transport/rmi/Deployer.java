package de.hybris.e2e.transport.rmi;

public interface Deployer
{

    /**
     * Deploys the given file for the given client and returns its outcome.
     */
    Message deployChange(String client, String file);

}
