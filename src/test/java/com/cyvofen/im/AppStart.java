/*
 * Runs the app start under Robolectric with the IM server listening on port 8090, and prints what
 * the app shows instead of asserting. It builds MainActivity and prints the launch URL, the first
 * started service and the database path. It then opens IMActivity for a sender and a receiver
 * taken from system properties. When a text property is given, that text is typed and sent, and
 * the run waits for the message to leave the uploading state. Finally it prints the chat title and
 * every row.
 */
package com.cyvofen.im;

import static com.cyvofen.im.ChatHost.adapter;
import static com.cyvofen.im.ChatHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvofen.akso.doctor.MainActivity;
import com.cyvofen.im.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import imserver.IMServer;

/**
 * The README's start command: does the host's part (Android's, here Robolectric's) with the IM
 * server stand-in running, and prints what the app shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        IMServer server = IMServer.start(8090);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("launch page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("service:     " + shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
            System.out.println("database:    " + main.getDatabasePath("akso.db") + " (exists: " + main.getDatabasePath("akso.db").exists() + ")");

            // The ids default to p1 and d1, and each id also serves as the display name in the
            // Intent.
            String sender = System.getProperty("sender", "p1");
            String receiver = System.getProperty("receiver", "d1");
            Intent intent = new Intent().putExtra("senderId", sender).putExtra("senderName", sender)
                    .putExtra("receiverId", receiver).putExtra("receiverName", receiver);
            IMActivity chat = Robolectric.buildActivity(IMActivity.class, intent).setup().get();
            String text = System.getProperty("text");
            // Without a text property nothing is sent, and only rows already stored are printed.
            if (text != null) {
                ((EditText) chat.findViewById(R.id.chat_input_text)).setText(text);
                chat.findViewById(R.id.chat_input_send_button).performClick();
                // Waits up to 15 s until the last row is no longer uploading, so either sent or
                // failed ends the wait.
                await(() -> adapter(chat).getCount() > 0
                        && ((ChatMessage) adapter(chat).getItem(adapter(chat).getCount() - 1)).getStatus() != ChatMessage.MessageStatus.uploading);
            }
            System.out.println("chat title:  " + chat.getTitle());
            for (int i = 0; i < adapter(chat).getCount(); i++) {
                ChatMessage m = (ChatMessage) adapter(chat).getItem(i);
                System.out.println("  " + m.getSenderId() + " [" + m.getType() + ", " + m.getStatus() + "] " + m.getContent());
            }
        } finally {
            // Runs in finally so the port is freed even when a step throws.
            server.stop();
        }
    }
}
