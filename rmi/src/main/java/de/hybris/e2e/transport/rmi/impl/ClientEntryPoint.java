/*
 * Command-line launcher that loads the client Spring context from rmi-client-config.xml, takes its
 * RemoteClient bean and passes both arguments (file name, then path) to start. The returned log is
 * printed and its return code becomes the process exit status. A null result, any exception or an
 * argument count other than two exits with status 8.
 */
package de.hybris.e2e.transport.rmi.impl;

import de.hybris.e2e.transport.rmi.Message;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ClientEntryPoint
{
    private ClientEntryPoint()
    {
        //Utility class.
    }

    public static void main(final String[] args)
    {
        if (args.length == 2)
        {
            try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("rmi-client-config.xml"))
            {
                final RemoteClient remoteClient = context.getBean(RemoteClient.class);
                final Message returnedValue = remoteClient.start(args[0], args[1]);
                if (returnedValue != null)
                {
                    printDeploymentLog(returnedValue);
                    // Closed here because System.exit never returns, so the try-with-resources
                    // close would not run.
                    context.close();
                    System.exit(returnedValue.getReturnCode());
                }
                println("Cannot find a return value from remote RMI server invocation!!!");
                System.exit(8);
            }
            catch (final Exception e)
            {
                println("Exception while comunicationg with CTS+ RMI server with message: " + e.getMessage());
                System.exit(8);
            }
        }
        println("Wrong number of parameters in CTS+ RMI CLient invocation");
        System.exit(8);
    }

    private static void printDeploymentLog(final Message returnedValue)
    {
        if (returnedValue.getDeploymentLog() != null)
        {
            // Bytes are decoded with the platform default charset.
            println(new String(returnedValue.getDeploymentLog()));
        }
    }

    protected static void println(final String messageToLog)
    {
        System.out.println(messageToLog);
    }

}
