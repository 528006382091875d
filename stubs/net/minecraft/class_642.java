// Stand-in for Minecraft's ServerInfo (class_642).
package net.minecraft;

public class class_642 {
    public String field_3752;
    public String field_3761;

    /**
     * Drops serverType, which Minecraft's ServerInfo keeps.
     */
    public class_642(String name, String address, class_8678 serverType) {
        this.field_3752 = name;
        this.field_3761 = address;
    }

    public enum class_8678 {
        field_45609,
        field_45610,
        field_45611
    }
}
