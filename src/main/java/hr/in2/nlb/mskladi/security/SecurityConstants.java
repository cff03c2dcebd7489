/*
 * Shared static settings: certificate file names, the client certificate password and a
 * registration URL; only the password is final.
 */
package hr.in2.nlb.mskladi.security;

public class SecurityConstants {

    public static String caCertificateName = "NLBSubCA.cer";
    public static String clientCertificateName = "NLBSkladi_Prod.p12";
    public static final String clientCertificatePassword = "<client-certificate-password>";
    public static String eigRegistrationUrl = "https://registration.example/igst";
}
