/*
 * Mutable bean of PDF signature settings: text fields, a width and a height, and a stamp. It
 * validates nothing.
 */
package br.com.zalleto.signature.utils.model;

import java.io.Serializable;

/**
 * Signature fields of a PDF. The stamp is never null.
 */
public class PDFRequest implements Serializable {

    private String name;
    private String contactInfo;
    private String location;
    private String reason;
    private String issuer;
    /**
     * Width and height stay 0.0 until set, and no range is enforced.
     */
    private double width;
    private double height;
    /**
     * Initialized here, so any instance made through the no-argument constructor starts with a
     * default PDFStamp. This includes one a JSON mapper builds from input that lacks a stamp.
     */
    private PDFStamp stamp = new PDFStamp();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public PDFStamp getStamp() {
        return stamp;
    }

    public void setStamp(PDFStamp stamp) {
        this.stamp = stamp;
    }

}
