/*
 * Prepares an analysis's local working folder and fills it from remote services: attachments of
 * the analysis, per-process documents and attachments, and optionally a debt statement per
 * process. downloadPDFs runs three steps in order: reset the folder, fetch the analysis
 * attachments, then walk the processes. uploadPDFs zips that same folder and posts it. Every path
 * hangs off the cached getDefaultPath, and every request carries the token as a Bearer header. The
 * base URL getters pick remote or fixed local endpoints based on the debug flag. All other members
 * are plain fields with getters and setters.
 */
package br.com.zalleto.signature.utils.SIA;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnaliseSIA {

  /**
   * Six int codes numbered 0 to 5 in declaration order, the same type as the operacao field, so
   * inserting or reordering one shifts the values of those after it.
   */
  public static final int AJUIZAMENTO = 0;
  public static final int INTERMEDIARIA = 1;
  public static final int CONSULTAR_INTIMACOES = 2;
  public static final int CONSULTAR_CITACOES = 3;
  public static final int BAIXAR_INTIMACOES = 4;
  public static final int BAIXAR_CITACOES = 5;

  private int id;
  private int idArquivos;
  private String user;
  private String uf;
  private String token;
  private String defaultPath;
  private String anexosFolderName;
  private String baseURL;
  private int idAdvogado;
  private String nomeAdvogado;
  private String senhaCertificadoPJD;
  private String numeroOAB;
  private int tipoRepresentante;
  private String competencia;
  private String localidade;
  private int nivelSigilo;
  private boolean intervencaoMP;
  private int operacao;
  private boolean debug;
  private String motivoGRERJ;
  private String endpointExtrato;
  private List<AnaliseProcessoSIA> processos;
  private String dataInicio;
  private String dataFim;
  private String foro;
  private String vara;
  private String cnj;
  private String posicaoCnj;
  private String valorCnj;
  private Integer filtroClasse;
  private Integer tipoConsulta;
  private boolean createFolder;
  private boolean uploadPdfs;
  private boolean assinarPdfs;
  private List<AnaliseIntimacaoSIA> intimacoes;
  private List<AnaliseCitacaoSIA> citacoes;
  private String tipoEndoso;
  private String pagina;

  public String getPagina() {
    return pagina;
  }

  public void setPagina(String pagina) {
    this.pagina = pagina;
  }

  /**
   * Computed once and cached, so later changes to user, uf or id do not move it. The first call
   * needs user and uf to be non-null. The parts are joined with File.separator. Example on
   * Windows: working directory C:\app, user "ABC", uf "SP", id 7 gives
   * C:\app\files\abc\integracao\tjsp\analises\7.
   */
  public String getDefaultPath() {
    // Because the result is cached on first use, user, uf and id must be set before any path or
    // download method is called, or the folder will point at stale values.
    if (defaultPath == null) {
      String exePath = new File("").getAbsolutePath();
      defaultPath = String.join(File.separator, exePath, "files", user.toLowerCase(), "integracao",
              "tj" + uf.toLowerCase(), "analises", String.valueOf(id));
    }
    return defaultPath;
  }

  /**
   * Cached as well, and always a child of the default path, e.g. .../analises/7/anexos.
   */
  public String getAnexosFolderName() {
    if (anexosFolderName == null) {
      anexosFolderName = this.getDefaultPath() + File.separator + "anexos";
    }
    return anexosFolderName;
  }

  /**
   * Example: with debug off, base URL "x/" and idArquivo 15, this gives
   * x/api/files/arquivos/15/download.
   */
  public String getUrlDownloadArquivo(Integer idArquivo) {
    return this.getBaseURLArquivos() + "arquivos/" + idArquivo + "/download";
  }

  /**
   * The order matters: the folder reset must run first, because it moves an older folder aside and
   * recreates an empty one, and the later steps write into it. Any exception stops the remaining
   * steps.
   */
  public void downloadPDFs() throws Exception {
    this.criarDiretorioAnalise();
    this.baixarAnexosAnalise();
    this.gerarDocumentosProcessos();
  }

  /**
   * The zip is written next to the folder rather than inside it, e.g. .../analises/7.zip, so the
   * archive does not include itself.
   */
  public void uploadPDFs() throws Exception {
    UtilSIA.compactarPasta(this.getDefaultPath(), this.getDefaultPath() + ".zip");
    String url = this.getBaseURLCobranca() + "analises/" + this.getId() + "/pdfs";
    File targetFile = new File(this.getDefaultPath() + ".zip");
    UtilSIA.uploadFile(this, targetFile, url);
  }

  /**
   * If the folder already exists, it is renamed to the first free numbered sibling instead of
   * being deleted. Example: if analises/7 and analises/7_0 both exist, 7 becomes 7_1 and a fresh 7
   * is created.
   */
  private void criarDiretorioAnalise() throws Exception {
    File diretorio = new File(this.getDefaultPath());
    if (diretorio.exists()) {
      int i;
      // Empty loop body: only the counter advances until an unused suffix is found.
      for (i = 0; new File(this.getDefaultPath() + "_" + i).exists(); i++)
        ;

      if (!diretorio.renameTo(new File(this.getDefaultPath() + "_" + i))) {
        throw new Exception("Já existe uma pasta para a análise em questão e não estamos conseguindo renomear. Por favor, feche todos os programas!");
      }
    }
    // mkdirs returns false if the directory could not be created, including when it still exists
    // because the rename did not take effect, so both cases raise the same message.
    if (!new File(this.getDefaultPath()).mkdirs()) {
      throw new Exception("Já existe uma pasta para a análise em questão e não estamos conseguindo renomear. Por favor, feche todos os programas!");
    }
  }

  private void baixarAnexosAnalise() throws Exception {
    // Zero or negative means the analysis has no attachment set, so the attachments folder is not
    // created at all.
    if (this.getIdArquivos() <= 0) {
      return;
    }
    File anexosFolder = new File(this.getAnexosFolderName());
    if (!anexosFolder.exists()) {
      if (!anexosFolder.mkdirs()) {
        throw new Exception("Não foi possível criar a pasta para baixar os anexos da análise!");
      }
    }
    JSONArray jsonArray = this.getAnexos(this.getIdArquivos());
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject jsonObject = jsonArray.getJSONObject(i);
      // The name comes from the server response and is passed through resolverCaminho so it cannot
      // place a file outside the attachments folder. A missing "nome_arq" or "cod_arq" key makes
      // the JSON getters throw.
      String outputPath = resolverCaminho(this.getAnexosFolderName(), jsonObject.getString("nome_arq"));
      // Unlike the document downloads below, there is no retry here, so one failed download aborts
      // the remaining attachments and the rest of downloadPDFs.
      RequestSIA.downloadFile(this.getUrlDownloadArquivo(jsonObject.getInt("cod_arq")), outputPath, this.getToken());
    }
  }

  /**
   * Lists the files registered under a file set id. The body is parsed as a JSON array of objects
   * carrying at least "cod_arq" and "nome_arq". Both the analysis and each process use this
   * method.
   */
  private JSONArray getAnexos(int idArquivo) throws Exception {
    String url = this.getBaseURLArquivos() + "cadastros/" + idArquivo + "/arquivos";
    CloseableHttpClient httpClient = RequestSIA.getHttpClients();
    HttpGet httpGet = new HttpGet(url);
    httpGet.addHeader("Authorization", "Bearer " + this.getToken());
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      // Any status other than 200 is passed to ResponseSIA.handle with the URL in the message
      // before the body is parsed.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        ResponseSIA.handle(response, "Erro ao baixar o anexo " + url);
      }
      return new JSONArray(EntityUtils.toString(response.getEntity()));
    }
  }

  /**
   * Processes are handled one at a time. For each one, the documents folder is created first
   * because both the documents and the debt statement are written there.
   */
  private void gerarDocumentosProcessos() throws Exception {
    for (AnaliseProcessoSIA processo : this.getProcessos()) {
      File documentosFolder = new File(processo.getDocumentosFolderName(this.getDefaultPath()));
      if (!documentosFolder.exists()) {
        if (!documentosFolder.mkdirs()) {
          throw new Exception("Não foi possível criar a pasta para gerar os documentos dos processos!");
        }
      }
      for (AnaliseProcessoDocumentoSIA documento : processo.getDocumentos()) {
        int retry = 0;
        // Each document gets up to five attempts. After the fifth failure the exception is
        // swallowed and the loop moves on to the next document with no error raised.
        while (retry < 5) {
          try {
            this.gerarDocumentoProcesso(processo, documento);
            break;
          } catch (Exception e) {
            ++retry;
          }
        }
      }
      // Process attachments follow the same rule as the analysis: only a positive id triggers the
      // listing, and a failure here propagates without retry.
      if (processo.getIdArquivos() > 0) {
        File anexosFolder = new File(processo.getAnexosFolderName(this.getDefaultPath()));
        if (!anexosFolder.exists()) {
          if (!anexosFolder.mkdirs()) {
            throw new Exception("Não foi possível criar a pasta para salvar os anexos dos processos!");
          }
        }
        JSONArray jsonArray = this.getAnexos(processo.getIdArquivos());
        for (int i = 0; i < jsonArray.length(); i++) {
          JSONObject jsonObject = jsonArray.getJSONObject(i);
          String outputPath = resolverCaminho(processo.getAnexosFolderName(this.getDefaultPath()), jsonObject.getString("nome_arq"));
          RequestSIA.downloadFile(this.getUrlDownloadArquivo(jsonObject.getInt("cod_arq")), outputPath, this.getToken());
        }
      }
      // A null or empty endpoint disables the debt statement entirely. Otherwise it gets the same
      // five-attempt silent retry as the documents.
      if (this.getEndpointExtrato() != null && !this.getEndpointExtrato().isEmpty()) {
        int retry = 0;
        while (retry < 5) {
          try {
            this.gerarExtratoDebitoProcesso(processo);
            break;
          } catch (Exception e) {
            ++retry;
          }
        }
      }
    }
  }

  private void gerarDocumentoProcesso(AnaliseProcessoSIA processo, AnaliseProcessoDocumentoSIA documento) throws Exception {
    // Example: endpoint "x" and document id 42 give <reports
    // base>principal/x?fields=cod_doc,eq,42. The endpoint and id are concatenated without URL
    // encoding.
    String url = this.getBaseURLReports() + "principal/" + documento.getEndpoint() + "?fields=cod_doc,eq," + documento.getId();
    String outputPath = resolverCaminho(processo.getDocumentosFolderName(this.getDefaultPath()), documento.getNome());
    RequestSIA.downloadFile(url, outputPath, this.getToken());
  }

  /**
   * Compares canonical paths, so names like "..\x.pdf" or "." are rejected. Returns the
   * uncanonicalized folder joined to the name with File.separator.
   */
  private static String resolverCaminho(String pasta, String nome) throws Exception {
    File base = new File(pasta).getCanonicalFile();
    File destino = new File(base, nome).getCanonicalFile();
    // Path.startsWith compares whole name components, so a sibling such as "anexos2" does not
    // count as inside "anexos". The equals check also rejects an empty name, which would resolve
    // to the folder itself.
    if (destino.equals(base) || !destino.toPath().startsWith(base.toPath())) {
      throw new Exception("Nome de arquivo inválido: " + nome);
    }
    return pasta + File.separator + nome;
  }

  private void gerarExtratoDebitoProcesso(AnaliseProcessoSIA processo) throws Exception {
    // Unlike the raw concatenation in gerarDocumentoProcesso, URIBuilder encodes the query
    // parameters it adds. dta_ref is taken from UtilSIA.getDtaRef at call time.
    URIBuilder builder = new URIBuilder(this.getBaseURLReports() + "financeiro/" + this.getEndpointExtrato());
    builder.setParameter("x-generate-filter-description", "S");
    builder.setParameter("websocket", "S");
    builder.setParameter("fields", "cod_prc,eq," + processo.getIdProcesso());
    builder.setParameter("dta_ref", UtilSIA.getDtaRef());
    URI uri = builder.build();
    CloseableHttpClient httpClient = RequestSIA.getHttpClients();
    HttpGet httpGet = new HttpGet(uri);
    httpGet.addHeader("Authorization", "Bearer " + this.getToken());
    try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
      // The report is generated asynchronously, so success here is 202 Accepted rather than 200.
      // The body then names a job id instead of carrying the PDF.
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
        ResponseSIA.handle(response, "Erro ao gerar extrato de débito do processo.");
      }
      // Example: idProcesso 123 gives extrato_debito_123.pdf in the documents folder.
      String outputPath = processo.getDocumentosFolderName(this.getDefaultPath()) + File.separator + "extrato_debito_" + processo.getIdProcesso() + ".pdf";
      JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
      // Polling and download go through the plain base URL, not the reports base. waitProcess must
      // return before download is called with the same "idProcess".
      ProtocoloProcessoSIA protocolo = new ProtocoloProcessoSIA(this.getBaseURL(), this.getToken(), this.isDebug());
      protocolo.waitProcess(jsonObject.getInt("idProcess"));
      protocolo.download(jsonObject.getInt("idProcess"), outputPath);
    }
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUf() {
    return uf;
  }

  public void setUf(String uf) {
    this.uf = uf;
  }

  public int getIdArquivos() {
    return idArquivos;
  }

  public void setIdArquivos(int idArquivos) {
    this.idArquivos = idArquivos;
  }

  public String getBaseURL() {
    // This normalises the stored field itself, so the trailing slash is added only once. Example:
    // "x" becomes "x/". A null base URL makes this throw.
    if (!this.baseURL.endsWith("/")) {
      this.baseURL += "/";
    }
    return baseURL;
  }

  public String getBaseURLCobranca() {
    // In debug mode a fixed local URL is returned and baseURL is ignored. The same holds for the
    // other two base getters.
    if (this.isDebug()) {
      return "http://localhost:8302/api/sia/cobranca/";
    }
    return this.getBaseURL() + "api/sia/cobranca/";
  }

  public String getBaseURLReports() {
    if (this.isDebug()) {
      return "http://localhost:8305/api/sia/reports/";
    }
    return this.getBaseURL() + "api/sia/reports/";
  }

  /**
   * Unlike the other two, the debug path here has a different shape (zalleto/api/ instead of
   * api/files/).
   */
  public String getBaseURLArquivos() {
    if (this.isDebug()) {
      return "http://localhost:8092/zalleto/api/";
    }
    return this.getBaseURL() + "api/files/";
  }

  public void setBaseURL(String baseURL) {
    this.baseURL = baseURL;
  }

  public List<AnaliseProcessoSIA> getProcessos() {
    return processos;
  }

  public void setProcessos(List<AnaliseProcessoSIA> processos) {
    this.processos = processos;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public int getIdAdvogado() {
    return idAdvogado;
  }

  public void setIdAdvogado(int idAdvogado) {
    this.idAdvogado = idAdvogado;
  }

  public String getNomeAdvogado() {
    return nomeAdvogado;
  }

  public void setNomeAdvogado(String nomeAdvogado) {
    this.nomeAdvogado = nomeAdvogado;
  }

  public String getNumeroOAB() {
    return numeroOAB;
  }

  public void setNumeroOAB(String numeroOAB) {
    this.numeroOAB = numeroOAB;
  }

  public int getTipoRepresentante() {
    return tipoRepresentante;
  }

  public void setTipoRepresentante(int tipoRepresentante) {
    this.tipoRepresentante = tipoRepresentante;
  }

  public String getCompetencia() {
    return competencia;
  }

  public void setCompetencia(String competencia) {
    this.competencia = competencia;
  }

  public String getLocalidade() {
    return localidade;
  }

  public void setLocalidade(String localidade) {
    this.localidade = localidade;
  }

  public int getNivelSigilo() {
    return nivelSigilo;
  }

  public void setNivelSigilo(int nivelSigilo) {
    this.nivelSigilo = nivelSigilo;
  }

  public boolean isIntervencaoMP() {
    return intervencaoMP;
  }

  public void setIntervencaoMP(boolean intervencaoMP) {
    this.intervencaoMP = intervencaoMP;
  }

  public String getMotivoGRERJ() {
    return motivoGRERJ;
  }

  public void setMotivoGRERJ(String motivoGRERJ) {
    this.motivoGRERJ = motivoGRERJ;
  }

  public String getEndpointExtrato() {
    return endpointExtrato;
  }

  public void setEndpointExtrato(String endpointExtrato) {
    this.endpointExtrato = endpointExtrato;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public int getOperacao() {
    return operacao;
  }

  public void setOperacao(int operacao) {
    this.operacao = operacao;
  }

  public boolean isCreateFolder() {
    return createFolder;
  }

  public void setCreateFolder(boolean createFolder) {
    this.createFolder = createFolder;
  }

  public boolean isUploadPdfs() {
    return uploadPdfs;
  }

  public boolean isAssinarPdfs() {
    return assinarPdfs;
  }

  public void setAssinarPdfs(boolean assinarPdfs) {
    this.assinarPdfs = assinarPdfs;
  }

  public void setUploadPdfs(boolean uploadPdfs) {
    this.uploadPdfs = uploadPdfs;
  }

  public String getDataInicio() {
    return dataInicio;
  }

  public void setDataInicio(String dataInicio) {
    this.dataInicio = dataInicio;
  }

  public String getDataFim() {
    return dataFim;
  }

  public void setDataFim(String dataFim) {
    this.dataFim = dataFim;
  }

  public String getForo() {
    return foro;
  }

  public void setForo(String foro) {
    this.foro = foro;
  }

  public String getVara() {
    return vara;
  }

  public void setVara(String vara) {
    this.vara = vara;
  }

  public String getCnj() {
    return cnj;
  }

  public void setCnj(String cnj) {
    this.cnj = cnj;
  }

  public String getPosicaoCnj() {
    return posicaoCnj;
  }

  public void setPosicaoCnj(String posicaoCnj) {
    this.posicaoCnj = posicaoCnj;
  }

  public String getValorCnj() {
    return valorCnj;
  }

  public void setValorCnj(String valorCnj) {
    this.valorCnj = valorCnj;
  }

  public Integer getFiltroClasse() {
    return filtroClasse;
  }

  public void setFiltroClasse(Integer filtroClasse) {
    this.filtroClasse = filtroClasse;
  }

  public Integer getTipoConsulta() {
    return tipoConsulta;
  }

  public void setTipoConsulta(Integer tipoConsulta) {
    this.tipoConsulta = tipoConsulta;
  }

  public List<AnaliseIntimacaoSIA> getIntimacoes() {
    return intimacoes;
  }

  public void setIntimacoes(List<AnaliseIntimacaoSIA> intimacoes) {
    this.intimacoes = intimacoes;
  }

  public List<AnaliseCitacaoSIA> getCitacoes() {
    return citacoes;
  }

  public void setCitacoes(List<AnaliseCitacaoSIA> citacoes) {
    this.citacoes = citacoes;
  }

  public String getSenhaCertificadoPJD() {
    return senhaCertificadoPJD;
  }

  public void setSenhaCertificadoPJD(String senhaCertificadoPJD) {
    this.senhaCertificadoPJD = senhaCertificadoPJD;
  }
  
  public String getTipoEndoso() {
    return tipoEndoso;
  }

  public void setTipoEndoso(String tipoEndoso) {
    this.tipoEndoso = tipoEndoso;
  }
  
}
