package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * The mode of a transaction.
 */
public class TransactionMode implements Serializable
{
    /**
     * Classic transaction mode.
     */
    public static final TransactionMode CLASSIC = new TransactionMode(
            "CLASSIC" );

    /**
     * Offline transaction mode.
     */
    public static final TransactionMode OFFLINE = new TransactionMode(
            "OFFLINE" );

    /**
     * Online transaction mode.
     */
    public static final TransactionMode ONLINE = new TransactionMode( "ONLINE" );

    /**
     * Unknown value of transaction mode.
     */
    public static final TransactionMode UNKNOWN = new TransactionMode(
            "UNKNOWN" );

    private static final TransactionMode[] knownModes = { ONLINE, OFFLINE,
            CLASSIC };

    /**
     * Gets an instance of TransactionMode that is represented by "name".
     *
     * @return A TransactionMode.
     * @throws IllegalArgumentException if no instance is found.
     */
    public static TransactionMode valueOf( String name )
            throws IllegalArgumentException
    {
        if (name == null)
        {
            throw new NullPointerException();
        }

        for (int i = 0; i < knownModes.length; i++)
        {
            if (knownModes[i].toString().equals( name ))
            {
                return knownModes[i];
            }
        }
        throw new IllegalArgumentException( "No constant found for " + name );
    }

    private final String value;

    private TransactionMode( String value )
    {
        this.value = value;
    }

    /**
     * Performs a case-insensitive comparison between this instance and the
     * specified object
     *
     * @param object
     * @return {@code true} if "object" and this instance are equal otherwise
     *         {@code false}.
     */
    public boolean test( String object )
    {
        return object != null ? object.equalsIgnoreCase( value ) : false;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
