// Stand-in for Minecraft's CookieStorage (class_9112); callers pass null.
package net.minecraft;

public class class_9112 {
}
