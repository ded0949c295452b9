package br.com.zalleto.signature.utils.SIA;

/**
 * A document of a process: the report endpoint that generates it, its id there and the file name
 * it is saved under.
 */
public class AnaliseProcessoDocumentoSIA {
    private int id;
    private String nome;
    private String endpoint;

    public int getId() {
        return this.id;
    }

    public String getNome() {
        return this.nome;
    }

    public String getEndpoint() {
        return this.endpoint;
    }
}
