// Stand-in for the native renderer library's PNG and texture functions behind ImageFrameProvider:
// decodes PNGs and keeps texture pixels.
package com.linecorp.kuru.natives;

import com.linecorp.kuru.service.provider.ImageFrameProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

@Implements(ImageFrameProvider.class)
public class ShadowImageFrameProvider {

    /**
     * An absolute path is a file; any other path is an asset (ImageFrameProvider has already
     * stripped "file:///android_asset/"). Returns RGBA bytes, first row first, and writes
     * size[0] = width, size[1] = height; an unreadable image gives null and leaves size alone.
     */
    @Implementation
    protected static byte[] nativeReadPng(String filePath, int[] size) {
        BufferedImage image;
        try {
            InputStream in = filePath.startsWith("/")
                    ? new FileInputStream(new File(filePath))
                    : RuntimeEnvironment.getApplication().getAssets().open(filePath);
            try {
                image = ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] rgba = new byte[width * height * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        size[0] = width;
        size[1] = height;
        return rgba;
    }

    @Implementation
    protected static long nativeCreateTexture(int width, int height, byte[] data) {
        synchronized (NativeState.class) {
            NativeState.Texture texture = new NativeState.Texture();
            texture.width = width;
            texture.height = height;
            texture.data = data;
            long handle = NativeState.nextHandle();
            NativeState.sTextures.put(handle, texture);
            return handle;
        }
    }

    /** 1000 + handle, so it can't collide with the ids Robolectric's glGen* hand out (always 1). */
    @Implementation
    protected static int nativeGetTextureId(long handle) {
        return NativeState.textureIdOf(handle);
    }

    @Implementation
    protected static void nativeReleaseTexture(long handle) {
        synchronized (NativeState.class) {
            NativeState.sTextures.remove(handle);
        }
    }
}
