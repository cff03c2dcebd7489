package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.crypto.SeededRandomGenerator;

/**
 * The platform-specific delegate that provides functionality for platform-specific capabilities.
 * <br/>
 * By default, methods for logging and application information, such as version, will use defaults.
 */
public class PlatformDelegateBase {

    /** User-specified application version string. */
    private String applicationVersion;

    /** Random number source whose seed can have entropy added. */
    private SeededRandomGenerator seedSource = new SeededRandomGenerator();
    
    /**
     * Construct a PlatformDelegateBase object.  This is the base class where subclasses for different
     * platforms will extend to implement their platform-dependent functionality.
     */
    public PlatformDelegateBase() {
    }
    
    /**
     * Add additional entropy to the pseudo-random number generator.
     */
    public final void addTimingSeed() {
        seedSource.addTimeEntropy();
    }
    
    /**
     * Get the user-specified application version.  Defaults to "1.0" if none was set.
     * @return String Current application version
     */
    public String getApplicationVersion() {
        if (this.applicationVersion == null) {
            return "1.0";
        }
        return this.applicationVersion;
    }

	/**
	 * Log an error level message.
	 * @param tag String tag that represents the source of the log message
	 * @param message String error message that is logged
	 */
	public void logError(String tag, String message) {
	    logError(tag, message, null);
	}
	
    /**
     * Log an error level message with a Throwable cause.
     * @param tag       String tag that represents the source of the log message
     * @param message   String error message that is logged
     * @param t         Throwable cause
     */
	public void logError(String tag, String message, Throwable t) {
	    System.err.println(tag + ": " + message);
	    if (t != null) {
	        t.printStackTrace(System.err);
	    }
	}

    /**
     * Set the application version.
     * @param applicationVersion String to set as the current application version
     */
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

}
