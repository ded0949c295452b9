/*
 * Builds a caller-facing description of an X.509 certificate once, in the constructor. The
 * thumbprint and distinguished-name parts come through CertUtil, and the ICP-Brasil CPF or CNPJ
 * through Demoiselle's BasicCertificate. All fields are final, and the X509Certificate itself is
 * transient, so a serialized copy carries only the derived strings.
 */
package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.util.CertUtil;

import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.demoiselle.signer.core.extension.BasicCertificate;

/**
 * A certificate of the store as the caller sees it: its alias, thumbprint, names and, for an
 * ICP-Brasil certificate, the CPF or CNPJ it carries.
 */
public class Certificate implements Serializable {

    private final String alias;
    private final String thumbprint;
    private final String owner;
    private final String issuer;
    private final String issuerOrganization;
    private final String organizationalUnit;
    private final IcpBrasil icpBrasil;
    /**
     * Transient: Java serialization and Gson both skip it, so a Java-deserialized copy has it
     * null.
     */
    private final transient X509Certificate x509Certificate;

    public Certificate(String alias, X509Certificate x509Certificate) {
        this.alias = alias;
        this.x509Certificate = x509Certificate;
        this.thumbprint = CertUtil.getThumbprint(x509Certificate);
        // getName gives the RFC 2253 string; for a subject "CN=A B,OU=Teste", getRdn yields owner
        // "A B" and unit "Teste".
        String subject = x509Certificate.getSubjectX500Principal().getName();
        String issuerName = x509Certificate.getIssuerX500Principal().getName();
        this.owner = CertUtil.getRdn(subject, "CN");
        this.organizationalUnit = CertUtil.getRdn(subject, "OU");
        this.issuer = CertUtil.getRdn(issuerName, "CN");
        this.issuerOrganization = CertUtil.getRdn(issuerName, "O");

        BasicCertificate basicCertificate = new BasicCertificate(x509Certificate);
        // Each document is read only when BasicCertificate finds the matching ICP-Brasil person or
        // company data.
        String cpf = basicCertificate.hasCertificatePF() ? basicCertificate.getICPBRCertificatePF().getCPF() : null;
        String cnpj = basicCertificate.hasCertificatePJ() ? basicCertificate.getICPBRCertificatePJ().getCNPJ() : null;
        // Null, not an empty holder, when the certificate carries neither document.
        this.icpBrasil = cpf == null && cnpj == null ? null : new IcpBrasil(cpf, cnpj);
    }

    public Certificate(String alias, byte[] encoded) throws CertificateException {
        // Parses DER bytes through CertUtil; bad bytes throw CertificateException before any field
        // is set.
        this(alias, CertUtil.getFromEncoded(encoded));
    }

    public String getAlias() {
        return alias;
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public String getOwner() {
        return owner;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIssuerOrganization() {
        return issuerOrganization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public IcpBrasil getIcpBrasil() {
        return icpBrasil;
    }

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /** The owner, as a choice among certificates shows it. */
    @Override
    public String toString() {
        return owner;
    }

    /**
     * ICP-Brasil holder data; the document the certificate does not carry is "".
     */
    public static class IcpBrasil implements Serializable {

        private final String cpf;
        private final String cnpj;

        /**
         * Package-private, so only Certificate creates it, always with at least one of the two
         * non-null; a certificate with only a CPF gets cnpj "".
         */
        IcpBrasil(String cpf, String cnpj) {
            this.cpf = cpf == null ? "" : cpf;
            this.cnpj = cnpj == null ? "" : cnpj;
        }

        public String getCpf() {
            return cpf;
        }

        public String getCnpj() {
            return cnpj;
        }
    }
}
