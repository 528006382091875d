// Stand-in for Minecraft's ClientWorld (class_638): only marks that a world is loaded.
package net.minecraft;

public class class_638 {
    public static final class_2561 field_61021 = class_2561.method_43470("Quitting");
}
