/*
 * Binds chat messages to list rows, showing the oldest at the top although the shared list holds
 * them newest first. getItemViewType picks a row kind from the message type and whether the
 * current user sent it. getView inflates that kind's layout from ROWS, then fills the time,
 * portrait and content, with helpers for voice, card and send status. Clicks hand off to the
 * owning IMActivity for playback, card and health-record screens and resending. Rows of received
 * messages are marked read the first time they are bound.
 */
package com.cyvofen.im.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvofen.im.IMActivity;
import com.cyvofen.im.R;
import com.cyvofen.im.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * The chat rows, oldest at the top. The list is kept newest first.
 */
public class MessageListAdapter extends BaseAdapter {
    /**
     * A row's layout and the ids of its time, portrait and content views, then, for own rows, its
     * progress and retry views. Received text, image, voice and card rows, the same own rows, the
     * micro-report row and the system row, in view type order.
     */
    private static final int[][] ROWS = {
        {R.layout.im_message_text_left, R.id.im_message_left_text_time, R.id.im_message_left_text_header, R.id.im_message_left_text_content},
        {R.layout.im_message_image_left, R.id.im_message_left_image_time, R.id.im_message_left_image_header, R.id.im_message_left_image_content},
        {R.layout.im_message_audio_left, R.id.im_message_left_audio_time, R.id.im_message_left_audio_header, R.id.im_message_left_audio_content},
        {R.layout.im_message_card_left, R.id.im_message_left_card_time, R.id.im_message_left_card_header, R.id.im_message_left_card_content},
        {R.layout.im_message_text_right, R.id.im_message_right_text_time, R.id.im_message_right_text_header, R.id.im_message_right_text_content,
            R.id.im_message_text_progress_right, R.id.im_message_text_retry_right},
        {R.layout.im_message_image_right, R.id.im_message_right_image_time, R.id.im_message_right_image_header, R.id.im_message_right_image_content,
            R.id.im_message_image_progress_right, R.id.im_message_image_retry_right},
        {R.layout.im_message_audio_right, R.id.im_message_right_audio_time, R.id.im_message_right_audio_header, R.id.im_message_right_audio_content,
            R.id.im_message_audio_progress_right, R.id.im_message_audio_retry_right},
        {R.layout.im_message_card_right, R.id.im_message_right_card_time, R.id.im_message_right_card_header, R.id.im_message_right_card_content,
            R.id.im_message_card_progress_right, R.id.im_message_card_retry_right},
        {R.layout.im_message_micro_report_right, R.id.im_message_right_microreport_time, R.id.im_message_right_microreport_header,
            R.id.im_message_right_microreport_content_text, R.id.im_message_microreport_progress_right, R.id.im_message_microreport_retry_right},
        {R.layout.im_message_system},
    };
    /**
     * Offsets into ROWS: OWN is added to a type's ordinal for the current user's own rows, while
     * micro-report and system messages each have one fixed row.
     */
    private static final int OWN = 4, MICRO_REPORT = 8, SYSTEM = 9;

    /**
     * Held by reference, newest first; the adapter only reads it, so whoever changes it must call
     * notifyDataSetChanged.
     */
    private final LinkedList<ChatMessage> messages;
    private final IMActivity activity;
    private final LayoutInflater inflater;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private final DisplayImageOptions portraitOptions = options(R.drawable.doctor_default_pic);
    private final DisplayImageOptions pictureOptions = options(R.drawable.chat_no_pic);

