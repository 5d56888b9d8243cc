/*
 * Holds metadata for one uploaded file: owning bizKey, remote URL, name, extension, raw and
 * formatted size, first-frame and metadata strings.
 */
package com.briroza.braun.module;

public class UploadMode {

    private String bizKey;
    private String fileUrl;
    private String fileName;
    private String fileExtension;
    private String fileSizeFormat;
    private long fileSize;
    private String firstFrame;
    private String fileMetaMap;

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
    
    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileSizeFormat() {
        return fileSizeFormat;
    }

    public void setFileSizeFormat(String fileSizeFormat) {
        this.fileSizeFormat = fileSizeFormat;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFirstFrame() {
        // Derived from fileUrl, not the stored field: "a/v.mp4" yields "a/v.mp4?opt=media/thumb",
        // and a null fileUrl yields "null?opt=media/thumb".
        return fileUrl+ "?opt=media/thumb";
    }

    public void setFirstFrame(String firstFrame) {
        this.firstFrame = firstFrame;
    }

    public String getFileMetaMap() { return fileMetaMap; }

    public void setFileMetaMap(String fileMetaMap) { this.fileMetaMap = fileMetaMap; }

    /**
     * Prints the stored firstFrame field rather than the derived URL, and leaves out bizKey and
     * fileMetaMap.
     */
    @Override
    public String toString() {
        return "UploadMode{" +
                "fileUrl='" + fileUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileExtension='" + fileExtension + '\'' +
                ", fileSizeFormat='" + fileSizeFormat + '\'' +
                ", fileSize=" + fileSize +
                ", firstFrame='" + firstFrame + '\'' +
                '}';
    }
}
