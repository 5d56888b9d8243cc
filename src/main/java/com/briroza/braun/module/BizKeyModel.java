/*
 * Plain holder, with a getter and setter per field, for one stored file record: its id, the bizKey
 * it is filed under, its URL, name, size text and extension. Every field is a String that starts
 * null, and nothing here checks or converts the values.
 */
package com.briroza.braun.module;

/**
 * A file stored on the server under a bizKey, sent to the page as JSON.
 */
public class BizKeyModel {
    private String id;
    private String bizKey;
    private String fileUrl;
    private String fileName;
    private String fileSizeFormat;
    private String fileExtension;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizKey() {
        return bizKey;
    }

    public void setBizKey(String bizKey) {
        this.bizKey = bizKey;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSizeFormat() {
        return fileSizeFormat;
    }

    public void setFileSizeFormat(String fileSizeFormat) {
        this.fileSizeFormat = fileSizeFormat;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
