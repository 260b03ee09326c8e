package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class EmailTest {
    /**
     * Plain SMTP without SSL on the same host and port as the GreenMail server below; from-address
     * and from-name appear in the From header checked later.
     */
    private static final String SMTP = "smtp:\n  enabled: true\n  host: 127.0.0.1\n  port: 3465\n  use-ssl: false\n"
            + "  from-address: mail@xv.test\n  from-name: Xv Mail Server\n";

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(3465, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @TempDir
    File folder;

    /** Starts with Reader2 already bound to reader2@xv.test. */
    private Host startBound(String config) throws Exception {
        // The file uses the store's "bindings.<uuid>" layout and is written before start so the
        // first lookup finds it.
        File bindings = new File(folder, "plugins/XvMail/email_bindings.yml");
        bindings.getParentFile().mkdirs();
        // nameUUIDFromBytes("OfflinePlayer:" + name) is the id Bukkit gives a player in offline
        // mode, matching Reader2's id in the test server.
        Files.writeString(bindings.toPath(), "bindings:\n  " + UUID.nameUUIDFromBytes("OfflinePlayer:Reader2".getBytes()) + ": reader2@xv.test\n");
        return Host.start(folder, config);
    }

    private static MimeMessage last() {
        MimeMessage[] received = greenMail.getReceivedMessages();
        return received[received.length - 1];
    }

    private static String code() throws Exception {
        // The code is six digits set between '>' and '<' in the HTML body, e.g. ">123456<" yields
        // "123456"; the assert fails the test when the latest mail has none.
        Matcher matcher = Pattern.compile(">(\\d{6})<").matcher((String) last().getContent());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    @Test
    void bindVerifyShowAndUnbindByCommand() throws Exception {
        try (Host host = Host.start(folder, SMTP)) {
            host.lines("join Reader2", "as Reader2 mail bindemail nope", "as Reader2 mail bindeamil reader2@xv.test",
                    "as Reader2 mail bindemail other@xv.test");
            host.told("Reader2", "用法: /mail bindeamil <邮箱地址>");
            host.told("Reader2", "请稍后再申请验证码。");
            assertEquals(1, greenMail.getReceivedMessages().length);
            assertEquals("reader2@xv.test", last().getAllRecipients()[0].toString());
            assertEquals("邮箱绑定验证码", last().getSubject());
            // A seven-digit guess is refused, the mailed code binds the address, and myemail then
            // reports it.
            host.lines("as Reader2 mail verifyemail 1234567", "as Reader2 mail verifyemail " + code(), "as Reader2 mail myemail");
            host.told("Reader2", "验证码错误。");
            host.told("Reader2", "邮箱验证成功，已绑定 reader2@xv.test。");
            host.told("Reader2", "已绑定邮箱: reader2@xv.test");
            host.lines("as Reader2 mail unbindemail", "as Reader2 mail myemail");
            host.told("Reader2", "当前没有已验证的绑定邮箱。");
        }
    }

    @Test
    void wrongCodesUpToTheLimitAndExpiredCodesAreRefused() throws Exception {
        // With max-attempts 2 the two wrong guesses use up the code, so the correct one is then
        // reported as missing or expired; cooldown 0 allows the fresh request that follows.
        try (Host host = Host.start(folder, SMTP + "email-bind:\n  max-attempts: 2\n  send-cooldown-seconds: 0\n")) {
            host.lines("join Reader2", "as Reader2 mail bindemail reader2@xv.test", "as Reader2 mail verifyemail 1",
                    "as Reader2 mail verifyemail 2");
            host.lines("as Reader2 mail verifyemail " + code());
            host.told("Reader2", "验证码错误。请重新申请验证码。");
            host.told("Reader2", "验证码不存在或已过期");
            host.lines("as Reader2 mail bindemail reader2@xv.test");
            // The code's expiry is moved into the past.
            Field field = XvMailPlugin.class.getDeclaredField("pendingVerifications");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<UUID, Object> pending = (Map<UUID, Object>) field.get(host.plugin());
            // The pending entry's class is reached through reflection, and every entry is swapped
            // for one built with the same address, code "123456" and a third argument one
            // millisecond in the past.
            Object verification = pending.values().iterator().next();
            Constructor<?> create = verification.getClass().getDeclaredConstructors()[0];
            create.setAccessible(true);
            pending.replaceAll((id, old) -> {
                try {
                    return create.newInstance("reader2@xv.test", "123456", System.currentTimeMillis() - 1, 0);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            // The known code is now refused as expired, making two such messages, and nothing is
            // bound.
            host.lines("as Reader2 mail verifyemail 123456", "as Reader2 mail myemail");
            assertEquals(2, host.messages("Reader2").stream().filter(message -> message.contains("不存在或已过期")).count());
            host.told("Reader2", "当前没有已验证的绑定邮箱。");
        }
    }

    @Test
    void bindingOffOrSmtpOffIsAnswered() {
        // Binding is off at first; after the reload the flag is set only in memory, and since no
        // SMTP is configured the request fails and nothing reaches GreenMail.
        try (Host host = Host.start(folder, "email-bind:\n  enabled: false\n")) {
            host.lines("join Reader2", "as Reader2 mail bindemail reader2@xv.test", "mailadmin reload");
            host.told("Reader2", "邮箱绑定功能当前未启用。");
            host.plugin().getConfig().set("email-bind.enabled", true);
            host.lines("as Reader2 mail bindemail reader2@xv.test");
            host.told("Reader2", "验证码发送失败，请检查服主的 SMTP 配置。");
            assertEquals(0, greenMail.getReceivedMessages().length);
        }
    }

    @Test
    void menuBindMailsTheCode() throws Exception {
        try (Host host = Host.start(folder, SMTP)) {
            // With the bind permission denied, the menu's slot 31 refuses and sends nothing;
            // Reader2 through the same slot receives a code it can verify.
            host.lines("join Sender1", "deny Sender1 xvmail.email.bind", "as Sender1 mail", "click Sender1 31", "chat Sender1 sender1@xv.test");
            host.told("Sender1", "你没有权限执行此操作。");
            assertEquals(0, greenMail.getReceivedMessages().length);
            host.lines("join Reader2", "as Reader2 mail", "click Reader2 31", "chat Reader2 reader2@xv.test");
            host.told("Reader2", "验证码已发送");
            host.lines("as Reader2 mail verifyemail " + code());
            host.told("Reader2", "邮箱验证成功");
        }
    }

    @Test
    void deliveredMailIsSentToTheBoundAddressFromTheTemplates() throws Exception {
        try (Host host = startBound(SMTP)) {
            // Sender1 sends a Gift with one stack of diamonds to the bound Reader2, then the admin
            // sends a notice, so two real mails arrive in that order.
            host.lines("join Sender1", "join Reader2", "hand Sender1 diamond 1", "as Sender1 mail", "click Sender1 33", "chat Sender1 Reader2",
                    "chat Sender1 Gift", "chat Sender1 <b>hi</b> & bye", "mailadmin send Reader2 Notice server text");
            MimeMessage[] received = greenMail.getReceivedMessages();
            assertEquals(2, received.length);
            assertEquals("Gift", received[0].getSubject());
            assertEquals("\"Sender1 (via Xv Mail Server)\" <mail@xv.test>", received[0].getFrom()[0].toString());
            String page = (String) received[0].getContent();
            // The player's text arrives HTML-escaped, so "<b>hi</b> & bye" becomes
            // "&lt;b&gt;hi&lt;/b&gt; &amp; bye", while the sender name is set in <strong>.
            assertTrue(page.contains("<strong>Sender1</strong>") && page.contains("&lt;b&gt;hi&lt;/b&gt; &amp; bye"));
            assertTrue(page.contains("1 组物品"));
            assertTrue(((String) received[1].getContent()).contains("<h2>Notice</h2>"));
            assertTrue(((String) received[1].getContent()).contains("<strong>Xv</strong> Mail Server · 系统通知"));
        }
    }

    @Test
    void apiSendsRealMailAndReportsTheBinding() throws Exception {
        // With auto-send-real-email false an in-game mail sends nothing, so the three real mails
        // come only from the API: Real, Direct and Both. Lookups by the lowercase "reader2" still
        // find the binding, and an unbound player gets false or null.
        try (Host host = startBound(SMTP + "config-version: 2\nemail-bind:\n  auto-send-real-email: false\n")) {
            host.lines("join Reader2", "mailadmin send Reader2 Quiet no email");
            assertEquals(0, greenMail.getReceivedMessages().length);
            XvMailAPI api = XvMailPlugin.getAPI();
            assertTrue(api.isSmtpEnabled());
            assertTrue(api.isEmailBound("Reader2").get());
            assertFalse(api.isEmailBound("Nobody").get());
            assertEquals("reader2@xv.test", api.getBoundEmail("reader2").get());
            assertNull(api.getBoundEmail("Nobody").get());
            assertTrue(api.sendRealEmail("Reader2", "Real", "real text").get());
            assertFalse(api.sendRealEmail("Nobody", "Real", "real text").get());
            assertTrue(api.sendRealEmailToAddress("any@xv.test", "Direct", "direct text").get());
            assertTrue(api.sendMailWithRealEmail("Quester", "Reader2", "Both", "in game and real").get());
            assertEquals(3, greenMail.getReceivedMessages().length);
            int both = 0;
            // Direct goes to the given address and the rest to the binding; exactly one Both
            // arrives and names Quester, and the inbox holds Quiet and Both.
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                String to = message.getAllRecipients()[0].toString();
                assertEquals(message.getSubject().equals("Direct") ? "any@xv.test" : "reader2@xv.test", to);
                if (message.getSubject().equals("Both")) both++;
                if (message.getSubject().equals("Both")) assertTrue(((String) message.getContent()).contains("<strong>Quester</strong>"));
            }
            assertEquals(1, both);
            assertEquals(2, host.mailIds("Reader2").size());
        }
    }
}
