/*
 * Static helpers that write a message or a throwable's string form to standard output.
 */
package de.hybris.e2e.transport.utils;

public class ConsolePrinter {

    ConsolePrinter() {
    }

    public static void println(final String message) {

        System.out.println(message);
    }

    public static void println(final Throwable message) {

        // Prints only the throwable's toString, not its stack trace.
        System.out.println(message);
    }
}
