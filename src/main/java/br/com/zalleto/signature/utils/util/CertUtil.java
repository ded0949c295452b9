/*
 * Converts X.509 certificates between PEM text, encoded bytes and X509Certificate objects, and
 * derives display and signing strings from them. convertToPEM and extractEncodedFromPEM share the
 * same header, footer and platform line separator, so text written by one is read back by the
 * other on the same platform.
 */
package br.com.zalleto.signature.utils.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.bouncycastle.util.encoders.Hex;

public final class CertUtil {

    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    private static final String LINE_SEPERATOR = System.lineSeparator();

    private CertUtil() {
    }

    public static String convertToPEM(Certificate certificate) throws CertificateEncodingException {
        // The body breaks every 64 characters with the platform separator, the line width PEM
        // uses.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPERATOR.getBytes());
        byte[] rawCrtText = certificate.getEncoded();
        String encodedCert = new String(encoder.encode(rawCrtText));
        return BEGIN_CERTIFICATE + LINE_SEPERATOR + encodedCert + LINE_SEPERATOR + END_CERTIFICATE;
    }

    public static byte[] extractEncodedFromPEM(byte[] content) {
        // Only the header and footer joined to the platform separator are stripped; the MIME
        // decoder then skips the line breaks left inside the body.
        String encoded = new String(content)
                .replace(BEGIN_CERTIFICATE + LINE_SEPERATOR, "")
                .replace(LINE_SEPERATOR + END_CERTIFICATE, "");
        return Base64.getMimeDecoder().decode(encoded);
    }

    public static String getThumbprint(X509Certificate certificate) {
        try {
            // SHA-1 over the DER encoding gives 20 bytes, rendered as 40 lowercase hex digits; an
            // encoding or digest failure returns null instead of throwing.
            byte[] der = certificate.getEncoded();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(der);
            return Hex.toHexString(messageDigest.digest());
        } catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * SHA-256 with the key's algorithm, as the JCA names it: EC keys sign with ECDSA.
     */
    public static String getSignatureAlgorithm(String keyAlgorithm) {
        // For example "RSA" gives "SHA256withRSA" and "EC" gives "SHA256withECDSA".
        return "SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm);
    }

    public static String getRdn(String name, String type) {
        try {
            // LdapName lists RDNs rightmost first, so for "CN=A,OU=B,CN=C" and type "cn" the
            // result is "C". A missing type gives an empty string, and an unparsable name comes
            // back unchanged.
            return new LdapName(name)
                    .getRdns()
                    .stream()
                    .filter(rdn -> rdn.getType().equalsIgnoreCase(type))
                    .findFirst()
                    .map(rdn -> rdn.getValue().toString())
                    .orElse("");
        } catch (InvalidNameException e) {
            return name;
        }
    }

    public static X509Certificate getFromEncoded(byte[] encoded) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(encoded));
    }
}
