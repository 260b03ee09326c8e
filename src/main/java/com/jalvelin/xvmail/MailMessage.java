/*
 * An immutable mail entry: the factories give it a random UUID string id and the current time and
 * leave it unread, while the mark methods return copies with flags changed. Text fields default to
 * empty strings rather than null, so callers can test them with isBlank.
 */
package com.jalvelin.xvmail;

import java.util.UUID;

public record MailMessage(
        String id,
        String sender,
        String subject,
        String content,
        long sentAt,
        boolean read,
        boolean claimable,
        boolean claimed,
        String claimCommand,
        String attachment,
        boolean attachmentClaimed
) {
    /**
     * Legacy shape without claim or attachment data; defaults to not claimable, no command, no
     * attachment.
     */
    public MailMessage(String id, String sender, String subject, String content, long sentAt, boolean read) {
        this(id, sender, subject, content, sentAt, read, false, false, "", "", false);
    }

    public static MailMessage create(String sender, String subject, String content) {
        return new MailMessage(UUID.randomUUID().toString(), sender, subject, content, System.currentTimeMillis(), false, false, false, "", "", false);
    }

    public static MailMessage create(
            String sender,
            String subject,
            String content,
            String attachment) {
        // A null attachment is stored as an empty string, which MailStore treats as having no
        // attachment.
        return new MailMessage(UUID.randomUUID().toString(), sender, subject,
                content, System.currentTimeMillis(), false, false, false, "",
                attachment == null ? "" : attachment, false);
    }

    public static MailMessage createClaimable(String sender, String subject, String content, String claimCommand) {
        // The only factory that sets claimable, which claimAsync in MailStore requires.
        return new MailMessage(UUID.randomUUID().toString(), sender, subject, content, System.currentTimeMillis(), false, true, false, claimCommand, "", false);
    }

    public MailMessage markRead() {
        return new MailMessage(id, sender, subject, content, sentAt, true, claimable, claimed, claimCommand, attachment, attachmentClaimed);
    }

    /**
     * Claiming also marks the message read.
     */
    public MailMessage markClaimed() {
        return new MailMessage(id, sender, subject, content, sentAt, true, claimable, true, claimCommand, attachment, attachmentClaimed);
    }

    /**
     * Taking the attachment also marks the message read but leaves the claim flags untouched.
     */
    public MailMessage markAttachmentClaimed() {
        return new MailMessage(id, sender, subject, content, sentAt, true,
                claimable, claimed, claimCommand, attachment, true);
    }
}
