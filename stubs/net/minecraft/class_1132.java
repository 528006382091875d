// Stand-in for Minecraft's IntegratedServer (class_1132): opening to LAN only records the port.
package net.minecraft;

public class class_1132 {
    private int lanPort = -1;

    public int method_3756() {
        return lanPort;
    }

    /**
     * Always true; Minecraft returns false when opening fails.
     */
    public boolean method_3763(class_1934 gameMode, boolean cheatsAllowed, int port) {
        lanPort = port;
        return true;
    }
}
