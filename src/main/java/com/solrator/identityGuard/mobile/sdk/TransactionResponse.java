package com.solrator.identityGuard.mobile.sdk;

import java.io.Serializable;

/**
 * The response of a transaction.
 */
public class TransactionResponse implements Serializable
{
    public static final TransactionResponse CANCEL = new TransactionResponse(
            "CANCEL" );

    public static final TransactionResponse CONCERN = new TransactionResponse(
            "CONCERN" );

    public static final TransactionResponse CONFIRM = new TransactionResponse(
            "CONFIRM" );

    private static final TransactionResponse[] knownResponses = { CONFIRM,
            CANCEL, CONCERN };

    /**
     * Gets an instance of TransactionResponse that is represented by "name".
     *
     * @return A TransactionResponse.
     * @throws IllegalArgumentException if no instance is found.
     */
    public static TransactionResponse valueOf( String name )
            throws IllegalArgumentException, NullPointerException
    {
        if (name == null)
        {
            throw new NullPointerException();
        }

        for (int i = 0; i < knownResponses.length; i++)
        {
            if (knownResponses[i].toString().equals( name ))
            {
                return knownResponses[i];
            }
        }
        throw new IllegalArgumentException( "No constant found for " + name );
    }

    private final String value;

    private TransactionResponse( String value )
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
