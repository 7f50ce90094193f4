/*
 * Shrinking a video takes two steps that share a CompressionJob. First, compress reads the
 * source's width and height into currentSize and targetSize. Then compressJob re-encodes at
 * job.scaleFactor, so the caller stores the scale (computeScale gives targetSize / currentSize) on
 * the job beforehand; otherwise the default of 1 keeps the original size. The one shared instance
 * guards the re-encode with the compressing flag, which is set under a lock and cleared in
 * finally, so a second concurrent compressJob returns false at once. Any thread may set the
 * cancelled flag through stopCompression, and the work loops poll it.
 */
package com.zalrebex.zangi.core.util.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import com.zalrebex.zangi.core.util.Logger;

import java.nio.ByteBuffer;

/**
 * Shrinks a video before it is sent: the picture is re-encoded as H.264 with its longest side at
 * most 640 px (the decoder draws into the encoder's input surface), the sound is copied as it is,
 * and both go into a new MP4. One video at a time; isAvailable()/isCompressing() tell whether one
 * is being compressed.
 */
public final class ImageCompressor {
    private static final String TAG = ImageCompressor.class.getCanonicalName();
    /**
     * There is only one instance, so every caller sees the same compressing and cancelled flags.
     */
    private static final ImageCompressor INSTANCE = new ImageCompressor();
    /**
     * Cap on the longest side used by compress; smaller videos keep their size because no
     * upscaling takes place.
     */
    private static final int MAX_SIZE_PX = 640;
    /**
     * Target encoder bit rate in bits per second.
     */
    private static final int BIT_RATE = 1000000;
    /**
     * Each dequeue waits at most 10 ms, so a stop is noticed within a few such waits.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Set only inside the synchronized block of compressJob and cleared in its finally, so it is
     * true exactly while a re-encode runs.
     */
    private volatile boolean compressing;
    /**
     * Reset at the start of each compressJob, so a stop issued before a job begins has no effect
     * on that job.
     */
    private volatile boolean cancelled;

    private ImageCompressor() {
    }

    public static ImageCompressor getInstance() {
        return INSTANCE;
    }

    /**
     * True while a video is being compressed (the compressor is taken).
     */
    public boolean isAvailable() {
        return compressing;
    }

    public boolean isCompressing() {
        return compressing;
    }

    /**
     * Ends the running compression; it then fails.
     */
    public void stopCompression(Object reason) {
        // Both loops check this flag between buffer steps, and compressJob returns !cancelled even
        // after a complete copy, so a stop during the audio copy still reports failure.
        cancelled = true;
    }

    /**
     * Measures the video at path: currentSize is its longest side, targetSize that side after
     * compression.
     */
    public void compress(CompressionJob job, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Missing metadata makes parseInt throw NumberFormatException, which is a
            // RuntimeException, so currentSize becomes 0.
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // For example, 1920x1080 gives currentSize 1920 and targetSize 640, and computeScale
            // then gives 0.333.
            job.currentSize = Math.max(w, h);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Can't read video size: " + e.getMessage());
            job.currentSize = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        // A 480x360 video keeps targetSize 480, and a size of 0 stays 0.
        job.targetSize = Math.min(job.currentSize, MAX_SIZE_PX);
    }

    public float computeScale(CompressionJob job) {
        // A currentSize of 0 (unreadable video) gives 1 instead of dividing by zero.
        return job.currentSize > 0 ? (float) job.targetSize / job.currentSize : 1f;
    }

