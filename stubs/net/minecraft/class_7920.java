// Stand-in for Minecraft's PlayerSkinType (class_7920).
package net.minecraft;

public enum class_7920 {
    field_41122,
    field_41123;

    public static class_7920 method_74671(String modelMetadata) {
        return "slim".equals(modelMetadata) ? field_41122 : field_41123;
    }
}
