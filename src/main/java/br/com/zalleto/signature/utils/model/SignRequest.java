/*
 * Builds the signer-side view of a request from a CommandMessage in two steps. The constructor
 * opens the key store through PKCSKeyStore and picks the signing certificate. loadPDFAtributtes
 * needs that certificate and must run next; it fills the signer name, document number, issuer,
 * stamp layout and flow flags from the certificate and the request's PDF options. When the request
 * carries a content URL, the original signature count is fetched as JSON over HTTP, using Basic
 * authentication built from a classpath properties file.
 */
package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.util.CertUtil;
import br.com.zalleto.signature.utils.util.OSUtil;
import br.com.zalleto.signature.utils.util.WinApiUtil;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.json.JSONObject;

public class SignRequest {

    /**
     * Created first in the constructor and kept for the object's life, since certificate lookup
     * and getKeyStore both go through it.
     */
    private final PKCSKeyStore pkcsKeyStore;
    /**
     * Taken from the request's certificate block; it stays null when no block is given, and
     * getPasswordArray then returns null.
     */
    private String password;
    private Certificate certificate;
    private String name;
    private String documentNumber;
    private String issuer;
    private String contactInfo;
    private String location;
    private String reason;
    private String signData;
    private String tipoAssinante;
    private String cargoAssinante;
    private String qtdeAssOriginal;
    private boolean stampVisible;
    private Integer stampPage;
    private Rectangle2D stampRectangle;
    private boolean pades;
    private double pdfWidth;
    private double pdfHeight;
    private String signLogo;
    private boolean fluxoSign;
    private boolean exibirUnidadeCertificadora;
    private String linkAssinaturas;
    private Request requestFlow;

    /**
     * Certificate choice runs in a fixed order. A non-empty certificate path takes the first
     * loaded certificate. Otherwise a thumbprint is looked up in the key store and paired with its
     * alias. Otherwise Windows shows a chooser, and other systems take the first loaded
     * certificate. The get(0) lookups throw when the list is empty.
     */
    public SignRequest(CommandMessage commandMessage) throws Exception {
        this.pkcsKeyStore = new PKCSKeyStore(commandMessage);

        if (commandMessage.getRequest().getCertificate() != null) {
            // The password is kept even when the path is null or empty and selection falls through
            // to the steps below.
            this.password = commandMessage.getRequest().getCertificate().getPassword();
            if (commandMessage.getRequest().getCertificate().getPath() != null && 
                    !Objects.equals(commandMessage.getRequest().getCertificate().getPath(), "")) {
                this.certificate = pkcsKeyStore.loadCertificates().get(0);
            }
        }

        if (this.certificate == null) {
            if (commandMessage.getRequest().getThumbprint() != null) {
                X509Certificate x509Certificate = CertUtil.getFromEncoded(pkcsKeyStore.getCertificateFromThumbprint(commandMessage.getRequest().getThumbprint()));
                // KeyStore.getCertificateAlias returns null when no entry matches, so the alias
                // can be null here.
                String alias = pkcsKeyStore.getKeyStore().getCertificateAlias(x509Certificate);
                this.certificate = new Certificate(alias, x509Certificate);
            } else {
                if (OSUtil.isWindows()) {
                    this.certificate = WinApiUtil.chooseCertificate();
                } else {
                    this.certificate = pkcsKeyStore.loadCertificates().get(0);
                }
            }
        }
    }

    /**
     * Fetches metadata for the file behind contentURL and returns its qtde_ass_original_arq value
     * as text. getInt throws JSONException when that key is missing or not numeric.
     */
    private String downloadQtdeAssOriginal(String contentURL) throws URISyntaxException, IOException {
        // A malformed URL fails here with URISyntaxException before any network call.
        URI baseFileURI = new URI(contentURL);
        // Query and fragment are dropped before fetching the file metadata.
        URI fileURI = new URI(baseFileURI.getScheme(), baseFileURI.getAuthority(), baseFileURI.getPath(), null, null);

        StringBuilder responseStrBuilder = getStringBuilder(fileURI);

        JSONObject jsonObject = new JSONObject(responseStrBuilder.toString());

        return String.valueOf(jsonObject.getInt("qtde_ass_original_arq"));
    }

