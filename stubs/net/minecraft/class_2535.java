// Stand-in for Minecraft's ClientConnection (class_2535): the remote address it was opened to.
package net.minecraft;

public record class_2535(String address) {
    public String method_52909(boolean logIps) {
        // logIps is ignored; Minecraft hides the address when false.
        return address;
    }
}
