/*
 * Serializable carrier for one signing request, filled through setters and read back through
 * getters, with three derived checks on top. Content can arrive inline, as a path or as a URL, and
 * isPath and isFluxoSign test the last two. mustCreateTramite reports whether all four login and
 * flow fields are present. Nested certificate, PDF and XML option objects and an AnaliseSIA sit
 * beside the flat text fields. SignRequest.loadPDFAtributtes copies many of these values and turns
 * pades and contentURL into its own flags.
 */
package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.SIA.AnaliseSIA;

import java.io.Serializable;

public class Request implements Serializable {

    private String content;
    private String contentPath;
    private String contentURL;
    private String signData;
    private String thumbprint;
    private String tipoAssinante;
    private String cargoAssinante;
    /**
     * Count kept as text; SignRequest replaces it with a downloaded value whenever contentURL is
     * non-blank.
     */
    private String qtdeAssOriginal;
    private String signature;
    private String tramiteURL;
    private String loginURL;
    private String userFlow;
    private String signLogo;
    private String passwordFlow;
    /**
     * Text flag: SignRequest treats only "S", after trimming, as true, so null, "N" or any other
     * value means false.
     */
    private String pades;
    private AnaliseSIA analiseSIA;
    private CertificateRequest certificate;
    private PDFRequest pdf;
    private XMLRequest xml;
    /**
     * Primitive, so it reads false until set.
     */
    private boolean exibirUnidadeCertificadora;
    private String linkAssinaturas;

    /**
     * Any non-null path counts, the empty string included, unlike isFluxoSign, which also rejects
     * blank text.
     */
    public boolean isPath() {
        return contentPath != null;
    }

    public String getContent() {
        return content;
    }

    public String getTramiteURL() {
        return tramiteURL;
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

    public void setTramiteURL(String tramiteURL) {
        this.tramiteURL = tramiteURL;
    }

    public String getContentURL() {
        return contentURL;
    }

    public void setContentURL(String contentURL) {
        this.contentURL = contentURL;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public CertificateRequest getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateRequest certificate) {
        this.certificate = certificate;
    }

    public PDFRequest getPdf() {
        return pdf;
    }

    public void setPdf(PDFRequest pdf) {
        this.pdf = pdf;
    }

    public XMLRequest getXml() {
        return xml;
    }

    public void setXml(XMLRequest xml) {
        this.xml = xml;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getTipoAssinante() {
        return tipoAssinante;
    }

    public String getCargoAssinante() {
        return cargoAssinante;
    }

    public void setTipoAssinante(String tipoAssinante) {
        this.tipoAssinante = tipoAssinante;
    }

    public void setCargoAssinante(String cargoAssinante) {
        this.cargoAssinante = cargoAssinante;
    }

    public String getQtdeAssOriginal() {
        return qtdeAssOriginal;
    }

    public void setQtdeAssOriginal(String qtdeAssOriginal) {
        this.qtdeAssOriginal = qtdeAssOriginal;
    }

    public String getPades() {
        return pades;
    }

    public void setPades(String pades) {
        this.pades = pades;
    }

    public AnaliseSIA getAnaliseSIA() {
        return analiseSIA;
    }

    public void setAnaliseSIA(AnaliseSIA analiseSIA) {
        this.analiseSIA = analiseSIA;
    }

    /**
     * True only for a URL with at least one non-whitespace character; null, "" and "   " all give
     * false.
     */
    public boolean isFluxoSign() {
        return contentURL != null && !contentURL.trim().isEmpty();
    }

    /**
     * Only checks for null, so empty strings in any of the four fields still give true.
     */
    public boolean mustCreateTramite() {
        return tramiteURL != null && loginURL != null && userFlow != null && passwordFlow != null;
    }

    public String getSignLogo() {
        return signLogo;
    }

    public void setSignLogo(String signLogo) {
        this.signLogo = signLogo;
    }

    public void setLinkAssinaturas(String linkAssinaturas) {
        this.linkAssinaturas = linkAssinaturas;
    }

    public String getLinkAssinaturas() {
        return linkAssinaturas;
    }

    public boolean getExibirUnidadeCertificadora() {
        return exibirUnidadeCertificadora;
    }

    public void setExibirUnidadeCertificadora(boolean exibirUnidadeCertificadora) {
        this.exibirUnidadeCertificadora = exibirUnidadeCertificadora;
    }

    /**
     * Plain substring test of loginURL against a fixed local address; loginURL must be set first,
     * since a null value throws NullPointerException here.
     */
    public boolean isHomologacaoZalleto() {
        return loginURL.contains("http://127.0.0.1:8097");
    }
}
