/*
 * Frames from any thread are stored under the view's lock and drawn on the GL thread. drawFrame or
 * clearFrame stores the frame and requests one render. onDrawFrame then uploads the three planes
 * into three luminance textures and draws a full-screen quad through the YUV shader.
 * onSurfaceCreated builds the program and textures that every draw uses.
 */
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the remote video: draws I420 frames with OpenGL ES 2.0, converting YUV to RGB in the
 * fragment shader. Rendering happens only when a frame is drawn or cleared.
 */
public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main() { gl_Position = aPos; vTex = aTex; }";
    /**
     * Each plane is sampled as the red channel of a luminance texture. Luma has its offset removed
     * and is scaled, and chroma is centred by subtracting 0.5 before the fixed matrix yields RGB.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTex;"
            + "uniform sampler2D yTex; uniform sampler2D uTex; uniform sampler2D vTex2;"
            + "void main() { float y = 1.1643 * (texture2D(yTex, vTex).r - 0.0625);"
            + " float u = texture2D(uTex, vTex).r - 0.5; float v = texture2D(vTex2, vTex).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0); }";
    /**
     * Each vertex is interleaved x, y, s, t, and the four vertices form a triangle strip covering
     * clip space. t is 1 at the bottom, so the frame's first row shows at the top.
     */
    private static final float[] VERTICES = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final FloatBuffer vertices = ByteBuffer.allocateDirect(VERTICES.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(VERTICES);
    private final int[] textures = new int[3];
    private int program;
    private VideoFrame frame;

    public NativeGL20RendererYUV(Context context) {
        this(context, null);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires this call before setRenderer and setRenderMode after it. In
        // when-dirty mode a draw happens only after requestRender.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public synchronized void drawFrame(VideoFrame frame) {
        // A null frame keeps the last stored frame and only redraws it.
        if (frame != null) {
            this.frame = frame;
        }
        requestRender();
    }

    public synchronized void clearFrame() {
        frame = null;
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge with no mipmaps lets OpenGL ES 2.0 sample textures whose sides are not
            // powers of two, such as 176x144.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Only the reference is read under the lock, so a thread calling drawFrame is not blocked
        // during the texture upload.
        VideoFrame f;
        synchronized (this) {
            f = frame;
        }
        if (f == null || f.getData() == null) {
            return;
        }
        int w = f.getWidth(), h = f.getHeight(), ySize = w * h, cSize = ySize / 4;
        // I420 needs w*h + 2*(w*h/4) bytes; 352x288, for example, needs 101376 + 2*25344 = 152064.
        // A shorter array is skipped because ByteBuffer.wrap would throw for a plane that runs
        // past its end.
        if (f.getData().length < ySize + 2 * cSize) {
            return;
        }
        GLES20.glUseProgram(program);
        String[] samplers = {"yTex", "uTex", "vTex2"};
        // U follows Y and V follows U. For 352x288 the planes start at 0, 101376 and 126720, and
        // each chroma plane is 176x144.
        int[] offsets = {0, ySize, ySize + cSize};
        for (int i = 0; i < 3; i++) {
            int pw = i == 0 ? w : w / 2, ph = i == 0 ? h : h / 2;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0, GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(f.getData(), offsets[i], pw * ph));
            // Sampler i reads texture unit i, the unit its plane was just bound to.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        // glVertexAttribPointer starts at the buffer's current position. The 16-byte stride steps
        // one whole vertex, so position 2 makes the texture coordinates start at each vertex's
        // third float.
        vertices.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(pos);
        vertices.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
