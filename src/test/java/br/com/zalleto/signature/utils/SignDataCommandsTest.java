/*
 * Tests the signData, validateSignature and generateKeyPair commands. Each request is written as a
 * Gson JSON file, Main.run is called with its path, and the result is checked independently with
 * the standard Java security classes. Before each test a fresh key entry, certificate and PKCS#12
 * file protected by senha are made. The sign helper produces the signature that the validation
 * tests reuse. Both RSA and EC keys are covered.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.util.CertUtil;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * signData, validateSignature and generateKeyPair through the start.
 */
class SignDataCommandsTest {

    /**
     * The raw bytes that are signed and verified; requests carry them Base64-encoded.
     */
    private static final byte[] DATA = "desafio 123".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private KeyStore.PrivateKeyEntry entry;
    private X509Certificate certificate;
    private File p12;

    /**
     * Runs before each test, so no test sees another test's key.
     */
    @BeforeEach
    void setUp() throws Exception {
        entry = TestCertificates.create("CN=Assinante,O=Teste", null);
        certificate = (X509Certificate) entry.getCertificate();
        // The password senha must match the one every store-based request sends.
        p12 = TestCertificates.p12(dir.resolve("a.p12").toFile(), "senha", "assinante", entry);
    }

    private ResultDTO run(String command, Map<String, String> request) throws Exception {
        // Each call writes a new temporary file, so requests within one test don't overwrite each
        // other.
        Path json = Files.createTempFile(dir, "request", ".json");
        Files.write(json, new Gson().toJson(request).getBytes(StandardCharsets.UTF_8));
        return Main.run(command, json.toString());
    }

    /**
     * Takes alternating keys and values. An odd count fails on the last key: with three arguments,
     * i reaches 2 and index 3 is read.
     */
    private Map<String, String> request(String... keysAndValues) {
        Map<String, String> request = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return request;
    }

    /**
     * Returns the Base64 signature that signData made over DATA with the store's key.
     */
    private String sign() throws Exception {
        ResultDTO result = run("signData", request("certificatePath", p12.getPath(), "certificatePassword", "senha",
                "content", Base64.getEncoder().encodeToString(DATA)));
        assertTrue(result.isSuccess(), result.getException());
        return result.getSignature();
    }

    @Test
    void signDataSignsTheDecodedContentWithTheFileKey() throws Exception {
        // Verifying DATA itself, not its Base64 text, shows that signData signs the decoded
        // content with SHA256withRSA.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(Base64.getDecoder().decode(sign())));
    }

    @Test
    void validateSignatureAcceptsThePemOrTheStoreCertificate() throws Exception {
        String signature = sign();
        String content = Base64.getEncoder().encodeToString(DATA);

        // The first route gives the certificate as PEM text.
        ResultDTO byPem = run("validateSignature", request("content", content, "signature", signature,
                "certificateContent", CertUtil.convertToPEM(certificate)));
        assertTrue(byPem.isSuccess(), byPem.getException());

        // The second route gives the store file and password, with the thumbprint selecting the
        // certificate.
        ResultDTO byThumbprint = run("validateSignature", request("content", content, "signature", signature,
                "certificatePath", p12.getPath(), "certificatePassword", "senha",
                "thumbprint", CertUtil.getThumbprint(certificate)));
        assertTrue(byThumbprint.isSuccess(), byThumbprint.getException());
    }

    @Test
    void validateSignatureFailsOnChangedContentOrMissingSignature() throws Exception {
        String pem = CertUtil.convertToPEM(certificate);
        byte[] changed = DATA.clone();
        // XOR 1 flips the low bit of the first byte, so d (0x64) becomes e (0x65) and the
        // signature no longer matches.
        changed[0] ^= 1;

        ResultDTO result = run("validateSignature", request("content", Base64.getEncoder().encodeToString(changed),
                "signature", sign(), "certificateContent", pem));
        assertFalse(result.isSuccess());
        assertEquals("Assinatura inválida", result.getException());

        // Without a signature parameter, validation stops with the null-parameter message.
        result = run("validateSignature", request("content", Base64.getEncoder().encodeToString(DATA),
                "certificateContent", pem));
        assertFalse(result.isSuccess());
        assertEquals("Parameter signature cannot be null", result.getException());
    }

    @Test
    void generateKeyPairGivesAProtectedPkcs12WithTheSelfSignedCertificate() throws Exception {
        ResultDTO result = run("generateKeyPair", request("keyPairRdn", "CN=Fulano,O=Teste", "keyPairSize", "2048",
                "keyPairExpires", "30", "keyPairPassword", "abc"));
        assertTrue(result.isSuccess(), result.getException());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The PKCS#12 comes back Base64 in content and opens with keyPairPassword.
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(result.getContent())), "abc".toCharArray());
        String alias = keyStore.aliases().nextElement();
        X509Certificate generated = (X509Certificate) keyStore.getCertificate(alias);
        assertTrue(keyStore.isKeyEntry(alias));
        assertEquals("CN=Fulano,O=Teste", generated.getSubjectX500Principal().getName());
        // verify with the certificate's own public key throws unless the certificate is
        // self-signed.
        generated.verify(generated.getPublicKey());
        // keyPairExpires 30 must give exactly 30 days, 2,592,000,000 ms, between notBefore and
        // notAfter.
        assertEquals(TimeUnit.DAYS.toMillis(30), generated.getNotAfter().getTime() - generated.getNotBefore().getTime());
        assertEquals(CertUtil.getThumbprint(generated), result.getCertificates().get(0).getThumbprint());

        // A non-numeric keyPairSize surfaces the NumberFormatException message unchanged;
        // keyPairExpires is omitted here.
        result = run("generateKeyPair", request("keyPairRdn", "CN=Fulano", "keyPairSize", "abc",
                "keyPairPassword", "abc"));
        assertFalse(result.isSuccess());
        assertEquals("For input string: \"abc\"", result.getException());
    }

    @Test
    void ecKeysAreGeneratedSignedAndValidatedWithEcdsa() throws Exception {
        ResultDTO generated = run("generateKeyPair", request("keyPairAlgorithm", "EC", "keyPairSize", "256",
                "keyPairRdn", "CN=Fulano EC", "keyPairPassword", "abc"));
        assertTrue(generated.isSuccess(), generated.getException());
        byte[] pkcs12 = Base64.getDecoder().decode(generated.getContent());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(pkcs12), "abc".toCharArray());
        X509Certificate ecCertificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
        // keyPairSize 256 with EC must give a curve whose field is 256 bits.
        assertEquals(256, ((ECPublicKey) ecCertificate.getPublicKey()).getParams().getCurve().getField().getFieldSize());

        String content = Base64.getEncoder().encodeToString(DATA);
        File ecP12 = Files.write(dir.resolve("ec.p12"), pkcs12).toFile();
        // The generated store is fed back to signData. With an EC key the signature must verify as
        // SHA256withECDSA.
        ResultDTO signed = run("signData", request("certificatePath", ecP12.getPath(), "certificatePassword", "abc",
                "content", content));
        assertTrue(signed.isSuccess(), signed.getException());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(ecCertificate.getPublicKey());
        verifier.update(DATA);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed.getSignature())));

        // validateSignature must also accept the EC signature through the PEM certificate.
        ResultDTO validated = run("validateSignature", request("content", content, "signature", signed.getSignature(),
                "certificateContent", CertUtil.convertToPEM(ecCertificate)));
        assertTrue(validated.isSuccess(), validated.getException());
    }
}
