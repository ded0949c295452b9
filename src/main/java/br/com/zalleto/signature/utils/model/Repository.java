package br.com.zalleto.signature.utils.model;

import java.io.Serializable;

/**
 * A PKCS#11 driver together with the NSS configuration folder it opens.
 */
public class Repository implements Serializable {

    private String driver;
    private String config;

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

}
