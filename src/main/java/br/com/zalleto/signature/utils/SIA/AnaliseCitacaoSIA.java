/*
 * Holds two strings, codigoAto and situacao, each read and replaced through a plain getter and
 * setter with no checks, and both are null until set.
 */
package br.com.zalleto.signature.utils.SIA;

public class AnaliseCitacaoSIA {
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
