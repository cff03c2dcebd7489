package com.solrator.identityGuard.mobile.client;

/**
 * A registration code made by ActivationCodes.generateCode: the random nonce, the 13-bit HMAC
 * checksum, the derived key (kept as the hmac) and the grouped display form.
 */
public class GeneratedCode
{
    private byte[] nonce;
    private int checksum;
    private byte[] hmac;
    private String displayCode;

    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }

    public void setChecksum(int checksum)
    {
        this.checksum = checksum;
    }

    public byte[] getHmac()
    {
        return hmac;
    }

    public void setHmac(byte[] hmac)
    {
        this.hmac = hmac;
    }

    public String getDisplayCode()
    {
        return displayCode;
    }

    public void setDisplayCode(String displayCode)
    {
        this.displayCode = displayCode;
    }
}
