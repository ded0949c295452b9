package br.com.zalleto.signature.utils.SIA;

import java.util.List;

public class AnaliseProcessoSIA {
    private int id;
    private int idProcesso;
    private int idArquivos;
    private String documentosFolderName;
    private String anexosFoldersName;

    private List<AnaliseProcessoDocumentoSIA> documentos;

    /**
     * Builds the path once and caches it, so later calls ignore defaultPath and the first caller's
     * base wins. With base "D:\dados" and idProcesso 42, the result is "D:\dados\processos\42".
     */
    public String getDocumentosFolderName(String defaultPath) {
        if (this.documentosFolderName == null) {
            // Backslash separators fix the Windows layout. idProcesso is read only on the first
            // call, so changing it afterwards does not change the cached path.
            this.documentosFolderName = String.format("%s\\processos\\%d", defaultPath, idProcesso);
        }

        return documentosFolderName;
    }

    /**
     * Follows the same caching rule. For the same base, the attachments folder sits one level
     * below the documents folder, for example "D:\dados\processos\42\anexos".
     */
    public String getAnexosFolderName(String defaultPath) {
        if (this.anexosFoldersName == null) {
            this.anexosFoldersName = String.format("%s\\processos\\%d\\anexos", defaultPath, idProcesso);
        }

        return anexosFoldersName;
    }

    public int getid() {
        return this.id;
    }

    public void setid(int id) {
        this.id = id;
    }

    public List<AnaliseProcessoDocumentoSIA> getDocumentos() {
        return this.documentos;
    }

    public void setDocumentos(List<AnaliseProcessoDocumentoSIA> documentos) {
        this.documentos = documentos;
    }

    public int getIdArquivos() {
        return this.idArquivos;
    }

    public void setIdArquivos(int idArquivos) {
        this.idArquivos = idArquivos;
    }

    public int getIdProcesso() {
        return this.idProcesso;
    }

    public void setIdProcesso(int idProcesso) {
        this.idProcesso = idProcesso;
    }
}
