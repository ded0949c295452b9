/*
 * Loads a keystore file from disk, picking JKS or PKCS12 from the end of the file name and opening
 * it with the given password. The file is checked once at construction. Each getKeyStore(password)
 * call reopens and reads it again.
 */
package br.com.zalleto.signature.utils.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

public class FileSystemKeyStoreLoader implements KeyStoreLoader {

    private static final String FILE_TYPE_JKS = "JKS";
    private static final String FILE_TYPE_PKCS12 = "PKCS12";

    protected File fileKeyStore;

    public FileSystemKeyStoreLoader(File file) {
        // Null, missing or non-regular paths such as directories are rejected here, so later reads
        // can assume a real file.
        if ((file == null) || (!file.exists()) || (!file.isFile())) {
            throw new KeyStoreLoaderException("file not found");
        }
        fileKeyStore = file;
    }

    @Override
    public KeyStore getKeyStore() {
        return null;
    }

    @Override
    public KeyStore getKeyStore(String password) {
        KeyStore result;
        // The suffix check is case-sensitive and has no dot, so "cert.pfx" is PKCS12 while
        // "CERT.PFX" falls to Unknow format.
        if (fileKeyStore.getName().endsWith("p12") || fileKeyStore.getName().endsWith("pfx")) {
            try {
                result = getKeyStoreWithType(password, FILE_TYPE_PKCS12);
            } catch (Throwable error) {
                throw new KeyStoreLoaderException("Invalid password", error);
            }
        } else if (fileKeyStore.getName().endsWith("jks")) {
            try {
                result = getKeyStoreWithType(password, FILE_TYPE_JKS);
            } catch (Throwable error) {
                throw new KeyStoreLoaderException("Invalid password", error);
            }
        } else {
            throw new KeyStoreLoaderException("Unknow format");
        }
        return result;
    }

    private KeyStore getKeyStoreWithType(String pinNumber, String keyStoreType) {
        try {
            KeyStore result = KeyStore.getInstance(keyStoreType);
            // A null PIN passes a null password to load, and try-with-resources closes the stream
            // even when load throws.
            char[] pwd = pinNumber == null ? null : pinNumber.toCharArray();
            try (InputStream is = new FileInputStream(this.fileKeyStore)) {
                result.load(is, pwd);
            }
            return result;
        } catch (Throwable error) {
            throw new KeyStoreLoaderException(error);
        }
    }

    @Override
    public void setCallbackHandler(CallbackHandler callback) {

    }

}
