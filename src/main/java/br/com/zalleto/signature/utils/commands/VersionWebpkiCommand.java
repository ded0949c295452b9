/*
 * Reads the version property from version.properties on the classpath and returns it as the
 * result's content.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;

import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this build, written into version.properties by Maven.
 */
public class VersionWebpkiCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        // A missing resource gives a null stream, which try-with-resources skips on close; load
        // then throws, and the catch reports it.
        try (InputStream versionStream = VersionWebpkiCommand.class.getResourceAsStream("/version.properties")) {
            Properties properties = new Properties();
            properties.load(versionStream);
            // A file without a version key still succeeds, with null content.
            result.setContent(properties.getProperty("version"));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
