package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.KeyPairRequest;
import br.com.zalleto.signature.utils.util.CertUtil;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a key pair (RSA 2048 unless the request says otherwise) with a self-signed certificate
 * for the rdn, valid from now for the given days (365 by default), and hands it out as a new
 * PKCS#12 in Base64, protected by the key pair password. The alias is the certificate's thumbprint.
 * The rdn is read as RFC 2253, as the JDK writes names: "CN=Fulano,O=Teste" is stored O first.
 */
public class GenerateKeyPairCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            KeyPairRequest keyPairRequest = commandMessage.getRequest().getCertificate().getKeyPair();
            String algorithm = Optional.ofNullable(keyPairRequest.getAlgorithm()).orElse("RSA");
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(Optional.ofNullable(keyPairRequest.getSize()).orElse(2048));
            KeyPair keyPair = generator.generateKeyPair();

            X500Principal subject = new X500Principal(keyPairRequest.getRdn());
            long now = System.currentTimeMillis();
            long days = Optional.ofNullable(keyPairRequest.getExpires()).orElse(365);
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                    new Date(now), new Date(now + TimeUnit.DAYS.toMillis(days)), subject, keyPair.getPublic());
            X509Certificate x509Certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder(CertUtil.getSignatureAlgorithm(algorithm)).build(keyPair.getPrivate())));

            String alias = CertUtil.getThumbprint(x509Certificate);
            char[] password = keyPairRequest.getPassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, new X509Certificate[]{x509Certificate});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            keyStore.store(out, password);

            result.setContent(Base64.getEncoder().encodeToString(out.toByteArray()));
            result.setCertificates(Collections.singletonList(new Certificate(alias, x509Certificate)));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
