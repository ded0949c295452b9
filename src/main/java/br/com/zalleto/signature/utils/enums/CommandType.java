/*
 * Ties each command string to one enum constant and, for most constants, to one Command object
 * built once when the enum is first initialized. parse turns a string into its constant by exact
 * match, and getCommand then returns that constant's object.
 */
package br.com.zalleto.signature.utils.enums;

import br.com.zalleto.signature.utils.commands.ChooseCertificateCommand;
import br.com.zalleto.signature.utils.commands.Command;
import br.com.zalleto.signature.utils.commands.GenerateKeyPairCommand;
import br.com.zalleto.signature.utils.commands.InitializeCommand;
import br.com.zalleto.signature.utils.commands.ListCertificatesCommand;
import br.com.zalleto.signature.utils.commands.ListDriversCommand;
import br.com.zalleto.signature.utils.commands.OpenPDFSignatureCommand;
import br.com.zalleto.signature.utils.commands.OpenXMLSignatureCommand;
import br.com.zalleto.signature.utils.commands.ReadCertificateCommand;
import br.com.zalleto.signature.utils.commands.SignDataCommand;
import br.com.zalleto.signature.utils.commands.SignPDFCommand;
import br.com.zalleto.signature.utils.commands.SignXMLElementCommand;
import br.com.zalleto.signature.utils.commands.ValidateSignatureCommand;
import br.com.zalleto.signature.utils.commands.VersionWebpkiCommand;

public enum CommandType {
    /**
     * Each Command is created once during enum initialization and shared by every caller that
     * reaches this constant, so any state such an object keeps is shared too.
     */
    CHOOSE_CERTIFICATE("chooseCertificate", new ChooseCertificateCommand()),
    GENERATE_KEY_PAIR("generateKeyPair", new GenerateKeyPairCommand()),
    /**
     * No Command is attached: parse("importCertificate") succeeds, yet getCommand() returns null,
     * and REMOVE_CERTIFICATE below behaves the same way.
     */
    IMPORT_CERTIFICATE("importCertificate", null),
    INITIALIZE("initialize", new InitializeCommand()),
    LIST_CERTIFICATES("listCertificates", new ListCertificatesCommand()),
    LIST_DRIVERS("listDrivers", new ListDriversCommand()),
    OPEN_PDF_SIGNATURE("openPDFSignature", new OpenPDFSignatureCommand()),
    OPEN_XML_SIGNATURE("openXMLSignature", new OpenXMLSignatureCommand()),
    READ_CERTIFICATE("readCertificate", new ReadCertificateCommand()),
    REMOVE_CERTIFICATE("removeCertificate", null),
    SIGN_DATA("signData", new SignDataCommand()),
    SIGN_PDF("signPDF", new SignPDFCommand()),
    SIGN_XML_ELEMENT("signXMLElement", new SignXMLElementCommand()),
    VALIDATE_SIGNATURE("validateSignature", new ValidateSignatureCommand()),
    VERSION_WEBPKI("versionWebpki", new VersionWebpkiCommand());

    private final String commandString;
    private final Command command;

    CommandType(String commandString, Command command) {
        this.commandString = commandString;
        this.command = command;
    }

    public String getCommandString() {
        return this.commandString;
    }

    public Command getCommand() {
        return this.command;
    }

    /**
     * Scans values() in declaration order and compares with equals, so matching is case-sensitive:
     * "signPDF" gives SIGN_PDF, while "signpdf" throws. A null argument makes equals return false
     * rather than throw a NullPointerException, so it also reaches the throw, with "[null]" in the
     * message.
     */
    public static CommandType parse(String command) {
        for (CommandType type : CommandType.values()) {
            if (type.commandString.equals(command)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Command string [" + command + "] is not a valid command");
    }
}
