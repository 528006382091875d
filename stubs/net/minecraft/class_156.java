// Stand-in for Minecraft's Util (class_156): the millisecond clock, and opening a link prints it.
package net.minecraft;

import java.net.URI;

public class class_156 {
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static class_158 method_668() {
        return class_158.CURRENT;
    }

    public enum class_158 {
        CURRENT;

        public void method_673(URI uri) {
            // Prints instead of opening a browser as Minecraft does.
            System.out.println("[open link] " + uri);
        }
    }
}
