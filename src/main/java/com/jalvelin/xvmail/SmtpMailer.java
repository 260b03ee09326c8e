/*
 * Renders HTML mail from editable templates and sends it over SMTP on a small background pool.
 * Each send returns a future that completes true on delivery, or false when mail is disabled, the
 * task is rejected or sending throws. The constructor first extracts or upgrades the template
 * files, then refreshSettings snapshots the config into an immutable Settings record and loads
 * both templates into volatile fields. sendVerification and sendNotice build placeholder maps,
 * render fills the chosen template, and send hands sendNow to the executor. close shuts the pool
 * down, waiting briefly for queued mail.
 */
package com.jalvelin.xvmail;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

final class SmtpMailer implements AutoCloseable {
    private static final String PLAYER_TEMPLATE = "player-mail.html";
    private static final String SYSTEM_TEMPLATE = "system-mail.html";

    /**
     * Placeholders are bracketed names of ASCII letters and underscores, e.g. "[player_name]";
     * group 1 is the bare name used as the map key.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[([A-Za-z_]+)\\]");
    /**
     * Defaults every known placeholder to empty, so a field the current mail type does not fill,
     * such as [Article] in a system notice, renders blank instead of showing its bracket text.
     */
    private static final Map<String, String> EMPTY_VALUES = Map.ofEntries(
            Map.entry("player_initial", ""),
            Map.entry("player_name", ""),
            Map.entry("server_name", ""),
            Map.entry("brand_first", ""),
            Map.entry("brand_rest", ""),
            Map.entry("Article", ""),
            Map.entry("Attachment_content", ""),
            Map.entry("notice_type", ""),
            Map.entry("notice_title", ""),
            Map.entry("notice_content", "")
    );

    /** Version of the built-in HTML templates.
     * When the stored version is lower, saveDefaultTemplates() backs up the existing editable
     * templates as *.old before writing the built-in ones.
     */
    private static final int TEMPLATE_VERSION = 2;
    /**
     * Relative to the plugin data folder; holds a single integer, and a missing file counts as
     * version 0, so a first install is treated as an upgrade.
     */
    private static final String VERSION_FILE = "templates/template-version.txt";

    /**
     * Label used by the shorter sendNotice overloads and whenever a given attachment label is null
     * or blank.
     */
    private static final String NO_ATTACHMENT = "此邮件没有附件";
    /**
     * Used by render when a loaded template is null or blank; it names both player and system
     * placeholders so either mail type renders with whatever fields were filled.
     */
    private static final String FALLBACK_HTML = "<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\"><title>[notice_title]</title></head><body style=\"margin:0;padding:24px;background:#F5F5F7;font-family:sans-serif;\"><div style=\"max-width:600px;margin:auto;background:#ffffff;padding:32px;border-radius:12px;\"><p style=\"color:#999999;\">[notice_type] · [player_name] · [server_name]</p><h2>[notice_title]</h2><div>[Article][notice_content]</div><p>[Attachment_content]</p></div></body></html>";

    private final JavaPlugin plugin;
    private final ThreadPoolExecutor executor;
    /**
     * Replaced as a whole by refreshSettings; each public method copies it into a local once, so a
     * concurrent reload cannot mix old and new values within one mail.
     */
    private volatile Settings currentSettings;
    /**
     * Stays empty until refreshSettings loads it; an empty template makes render fall back to
     * FALLBACK_HTML.
     */
    private volatile String playerTemplate = "";
    private volatile String systemTemplate = "";

