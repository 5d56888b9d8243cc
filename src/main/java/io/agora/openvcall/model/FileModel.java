/*
 * A plain bean pairing a material's display name with its file URL; fastjson fills it through the
 * setters.
 */
package io.agora.openvcall.model;

/**
 * One meeting material file (fastjson bean).
 */
public class FileModel {
    private String fileName;
    private String fileUrl;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
