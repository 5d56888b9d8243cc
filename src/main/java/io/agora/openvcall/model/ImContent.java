/*
 * Holds one chat message's payload: either text or the details of an uploaded file. Each
 * constructor matches one kind of message, namely text only, a file, or an image that also records
 * its width and height. Fields a constructor does not take stay null or 0. The no-argument
 * constructor and the setters let fastjson fill the bean.
 */
package io.agora.openvcall.model;

/**
 * Body of a chat message: the text, or the uploaded file (image sizes in pixels) (fastjson bean).
 */
public class ImContent {
    private String text;
    private String dmsId;
    private String fileUrl;
    private String fileName;
    private String fileType;
    /**
     * The size is held as a String, not as a number.
     */
    private String fileSize;
    /**
     * width and height stay 0 unless the seven-argument constructor or the setters set them.
     */
    private int width;
    private int height;

    public ImContent() {
    }

    public ImContent(String text) {
        this.text = text;
    }

    public ImContent(String dmsId, String fileUrl, String fileName, String fileType, String fileSize) {
        this.dmsId = dmsId;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileSize = fileSize;
    }

    public ImContent(String dmsId, String fileUrl, String fileName, String fileType, String fileSize, int width, int height) {
        // Delegates the five file fields to the shorter constructor, then adds the pixel size.
        this(dmsId, fileUrl, fileName, fileType, fileSize);
        this.width = width;
        this.height = height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDmsId() {
        return dmsId;
    }

    public void setDmsId(String dmsId) {
        this.dmsId = dmsId;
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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