    SmtpMailer(JavaPlugin plugin) {
        this.plugin = plugin;
        // Daemon threads keep pending mail from blocking JVM exit.
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "xvmail-smtp");
            thread.setDaemon(true);
            return thread;
        };
        // One core thread; a second is started only once the 128-slot queue is full, and it ends
        // after 30 idle seconds. AbortPolicy throws on overflow, which send catches.
        this.executor = new ThreadPoolExecutor(
                1, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(128), factory,
                new ThreadPoolExecutor.AbortPolicy());
        // Must run before refreshSettings, which reads these files through loadTemplate.
        saveDefaultTemplates();
        refreshSettings();
    }

    /**
     * Only the code is escaped; expiresMinutes is an int and goes into the markup directly. Uses
     * the system template with a fixed subject.
     */
    CompletableFuture<Boolean> sendVerification(String address, String code, int expiresMinutes) {
        Settings settings = currentSettings;
        if (!settings.enabled()) {
            return CompletableFuture.completedFuture(false);
        }
        String content = "<div style=\"margin:0 0 16px;padding:16px;background:#EFF4FF;border-radius:8px;font-size:30px;font-weight:700;letter-spacing:6px;color:#2563EB;\">"
                + escape(code) + "</div><div style=\"font-size:13px;color:#666666;line-height:1.8;\">验证码 "
                + expiresMinutes + " 分钟内有效，请勿转发给他人。如果这不是你本人操作，请忽略此邮件。</div>";
        Map<String, String> values = new HashMap<>(brandValues(settings));
        values.put("notice_type", "邮箱验证");
        values.put("notice_title", "邮箱绑定验证码");
        values.put("notice_content", content);
        String html = render(systemTemplate, values);
        return send(address, "邮箱绑定验证码", html, serverName(settings), settings);
    }

    CompletableFuture<Boolean> sendNotice(String address, String subject, String content) {
        return sendNotice(address, subject, content, null, false, NO_ATTACHMENT);
    }

    CompletableFuture<Boolean> sendNotice(String address, String subject, String content,
                                          String senderName, boolean fromPlayer) {
        return sendNotice(address, subject, content, senderName, fromPlayer, NO_ATTACHMENT);
    }

    /**
     * fromPlayer picks the template and the From display name. Example: senderName "alex", server
     * name "Blue Craft" gives initial "A" and From "alex (via Blue Craft)". A null or blank
     * senderName falls back to the server name.
     */
    CompletableFuture<Boolean> sendNotice(String address, String subject, String content,
                                          String senderName, boolean fromPlayer,
                                          String attachmentLabel) {
        Settings settings = currentSettings;
        if (!settings.enabled()) {
            return CompletableFuture.completedFuture(false);
        }

        String server = serverName(settings);
        String sender = (senderName == null || senderName.isBlank()) ? server : senderName;
        String html;
        String displayName;

        if (fromPlayer) {
            String initial = sender.isEmpty()
                    ? "?" : sender.substring(0, 1).toUpperCase(Locale.ROOT);
            Map<String, String> values = new HashMap<>(brandValues(settings));
            values.put("player_initial", escape(initial));
            values.put("player_name", escape(sender));
            // Content is escaped and its line breaks turned into <br>, so caller text cannot add
            // markup.
            values.put("Article", htmlText(content));
            values.put("Attachment_content", escape(
                    (attachmentLabel == null || attachmentLabel.isBlank())
                            ? NO_ATTACHMENT : attachmentLabel));
            html = render(playerTemplate, values);
            displayName = sender + " (via " + server + ")";
        } else {
            Map<String, String> values = new HashMap<>(brandValues(settings));
            values.put("notice_type", "系统通知");
            values.put("notice_title", escape(subject == null ? "" : subject));
            values.put("notice_content", htmlText(content));
            html = render(systemTemplate, values);
            displayName = server;
        }
        return send(address, subject, html, displayName, settings);
    }

    /**
     * Single pass: each placeholder is looked up in the merged map and unknown names keep their
     * original text, so "[foo]" stays. Inserted values are not rescanned, so a value containing
     * "[x]" is not expanded; quoteReplacement keeps "$" and "\" in values literal.
     */
    private String render(String template, Map<String, String> values) {
        String source = (template == null || template.isBlank()) ? FALLBACK_HTML : template;
        Map<String, String> merged = new HashMap<>(EMPTY_VALUES);
        merged.putAll(values);
        Matcher matcher = PLACEHOLDER.matcher(source);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = merged.getOrDefault(matcher.group(1), matcher.group(0));
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

/**
 * On upgrade, each existing template is moved to name.old, replacing any earlier backup, before
 * the built-in one is extracted; if the move fails the user's file is kept and extraction skipped.
 * Without an upgrade, existing files are untouched and only missing ones are extracted. The
 * version is written on upgrade even if an extraction failed.
 */
private void saveDefaultTemplates() {
        File versionFile = new File(plugin.getDataFolder(), VERSION_FILE);
        int existingVersion = 0;
        if (versionFile.isFile()) {
            try {
                existingVersion = Integer.parseInt(Files.readString(versionFile.toPath(),
                        StandardCharsets.UTF_8).trim());
            } catch (IOException | NumberFormatException ignored) {
                // An unreadable or damaged version file counts as version 0
            }
        }

        boolean upgrade = existingVersion < TEMPLATE_VERSION;
        for (String name : List.of(PLAYER_TEMPLATE, SYSTEM_TEMPLATE)) {
            File target = new File(plugin.getDataFolder(), "templates/" + name);
            if (target.isFile()) {
                if (!upgrade) {
                    continue;
                }
                try {
                    Files.move(target.toPath(), new File(target.getParentFile(),
                            name + ".old").toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException failure) {
                    plugin.getLogger().warning("Could not back up old mail template " + name
                            + ": " + failure.getMessage());
                    continue;
                }
            }
            try {
                // replace=false never overwrites, which is why the existing file is moved away
                // first.
                plugin.saveResource("templates/" + name, false);
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Could not extract mail template " + name
                        + ": " + failure.getClass().getSimpleName());
            }
        }

        if (upgrade) {
            try {
                File parent = versionFile.getParentFile();
                // The templates folder may not exist if every extraction failed, and writeString
                // does not create it.
                if (parent != null) {
                    parent.mkdirs();
                }
                Files.writeString(versionFile.toPath(), Integer.toString(TEMPLATE_VERSION),
                        StandardCharsets.UTF_8);
                plugin.getLogger().info("邮件模板已升级到 v" + TEMPLATE_VERSION
                        + "；旧模板备份为 templates/*.old，可直接编辑新模板。");
            } catch (IOException failure) {
                plugin.getLogger().warning("Could not write mail template version: "
                        + failure.getMessage());
            }
        }
    }

    /**
     * Splits the trimmed server name at its first space: "Blue Craft Network" gives brand_first
     * "Blue" and brand_rest "Craft Network"; with no space, the whole name is brand_first and
     * brand_rest is empty. server_name keeps the untrimmed name. All three are escaped.
     */
    private Map<String, String> brandValues(Settings settings) {
        String server = serverName(settings);
        String trimmed = server.trim();
        int space = trimmed.indexOf(' ');
        String first = space < 0 ? trimmed : trimmed.substring(0, space);
        String rest = space < 0 ? "" : trimmed.substring(space + 1).trim();
        return Map.of("server_name", escape(server), "brand_first", escape(first),
                "brand_rest", escape(rest));
    }

    /**
     * Prefers the copy in the data folder; if it is missing or unreadable, reads the resource
     * bundled in the plugin jar, and returns "" if that also fails, which render replaces with
     * FALLBACK_HTML.
     */
    private String loadTemplate(String name) {
        File file = new File(plugin.getDataFolder(), "templates/" + name);
        if (file.isFile()) {
            try {
                return Files.readString(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not read mail template " + name
                        + ": " + exception.getMessage());
            }
        }
        try (InputStream stream = plugin.getResource("templates/" + name)) {
            if (stream == null) {
                plugin.getLogger().warning("Built-in mail template missing: " + name);
                return "";
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load built-in mail template "
                    + name + ": " + exception.getMessage());
            return "";
        }
    }

/**
 * supplyAsync submits at once, so a rejection from a full queue or a shut-down pool is thrown here
 * and turned into a false result instead of reaching the caller.
 */
private CompletableFuture<Boolean> send(String address, String subject, String html,
                                            String displayName, Settings settings) {
        try {
            return CompletableFuture.supplyAsync(
                    () -> sendNow(address, subject, html, displayName, settings), executor);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("SMTP task rejected ("
                    + exception.getClass().getSimpleName()
                    + "); the mail queue is full or the service is shutting down.");
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Builds a new Session for each mail from the settings snapshot. Authentication is on only
     * when the username is non-blank, and one timeout serves connect, read and write. Every
     * exception is logged by class name only and mapped to false, so the future does not complete
     * exceptionally.
     */
    private boolean sendNow(String address, String subject, String html,
                            String displayName, Settings settings) {
        try {
            Properties properties = new Properties();
            properties.put("mail.smtp.host", settings.host());
            properties.put("mail.smtp.port", Integer.toString(settings.port()));
            properties.put("mail.smtp.auth", Boolean.toString(!settings.username().isBlank()));
            properties.put("mail.smtp.connectiontimeout", Integer.toString(settings.timeoutMillis()));
            properties.put("mail.smtp.timeout", Integer.toString(settings.timeoutMillis()));
            properties.put("mail.smtp.writetimeout", Integer.toString(settings.timeoutMillis()));
            properties.put("mail.smtp.ssl.enable", Boolean.toString(settings.ssl()));
            properties.put("mail.smtp.starttls.enable", Boolean.toString(settings.tls()));

            // Consulted only when mail.smtp.auth is true.
            Session session = Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(settings.username(), settings.password());
                }
            });

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(settings.fromAddress(), displayName,
                    StandardCharsets.UTF_8.name()));
            // Strict parsing rejects malformed addresses; a comma-separated list yields several
            // recipients.
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(address, true));
            message.setSubject(subject, StandardCharsets.UTF_8.name());
            message.setContent(html, "text/html; charset=UTF-8");
            // Set the Content-Type header explicitly in addition to setContent
            message.setHeader("Content-Type", "text/html; charset=UTF-8");
            message.setHeader("X-Mailer", "xvmail/1.7.0");
            Transport.send(message);
            return true;
        } catch (Exception exception) {
            plugin.getLogger().warning("SMTP delivery failed ("
                    + exception.getClass().getSimpleName() + ").");
            return false;
        }
    }

    private static String serverName(Settings settings) {
        return (settings.fromName() == null || settings.fromName().isBlank())
                ? "Minecraft Server" : settings.fromName();
    }

    /**
     * Reads whatever config is currently loaded, with the defaults shown, and reloads both
     * templates. It does not re-run saveDefaultTemplates.
     */
    void refreshSettings() {
        currentSettings = new Settings(
                plugin.getConfig().getBoolean("smtp.enabled", false),
                plugin.getConfig().getString("smtp.host", ""),
                plugin.getConfig().getInt("smtp.port", 465),
                plugin.getConfig().getString("smtp.username", ""),
                plugin.getConfig().getString("smtp.password", ""),
                plugin.getConfig().getString("smtp.from-address", ""),
                plugin.getConfig().getString("smtp.from-name", "Minecraft Server"),
                plugin.getConfig().getBoolean("smtp.use-ssl", true),
                plugin.getConfig().getBoolean("smtp.use-tls", false),
                plugin.getConfig().getInt("smtp.timeout", 10000));
        playerTemplate = loadTemplate(PLAYER_TEMPLATE);
        systemTemplate = loadTemplate(SYSTEM_TEMPLATE);
    }

    boolean isEnabled() {
        return currentSettings.enabled();
    }

/**
 * CRLF and CR become LF first, so "a\r\nb" yields "a<br>b" and not two breaks. Escaping runs
 * before the <br> tags are added so they stay markup.
 */
private static String htmlText(String input) {
        return escape(input == null ? "" : input)
                .replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<br>");
    }

    /**
     * "&" is replaced first, so entities made by the later replacements are not escaped again. A
     * null input throws, so callers check for null first.
     */
    private static String escape(String input) {
        return input.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Stops new tasks and waits up to 10 seconds for queued mail, then interrupts the workers; on
     * interruption it restores the calling thread's interrupt flag.
     */
    @Override
    public void close() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private record Settings(boolean enabled, String host, int port, String username,
                            String password, String fromAddress, String fromName,
                            boolean ssl, boolean tls, int timeoutMillis) {
    }
}
