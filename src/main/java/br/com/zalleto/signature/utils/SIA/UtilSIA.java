/*
 * Collects helpers used beside the SIA requests: a formatted current date, deleting a single file,
 * zipping a folder tree and unzipping it, building request JSON from an AnaliseSIA, and a
 * multipart upload. compactarPasta writes only file entries, so descompactarArquivoZip creates
 * each file's parent folders itself. Both zip methods stream data through 1024-byte buffers. The
 * upload uses RequestSIA's clients and ResponseSIA's error handling.
 */
package br.com.zalleto.signature.utils.SIA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilSIA {
    /**
     * Formats today in the JVM default time zone as dd/MM/yyyy: two-digit day and month,
     * four-digit year.
     */
    public static String getDtaRef(){
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(currentDate);
    }

    /**
     * A missing path or a directory is left alone without error; only a regular file is deleted.
     */
    public static void excluirArquivo(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        if (Files.exists(path) && Files.isRegularFile(path))
            Files.delete(path);
    }

    /**
     * When pastaDestino already exists as a directory, excluirArquivo leaves it in place. Files
     * already there stay, and an entry overwrites only the file with the same path.
     */
    public static void descompactarArquivoZip(String caminhoArquivoZip, String pastaDestino) throws Exception {
        File pastaDestinoFile = new File(pastaDestino);
        if (!pastaDestinoFile.exists()){
            if (!pastaDestinoFile.mkdirs())
                throw new Exception("Erro ao cria diretório [1]");
        }
        else {
            excluirArquivo(pastaDestino);
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(caminhoArquivoZip))) {
            ZipEntry entradaZip;

            while ((entradaZip = zipInputStream.getNextEntry()) != null) {
                // Entry names are joined as they stand, so a name such as ../x resolves outside
                // pastaDestino and is refused below. A name resolving to pastaDestino itself is
                // refused too, because the check requires a trailing separator.
                String caminhoEntrada = pastaDestino + File.separator + entradaZip.getName();

                // Impede que entradas do zip sejam gravadas fora da pasta de destino
                if (!new File(caminhoEntrada).getCanonicalPath().startsWith(pastaDestinoFile.getCanonicalPath() + File.separator))
                    throw new Exception("Entrada inválida no arquivo zip: " + entradaZip.getName());

                if (entradaZip.isDirectory()) {
                    // An existing directory is kept; its files are overwritten by the entries.
                    if (!new File(caminhoEntrada).isDirectory() && !new File(caminhoEntrada).mkdirs())
                        throw new Exception("Erro ao criar diretório [2]");
                } else {
                    // Zips without directory entries (such as compactarPasta's) need the parent
                    // folders created here.
                    File pastaEntrada = new File(caminhoEntrada).getParentFile();
                    if (!pastaEntrada.isDirectory() && !pastaEntrada.mkdirs())
                        throw new Exception("Erro ao criar diretório [2]");
                    extrairArquivo(zipInputStream, caminhoEntrada);
                }

                zipInputStream.closeEntry();
            }
        }
    }

    /**
     * Copies the current entry until read signals the entry's end, creating or truncating
     * caminhoArquivo.
     */
    private static void extrairArquivo(ZipInputStream zipInputStream, String caminhoArquivo) throws IOException {
        byte[] buffer = new byte[1024];
        try (FileOutputStream fileOutputStream = new FileOutputStream(caminhoArquivo)) {
            int comprimento;
            while ((comprimento = zipInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, comprimento);
            }
        }
    }

    /**
     * Entry names start with the source folder's own name. For example, /tmp/docs holding a/b.txt
     * becomes docs/a/b.txt, with File.separator between the parts. Empty folders produce no entry.
     */
    public static void compactarPasta(String pastaOrigem, String arquivoDestino) throws IOException {
        File pasta = new File(pastaOrigem);
        try (FileOutputStream fos = new FileOutputStream(arquivoDestino);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            compactarPasta(pasta, pasta.getName(), zos);
        }
    }

    private static void compactarPasta(File pasta, String nomePasta, ZipOutputStream zos) throws IOException {
        File[] arquivos = pasta.listFiles();
        // listFiles gives null when pasta is not a directory or cannot be read, so such a path
        // adds nothing to the zip.
        if (arquivos == null)
            return;
        for (File arquivo : arquivos) {
            if (arquivo.isDirectory())
                compactarPasta(arquivo, nomePasta + File.separator + arquivo.getName(), zos);
            else {
                try (FileInputStream fis = new FileInputStream(arquivo)) {
                    ZipEntry ze = new ZipEntry(nomePasta + File.separator + arquivo.getName());
                    zos.putNextEntry(ze);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0)
                        zos.write(buffer, 0, len);
                    zos.closeEntry();
                }
            }
        }
    }

    /**
     * Copies the analysis fields under fixed keys and lists only the ids of its processes, in list
     * order; org.json leaves out a key whose value is null.
     */
    public static JSONObject getJSONAnalise(AnaliseSIA analiseSIA){
        JSONObject jsonAnalise = new JSONObject();
        JSONArray processos = new JSONArray();

        jsonAnalise.put("id", analiseSIA.getId());
        jsonAnalise.put("idAdvogado", analiseSIA.getIdAdvogado());
        jsonAnalise.put("nomeAdvogado", analiseSIA.getNomeAdvogado());
        jsonAnalise.put("senhaCertificadoPJD", analiseSIA.getSenhaCertificadoPJD());
        jsonAnalise.put("numeroOAB", analiseSIA.getNumeroOAB());
        jsonAnalise.put("tipoRepresentante", analiseSIA.getTipoRepresentante());
        jsonAnalise.put("competencia", analiseSIA.getCompetencia());
        jsonAnalise.put("localidade", analiseSIA.getLocalidade());
        jsonAnalise.put("nivelSigilo", analiseSIA.getNivelSigilo());
        jsonAnalise.put("intervencaoMP", analiseSIA.isIntervencaoMP());
        jsonAnalise.put("motivoGRERJ", analiseSIA.getMotivoGRERJ());
        jsonAnalise.put("endpointExtrato", analiseSIA.getEndpointExtrato());

        //Processos
        for(AnaliseProcessoSIA processo: analiseSIA.getProcessos())
            processos.put(processo.getId());

        jsonAnalise.put("processos", processos);

        return jsonAnalise;
    }

    /**
     * Sends targetFile as the multipart part "file" with the analysis token. Once any response
     * arrives, the local file is deleted before the status is checked, so it is gone even when the
     * upload is rejected. Success means 204 No Content.
     */
    public static void uploadFile(AnaliseSIA analiseSIA, File targetFile, String url) throws Exception {
        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients()) {
            HttpEntity entity = MultipartEntityBuilder
                    .create()
                    .addBinaryBody("file", targetFile, ContentType.APPLICATION_OCTET_STREAM,
                            targetFile.getName())
                    .build();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(entity);
            httpPost.setHeader("Authorization", "Bearer " + analiseSIA.getToken());

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                // If the local file cannot be deleted, this throws before the server's status is
                // looked at, so that status is not reported.
                if (targetFile.exists() && !targetFile.delete())
                    throw new Exception("Erro ao deletar arquivo [3]");

                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT)
                    ResponseSIA.handle(response, "Erro ao fazer upload do arquivo " + url);
            }
        }
    }
}
