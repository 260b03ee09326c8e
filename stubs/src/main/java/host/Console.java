// The host's start (stand-in for a Paper server's console): starts the stand-in server over run/, enables the plug-in
// from plugin.yml, then reads one line at a time until `stop` or the end of input.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final String HELP = "Lines: join <name> | quit <name> | op <name> | deny <name> <permission> | as <name> <command> | <command>"
            + " | chat <name> <text> | click <name> <slot> | hand <name> <material> [amount] | inv <name>"
            + " | tab <name|console> <command> | money <name> <amount> | points <name> <amount> | balance <name> | stop";

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Server server = start(new File("run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                if (!run(server, line)) break;
            } catch (RuntimeException exception) {
                System.out.println("Could not do that: " + exception.getMessage() + ". " + HELP);
            }
            server.settle();
        }
        server.settle();
        server.stop();
        System.out.println("Server stopped.");
    }

    /** Starts the server over the folder with the Vault economy and PlayerPoints, and enables the plug-in from plugin.yml. */
    public static Server start(File folder) {
        Server server = new Server(folder);
        server.getServicesManager().register(Economy.class, new Economy());
        server.enable(new PlayerPoints(), "PlayerPoints");
        server.loadPlugin("plugin.yml");
        return server;
    }

    /** Carries out one console line; false for stop. */
    public static boolean run(Server server, String line) {
        String[] words = line.split(" ");
        String word = words[0].toLowerCase(Locale.ROOT);
        if (word.equals("stop")) return false;
        // Words such as join, quit, click, hand, money and points are handled by this class
        // itself, whereas a real server console has no commands that join players, click menus or
        // set balances; any other first word, or one of these with no name after it, goes to
        // dispatchCommand as an ordinary console command line.
        if (words.length < 2 || !Arrays.asList("join", "quit", "op", "deny", "as", "chat", "click", "hand", "inv", "tab",
                "money", "points", "balance").contains(word)) {
            if (!server.dispatchCommand(server.getConsoleSender(), line)) System.out.println("Unknown command. " + HELP);
            return true;
        }
        String name = words[1];
        String[] parts = line.split(" ", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (word) {
            case "join" -> server.join(name);
            case "op" -> {
                server.setOp(name);
                System.out.println("Made " + name + " a server operator");
            }
            case "deny" -> {
                server.deny(name, rest.trim());
                System.out.println(name + " no longer has " + rest.trim());
            }
            case "money" -> economy(server).setBalance(server.idOf(name), Double.parseDouble(rest));
            case "points" -> points(server).set(server.idOf(name), Integer.parseInt(rest));
            case "balance" -> System.out.println(name + ": money " + economy(server).getBalance(server.getOfflinePlayer(server.idOf(name)))
                    + ", points " + points(server).look(server.idOf(name)));
            case "tab" -> System.out.println("Tab: " + server.tabComplete(name.equalsIgnoreCase("console")
                    ? server.getConsoleSender() : server.getPlayerExact(name), rest));
            default -> {
                Player player = server.getPlayerExact(name);
                if (player == null) {
                    System.out.println(name + " is not online.");
                    return true;
                }
                playerLine(server, player, word, rest);
            }
        }
        return true;
    }

    private static void playerLine(Server server, Player player, String word, String rest) {
        switch (word) {
            case "quit" -> server.quit(player);
            case "as" -> {
                if (!server.dispatchCommand(player, rest)) player.sendMessage("Unknown command: " + rest);
            }
            case "chat" -> server.chat(player, rest);
            case "click" -> server.click(player, Integer.parseInt(rest.trim()));
            case "hand" -> {
                String[] item = rest.split(" ");
                player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(item[0].toUpperCase(Locale.ROOT)),
                        item.length > 1 ? Integer.parseInt(item[1]) : 1));
                System.out.println(player.getName() + " holds " + player.getInventory().getItemInMainHand().describe());
            }
            default -> {
                System.out.println(player.getName() + "'s inventory:");
                for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null) System.out.println("    slot " + slot + ": " + item.describe());
                }
            }
        }
    }

    private static Economy economy(Server server) {
        return server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    private static PlayerPoints.Api points(Server server) {
        return ((PlayerPoints) server.getPluginManager().getPlugin("PlayerPoints")).getAPI();
    }
}
