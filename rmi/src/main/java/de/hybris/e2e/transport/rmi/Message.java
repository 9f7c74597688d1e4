/*
 * Carries the outcome of one deployment: an integer return code and the deployment log as raw
 * bytes. Serializable, so instances can be written to and read from object streams.
 */
package de.hybris.e2e.transport.rmi;

import java.io.Serializable;

public class Message implements Serializable
{
    private static final long serialVersionUID = -132737959470296568L;

    private int returnCode;
    /**
     * May stay null; the client checks for null before printing it.
     */
    private byte[] deploymentLog;

    public int getReturnCode()
    {
        return returnCode;
    }

    public void setReturnCode(final int returnCode)
    {
        this.returnCode = returnCode;
    }

    public byte[] getDeploymentLog()
    {
        return deploymentLog;
    }

    public void setDeploymentLog(final byte[] deploymentLog)
    {
        this.deploymentLog = deploymentLog;
    }
}
