/*
 * Every callback here is posted to the main looper whatever thread opened the camera, where a real
 * Camera calls back on the looper of the thread that opened it.
 */
package com.dortarex.mixin.device;

// Stands in for the phone's camera (a device) under Robolectric: a shadow of android.hardware.Camera
// that hands each one-shot preview callback a frame, as a camera sends it (NV21 at the preview size),
// made from the image file named by the system property camera.image (the start's "camera" action
// sets it): the image on a white ground, turned to the sensor's landscape and fitted to the frame.
// Until an image is named the camera waits. It also offers a 1280x720 preview, as phones do.
// takePicture hands over that image as the JPEG a camera takes; a video that MediaRecorder records
// from the camera (MicrophoneRecorder) is the video file named the same way.
// createSurfaces does the window's part that Robolectric leaves out: a shown SurfaceView gets its
// surface, so its holder's callbacks hear surfaceCreated (the start calls it after each step).

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import static org.robolectric.shadow.api.Shadow.extract;

@Implements(Camera.class)
public class ShadowFrameCamera extends ShadowCamera {

    /** System property: the image file the camera sees. */
    public static final String IMAGE = "camera.image";
    /** Time between frames, in ms. */
    private static final long FRAME_DELAY = 100;

    /** The callbacks that have heard surfaceCreated, by holder. */
    private static final Map<SurfaceHolder, Set<SurfaceHolder.Callback>> CREATED = new WeakHashMap<>();

    @RealObject
    private Camera camera;

    /** Creates the surface of each shown SurfaceView under view (video views play through their own shadow). */
    public static void createSurfaces(View view) {
        if (!view.isShown()) return;
        if (view.getClass() == SurfaceView.class) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) extract(view)).getFakeSurfaceHolder();
            Set<SurfaceHolder.Callback> told = CREATED.computeIfAbsent(holder, h -> Collections.newSetFromMap(new WeakHashMap<>()));
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (told.add(callback)) callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        String sizes = parameters.get("preview-size-values");
        if (sizes != null && !sizes.contains("1280x720")) {
            parameters.set("preview-size-values", sizes + ",1280x720");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(final Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPreviewing() || isReleased()) return;
                String image = System.getProperty(IMAGE);
                if (image == null) {
                    // nothing in front of the camera yet
                    new Handler(Looper.getMainLooper()).postDelayed(this, FRAME_DELAY);
                    return;
                }
                Camera.Size size = getParameters().getPreviewSize();
                byte[] frame;
                try {
                    frame = frame(new File(image), size.width, size.height);
                } catch (IOException e) {
                    System.out.println("camera: can't read " + image + ": " + e);
                    return;
                }
                ShadowFrameCamera.super.setOneShotPreviewCallback(null);
                callback.onPreviewFrame(frame, camera);
            }
        }, FRAME_DELAY);
    }

    /**
     * The shutter and raw callbacks are never called and the preview is left running. A real
     * Camera calls the shutter callback at capture and the raw callback, with null data when there
     * is no raw buffer, and it stops the preview after taking a picture.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        String image = System.getProperty(IMAGE);
        if (image == null || jpeg == null) return;
        final byte[] data;
        try {
            BufferedImage picture = ImageIO.read(new File(image));
            if (picture == null) throw new IOException("not an image");
            BufferedImage rgb = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(picture, 0, 0, Color.WHITE, null);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ImageIO.write(rgb, "jpg", out);
            data = out.toByteArray();
        } catch (IOException e) {
            System.out.println("camera: can't read " + image + ": " + e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
    }

    /** What the camera recorded into a video file: the video file named by camera.image. */
    static void record(String output) throws IOException {
        String video = System.getProperty(IMAGE);
        if (video == null) throw new IOException("the camera sees nothing");
        java.nio.file.Files.copy(new File(video).toPath(), new File(output).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** The image as an NV21 frame of width x height: luminance from the pixels, neutral colour. */
    static byte[] frame(File file, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) throw new IOException("not an image");
        BufferedImage ground = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = ground.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        boolean turn = image.getHeight() > image.getWidth();
        int w = turn ? image.getHeight() : image.getWidth();
        int h = turn ? image.getWidth() : image.getHeight();
        double scale = Math.min((double) width / w, (double) height / h);
        g.translate((width - w * scale) / 2, (height - h * scale) / 2);
        g.scale(scale, scale);
        if (turn) {
            // the sensor lies across a phone held upright
            g.translate(w, 0);
            g.rotate(Math.PI / 2);
        }
        g.drawImage(image, 0, 0, null);
        g.dispose();
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = ground.getRGB(x, y);
                nv21[y * width + x] = (byte) ((299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }
}
