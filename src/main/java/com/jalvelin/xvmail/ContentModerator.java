/*
 * Decides whether a mail's subject and content may be stored, always answering with a future
 * Decision. approve rejects on the first blocked term when localRules is set, then, unless the
 * endpoint check is off or the endpoint is blank, posts the text as JSON through the shared
 * client. judge reads the reply, and unavailable builds the rejection used for a non-2xx status,
 * an unreadable body, a transport failure or a bad URI, so those cases complete normally with a
 * rejection rather than exceptionally. close stops the pool the client runs on.
 */
package com.jalvelin.xvmail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Checks player mail before it is stored: first the local list of blocked terms, then the
 * moderation endpoint. An endpoint that cannot give a clear answer rejects the mail.
 */
final class ContentModerator implements AutoCloseable {
    /**
     * Matched ignoring case anywhere in the subject or the content.
     */
    private static final List<String> BLOCKED_TERMS = List.of(
            "外挂", "代练", "赌博", "私服", "刷钻", "加群", "傻逼", "操你", "fuck");

    /**
     * Daemon threads keep pending moderation requests from holding the JVM open at shutdown; the
     * cached pool adds threads as concurrent requests need them.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "xvmail-moderation");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The client runs its asynchronous work on that pool, so close also stops the client's
     * threads.
     */
    private final HttpClient client = HttpClient.newBuilder().executor(executor).build();

    record Decision(boolean approved, String reason) {
        static Decision ok() {
            return new Decision(true, "");
        }
    }

    /**
     * A blank endpoint skips the endpoint check, as does aiEnabled false.
     */
    CompletableFuture<Decision> approve(String subject, String content, boolean aiEnabled, boolean localRules,
                                        String endpoint, String key, String model, int timeoutMs) {
        if (localRules) {
            // The newline keeps a term from matching across the join: subject "ab" and content "c"
            // give "ab\nc", which lacks "abc". Locale.ROOT lowercasing lets Latin-letter terms
            // match any casing whatever the server locale.
            String text = (subject + "\n" + content).toLowerCase(Locale.ROOT);
            for (String term : BLOCKED_TERMS) {
                if (text.contains(term)) {
                    // The first term in list order that is found decides, and the reason names it.
                    return CompletableFuture.completedFuture(new Decision(false, "内容包含违禁词「" + term + "」"));
                }
            }
        }
        if (!aiEnabled || endpoint == null || endpoint.isBlank()) {
            return CompletableFuture.completedFuture(Decision.ok());
        }
        JsonObject body = new JsonObject();
        if (model != null && !model.isBlank()) {
            body.addProperty("model", model);
        }
        body.addProperty("input", subject + "\n" + content);
        try {
            // URI.create and the builder throw on a malformed endpoint, caught below; Math.max
            // turns a zero or negative timeout into 1 ms, since the builder refuses a non-positive
            // duration.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofMillis(Math.max(1, timeoutMs)))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            if (key != null && !key.isBlank()) {
                request.header("Authorization", "Bearer " + key);
            }
            // Transport failures usually arrive wrapped in a CompletionException, so the cause's
            // class name is reported, e.g. "HttpTimeoutException" when the timeout elapses.
            return client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(ContentModerator::judge)
                    .exceptionally(error -> unavailable(error.getCause() == null
                            ? error.getClass().getSimpleName() : error.getCause().getClass().getSimpleName()));
        } catch (RuntimeException invalidEndpoint) {
            return CompletableFuture.completedFuture(unavailable(invalidEndpoint.getClass().getSimpleName()));
        }
    }

    /**
     * Reads results[0].flagged of a 2xx answer; the flagged categories go into the reason.
     */
    private static Decision judge(HttpResponse<String> response) {
        // Integer division tests the status class: 204 / 100 = 2 passes, while 429 / 100 = 4 gives
        // "HTTP 429".
        if (response.statusCode() / 100 != 2) {
            return unavailable("HTTP " + response.statusCode());
        }
        try {
            // A missing "results", an empty array or a non-object entry throws here and ends in
            // the catch below.
            JsonObject result = JsonParser.parseString(response.body()).getAsJsonObject()
                    .getAsJsonArray("results").get(0).getAsJsonObject();
            JsonElement flagged = result.get("flagged");
            // Only a JSON boolean counts; a string "false" or a missing field is treated as
            // unreadable.
            if (!(flagged instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
                return unavailable("无法解析审核结果");
            }
            if (!flagged.getAsBoolean()) {
                return Decision.ok();
            }
            // Only categories whose value is exactly true are listed, e.g.
            // {"hate":true,"violence":false} gives "hate".
            String categories = result.get("categories") instanceof JsonObject map
                    ? map.entrySet().stream().filter(entry -> new JsonPrimitive(true).equals(entry.getValue()))
                    .map(Map.Entry::getKey).collect(Collectors.joining(", "))
                    : "";
            return new Decision(false, "内容未通过审核" + (categories.isEmpty() ? "" : "（" + categories + "）"));
        } catch (RuntimeException unreadable) {
            return unavailable("无法解析审核结果");
        }
    }

    private static Decision unavailable(String detail) {
        return new Decision(false, "内容审核服务暂不可用（" + detail + "），请稍后再试");
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
