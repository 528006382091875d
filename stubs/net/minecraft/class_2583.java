// Stand-in for Minecraft's Style (class_2583): a colour and an underline flag.
package net.minecraft;

public record class_2583(Integer color, boolean underline) {
    public class_2583 method_36139(int color) {
        return new class_2583(color, underline);
    }

    public class_2583 method_30938(Boolean underline) {
        // Null gives false here; Minecraft keeps the underline unset.
        return new class_2583(color, Boolean.TRUE.equals(underline));
    }
}
