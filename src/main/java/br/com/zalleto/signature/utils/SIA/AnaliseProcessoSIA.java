package br.com.zalleto.signature.utils.SIA;

import java.io.File;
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
     * base wins. The parts are joined with File.separator: on Windows, base "D:\dados" and
     * idProcesso 42 give "D:\dados\processos\42".
     */
    public String getDocumentosFolderName(String defaultPath) {
        if (this.documentosFolderName == null) {
            // idProcesso is read only on the first call, so changing it afterwards does not change
            // the cached path.
            this.documentosFolderName = defaultPath + File.separator + "processos" + File.separator + idProcesso;
        }

        return documentosFolderName;
    }

    /**
     * Follows the same caching rule. For the same base, the attachments folder sits one level
     * below the documents folder, for example "D:\dados\processos\42\anexos" on Windows.
     */
    public String getAnexosFolderName(String defaultPath) {
        if (this.anexosFoldersName == null) {
            this.anexosFoldersName = defaultPath + File.separator + "processos" + File.separator + idProcesso
                    + File.separator + "anexos";
        }

        return anexosFoldersName;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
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
