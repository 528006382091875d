// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws the face from the skin's body texture.
package net.minecraft;

public class class_7532 {
    public static void method_52722(class_332 context, class_8685 skin, int x, int y, int size) {
        context.method_25302(class_10799.field_56883, skin.comp_1626().comp_3627(), x, y, 8.0F, 8.0F, size, size, 8, 8, 64, 64);
    }
}
