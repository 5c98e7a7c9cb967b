/*
 * Keeps chat messages in the local chat_message table and moves them to and from the IM server
 * over HTTP with JSON bodies. One shared instance is used, and setContext must have been called
 * with the activity before any network call, since request reads the server URL through it and the
 * background download returns at once without it. remoteUploadMessage writes its outcome back to
 * the row keyed by the message's rowid. Receiving asks the server for messages newer than the
 * highest stored id, stores them unread and broadcasts DOWNLOAD_DONE.
 */
package com.cyvofen.im.service.biz;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.util.DBUtil;
import com.cyvofen.im.util.IMUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Chat messages: the local store in DBUtil's database, and upload to and download from the IM
 * server, whose base URL is the manifest meta-data "im.server.url".
 */
public class ChatMessageService {
    /**
     * Broadcast action, sent only when a download stored at least one message.
     */
    public static final String DOWNLOAD_DONE = "com.cyvofen.im.download.done";
    private static final String TAG = "ChatMessageService";
    private static final String TABLE = DBUtil.TABLE_CHAT_MESSAGE;

    private static ChatMessageService instance;
    /**
     * Shared by upload and download so both use the same date pattern; Gson leaves out the
     * transient fields of ChatMessage.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private IMActivity context;

    public static synchronized ChatMessageService getInstance() {
        if (instance == null) {
            instance = new ChatMessageService();
        }
        return instance;
    }

    public void setContext(IMActivity context) {
        this.context = context;
    }

    /**
     * Maps each field to its column and returns the new rowid, or -1 on failure. Category, type
     * and status are stored by name and so must be set. The message's own rowid is not set here,
     * and remoteUploadMessage updates by rowid, so the caller must store the returned value on the
     * message before uploading.
     */
    public long localAddMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getMessageId());
        values.put("unique_id", message.getUniqueId());
        values.put("local_id", message.getLocalId());
        values.put("category", message.getCategory().name());
        values.put("type", message.getType().name());
        values.put("status", message.getStatus().name());
        values.put("is_read", message.isRead() ? 1 : 0);
        // A null send time stays a null column rather than becoming 0.
        values.put("send_time", message.getSendTime() == null ? null : message.getSendTime().getTime());
        values.put("sender_id", message.getSenderId());
        values.put("sender_name", message.getSenderName());
        values.put("sender_portrait", message.getSenderPortrait());
        values.put("receiver_id", message.getReceiverId());
        values.put("receiver_name", message.getReceiverName());
        values.put("receiver_portrait", message.getReceiverPortrait());
        values.put("receiver_type", message.getReceiverType());
        values.put("content", message.getContent());
        values.put("local_content", message.getLocalContent());
        values.put("voice_duration", message.getVoiceDuration());
        return DBUtil.getDB().insert(TABLE, null, values);
    }

    public void localUpdateRead(String uniqueId) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // Marks every unread message of the conversation read; rows already read are left
        // untouched.
        DBUtil.getDB().update(TABLE, values, "unique_id = ? AND is_read = 0", new String[]{uniqueId});
    }

    /** The newest n messages of the conversation, newest first. */
    public LinkedList<ChatMessage> localLastMessages(String uniqueId, int n) {
        return localQuery("unique_id = ?", new String[]{uniqueId}, n);
    }

    /** Up to n messages after (newer) or before the anchor row, newest first. */
    public LinkedList<ChatMessage> localLastMessages(String uniqueId, int n, long rowid, boolean newer) {
        // Both directions keep the newest-first order and the limit, so newer returns the highest
        // rowids above the anchor: anchor 10, rows 11 to 30 and n 5 give 30 down to 26. Older
        // gives the n rows just below the anchor.
        return localQuery("unique_id = ? AND rowid " + (newer ? ">" : "<") + " ?",
                new String[]{uniqueId, String.valueOf(rowid)}, n);
    }

    private LinkedList<ChatMessage> localQuery(String where, String[] args, int n) {
        LinkedList<ChatMessage> list = new LinkedList<ChatMessage>();
        // rowid is the table's INTEGER PRIMARY KEY, so ordering by it descending puts the latest
        // insert first; the limit is passed as text.
        Cursor c = DBUtil.getDB().query(TABLE, null, where, args, null, null, "rowid DESC", String.valueOf(n));
        while (c.moveToNext()) {
            ChatMessage m = new ChatMessage();
            m.setRowid(c.getLong(c.getColumnIndexOrThrow("rowid")));
            m.setMessageId(c.getLong(c.getColumnIndexOrThrow("message_id")));
            m.setUniqueId(c.getString(c.getColumnIndexOrThrow("unique_id")));
            m.setLocalId(c.getLong(c.getColumnIndexOrThrow("local_id")));
            // valueOf throws on a null or on a stored name that is no longer in the enum.
            m.setCategory(ChatMessage.MessageCategory.valueOf(c.getString(c.getColumnIndexOrThrow("category"))));
            m.setType(ChatMessage.MessageType.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
            m.setStatus(ChatMessage.MessageStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status"))));
            m.setIsRead(c.getInt(c.getColumnIndexOrThrow("is_read")) == 1);
            m.setSendTime(new Date(c.getLong(c.getColumnIndexOrThrow("send_time"))));
            m.setSenderId(c.getString(c.getColumnIndexOrThrow("sender_id")));
            m.setSenderName(c.getString(c.getColumnIndexOrThrow("sender_name")));
            m.setSenderPortrait(c.getString(c.getColumnIndexOrThrow("sender_portrait")));
            m.setReceiverId(c.getString(c.getColumnIndexOrThrow("receiver_id")));
            m.setReceiverName(c.getString(c.getColumnIndexOrThrow("receiver_name")));
            m.setReceiverPortrait(c.getString(c.getColumnIndexOrThrow("receiver_portrait")));
            m.setReceiverType(c.getString(c.getColumnIndexOrThrow("receiver_type")));
            m.setContent(c.getString(c.getColumnIndexOrThrow("content")));
            m.setLocalContent(c.getString(c.getColumnIndexOrThrow("local_content")));
            m.setVoiceDuration(c.getInt(c.getColumnIndexOrThrow("voice_duration")));
            list.add(m);
        }
        c.close();
        return list;
    }

    /**
     * Uploads the message (an image or voice message first uploads its file, voice its .spx copy,
     * and carries the file's URL as content). Ends sent, with the server's id, or failed; the
     * stored row follows.
     */
    public ChatMessage remoteUploadMessage(ChatMessage message) {
        try {
            if (message.getType() == ChatMessage.MessageType.image || message.getType() == ChatMessage.MessageType.voice) {
                // A voice message names its .wav recording but uploads the .spx copy beside it,
                // which must already exist: a.wav sends a.spx.
                File file = new File(message.getType() == ChatMessage.MessageType.voice
                        ? message.getLocalContent().replace(".wav", ".spx") : message.getLocalContent());
                // Raw file bytes go to /files/ under the URL-encoded name; a reply without a url
                // field throws, and the send ends failed.
                String reply = request("POST", "/files/" + URLEncoder.encode(file.getName(), "UTF-8"), readFile(file));
                message.setContent(gson.fromJson(reply, JsonObject.class).get("url").getAsString());
            }
            // The JSON body omits the transient fields, so the server gets the URL in content but
            // not the status or the local path.
            String reply = request("POST", "/messages", gson.toJson(message).getBytes("UTF-8"));
            message.setMessageId(gson.fromJson(reply, JsonObject.class).get("messageId").getAsLong());
            message.setStatus(ChatMessage.MessageStatus.sent);
        } catch (Exception e) {
            Log.e(TAG, "upload failed", e);
            message.setStatus(ChatMessage.MessageStatus.failed);
        }
        // Runs on both outcomes so the stored row matches the returned object. The network work
        // above runs on the calling thread, so this method must not be called on the main thread.
        ContentValues values = new ContentValues();
        values.put("status", message.getStatus().name());
        values.put("message_id", message.getMessageId());
        values.put("content", message.getContent());
        DBUtil.getDB().update(TABLE, values, "rowid = ?", new String[]{String.valueOf(message.getRowid())});
        return message;
    }

    /**
     * In the background, stores the messages waiting on the server for the current user (the
     * sender of the chat handed to setContext) unread, then broadcasts DOWNLOAD_DONE.
     */
    public void downloadContactMessage() {
        // Captured once so a later setContext cannot switch activities between the background work
        // and the broadcast.
        final IMActivity activity = context;
        if (activity == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return download(activity.getCurrentUserId());
            }

            @Override
            protected void onPostExecute(Integer count) {
                // onPostExecute runs on the main thread; a failed download and an empty one both
                // give 0, so neither is broadcast.
                if (count > 0) {
                    activity.sendBroadcast(new Intent(DOWNLOAD_DONE));
                }
            }
        }.execute();
    }

    private int download(String userId) {
        try {
            // The highest server id this user has already received marks where the server should
            // resume: with 120 stored, the request asks for after=120. An aggregate query always
            // returns one row.
            Cursor c = DBUtil.getDB().rawQuery("SELECT MAX(message_id) FROM " + TABLE + " WHERE receiver_id = ?", new String[]{userId});
            long after = c.moveToFirst() ? c.getLong(0) : 0;
            c.close();
            String reply = request("GET", "/messages?receiverId=" + URLEncoder.encode(userId, "UTF-8") + "&after=" + after, null);
            // Gson leaves the transient fields at their defaults, so the loop sets the
            // conversation key, status and unread flag itself before storing.
            List<ChatMessage> messages = gson.fromJson(reply, new TypeToken<List<ChatMessage>>(){}.getType());
            for (ChatMessage m : messages) {
                m.setUniqueId(IMUtil.generateUniqueId(m.getSenderId(), userId));
                m.setStatus(ChatMessage.MessageStatus.sent);
                m.setIsRead(false);
                localAddMessage(m);
            }
            return messages.size();
        } catch (Exception e) {
            Log.e(TAG, "download failed", e);
            return 0;
        }
    }

    private String request(String method, String path, byte[] body) throws Exception {
        // The base URL is read from the manifest meta-data on every request, through the context,
        // which must be set.
        String base = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("im.server.url");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        // Any status other than 200 throws, with the method, path and code in the message, so
        // callers treat it as a failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + " " + path + ": HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        byte[] reply = readAll(in);
        connection.disconnect();
        return new String(reply, "UTF-8");
    }

    private static byte[] readFile(File file) throws IOException {
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 or 0, then closes the stream, including the file stream that
        // readFile opens.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
