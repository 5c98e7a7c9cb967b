/*
 * Static helpers that the chat tests share to play the host. startApp builds MainActivity, while
 * chatIntent and openChat launch IMActivity as the web layer would. store writes a message
 * straight into the local store through ChatMessageService. adapter, row, lastRow and draw read
 * the chat's ListView, and await pumps the main looper while background work finishes. ME is the
 * user in every conversation, so seeded rows and rows the activity sends belong to one
 * conversation.
 */
package com.cyvofen.im;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvofen.akso.doctor.MainActivity;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.service.biz.ChatMessageService;
import com.cyvofen.im.util.IMUtil;

import org.robolectric.Robolectric;

import java.util.Date;
import java.util.function.BooleanSupplier;

/** The host's part in the chat tests: it starts the app, then opens the chat as the web layer does. */
final class ChatHost {
    static final String ME = "p1";
    static final String DOCTOR = "d1";

    private ChatHost() {
    }

    static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Intent chatIntent(String receiverId, String receiverType) {
        // The portraits go in as explicit null strings. receiverType may be null, which leaves the
        // activity to work out the receiver's kind from its id.
        return new Intent().putExtra("senderId", ME).putExtra("senderName", "患者甲").putExtra("senderPortrait", (String) null)
                .putExtra("receiverId", receiverId).putExtra("receiverName", "张医生").putExtra("receiverPortrait", (String) null)
                .putExtra("receiverType", receiverType);
    }

    /** Opens the chat with the given Intent; the app has started before. */
    static IMActivity openChat(Intent intent) {
        return Robolectric.buildActivity(IMActivity.class, intent).setup().get();
    }

    /** Stores a message of the conversation between ME and other, sent by from. */
    static ChatMessage store(String from, String other, ChatMessage.MessageType type, String content, boolean read) {
        ChatMessage m = new ChatMessage();
        // The id depends only on ME and other, so messages in both directions land in one
        // conversation, and localLastMessages queries by that id.
        m.setUniqueId(IMUtil.generateUniqueId(ME, other));
        m.setCategory(ChatMessage.MessageCategory.chat);
        m.setType(type);
        m.setStatus(ChatMessage.MessageStatus.sent);
        m.setIsRead(read);
        m.setSendTime(new Date());
        m.setSenderId(from);
        // For example, store(DOCTOR, DOCTOR, ...) gives d1 to p1, and store(ME, DOCTOR, ...) gives
        // p1 to d1.
        m.setReceiverId(from.equals(ME) ? other : ME);
        m.setContent(content);
        // Keeps the row id that the local store returns, so the returned message matches its
        // stored copy.
        m.setRowid(ChatMessageService.getInstance().localAddMessage(m));
        return m;
    }

    static ListAdapter adapter(IMActivity activity) {
        return ((ListView) activity.findViewById(R.id.chat_message_list_view)).getAdapter();
    }

    static ChatMessage row(IMActivity activity, int position) {
        return (ChatMessage) adapter(activity).getItem(position);
    }

    static ChatMessage lastRow(IMActivity activity) {
        return row(activity, adapter(activity).getCount() - 1);
    }

    /** Draws the row at position, as the list view does. */
    static View draw(IMActivity activity, int position) {
        ListView list = activity.findViewById(R.id.chat_message_list_view);
        // A null convert view makes the adapter build a fresh row on each call, so the listeners
        // and visibility are the ones set for this message.
        return list.getAdapter().getView(position, null, list);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    static void await(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main thread before each check, so work handed back from
            // other threads takes effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives the background threads time between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }
}
