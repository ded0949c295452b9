/*
 * Stores codigoAto and situacao as strings through plain getters and setters with no checks, null
 * until set, with the same fields as AnaliseCitacaoSIA in a separate type.
 */
package br.com.zalleto.signature.utils.SIA;

public class AnaliseIntimacaoSIA {
    private String codigoAto;
    private String situacao;

    public String getCodigoAto() {
        return this.codigoAto;
    }

    public void setCodigoAto(String codigoAto) {
        this.codigoAto = codigoAto;
    }

    public String getSituacao() {
        return this.situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }
}
