// Stand-in for Minecraft's AssetInfo (class_12079) and its texture asset types.
package net.minecraft;

public class class_12079 {
    public interface class_12081 {
        class_2960 comp_3626();

        class_2960 comp_3627();
    }

    public record class_10726(class_2960 comp_3626, class_2960 comp_3627) implements class_12081 {
    }
}
