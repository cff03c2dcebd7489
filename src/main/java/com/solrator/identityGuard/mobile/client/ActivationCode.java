/*
 * Mutable record of one activation code. ActivationCodes.decodeActivationCode fills in the code
 * text, the OTP length, the two flags taken from the last raw byte, and the seven raw bytes.
 * ActivationCodes.generateCode later reads the raw bytes and the seed bytes as key-derivation
 * input.
 */
package com.solrator.identityGuard.mobile.client;

public class ActivationCode
{
    /**
     * When set by decodeActivationCode this is 6 or 8, chosen by bit 2 of the last raw byte.
     */
    private int otpLength;
    private boolean flagOne;
    private boolean flagFour = false;
    private String code;
    private byte[] rawBytes;
    private String seedString = null;

    public int getOtpLength()
    {
        return otpLength;
    }

    public void setOtpLength(int otpLength)
    {
        this.otpLength = otpLength;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setFlagOne(boolean flagOne) {
        this.flagOne = flagOne;
    }

    public void setRawBytes(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public void setSeedString(String seedString) {
        this.seedString = seedString;
    }

    public void setFlagFour(boolean flagFour) {
        this.flagFour = flagFour;
    }
    
	public boolean isFlagOne() {
		return flagOne;
	}

	public byte[] getRawBytes() {
        return rawBytes;
    }
	
    /**
     * A null or empty seed returns null, so deriveKeyWithExtra falls back to deriveKey. Otherwise
     * the UTF-8 bytes are appended after the raw bytes and nonce.
     */
    public byte[] getSeedBytes() {
		try {
			if (this.seedString != null && this.seedString.length() > 0) {
				return this.seedString.getBytes("UTF-8");
			}
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}

}
