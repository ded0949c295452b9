/*
 * Holds a flat set of text, number, boolean and list properties, each with a getter and setter
 * that store and return the value exactly as given, with no checks, conversion or copying. No
 * method reads or changes more than its own field, so properties can be set in any order and
 * nothing here ties one to another. Every field starts at the Java default except pdfStampVisible,
 * given false explicitly, and elements, which starts as an empty list.
 */
package br.com.zalleto.signature.utils.DTO;

import java.util.ArrayList;
import java.util.List;

public class SignatureDTO {
    /**
     * certificateContent and certificatePath are separate fields with no rule between them, so
     * both, one or neither may be set, and nothing in this class picks one over the other.
     */
    private String certificateContent;
    private String certificatePath;
    private String certificatePassword;
    /**
     * contentPath and content are likewise independent, and setting one leaves the other
     * unchanged.
     */
    private String contentPath;
    private String content;
    private String signature;
    private String signData;
    private String tipoAssinante;
    /**
     * Starts false, and its getter is getExibirUnidadeCertificadora, with the get prefix rather
     * than is.
     */
    private boolean exibirUnidadeCertificadora;
    private String linkAssinaturas;
    private String cargoAssinante;
    /**
     * Held as text rather than a number, so a non-numeric value is accepted and any parsing
     * happens in the code that reads it.
     */
    private String qtdeAssOriginal;
    private String pdfName;
    private String pdfContactInfo;
    private String pdfLocation;
    private String pdfReason;
    private String pdfIssuer;
    /**
     * The explicit false equals the boolean default, so the stamp flag stays false until
     * setPdfStampVisible(true) is called.
     */
    private boolean pdfStampVisible = false;
    /**
     * Text, not an int: a page value such as "1" is kept as the string "1" and never parsed here.
     */
    private String pdfStampPage;
    /**
     * Has no initializer, so it is null until setPdfStampPositions runs, unlike elements, which
     * starts empty.
     */
    private List<String> pdfStampPositions;
    /**
     * Both dimensions default to 0.0 and accept any double, including negative values or NaN.
     */
    private double pdfWidth;
    private double pdfHeight;

    /**
     * signNames, signLink and signLogo are plain strings with no format checks.
     */
    private String signNames;
    private String signLink;
    private String signLogo;
    private boolean signDuplicate;
    /**
     * Defaults to 0, so a count that was never set reads the same as a real count of zero.
     */
    private int singOriginalPageCount;

    private String keyPairRdn;
    private String keyPairPassword;
    private String keyPairAlgorithm;
    /**
     * keyPairSize and keyPairExpires are strings too, and no range or format is checked, so they
     * reach readers exactly as set.
     */
    private String keyPairSize;
    private String keyPairExpires;

    private String pades;
    private String contentURL;

    private String thumbprint;

    private String tramiteURL;
    private String loginURL;
    private String userFlow;
    private String passwordFlow;

    private String analiseSIA;
    private String analiseSIAFile;

    /**
     * Starts as an empty mutable list, so getElements returns a non-null list until
     * setElements(null) is called.
     */
    private List<String> elements = new ArrayList<>();

    private String canonicalization;

    public String getTramiteURL() {
        return tramiteURL;
    }

