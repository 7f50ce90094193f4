package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * One running S3 download (sticker pack, chat background, profile picture): the transfer id, the
 * file it is written to (downloadingFile, path zipFilePath, name fileName), the folder a zip is
 * extracted into (outputUnzipFile), the sticker pack it belongs to (groupId) and its progress in
 * percent.
 */
public class DownloadItem {
    private int id;
    private String zipFilePath;
    private String outputUnzipFile;
    private File downloadingFile;
    private String fileName;
    private int groupId;
    private int progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
