/*
 * Holds one chat message both as the JSON object exchanged with the IM server through Gson and as
 * a row of the local chat_message table. Gson skips the transient fields, so the status, read
 * flag, local file path and rowid exist only on this device and are filled by the local store and
 * the sending code.
 */
package com.cyvofen.im.model;

import java.util.Date;

/**
 * One chat message. rowid, status, isRead and localContent are this device's own and are not sent.
 */
public class ChatMessage {
    /**
     * The first four ordinals, text 0 to card 3, are used directly as list row kinds, so their
     * order must match the adapter's layout table; the database stores the names.
     */
    public enum MessageType { text, image, voice, card, microReport, over }
    public enum MessageCategory { chat }
    /**
     * Uploading while a send is in progress, then sent or failed; a retry from failed goes back to
     * uploading.
     */
    public enum MessageStatus { uploading, sent, failed }

    /**
     * Server id, set from the upload reply; a download asks only for messages with a higher one
     * than any stored.
     */
    private long messageId;
    /**
     * Conversation key from IMUtil.generateUniqueId, the same for both participants, which the
     * local queries filter on.
     */
    private String uniqueId;
    private long localId;
    private MessageCategory category;
    private MessageType type;
    private transient MessageStatus status;
    private transient boolean isRead;
    /**
     * Gson reads and writes it with the service's date pattern, and the database stores it as
     * milliseconds.
     */
    private Date sendTime;
    private String senderId;
    private String senderName;
    private String senderPortrait;
    private String receiverId;
    private String receiverName;
    private String receiverPortrait;
    private String receiverType;
    private String content;
    /**
     * Path of the device's own file for an image or voice message; after upload, content holds the
     * server URL instead.
     */
    private transient String localContent;
    private int voiceDuration;
    /**
     * Local table key, set when rows are read back; list row ids, voice playback and the status
     * update after upload are keyed on it.
     */
    private transient long rowid;

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public MessageCategory getCategory() {
        return category;
    }

    public void setCategory(MessageCategory category) {
        this.category = category;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderPortrait() {
        return senderPortrait;
    }

    public void setSenderPortrait(String senderPortrait) {
        this.senderPortrait = senderPortrait;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPortrait() {
        return receiverPortrait;
    }

    public void setReceiverPortrait(String receiverPortrait) {
        this.receiverPortrait = receiverPortrait;
    }

    public String getReceiverType() {
        return receiverType;
    }

    public void setReceiverType(String receiverType) {
        this.receiverType = receiverType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocalContent() {
        return localContent;
    }

    public void setLocalContent(String localContent) {
        this.localContent = localContent;
    }

    public int getVoiceDuration() {
        return voiceDuration;
    }

    public void setVoiceDuration(int voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public long getRowid() {
        return rowid;
    }

    public void setRowid(long rowid) {
        this.rowid = rowid;
    }
}
