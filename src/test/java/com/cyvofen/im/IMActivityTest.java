/*
 * Robolectric tests of the chat screen and the micro report screen, each run against a freshly
 * started IM server on port 8090 after the app has been started. Messages are seeded straight into
 * the local store with store, the chat is opened through a host Intent, and background work is
 * waited for with await. Every way back to the web layer is checked through callback. It requires
 * result code 2001, a finishing activity and a JSON string in the "callback" extra. Dialog
 * confirmations go through clickPositive, and tearDown stops whichever server instance is current.
 */
package com.cyvofen.im;

import static com.cyvofen.im.ChatHost.DOCTOR;
import static com.cyvofen.im.ChatHost.ME;
import static com.cyvofen.im.ChatHost.adapter;
import static com.cyvofen.im.ChatHost.await;
import static com.cyvofen.im.ChatHost.chatIntent;
import static com.cyvofen.im.ChatHost.draw;
import static com.cyvofen.im.ChatHost.lastRow;
import static com.cyvofen.im.ChatHost.openChat;
import static com.cyvofen.im.ChatHost.row;
import static com.cyvofen.im.ChatHost.startApp;
import static com.cyvofen.im.ChatHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.service.biz.ChatMessageService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import cyvofen.cpsc.IMService;

import imserver.IMServer;

