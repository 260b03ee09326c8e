/*
 * Withdraws or refunds money for paid sends through whichever economy backend the currency string
 * selects. The value "playerpoints", in any letter case, routes to the PlayerPoints plugin, and
 * any other value routes to a Vault Economy service. Each backend call runs the same way: load the
 * class, look up the player-based method, fall back to the older name-based overload, invoke it,
 * then read the reply. Every failure comes back as an Outcome with a readable reason instead of a
 * thrown exception. The status method reports readiness for the same currency choice, and the only
 * stored state is the plugin, used for its logger.
 */
package com.jalvelin.xvmail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Money movement for paid sends, with all economy plugins (Vault, PlayerPoints) handled reflectively
 * so the jar neither compiles against nor hard-links those classes. Outcomes carry a {@code reason}
 * describing why a transaction failed.
 */
final class PaymentService {
    private final JavaPlugin plugin;

    PaymentService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A success always carries an empty reason; a failure carries the text that callers log or
     * show.
     */
    record Outcome(boolean success, String reason) {
        static Outcome ok() { return new Outcome(true, ""); }
        static Outcome fail(String reason) { return new Outcome(false, reason); }
    }

    Outcome withdraw(Player sender, String currency, double amount) {
        // Zero or negative amounts succeed without touching any economy, so a free send works even
        // with no economy plugin installed.
        if (amount <= 0D) return Outcome.ok();
        return currency.equalsIgnoreCase("playerpoints")
                ? playerPoints(sender.getUniqueId(), sender.getName(), amount, false)
                : vault(sender, amount, false);
    }

    /**
     * Takes an OfflinePlayer so a sender who has gone offline can still be refunded. Failures are
     * logged here with the player UUID, the currency and the reason, so callers only need the
     * returned flag.
     */
    boolean refund(OfflinePlayer sender, String currency, double amount) {
        if (amount <= 0D) return true;
        Outcome outcome = currency.equalsIgnoreCase("playerpoints")
                ? playerPoints(sender.getUniqueId(), sender.getName(), amount, true)
                : vault(sender, amount, true);
        if (!outcome.success()) {
            plugin.getLogger().warning("付费邮件退款失败 (" + sender.getUniqueId() + ", " + currency + "): " + outcome.reason());
        }
        return outcome.success();
    }

    /**
     * Describes whether payment in the given currency is currently available, and if not, why.
     */
    String status(String currency) {
        if (currency.equalsIgnoreCase("playerpoints")) {
            Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
            if (playerPoints == null || !playerPoints.isEnabled()) {
                return "PlayerPoints 未安装或未启用，付费发送不可用";
            }
            // Only the presence of getAPI is checked here; the API object and its take/give
            // methods are resolved only when money actually moves.
            return findNoArgMethod(playerPoints.getClass(), "getAPI") == null
                    ? "PlayerPoints 已启用但缺少 getAPI()，付费发送不可用"
                    : "PlayerPoints 已启用";
        }
        try {
            // ClassNotFoundException means Vault is absent, and a LinkageError means its class
            // could not be loaded; both lead to the "not detected" message below.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                    .getRegistration(economyClass);
            // A registration whose provider is null is reported the same way as no registration at
            // all.
            if (registration == null || registration.getProvider() == null) {
                return playerPointsHint("Vault 已安装但未注册经济服务（需要 EssentialsX / CMI 等经济实现），付费发送不可用");
            }
            return "Vault 经济服务已注册";
        } catch (ClassNotFoundException | LinkageError absent) {
            return playerPointsHint("未检测到 Vault，付费发送不可用");
        } catch (RuntimeException e) {
            return "读取 Vault 服务失败：" + describe(e);
        }
    }

    private String playerPointsHint(String message) {
        Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        // The hint about switching to playerpoints is appended only when that plugin is present
        // and enabled.
        return playerPoints != null && playerPoints.isEnabled()
                ? message + "；检测到 PlayerPoints，可把 sending.currency 设为 playerpoints" : message;
    }

