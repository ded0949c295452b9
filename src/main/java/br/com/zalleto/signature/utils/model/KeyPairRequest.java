/*
 * Holds the parameters for generating a key pair (algorithm, key size, subject RDN, password and
 * expiry), filled by CommandMessage.Builder.withKeyPair.
 */
package br.com.zalleto.signature.utils.model;

import java.io.Serializable;

public class KeyPairRequest implements Serializable {

    private String algorithm;
    /**
     * Boxed so null can mean no size was given; withKeyPair parses it from text such as "2048".
     */
    private Integer size;
    private String rdn;
    private String password;
    /**
     * Also boxed: null when withKeyPair got no expiry value.
     */
    private Integer expires;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getRdn() {
        return rdn;
    }

    public void setRdn(String rdn) {
        this.rdn = rdn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getExpires() {
        return expires;
    }

    public void setExpires(Integer expires) {
        this.expires = expires;
    }

}
