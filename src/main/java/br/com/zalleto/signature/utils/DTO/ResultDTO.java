/*
 * Data holder that each command and Main fill through setters and that Gson turns into the JSON
 * printed on standard output; any field left unset stays null, or false for success.
 */
package br.com.zalleto.signature.utils.DTO;

import br.com.zalleto.signature.utils.model.Certificate;

import java.util.List;
import java.util.Map;

/**
 * Answer of a command: success, or the message of what failed, and the outputs it produced.
 */
public class ResultDTO {

    /**
     * Starts false, so a result that only had its exception set reads as a failure, and Main then
     * exits with status 1.
     */
    private boolean success;
    private String exception;
    /**
     * Base64 output of the signing commands; content carries the other text outputs, such as a
     * PEM, a Base64 PKCS#12 or an SIA answer.
     */
    private String signature;
    private String content;
    private List<Certificate> certificates;
    private Map<String, String> drivers;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public Map<String, String> getDrivers() {
        return drivers;
    }

    public void setDrivers(Map<String, String> drivers) {
        this.drivers = drivers;
    }
}
