/*
 * Declares three constants whose ordinals run 0 to 2 in the listed order.
 */
package br.com.zalleto.signature.utils.SIA;

public enum TipoConsultaSIA {
    Aguardando,
    AutoConfirmada,
    Recebidas
}