    private Outcome vault(OfflinePlayer player, double amount, boolean refund) {
        Class<?> economyClass;
        Object economy;
        try {
            economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager()
                    .getRegistration(economyClass);
            if (registration == null) {
                return Outcome.fail("Vault 未注册经济服务，请安装 EssentialsX 等经济实现插件");
            }
            economy = registration.getProvider();
        } catch (ClassNotFoundException | LinkageError absent) {
            return Outcome.fail("未检测到 Vault，请确认已安装 Vault 与经济实现插件");
        } catch (RuntimeException e) {
            return Outcome.fail("读取 Vault 服务失败：" + describe(e));
        }
        if (economy == null) {
            return Outcome.fail("Vault 经济服务提供者为空");
        }

        // A refund deposits the amount back and a charge withdraws it; both use the same lookup
        // and fallback path.
        String methodName = refund ? "depositPlayer" : "withdrawPlayer";
        Object response;
        try {
            // Only a failed lookup raises NoSuchMethodException and leads to the name-based
            // overload. An exception thrown inside withdrawPlayer or depositPlayer arrives as
            // InvocationTargetException and is reported by the outer catch.
            Method method = economyClass.getMethod(methodName, OfflinePlayer.class, double.class);
            response = method.invoke(economy, player, amount);
        } catch (NoSuchMethodException modern) {
            // Fall back to the String-name overload.
            try {
                Method legacy = economyClass.getMethod(methodName, String.class, double.class);
                response = legacy.invoke(economy, player.getName(), amount);
            } catch (ReflectiveOperationException | RuntimeException stillNoMethod) {
                return Outcome.fail("Vault 接口不兼容，找不到 " + methodName + "：" + describe(stillNoMethod));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Outcome.fail("Vault " + methodName + " 调用失败：" + describe(e));
        }

        // The transaction counts only if a response came back and its transactionSuccess flag
        // reads true.
        if (!transactionSuccess(response)) {
            return Outcome.fail(refund ? "Vault 退款交易未成功" : "Vault 扣款未成功，请确认余额足够且经济插件允许交易");
        }
        return Outcome.ok();
    }

    /**
     * Any failure to read the flag is logged and treated as a failed transaction, so a charge is
     * never reported as paid without confirmation from the economy.
     */
    private boolean transactionSuccess(Object response) {
        if (response == null) return false;
        try {
            Class<?> responseClass = Class.forName("net.milkbowl.vault.economy.EconomyResponse");
            Object success = responseClass.getMethod("transactionSuccess").invoke(response);
            return Boolean.TRUE.equals(success);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            plugin.getLogger().warning("无法读取 Vault EconomyResponse：" + describe(e));
            return false;
        }
    }

    private Outcome playerPoints(UUID uuid, String name, double amount, boolean refund) {
        Plugin playerPoints = Bukkit.getPluginManager().getPlugin("PlayerPoints");
        if (playerPoints == null || !playerPoints.isEnabled()) {
            return Outcome.fail("PlayerPoints 未安装或未启用，或需将 sending.currency 设为 playerpoints");
        }

        Object api;
        try {
            Method method = findNoArgMethod(playerPoints.getClass(), "getAPI");
            if (method == null) {
                return Outcome.fail("PlayerPoints 版本不兼容，缺少 getAPI()");
            }
            api = method.invoke(playerPoints);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Outcome.fail("读取 PlayerPoints API 失败：" + describe(e));
        }
        if (api == null) {
            return Outcome.fail("PlayerPoints API 为空");
        }

        String methodName = refund ? "give" : "take";
        // Points are whole numbers, so the amount is rounded up: 2.5 charges 3 points and 0.1
        // charges 1. A refund of the same amount rounds the same way and gives back what was
        // taken. Casting a double beyond int range yields Integer.MAX_VALUE.
        int points = (int) Math.ceil(amount);
        Object result;
        try {
            // The UUID overload is tried first. The name-based overload is tried only when no UUID
            // method exists, either public or declared.
            Method method = findMethod(api.getClass(), methodName, UUID.class, int.class);
            result = method.invoke(api, uuid, points);
        } catch (NoSuchMethodException byUuid) {
            try {
                Method legacy = findMethod(api.getClass(), methodName, String.class, int.class);
                result = legacy.invoke(api, name, points);
            } catch (ReflectiveOperationException | RuntimeException stillNoMethod) {
                return Outcome.fail("PlayerPoints 版本不兼容，找不到 " + methodName + "：" + describe(stillNoMethod));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Outcome.fail("PlayerPoints " + methodName + " 调用失败：" + describe(e));
        }

        // Only a Boolean true return counts as success; null or any other value is a failure.
        return Boolean.TRUE.equals(result)
                ? Outcome.ok()
                : Outcome.fail(refund ? "PlayerPoints 返还点数失败" : "PlayerPoints 扣除失败，请确认点数足够");
    }

    /**
     * getMethod finds public methods, including inherited ones. The fallback getDeclaredMethod
     * looks only at methods declared on owner itself, at any access level. If both lookups fail,
     * the second NoSuchMethodException propagates, and setAccessible may throw a RuntimeException,
     * which callers catch.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?>... parameters) throws NoSuchMethodException {
        try {
            return owner.getMethod(name, parameters);
        } catch (NoSuchMethodException notPublic) {
            Method method = owner.getDeclaredMethod(name, parameters);
            method.setAccessible(true); // fall back to a non-public declared method
            return method;
        }
    }

    /**
     * Returns null instead of throwing when the method is missing or cannot be made accessible.
     */
    private static Method findNoArgMethod(Class<?> owner, String name) {
        try {
            return findMethod(owner, name);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    /**
     * InvocationTargetException is unwrapped so the message names the exception thrown by the
     * invoked method. The result looks like "IllegalStateException: message", or just the class
     * name when the message is null.
     */
    private static String describe(Throwable e) {
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null
                ? e.getCause() : e;
        String message = cause.getMessage();
        return cause.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