    public void setTramiteURL(String tramiteURL) {
        this.tramiteURL = tramiteURL;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public String getUserFlow() {
        return userFlow;
    }

    public void setUserFlow(String userFlow) {
        this.userFlow = userFlow;
    }

    public String getPasswordFlow() {
        return passwordFlow;
    }

    public void setPasswordFlow(String passwordFlow) {
        this.passwordFlow = passwordFlow;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public String getContentPath() {
        return this.contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getPdfName() {
        return this.pdfName;
    }

    public void setPdfName(String pdfName) {
        this.pdfName = pdfName;
    }

    public String getPdfContactInfo() {
        return this.pdfContactInfo;
    }

    public void setPdfContactInfo(String pdfContactInfo) {
        this.pdfContactInfo = pdfContactInfo;
    }

    public String getPdfLocation() {
        return this.pdfLocation;
    }

    public void setPdfLocation(String pdfLocation) {
        this.pdfLocation = pdfLocation;
    }

    public String getPdfReason() {
        return this.pdfReason;
    }

    public void setPdfReason(String pdfReason) {
        this.pdfReason = pdfReason;
    }

    public String getPdfIssuer() {
        return this.pdfIssuer;
    }

    public void setPdfIssuer(String pdfIssuer) {
        this.pdfIssuer = pdfIssuer;
    }

    public String getPdfStampPage() {
        return pdfStampPage;
    }

    public void setPdfStampPage(String pdfStampPage) {
        this.pdfStampPage = pdfStampPage;
    }

    /**
     * Returns the stored list itself, or null if none was set.
     */
    public List<String> getPdfStampPositions() {
        return pdfStampPositions;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through the getter.
     */
    public void setPdfStampPositions(List<String> pdfStampPositions) {
        this.pdfStampPositions = pdfStampPositions;
    }

    public boolean isPdfStampVisible() {
        return pdfStampVisible;
    }

    public void setPdfStampVisible(boolean pdfStampVisible) {
        this.pdfStampVisible = pdfStampVisible;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getKeyPairRdn() {
        return this.keyPairRdn;
    }

    public void setKeyPairRdn(String keyPairRdn) {
        this.keyPairRdn = keyPairRdn;
    }

    public String getKeyPairPassword() {
        return this.keyPairPassword;
    }

    public void setKeyPairPassword(String keyPairPassword) {
        this.keyPairPassword = keyPairPassword;
    }

    public String getKeyPairAlgorithm() {
        return this.keyPairAlgorithm;
    }

    public void setKeyPairAlgorithm(String keyPairAlgorithm) {
        this.keyPairAlgorithm = keyPairAlgorithm;
    }

    public String getKeyPairSize() {
        return this.keyPairSize;
    }

    public void setKeyPairSize(String keyPairSize) {
        this.keyPairSize = keyPairSize;
    }

    public String getKeyPairExpires() {
        return this.keyPairExpires;
    }

    public void setKeyPairExpires(String keyPairExpires) {
        this.keyPairExpires = keyPairExpires;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCertificateContent() {
        return certificateContent;
    }

    public void setCertificateContent(String certificateContent) {
        this.certificateContent = certificateContent;
    }

    public String getSignNames() {
        return signNames;
    }

    public void setSignNames(String signNames) {
        this.signNames = signNames;
    }

    public String getSignLink() {
        return signLink;
    }

    public void setSignLink(String signLink) {
        this.signLink = signLink;
    }

    /**
     * Returns false unless setSignDuplicate(true) was called.
     */
    public boolean getSignDuplicate() {
        return signDuplicate;
    }

    public void setSignDuplicate(boolean signDuplicate) {
        this.signDuplicate = signDuplicate;
    }

    public String getSignLogo() {
        return signLogo;
    }

    public void setSignLogo(String signLogo) {
        this.signLogo = signLogo;
    }

    public int getSingOriginalPageCount() {
        return singOriginalPageCount;
    }

    public void setSingOriginalPageCount(int singOriginalPageCount) {
        this.singOriginalPageCount = singOriginalPageCount;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getTipoAssinante() {
        return this.tipoAssinante;
    }

    public void setTipoAssinante(String tipoAssinante) {
        this.tipoAssinante = tipoAssinante;
    }

    public String getCargoAssinante() {
        return this.cargoAssinante;
    }

    public void setCargoAssinante(String cargoAssinante) {
        this.cargoAssinante = cargoAssinante;
    }

    public String getQtdeAssOriginal() {
        return this.qtdeAssOriginal;
    }

    public void setQtdeAssOriginal(String qtdeAssOriginal) {
        this.qtdeAssOriginal = qtdeAssOriginal;
    }

    public String getPades() {
        return this.pades;
    }

    public void setPades(String pades) {
        this.pades = pades;
    }

    public String getContentURL() {
        return contentURL;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public String getThumbprint() {
        return this.thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public String getAnaliseSIA() {
        return this.analiseSIA;
    }

    public void setAnaliseSIA(String analiseSIA) {
        this.analiseSIA = analiseSIA;
    }

    /**
     * Returns the live list, so adding to the result changes this object's elements.
     */
    public List<String> getElements() {
        return elements;
    }

    /**
     * Replaces the starting empty list with the given one without copying, and passing null makes
     * getElements return null.
     */
    public void setElements(List<String> elements) {
        this.elements = elements;
    }

    public String getCanonicalization() {
        return canonicalization;
    }

    public void setCanonicalization(String canonicalization) {
        this.canonicalization = canonicalization;
    }

    public String getAnaliseSIAFile() {
        return this.analiseSIAFile;
    }

    public void setAnaliseSIAFile(String analiseSIAFile) {
        this.analiseSIAFile = analiseSIAFile;
    }

    /**
     * Returns 0.0 until setPdfWidth is called, and the height is set separately, so one may be set
     * without the other.
     */
    public double getPdfWidth() {
        return pdfWidth;
    }

    public void setPdfWidth(double pdfWidth) {
        this.pdfWidth = pdfWidth;
    }

    public double getPdfHeight() {
        return pdfHeight;
    }

    public void setPdfHeight(double pdfHeight) {
        this.pdfHeight = pdfHeight;
    }

    public void setLinkAssinaturas(String linkAssinaturas) {
        this.linkAssinaturas = linkAssinaturas;
    }

    public String getLinkAssinaturas() {
        return linkAssinaturas;
    }

    /**
     * Uses the get prefix for a boolean, as getSignDuplicate does, while the stamp flag uses
     * isPdfStampVisible, so callers must use these exact names.
     */
    public boolean getExibirUnidadeCertificadora() {
        return exibirUnidadeCertificadora;
    }

    public void setExibirUnidadeCertificadora(boolean exibirUnidadeCertificadora) {
        this.exibirUnidadeCertificadora = exibirUnidadeCertificadora;
    }
}
