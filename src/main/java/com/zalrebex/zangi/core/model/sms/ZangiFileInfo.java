package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A sent document or audio file as a file message carries it in its msgInfo JSON: name without
 * extension, extension (fileType), size in bytes and the local path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo {
    private String fileName;
    private String fileType;
    private Long fileSize;
    private String filePath;

    public ZangiFileInfo() {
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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Name and extension, e.g. "report.pdf"; just the name when there is no extension.
     */
    @JsonIgnore
    public String getFullFileName() {
        return fileType == null || fileType.isEmpty() ? fileName : fileName + "." + fileType;
    }
}
