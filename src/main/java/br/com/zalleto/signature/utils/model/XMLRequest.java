/*
 * Serializable holder of XML signing options: a list of element names, a signature element name
 * and a canonicalization string, all null until set.
 */
package br.com.zalleto.signature.utils.model;

import java.io.Serializable;
import java.util.List;

public class XMLRequest implements Serializable {

    /**
     * The setter stores the caller's list reference, so later changes to that list show through
     * getElements.
     */
    private List<String> elements;
    private String signatureElement;
    private String canonicalization;

    public List<String> getElements() {
        return elements;
    }

    public void setElements(List<String> elements) {
        this.elements = elements;
    }

    public String getCanonicalization() {
        return canonicalization;
    }

    public void setCanonicalization(String canonicalization) {
        this.canonicalization = canonicalization;
    }

    public String getSignatureElement() {
        return signatureElement;
    }

    public void setSignatureElement(String signatureElement) {
        this.signatureElement = signatureElement;
    }

}
