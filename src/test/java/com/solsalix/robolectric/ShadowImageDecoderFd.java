package com.solsalix.robolectric;

import android.graphics.ImageDecoder;
import android.util.Size;
import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.NativeObjRegistry;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's legacy-graphics ImageDecoder lacks the descriptor source that SDK 34+ uses for
 * content and file uris, so ImageDecoder.createSource(resolver, uri) decoded nothing. The
 * descriptor's bytes go the way of a stream source; the sampled size, which Robolectric does not
 * compute, follows from the image's size. Native graphics keeps Robolectric's own decoder.
 * Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28, shadowPicker = ShadowImageDecoderFd.Picker.class)
public class ShadowImageDecoderFd extends ShadowImageDecoder {
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderFd.class, ShadowNativeImageDecoder.class);
        }
    }

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        FileInputStream in = new FileInputStream(fd);
        byte[] bytes = length >= 0 ? in.readNBytes((int) length) : in.readAllBytes();
        return ImageDecoder_nCreateInputStream(new ByteArrayInputStream(bytes), new byte[16 * 1024], src);
    }

    /** The size a sample size gives (rounded up, as the codec does); Robolectric's throws. */
    @Implementation(minSdk = 28)
    protected static Size nGetSampledSize(long nativePtr, int sampleSize) {
        NativeObjRegistry<?> registry = ReflectionHelpers.getStaticField(ShadowImageDecoder.class, "NATIVE_IMAGE_DECODER_REGISTRY");
        Object image = ReflectionHelpers.getField(registry.getNativeObject(nativePtr), "imgStream");
        int w = ReflectionHelpers.callInstanceMethod(image, "getWidth");
        int h = ReflectionHelpers.callInstanceMethod(image, "getHeight");
        int s = Math.max(1, sampleSize);
        return new Size((w + s - 1) / s, (h + s - 1) / s);
    }
}
