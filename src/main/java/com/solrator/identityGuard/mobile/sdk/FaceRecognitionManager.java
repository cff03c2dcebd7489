/*
 * Sets up the face recognition matcher once per process and reports which identities hold a face
 * recognition license. initialize first asks the server, through TransactionProvider, for a
 * license flag per serial number. On any failure it falls back to the flags already stored on the
 * identities. Only when one of these paths finds a license does it build the matcher by
 * reflection. The matcher is kept in a static field that getMatcher returns, and later initialize
 * calls return their input unchanged.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A manager which internally maintains all operations related to face
 * recognition.
 *
 */
public final class FaceRecognitionManager
{
    /**
     * Set once by loadMatcherLicense and never cleared; while it is non-null, initialize and
     * loadMatcherLicense return early.
     */
    private static Object matcherLicense;

    private static String logTag = "FaceRecognitionManager";

    /**
     * Returns the first identity whose serial equals the given one, ignoring dashes and case, so
     * "AB-12" matches "ab12". It returns null when none matches, and a null serial on either side
     * throws NullPointerException from stripDashes.
     */
    private static Identity findIdentity( String serialNumber, List<Identity> identities )
    {
        for( Identity identity : identities )
        {
            if( stripDashes( identity.getSerialNumber() ).equalsIgnoreCase( stripDashes( serialNumber ) ) )
            {
                return identity;
            }
        }
        return null;
    }

    /**
     * Get the matcher instance. This will be of type {@code Object} to prevent
     * a dependency on the Facephi JAR.
     *
     * @return The matcher instance as an {@code Object} type. Null if it has
     *         not been initialized.
     */
    protected static Object getMatcher()
    {
        return matcherLicense;
    }

    private static String stripDashes( String serialNumber )
    {
        if( serialNumber.contains( "-" ) )
        {
            return serialNumber.replace( "-", "" );
        }
        return serialNumber;
    }

