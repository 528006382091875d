// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634).
package net.minecraft;

public record class_634(class_642 method_45734, class_2535 method_48296) {
}
