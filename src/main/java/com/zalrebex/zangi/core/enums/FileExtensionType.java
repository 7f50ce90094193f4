package com.zalrebex.zangi.core.enums;

/**
 * Kind of a sent file, by its extension (ImageUtils.getFileExtensionType).
 */
public enum FileExtensionType {
    AUDIO, IMAGE, VIDEO, DOCUMENT, OTHER
}