    /**
     * Subtracts '0' from each int, then XORs it with a key character, because subtraction binds
     * tighter than ^. The key index is i % 6, so only the first six key characters are used and
     * position 7 reuses key index 1.
     */
    private static String xorDecode( int[] code )
    {
        char[] key = "<XOR_KEY>".toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < code.length; i++)
        {
            builder.append( (char) (code[i] - '0' ^ key[i % 6]) );
        }
        return builder.toString();
    }

    protected static List<Identity> initialize(
            String baseUrl,
            List<Identity> identities,
            Context context ) throws IdentityGuardMobileException
    {

        // The early return keeps a single matcher instance, but the identities come back without
        // their license flags refreshed.
        if( matcherLicense != null )
        {
            PlatformDelegate
                    .logInfo( logTag, "Matcher already initialized" );
            return identities;
        }

        List<String> serialNumbers = null;
        Map<String, Boolean> hasFacephiLicense = null;
        // Stays the caller's list unless the online poll succeeds, so the offline path returns the
        // identities as given.
        List<Identity> updatedIdentities = identities;

        TransactionProvider transactionProvider = new TransactionProvider(
                context,
                baseUrl );

        // poll for face recognition licenses from the server,
        // if it fails then validate offline licenses from local value
        try
        {
            serialNumbers = collectSerials( identities );
            // An empty identity list makes joinSerials throw IndexOutOfBoundsException. That
            // exception is caught below and, since no identity is licensed, ends in the wrapped
            // exception.
            hasFacephiLicense = transactionProvider.pollIdentitiesForFacephiLicense(
                    PlatformDelegate.getCommCallback(),
                    joinSerials( serialNumbers ) );
            // A map with no true value counts as failure. This throw is caught by the catch below,
            // so it also leads to offline validation.
            if( hasFacephiLicense == null || hasFacephiLicense.isEmpty()
                    || !hasFacephiLicense.containsValue( true ) )
            {
                throw new IdentityGuardMobileException(
                        "Failed to initialize facephi SDK because none of the provided tokens supplied a face recognition license" );
            }
            updatedIdentities = updateIdentitiesFromLicenses(
                    hasFacephiLicense,
                    identities );
        }
        catch( Exception e )
        {
            PlatformDelegate.logError(
                    logTag,
                    "Failed to poll face recognition Licenses due to:"
                            + e.getMessage()
                            + " Proceeding to offline validation" );
            // Offline validation passes when any identity already carries the licensed flag; the
            // cause of the online failure is then only logged.
            if( hasOfflineLicense( identities ) )
            {
                PlatformDelegate.logInfo( logTag,
                        "Face recognition turned on for atleast one identity" );
            }
            else
            {
                PlatformDelegate.logError( logTag,
                        "Offline face recognition license validation Failed" );
                throw new IdentityGuardMobileException( "Error initializing SDK", e );
            }
        }
        // once required licenses are available, load matcher
        try
        {
            // Reached only after one of the two paths found a license. A loading failure is
            // rethrown wrapped and leaves matcherLicense null, so a later call tries again.
            loadMatcherLicense( context );
        }
        catch( Exception e )
        {
            throw new IdentityGuardMobileException( "Error initializing SDK", e );
        }
        return updatedIdentities;
    }

    private static List<String> collectSerials( List<Identity> identities )
    {
        List<String> serialNumbers = new ArrayList<String>();
        for( Identity identity : identities )
        {
            serialNumbers.add( identity.getSerialNumber() );
        }
        return serialNumbers;
    }

    /**
     * Sets each matching identity's flag from the map and returns only those identities, changed
     * in place. Identities the server did not list drop out of the result, and two keys that match
     * the same identity add it twice.
     */
    private static List<Identity> updateIdentitiesFromLicenses(
            Map<String, Boolean> hasFacephiLicense,
            List<Identity> identities )
    {
        Identity updatedIdentity = null;
        List<Identity> updatedIdentities = new ArrayList<Identity>();
        if( hasFacephiLicense != null && !hasFacephiLicense.isEmpty() )
        {
            for( Map.Entry<String, Boolean> entry : hasFacephiLicense
                    .entrySet() )
            {
                updatedIdentity = findIdentity( entry.getKey(), identities );
                if( updatedIdentity != null )
                {
                    updatedIdentity.setFaceRecognitionLicensed( entry.getValue() );
                    updatedIdentities.add( updatedIdentity );
                }
            }
        }
        if( !updatedIdentities.isEmpty() )
        {
            PlatformDelegate.logInfo( logTag,
                    "Successfully updated identities for face recognition offline validation" );
        }
        return updatedIdentities;
    }

    private static void loadMatcherLicense( Context context ) throws IdentityGuardMobileException
    {
        if( matcherLicense != null )
        {
            return;
        }

        try
        {
            // The class is looked up by name, so this code needs no compile-time link to that
            // library. A missing class, a missing (String, Context) constructor or a throwing
            // constructor all end in the exception below.
            Class<?> clazz = Class.forName( "com.facephi.sdk.matcher.MatcherLicenseManager" );
            Constructor<?> ctor = clazz.getConstructor( String.class, Context.class );
            matcherLicense = ctor.newInstance(
                    xorDecode(
                        new int[] { }
                    ),
                    context );
        }
        catch( Exception e )
        {
            throw new IdentityGuardMobileException(
                    "The Facephi module could not be initialized. " +
                    "This may be because the AAR or JAR module was not " +
                    "included in your build, or because the module " +
                    "classes were obfuscated by your build or the " +
                    "license expired. Please " +
                    "refer to the Acme Secure SC SDK " +
                    "Programmer's guide for tips on how to resolve this issue.",
                    e );
        }
    }

    /**
     * One serial is sent as it is and several as a comma-separated string; an empty list throws
     * IndexOutOfBoundsException from get(0).
     */
    private static String joinSerials( List<String> serials )
    {
        // join only if their is more than one serial number
        if( serials.size() > 1 )
        {
            return TextUtils.join( ",", serials );
        }
        else
        {
            return serials.get( 0 );

        }
    }

    /**
     * Returns true as soon as one identity is flagged licensed, and false for an empty list.
     */
    private static boolean hasOfflineLicense( List<Identity> identities )
    {
        for( Identity identity : identities )
        {
            if( identity.isFaceRecognitionLicensed() )
            {
                return true;
            }
        }
        return false;
    }
}