@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {
    /**
     * Reassigned when a test restarts the server, so tearDown stops the instance that is running.
     */
    private IMServer server;

    @Before
    public void setUp() throws Exception {
        // The server starts before the app, so the app starts with it already listening.
        server = IMServer.start(8090);
        startApp();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Asserts that the screen closed with result 2001, then parses the callback extra as a JSON
     * object.
     */
    private static JsonObject callback(IMActivity activity) {
        assertEquals(2001, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("callback"), JsonObject.class);
    }

    private static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title, read mark, the last 20 oldest first; a doctor receiver, worked out from its id, hides the report and menu. */
    @Test
    public void openConversationShowsLastTwentyOldestFirst() {
        // Stores 25 unread messages from the doctor, all in one conversation.
        for (int i = 0; i < 25; i++) {
            store(DOCTOR, DOCTOR, ChatMessage.MessageType.text, "m" + i, false);
        }
        // A null receiverType makes the activity decide from the id d1 that the receiver is a
        // doctor.
        IMActivity activity = openChat(chatIntent(DOCTOR, null));

        assertEquals("张医生", activity.getTitle().toString());
        // Of the 25 stored, the last 20 load: m5 to m24, with m5 at the top.
        assertEquals(20, adapter(activity).getCount());
        assertEquals("m5", row(activity, 0).getContent());
        assertEquals("m24", lastRow(activity).getContent());
        // All 25 are read afterwards, including the five that are not shown.
        assertTrue(ChatMessageService.getInstance().localLastMessages(row(activity, 0).getUniqueId(), 25).stream().allMatch(ChatMessage::isRead));

        assertEquals(View.GONE, activity.findViewById(R.id.im_chat_input_microreport_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.im_chat_input_more_text_microreport).getVisibility());
        // Building the options menu directly shows that the doctor case adds no items.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void patientReceiverKeepsReportAndMenu() {
        // With id p2 and no type, the receiver is treated as a patient.
        IMActivity activity = openChat(chatIntent("p2", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.im_chat_input_microreport_button).getVisibility());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The two items are the end item and the patient item that later tests click.
        assertEquals(2, menu.size());
    }

    /** Every kind of row draws, received and own: text, image, voice, card, micro report and the end row. */
    @Test
    public void rowsOfEveryTypeDraw() {
        String card = "{\"id\":\"d9\",\"type\":\"doctor\",\"name\":\"王医生\",\"org\":\"一院\",\"dep\":\"内科\"}";
        // Each type gives a received row at position 2k and an own row at 2k+1, in enum order.
        for (ChatMessage.MessageType type : ChatMessage.MessageType.values()) {
            store(DOCTOR, DOCTOR, type, type == ChatMessage.MessageType.card ? card : type.name(), true);
            store(ME, DOCTOR, type, type == ChatMessage.MessageType.card ? card : type.name(), true);
        }
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        // 12 rows mean six message types, two rows each.
        assertEquals(12, adapter(activity).getCount());
        for (int i = 0; i < 12; i++) {
            // Drawing every row fails the test if any layout or binding throws.
            draw(activity, i);
        }
        // Position 6 is the received row of the fourth type, the card, whose org and dep are
        // joined by a space.
        assertEquals("一院 内科", ((TextView) draw(activity, 6).findViewById(R.id.im_message_left_card_content_org_dep)).getText().toString());
        // Position 1 is the own text row, drawn in the right-hand layout.
        assertEquals("text", ((TextView) draw(activity, 1).findViewById(R.id.im_message_right_text_content)).getText().toString());
    }

    /** Typing swaps more for send; send stores, shows as uploading, uploads and ends sent. */
    @Test
    public void sendTextEndsSentWithServerId() throws Exception {
        // Seeded so that its unique id can be used to watch the store for the sent message.
        ChatMessage earlier = store(DOCTOR, DOCTOR, ChatMessage.MessageType.text, "您好", true);
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        EditText input = activity.findViewById(R.id.chat_input_text);
        input.setText("你好");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_input_send_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.chat_input_more_button).getVisibility());

        // After the click, the input goes back to showing the more button.
        activity.findViewById(R.id.chat_input_send_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_input_more_button).getVisibility());
        // After the message is stored and before the task ends, the list view and its adapter still agree on the count.
        for (int i = 0; i < 250 && ChatMessageService.getInstance().localLastMessages(earlier.getUniqueId(), 2).size() < 2; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(((ListView) activity.findViewById(R.id.chat_message_list_view)).getCount(), adapter(activity).getCount());
        await(() -> adapter(activity).getCount() == 2);
        await(() -> lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        assertEquals("你好", lastRow(activity).getContent());
        // The server numbers messages, and 1 is expected as the first one this fresh server
        // receives.
        assertEquals(1, lastRow(activity).getMessageId());
        // The stored copy is updated too, not only the row on screen.
        ChatMessage stored = ChatMessageService.getInstance().localLastMessages(lastRow(activity).getUniqueId(), 1).getFirst();
        assertEquals(ChatMessage.MessageStatus.sent, stored.getStatus());
    }

    /** Sending with the server down ends failed; retry asks, then sends once the server is up. */
    @Test
    public void failedMessageRetriesOnceServerIsUp() throws Exception {
        // The server is stopped before the chat opens, so the first upload fails.
        server.stop();
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        ((EditText) activity.findViewById(R.id.chat_input_text)).setText("在吗");
        activity.findViewById(R.id.chat_input_send_button).performClick();
        // The failed message keeps its single row.
        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.failed);

        View row = draw(activity, 0);
        // The retry control of the own text row is visible for the failed message.
        View retry = row.findViewById(R.id.im_message_text_retry_right);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Assigned to the field so that tearDown stops the new instance.
        server = IMServer.start(8090);
        retry.performClick();
        assertEquals(activity.getString(R.string.im_chat_retry_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming the dialog starts the resend.
        clickPositive();
        await(() -> lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        // The resend reuses the existing row instead of adding one.
        assertEquals(1, adapter(activity).getCount());
    }

    /** The card button returns to the web layer; a sendDoctorCard launch confirms and sends; tapping the card opens it. */
    @Test
    public void cardsAreChosenSentAndOpened() {
        // For a patient receiver, the card button returns straight to the web layer without a
        // chooser.
        IMActivity chooser = openChat(chatIntent("p2", "patient"));
        chooser.findViewById(R.id.im_chat_input_card_button).performClick();
        JsonObject back = callback(chooser);
        assertEquals("studio-doctors-card", back.get("url").getAsString());
        assertEquals("sendDoctorCard", back.getAsJsonObject("args").get("action").getAsString());

        // A launch with action sendDoctorCard carries the card JSON in the callback extra. The
        // activity then asks for confirmation in a dialog that names the card.
        Intent intent = chatIntent("p2", "patient").putExtra("action", "sendDoctorCard")
                .putExtra("callback", "{\"id\":\"d9\",\"type\":\"doctor\",\"name\":\"王医生\",\"title\":\"主任医师\"}");
        IMActivity activity = openChat(intent);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("王医生"));
        clickPositive();
        // Once confirmed, the card is stored and uploaded as one own row.
        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);

        View row = draw(activity, 0);
        assertEquals("王医生", ((TextView) row.findViewById(R.id.im_message_right_card_content_name)).getText().toString());
        // Tapping the card returns to the web layer with the card's id d9 as tid.
        row.findViewById(R.id.im_message_right_card_content).performClick();
        JsonObject opened = callback(activity);
        assertEquals("studio-show", opened.get("url").getAsString());
        assertEquals("d9", opened.getAsJsonObject("params").get("tid").getAsString());
    }

    @Test
    public void doctorReceiverChoosesPatientOrDoctorCard() {
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        activity.findViewById(R.id.im_chat_input_card_button).performClick();
        // Item 0 of the chooser is the patient card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        JsonObject back = callback(activity);
        assertEquals("patient-native", back.get("url").getAsString());
        assertEquals("sendPatientCard", back.getAsJsonObject("args").get("action").getAsString());
    }

    /** Offline only shows a toast; online asks, then sends the end message. */
    @Test
    public void endConsultation() {
        IMActivity activity = openChat(chatIntent("p2", "patient"));
        // The current network info is kept so it can be restored after the offline check.
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the end item only shows a toast and nothing is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.im_chat_menu_over);
        assertEquals(activity.getString(R.string.im_message_over_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, adapter(activity).getCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(activity).clickMenuItem(R.id.im_chat_menu_over);
        clickPositive();
        // Online, the confirmed end message is sent as the chat's only row.
        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        assertEquals(ChatMessage.MessageType.over, lastRow(activity).getType());
        // The over row draws as a system row with fixed text rather than the message content.
        assertEquals(activity.getString(R.string.im_message_over_text),
                ((TextView) draw(activity, 0).findViewById(R.id.im_message_system_content)).getText().toString());
    }

    /** Home, back and the patient item go back to the web layer with the callback JSON. */
    @Test
    public void backToWebLayer() {
        IMActivity home = openChat(chatIntent("p2", "patient"));
        // The home item returns to the message list page.
        shadowOf(home).clickMenuItem(android.R.id.home);
        JsonObject callback = callback(home);
        assertEquals("main.message", callback.get("url").getAsString());
        assertEquals("native-im", callback.get("from").getAsString());
        // The args echo the chat's sender id.
        assertEquals(ME, callback.getAsJsonObject("args").get("senderId").getAsString());

        IMActivity back = openChat(chatIntent("p2", "patient"));
        back.findViewById(R.id.chat_input_more_button).performClick();
        // The first back only closes the open more panel, and the screen stays.
        back.onBackPressed();
        assertFalse(back.isFinishing());
        assertEquals(View.GONE, back.findViewById(R.id.chat_input_more_layout).getVisibility());
        // With the panel closed, back returns to the web layer.
        back.onBackPressed();
        assertEquals("main.message", callback(back).get("url").getAsString());

        IMActivity patient = openChat(chatIntent("p2", "patient"));
        // The patient item opens that patient's detail page, with the receiver id p2 as patientId.
        shadowOf(patient).clickMenuItem(R.id.im_chat_menu_patient);
        JsonObject detail = callback(patient);
        assertEquals("patient-detail-native", detail.get("url").getAsString());
        assertEquals("p2", detail.getAsJsonObject("params").get("patientId").getAsString());
    }

    private static void pullDown(IMActivity activity) throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.chat_message_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so this depends on
        // that field name. Calling the listener directly runs what a pull down would trigger.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void pullDownOnEmptyChatLoadsTheLatest() throws Exception {
        // The chat opens empty, and the message is stored afterwards, so only a refresh can show
        // it.
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        store(DOCTOR, DOCTOR, ChatMessage.MessageType.text, "later", true);
        // With no oldest row shown, the pull loads the latest messages.
        pullDown(activity);
        await(() -> adapter(activity).getCount() == 1);
    }

    /** Pulling down loads the 20 before the oldest shown. */
    @Test
    public void pullDownLoadsHistory() throws Exception {
        for (int i = 0; i < 45; i++) {
            // Even indexes come from ME and odd ones from the doctor, all in one conversation.
            store(i % 2 == 0 ? ME : DOCTOR, DOCTOR, ChatMessage.MessageType.text, "m" + i, true);
        }
        // The chat opens on m25 to m44.
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        pullDown(activity);
        // The pull adds the 20 messages before m25, which are m5 to m24, making 40; m0 to m4 stay
        // unloaded.
        await(() -> adapter(activity).getCount() == 40);
        assertEquals("m5", row(activity, 0).getContent());
        assertEquals("m44", lastRow(activity).getContent());
    }

    /** The doctor sends the user a text, straight to the server. */
    private static void post(String text) throws Exception {
        // Posts to the server's messages endpoint as the doctor, addressed to p1, which is ME.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8090/messages").openConnection();
        post.setDoOutput(true);
        // The text is spliced into the JSON unescaped, so it must contain no quote or backslash.
        post.getOutputStream().write(("{\"senderId\":\"d1\",\"receiverId\":\"p1\",\"type\":\"text\",\"category\":\"chat\","
                + "\"content\":\"" + text + "\",\"sendTime\":\"2026-12-15 10:00:00\"}").getBytes("UTF-8"));
        // Reading the response code sends the request, and 200 means the server accepted it.
        assertEquals(200, post.getResponseCode());
    }

    /** Messages posted for the chat's user arrive, tick after tick of the background service, at the bottom, marked read. */
    @Test
    public void backgroundServiceBringsNewMessagesIntoOpenChat() throws Exception {
        // Takes the service Intent that the app started in setUp, before anything else starts a
        // service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));

        post("新消息");
        // Robolectric only records a started service without running it, so the service is built
        // and started here with that Intent.
        Robolectric.buildService(IMService.class, started).create().startCommand(0, 1);
        // Advancing the main looper's clock by 5 s lets the service's scheduled tick run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> adapter(activity).getCount() == 1);
        assertEquals("新消息", lastRow(activity).getContent());
        // The child count shows that the list laid the row out, not only that the adapter holds
        // it.
        await(() -> ((ListView) activity.findViewById(R.id.chat_message_list_view)).getChildCount() == 1);

        post("第二条");
        // A second 5 s step lets the next tick pick up the second message.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> adapter(activity).getCount() == 2);
        assertEquals("第二条", lastRow(activity).getContent());
        await(() -> ((ListView) activity.findViewById(R.id.chat_message_list_view)).getChildCount() == 2);
        // The message arrived while the chat was open, so it is stored as read.
        assertTrue(ChatMessageService.getInstance().localLastMessages(lastRow(activity).getUniqueId(), 1).getFirst().isRead());
    }

    /** The album's picture is downscaled and compressed in place, stored, shown and uploaded. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPictureIsShrunkAndSent() throws Exception {
        // Native graphics mode gives real JPEG encoding and decoding, which the size checks need.
        IMActivity activity = openChat(chatIntent(DOCTOR, "doctor"));
        File picture = new File(activity.getFilesDir(), "big.jpg");
        // Fills 2000 by 1500 pixels with seeded random colours; noise saved at quality 100 makes a
        // large file that re-compression can shrink.
        int[] noise = new int[2000 * 1500];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // Alpha is forced to 0xff, so every pixel is opaque.
            noise[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(noise, 2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The original size, compared after sending.
        long before = picture.length();

        activity.findViewById(R.id.chat_input_more_button).performClick();
        activity.findViewById(R.id.im_chat_input_picture_button).performClick();
        // Item 0 of the picture dialog starts the album pick for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A picture that the provider no longer has comes back as an empty cursor: nothing is sent.
        Uri gone = Uri.parse("content://media/external/images/media/404");
        // A fake cursor with the DATA column at index 0 and no rows.
        shadowOf(activity.getContentResolver()).setCursor(gone, new BaseCursor() {
            @Override
            public int getColumnIndex(String columnName) {
                return MediaStore.Images.Media.DATA.equals(columnName) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return false;
            }

            @Override
            public void close() {
            }
        });
        // The empty cursor yields no path, so no row appears.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals(0, adapter(activity).getCount());
        // A file Uri points at the picture that gets shrunk and sent.
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        assertEquals(ChatMessage.MessageType.image, lastRow(activity).getType());
        // The local path is the original file, rewritten in place.
        assertEquals(picture.getPath(), lastRow(activity).getLocalContent());
        // The content is the URL the server gave the upload.
        assertTrue(lastRow(activity).getContent().startsWith("http://127.0.0.1:8090/files/"));
        assertTrue(picture.length() < before);
        // The decoded width is below the original 2000, so the picture was downscaled.
        assertTrue(BitmapFactory.decodeFile(picture.getPath()).getWidth() < 2000);
        // Sending closes the more panel.
        assertEquals(View.GONE, activity.findViewById(R.id.chat_input_more_layout).getVisibility());
    }

    /** The report screen counts down from 500, OK returns the text and the chat sends it; its row opens the record. */
    @Test
    public void microReportIsWrittenAndSent() {
        IMActivity activity = openChat(chatIntent("p2", "patient"));
        // The report button opens the report screen for a result, and its Intent is replayed into
        // a real IMMicroReportActivity.
        activity.findViewById(R.id.im_chat_input_microreport_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<IMMicroReportActivity> controller = Robolectric.buildActivity(IMMicroReportActivity.class, intent).setup();
        IMMicroReportActivity report = controller.get();
        MenuItem ok = shadowOf(report).getOptionsMenu().findItem(R.id.im_micro_report_button_ok);
        EditText content = report.findViewById(R.id.im_micro_report_content);
        TextView size = report.findViewById(R.id.im_micro_report_content_size);
        // OK stays disabled while the text is empty.
        assertFalse(ok.isEnabled());
        content.setText("血压偏高");
        // The counter shows 500 minus the characters typed, so four characters give 496.
        assertEquals("496", size.getText().toString());
        assertTrue(ok.isEnabled());
        content.setText("");
        assertEquals("500", size.getText().toString());
        assertFalse(ok.isEnabled());

        // Nine characters, so the counter should read 491.
        content.setText("血压偏高，注意休息");
        // Turned while writing: the text comes back before the menu, and OK is enabled again.
        report = controller.recreate().get();
        // Showing 491 again means the counter was recomputed from the restored text.
        assertEquals("491", ((TextView) report.findViewById(R.id.im_micro_report_content_size)).getText().toString());
        assertTrue(shadowOf(report).getOptionsMenu().findItem(R.id.im_micro_report_button_ok).isEnabled());
        shadowOf(report).clickMenuItem(R.id.im_micro_report_button_ok);
        // Result code 22 carries the report text back.
        assertEquals(22, shadowOf(report).getResultCode());
        // The result Intent is delivered to the chat as if it came back from the report screen.
        shadowOf(activity).receiveResult(intent, 22, shadowOf(report).getResultIntent());
        await(() -> adapter(activity).getCount() == 1 && lastRow(activity).getStatus() == ChatMessage.MessageStatus.sent);
        assertEquals(ChatMessage.MessageType.microReport, lastRow(activity).getType());
        assertEquals("血压偏高，注意休息", lastRow(activity).getContent());

        // Tapping the report text opens the receiver's record, with p2 as patientId.
        draw(activity, 0).findViewById(R.id.im_message_right_microreport_content_text).performClick();
        JsonObject record = callback(activity);
        assertEquals("patient-profile", record.get("url").getAsString());
        assertEquals("p2", record.getAsJsonObject("params").get("patientId").getAsString());
    }

    @Test
    public void microReportBackAsksOnlyWithText() {
        // Opened without extras, since back handling depends only on the text.
        IMMicroReportActivity report = Robolectric.buildActivity(IMMicroReportActivity.class, new Intent()).setup().get();
        ((EditText) report.findViewById(R.id.im_micro_report_content)).setText("草稿");
        // With text present, back shows a confirm dialog instead of finishing.
        report.onBackPressed();
        assertFalse(report.isFinishing());
        assertEquals(report.getString(R.string.im_micro_report_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming discards the draft and finishes.
        clickPositive();
        assertTrue(report.isFinishing());

        IMMicroReportActivity empty = Robolectric.buildActivity(IMMicroReportActivity.class, new Intent()).setup().get();
        // With no text, back finishes at once.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }
}
