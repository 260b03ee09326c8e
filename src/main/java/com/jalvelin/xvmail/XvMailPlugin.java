/*
 * Runs an in-game mail system in which players and admins send mail through commands, chest-menu
 * screens and multi-step chat prompts. Each send resolves the recipient, checks lengths,
 * optionally runs content moderation, saves through MailStore, and then notifies the recipient in
 * chat and, if enabled, by real e-mail over SMTP. Player sends first reserve a daily quota slot
 * and, for paid sends, withdraw money. A later failure releases the slot, refunds the payment and
 * returns any item taken from the hand. Shared state lives in concurrent maps, and work moves
 * between the global region scheduler and each player's own scheduler, while storage, moderation
 * and SMTP calls hand back CompletableFutures.
 */
package com.jalvelin.xvmail;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point that also serves as the event listener and as executor and tab completer for
 * both /mail and /mailadmin.
 */
public final class XvMailPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Menu titles are display text only; clicks are routed by the MailMenuHolder type, so changing
     * a title does not affect click handling.
     */
    private static final String PLAYER_MAIN_TITLE = "邮件中心";
    private static final String PLAYER_INBOX_TITLE = "我的收件箱";
    private static final String PLAYER_READ_TITLE = "邮件详情";
    private static final String PLAYER_CONFIRM_TITLE = "确认清空邮箱";
    private static final String ADMIN_MAIN_TITLE = "邮件管理";
    private static final String ADMIN_INBOX_TITLE = "玩家邮箱";
    private static final String ADMIN_READ_TITLE = "管理邮件";
    private static final String ADMIN_CONFIRM_TITLE = "确认清空玩家邮箱";
    /**
     * Turns chat components into plain strings so chat-prompt answers can be compared and
     * length-checked as text.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * One to sixteen ASCII letters, digits or underscores; claimMail requires the name that
     * replaces {player} in a console command to match this.
     */
    private static final Pattern SAFE_PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Words separated by single spaces; the first word may not contain braces, later words may.
     * For example "give {player} diamond 1" matches, while "{player} x" does not (braces in the
     * first word) and "give  {player}" does not (two spaces).
     */
    private static final Pattern SAFE_CLAIM_COMMAND = Pattern.compile("[A-Za-z0-9_./:-]+(?: [A-Za-z0-9_./:{}-]+)*");
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Source of the six-digit e-mail verification codes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Lower-cased player name to UUID, so name lookups ignore case; a player who changes name
     * keeps the old key as well as the new one.
     */
    private final ConcurrentHashMap<String, UUID> knownPlayerIds = new ConcurrentHashMap<>();
    /**
     * UUID to the name with its original case; claimMail uses it to fill in {player} when the
     * claimer is no longer online.
     */
    private final ConcurrentHashMap<UUID, String> knownPlayerNames = new ConcurrentHashMap<>();
    // 最近上线时间索引（毫秒），用于“最近 n 天上线玩家群发”。只增不删，启动时由离线玩家档案播种。
    private final ConcurrentHashMap<UUID, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * At most one pending chat prompt per player; while an entry exists, onChat swallows that
     * player's chat and feeds it to handleChatInput.
     */
    private final ConcurrentHashMap<UUID, ChatFlow> chatFlows = new ConcurrentHashMap<>();
    /**
     * The code a player must enter to finish binding an e-mail address; a new successful code
     * request replaces the old entry and resets its attempt count.
     */
    private final ConcurrentHashMap<UUID, Verification> pendingVerifications = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last code request, used for the resend cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastCodeSent = new ConcurrentHashMap<>();
    private MailStore store;
    private EmailBindingStore emailBindings;
    private DailyQuotaStore quotaStore;
    private SmtpMailer smtpMailer;
    private ContentModerator moderator;
    private PaymentService paymentService;
    private XvMailAPI api;

    @Override
    public void onEnable() {
        // The bundled config is written only when no file exists yet; the legacy migration then
        // runs, and after that defaults are merged in and saved so keys added in newer defaults
        // show up in the file.
        saveDefaultConfig();
        migrateLegacyConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        // The storage folder is relative to the plugin data folder and defaults to "mail".
        File storage = new File(getDataFolder(), getConfig().getString("storage.directory", "mail"));
        this.store = new MailStore(storage);
        this.emailBindings = new EmailBindingStore(new File(getDataFolder(), "email_bindings.yml"));
        this.quotaStore = new DailyQuotaStore(new File(getDataFolder(), "daily_quotas.yml"));
        this.smtpMailer = new SmtpMailer(this);
        this.moderator = new ContentModerator();
        this.paymentService = new PaymentService(this);
        // 播种最近上线索引（含离线）：用 Bukkit 的 lastPlayed 作为基线，覆盖重启前上过的人；
        // 重启后新进服的也会被 onJoin 记录（见下方监听器）。
        for (OfflinePlayer offline : getServer().getOfflinePlayers()) {
            // Seeding covers players who joined before this start, so name lookups and the
            // recent-days broadcast work for them without a new join.
            rememberPlayer(offline.getName(), offline.getUniqueId());
            // A last-played value of 0 is older than any cutoff sendRecentMail can compute, so
            // such players are never picked by it.
            lastSeen.put(offline.getUniqueId(), offline.getLastPlayed());
        }
        // The API object is built after the stores and the player index exist, and before
        // listeners and commands are registered.
        this.api = new XvMailAPI(this);
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("mail").setExecutor(this);
        getCommand("mail").setTabCompleter(this);
        getCommand("mailadmin").setExecutor(this);
        getCommand("mailadmin").setTabCompleter(this);
        String currency = getConfig().getString("sending.currency", "vault");
        getLogger().info("付费发送货币=" + currency + "：" + paymentService.status(currency));
        // Only a log hint: in-game delivery still works when real e-mail sync is on but SMTP is
        // off; syncRealEmail just skips the e-mail.
        if (getConfig().getBoolean("email-bind.auto-send-real-email", true) && !smtpMailer.isEnabled()) {
            getLogger().info("已开启真实邮箱同步，但 SMTP 当前未启用；新邮件只会投递到游戏内邮箱。");
        }
        getLogger().info("xvmail 1.7.0 enabled.");
    }

    // 配置版本低于 2 时做一次性迁移：开启真实邮箱同步并写入新的版本号。
    private void migrateLegacyConfig() {
        // A missing version key counts as 1, so an old file gets migrated once; after the save it
        // reads 2 and the method returns at once.
        if (getConfig().getInt("config-version", 1) >= 2) return;
        // The upgrade turns real e-mail sync on even if the old file had it set to false.
        getConfig().set("email-bind.auto-send-real-email", true);
        getConfig().set("config-version", 2);
        saveConfig();
        getLogger().info("配置已升级到 v2：默认开启真实邮箱同步；如不需要可在 config.yml 中设为 false。");
    }

    @Override
    public void onDisable() {
        // Pending prompts are dropped first; each store is closed only if onEnable got far enough
        // to create it.
        chatFlows.clear();
        if (store != null) store.close();
        if (emailBindings != null) emailBindings.close();
        if (quotaStore != null) quotaStore.close();
        if (smtpMailer != null) smtpMailer.close();
        if (moderator != null) moderator.close();
    }

    /**
     * Lets other plugins reach the API; it returns null while this plugin exists but onEnable has
     * not yet set the api field.
     */
    public static XvMailAPI getAPI() {
        XvMailPlugin plugin = JavaPlugin.getPlugin(XvMailPlugin.class);
        return plugin == null ? null : plugin.api;
    }

    MailStore store() {
        return store;
    }

    /**
     * Player-style send with no attachment; it goes through content moderation.
     */
    CompletableFuture<Boolean> sendMail(String sender, String recipientName, String subject, String content) {
        return sendMail(sender, recipientName, subject, content, "");
    }

    // 管理员消息：跳过内容安全审核（管理员的通知不经 AI/本地词库），
    // 但收件箱空间校验、落库与投递回执与普通邮件完全一致。
    CompletableFuture<Boolean> sendAdminMail(String sender, String recipientName, String subject, String content) {
        return sendAdminMail(sender, recipientName, subject, content, "");
    }

    /**
     * Same checks, storage and notifications as sendMail, but the moderation step is replaced by
     * an approved decision.
     */
    CompletableFuture<Boolean> sendAdminMail(String sender, String recipientName, String subject,
                                             String content, String attachment) {
        return sendMailInternal(sender, recipientName, subject, content, attachment, true);
    }

    CompletableFuture<Boolean> sendMail(String sender, String recipientName, String subject, String content, String attachment) {
        return sendMailInternal(sender, recipientName, subject, content, attachment, false);
    }

    /**
     * Returns at once with a future that completes false for an unknown recipient or invalid text
     * rather than failing exceptionally. The work runs on the global region scheduler because
     * recipient lookup reads the online player list.
     */
    private CompletableFuture<Boolean> sendMailInternal(String sender, String recipientName, String subject,
                                                        String content, String attachment, boolean bypassModeration) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            // The name is matched first against online players exactly, then against the
            // lower-cased known names, so mail can reach offline players who joined at least once.
            UUID recipientId = findKnownPlayerId(recipientName);
            if (recipientId == null) {
                String reason = "找不到收件人档案 " + recipientName + "（离线投递要求该玩家曾加入服务器）";
                getLogger().warning("邮件投递失败：" + reason);
                notifySenderRejection(sender, reason);
                result.complete(false);
                return;
            }
            // Limits are read from config on every send, so a reload takes effect without a
            // restart; with the defaults, an 81-character subject or a 2,001-character body is
            // refused.
            int subjectLimit = getConfig().getInt("mail.subject-max-length", 80);
            int contentLimit = getConfig().getInt("mail.content-max-length", 2_000);
            // 主题不允许包含换行
            if (subject == null || content == null || subject.isBlank() || content.isBlank()
                    || subject.indexOf('\r') >= 0 || subject.indexOf('\n') >= 0
                    || subject.length() > subjectLimit || content.length() > contentLimit) {
                String reason = "主题或正文为空 / 含换行 / 超过长度限制（主题 " + subjectLimit
                        + " 字、正文 " + contentLimit + " 字）";
                getLogger().warning("邮件投递失败：" + reason);
                notifySenderRejection(sender, reason);
                result.complete(false);
                return;
            }
            // A blank sender becomes "系统", which isPlayerSender treats as a non-player when the
            // notice is built.
            String safeSender = (sender == null || sender.isBlank()) ? "系统" : sender;
            moderateAndDeliver(safeSender, recipientId, subject, content,
                    MailMessage.create(safeSender, subject, content, attachment), result, bypassModeration);
        });
        return result;
    }


    /**
     * Checks the text again because the claim-mail paths call this directly without
     * sendMailInternal. It then moderates (unless bypassed), stores with the inbox size limit,
     * completes the caller's future and, on success, starts notifications.
     */
    private void moderateAndDeliver(String sender, UUID recipientId, String subject, String content,
                                    MailMessage message, CompletableFuture<Boolean> result,
                                    boolean bypassModeration) {
        int subjectLimit = getConfig().getInt("mail.subject-max-length", 80);
        int contentLimit = getConfig().getInt("mail.content-max-length", 2_000);
        if (subject == null || content == null || subject.isBlank() || content.isBlank()
                || subject.length() > subjectLimit || content.length() > contentLimit
                || subject.indexOf('\r') >= 0 || subject.indexOf('\n') >= 0) {
            result.complete(false);
            return;
        }
        if (bypassModeration) {
            // 管理员/系统消息：不过内容安全审核，仅记录日志
            getLogger().info("管理员邮件跳过内容审核：发件人=" + sender + "，收件人=" + recipientId);
        }
        boolean aiEnabled = getConfig().getBoolean("moderation.enabled", true);
        boolean localRules = getConfig().getBoolean("moderation.local-rules", false);
        String endpoint = getConfig().getString("moderation.api-url", "");
        String key = getConfig().getString("moderation.api-key", "");
        String model = getConfig().getString("moderation.model", "");
        int timeout = getConfig().getInt("moderation.timeout-ms", 8_000);
        int inboxLimit = getConfig().getInt("mail.max-inbox-size", 200);
        // Set inside the compose step and read in the completion step, so a moderation refusal is
        // not logged a second time as a full inbox; a plain local could not be assigned inside the
        // lambda.
        AtomicBoolean rejected = new AtomicBoolean(false);
        CompletableFuture<ContentModerator.Decision> decisionFuture =
                bypassModeration ? CompletableFuture.completedFuture(ContentModerator.Decision.ok())
                        : moderator.approve(subject, content, aiEnabled, localRules, endpoint, key, model, timeout);
        decisionFuture
                .thenCompose(decision -> {
                    if (!decision.approved()) {
                        rejected.set(true);
                        // 拒绝原因写入后台，便于管理员了解被拦截内容（审核记录）
                        getLogger().warning("邮件被拒绝：发件人=" + sender + "，收件人=" + recipientId
                                + "，原因=" + decision.reason());
                        notifySenderRejection(sender, decision.reason());
                        return CompletableFuture.completedFuture(false);
                    }
                    // The store's boolean result decides success; false here is logged below as a
                    // likely full inbox.
                    return store.addAsync(recipientId, message, inboxLimit);
                })
                .whenComplete((saved, error) -> {
                    // A failure anywhere in moderation or storage ends as false for the caller,
                    // with only the exception class logged.
                    if (error != null) {
                        getLogger().warning("Failed to deliver mail to " + recipientId + ": "
                                + error.getClass().getSimpleName());
                        result.complete(false);
                        return;
                    }
                    // The caller's future completes before notifications start, so slow SMTP sync
                    // does not hold up the sender's reply.
                    result.complete(Boolean.TRUE.equals(saved));
                    if (Boolean.TRUE.equals(saved)) {
                        notifyDelivered(recipientId, subject, content, sender,
                                isPlayerSender(sender), describeAttachment(message));
                    } else if (!rejected.get()) {
                        // 非审核拒绝的落库失败：通常是收件箱容量已满（mail.max-inbox-size），便于后台排查
                        getLogger().warning("邮件未写入：收件人=" + recipientId
                                + "，通常是收件箱已满（mail.max-inbox-size）或存储写入失败。");
                    }
                });
    }

    // 审核拒绝或投递校验失败时提示在线的发件玩家。
    // 消息切到该玩家的实体调度器（Folia）上发送，避免跨线程调用。
    private void notifySenderRejection(String sender, String reason) {
        // Names that are blank cannot belong to a player, so nothing is scheduled; the player
        // lookup runs on the global region scheduler and the message goes out on that player's own
        // scheduler.
        if (sender == null || sender.isBlank()) return;
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            Player from = Bukkit.getPlayerExact(sender);
            if (from != null) {
                // With a null retired callback, the message is simply dropped if the player leaves
                // before the task runs.
                from.getScheduler().run(this,
                        entityTask -> from.sendMessage("§c发送失败：" + reason), null);
            }
        });
    }

    /**
     * Any non-blank name other than the configured console name and "系统" counts as a player,
     * including names passed in through the API.
     */
    private boolean isPlayerSender(String sender) {
        if (sender == null || sender.isBlank()) return false;
        String consoleName = getConfig().getString("mail.console-sender-name", "服务器");
        return !sender.equals(consoleName) && !sender.equals("系统");
    }

    // 真实邮件通知中使用的附件说明文案；附件本身只能在游戏内邮件中领取。
    private String describeAttachment(MailMessage message) {
        // Claimable mail is checked before the item attachment, so a message with both is
        // described as a claimable reward.
        if (message.claimable()) return "可领取奖励：请在游戏内邮件中点击领取（仅一次）";
        if (!message.attachment().isBlank()) return "1 组物品：请在游戏内邮件中领取（仅一次）";
        return "此邮件没有附件";
    }

    /**
     * These overloads only fill in defaults for the full version below.
     */
    private CompletableFuture<Boolean> sendRealEmail(UUID playerId, String subject, String content) {
        return sendRealEmail(playerId, subject, content, null, false, "此邮件没有附件");
    }

    private CompletableFuture<Boolean> sendRealEmail(UUID playerId, String subject, String content,
                                                     String senderName, boolean fromPlayer) {
        return sendRealEmail(playerId, subject, content, senderName, fromPlayer, "此邮件没有附件");
    }

    private CompletableFuture<Boolean> sendRealEmail(UUID playerId, String subject, String content,
                                                     String senderName, boolean fromPlayer, String attachmentLabel) {
        // The bound address is looked up first; with no binding the result is false and SMTP is
        // not contacted.
        return emailBindings.getAsync(playerId).thenCompose(address ->
                address == null ? CompletableFuture.completedFuture(false)
                        : smtpMailer.sendNotice(address, subject, content, senderName, fromPlayer, attachmentLabel));
    }

    private boolean realEmailSyncEnabled() {
        return getConfig().getBoolean("email-bind.auto-send-real-email", true);
    }

    /**
     * Both switches are read once when called; if both are off nothing is scheduled. Otherwise the
     * online hint and the e-mail sync run from one global region task.
     */
    private void notifyDelivered(UUID recipientId, String subject, String content,
                                 String senderName, boolean fromPlayer, String attachmentLabel) {
        boolean syncEmail = realEmailSyncEnabled();
        boolean notifyOnline = getConfig().getBoolean("mail.console-notify-online", true);
        // 都关闭时不调度任何任务
        if (!syncEmail && !notifyOnline) return;
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            // 收件人在线且开关打开时发送会话提示；真实邮箱同步按绑定的邮箱进行。
            if (notifyOnline) {
                // Looked up by UUID, so a renamed or offline recipient is handled correctly;
                // offline recipients get no chat hint but can still get the e-mail.
                Player player = Bukkit.getPlayer(recipientId);
                if (player != null) {
                    player.getScheduler().run(this, entityTask ->
                            player.sendMessage("§a你收到一封新邮件，使用 /mail 查看。"), null);
                }
            }
            if (syncEmail) syncRealEmail(recipientId, subject, content, senderName, fromPlayer, attachmentLabel);
        });
    }

    private void syncRealEmail(UUID recipientId, String subject, String content,
                               String senderName, boolean fromPlayer, String attachmentLabel) {
        // SMTP 未启用时不同步
        if (!smtpMailer.isEnabled()) return;
        sendRealEmail(recipientId, subject, content, senderName, fromPlayer, attachmentLabel)
                .whenComplete((sent, error) -> {
                    if (error != null) {
                        getLogger().warning("真实邮件同步失败 (" + recipientId + "): "
                                + error.getClass().getSimpleName()
                                + (error.getMessage() == null ? "" : " - " + error.getMessage()));
                    } else if (!Boolean.TRUE.equals(sent)) {
                        // Logged at fine level because having no bound address is a normal case
                        // and would flood the log at warning level.
                        getLogger().fine("真实邮件未发送给 " + recipientId + "：接收者可能未绑定邮箱，或 SMTP 投递失败。");
                    }
                });
    }

    // 给玩家发送一封真实邮箱邮件（玩家绑定的邮箱），与游戏内 /mail 收件箱无关。仅在玩家已绑定时发送。
    CompletableFuture<Boolean> sendRealEmail(String playerName, String subject, String content) {
        return sendRealEmail(playerName, subject, content, null, false);
    }

    /**
     * Resolves the name on the global region scheduler; an unknown name, an unbound player, a
     * false SMTP result or an exception all end as false.
     */
    CompletableFuture<Boolean> sendRealEmail(String playerName, String subject, String content,
                                             String senderName, boolean fromPlayer) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            UUID id = findKnownPlayerId(playerName);
            if (id == null) { result.complete(false); return; }
            sendRealEmail(id, subject, content, senderName, fromPlayer)
                    .whenComplete((sent, error) -> result.complete(error == null && Boolean.TRUE.equals(sent)));
        });
        return result;
    }

    // 直接给某邮箱地址发送真实邮件（地址无需绑定）。
    CompletableFuture<Boolean> sendRealEmailToAddress(String address, String subject, String content) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task ->
                smtpMailer.sendNotice(address, subject, content)
                        .whenComplete((sent, error) -> result.complete(error == null && Boolean.TRUE.equals(sent))));
        return result;
    }

    // SMTP 是否已正确配置并启用（供 API 层判断能否做真实邮箱同步）
    boolean isSmtpEnabled() {
        return smtpMailer != null && smtpMailer.isEnabled();
    }

    // 在游戏内送达邮件的同时给玩家发送一封真实邮箱邮件（若已绑定且 SMTP 启用）。
    CompletableFuture<Boolean> sendMailWithRealEmail(String sender, String playerName, String subject, String content) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            boolean auto = realEmailSyncEnabled();
            sendMail(sender, playerName, subject, content).thenCompose(sent -> {
                if (!sent) return CompletableFuture.completedFuture(false);
                // 自动同步已开启时由 notifyDelivered 统一处理，避免重复发送；否则按本次调用额外发送。
                return auto ? CompletableFuture.completedFuture(true)
                        : sendRealEmail(playerName, subject, content, sender, isPlayerSender(sender));
            }).whenComplete((sent, error) -> result.complete(error == null && Boolean.TRUE.equals(sent)));
        });
        return result;
    }

    // 玩家是否已绑定有效邮箱（供 API 层查询）
    CompletableFuture<Boolean> isEmailBound(String playerName) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            UUID id = findKnownPlayerId(playerName);
            if (id == null) {
                result.complete(false);
                return;
            }
            emailBindings.getAsync(id).thenAccept(address -> result.complete(address != null))
                    .exceptionally(error -> { result.completeExceptionally(error); return null; });
        });
        return result;
    }

    // 读取玩家已绑定的邮箱（未绑定返回 null），供 API 层查询。
    CompletableFuture<String> getBoundEmail(String playerName) {
        CompletableFuture<String> result = new CompletableFuture<>();
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            UUID id = findKnownPlayerId(playerName);
            if (id == null) { result.complete(null); return; }
            emailBindings.getAsync(id).thenAccept(result::complete)
                    .exceptionally(error -> { result.completeExceptionally(error); return null; });
        });
        return result;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        rememberPlayer(player.getName(), player.getUniqueId());
        lastSeen.put(player.getUniqueId(), System.currentTimeMillis());
        // 发放离线期间退回的待领取附件；若玩家在发放前下线，则重新存回待领取列表。
        store.takePendingAttachmentsAsync(player.getUniqueId()).thenAccept(list -> {
            if (list.isEmpty()) return;
            player.getScheduler().run(this, task ->
                    list.forEach(serialized -> giveSerializedItem(player, serialized)),
                    () -> list.forEach(serialized -> store.returnAttachmentAsync(player.getUniqueId(), serialized)));
        }).exceptionally(error -> {
            reportStorageError(player, error);
            return null;
        });
        // The reminder is optional; the pending-attachment handling above runs whatever this
        // switch says.
        if (!getConfig().getBoolean("mail.unread-reminder-on-join", true)) return;
        store.unreadCountAsync(player.getUniqueId()).thenAccept(unread -> {
            if (unread > 0) {
                // Delayed 20 ticks so the reminder shows after the join messages.
                player.getScheduler().runDelayed(this, task ->
                        player.sendMessage("§e你有 " + unread + " 封未读邮件，输入 /mail 查看。"), null, 20L);
            }
        }).exceptionally(error -> {
            getLogger().warning("Could not load unread mail count for " + player.getName() + ": " + error.getMessage());
            return null;
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the prompt means a half-finished compose does not capture chat on the next
        // login.
        chatFlows.remove(event.getPlayer().getUniqueId());
        // The quit time also counts as last seen, so a player who stayed online a long time is
        // dated by when they left.
        lastSeen.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        ChatFlow flow = chatFlows.get(playerId);
        if (flow == null) return;
        event.setCancelled(true);
        String input = PLAIN.serialize(event.message()).trim();
        // The flow object read here goes along to handleChatInput, which acts only if it is still
        // the current flow for the player.
        player.getScheduler().run(this, task -> handleChatInput(player, flow, input), null);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("mailadmin")) return adminCommand(sender, args);
        return playerCommand(sender, args);
    }

    private boolean playerCommand(CommandSender sender, String[] args) {
        // The player-only check comes first because every branch below needs a Player for quota,
        // inventory and replies.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c此命令仅限玩家使用。控制台发送请用 /mailadmin send。");
            return true;
        }
        if (!player.hasPermission("xvmail.use")) return noPermission(player);
        if (args.length == 0) {
            openPlayerMain(player);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "send" -> {
                if (!player.hasPermission("xvmail.send")) return noPermission(player);
                if (args.length < 3) {
                    player.sendMessage("§e用法: /mail send <玩家> <内容>");
                    return true;
                }
                // Command sends get the subject "来自 " plus the sender's name and take the body
                // from all remaining arguments, so "/mail send Steve see you soon" sends the body
                // "see you soon".
                sendPlayerMail(player, args[1], "来自 " + player.getName(), join(args, 2), "", false);
            }
            case "sendex" -> {
                if (!player.hasPermission("xvmail.sendex")) return noPermission(player);
                if (args.length < 3) {
                    player.sendMessage("§e用法: /mail sendex <玩家> <正文>");
                    return true;
                }
                // Same as send but paid: sendPlayerMail uses the paid quota and withdraws the
                // configured cost.
                sendPlayerMail(player, args[1], "来自 " + player.getName(), join(args, 2), "", true);
            }
            case "template" -> {
                if (!player.hasPermission("xvmail.send")) return noPermission(player);
                if (args.length < 3) {
                    player.sendMessage("§e用法: /mail template <模板名> <玩家>");
                    return true;
                }
                // Argument order is template first, then player, which is the reverse of the order
                // sendTemplate takes them in.
                sendTemplate(player, args[2], args[1]);
            }
            case "list" -> listMail(player);
            case "read" -> readMail(player, args);
            case "clear" -> clearMail(player, args);
            // Both spellings reach the same handler; the tab list offers both.
            case "bindemail", "bindeamil" -> bindEmail(player, args);
            case "verifyemail" -> verifyEmail(player, args);
            case "unbindemail" -> {
                if (!player.hasPermission("xvmail.email.unbind")) return noPermission(player);
                unbindEmail(player);
            }
            case "myemail" -> showBoundEmail(player);
            default -> player.sendMessage("§e用法: /mail [send|sendex|template|list|read|clear|bindeamil|verifyemail]");
        }
        return true;
    }

    private boolean adminCommand(CommandSender sender, String[] args) {
        // Every admin subcommand, including reload, is gated by the single xvmail.admin
        // permission.
        if (!sender.hasPermission("xvmail.admin")) return noPermission(sender);
        // A console sender has no menu, so it gets the send usage line instead.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("gui"))) {
            if (sender instanceof Player player) {
                openAdminMain(player);
            } else {
                sender.sendMessage("§e/mailadmin send [online|offline] <玩家> <主题> <正文>");
            }
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "send" -> adminSend(sender, args);
            case "recent" -> adminRecentSend(sender, args);
            case "claim" -> adminClaimSend(sender, args);
            case "claimcommand" -> adminSetClaimCommand(sender, args);
            // Players are resolved by name on the global region scheduler; unknown names get an
            // error reply.
            case "listall" -> { if (args.length < 2) sender.sendMessage("§e用法: /mailadmin listall <玩家>"); else inspectPlayerMailbox(sender, args[1]); }
            case "clearall" -> { if (args.length < 2) sender.sendMessage("§e用法: /mailadmin clearall <玩家>"); else clearPlayerMailbox(sender, args[1]); }
            case "reload" -> { reloadPluginConfig(); reply(sender, "§a配置已重载。"); }
            default -> sender.sendMessage("§e用法: /mailadmin [gui|send|recent|claim|claimcommand|listall|clearall|reload]");
        }
        return true;
    }

    private void bindEmail(Player player, String[] args) {
        if (!player.hasPermission("xvmail.email.bind")) { noPermission(player); return; }
        // The length and format checks here only choose between usage text and continuing;
        // requestEmailVerification checks again because the menu flow calls it directly.
        if (args.length < 2 || args[1].length() > 254 || !EMAIL_ADDRESS.matcher(args[1]).matches()) {
            player.sendMessage("§e用法: /mail bindeamil <邮箱地址>");
            return;
        }
        requestEmailVerification(player, args[1]);
    }

    /**
     * Reserves one free or paid slot for today, then (for paid mail) charges the player, and only
     * after that starts delivery. Each exit after the reservation releases the slot, and each exit
     * after a successful charge also refunds.
     */
    private void sendPlayerMail(Player player, String recipient, String subject, String content, String attachment, boolean paid) {
        // The quota day is the server's local calendar date, so counters reset at local midnight.
        String day = LocalDate.now().toString();
        int freeLimit = getConfig().getInt("sending.daily-free-limit", 10);
        int paidLimit = getConfig().getInt("sending.daily-paid-limit", 20);
        String currency = getConfig().getString("sending.currency", "vault");
        // A negative cost in config is treated as 0, so -5 charges nothing instead of paying the
        // player.
        double cost = Math.max(0.0, getConfig().getDouble("sending.paid-cost", 100.0));
        String playerName = player.getName();
        quotaStore.reserve(player.getUniqueId(), day, paid, freeLimit, paidLimit)
                .whenComplete((reserved, error) -> player.getScheduler().run(this, task -> {
                    if (error != null) { reportStorageError(player, error); return; }
                    if (!Boolean.TRUE.equals(reserved)) {
                        reply(player, paid ? "§c今日付费发送次数已用完。"
                                : "§e今日免费发送次数已用完，请使用 /mail sendex 付费发送。");
                        return;
                    }
                    if (paid) {
                        // The withdrawal runs on the global region scheduler; if the player went
                        // offline in between, only the slot is released, since nothing was charged
                        // yet.
                        Bukkit.getGlobalRegionScheduler().run(this, economyTask -> {
                            Player online = Bukkit.getPlayer(player.getUniqueId());
                            if (online == null) {
                                quotaStore.release(player.getUniqueId(), day, true);
                                return;
                            }
                            PaymentService.Outcome charge = paymentService.withdraw(online, currency, cost);
                            if (!charge.success()) {
                                quotaStore.release(player.getUniqueId(), day, true);
                                getLogger().warning("付费邮件扣费失败 (" + player.getUniqueId() + ", " + currency + "): " + charge.reason());
                                reply(player, "§c扣费失败：" + charge.reason());
                                return;
                            }
                            // Delivery goes back to the player's scheduler because it reads and
                            // changes the main-hand item. If the player leaves first, both the
                            // slot and the money are given back.
                            player.getScheduler().run(this, sendTask ->
                                            beginPlayerDelivery(player, playerName, recipient, subject, content, attachment, day, true, currency, cost),
                                    () -> {
                                        quotaStore.release(player.getUniqueId(), day, true);
                                        Bukkit.getGlobalRegionScheduler().run(this, refundTask -> {
                                            OfflinePlayer offline = Bukkit.getOfflinePlayer(player.getUniqueId());
                                            if (!paymentService.refund(offline, currency, cost))
                                                getLogger().warning("Could not refund disconnected paid mail for " + player.getUniqueId());
                                        });
                                    });
                        });
                    } else {
                        beginPlayerDelivery(player, playerName, recipient, subject, content, attachment, day, false, currency, cost);
                    }
                }, () -> quotaStore.release(player.getUniqueId(), day, paid)));
    }

    /**
     * Runs on the player's own thread. It confirms that the main hand still holds exactly the item
     * serialized when the compose started, then takes it out of the hand before sending so it
     * cannot be both kept and mailed.
     */
    private void beginPlayerDelivery(Player player, String playerName, String recipient, String subject,
                                     String content, String attachment, String day, boolean paid,
                                     String currency, double cost) {
        ItemStack escrowItem = null;
        if (!attachment.isBlank()) {
            try {
                ItemStack expected = ItemStack.deserializeBytes(Base64.getDecoder().decode(attachment));
                ItemStack held = player.getInventory().getItemInMainHand();
                // Comparing serialized bytes catches any change, such as an amount dropping from
                // 16 to 15 or a renamed item, not just a different material.
                if (held.getType().isAir() || !Arrays.equals(held.serializeAsBytes(), expected.serializeAsBytes())) {
                    quotaStore.release(player.getUniqueId(), day, paid);
                    if (paid) refund(player.getUniqueId(), currency, cost);
                    reply(player, "§c主手物品已变化，附件邮件未发送。");
                    return;
                }
                // The item is removed from the hand before delivery; on failure deliverPlayerMail
                // gives it back from the stored serialized copy.
                escrowItem = held.clone();
                player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            } catch (IllegalArgumentException exception) {
                quotaStore.release(player.getUniqueId(), day, paid);
                if (paid) refund(player.getUniqueId(), currency, cost);
                reply(player, "§c附件数据无效，邮件未发送。");
                return;
            }
        }
        deliverPlayerMail(player, playerName, recipient, subject, content, attachment, escrowItem, day, paid, currency, cost);
    }

    /**
     * On failure the reserved slot is released, any payment is refunded, and an item taken from
     * the hand is given back from its serialized form. On success the item now belongs to the
     * mail.
     */
    private void deliverPlayerMail(Player player, String playerName, String recipient, String subject,
                                   String content, String attachment, ItemStack escrowItem,
                                   String day, boolean paid, String currency, double cost) {
        sendMail(playerName, recipient, subject, content, attachment).whenComplete((sent, sendError) -> {
            boolean success = sendError == null && Boolean.TRUE.equals(sent);
            if (!success) {
                quotaStore.release(player.getUniqueId(), day, paid);
                // The refund runs on the global region scheduler and uses the offline player, so
                // it works even if the sender has logged out.
                if (paid) Bukkit.getGlobalRegionScheduler().run(this, refundTask -> {
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(player.getUniqueId());
                    if (!paymentService.refund(offlinePlayer, currency, cost))
                        getLogger().warning("Could not refund failed paid mail for " + player.getUniqueId());
                });
                // Only used as a flag that an item was taken; the serialized attachment is what
                // gets returned, and it matches the item byte for byte.
                if (escrowItem != null) {
                    returnAttachment(player.getUniqueId(), attachment);
                }
            }
            reply(player, success
                    ? "§a邮件已发送。" + (paid ? " 已扣除 " + cost + "。" : "")
                    : "§c发送失败，未扣除发送次数" + (paid ? "且已退回费用" : "") + "；具体原因见上一条提示或服务器日志（xvmail 审核记录）。");
        });
    }

    /**
     * Refunds by UUID through the offline player on the global region scheduler; a refused refund
     * is only logged.
     */
    private void refund(UUID playerId, String currency, double cost) {
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            if (!paymentService.refund(Bukkit.getOfflinePlayer(playerId), currency, cost))
                getLogger().warning("Could not refund failed paid mail for " + playerId);
        });
    }

    /**
     * Gives the item back at once if the player is online; otherwise, or if they leave before the
     * task runs, it is stored as pending and handed out in onJoin.
     */
    private void returnAttachment(UUID playerId, String serialized) {
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) {
                store.returnAttachmentAsync(playerId, serialized);
                return;
            }
            player.getScheduler().run(this, entityTask -> giveSerializedItem(player, serialized),
                    () -> store.returnAttachmentAsync(playerId, serialized));
        });
    }

    /**
     * Whatever does not fit in the inventory is dropped at the player's feet rather than lost;
     * undecodable data is logged and nothing is given.
     */
    private void giveSerializedItem(Player player, String serialized) {
        try {
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(serialized));
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
            for (ItemStack leftover : leftovers.values()) player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        } catch (IllegalArgumentException exception) {
            getLogger().warning("Could not restore a mail attachment to " + player.getUniqueId());
        }
    }

    /**
     * Fills {player} with the recipient name as typed and {sender} with the sending player's name,
     * so a subject "Hi {player}" sent to Steve becomes "Hi Steve". It is sent as free mail, and a
     * template missing subject or content is refused later by the blank check.
     */
    private void sendTemplate(Player player, String recipient, String templateKey) {
        ConfigurationSection section = getConfig().getConfigurationSection("templates." + templateKey);
        if (section == null) {
            player.sendMessage("§c找不到邮件模板: " + templateKey);
            return;
        }
        String subject = section.getString("subject", "").replace("{player}", recipient).replace("{sender}", player.getName());
        String content = section.getString("content", "").replace("{player}", recipient).replace("{sender}", player.getName());
        sendPlayerMail(player, recipient, subject, content, "", false);
    }

    /**
     * Checks format and the feature switch, enforces the resend cooldown, then emails a fresh
     * code. The code is stored for verification only after the mailer reports success.
     */
    private void requestEmailVerification(Player player, String address) {
        if (address.length() > 254 || !EMAIL_ADDRESS.matcher(address).matches()) {
            player.sendMessage("§c邮箱地址格式无效。");
            return;
        }
        if (!getConfig().getBoolean("email-bind.enabled", true)) {
            player.sendMessage("§c邮箱绑定功能当前未启用。");
            return;
        }
        long now = System.currentTimeMillis();
        // Seconds are turned into milliseconds; the default 60 becomes 60,000 ms.
        long cooldown = getConfig().getLong("email-bind.send-cooldown-seconds", 60L) * 1_000L;
        Long previous = lastCodeSent.get(player.getUniqueId());
        if (previous != null && now - previous < cooldown) {
            player.sendMessage("§c请稍后再申请验证码。");
            return;
        }
        // Zero-padded to six digits, so a random 4217 becomes "004217".
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        int expires = Math.max(1, getConfig().getInt("email-bind.code-expire-minutes", 10));
        // The timestamp is saved before the e-mail is sent so rapid repeat requests are blocked
        // while the send is in progress.
        lastCodeSent.put(player.getUniqueId(), now);
        smtpMailer.sendVerification(address, code, expires).thenAccept(sent -> runPlayer(player, scheduled -> {
            if (!sent) {
                // The two-argument remove clears the cooldown only if it still holds this
                // request's timestamp, so a newer request's entry is left alone.
                lastCodeSent.remove(player.getUniqueId(), now);
                scheduled.sendMessage("§c验证码发送失败，请检查服主的 SMTP 配置。");
                return;
            }
            // A new code replaces any earlier one and starts again at zero attempts.
            pendingVerifications.put(player.getUniqueId(), new Verification(address, code,
                    System.currentTimeMillis() + expires * 60_000L, 0));
            scheduled.sendMessage("§a验证码已发送，请在 " + expires + " 分钟内输入 /mail verifyemail <验证码>。");
        }));
    }

    private void verifyEmail(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§e用法: /mail verifyemail <验证码>");
            return;
        }
        UUID id = player.getUniqueId();
        Verification verification = pendingVerifications.get(id);
        // An expired code is removed here, so the player has to request a new one.
        if (verification == null || verification.expiresAt() < System.currentTimeMillis()) {
            pendingVerifications.remove(id);
            player.sendMessage("§c验证码不存在或已过期，请重新绑定邮箱。");
            return;
        }
        // The count includes this attempt; with a limit of 5, the fifth wrong code removes the
        // pending entry and a new code is needed.
        int attempts = verification.attempts() + 1;
        int maxAttempts = Math.max(1, getConfig().getInt("email-bind.max-attempts", 5));
        // Exact string comparison, so typing "4217" for the code "004217" counts as wrong.
        if (!verification.code().equals(args[1])) {
            if (attempts >= maxAttempts) pendingVerifications.remove(id);
            else pendingVerifications.put(id, verification.withAttempts(attempts));
            player.sendMessage("§c验证码错误。" + (attempts >= maxAttempts ? "请重新申请验证码。" : ""));
            return;
        }
        // The code is used up before the binding is saved, so it cannot be entered twice while
        // storage is still working.
        pendingVerifications.remove(id);
        emailBindings.bindAsync(id, verification.email())
                .thenRun(() -> reply(player, "§a邮箱验证成功，已绑定 " + verification.email() + "。"))
                .exceptionally(error -> { reportStorageError(player, error); return null; });
    }

    private void unbindEmail(Player player) {
        emailBindings.unbindAsync(player.getUniqueId())
                .thenRun(() -> reply(player, "§a邮箱已解绑。"))
                .exceptionally(error -> { reportStorageError(player, error); return null; });
    }

    private void showBoundEmail(Player player) {
        emailBindings.getAsync(player.getUniqueId()).thenAccept(address ->
                reply(player, address == null ? "§e当前没有已验证的绑定邮箱。"
                        : "§a已绑定邮箱: " + address))
                .exceptionally(error -> { reportStorageError(player, error); return null; });
    }

    /**
     * Accepts an optional online or offline word before the player name, which shifts the other
     * arguments by one. "/mailadmin send online Steve Hi hello there" sends the subject "Hi" and
     * the body "hello there"; the subject is always a single word.
     */
    private void adminSend(CommandSender sender, String[] args) {
        int targetIndex = 1;
        String targetMode = "any";
        if (args.length > 1 && (args[1].equalsIgnoreCase("online") || args[1].equalsIgnoreCase("offline"))) {
            targetMode = args[1].toLowerCase(Locale.ROOT);
            targetIndex++;
        }
        if (args.length < targetIndex + 3) {
            sender.sendMessage("§e用法: /mailadmin send [online|offline] <玩家> <主题> <正文>");
            return;
        }
        String playerName = args[targetIndex];
        String subject = args[targetIndex + 1];
        String content = join(args, targetIndex + 2);
        // An effectively final copy of the mode, because the lambda below cannot capture a
        // variable that was reassigned.
        String requestedMode = targetMode;
        withKnownPlayer(playerName, target -> {
            if (target == null) {
                reply(sender, "§c找不到该玩家档案；离线投递需玩家曾加入过服务器。");
            } else if (requestedMode.equals("online") && !target.online()) {
                reply(sender, "§c该玩家当前不在线。");
            } else if (requestedMode.equals("offline") && target.online()) {
                reply(sender, "§c该玩家当前在线，请使用 online 或省略状态。");
            } else {
                // Admin mail is sent under the configured console name and skips moderation.
                sendAdminMail(getConfig().getString("mail.console-sender-name", "服务器"), playerName, subject, content)
                        .thenAccept(ok -> reply(sender, ok
                                ? "§a邮件已投递给 " + playerName + (target.online() ? "（在线）。" : "（离线收件箱）。")
                                : "§c投递失败：请检查内容长度或收件箱容量。"));
            }
        });
    }

    /**
     * Subject is a single word and the body is everything after it, e.g. "/mailadmin recent 7
     * Notice server back up".
     */
    private void adminRecentSend(CommandSender sender, String[] args) {
        if (args.length < 4) {
            reply(sender, "§e用法: /mailadmin recent <天数> <主题> <正文>");
            return;
        }
        int days;
        try {
            days = Integer.parseInt(args[1]);
        } catch (NumberFormatException exception) {
            reply(sender, "§c天数必须是正整数。");
            return;
        }
        if (days < 1 || days > 3_650) {
            reply(sender, "§c天数范围为 1 到 3650。");
            return;
        }
        String subject = args[2];
        String content = join(args, 3);
        sendRecentMail(sender, days, subject, content);
    }

    /**
     * Picks recipients by last-seen time rather than current presence, checks the text here
     * because it stores directly instead of using sendMail, then stores one message for all
     * recipients in one batch and notifies each one stored.
     */
    private void sendRecentMail(CommandSender sender, int days, String subject, String content) {
        // 按 lastSeen 中记录的最近上线时间筛选收件人（不看当前是否在线）。
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        List<UUID> recipients = lastSeen.entrySet().stream()
                .filter(entry -> entry.getValue() >= cutoff)
                .map(Map.Entry::getKey)
                .distinct()
                .toList();
        if (recipients.isEmpty()) {
            reply(sender, "§e最近 " + days + " 天内没有符合条件的玩家。");
            return;
        }
        int subjectLimit = getConfig().getInt("mail.subject-max-length", 80);
        int contentLimit = getConfig().getInt("mail.content-max-length", 2_000);
        if (subject.isBlank() || content.isBlank()
                || subject.indexOf('\r') >= 0 || subject.indexOf('\n') >= 0
                || subject.length() > subjectLimit || content.length() > contentLimit) {
            reply(sender, "§c主题或正文为空，或超过长度限制。");
            return;
        }
        String senderName = getConfig().getString("mail.console-sender-name", "服务器");
        int inboxLimit = getConfig().getInt("mail.max-inbox-size", 200);
        // 管理员/系统按收件人群发：跳过内容安全审核。
        getLogger().info("管理员群发跳过内容审核：收件人数=" + recipients.size() + "，天数=" + days);
        // The batch returns the IDs actually stored, which can be fewer than selected when some
        // inboxes are full.
        store.addManyAsync(recipients,
                        MailMessage.create(senderName, subject, content), inboxLimit)
                .whenComplete((delivered, error) -> {
                    if (error != null) {
                        reportStorageError(sender, error);
                        return;
                    }
                    if (delivered.isEmpty()) {
                        reply(sender, "§c没有可投递的收件人（邮箱可能已满）。");
                        return;
                    }
                    reply(sender, "§a已向最近 " + days + " 天内的玩家投递，成功 "
                            + delivered.size() + "/" + recipients.size() + " 封。");
                    // 每封成功投递都触发通知链（在线会话提示 + 真实邮箱同步）
                    delivered.forEach(id -> notifyDelivered(id, subject, content, senderName, false, "此邮件没有附件"));
                });
    }

    /**
     * Requires a valid claim command template up front, then sends a moderation-bypassing
     * claimable mail whose stored command runs once when the recipient claims it.
     */
    private void adminClaimSend(CommandSender sender, String[] args) {
        if (args.length < 4) {
            reply(sender, "§e用法: /mailadmin claim <玩家> <主题> <正文>");
            return;
        }
        String commandTemplate = getConfig().getString("claim.command-template", "");
        if (!isValidClaimCommand(commandTemplate)) {
            reply(sender, "§c请先在管理 GUI 中设置有效领取命令模板，且必须包含一次 {player}。");
            return;
        }
        String targetName = args[1];
        String subject = args[2];
        String content = join(args, 3);
        withKnownPlayer(targetName, target -> {
            if (target == null) { reply(sender, "§c找不到该玩家档案。"); return; }
            MailMessage message = MailMessage.createClaimable(getConfig().getString("mail.console-sender-name", "服务器"),
                    subject, content, commandTemplate);
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            moderateAndDeliver(message.sender(), target.id(), subject, content, message, result, true);
            result.thenAccept(saved -> reply(sender, saved
                    ? "§a领取邮件已发送给 " + targetName + "。" : "§c审核未通过或邮件投递失败。"));
        });
    }

    private void adminSetClaimCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            reply(sender, "§e用法: /mailadmin claimcommand <命令模板，使用 {player} 代表领取玩家>");
            return;
        }
        // Everything after the subcommand becomes the template, with outer spaces trimmed before
        // validation.
        String template = join(args, 1).trim();
        saveClaimCommand(sender, template);
    }

    /**
     * Rejects blank templates, a leading slash, and anything but exactly one {player}; "give
     * {player} diamond 1" passes and "tp {player} {player}" fails.
     */
    private boolean isValidClaimCommand(String template) {
        return template != null && !template.isBlank() && !template.startsWith("/")
                && template.contains("{player}") && template.indexOf("{player}") == template.lastIndexOf("{player}")
                && SAFE_CLAIM_COMMAND.matcher(template).matches();
    }

    private void listMail(Player player) {
        // Prints at most the first 10 messages in store order, unread ones in yellow, each with
        // the first 8 characters of its ID.
        store.listAsync(player.getUniqueId()).thenAccept(messages -> player.getScheduler().run(this, task -> {
            player.sendMessage("§6你的邮件 (" + messages.size() + "):");
            for (int i = 0; i < Math.min(messages.size(), 10); i++) {
                MailMessage mail = messages.get(i);
                player.sendMessage((mail.read() ? "§7" : "§e") + mail.id().substring(0, 8) + " §f" + mail.subject() + " §7- " + mail.sender());
            }
        }, null)).exceptionally(error -> { reportStorageError(player, error); return null; });
    }

    /**
     * Shows subject, sender and full body in chat; this is where the read menu points for bodies
     * too long for the item text.
     */
    private void readMail(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§e用法: /mail read <ID>");
            return;
        }
        store.readAsync(player.getUniqueId(), args[1]).thenAccept(mail -> player.getScheduler().run(this, task -> {
            if (mail == null) {
                player.sendMessage("§c找不到该邮件。");
                return;
            }
            player.sendMessage("§6[" + mail.subject() + "] §7来自 " + mail.sender());
            player.sendMessage("§f" + mail.content());
        }, null)).exceptionally(error -> { reportStorageError(player, error); return null; });
    }

    private void clearMail(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage("§e用法: /mail clear <ID|all>");
            return;
        }
        // The word "all" (any case) clears the whole mailbox; anything else is treated as a mail
        // ID.
        if (args[1].equalsIgnoreCase("all")) {
            store.clearAsync(player.getUniqueId()).thenRun(() -> reply(player, "§a邮箱已清空。"))
                    .exceptionally(error -> { reportStorageError(player, error); return null; });
        } else {
            store.removeAsync(player.getUniqueId(), args[1]).thenAccept(removed -> reply(player,
                    removed ? "§a邮件已删除。" : "§c找不到该邮件。")).exceptionally(error -> {
                reportStorageError(player, error);
                return null;
            });
        }
    }

    /**
     * Button slots here must match the numbers in handlePlayerMainClick, which works only from
     * slot positions.
     */
    private void openPlayerMain(Player player) {
        Inventory inventory = createMenu(MenuType.PLAYER_MAIN, PLAYER_MAIN_TITLE, 0, null, null, null);
        setButton(inventory, 20, Material.CHEST, "§a收件箱", "§7浏览、阅读和删除邮件");
        setButton(inventory, 22, Material.WRITABLE_BOOK, "§e写邮件", "§7按提示填写收件人、主题和正文");
        setButton(inventory, 24, Material.BARRIER, "§c清空邮箱", "§7需要再次确认");
        setButton(inventory, 31, Material.NAME_TAG, "§b绑定邮箱", "§7发送验证码并完成验证");
        setButton(inventory, 33, Material.CHEST_MINECART, "§d附带手持物品写信", "§7发送成功后转入邮件，收件人可领取一次");
        setButton(inventory, 35, Material.GOLD_INGOT, "§6付费发送", "§7超过免费额度时使用");
        setButton(inventory, 37, Material.BOOKSHELF, "§a邮件模板", "§7选择预设内容并发送");
        setButton(inventory, 49, Material.OAK_DOOR, "§7关闭");
        player.openInventory(inventory);
    }

    /**
     * Shows up to 45 template sections, one per slot from 0 in order; keys that are not sections
     * are skipped without leaving a gap, so slot index equals index in templateKeys.
     */
    private void openTemplateMenu(Player player) {
        ConfigurationSection templates = getConfig().getConfigurationSection("templates");
        Inventory inventory = createMenu(MenuType.TEMPLATE_SELECT, "邮件模板", 0, null, null, null);
        MailMenuHolder holder = (MailMenuHolder) inventory.getHolder();
        if (templates != null) for (String key : templates.getKeys(false).stream().limit(45).toList()) {
            ConfigurationSection section = templates.getConfigurationSection(key);
            if (section == null) continue;
            holder.templateKeys.add(key);
            inventory.setItem(holder.templateKeys.size() - 1, button(Material.PAPER, "§e" + key,
                    List.of("§7" + section.getString("subject", "无主题"))));
        }
        setButton(inventory, 49, Material.ARROW, "§7返回");
        player.openInventory(inventory);
    }

    /**
     * Button slots here must match handleAdminMainClick.
     */
    private void openAdminMain(Player player) {
        Inventory inventory = createMenu(MenuType.ADMIN_MAIN, ADMIN_MAIN_TITLE, 0, null, null, null);
        setButton(inventory, 20, Material.WRITABLE_BOOK, "§e发送邮件", "§7可投递给在线或离线玩家");
        setButton(inventory, 22, Material.PLAYER_HEAD, "§a管理玩家邮箱", "§7输入玩家名后查看邮件");
        setButton(inventory, 24, Material.COMPARATOR, "§b重载配置", "§7重新读取 config.yml");
        setButton(inventory, 29, Material.CLOCK, "§d近期上线筛选", "§7向最近上线玩家发送邮件");
        setButton(inventory, 31, Material.CHEST_MINECART, "§6发送领取邮件", "§7玩家领取时执行配置命令");
        setButton(inventory, 33, Material.COMMAND_BLOCK, "§c设置领取命令", "§7使用 {player} 代表领取玩家");
        setButton(inventory, 49, Material.OAK_DOOR, "§7关闭");
        player.openInventory(inventory);
    }

    private void openPlayerInbox(Player player, int page) {
        loadInbox(player, false, player.getUniqueId(), player.getName(), page);
    }

    private void openAdminInbox(Player player, UUID targetId, String targetName, int page) {
        loadInbox(player, true, targetId, targetName, page);
    }

    /**
     * Loads the target's mail and builds a page of 45 on the viewer's scheduler; mailIds is filled
     * in slot order, so a click on slot N opens mailIds[N].
     */
    private void loadInbox(Player viewer, boolean admin, UUID targetId, String targetName, int page) {
        store.listAsync(targetId).thenAccept(messages -> viewer.getScheduler().run(this, task -> {
            MenuType type = admin ? MenuType.ADMIN_INBOX : MenuType.PLAYER_INBOX;
            Inventory inventory = createMenu(type, admin ? ADMIN_INBOX_TITLE : PLAYER_INBOX_TITLE, page, targetId, targetName, null);
            MailMenuHolder holder = (MailMenuHolder) inventory.getHolder();
            // Page 2 starts at message 90 and shows up to message 134.
            int start = page * 45;
            for (int slot = 0; slot < 45 && start + slot < messages.size(); slot++) {
                MailMessage mail = messages.get(start + slot);
                inventory.setItem(slot, button(mail.read() ? Material.PAPER : Material.WRITABLE_BOOK,
                        (mail.read() ? "§f" : "§e") + mail.subject(),
                        List.of("§7发件人: " + mail.sender(), "§7短ID: " + mail.id().substring(0, 8),
                                mail.read() ? "§7已读" : "§a未读")));
                holder.mailIds.add(mail.id());
            }
            if (page > 0) setButton(inventory, 45, Material.ARROW, "§e上一页");
            // The next-page button appears only when more mail exists; handleInboxClick checks for
            // the button before paging forward.
            if (start + 45 < messages.size()) setButton(inventory, 53, Material.ARROW, "§e下一页");
            setButton(inventory, 47, Material.BARRIER, "§c清空邮箱", "§7需要再次确认");
            setButton(inventory, 49, Material.OAK_DOOR, admin ? "§7返回管理菜单" : "§7返回邮件中心");
            viewer.openInventory(inventory);
        }, null)).exceptionally(error -> {
            reportStorageError(viewer, error);
            return null;
        });
    }

    /**
     * Builds the detail view for one message; if it no longer exists, the viewer goes back to the
     * inbox page they came from.
     */
    private void openReadView(Player viewer, boolean admin, UUID targetId, String targetName, String mailId, int page) {
        store.readAsync(targetId, mailId).thenAccept(mail -> viewer.getScheduler().run(this, task -> {
            if (mail == null) {
                viewer.sendMessage("§c找不到该邮件。");
                if (admin) {
                    openAdminInbox(viewer, targetId, targetName, page);
                } else {
                    openPlayerInbox(viewer, page);
                }
                return;
            }
            MenuType type = admin ? MenuType.ADMIN_READ : MenuType.PLAYER_READ;
            Inventory inventory = createMenu(type, admin ? ADMIN_READ_TITLE : PLAYER_READ_TITLE, page, targetId, targetName, mail.id());
            List<String> lore = new ArrayList<>();
            lore.add("§7发件人: " + mail.sender());
            lore.add("§8");
            // Wraps the body into at most 24 lines of 32 characters for the item text.
            List<String> bodyLines = wrap(mail.content(), 32, 24);
            for (String line : bodyLines) {
                lore.add("§f" + line);
            }
            // Exactly 24 lines also happens when the body fits with nothing cut, so the chat hint
            // can show for a body that is in fact complete.
            if (bodyLines.size() == 24) {
                lore.add("§e正文较长，聊天查看完整内容：");
                lore.add("§f/mail read " + mail.id().substring(0, 8));
            }
            inventory.setItem(22, button(Material.WRITABLE_BOOK, "§6" + mail.subject(), lore));
            if (!mail.attachment().isBlank()) {
                try {
                    ItemStack attached = ItemStack.deserializeBytes(Base64.getDecoder().decode(mail.attachment()));
                    // Once claimed, players see a placeholder, while admins still see the real
                    // item.
                    if (mail.attachmentClaimed() && !admin) {
                        setButton(inventory, 13, Material.MINECART, "§7附件已领取");
                    } else {
                        ItemMeta attachmentMeta = attached.getItemMeta();
                        // Only the player view gets the click hint, since admins cannot take
                        // attachments from this screen.
                        if (!admin) attachmentMeta.setLore(List.of("§e点击取回此附件"));
                        attached.setItemMeta(attachmentMeta);
                        inventory.setItem(13, attached);
                    }
                } catch (IllegalArgumentException exception) {
                    inventory.setItem(13, button(Material.BARRIER, "§c附件无法读取", List.of()));
                }
            }
            setButton(inventory, 45, Material.ARROW, "§e返回收件箱");
            setButton(inventory, 49, Material.BARRIER, "§c删除邮件");
            // The claim button is shown only to the owner and only for claimable mail, greyed
            // after a claim.
            if (!admin && mail.claimable()) {
                setButton(inventory, 31, mail.claimed() ? Material.MINECART : Material.CHEST_MINECART,
                        mail.claimed() ? "§7已领取" : "§a点击领取");
            }
            viewer.openInventory(inventory);
        }, null)).exceptionally(error -> {
            reportStorageError(viewer, error);
            return null;
        });
    }

    private void openClearConfirmation(Player player, boolean admin, UUID targetId, String targetName, int page) {
        MenuType type = admin ? MenuType.ADMIN_CLEAR_CONFIRM : MenuType.PLAYER_CLEAR_CONFIRM;
        Inventory inventory = createMenu(type, admin ? ADMIN_CONFIRM_TITLE : PLAYER_CONFIRM_TITLE, page, targetId, targetName, null);
        setButton(inventory, 11, Material.LIME_CONCRETE, "§a确认清空");
        setButton(inventory, 15, Material.RED_CONCRETE, "§c取消");
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof MailMenuHolder holder)) return;
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots outside the window are negative, and slots of the player's inventory start
        // after the menu's size.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;
        switch (holder.type) {
            case PLAYER_MAIN -> handlePlayerMainClick(player, slot);
            case TEMPLATE_SELECT -> handleTemplateClick(player, holder, slot);
            case PLAYER_INBOX, ADMIN_INBOX -> handleInboxClick(player, holder, slot);
            case PLAYER_READ, ADMIN_READ -> handleReadClick(player, holder, slot);
            case PLAYER_CLEAR_CONFIRM, ADMIN_CLEAR_CONFIRM -> handleClearConfirmationClick(player, holder, slot);
            case ADMIN_MAIN -> handleAdminMainClick(player, slot);
        }
    }

    private void handlePlayerMainClick(Player player, int slot) {
        switch (slot) {
            case 20 -> openPlayerInbox(player, 0);
            case 22 -> startCompose(player, false);
            case 24 -> openClearConfirmation(player, false, player.getUniqueId(), player.getName(), 0);
            case 31 -> startEmailBind(player);
            // Slot 33 starts a compose with the main-hand item attached; slot 35 starts a paid
            // compose.
            case 33 -> startCompose(player, false, true);
            case 35 -> startCompose(player, false, false, true);
            case 37 -> openTemplateMenu(player);
            case 49 -> player.closeInventory();
        }
    }

    private void handleTemplateClick(Player player, MailMenuHolder holder, int slot) {
        if (slot == 49) { openPlayerMain(player); return; }
        if (slot < 0 || slot >= holder.templateKeys.size()) return;
        // Permission is checked when a template is clicked, not when the menu is opened.
        if (!player.hasPermission("xvmail.send")) { noPermission(player); return; }
        String template = holder.templateKeys.get(slot);
        // For template sends, the flow's targetName field holds the template key, not a player
        // name.
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.TEMPLATE_SEND, InputStep.RECIPIENT, template, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入收件人玩家名以发送模板「" + template + "」，输入 cancel 取消。");
    }

    private void handleAdminMainClick(Player player, int slot) {
        switch (slot) {
            case 20 -> startCompose(player, true);
            case 22 -> startMailboxLookup(player);
            case 24 -> { reloadPluginConfig(); player.sendMessage("§a配置已重载。"); openAdminMain(player); }
            case 29 -> startRecentCompose(player);
            case 31 -> startClaimCompose(player);
            case 33 -> startClaimCommandInput(player);
            case 49 -> player.closeInventory();
        }
    }

    private void handleInboxClick(Player player, MailMenuHolder holder, int slot) {
        boolean admin = holder.type == MenuType.ADMIN_INBOX;
        // Slots 0 to 44 are mail entries; slots past the filled entries on the last page do
        // nothing.
        if (slot < 45) {
            if (slot >= holder.mailIds.size()) return;
            openReadView(player, admin, holder.targetId, holder.targetName, holder.mailIds.get(slot), holder.page);
            return;
        }
        if (slot == 45 && holder.page > 0) loadInbox(player, admin, holder.targetId, holder.targetName, holder.page - 1);
        else if (slot == 53) { if (holder.inventory.getItem(slot) != null) loadInbox(player, admin, holder.targetId, holder.targetName, holder.page + 1); }
        else if (slot == 47) openClearConfirmation(player, admin, holder.targetId, holder.targetName, holder.page);
        else if (slot == 49) { if (admin) openAdminMain(player); else openPlayerMain(player); }
    }

    private void handleReadClick(Player player, MailMenuHolder holder, int slot) {
        boolean admin = holder.type == MenuType.ADMIN_READ;
        if (slot == 45) {
            if (admin) openAdminInbox(player, holder.targetId, holder.targetName, holder.page);
            else openPlayerInbox(player, holder.page);
        } else if (slot == 49 && holder.mailId != null) {
            store.removeAsync(holder.targetId, holder.mailId).thenAccept(removed -> {
                reply(player, removed ? "§a邮件已删除。" : "§c邮件不存在或已删除。");
                if (admin) {
                    openAdminInbox(player, holder.targetId, holder.targetName, holder.page);
                } else {
                    openPlayerInbox(player, holder.page);
                }
            }).exceptionally(error -> {
                reportStorageError(player, error);
                return null;
            });
        } else if (!admin && slot == 31 && holder.mailId != null) {
            claimMail(player, holder);
        } else if (!admin && slot == 13 && holder.mailId != null) {
            claimAttachment(player, holder);
        }
    }

    /**
     * Storage gives back the serialized item only on the first successful claim and null after
     * that. The item is given on the player's scheduler, or stored as pending if the player leaves
     * before it runs.
     */
    private void claimAttachment(Player player, MailMenuHolder holder) {
        UUID playerId = player.getUniqueId();
        store.claimAttachmentAsync(playerId, holder.mailId).whenComplete((serialized, error) -> {
            if (error != null) { reportStorageError(player, error); return; }
            if (serialized == null) { reply(player, "§c附件已领取或不存在。"); return; }
            player.getScheduler().run(this, task -> {
                giveSerializedItem(player, serialized);
                player.sendMessage("§a附件已放入背包；背包满出的部分已掉落在脚边。");
                openReadView(player, false, playerId, player.getName(), holder.mailId, holder.page);
            }, () -> store.returnAttachmentAsync(playerId, serialized));
        });
    }

    /**
     * Checks the player's name, marks the mail claimed, and then reads it to get the command. That
     * command runs as console with {player} replaced once the name is checked again. Because the
     * claim is marked first, a second click finds the mail already claimed and runs nothing.
     */
    private void claimMail(Player player, MailMenuHolder holder) {
        UUID playerId = player.getUniqueId();
        String mailId = holder.mailId;
        if (!SAFE_PLAYER_NAME.matcher(player.getName()).matches()) { player.sendMessage("§c无法确认玩家名，领取失败。"); return; }
        store.claimAsync(playerId, mailId).thenCompose(claimed -> claimed
                ? store.readAsync(playerId, mailId)
                : CompletableFuture.completedFuture(null)).whenComplete((message, error) -> {
            if (error != null) { reportStorageError(player, error); return; }
            if (message == null || !isValidClaimCommand(message.claimCommand())) {
                reply(player, message == null ? "§c该邮件已领取或不存在。" : "§c领取命令配置无效，请联系管理员。");
                return;
            }
            Bukkit.getGlobalRegionScheduler().run(this, task -> {
                Player online = Bukkit.getPlayer(playerId);
                // For an offline claimer the name comes from the known-names index, so it still
                // goes through the name check.
                String name = online == null ? knownPlayerNames.get(playerId) : online.getName();
                if (name == null || !SAFE_PLAYER_NAME.matcher(name).matches()) {
                    reply(player, "§c无法确认玩家名，领取失败。"); return;
                }
                String commandLine = message.claimCommand().replace("{player}", name);
                // Runs as the console sender on the global region scheduler; the returned boolean
                // is logged with player and mail ID.
                boolean executed = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine);
                getLogger().info("Claim redeemed: player=" + playerId + ", mail=" + message.id() + ", dispatched=" + executed);
                reply(player, executed ? "§a领取成功。" : "§c奖励命令执行失败，请联系管理员。");
                // The read view is refreshed only if the player still has a player read menu open,
                // so the claim button turns grey.
                if (online != null) runPlayer(online, current -> {
                    InventoryHolder topHolder = current.getOpenInventory().getTopInventory().getHolder();
                    if (topHolder instanceof MailMenuHolder readHolder && readHolder.type == MenuType.PLAYER_READ) {
                        openReadView(current, false, playerId, current.getName(), mailId, readHolder.page);
                    }
                });
            });
        });
    }

    private void handleClearConfirmationClick(Player player, MailMenuHolder holder, int slot) {
        boolean admin = holder.type == MenuType.ADMIN_CLEAR_CONFIRM;
        // Clearing goes back to page 0 because earlier pages no longer exist; cancelling keeps the
        // page the player came from.
        if (slot == 11) {
            store.clearAsync(holder.targetId).thenRun(() -> {
                reply(player, "§a邮箱已清空。");
                if (admin) {
                    openAdminInbox(player, holder.targetId, holder.targetName, 0);
                } else {
                    openPlayerInbox(player, 0);
                }
            }).exceptionally(error -> {
                reportStorageError(player, error);
                return null;
            });
        } else if (slot == 15) {
            if (admin) {
                openAdminInbox(player, holder.targetId, holder.targetName, holder.page);
            } else {
                openPlayerInbox(player, holder.page);
            }
        }
    }

    private void startCompose(Player player, boolean admin) {
        startCompose(player, admin, false, false);
    }

    private void startCompose(Player player, boolean admin, boolean attachItem) {
        startCompose(player, admin, attachItem, false);
    }

    /**
     * Checks permissions, takes a serialized snapshot of the main-hand item if asked, and starts
     * the chat prompt at the recipient step. Starting a new compose replaces any prompt already
     * pending.
     */
    private void startCompose(Player player, boolean admin, boolean attachItem, boolean paid) {
        // Admin compose skips the player send permission because the admin menu itself needs
        // xvmail.admin.
        if (!admin && !player.hasPermission("xvmail.send")) { noPermission(player); return; }
        if (paid && !player.hasPermission("xvmail.sendex")) { noPermission(player); return; }
        String attachment = "";
        if (attachItem) {
            if (!player.hasPermission("xvmail.attach")) { noPermission(player); return; }
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (hand.getType().isAir()) { player.sendMessage("§c请先将要附带的物品拿在主手。"); return; }
            byte[] serialized = hand.serializeAsBytes();
            // The limit applies to raw item bytes; Base64 makes the stored text about a third
            // longer, so 32,768 bytes become roughly 43,700 characters.
            int maxBytes = getConfig().getInt("sending.attachment-max-bytes", 32_768);
            if (serialized.length > maxBytes) { player.sendMessage("§c该物品数据过大，无法附带。"); return; }
            // The hand is left as it is here; beginPlayerDelivery later checks against this
            // snapshot and takes the item out at send time.
            attachment = Base64.getEncoder().encodeToString(serialized);
        }
        chatFlows.put(player.getUniqueId(), new ChatFlow(admin ? FlowType.ADMIN_COMPOSE
                : paid ? FlowType.PLAYER_PAID_COMPOSE : FlowType.PLAYER_COMPOSE,
                InputStep.RECIPIENT, null, null, 0, attachment));
        player.closeInventory();
        player.sendMessage("§e请输入收件人玩家名，输入 cancel 取消。");
    }

    private void startMailboxLookup(Player player) {
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.ADMIN_LOOKUP, InputStep.RECIPIENT, null, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入要管理的玩家名，输入 cancel 取消。");
    }

    private void startRecentCompose(Player player) {
        // The recent-days flow starts at the day-count step and then asks for subject and body,
        // never a recipient.
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.ADMIN_RECENT, InputStep.DAYS, null, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入筛选天数（1-3650），再填写主题和正文；输入 cancel 取消。");
    }

    private void startClaimCompose(Player player) {
        if (!isValidClaimCommand(getConfig().getString("claim.command-template", ""))) {
            player.sendMessage("§c请先设置有效的领取命令模板。");
            return;
        }
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.ADMIN_CLAIM, InputStep.RECIPIENT, null, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入领取邮件收件人玩家名，输入 cancel 取消。");
    }

    private void startClaimCommandInput(Player player) {
        // Single-answer flows start directly at the content step, so the next chat line is used as
        // the whole input.
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.ADMIN_SET_CLAIM_COMMAND, InputStep.CONTENT, null, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入领取命令模板，使用 {player} 代表领取玩家，输入 cancel 取消。");
    }

    private void startEmailBind(Player player) {
        if (!player.hasPermission("xvmail.email.bind")) { noPermission(player); return; }
        chatFlows.put(player.getUniqueId(), new ChatFlow(FlowType.EMAIL_BIND, InputStep.CONTENT, null, null, 0, ""));
        player.closeInventory();
        player.sendMessage("§e请输入邮箱地址以发送验证码，输入 cancel 取消。");
    }

    /**
     * Moves a prompt forward by one answer. The flow is removed first and put back (or replaced by
     * its next step) on each path that needs more input. Cancel, blank input, single-answer flows
     * and lookups are handled before the step-based branches.
     */
    private void handleChatInput(Player player, ChatFlow flow, String input) {
        UUID playerId = player.getUniqueId();
        // The two-argument remove succeeds only if this flow is still current, so two quick chat
        // lines cannot both act on the same step.
        if (!chatFlows.remove(playerId, flow)) return;
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage("§7操作已取消。");
            if (isAdminFlow(flow.type)) openAdminMain(player);
            else openPlayerMain(player);
            return;
        }
        if (input.isBlank()) {
            chatFlows.put(playerId, flow);
            player.sendMessage("§c内容不能为空，请重新输入；输入 cancel 可取消。");
            return;
        }
        if (flow.type == FlowType.ADMIN_SET_CLAIM_COMMAND) { saveClaimCommand(player, input); return; }
        if (flow.type == FlowType.EMAIL_BIND) { requestEmailVerification(player, input); return; }
        if (flow.type == FlowType.ADMIN_LOOKUP) {
            // The flow is put back during the async lookup so a not-found answer can be retried;
            // the two-argument remove clears it only if nothing newer replaced it.
            chatFlows.put(playerId, flow);
            withKnownPlayer(input, target -> runPlayer(player, scheduledPlayer -> {
                if (target == null) {
                    scheduledPlayer.sendMessage("§c找不到该玩家档案，请重新输入玩家名，或输入 cancel。");
                } else {
                    chatFlows.remove(playerId, flow);
                    openAdminInbox(scheduledPlayer, target.id(), input, 0);
                }
            }));
            return;
        }
        if (flow.step == InputStep.DAYS) {
            try {
                int days = Integer.parseInt(input);
                // Out-of-range numbers are sent to the same error branch as text that is not a
                // number.
                if (days < 1 || days > 3_650) throw new NumberFormatException();
                chatFlows.put(playerId, new ChatFlow(flow.type, InputStep.SUBJECT, null, null, days, flow.attachment));
                player.sendMessage("§e请输入邮件主题（最多 "
                        + getConfig().getInt("mail.subject-max-length", 80) + " 字），或输入 cancel。");
            } catch (NumberFormatException exception) {
                chatFlows.put(playerId, flow);
                player.sendMessage("§c请输入 1 到 3650 之间的整数天数。");
            }
            return;
        }
        if (flow.step == InputStep.RECIPIENT) {
            chatFlows.put(playerId, flow);
            withKnownPlayer(input, target -> runPlayer(player, scheduledPlayer -> {
                if (target == null) {
                    scheduledPlayer.sendMessage("§c找不到该玩家，请重新输入收件人，或输入 cancel。");
                } else if (flow.type == FlowType.TEMPLATE_SEND) {
                    // Template sends need no subject or body, so the flow ends at the recipient
                    // step and the stored template key is used.
                    chatFlows.remove(playerId);
                    sendTemplate(scheduledPlayer, input, flow.targetName);
                } else {
                    // The recipient is kept as typed; sendMail resolves it again at send time.
                    chatFlows.put(playerId, new ChatFlow(flow.type, InputStep.SUBJECT, input, null, flow.days, flow.attachment));
                    scheduledPlayer.sendMessage("§e请输入邮件主题（最多 "
                            + getConfig().getInt("mail.subject-max-length", 80) + " 字），或输入 cancel。");
                }
            }));
            return;
        }
        if (flow.step == InputStep.SUBJECT) {
            int max = getConfig().getInt("mail.subject-max-length", 80);
            // Only length is checked here; blank input was handled above, and line breaks are
            // checked at send time.
            if (input.length() > max) { chatFlows.put(playerId, flow); player.sendMessage("§c主题过长（上限 " + max + " 字），请重新输入。"); return; }
            chatFlows.put(playerId, new ChatFlow(flow.type, InputStep.CONTENT, flow.targetName, input, flow.days, flow.attachment));
            player.sendMessage("§e请输入邮件正文（最多 "
                    + getConfig().getInt("mail.content-max-length", 2_000) + " 字），或输入 cancel。");
            return;
        }
        // Reaching this point means the content step, so the answer is the mail body.
        int max = getConfig().getInt("mail.content-max-length", 2_000);
        if (input.length() > max) { chatFlows.put(playerId, flow); player.sendMessage("§c正文过长（上限 " + max + " 字），请重新输入。"); return; }
        String mailSender = flow.type == FlowType.ADMIN_COMPOSE
                ? getConfig().getString("mail.console-sender-name", "服务器") : player.getName();
        switch (flow.type) {
            case PLAYER_COMPOSE, PLAYER_PAID_COMPOSE ->
                    sendPlayerMail(player, flow.targetName, flow.subject, input, flow.attachment,
                            flow.type == FlowType.PLAYER_PAID_COMPOSE);
            case ADMIN_RECENT -> sendRecentMail(player, flow.days, flow.subject, input);
            case ADMIN_CLAIM -> createClaimMail(player, flow.targetName, flow.subject, input);
            // ADMIN_COMPOSE is sent without moderation; any other flow type that reaches here uses
            // the moderated send.
            default -> (flow.type == FlowType.ADMIN_COMPOSE
                    ? sendAdminMail(mailSender, flow.targetName, flow.subject, input, flow.attachment)
                    : sendMail(mailSender, flow.targetName, flow.subject, input, flow.attachment))
                    .thenAccept(ok -> reply(player, ok
                            ? "§a邮件已发送给 " + flow.targetName + "。"
                            : "§c发送失败：请检查收件箱容量或目标玩家。"));
        }
    }

    /**
     * Same as adminClaimSend for the menu flow; the template is checked again at send time because
     * config may have changed since the prompt began.
     */
    private void createClaimMail(CommandSender sender, String targetName, String subject, String content) {
        String commandTemplate = getConfig().getString("claim.command-template", "");
        if (!isValidClaimCommand(commandTemplate)) {
            reply(sender, "§c领取命令模板无效，请重新设置。");
            return;
        }
        withKnownPlayer(targetName, target -> {
            if (target == null) { reply(sender, "§c找不到该玩家档案。"); return; }
            MailMessage message = MailMessage.createClaimable(getConfig().getString("mail.console-sender-name", "服务器"),
                    subject, content, commandTemplate);
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            moderateAndDeliver(message.sender(), target.id(), subject, content, message, result, true);
            result.thenAccept(saved -> reply(sender, saved
                    ? "§a领取邮件已发送给 " + targetName + "。" : "§c审核未通过或邮件投递失败。"));
        });
    }

    /**
     * Saves to config right away so the template survives a reload; admin players are then brought
     * back to the admin menu.
     */
    private void saveClaimCommand(CommandSender sender, String template) {
        if (!isValidClaimCommand(template)) {
            reply(sender, "§c命令模板无效：仅允许安全字符，并且必须且只能包含一次 {player}。");
            return;
        }
        getConfig().set("claim.command-template", template);
        saveConfig();
        reply(sender, "§a领取命令模板已保存。");
        if (sender instanceof Player player) runPlayer(player, this::openAdminMain);
    }

    /**
     * Most settings are read from config on each use, but the SMTP settings must be refreshed
     * explicitly to see new values.
     */
    private void reloadPluginConfig() {
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        smtpMailer.refreshSettings();
    }

    /**
     * Decides which menu a cancelled prompt returns to; template, e-mail binding and player
     * compose flows go back to the player menu.
     */
    private boolean isAdminFlow(FlowType type) {
        return type == FlowType.ADMIN_COMPOSE || type == FlowType.ADMIN_LOOKUP || type == FlowType.ADMIN_RECENT
                || type == FlowType.ADMIN_CLAIM || type == FlowType.ADMIN_SET_CLAIM_COMMAND;
    }

    /**
     * The holder is created first because the inventory needs it, and the inventory is then stored
     * back in the holder.
     */
    private Inventory createMenu(MenuType type, String title, int page, UUID targetId, String targetName, String mailId) {
        MailMenuHolder holder = new MailMenuHolder(type, page, targetId, targetName, mailId);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        holder.inventory = inventory;
        return inventory;
    }

    private void setButton(Inventory inventory, int slot, Material material, String name, String... lore) {
        inventory.setItem(slot, button(material, name, Arrays.asList(lore)));
    }

    /**
     * An empty lore list leaves the lore unset instead of adding an empty one.
     */
    private ItemStack button(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (!lore.isEmpty()) meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Splits on any line break, keeping empty paragraphs as a single space so blank lines still
     * show, and chops each paragraph every width characters. A 70-character paragraph at width 32
     * becomes 32, 32 and 6 characters. Splitting with -1 keeps a trailing empty paragraph, so
     * "a\n" gives "a" and " ".
     */
    private List<String> wrap(String text, int width, int maxLines) {
        List<String> lines = new ArrayList<>();
        boolean cut = false;
        paragraphs:
        for (String paragraph : text.split("\\R", -1)) {
            if (paragraph.isEmpty()) {
                if (lines.size() >= maxLines) { cut = true; break; }
                lines.add(" ");
                continue;
            }
            for (int start = 0; start < paragraph.length(); start += width) {
                if (lines.size() >= maxLines) { cut = true; break paragraphs; }
                lines.add(paragraph.substring(start, Math.min(start + width, paragraph.length())));
            }
        }
        // An ellipsis is appended to the last line when the cap left text that is not shown.
        if (cut) {
            lines.set(maxLines - 1, lines.get(maxLines - 1) + "…");
        }
        return lines;
    }

    /**
     * Total and unread counts load at the same time and are combined into one reply; a failure in
     * either gives the storage error reply.
     */
    private void inspectPlayerMailbox(CommandSender sender, String name) {
        withKnownPlayer(name, target -> {
            if (target == null) { reply(sender, "§c找不到该玩家档案。"); return; }
            CompletableFuture<Integer> total = store.countAsync(target.id());
            CompletableFuture<Integer> unread = store.unreadCountAsync(target.id());
            total.thenCombine(unread, (count, unreadCount) -> "§e" + name + " 邮件数: " + count
                    + "，未读: " + unreadCount).thenAccept(message -> reply(sender, message))
                    .exceptionally(error -> { reportStorageError(sender, error); return null; });
        });
    }

    private void clearPlayerMailbox(CommandSender sender, String name) {
        withKnownPlayer(name, target -> {
            if (target == null) { reply(sender, "§c找不到该玩家档案。"); return; }
            store.clearAsync(target.id()).thenRun(() -> reply(sender, "§a已清空 " + name + " 的邮箱。"))
                    .exceptionally(error -> { reportStorageError(sender, error); return null; });
        });
    }

    /**
     * Online players are matched by exact name first; otherwise the lower-cased index is used.
     * Callers run this on the global region scheduler because it reads the online list.
     */
    private UUID findKnownPlayerId(String name) {
        Player online = Bukkit.getPlayerExact(name);
        return online != null ? online.getUniqueId()
                : knownPlayerIds.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The callback runs on the global region scheduler and gets null for unknown names; the online
     * flag is a snapshot taken at that moment.
     */
    private void withKnownPlayer(String name, Consumer<KnownPlayer> callback) {
        Bukkit.getGlobalRegionScheduler().run(this, task -> {
            UUID id = findKnownPlayerId(name);
            callback.accept(id == null ? null : new KnownPlayer(id, Bukkit.getPlayer(id) != null));
        });
    }

    /**
     * Offline profiles can lack a name, so entries without a name or ID are skipped rather than
     * indexed.
     */
    private void rememberPlayer(String name, UUID id) {
        if (name == null || id == null) return;
        knownPlayerIds.put(name.toLowerCase(Locale.ROOT), id);
        knownPlayerNames.put(id, name);
    }

    /**
     * Returns true so the command counts as handled and the server does not also print its usage
     * text.
     */
    private boolean noPermission(CommandSender sender) {
        sender.sendMessage("§c你没有权限执行此操作。");
        return true;
    }

    /**
     * Can be called from any thread: players get the message on their own scheduler (dropped if
     * they have left), other senders on the global region scheduler.
     */
    private void reply(CommandSender sender, String message) {
        if (sender instanceof Player player) player.getScheduler().run(this, task -> player.sendMessage(message), null);
        else Bukkit.getGlobalRegionScheduler().run(this, task -> sender.sendMessage(message));
    }

    private void runPlayer(Player player, Consumer<Player> action) {
        player.getScheduler().run(this, task -> action.accept(player), null);
    }

    /**
     * Future callbacks usually wrap the real exception in an outer one, so one level is unwrapped
     * to log the cause's message.
     */
    private void reportStorageError(CommandSender sender, Throwable error) {
        Throwable cause = error.getCause() == null ? error : error.getCause();
        getLogger().warning("Mail storage operation failed: " + cause.getMessage());
        reply(sender, "§c邮件数据暂时无法读取，请稍后重试。");
    }

    /**
     * Joins the arguments from start onward with single spaces; a start equal to the length gives
     * an empty string.
     */
    private String join(String[] args, int start) {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = command.getName().equalsIgnoreCase("mailadmin")
                ? List.of("gui", "send", "recent", "claim", "claimcommand", "listall", "clearall", "reload")
                : List.of("send", "sendex", "template", "list", "read", "clear", "bindeamil", "bindemail", "verifyemail", "unbindemail", "myemail");
        if (args.length == 1) return options.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        if (command.getName().equalsIgnoreCase("mailadmin") && args.length == 2 && args[0].equalsIgnoreCase("send")) {
            return List.of("online", "offline");
        }
        return new ArrayList<>();
    }

    /**
     * Per-menu state attached to each inventory this plugin opens. It identifies the menu type and
     * holds the page and target, plus the mail IDs or template keys in slot order, filled in while
     * the menu is built.
     */
    private static final class MailMenuHolder implements InventoryHolder {
        private final MenuType type;
        private final int page;
        private final UUID targetId;
        private final String targetName;
        private final String mailId;
        private final List<String> mailIds = new ArrayList<>();
        private final List<String> templateKeys = new ArrayList<>();
        private Inventory inventory;

        private MailMenuHolder(MenuType type, int page, UUID targetId, String targetName, String mailId) {
            this.type = type;
            this.page = page;
            this.targetId = targetId;
            this.targetName = targetName;
            this.mailId = mailId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private enum MenuType {
        PLAYER_MAIN, TEMPLATE_SELECT, PLAYER_INBOX, PLAYER_READ, PLAYER_CLEAR_CONFIRM,
        ADMIN_MAIN, ADMIN_INBOX, ADMIN_READ, ADMIN_CLEAR_CONFIRM
    }
    private enum FlowType {
        PLAYER_COMPOSE, PLAYER_PAID_COMPOSE, TEMPLATE_SEND, ADMIN_COMPOSE, ADMIN_LOOKUP,
        ADMIN_RECENT, ADMIN_CLAIM, ADMIN_SET_CLAIM_COMMAND, EMAIL_BIND
    }
    /**
     * DAYS is used only by the recent-days broadcast; every other multi-step flow starts at
     * RECIPIENT or, for single answers, at CONTENT.
     */
    private enum InputStep { DAYS, RECIPIENT, SUBJECT, CONTENT }
    /**
     * targetName holds the recipient or, for template sends, the template key; days matters only
     * for the recent broadcast; attachment is the Base64 item or an empty string.
     */
    private record ChatFlow(FlowType type, InputStep step, String targetName, String subject, int days,
                            String attachment) {}
    /**
     * Immutable; a wrong guess replaces the map entry with a copy that has the higher attempt
     * count.
     */
    private record Verification(String email, String code, long expiresAt, int attempts) {
        private Verification withAttempts(int value) { return new Verification(email, code, expiresAt, value); }
    }
    /**
     * Resolved player ID plus whether they were online when looked up.
     */
    private record KnownPlayer(UUID id, boolean online) {}
}
