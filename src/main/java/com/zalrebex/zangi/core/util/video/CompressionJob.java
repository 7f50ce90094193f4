package com.zalrebex.zangi.core.util.video;

import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

/**
 * One video to shrink before upload (MessagingService): the original video (destPath, the
 * message's file path), the file to write and upload (sourcePath, the message's temporary
 * path), its longest side now and after (currentSize, targetSize, in pixels) and the scale
 * between them.
 */
public class CompressionJob {
    public String sourcePath;
    public String destPath;
    public ZangiMessageFile message;
    public int currentSize;
    public int targetSize;
    public float scaleFactor = 1f;
}
