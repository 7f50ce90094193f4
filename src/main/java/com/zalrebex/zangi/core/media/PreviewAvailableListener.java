package com.zalrebex.zangi.core.media;

/**
 * Told when the camera preview is running on its surface.
 */
public interface PreviewAvailableListener {
    void onPreviewAvailable();
}
