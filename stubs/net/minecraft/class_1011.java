// Stand-in for Minecraft's NativeImage (class_1011): an ARGB pixel array.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class class_1011 {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * Unlike NativeImage, format and useStb are ignored here, and pixels sit in a Java int array,
     * not native memory.
     */
    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("Not an image");
        }
        class_1011 nativeImage = new class_1011(class_1012.field_4997, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                nativeImage.method_61941(x, y, image.getRGB(x, y));
            }
        }
        return nativeImage;
    }

    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public enum class_1012 {
        field_4997
    }
}
