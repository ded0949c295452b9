/*
 * Builds throwaway RSA 2048 keys with self-signed certificates for the tests and saves them in
 * PKCS#12 files. create returns a key entry, p12 writes any number of entries under their aliases
 * with one password for both the file and the keys, and icpBrasilP12 joins the two for the single
 * ICP-Brasil holder most tests use.
 */
package br.com.zalleto.signature.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the test certificates at run time: self-signed RSA ones, the ICP-Brasil kind carrying a
 * CPF in the otherName 2.16.76.1.3.1, saved in PKCS#12 files.
 */
public final class TestCertificates {

    /**
     * Placed unchanged in the otherName value.
     */
    public static final String CPF = "12345678909";

    private TestCertificates() {
    }

    /** A key and its self-signed certificate; cpf null makes a plain, non ICP-Brasil one. */
    public static KeyStore.PrivateKeyEntry create(String subject, String cpf) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds; validity starts one minute in the past
        // and ends 30 days ahead (86,400,000 ms per day).
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60_000), new Date(now + 86_400_000L * 30), name, keyPair.getPublic());
        if (cpf != null) {
            // birth date (8) + CPF (11) + NIS (11) + RG (15) + issuer and UF (6)
            String value = "01011980" + cpf + "00000000000" + "000000000000000" + "SSPSP ";
            // An otherName is a SEQUENCE of the OID and an explicit [0] holding the value, here as
            // an OCTET STRING.
            ASN1Encodable otherName = new DERSequence(new ASN1Encodable[]{
                    new ASN1ObjectIdentifier("2.16.76.1.3.1"),
                    new DERTaggedObject(true, 0, new DEROctetString(value.getBytes(StandardCharsets.US_ASCII)))});
            // The subject alternative name is marked non-critical, so verifiers that don't know
            // the otherName still accept the certificate.
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.otherName, otherName)));
        }
        // Signed with its own private key, as both issuer and subject are the same name.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        return new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), new X509Certificate[]{certificate});
    }

    /** Saves the entries in a PKCS#12 file under their aliases (alias, entry, alias, entry...). */
    public static File p12(File file, String password, Object... aliasesAndEntries) throws Exception {
        // load(null, null) makes an empty store in memory, with no file read.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // Entries come in pairs; an odd count throws ArrayIndexOutOfBoundsException, wrong types
        // throw ClassCastException, and a repeated alias replaces the earlier entry.
        for (int i = 0; i < aliasesAndEntries.length; i += 2) {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) aliasesAndEntries[i + 1];
            keyStore.setKeyEntry((String) aliasesAndEntries[i], entry.getPrivateKey(), password.toCharArray(),
                    entry.getCertificateChain());
        }
        // Any existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        return file;
    }

    /** A PKCS#12 holding one ICP-Brasil certificate "CN=Fulano de Tal,OU=Teste,O=ICP-Brasil" with CPF. */
    public static File icpBrasilP12(File file, String password) throws Exception {
        // The entry is stored under alias "fulano", and the subject has CN "Fulano de Tal".
        return p12(file, password, "fulano", create("CN=Fulano de Tal,OU=Teste,O=ICP-Brasil", CPF));
    }
}
