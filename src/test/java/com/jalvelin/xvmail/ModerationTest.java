/*
 * Checks content moderation against a local endpoint from ModerationServer, which flags any input
 * containing "spam" and requires the bearer key "secret". startEndpoint opens a fresh endpoint on
 * a free port before each test, and stopEndpoint stops it and then closes the moderator. The check
 * helper calls approve with a fixed subject and model name and joins the future, so each assertion
 * sees a finished Decision. The tests cover which mail paths are moderated, how endpoint answers
 * and failures turn into decisions, and how local word rules relate to the endpoint.
 */
package com.jalvelin.xvmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import host.ModerationServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {
    @TempDir
    File folder;
    private HttpServer endpoint;
    private String url;
    /**
     * JUnit builds a new test instance for each test method, so each test has its own moderator,
     * and stopEndpoint closes it.
     */
    private final ContentModerator moderator = new ContentModerator();

    @BeforeEach
    void startEndpoint() throws Exception {
        endpoint = ModerationServer.start(0, List.of("spam"), "secret");
        // Port 0 in the line above lets the system pick a free port, which is read back here. The
        // trailing slash lets paths such as "escaped" be appended.
        url = "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopEndpoint() {
        endpoint.stop(0);
        moderator.close();
    }

    private ContentModerator.Decision check(String content, boolean localRules, String endpointUrl, String key, int timeoutMs) {
        return moderator.approve("Subject", content, true, localRules, endpointUrl, key, "model", timeoutMs).join();
    }

    @Test
    void playerAndApiMailAreCheckedWhileAdminMailIsNot() throws Exception {
        // The YAML points the plug-in's moderation section at this test's endpoint and supplies
        // the matching key.
        try (Host host = Host.start(folder, "moderation:\n  api-url: " + url + "\n  api-key: secret\n  model: m\n")) {
            host.lines("join Sender1", "join Reader2", "as Sender1 mail send Reader2 buy spam", "as Sender1 mail send Reader2 clean");
            // The refusal names the category from the endpoint's answer, and only the clean mail
            // reaches the inbox.
            host.told("Sender1", "发送失败：内容未通过审核（blocked_word）");
            assertEquals(List.of("clean"), host.mailIds("Reader2").stream()
                    .map(id -> host.inbox("Reader2").getString("messages." + id + ".content")).toList());
            // Only the accepted mail counts against the free daily quota, so two sends leave the
            // count at 1.
            assertEquals(1, host.yaml("daily_quotas.yml").getInt("players." + host.server.idOf("Sender1") + ".free"));
            // System mail sent through the API is moderated too, and its future completes with
            // false for flagged text.
            assertFalse(XvMailPlugin.getAPI().sendSystemMail("Reader2", "System", "spam").get());
            // Every admin path here carries "spam": direct send, recent, claim mail, and the admin
            // menu reached by a click and three chat lines.
            host.lines("mailadmin send Reader2 Admin spam", "mailadmin recent 1 Recent spam", "mailadmin claimcommand give {player} dirt",
                    "mailadmin claim Reader2 Reward spam", "op Sender1", "as Sender1 mailadmin", "click Sender1 20",
                    "chat Sender1 Reader2", "chat Sender1 Menu", "chat Sender1 spam");
            // The count includes the clean player mail, so it shows that the spam-bearing admin
            // mails were stored rather than refused.
            assertEquals(5, host.mailIds("Reader2").size());
        }
    }

    @Test
    void endpointAnswersFlagApproveOrMakeTheCheckUnavailable() throws Exception {
        assertEquals(new ContentModerator.Decision(false, "内容未通过审核（blocked_word）"), check("spam here", false, url, "secret", 5_000));
        assertTrue(check("all fine", false, url, "secret", 5_000).approved());
        // This answer is written by hand with tabs, newlines and an escaped slash in a category
        // key. Approving it shows that the decision rests on parsed JSON, not on the compact
        // layout of the root handler's answer.
        byte[] clean = "{\n\t\"results\": [{\"flagged\": false, \"categories\": {\"self-harm\\/intent\": false}}]\n}"
                .getBytes(StandardCharsets.UTF_8);
        endpoint.createContext("/escaped", exchange -> {
            exchange.sendResponseHeaders(200, clean.length);
            exchange.getResponseBody().write(clean);
            exchange.close();
        });
        // The "escaped" context has no key check, so an empty key passes there. The same empty key
        // sent to the root gets 401 on the next line.
        assertTrue(check("all fine", false, url + "escaped", "", 5_000).approved());
        // A 401 is not silently approved, and its reason carries the HTTP status.
        assertTrue(check("no key", false, url, "", 5_000).reason().contains("HTTP 401"));
        assertTrue(check("wrong key", false, url, "other", 5_000).reason().contains("HTTP 401"));
        int closedPort;
        // The socket is closed as soon as its port is read, so nothing is likely listening there
        // and the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        assertTrue(check("down", false, "http://127.0.0.1:" + closedPort + "/", "", 5_000).reason().contains("暂不可用"));
        // This socket is bound and listening but never answers, so only the 300 ms timeout ends
        // the call. The result is a refusal marked as unavailable, not an approval.
        try (ServerSocket silent = new ServerSocket(0)) {
            ContentModerator.Decision late = check("slow", false, "http://127.0.0.1:" + silent.getLocalPort() + "/", "", 300);
            assertFalse(late.approved());
            assertTrue(late.reason().contains("暂不可用"));
        }
    }

    @Test
    void localTermsComeFirstAndABlankEndpointIsSkipped() {
        ContentModerator.Decision local = check("卖外挂 and SPAM", true, url, "secret", 5_000);
        // The reason names the local term 「外挂」, so the local list decided this case.
        assertEquals(new ContentModerator.Decision(false, "内容包含违禁词「外挂」"), local);
        // Local matching ignores case: "FUCK" is reported as the lower-case term, even with no
        // endpoint set.
        assertEquals("内容包含违禁词「fuck」", check("FUCK", true, "", "", 5_000).reason());
        // With local rules off and an empty URL, nothing checks the text, so "spam" passes.
        assertTrue(check("spam", false, "", "", 5_000).approved());
        // A URL of only spaces counts as blank. "spam" is not on the local list, so it passes.
        assertTrue(check("spam", true, " ", "", 5_000).approved());
        // With the third flag false and an empty model name, flagged text is approved even though
        // the endpoint works and the key is valid.
        assertTrue(moderator.approve("Subject", "spam", false, false, url, "secret", "", 5_000).join().approved());
    }
}