    /**
     * Opens the connection with the Basic credential and reads the body as UTF-8 line by line.
     * readLine drops the line breaks, so lines are joined with nothing between them. Closing the
     * reader also closes the connection stream.
     */
    private static StringBuilder getStringBuilder(URI fileURI) throws IOException {
        URLConnection requestFile = fileURI.toURL().openConnection();
        requestFile.setRequestProperty("Authorization", getBasicAuthFiles());
        InputStream jsonFile = requestFile.getInputStream();
        StringBuilder responseStrBuilder = new StringBuilder();
        try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(jsonFile, StandardCharsets.UTF_8))) {
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
        }
        return responseStrBuilder;
    }

    /**
     * Loads files.user and files.password from the files.properties resource, joins them as
     * user:password, and Base64-encodes that pair after the "Basic " prefix. getBytes uses the
     * platform default charset, so non-ASCII credentials can encode differently on different
     * machines.
     */
    public static String getBasicAuthFiles() throws IOException {
        Properties files = new Properties();
        try (InputStream settings = SignRequest.class.getResourceAsStream("/files.properties")) {
            files.load(settings);
        }
        String userPassword = files.getProperty("files.user") + ":" + files.getProperty("files.password");
        return "Basic " + new String(Base64.getEncoder().encode(userPassword.getBytes()));
    }

    /**
     * Must follow the constructor, since both branches read this.certificate. It also expects the
     * request to have PDF options with a stamp, because these are read without null checks.
     */
    public void loadPDFAtributtes(CommandMessage commandMessage) throws URISyntaxException, IOException {
        // This branch runs only when the certificate has ICP-Brasil data with a non-blank CPF or
        // CNPJ. The name is then the owner, and the document number prefers the CPF over the CNPJ.
        // The issuer joins organization and issuer, so "X" and "Y" give "X - Y".
        if (this.certificate.getIcpBrasil() != null && (!this.certificate.getIcpBrasil().getCpf().trim().isEmpty() || !this.certificate.getIcpBrasil().getCnpj().trim().isEmpty())) {
            this.name = this.certificate.getOwner();
            String cpf = this.certificate.getIcpBrasil().getCpf();
            if (!cpf.trim().isEmpty()) {
                this.documentNumber = cpf;
            } else {
                this.documentNumber = this.certificate.getIcpBrasil().getCnpj();
            }
            this.issuer = this.certificate.getIssuerOrganization() + " - " + this.certificate.getIssuer();
        } else {
            // Otherwise, values from the PDF options win when set and fall back to the
            // certificate; the document number comes from the organizational unit.
            this.name = Optional.ofNullable(commandMessage.getRequest().getPdf().getName()).orElse(this.certificate.getOwner());
            this.documentNumber = this.certificate.getOrganizationalUnit();
            this.issuer = Optional.ofNullable(commandMessage.getRequest().getPdf().getIssuer()).orElse(this.certificate.getIssuer());
        }
        this.pdfWidth = commandMessage.getRequest().getPdf().getWidth();
        this.pdfHeight = commandMessage.getRequest().getPdf().getHeight();
        this.contactInfo = commandMessage.getRequest().getPdf().getContactInfo();
        this.location = commandMessage.getRequest().getPdf().getLocation();
        this.reason = commandMessage.getRequest().getPdf().getReason();
        this.signData = commandMessage.getRequest().getSignData();
        this.tipoAssinante = commandMessage.getRequest().getTipoAssinante();

        this.exibirUnidadeCertificadora = commandMessage.getRequest().getExibirUnidadeCertificadora();

        this.linkAssinaturas = commandMessage.getRequest().getLinkAssinaturas();
        // Null becomes the empty string, so this field is not null right after loading.
        if (linkAssinaturas == null) {
            this.linkAssinaturas = "";
        }

        this.cargoAssinante = commandMessage.getRequest().getCargoAssinante();
        // Copied from the request first, then replaced below when a content URL is present.
        this.qtdeAssOriginal = commandMessage.getRequest().getQtdeAssOriginal();
        this.stampVisible = commandMessage.getRequest().getPdf().getStamp().isVisible();
        this.stampPage = commandMessage.getRequest().getPdf().getStamp().getPage();
        this.stampRectangle = commandMessage.getRequest().getPdf().getStamp().buildRectangle();
        // Only "S" after trimming enables PAdES; null or any other text leaves it false.
        this.pades = commandMessage.getRequest().getPades() != null && commandMessage.getRequest().getPades().trim().equals("S");
        this.fluxoSign = commandMessage.getRequest().isFluxoSign();
        this.signLogo = commandMessage.getRequest().getSignLogo();

        // Same non-blank test as Request.isFluxoSign. A network or JSON failure propagates out of
        // this method after all the fields above are already set.
        if (commandMessage.getRequest().getContentURL() != null && !commandMessage.getRequest().getContentURL().trim().isEmpty()) {
            this.qtdeAssOriginal = downloadQtdeAssOriginal(commandMessage.getRequest().getContentURL());
        }
    }

    public PKCSKeyStore getPKCSKeyStore() {
        return pkcsKeyStore;
    }

    public KeyStore getKeyStore() {
        return this.pkcsKeyStore.getKeyStore();
    }

    /**
     * Returns a fresh char array built from the stored String on each call, or null when no
     * password was given.
     */
    public char[] getPasswordArray() {
        return this.password != null ? this.password.toCharArray() : null;
    }

    public String getPassword() {
        return password;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public String getName() {
        return name;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public String getLocation() {
        return location;
    }

    public String getReason() {
        return reason;
    }

    public String getSignData() {
        return signData;
    }

    public String getTipoAssinante() {
        return tipoAssinante;
    }

    public String getCargoAssinante() {
        return cargoAssinante;
    }

    public String getQtdeAssOriginal() {
        return qtdeAssOriginal;
    }

    public void setQtdeAssOriginal(String qtdeAssOriginal) {
        this.qtdeAssOriginal = qtdeAssOriginal;
    }

    public boolean isStampVisible() {
        return stampVisible;
    }


    public boolean isPades() {
        return pades;
    }

    /**
     * Returns this so calls can be chained.
     */
    public SignRequest setPades(boolean pades) {
        this.pades = pades;
        return this;
    }

    public boolean isFluxoSign() {
        return fluxoSign;
    }

    /**
     * Chains like setPades and overrides the flag copied from the request.
     */
    public SignRequest setFluxoSign(boolean fluxoSign) {
        this.fluxoSign = fluxoSign;
        return this;
    }

    public Integer getStampPage() {
        return stampPage;
    }

    public Rectangle2D getStampRectangle() {
        return stampRectangle;
    }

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
}