    public MessageListAdapter(LinkedList<ChatMessage> messages, IMActivity activity) {
        this.messages = messages;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Uses the one placeholder for loading, a missing URI and failure alike, and caches images in
     * memory and on disk.
     */
    private static DisplayImageOptions options(int placeholder) {
        return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        // Reverses the index: with 3 messages, position 0 reads index 2, the oldest, and position
        // 2 reads index 0, the newest.
        return messages.get(messages.size() - 1 - position);
    }

    @Override
    public long getItemId(int position) {
        // The local database rowid, so an item keeps its id while new messages shift positions.
        return getItem(position).getRowid();
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the highest value getItemViewType returns; ROWS has one entry per type, 0 to
        // 9.
        return ROWS.length;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage m = getItem(position);
        switch (m.getType()) {
            case over:
                return SYSTEM;
            case microReport:
                return MICRO_REPORT;
            default:
                // Text, image, voice and card have ordinals 0 to 3, matching the first four ROWS
                // entries; an own voice message gives 4 + 2 = 6, the right-hand audio row.
                // Reordering MessageType would shift these.
                return (isOwn(m) ? OWN : 0) + m.getType().ordinal();
        }
    }

    private boolean isOwn(ChatMessage m) {
        return activity.getCurrentUserId().equals(m.getSenderId());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ChatMessage m = getItem(position);
        int[] row = ROWS[getItemViewType(position)];
        // A recycled view always comes from the same view type, so it already has this row's
        // layout and only a missing one is inflated.
        if (view == null) {
            view = inflater.inflate(row[0], parent, false);
        }
        // The system layout holds only its content text, so the time, portrait and status steps
        // below must not run for it.
        if (m.getType() == ChatMessage.MessageType.over) {
            ((TextView) view.findViewById(R.id.im_message_system_content)).setText(m.getContent());
            return view;
        }
        final boolean own = isOwn(m);
        ((TextView) view.findViewById(row[1])).setText(timeFormat.format(m.getSendTime()));
        ImageLoader.getInstance().displayImage(m.getSenderPortrait(), (ImageView) view.findViewById(row[2]), portraitOptions);
        View content = view.findViewById(row[3]);
        switch (m.getType()) {
            case text:
                ((TextView) content).setText(m.getContent());
                break;
            case image:
                // Own pictures are shown from the local file path, received ones from the content
                // URL.
                ImageLoader.getInstance().displayImage(own ? "file://" + m.getLocalContent() : m.getContent(),
                        (ImageView) content, pictureOptions);
                break;
            case voice:
                bindVoice(view, (ImageView) content, m, own);
                break;
            case card:
                bindCard(view, content, m, own);
                break;
            case microReport:
                ((TextView) content).setText(m.getContent());
                content.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opens the record of the other party: the receiver when the current user
                        // sent the report, otherwise the sender.
                        activity.showHealthRecord(own ? m.getReceiverId() : m.getSenderId());
                    }
                });
                break;
            default:
                break;
        }
        // Only own rows and the micro-report row list progress and retry ids; received rows have
        // four entries and show no status.
        if (row.length > 4) {
            bindStatus(view.findViewById(row[4]), view.findViewById(row[5]), m);
        }
        // Received messages are marked read when first bound; setting the flag first means later
        // redraws of the row do not notify the activity again.
        if (!own && !m.isRead()) {
            m.setIsRead(true);
            activity.updateMessageRead();
        }
        return view;
    }

    /**
     * Shows the duration followed by a double quote mark, so 7 shows as 7 and that mark, next to a
     * still icon. A click asks the activity to play or stop the clip keyed by rowid, preferring
     * the local file over the content URL. The listeners switch the icon to its animated drawable
     * when playback starts and back to the still one when it completes.
     */
    private void bindVoice(View view, final ImageView icon, final ChatMessage m, boolean own) {
        ((TextView) view.findViewById(own ? R.id.im_message_audio_duration_right : R.id.im_message_audio_duration_left))
                .setText(m.getVoiceDuration() + "\"");
        final int idle = own ? R.drawable.chat_message_voice_right : R.drawable.chat_message_voice_left;
        final int playing = own ? R.drawable.im_message_voice_anim_right : R.drawable.im_message_voice_anim_left;
        icon.setImageResource(idle);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String path = m.getLocalContent() != null ? m.getLocalContent() : m.getContent();
                activity.playOrStop(m.getRowid(), path, new IMActivity.OnStartListener() {
                    public void onStart() {
                        icon.setImageResource(playing);
                        ((AnimationDrawable) icon.getDrawable()).start();
                    }
                }, new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        icon.setImageResource(idle);
                    }
                });
            }
        });
    }

    /** The card is the JSON object the web layer handed over: id, type, name, title, org, dep, portrait. */
    private void bindCard(View view, View content, ChatMessage m, boolean own) {
        // Parses the content into a string map; keys missing from the JSON read as null and leave
        // their text blank or the portrait on its placeholder.
        final Map<String, String> card = new Gson().fromJson(m.getContent(), new TypeToken<Map<String, String>>(){}.getType());
        ((TextView) view.findViewById(own ? R.id.im_message_right_card_content_name : R.id.im_message_left_card_content_name))
                .setText(card.get("name"));
        ((TextView) view.findViewById(own ? R.id.im_message_right_card_content_title : R.id.im_message_left_card_content_title))
                .setText(card.get("title"));
        // Joins org and dep with a space, skipping missing ones: org A with no dep gives A plus a
        // space, which trim reduces to A; with neither the line is empty.
        String orgDep = (card.get("org") == null ? "" : card.get("org") + " ") + (card.get("dep") == null ? "" : card.get("dep"));
        ((TextView) view.findViewById(own ? R.id.im_message_right_card_content_org_dep : R.id.im_message_left_card_content_org_dep))
                .setText(orgDep.trim());
        ImageLoader.getInstance().displayImage(card.get("portrait"), (ImageView) view.findViewById(own
                ? R.id.im_message_right_card_content_header : R.id.im_message_left_card_content_header), portraitOptions);
        content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each binding sets a new listener, so a recycled row opens the card it currently
                // shows.
                activity.showCard(card.get("id"), card.get("type"));
            }
        });
    }

    private void bindStatus(View progress, View retry, final ChatMessage m) {
        // Progress shows only while uploading and retry only after failure; sent rows, and rows
        // with no status, hide both.
        progress.setVisibility(m.getStatus() == ChatMessage.MessageStatus.uploading ? View.VISIBLE : View.GONE);
        retry.setVisibility(m.getStatus() == ChatMessage.MessageStatus.failed ? View.VISIBLE : View.GONE);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setMessage(R.string.im_chat_retry_alert)
                        .setPositiveButton(R.string.im_chat_input_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The status flips to uploading and the list redraws before
                                // sending, so the progress view replaces the retry button at once.
                                m.setStatus(ChatMessage.MessageStatus.uploading);
                                notifyDataSetChanged();
                                activity.sendMessage(m);
                            }
                        })
                        .setNegativeButton(R.string.im_chat_input_cancel, null).create().show();
            }
        });
    }
}
