package de.hybris.e2e.transport.rmi;

public interface Deployer
{

    /**
     * Deploys the package file found in the given directory and returns its outcome.
     */
    Message deployChange(String filename, String pathToFile);

}
