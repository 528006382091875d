// Stand-in for Minecraft's ConnectScreen (class_412): connecting only sets the client's server entry,
// network handler and world; no network is opened.
package net.minecraft;

public class class_412 {
    public static void method_36877(class_437 screen, class_310 client, class_639 address, class_642 info, boolean quickPlay, class_9112 cookieStorage) {
        client.connect(info, new class_634(info, new class_2535(address.method_2952() + ":" + address.method_2954())));
    }
}
