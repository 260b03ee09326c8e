// Stand-in for the Paper/Folia server (not served here): one server thread for every task, players, commands from plugin.yml,
// permissions from their plugin.yml defaults unless denied to a player, events by reflection, and the known players kept in players.yml of the server folder.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class Server {
    /** How long nothing may run before settle() counts the server as idle. */
    private static final long QUIET_MILLIS = 300L;
    private final File folder;
    private final ScheduledThreadPoolExecutor thread;
    private volatile Thread serverThread;
    private final AtomicLong lastActivity = new AtomicLong(System.currentTimeMillis());
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final World world = new World("world");
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, Known> known = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerInventory> inventories = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Logger logger = createLogger("Server");

    public Server(File folder) {
        this.folder = folder;
        folder.mkdirs();
        this.thread = new ScheduledThreadPoolExecutor(1, task -> {
            Thread created = new Thread(task, "Server thread");
            created.setDaemon(true);
            serverThread = created;
            return created;
        });
        YamlConfiguration players = YamlConfiguration.loadConfiguration(playersFile());
        ConfigurationSection section = players.getConfigurationSection("players");
        if (section != null) for (String id : section.getKeys(false)) {
            UUID uuid = UUID.fromString(id);
            known.put(uuid, new Known(section.getString(id + ".name"), uuid, section.getLong(id + ".last-played")));
        }
        Bukkit.setServer(this);
    }

    private record Known(String getName, UUID getUniqueId, long getLastPlayed) implements OfflinePlayer {
    }

    private File playersFile() {
        return new File(folder, "players.yml");
    }

    private void savePlayers() {
        YamlConfiguration players = new YamlConfiguration();
        known.values().forEach(player -> {
            players.set("players." + player.getUniqueId() + ".name", player.getName());
            players.set("players." + player.getUniqueId() + ".last-played", player.getLastPlayed());
        });
        try {
            players.save(playersFile());
        } catch (IOException exception) {
            logger.warning("Could not save players.yml: " + exception.getMessage());
        }
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                log.add(line);
                System.out.println(line);
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Every log line of the plug-ins, as printed. */
    public List<String> getLog() {
        return log;
    }

    // ---- plug-ins ----

    /** Reads a plugin.yml from the class path, registers its commands and permissions, then enables its main class. */
    public JavaPlugin loadPlugin(String descriptionResource) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(descriptionResource)) {
            if (in == null) throw new IllegalArgumentException("No " + descriptionResource + " on the class path");
            // Read as plain maps: permission names hold dots, which a configuration would take as paths.
            Map<?, ?> description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            if (description.get("commands") instanceof Map<?, ?> declared) for (Object command : declared.keySet()) {
                commands.put(command.toString().toLowerCase(Locale.ROOT), new PluginCommand(command.toString()));
            }
            // Only each permission's default is read here; children listed under a permission
            // grant nothing, whereas Bukkit also gives a player the children of a permission they
            // hold.
            if (description.get("permissions") instanceof Map<?, ?> permissions) permissions.forEach((permission, details) ->
                    permissionDefaults.put(permission.toString(), details instanceof Map<?, ?> map && map.get("default") != null
                            ? map.get("default").toString() : "op"));
            enable(plugin, (String) description.get("name"));
            return plugin;
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load " + descriptionResource, exception);
        }
    }

    /** Gives the plug-in its data folder under plugins/ and enables it on the server thread. */
    public void enable(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(folder, "plugins/" + name));
        pluginManager.addPlugin(plugin);
        sync(() -> {
            plugin.setEnabled(true);
            return null;
        });
    }

    /** Disables every plug-in, waits for the server thread to finish, and saves the known players. */
    public void stop() {
        sync(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) ((JavaPlugin) plugin).setEnabled(false);
            return null;
        });
        thread.shutdown();
        try {
            thread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        savePlayers();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- the server thread ----

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    /** Runs the task on the server thread after the delay; tasks sent after stop are dropped. */
    public void runLater(Runnable task, long delayMillis) {
        try {
            thread.schedule(() -> {
                lastActivity.set(System.currentTimeMillis());
                try {
                    task.run();
                } catch (RuntimeException exception) {
                    logger.log(Level.SEVERE, "Task failed", exception);
                }
                lastActivity.set(System.currentTimeMillis());
            }, delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // The server has stopped.
        }
    }

    /** Runs the call on the server thread and waits for its result. */
    public <T> T sync(Callable<T> call) {
        try {
            if (Thread.currentThread() == serverThread) return call.call();
            return thread.submit(() -> {
                lastActivity.set(System.currentTimeMillis());
                try {
                    return call.call();
                } finally {
                    lastActivity.set(System.currentTimeMillis());
                }
            }).get();
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            throw cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Waits (at most 15 s) until no task is queued or running and nothing ran for a moment. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(25L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            if (thread.getQueue().isEmpty() && thread.getActiveCount() == 0
                    && System.currentTimeMillis() - lastActivity.get() >= QUIET_MILLIS) return;
        }
    }

    // ---- players ----

    public Player join(String name) {
        return sync(() -> {
            Player present = getPlayerExact(name);
            if (present != null) return present;
            UUID id = idOf(name);
            Player player = new Player(this, name, id, inventories.get(id));
            inventories.put(id, player.getInventory());
            online.put(id, player);
            known.put(id, new Known(name, id, System.currentTimeMillis()));
            savePlayers();
            System.out.println(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(Player player) {
        sync(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.closeInventory();
            player.setOnline(false);
            online.remove(player.getUniqueId());
            known.put(player.getUniqueId(), new Known(player.getName(), player.getUniqueId(), System.currentTimeMillis()));
            savePlayers();
            System.out.println(player.getName() + " left the game");
            return null;
        });
    }

    /** The offline-mode id of a name. */
    public UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player getPlayerExact(String name) {
        for (Player player : online.values()) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.get(id);
        return player == null ? new Known(null, id, 0L) : player;
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    public World getWorld() {
        return world;
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
    }

    /** Takes a permission from a player, as a permissions plug-in would on a real server. */
    public void deny(String name, String permission) {
        denied.add(name.toLowerCase(Locale.ROOT) + " " + permission);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** A denied permission is refused; otherwise its plugin.yml default decides: true, false, op or not op; undeclared ones need op. */
    public boolean hasPermission(Player player, String permission) {
        if (denied.contains(player.getName().toLowerCase(Locale.ROOT) + " " + permission)) return false;
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    // ---- commands, clicks and chat ----

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line as the sender; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        // Only commands from a loaded plugin.yml and this minimal give are known here, so any
        // other vanilla command gives false, unlike a real server, which runs its own built-in
        // commands.
        if (command == null && !label.equals("give")) return false;
        return sync(() -> {
            if (command == null) give(sender, args);
            else if (!command.execute(sender, label, args)) sender.sendMessage("Usage: /" + command.getName());
            return true;
        });
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /give <player> <material> [amount]");
            return;
        }
        Player target = getPlayerExact(args[0]);
        Material material;
        int amount;
        try {
            material = Material.valueOf(args[1].toUpperCase(Locale.ROOT));
            amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        } catch (IllegalArgumentException exception) {
            sender.sendMessage("Unknown item or amount: " + String.join(" ", args));
            return;
        }
        if (target == null) {
            sender.sendMessage("No player was found: " + args[0]);
            return;
        }
        ItemStack item = new ItemStack(material, amount);
        for (ItemStack leftover : target.getInventory().addItem(item).values()) {
            world.dropItemNaturally(target.getLocation(), leftover);
        }
        sender.sendMessage("Gave " + amount + " " + material + " to " + target.getName());
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length < 2) return new ArrayList<>();
        return sync(() -> command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** A click on a slot of the window the player has open. */
    public void click(Player player, int slot) {
        sync(() -> {
            pluginManager.callEvent(new InventoryClickEvent(player, player.getOpenInventory(), slot));
            return null;
        });
    }

    /** A chat line, fired on the calling thread as Paper fires it off the server thread; shown to everyone unless cancelled. */
    public void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) for (Player other : online.values()) other.sendMessage("<" + player.getName() + "> " + text);
    }
}
