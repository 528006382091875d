// Stand-in for the Minecraft client program: loads the mod from fabric.mod.json as Fabric Loader does, opens
// the title screen, ticks 20 times a second and takes the player's input as commands on standard input.
// Usage: ConsoleClient <player name> [game directory]
package px86.friendmod.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_412;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Runs a console-driven client loop: a daemon thread reads trimmed lines from standard input into
 * a queue and adds "quit" at end of input. Each 50 ms frame, the main thread drains the queue,
 * hands each command to run, then ticks and renders the client. A command that throws prints the
 * help text instead of ending the loop.
 */
public final class ConsoleClient {
    private static final String HELP = "commands: screen | click X Y | drag X Y | release X Y | scroll X Y AMOUNT | type TEXT | key CODE"
        + " | world | join NAME ADDRESS | leave | focus true|false | quit";

    public static void main(String[] args) throws Exception {
        String playerName = args[0];
        FabricLoader.setGameDir(Path.of(args.length > 1 ? args[1] : "run/" + playerName));
        class_310 client = start(playerName);
        System.out.println("Started as " + playerName + "; " + HELP);

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    commands.add(line.trim());
                }
            } catch (IOException ignored) {
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        double[] lastMouse = new double[2];
        while (true) {
            long frameStart = System.nanoTime();
            for (String command = commands.poll(); command != null; command = commands.poll()) {
                if (command.equals("quit")) {
                    System.exit(0);
                }
                try {
                    run(client, command, lastMouse);
                } catch (RuntimeException exception) {
                    System.out.println("bad command (" + exception + "); " + HELP);
                }
            }
            client.tick();
            // Renders once per tick, while the real client draws frames apart from its 20 ticks a
            // second.
            client.render();
            long sleep = TimeUnit.NANOSECONDS.toMillis(50_000_000L - (System.nanoTime() - frameStart));
            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
    }

    // Creates the client on this thread, loads the mod and opens the title screen.
    public static class_310 start(String playerName) throws Exception {
        UUID profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        class_310 client = new class_310(new class_320(playerName, profileId), 640, 360);
        loadMod();
        client.method_1507(new class_442());
        return client;
    }

    // Reads fabric.mod.json, creates each client entrypoint and calls it.
    public static void loadMod() throws Exception {
        try (Reader reader = new InputStreamReader(ConsoleClient.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject metadata = JsonParser.parseReader(reader).getAsJsonObject();
            // Only "client" entries written as plain class names are read here, while Fabric
            // Loader also accepts object entries with "value" and "adapter" and runs "main"
            // entrypoints before "client" ones.
            for (JsonElement entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private static void run(class_310 client, String command, double[] lastMouse) {
        String[] words = command.split(" ", 2);
        String[] arguments = words.length > 1 ? words[1].split(" ") : new String[0];
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "screen" -> print(client);
            case "click", "drag", "release", "scroll" -> {
                class_11909 click = new class_11909(Double.parseDouble(arguments[0]), Double.parseDouble(arguments[1]), 0);
                if (screen == null) {
                    System.out.println("no screen open");
                } else if (words[0].equals("click")) {
                    screen.method_25402(click, false);
                } else if (words[0].equals("drag")) {
                    screen.method_25403(click, click.comp_4798() - lastMouse[0], click.comp_4799() - lastMouse[1]);
                } else if (words[0].equals("release")) {
                    screen.method_25406(click);
                } else {
                    screen.method_25401(click.comp_4798(), click.comp_4799(), 0.0, Double.parseDouble(arguments[2]));
                }
                lastMouse[0] = click.comp_4798();
                lastMouse[1] = click.comp_4799();
            }
            case "type" -> {
                for (char character : words[1].toCharArray()) {
                    if (screen != null) {
                        screen.charTyped(character);
                    }
                }
            }
            case "key" -> {
                int key = Integer.parseInt(arguments[0]);
                if (screen != null) {
                    screen.method_25404(new class_11908(key));
                } else if (key == 256 && client.field_1687 != null) {
                    client.method_1507(new class_433());
                }
            }
            case "world" -> client.openSingleplayerWorld();
            case "join" -> class_412.method_36877(screen, client, class_639.method_2950(arguments[1]),
                new class_642(arguments[0], arguments[1], class_642.class_8678.field_45611), false, null);
            case "leave" -> client.method_73360(class_638.field_61021);
            case "focus" -> client.setWindowFocused(Boolean.parseBoolean(arguments[0]));
            default -> System.out.println(HELP);
        }
    }

    private static void print(class_310 client) {
        if (client.method_1542()) {
            System.out.println("world: single-player, LAN port " + client.method_1576().method_3756());
        } else if (client.field_1687 != null) {
            System.out.println("world: server " + client.method_1558().field_3752 + " at " + client.method_1558().field_3761);
        }
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + screen.field_22785.getString() + " (" + screen.getClass().getSimpleName() + ")");
        class_332 context = client.render();
        for (class_332.DrawnText text : context.texts) {
            System.out.println("  text " + text.x() + "," + text.y() + ": " + text.text());
        }
        for (class_332.DrawnTexture texture : context.textures) {
            System.out.println("  texture " + texture.x() + "," + texture.y() + " " + texture.width() + "x" + texture.height() + ": " + texture.id());
        }
        for (class_339 widget : screen.children()) {
            String label = widget instanceof class_342 field ? "field \"" + field.method_1882() + "\"" : "button \"" + widget.method_25369().getString() + "\"";
            System.out.println("  " + label + " at " + widget.getX() + "," + widget.getY() + " size " + widget.getWidth() + "x" + widget.getHeight()
                + (widget.method_25370() ? " (focused)" : ""));
        }
    }
}