    /**
     * Writes the compressed copy of job.destPath to job.sourcePath; false on failure or when
     * stopped.
     */
    public boolean compressJob(CompressionJob job) {
        // Checking and setting the flag together under the lock stops two callers from both
        // starting; the loser returns false without touching the files.
        synchronized (this) {
            if (compressing) {
                return false;
            }
            compressing = true;
            cancelled = false;
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        try {
            // The original is read from destPath and the result is written to sourcePath, as the
            // job class describes.
            extractor.setDataSource(job.destPath);
            int videoTrack = -1, audioTrack = -1;
            // Only the first video track and the first audio track are kept; any others are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/")) {
                    audioTrack = i;
                }
            }
            // A file without video returns false, and finally still releases everything and clears
            // compressing.
            if (videoTrack < 0) {
                return false;
            }
            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            // The scaled size is rounded, then & ~15 clears the low four bits to give a multiple
            // of 16: 1080 × 0.333 = 360 becomes 352, while 1920 × 0.333 = 640 stays 640.
            int width = Math.round(inFormat.getInteger(MediaFormat.KEY_WIDTH) * job.scaleFactor) & ~15;
            int height = Math.round(inFormat.getInteger(MediaFormat.KEY_HEIGHT) * job.scaleFactor) & ~15;
            // The floor of 16 keeps a very thin dimension that rounded down to 0 from producing an
            // empty format.
            MediaFormat outFormat = MediaFormat.createVideoFormat("video/avc", Math.max(width, 16), Math.max(height, 16));
            // Frames come from the input surface rather than from byte buffers, so the encoder is
            // told its color format is a surface.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            // 25 frames per second, with a key frame every 2 seconds.
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            Surface surface = encoder.createInputSurface();
            encoder.start();
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            // The decoder is given the encoder's surface, so rendered frames reach the encoder
            // without passing through Java buffers.
            decoder.configure(inFormat, surface, null, 0);
            decoder.start();
            // The muxer is created before transcoding because its tracks are added and it is
            // started from inside transcodeVideo.
            muxer = new MediaMuxer(job.sourcePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(job.destPath);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            if (rotation != null) {
                // The original rotation is copied as an orientation hint, so the new file is shown
                // turned the same way; when the tag is absent, no hint is set.
                muxer.setOrientationHint(Integer.parseInt(rotation));
            }
            // Only the video track is selected at this point, so readSampleData in transcodeVideo
            // yields video samples only.
            extractor.selectTrack(videoTrack);
            // The audio format is passed in so the audio track can be added together with the
            // video track before muxer.start(), since a MediaMuxer accepts no new tracks once
            // started.
            int[] tracks = transcodeVideo(extractor, decoder, encoder, muxer, audioTrack >= 0 ? extractor.getTrackFormat(audioTrack) : null);
            if (tracks == null) {
                return false;
            }
            if (audioTrack >= 0) {
                // After the video pass the extractor is at the end of the file, so it switches
                // tracks and seeks back to 0 before copying the audio.
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                copySamples(extractor, muxer, tracks[1]);
            }
            return !cancelled;
        } catch (Exception e) {
            Logger.error(TAG, "Video compression failed: " + e.getMessage(), e);
            return false;
        } finally {
            // Release happens on every path, including early returns; a muxer release that throws
            // IllegalStateException is only logged, so compressing is still cleared.
            extractor.release();
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
            compressing = false;
        }
    }

    /**
     * Decodes the selected video track into the encoder and writes its output; the muxer starts
     * when the encoder's format is known. Returns the muxer's video and audio track numbers, or
     * null when stopped.
     */
    private int[] transcodeVideo(MediaExtractor extractor, MediaCodec decoder, MediaCodec encoder, MediaMuxer muxer, MediaFormat audioFormat) {
        // One BufferInfo serves both codecs; each dequeue overwrites it, and the decoder's values
        // are used before the encoder dequeue runs.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int[] tracks = null;
        boolean inputDone = false, decoderDone = false;
        // Each pass feeds at most one sample to the decoder, passes at most one decoded frame on,
        // and drains at most one encoder buffer, each step waiting up to TIMEOUT_US.
        while (!cancelled) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    // A negative size means the track is exhausted, so an empty buffer flagged end
                    // of stream is queued once.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            if (!decoderDone) {
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out >= 0) {
                    decoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Rendering a buffer with data sends the frame to the encoder's surface; empty
                    // buffers are released without rendering.
                    decoder.releaseOutputBuffer(out, info.size > 0);
                    if (decoderDone) {
                        // With surface input, the encoder's end of stream is signalled by this
                        // call rather than by queueing a flagged buffer.
                        encoder.signalEndOfInputStream();
                    }
                }
            }
            int enc = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The encoder reports its output format before its first data, and only then can the
            // muxer's tracks be added and the muxer started.
            if (enc == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                tracks = new int[]{muxer.addTrack(encoder.getOutputFormat()), audioFormat != null ? muxer.addTrack(audioFormat) : -1};
                muxer.start();
            } else if (enc >= 0) {
                // Codec-config buffers are skipped, and so is any data that arrives before the
                // tracks exist.
                if (tracks != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(tracks[0], encoder.getOutputBuffer(enc), info);
                }
                encoder.releaseOutputBuffer(enc, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // If end of stream came before any format change, tracks is still null and
                    // compressJob returns false.
                    return tracks;
                }
            }
        }
        // Only a stop leaves the loop this way.
        return null;
    }

    private void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track) {
        // One 256 KiB buffer is reused for every audio sample.
        ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!cancelled) {
            info.size = extractor.readSampleData(buffer, 0);
            // A negative size means the audio track has no more samples.
            if (info.size < 0) {
                return;
            }
            info.offset = 0;
            info.presentationTimeUs = extractor.getSampleTime();
            // Sync samples from the extractor are marked as key frames for the muxer; all other
            // samples get no flags.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }
}
