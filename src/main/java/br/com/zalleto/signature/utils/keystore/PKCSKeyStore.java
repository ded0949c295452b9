/*
 * Wraps the KeyStore chosen by KeyStoreLoaderFactory for a command message and reads its
 * certificates. The keystore is loaded once, in the constructor. loadCertificates and
 * getCertificateFromThumbprint each re-read every alias through getFromKeyStore.
 */
package br.com.zalleto.signature.utils.keystore;

import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.util.CertUtil;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PKCSKeyStore {

    private final KeyStore keyStore;

    public PKCSKeyStore(CommandMessage commandMessage) {
        KeyStoreLoader keyStoreLoader;
        try {
            keyStoreLoader = KeyStoreLoaderFactory.factoryKeyStoreLoader(commandMessage);
            // Only the file loader gets the password from the request's certificate; the other
            // loaders use the no-argument form.
            if (keyStoreLoader instanceof FileSystemKeyStoreLoader) {
                this.keyStore = keyStoreLoader.getKeyStore(commandMessage.getRequest().getCertificate().getPassword());
            } else {
                this.keyStore = keyStoreLoader.getKeyStore();
            }
        } catch (Exception ex) {
            // Any failure becomes an IllegalStateException, including the null loader returned
            // when no driver could load.
            throw new IllegalStateException(ex);
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public List<Certificate> loadCertificates() throws Exception {
        List<Certificate> certificates = new ArrayList<>();
        Map<String, X509Certificate> certificateMap = getFromKeyStore();

        // One Certificate is made per alias, in the map's unspecified iteration order.
        for (String key : certificateMap.keySet()) {
            certificates.add(new Certificate(key, certificateMap.get(key)));
        }

        return certificates;
    }

    public byte[] getCertificateFromThumbprint(String thumbprint) throws Exception {
        if (thumbprint != null) {
            Optional<Map.Entry<String, X509Certificate>> certificateEntry = getFromKeyStore()
                    .entrySet()
                    .stream()
                    .filter(certificate -> thumbprint.equals(CertUtil.getThumbprint(certificate.getValue())))
                    .findFirst();
            if (certificateEntry.isPresent()) {
                return certificateEntry.get().getValue().getEncoded();
            }
        }
        // Reached both for a null thumbprint and when nothing matches.
        throw new Exception("Thumbprint not found");
    }

    private Map<String, X509Certificate> getFromKeyStore() throws Exception {
        Map<String, X509Certificate> certificates = new HashMap<>();
        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Each alias's certificate is cast to X509Certificate, so an entry of another
            // certificate type throws ClassCastException.
            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
            certificates.put(alias, x509Certificate);
        }

        return certificates;
    }

}
