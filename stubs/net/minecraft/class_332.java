// Stand-in for Minecraft's DrawContext (class_332): records the texts and textures it is asked to draw and
// does nothing else.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {
    public final List<DrawnText> texts = new ArrayList<>();
    public final List<DrawnTexture> textures = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    /**
     * Draws and records nothing, unlike Minecraft's fill, which paints the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        texts.add(new DrawnText(text.getString(), x, y));
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        texts.add(new DrawnText(text.getString(), centerX - textRenderer.method_1727(text.getString()) / 2, y));
    }

    /**
     * Scissor clipping does nothing here, so recorded draws are never clipped as they would be in
     * Minecraft.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        textures.add(new DrawnTexture(texture, x, y, width, height));
    }

    public record DrawnText(String text, int x, int y) {
    }

    public record DrawnTexture(class_2960 id, int x, int y, int width, int height) {
    }
}
