package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.client.ActivationCode;
import com.solrator.identityGuard.mobile.client.ActivationCodes;
import com.solrator.identityGuard.mobile.client.Base64Codec;
import com.solrator.identityGuard.mobile.client.GeneratedCode;
import com.solrator.identityGuard.mobile.client.crypto.RandomGeneratorIntf;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.ThirdPartyTokenManager;
import com.solrator.identityGuard.mobile.sdk.tokenproviders.TokenExchangeProvider;

/**
 * Checks serial numbers and activation codes and makes soft token identities from them.
 */
public class IdentityProvider
{
  /**
   * Checks a serial number: ten digits (dashes aside), the last a Luhn check digit of the others.
   *
   * @param aSerialNumber the serial number
   * @throws IllegalArgumentException if the serial number is not valid
   */
  public static void validateSerialNumber(String aSerialNumber) throws IllegalArgumentException
  {
    ActivationCodes.validateActivationCode(aSerialNumber);
  }

  /**
   * Checks an activation code: sixteen digits (dashes aside) with a Luhn check digit, naming a
   * valid OTP length.
   *
   * @param anActivationCode the activation code
   * @throws IllegalArgumentException if the activation code is not valid
   */
  public static void validateActivationCode(String anActivationCode) throws IllegalArgumentException
  {
    ActivationCodes.decodeActivationCode(anActivationCode);
  }

  /**
   * Groups a code, e.g. "1234567890" with groups of 5 and '-' gives "12345-67890".
   */
  public static String formatCode(String aCode, int aGroupSize, char aSeparator)
  {
    return ActivationCodes.groupWithSeparator(aCode, aGroupSize, aSeparator);
  }

  /**
   * Makes the identity of a soft token from its activation code. The activation code gives the
   * OTP length; the seed and the registration code are generated from it and the serial number
   * with the SDK's random generator, so {@link PlatformDelegate#initialize} must have run.
   *
   * @param anIdentityName the name (ID) of the identity
   * @param aSerialNumber the serial number of the soft token, with or without dashes
   * @param anActivationCode the activation code of the soft token
   * @param aPolicy the security policy the token is activated under, or null for none
   * @return the new identity, holding the registration code to send with its enrolment
   * @throws IdentityGuardMobileException if the activation code is not valid or the SDK is not initialized
   */
  public static Identity generate(String anIdentityName, String aSerialNumber, String anActivationCode,
      MobileSecurityPolicy aPolicy) throws IdentityGuardMobileException
  {
    ActivationCode activationCode;
    try {
      activationCode = ActivationCodes.decodeActivationCode(anActivationCode);
    } catch (IllegalArgumentException e) {
      throw new IdentityGuardMobileException("Invalid activation code: " + e.getMessage(), e);
    }
    RandomGeneratorIntf random = PlatformDelegate.getRandomGenerator();
    if (random == null) {
      throw new IdentityGuardMobileException("The SDK has not been initialized.");
    }
    String serialNumber = Base64Codec.removeChar(aSerialNumber, '-');
    GeneratedCode code = ActivationCodes.generateCode(serialNumber, activationCode, random);

    Identity identity = newIdentity(anIdentityName, serialNumber, aPolicy);
    identity.setSeed(code.getHmac());
    identity.setRegistrationCode(code.getDisplayCode());
    identity.setOTPLength(activationCode.getOtpLength());
    return identity;
  }

  /**
   * Makes the identity of a soft token whose tokens were activated in the trusted execution
   * environment. It holds no seed and no registration code: its codes come from the token manager.
   *
   * @param aTokenManager the manager holding the tokens
   * @param anIdentityName the name (ID) of the identity
   * @param aSerialNumber the serial number of the soft token
   * @param aTotpToken the activated OTP token
   * @param anOcraToken the activated transaction signing token
   * @param aPolicy the security policy the token is activated under
   * @return the new identity
   * @throws IdentityGuardMobileException if the OTP token is missing
   */
  public static Identity generate(ThirdPartyTokenManager aTokenManager, String anIdentityName, String aSerialNumber,
      TokenExchangeProvider.SecuredTokenInfo aTotpToken, TokenExchangeProvider.SecuredTokenInfo anOcraToken,
      MobileSecurityPolicy aPolicy) throws IdentityGuardMobileException
  {
    if (aTotpToken == null || anOcraToken == null) {
      throw new IdentityGuardMobileException("The trusted environment did not activate both tokens.");
    }
    Identity identity = newIdentity(anIdentityName, Base64Codec.removeChar(aSerialNumber, '-'), aPolicy);
    identity.setTokenManager(aTokenManager);
    identity.setOTPLength(aTotpToken.otpLength);
    return identity;
  }

  /**
   * Makes the identity of a soft token for this device, named by its serial number.
   *
   * @param aDeviceId the ID this device is registered under
   * @param aSerialNumber the serial number of the soft token
   * @param anActivationCode the activation code of the soft token
   * @return the new identity
   * @throws IdentityGuardMobileException if the activation code is not valid or the SDK is not initialized
   */
  public Identity generate(String aDeviceId, String aSerialNumber, String anActivationCode)
      throws IdentityGuardMobileException
  {
    Identity identity = generate(Base64Codec.removeChar(aSerialNumber, '-'), aSerialNumber, anActivationCode, null);
    identity.setDeviceId(aDeviceId);
    return identity;
  }

  private static Identity newIdentity(String anIdentityName, String aSerialNumber, MobileSecurityPolicy aPolicy)
  {
    Identity identity = new Identity();
    identity.setIdentityId(anIdentityName != null ? anIdentityName : aSerialNumber);
    identity.setSerialNumber(aSerialNumber);
    identity.setAllowUnsecuredDevice(aPolicy != null && aPolicy.isAllowUnsecuredDevice());
    return identity;
  }
}
