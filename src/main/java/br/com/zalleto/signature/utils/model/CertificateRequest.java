/*
 * Mutable bean holding a certificate's content, a path, a password and a nested key pair request.
 * It performs no checks, so any of these may be null.
 */
package br.com.zalleto.signature.utils.model;

import java.io.Serializable;

public class CertificateRequest implements Serializable {

    private String content;
    private String path;
    private String password;
    private KeyPairRequest keyPair;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public KeyPairRequest getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPairRequest keyPair) {
        this.keyPair = keyPair;
    }

}
