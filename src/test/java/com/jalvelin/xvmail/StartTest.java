/*
 * Covers plug-in start and stop. The first start writes config.yml and the HTML templates with a
 * version file, and stopping disables the plug-in and shuts the mail store's executor. The second
 * test seeds a version-1 template and an old config to check the one-time migration and the
 * template backup.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertThrows;

class StartTest {
    @TempDir
    File folder;

    @Test
    void firstStartWritesConfigAndTemplatesAndStopClosesTheStores() throws Exception {
        Host host = Host.start(folder);
        assertTrue(host.data("config.yml").isFile());
        assertTrue(host.data("templates/player-mail.html").isFile());
        assertTrue(host.data("templates/system-mail.html").isFile());
        // A first start writes 2 as the template version.
        assertEquals("2", Files.readString(host.data("templates/template-version.txt").toPath()).trim());
        assertTrue(host.server.getLog().stream().anyMatch(line -> line.contains("付费发送货币=vault：Vault 经济服务已注册")));
        assertTrue(host.server.getLog().contains("[INFO] [XvMail] xvmail 1.7.0 enabled."));
        // The store is captured before stop so it can still be called after the plug-in is
        // disabled.
        MailStore store = host.plugin().store();
        host.stop();
        assertFalse(host.plugin().isEnabled());
        // After stop, an async count fails with RejectedExecutionException as its cause, so the
        // store's executor no longer accepts work.
        ExecutionException closed = assertThrows(ExecutionException.class, () -> store.countAsync(UUID.randomUUID()).get());
        assertTrue(closed.getCause() instanceof java.util.concurrent.RejectedExecutionException);
    }

    @Test
    void oldConfigIsMigratedOnceAndOldTemplatesAreBackedUp() throws Exception {
        File templates = new File(folder, "plugins/XvMail/templates");
        // The plug-in's data folder is created under the host folder before the host starts.
        templates.mkdirs();
        Files.writeString(new File(templates, "player-mail.html").toPath(), "my old page", StandardCharsets.UTF_8);
        // Version 1 marks the existing templates as old, so start saves player-mail.html as
        // player-mail.html.old and writes the new page.
        Files.writeString(new File(templates, "template-version.txt").toPath(), "1", StandardCharsets.UTF_8);
        // The override config sets false and has no config-version. After migration the version is
        // 2 and the value is true.
        try (Host host = Host.start(folder, "email-bind:\n  auto-send-real-email: false\n")) {
            assertEquals(2, host.yaml("config.yml").getInt("config-version"));
            assertTrue(host.yaml("config.yml").getBoolean("email-bind.auto-send-real-email"));
            // Keys the file lacked come back from the defaults.
            assertEquals(80, host.yaml("config.yml").getInt("mail.subject-max-length"));
            assertEquals("my old page", Files.readString(new File(templates, "player-mail.html.old").toPath()));
            assertTrue(Files.readString(new File(templates, "player-mail.html").toPath()).contains("[player_name]"));
        }
        // At version 2 a later false is the owner's choice and stays.
        File config = new File(folder, "plugins/XvMail/config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath())
                .replace("auto-send-real-email: true", "auto-send-real-email: false"));
        try (Host host = Host.start(folder)) {
            assertFalse(host.yaml("config.yml").getBoolean("email-bind.auto-send-real-email"));
        }
    }
}
