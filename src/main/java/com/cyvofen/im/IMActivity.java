/*
 * A one-to-one chat screen: it reads the sender and receiver identities from its launch extras,
 * derives a conversation key, and shows the latest 20 locally stored messages for that key.
 * Outgoing text, image, voice, card, end-of-chat and micro-report messages start from
 * defaultMessage. sendMessage hands each one to SendMessageTask, which prepares the media, stores
 * the message and inserts it at the head of messageList; AsyncUploadMessageTask then uploads it,
 * and refreshStatus merges the result. Download broadcasts and pull-to-refresh add rows through
 * addMessages on the UI thread. Leaving for another page finishes with a JSON callback in the
 * result, and voice notes share one MediaPlayer.
 */
package com.cyvofen.im;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvofen.im.adapter.MessageListAdapter;
import com.cyvofen.im.model.ChatMessage;
import com.cyvofen.im.service.biz.ChatMessageService;
import com.cyvofen.im.util.IMUtil;
import com.cyvofen.im.util.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import cyvofen.im.chat.audio.IAudioEvent;
import cyvofen.im.chat.audio.MyAudioRecorder;
import cyvofen.im.chat.audio.Speex;

/**
 * Setup runs in onCreate through init, the download receiver is registered in onStart and
 * unregistered in onDestroy, and the media player is released in onDestroy.
 */
public class IMActivity extends Activity {
    private ListView						listView = null;
    private MessageListAdapter				listAdapter = null;
    /**
     * Shared by the UI thread and the tasks' worker threads, and changed only through addMessages.
     * The tasks treat the first element as the newest row and the last as the oldest row loaded so
     * far.
     */
    private LinkedList<ChatMessage>			messageList;
    private ChatMessageService				messageService;

    private LinearLayout 	        chat_input_more_layout;
    private LinearLayout            chat_input_tool_layout;
    private Button 					im_chat_input_picture_button;
    private Button                  im_chat_input_card_button;
    private Button                  im_chat_input_microreport_button;
    private TextView                im_chat_input_more_text_microreport;
    private Button 					chat_input_more_button;
    private ImageButton 			chat_voice_change_button;
    private Button 				    chat_input_send_button;
    private Button 				    chat_input_audio_send_button;
    private EditText                chat_input_text;
    private ImageView 				im_chat_record_status_float;
    private ImageView 				im_chat_record_status_short; //暂时不用

    private LinearLayout            chat_input_score_layout; //暂时不用
    private Button                  chat_input_score_ok_button;//暂时不用

    private SwipeRefreshLayout 		swipeRefreshLayout;

    /**
     * A single player serves every voice item, so starting one clip resets whatever was playing.
     */
    private MediaPlayer 		    mediaPlayer  = new MediaPlayer();
    /**
     * Kept so stopPlay can invoke the same listener itself when it interrupts a clip.
     */
    private MediaPlayer.OnCompletionListener	playerCompletionListener;
    /**
     * The rowid of the message last started by playOrStop; -1 until something has played.
     */
    private long 					playingMessageId = -1;

    /**
     * Fetched again on every press of the record button; stays null until the first fetch
     * succeeds.
     */
    private MyAudioRecorder audioRecorder = null;
    public Speex speex = new Speex();

    private BroadcastReceiver IMDownloadDoneReceiver; //下载完成广播
    /**
     * Lets recorder callbacks hand their view updates to the main thread.
     */
    protected Handler mainHandler = new Handler();

    private String senderId;
    private String senderName;
    private String senderPortrait;
    private String receiverId;
    private String receiverName;
    private String receiverPortrait;
    private String receiverType;

    /**
     * The conversation key built from the sender and receiver ids; every local query uses it, and
     * every outgoing message carries it.
     */
    private String uniqueId;
    /**
     * Set by ACTION_DOWN, ACTION_MOVE and ACTION_CANCEL on the record button, and read by the
     * level callback and by recordStop.
     */
    private boolean isCanceled ;
    /**
     * Reassigned on each record press, then read by recordStop and cancelRecord for that same
     * recording.
     */
    private String filePath; //录音文件路径 WAV格式

    /**
     * The result code that showInnerPage sets whenever it finishes the screen.
     */
    private static final int CHAT_RESULT = 2001;

    /**
     * Action names that showInnerPage writes into the callback args; handleAction reads the same
     * names from the launch extras and acts only on the two send-card ones.
     */
    private static final String ACTION_SEND_PATIENT_CARD = "sendPatientCard";
    private static final String ACTION_SEND_DOCTOR_CARD  = "sendDoctorCard";
    private static final String ACTION_HEALTH_RECORD     = "healthRecord";
    private static final String ACTION_PATIENT_DETAIL    = "patientDetail";
    private static final String ACTION_STUDIO_DETAIL     = "studioDetail";

    /**
     * Request codes that onActivityResult switches on.
     */
    private static final int ALBUM_RESULT         = 20;
    private static final int CAMERA_RESULT        = 21;
    private static final int MICRO_REPORT_RESULT  = 22;
    /**
     * Holds the camera output Uri between startActivityForResult and onActivityResult; being
     * static, it is held by the class rather than by one instance.
     */
    private static Uri imageFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The order matters: the layout must be set before views are looked up, the identities must be
     * read before uniqueId is derived, and the list must exist before locateBottom and initView
     * run.
     */
    private void init() {
        ActionBar actionBar = this.getActionBar();

        // Assumes the theme provides an action bar; getActionBar would otherwise return null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        setContentView(R.layout.im_activity_layout);

        // The launch intent must carry extras; every identity field and the optional action come
        // from this bundle.
        Bundle bundle = getIntent().getExtras();

        senderId = bundle.getString("senderId");
        senderName = bundle.getString("senderName");
        senderPortrait = bundle.getString("senderPortrait");
        receiverId = bundle.getString("receiverId");
        receiverName = bundle.getString("receiverName");
        receiverPortrait = bundle.getString("receiverPortrait");
        receiverType = bundle.getString("receiverType");

        // The conversation key depends on both ids, so a missing id changes which local rows are
        // found.
        uniqueId = IMUtil.generateUniqueId(senderId, receiverId);
        setTitle(receiverName);

        // The service is a shared instance that is handed this activity as its context before any
        // local call is made.
        messageService = ChatMessageService.getInstance();
        messageService.setContext(this);

        //更新为已读
        messageService.localUpdateRead(uniqueId);
        // Loads at most 20 rows, after the conversation has been marked read, so the adapter
        // starts with the newest page.
        messageList = messageService.localLastMessages(uniqueId, 20);

        //如果Intent对象当中没有receiverType,则根据receiverId判断
        if(receiverType == null && receiverId != null){
            // Used only when the launcher gave no type; a null receiverId leaves receiverType
            // null, which hides neither the menu nor the micro-report button.
            receiverType = IMUtil.getReceiverType(receiverId);
        }

        listAdapter = new MessageListAdapter(messageList, this);
        listView = this.findViewById(R.id.chat_message_list_view);
        listView.setAdapter(listAdapter);

        locateBottom();
        initView();
        initImageLoader(this);
        // Runs last, so a card confirmation dialog opens over the fully built screen.
        handleAction(bundle);
    }

    /**
     * Acts only when both "action" and "callback" are non-empty. The callback must be JSON for a
     * flat string-to-string map; for example, action "sendDoctorCard" with callback
     * {"name":"A","id":"7"} leads to sendCard with that map. Any other action is ignored.
     */
    private void handleAction(Bundle bundle) {
        String action = bundle.getString("action");
        String callback = bundle.getString("callback");
        if (action != null && !"".equals(action) && callback != null && !"".equals(callback)) {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(callback, new TypeToken<Map<String, String>>(){}.getType());
            if (ACTION_SEND_PATIENT_CARD.equals(action) || ACTION_SEND_DOCTOR_CARD.equals(action)) {
                sendCard(params);
            }
        }
    }

    /**
     * Shows a confirmation dialog built from the card's "name". A card message is sent only on OK,
     * and its content is the whole params map serialised back to JSON.
     */
    private void sendCard(final Map<String, String> params) {
        // The resource string is a format template, and params.get("name") fills its placeholder.
        String template = this.getResources().getString(R.string.im_send_card_alert);
        AlertDialog dialog = new AlertDialog.Builder(IMActivity.this)
            .setMessage(String.format(template, params.get("name")))
            .setPositiveButton(R.string.im_chat_input_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    ChatMessage message = defaultMessage();
                    message.setType(ChatMessage.MessageType.card);
                    message.setContent(new Gson().toJson(params));
                    sendMessage(message);
                }
            })
            .setNegativeButton(R.string.im_chat_input_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();
        dialog.show(); 
    }

    public void initView(){
        chat_input_send_button = findViewById(R.id.chat_input_send_button);
        chat_input_text = findViewById(R.id.chat_input_text);
        chat_input_more_button = findViewById(R.id.chat_input_more_button);
        swipeRefreshLayout=findViewById(R.id.chat_message_refresh_layout);
        chat_input_more_layout = findViewById(R.id.chat_input_more_layout);
        im_chat_input_picture_button = findViewById(R.id.im_chat_input_picture_button);
        chat_voice_change_button = findViewById(R.id.chat_voice_change_button);
        chat_input_audio_send_button = findViewById(R.id.chat_input_audio_send_button);
        im_chat_record_status_float = findViewById(R.id.im_chat_record_status_float);
        im_chat_record_status_short = findViewById(R.id.im_chat_record_status_short);
        chat_input_score_layout = findViewById(R.id.chat_input_score_layout);
        chat_input_score_ok_button=findViewById(R.id.chat_input_score_ok_button);
        chat_input_tool_layout = findViewById(R.id.chat_input_tool_layout);
        im_chat_input_card_button=findViewById(R.id.im_chat_input_card_button);
        im_chat_input_microreport_button=findViewById(R.id.im_chat_input_microreport_button);
        im_chat_input_more_text_microreport=findViewById(R.id.im_chat_input_more_text_microreport);

        // When the receiver is a doctor, both the micro-report label and its button are removed
        // from the more panel.
        if("doctor".equals(receiverType)){
            //App端发信息给医生时，不能给医生立微报告
            im_chat_input_more_text_microreport.setVisibility(View.GONE);
            im_chat_input_microreport_button.setVisibility(View.GONE);
        }

        // Must follow the lookups above, because each listener works on these fields.
        setListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu that holds the end-of-chat and patient items is inflated only for receivers
        // that are not doctors.
        if(!"doctor".equals(receiverType)) {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.im_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, and only the fallback branch replaces it with the superclass answer.
        boolean handled = true;

        // The up arrow leaves the chat through the same main.message callback that back uses, with
        // a slide-out animation.
        if (item.getItemId() == android.R.id.home) {
            showInnerPage("main.message", null, null);
            this.overridePendingTransition(0, R.anim.out_from_bottom);
        } else if(item.getItemId() == R.id.im_chat_menu_over) {
            // The end-of-chat dialog appears only when a network is available; otherwise a toast
            // explains why nothing happens.
            if (!NetUtil.isNetworkAvailable(this)) {
                Toast.makeText(this, R.string.im_message_over_toast, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(IMActivity.this)
                        .setMessage(R.string.im_chat_item_over)
                        .setPositiveButton(R.string.im_chat_input_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                ChatMessage message = defaultMessage();
                                message.setType(ChatMessage.MessageType.over);
                                message.setContent(IMActivity.this.getString(R.string.im_message_over_text));
                                sendMessage(message);
                            }
                        })
                        .setNegativeButton(R.string.im_chat_input_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        } else if(item.getItemId() == R.id.im_chat_menu_patient) {
            // Opens the receiver's patient page, passing receiverId as patientId.
            Map<String, String> params = new HashMap<String, String>(); 
            params.put("patientId", receiverId);
            params.put("isFromNative", "true");
            showInnerPage("patient-detail-native", params, ACTION_PATIENT_DETAIL);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Every navigation away goes through here. It finishes this activity with a "callback" extra
     * holding JSON with keys url, args, optional params and from. For example, showCard with "7"
     * and "doctor" produces url "studio-show", params {"tid":"7","ref":"im"}, and args holding the
     * seven identity fields plus action "studioDetail".
     */
    private void showInnerPage(String url, Map<String, String> params, String action) {
        // Generate Page Arguments
        Map<String, String> args = new HashMap<String, String>();
        args.put("senderId", senderId);
        args.put("senderName", senderName);
        args.put("senderPortrait", senderPortrait);
        args.put("receiverId", receiverId);
        args.put("receiverName", receiverName);
        args.put("receiverPortrait", receiverPortrait);
        args.put("receiverType", receiverType);
        // The action is included only when given, so pages reached with a null action carry no
        // action key.
        if (action != null) {
            args.put("action", action);
        }

        // Generate Callback Object
        Map<String, Object> callback = new HashMap<String, Object>();
        callback.put("url", url);
        callback.put("args", args);
        if (params != null) {
            callback.put("params", params);
        }
        callback.put("from", "native-im");

        // Reuses the launching intent, so the original extras go back together with the new
        // callback.
        Intent intent = getIntent();
        intent.putExtra("callback", new Gson().toJson(callback));
        // setResult must come before finish for the caller to receive the result.
        setResult(CHAT_RESULT, intent);
        finish();
    }

    /**
     * Opens the profile page for the given record code, sent as patientId.
     */
    public void showHealthRecord(String phrCode) {
        Map<String, String> params = new HashMap<String, String>(); 
        params.put("patientId", phrCode);
        params.put("isFromNative", "true");
        showInnerPage("patient-profile", params, ACTION_HEALTH_RECORD);
    }

    /**
     * Types other than "patient" and "doctor" do nothing; a patient card goes to the patient
     * detail page, and a doctor card goes to the studio page.
     */
    public void showCard(String id, String type) {
        Map<String, String> params = new HashMap<String, String>(); 
        if ("patient".equals(type)) {
            params.put("patientId", id);
            params.put("isFromNative", "true");
            showInnerPage("patient-detail-native", params, ACTION_PATIENT_DETAIL);
        } else if ("doctor".equals(type)) {
            params.put("tid", id);
            params.put("ref", "im");
            showInnerPage("studio-show", params, ACTION_STUDIO_DETAIL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open more panel; only when the panel is hidden does it leave
        // through the main.message callback.
        if(chat_input_more_layout.getVisibility() == View.GONE){
            showInnerPage("main.message", null, null);
            //修改动画效果
            this.overridePendingTransition( 0, R.anim.out_from_bottom);
            super.onBackPressed();
        } else {
            chat_input_more_layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is created only in onStart, so it may still be null if the activity is
        // destroyed before starting.
        if(IMDownloadDoneReceiver!=null){
            this.unregisterReceiver(IMDownloadDoneReceiver);
        }
        mediaPlayer.release();
    }

    /**
     * Wires the input area and the more-panel buttons; it needs the view fields that initView
     * looks up.
     */
    private void setListeners() {
        chat_input_text.addTextChangedListener(new TextWatcher() {
            // Holds the latest text reported by the two change callbacks, which afterTextChanged
            // reads.
            private CharSequence temp = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty field shows send and hides more, while an empty one does the
                // reverse. Typing one character gives length 1 and shows the send button.
                if (temp.length() > 0)
                {
                    chat_input_more_button.setVisibility(View.GONE);
                    chat_input_send_button.setVisibility(View.VISIBLE);
                    Log.i("--------字数-----", temp.length()+"");
                }
                else                                                                                                             //当长度为0时   显示+拍照,发送隐藏
                {
                    chat_input_more_button.setVisibility(View.VISIBLE);
                    chat_input_send_button.setVisibility(View.GONE);
                }
            }
        });

        // Focusing the text field collapses the more panel, so the keyboard and the panel are not
        // open together.
        chat_input_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && chat_input_more_layout.getVisibility() == View.VISIBLE) {
                    chat_input_more_layout.setVisibility(View.GONE);
                }
            }
        });

        // The watcher above makes this button visible only while the field holds text. The field
        // is cleared before the send task starts.
        chat_input_send_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatMessage message = defaultMessage();
                message.setContent(chat_input_text.getText().toString());
                message.setType(ChatMessage.MessageType.text);
                chat_input_text.setText("");
                sendMessage(message);
            }
        });

        //刷新历史消息
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The argument is not read by LoadHistoryTask.
                new LoadHistoryTask().execute(0);
            }
        });
        
        //Toggle show more layout
        chat_input_more_button.setOnClickListener(new View.OnClickListener() {
            // Hides the keyboard and clears focus before toggling the panel, so the focus listener
            // does not close it again.
            public void onClick(View v) {
                hideKeyboard(v);
                if(chat_input_text.hasFocus()) {
                    chat_input_text.clearFocus();
                }

                if(chat_input_more_layout.getVisibility() == View.GONE) {
                    chat_input_more_layout.setVisibility(View.VISIBLE);
                } else {
                    chat_input_more_layout.setVisibility(View.GONE);
                }
            }
        });

        im_chat_input_picture_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Choice 0 picks from the gallery; any other choice takes a photo with the camera.
               final CharSequence[] items = new CharSequence[]{"相册", "拍照"};
               AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext()).
                       setTitle("图片来源").
                       setItems(items, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               if (which == 0) {
                                   Intent intent=new Intent(Intent.ACTION_PICK);
                                   intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                   startActivityForResult(Intent.createChooser(intent, "选择图片"), ALBUM_RESULT);
                               } else {
                                   // A MediaStore row is inserted first to obtain a Uri. The
                                   // camera writes the photo there through EXTRA_OUTPUT, and
                                   // onActivityResult later reads it back through imageFileUri.
                                   Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                   // 定义图片存放的位置，这里将它保存在SD卡下，扩展名为jpg  
                                   ContentValues values = new ContentValues(3);
                                   values.put(MediaStore.Images.Media.DISPLAY_NAME, new Date().getTime());
                                   values.put(MediaStore.Images.Media.DESCRIPTION, "description");
                                   values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                   imageFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                   takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                                   startActivityForResult(takeIntent, CAMERA_RESULT);
                               }
                           }
                       });
               dialog.create().show();
            }
        });

        // The card source depends on the receiver: patients get the doctor card page, doctors get
        // a patient-or-doctor choice, and other types get nothing.
        im_chat_input_card_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if("patient".equals(receiverType)) {
                    showInnerPage("studio-doctors-card", null, ACTION_SEND_DOCTOR_CARD);
                } else if("doctor".equals(receiverType)) {
                    //如果App端发送消息给医生,可以发名片 患者 或者 医生 两种
                    final CharSequence[] items = new CharSequence[]{"患者", "医生"};
                    AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext()).
                        setTitle("选择名片类别").
                        setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("isFromNative", "true");
                                    showInnerPage("patient-native", params, ACTION_SEND_PATIENT_CARD);
                                } else {
                                    showInnerPage("studio-doctors-card", null, ACTION_SEND_DOCTOR_CARD);
                                }
                            }
                        });
                    dialog.create().show();
                } 
            }
        });
        
        // Switches between typing and hold-to-talk, swapping the icon to match, and collapses the
        // more panel in both directions.
        chat_voice_change_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //软键盘来回切换
                if(chat_input_text.getVisibility() == View.VISIBLE){
                    hideKeyboard(v);
                    chat_input_text.setVisibility(View.GONE);
                    chat_input_audio_send_button.setVisibility(View.VISIBLE);
                    chat_voice_change_button.setImageDrawable(getResources().getDrawable(R.drawable.chat_bottom_keyboard_press));
                }else{
                    chat_input_audio_send_button.setVisibility(View.GONE);
                    chat_input_text.setVisibility(View.VISIBLE);
                    chat_voice_change_button.setImageDrawable(getResources().getDrawable(R.drawable.chat_bottom_voice_button));
                    chat_input_text.requestFocus();
                }
                //chat_input_more_layout显示状态下，隐藏
                if(chat_input_more_layout.getVisibility() == View.VISIBLE){
                    chat_input_more_layout.setVisibility(View.GONE);
                }
            }
        });

        //录音按钮监听事件 chat_input_audio_send_button得到语音文件地址，然后发语音消息处理
        chat_input_audio_send_button.setOnTouchListener(new Button.OnTouchListener(){
            // Drives the retry loop below; true means no recorder has been obtained yet.
            boolean init = true;
            // Returning false leaves each event to the button's own handling. A clickable Button
            // still consumes DOWN, so the MOVE and UP events keep arriving here.
            public boolean onTouch(View v, MotionEvent event) {
                int count = 0;
                switch (event.getAction()) {
                // Press starts a recording: it shows the level indicator at its lowest level,
                // fetches a recorder, picks a file path, and starts capture.
                case MotionEvent.ACTION_DOWN:
                	isCanceled = false;
                    im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
                    if (im_chat_record_status_float.getVisibility() == View.GONE) {
                        im_chat_record_status_float.setVisibility(View.VISIBLE);
                    }
                    chat_input_audio_send_button.setText(R.string.im_chat_input_audio_send_button_press);

                    init = true;
                    count = 0;
                    //获取录音器，失败时重试
                    do {
                        // The loop runs while count <= 100 after the increment, so it makes up to
                        // 101 attempts. If all of them throw, audioRecorder keeps whatever value
                        // it held before.
                        count++;
                        try {
                            audioRecorder = MyAudioRecorder.getInstanse(true);
                            init = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            init = true;
                        }
                    } while (count <= 100 && init);
                    if (audioRecorder == null) {
                        Log.e("", "Recorder initial falied");
                    } else {
                        // Uses the app's external files directory, or internal storage when that
                        // directory is unavailable.
                        File tempFile = getExternalFilesDir(null); 
                        if (tempFile == null) { 
                            tempFile = getFilesDir();
                        }
                        // The file is named after the current time in milliseconds with a .wav
                        // suffix, so each press writes a new file.
                        filePath = tempFile.getPath() + "/" + new Date().getTime() + ".wav";
                        audioRecorder.setOutputFile(filePath);
                        audioRecorder.prepare(new IAudioEvent() {
                            public void audioRecordPeriodic(final int status, final int length) {
                                // The level callback is posted through mainHandler so that the
                                // view change happens on the main thread.
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (!isCanceled) {
                                            // Maps the reported length to five indicator images:
                                            // up to 4 gives level 1, 5 to 7 give levels 2 to 4,
                                            // and 8 or more gives level 5. The update is skipped
                                            // while cancelled, so the cancel image stays on
                                            // screen.
                                            if (length <= 4) {
                                                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
                                            } else if (length == 5) {
                                                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_2);
                                            } else if (length == 6) {
                                                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_3);
                                            } else if (length == 7) {
                                                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_4);
                                            } else if (length >= 8) {
                                                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_5);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                        audioRecorder.start();
                    }
                	return false;
                case MotionEvent.ACTION_MOVE:
                    // The Y coordinate is relative to the button, so a negative value means the
                    // finger has slid above its top edge; this marks the recording cancelled until
                    // the finger comes back.
                    if (event.getY() < 0) {
                        isCanceled = true;
                        im_chat_record_status_float.setBackgroundResource(R.drawable.chat_record_cancel);
                    } else {
                        isCanceled = false;
                        im_chat_record_status_float.setBackgroundResource(R.drawable.chat_voice_volumn_1);
                    }
                	return false;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled touch ends the recording as a discarded one.
                    isCanceled = true;
                // A release ends the recording, and recordStop decides from isCanceled and the
                // duration whether to discard the file or send it.
                case MotionEvent.ACTION_UP:
                    init = false;
                	chat_input_audio_send_button.setText(R.string.im_chat_input_audio_send_button);
                    recordStop();
                	return false;
                default:
                break;
                }
                return false;
            }
        });
        
        //立微报告监听事件
        im_chat_input_microreport_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //传空值到立微报告输入框
                Intent microIntent = new Intent(IMActivity.this,IMMicroReportActivity.class);
                microIntent.putExtra("content", "");
                startActivityForResult(microIntent, MICRO_REPORT_RESULT);
            }
        });
    }

    /**
     * Does nothing without a recorder. It stops and resets the recorder, then discards the file
     * when the recording was cancelled or lasted 1000 or less; otherwise it sends the file if it
     * exists.
     */
    private void recordStop() {
        if (audioRecorder != null) {
            // The duration is compared with 1000 and divided by 1000 below, so it is handled as
            // milliseconds.
            long duration = audioRecorder.stop();
            audioRecorder.reset();
            if (isCanceled) {
                cancelRecord();
            } else if (duration <= 1000) {
                im_chat_record_status_float.setBackgroundResource(R.drawable.chat_record_duration_short);
                cancelRecord();
            } else if (new File(filePath).exists()) {
            	ChatMessage message = defaultMessage();
            	message.setType(ChatMessage.MessageType.voice);
                message.setLocalContent(filePath);
                // The cast applies before the division, so the duration is cut to whole seconds:
                // 2500 becomes 2.
                message.setVoiceDuration((int)duration/1000);
                sendMessage(message);
            } else {
            	Toast.makeText(this, R.string.im_chat_input_audio_not_exist, Toast.LENGTH_SHORT).show();
            }
            // The indicator is hidden after every outcome of a stop.
            im_chat_record_status_float.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes the current recording file if there is one; a null path or a missing file is a
     * no-op.
     */
    private void cancelRecord() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs the send pipeline off the main thread; the media preparation and the database write
     * happen in the task.
     */
    public void sendMessage(ChatMessage message) {
        new SendMessageTask().execute(message);
    }

    /**
     * Finds the first list entry with the same rowid and copies the upload status and server
     * message id into it. The adapter is notified even when no entry matches.
     */
    private void refreshStatus(ChatMessage message) {
        for (ChatMessage m : messageList) {
            if(m.getRowid() == message.getRowid()) {
                m.setStatus(message.getStatus());
                m.setMessageId(message.getMessageId());
                break;
            }
        }
        // Runs on the main thread from onPostExecute, so the change and the notification reach the
        // list together.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Adds messages to messageList at index on the main thread, together with the adapter's
     * notification, and waits for it there: the tasks call this from their worker thread, and the
     * list view must never see the list change unannounced.
     */
    private void addMessages(final int index, final List<ChatMessage> messages) {
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            public void run() {
                messageList.addAll(index, messages);
                listAdapter.notifyDataSetChanged();
            }
        }, null);
        runOnUiThread(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the last index, or 0 for an empty list: with 20 messages it selects 19.
     */
    private void locateBottom() {
        int size = messageList.size();

        int pos = 0;
        if (size > 0) {
            pos = size - 1;
        }
        listView.setSelection(pos);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background runs onRestart and then onStart, so a download is
        // requested by both.
        messageService.downloadContactMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyvofen.im.download.done");
        // The receiver is created and registered once and then kept until onDestroy. Each
        // "download.done" broadcast starts a NewMessageAppendTask.
        if(IMDownloadDoneReceiver == null) {
            IMDownloadDoneReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    new NewMessageAppendTask().execute(intent);
                }
            };
            this.registerReceiver(IMDownloadDoneReceiver, intentFilter);
        }
        // Starts a fetch whose completion is announced by the broadcast that the receiver above
        // listens for.
        messageService.downloadContactMessage();
    }

    /**
     * Builds an outgoing message carrying both identities, the conversation key, chat category,
     * read flag, uploading status and the current send time. Callers add the type and content. The
     * rowid is left for SendMessageTask to assign.
     */
    private ChatMessage defaultMessage() {
        ChatMessage message = new ChatMessage();
        message.setUniqueId(uniqueId);
        // The local id is the current time in milliseconds.
        message.setLocalId(System.currentTimeMillis());
        message.setCategory(ChatMessage.MessageCategory.chat);

        message.setReceiverType(receiverType);
        message.setIsRead(true);               //读标识

        message.setSenderId(senderId);
        message.setSenderName(senderName);
        message.setSenderPortrait(senderPortrait);

        message.setReceiverId(receiverId);
        message.setReceiverName(receiverName);
        message.setReceiverPortrait(receiverPortrait);

        //默认为上传中
        message.setStatus(ChatMessage.MessageStatus.uploading);
        message.setSendTime(new Date());

        return message;
    }

    /**
     * Returns senderId, the identity used for outgoing messages in this chat.
     */
    public String getCurrentUserId() {
        return senderId;
    }

    /**
     * On each press it hides the keyboard and collapses the more panel when the press lands
     * outside the focused input or button; the event is then dispatched as usual.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                if (chat_input_more_layout.getVisibility() == View.VISIBLE) {
                    chat_input_more_layout.setVisibility(View.GONE);
                }
            }
             // DOWN events go to the superclass dispatch, which also calls onUserInteraction.
             return super.dispatchTouchEvent(ev);
        }
        // Other events are dispatched the same way the Activity default does: the window first,
        // then onTouchEvent.
        return getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
    }

    /**
     * Returns true when the view is an EditText, Button or ImageButton and the event lies outside
     * its on-screen bounds. A null view matches none of these types, so it yields false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean hideInput = false;
        if ((v != null && (v instanceof EditText)) || (v instanceof Button) || (v instanceof ImageButton)) {
            int[] leftTop = { 0, 0 };
            // Compares the view's window position with the event coordinates. For a field at left
            // 0, top 1700 and size 1080x120, a touch at y=1650 lies outside, so the method returns
            // true.
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            hideInput = !(event.getX() > left && event.getX() < right
            && event.getY() > top && event.getY() < bottom);
        }
        return hideInput;
    }

    /**
     * Asks the input method to close any keyboard attached to this view's window.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        chat_input_more_layout.setVisibility(View.GONE);
        // Any result code other than RESULT_CANCELED is handled as a result. The more panel is
        // collapsed either way.
        if (resultCode != RESULT_CANCELED) {
            String uri=null;
            switch(requestCode) {
                case ALBUM_RESULT://图片
                    // A gallery pick returns its content Uri in the result intent.
                    uri = getPictureUri(data.getData());
                    break;
                case CAMERA_RESULT://拍照
                    // The camera result carries no Uri of its own, so the one stored before
                    // launching the camera is used.
                    uri = getPictureUri(imageFileUri);
                    break;
                case MICRO_REPORT_RESULT:
                     // A micro-report is sent only when the editor returned non-null content.
                     String content= data.getExtras().getString("content");
                     if(content != null){
                         ChatMessage message = defaultMessage();
                         message.setType(ChatMessage.MessageType.microReport);
                         message.setContent(content);
                         sendMessage(message);
                     }
                    break;
            };

            // Only the two picture cases set uri; a path that could not be resolved sends nothing.
            if (uri != null) {
                ChatMessage message = defaultMessage();
                message.setType(ChatMessage.MessageType.image);
                message.setLocalContent(uri);
                sendMessage(message);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the DATA column of the first row. When the
     * query returns no cursor, the Uri text itself is used.
     */
    private String getPictureUri(Uri uriArg) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        // Queries the content resolver for just the DATA column of this Uri.
        Cursor cursor = getContentResolver().query(uriArg, filePathColumn, null, null, null);
        String uriStr;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // An empty cursor or a missing column yields null instead of throwing.
            uriStr = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
        } else {
            uriStr = uriArg.toString();
        }

        if (uriStr != null && uriStr.startsWith("file://")) {
            uriStr = uriStr.substring(7);
        }
        return uriStr;
    }

    /**
     * Runs on the send task's worker thread. It downsamples the image, shrinks it to about 200 KB
     * of JPEG, and rewrites the file at that path in place. A failed decode leaves the file
     * untouched.
     */
    private void didImage(String uriStr) {
        Bitmap bmp = resizeImageByScale(uriStr);
        if (bmp != null) {
            bmp = compressImage(bmp);
            saveImage(uriStr, bmp);
            bmp.recycle();
        }
    }

    /**
     * Deletes any existing file and writes the bitmap as JPEG at quality 100. On an IOException
     * the trace is printed, and the original may already be gone.
     */
    private void saveImage(String path, Bitmap bmp) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes a target size that keeps the aspect ratio, sets the short side to at least 45
     * pixels, and caps it by display-derived limits. Then it saves the result beside path with a
     * "_small.jpg" suffix.
     */
    private void saveSmallImage(Bitmap bmp, String path) {
        double width = bmp.getWidth();
        double height = bmp.getHeight();

        // dh is read from the display width and dw from its height; the limits below use these
        // values as they are.
        int dh = getWindowManager().getDefaultDisplay().getWidth();
        int dw = getWindowManager().getDefaultDisplay().getHeight();

        double limitHeight = dh * 0.2;
        double limitWidth = dw * 0.3;
        
        double scale = width / height;
        // For a 4000x3000 image on a 1080x1920 display: scale is 1.33, height is capped at 216,
        // width becomes 288, which is under the 576 limit, so the target is 288x216.
        if (scale > 1) {
            if (height < 45) {
                height = 45;
            } else if (height > limitHeight) {
                height = limitHeight;
            }
            width = height * scale;
            if (width > limitWidth) {
                width = limitWidth;
            }
        } else {
            if (width < 45) {
                width = 45;
            } else if (width > limitWidth) {
                width = limitWidth;
            }
            height = width / scale;
            if (height > limitHeight) {
                height = limitHeight;
            }
        }
        
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        Bitmap smallBmp = Bitmap.createBitmap(bmp, 0, 0, (int) width, (int) height, matrix, true);
        
        saveImage(path + "_small.jpg", smallBmp);
        smallBmp.recycle();
    }

    /**
     * Uses a bounds-only decode to read the image size, then decodes again with a sample size. For
     * a 4000x3000 image with dh 1080 and dw 1920, both ratios come to 3. The decoder rounds sample
     * sizes down to a power of two, so 3 becomes 2.
     */
    private Bitmap resizeImageByScale(String uriStr) {    
        int hRatio = 1;
        int wRatio = 1;
        int dh = getWindowManager().getDefaultDisplay().getWidth();
        int dw = getWindowManager().getDefaultDisplay().getHeight();
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills in only outWidth and outHeight and returns
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uriStr, options);
        hRatio = (int) Math.ceil(options.outHeight / (float) dh);
        wRatio = (int) Math.ceil(options.outWidth / (float) dw);

        // A sample size is set only when the image exceeds a limit in some direction; the larger
        // ratio wins, so both dimensions fit.
        if(hRatio > 1 || wRatio > 1) {
            if(hRatio > wRatio) {
                options.inSampleSize = hRatio;
            } else {
                options.inSampleSize = wRatio;
            }
        }

        // Cleared so the second decode returns real pixels.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(uriStr, options);
    }

    /**
     * Re-encodes at falling quality until the JPEG is at most 200 KB by integer kilobytes, which
     * is up to 205823 bytes. The first pass in the loop repeats quality 100, then tries 90 and
     * lower. The loop stops after quality 10.
     */
    private Bitmap compressImage(Bitmap image) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // The size check uses integer kilobytes: 205824 bytes gives 201, which is over the limit,
        // and 205823 gives 200, which passes.
        while (baos.toByteArray().length / 1024 > 200) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
            if(options == 0) {
                break;
            }
        }
        // Decodes the final bytes back to a bitmap, so the quality loss is kept when saveImage
        // writes it again.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Configures the global ImageLoader instance: images are limited to 1080x1920 in memory and on
     * disk, there are 3 worker threads at reduced priority, a 50 MB disk cache holds up to 100
     * files, and tasks run newest first.
     */
    public static void initImageLoader(Context context) {
        StorageUtils.getOwnCacheDirectory(context, "akso/Cache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .memoryCacheExtraOptions(1080, 1920) 
            .diskCacheExtraOptions(1080, 1920, null)
            .threadPoolSize(3)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheSize(50 * 1024 * 1024)
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .diskCacheFileCount(100)
            .build();
        // Sets the configuration on the library's single global instance.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Encodes the WAV recording to Speex beside it and returns the new path: "/x/123.wav" gives
     * "/x/123.spx".
     */
    private String compressAudio(String filePath) {
        String temp = filePath;
        // replace changes every ".wav" in the path, not only the suffix.
        filePath = filePath.replace(".wav", ".spx");
        speex.speexenc(temp, filePath);
        return filePath;
    }

    /**
     * Off the main thread, it prepares image or voice files and stores new messages; it then
     * starts the upload back on the main thread.
     */
    class SendMessageTask extends AsyncTask<ChatMessage, Integer, ChatMessage> {
        @Override
        protected ChatMessage doInBackground(ChatMessage... params) {
            ChatMessage message = params[0];

            // Images are rewritten in place and voice is encoded to Speex before the message is
            // stored.
            if (message.getType() == ChatMessage.MessageType.image) {
                didImage(message.getLocalContent());
            } else if (message.getType() == ChatMessage.MessageType.voice) {
                compressAudio(message.getLocalContent());
            }

            //rowid不为0说明是重发，不需要再保存数据 
            if (message.getRowid() == 0) {
                // Only a message with rowid 0 is stored and inserted here. The new rowid is what
                // refreshStatus uses later to find it, and addMessages blocks until the row is
                // visible.
                long rowid = messageService.localAddMessage(message);
                message.setRowid(rowid);
                addMessages(0, Collections.singletonList(message));
            }
            return message;
        }

        @Override
        protected void onPostExecute(ChatMessage message) {
            super.onPostExecute(message);
            // The upload starts only after the local insert, so the rowid that refreshStatus
            // matches on is already set.
            new AsyncUploadMessageTask().execute(message);
            listAdapter.notifyDataSetChanged();
            locateBottom();
        }
    }

    class AsyncUploadMessageTask extends AsyncTask<ChatMessage, Integer, ChatMessage> {
        @Override
        protected ChatMessage doInBackground(ChatMessage... params) {
            // Uploads off the main thread; the returned message supplies the new status and server
            // id.
            return messageService.remoteUploadMessage(params[0]);
        }

        @Override
        protected void onPostExecute(ChatMessage message) {
            // Runs on the main thread, where the shared list and the adapter can be changed.
            refreshStatus(message);
        }
    }

    /**
     * playAudio calls this right after playback begins, letting a list item update its view.
     */
    public interface OnStartListener {
        public void onStart();
    }

    /**
     * A null player reads as not playing.
     */
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    /**
     * Tapping the clip that is playing stops it, tapping another clip switches to it, and when
     * nothing is playing the tapped clip starts. With rowid 7 playing, tapping 9 stops 7 and
     * starts 9, and tapping 7 only stops it.
     */
    public void playOrStop(long rowid, String path, OnStartListener startListener, MediaPlayer.OnCompletionListener listener) {
        if(isPlaying()) {
            stopPlay();
            // playingMessageId is not cleared on stop, so this compares against the last clip that
            // was started.
            if(playingMessageId != rowid) {
                playAudio(path, startListener, listener);
                playingMessageId = rowid;
            }
        } else {
            playAudio(path, startListener, listener);
            playingMessageId = rowid;
        }
    }

    /**
     * Preparation is synchronous on the calling thread. Any of the caught errors leaves the player
     * reset without firing either listener. startListener must be non-null.
     */
    public void playAudio(String path, OnStartListener startListener, MediaPlayer.OnCompletionListener listener) {
        try {
            // reset returns the shared player to its idle state, so a new data source can be set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            startListener.onStart();
            // The listener is also kept in a field, so stopPlay can invoke it.
            mediaPlayer.setOnCompletionListener(listener);
            playerCompletionListener = listener;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a clip is playing.
     */
    public void stopPlay() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();

            // reset ends playback without a completion callback, so the listener is called here to
            // give a stop the same effect as a natural end.
            if(playerCompletionListener != null) {
                playerCompletionListener.onCompletion(mediaPlayer);
            }
        }
    }

    public String getReceiverName() {
        return receiverName;
    }

    /**
     * The null check covers calls made before init has created the service.
     */
    public void updateMessageRead() {
        if (messageService != null) {
            messageService.localUpdateRead(uniqueId);
        }
    }

    //append list
    class NewMessageAppendTask extends AsyncTask<Intent, Integer, Integer> {
        /**
         * Runs after each download broadcast and inserts the new rows at the head of the list
         * through addMessages.
         */
        @Override
        protected Integer doInBackground(Intent... params) {
            int size = messageList.size();
            // An empty list loads the latest page of 20, as init does.
            if(size == 0) {
                //如果原来为空,则重新获取一页
                addMessages(0, messageService.localLastMessages(uniqueId, 20));
            } else {
                //如果原来不为空,则获取相对于原来的增量数据
                ChatMessage first = messageList.getFirst();
                // Otherwise it fetches up to 99999 rows relative to the current newest rowid,
                // using the flag value true, which differs from the history query.
                List<ChatMessage> newList = messageService.localLastMessages(uniqueId, 99999, first.getRowid(), true);
                addMessages(0, newList);
            }            
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            listAdapter.notifyDataSetChanged();
        }
    }

    //pull list view
    class LoadHistoryTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Loads one page of older rows for pull-to-refresh and returns the index to select
         * afterwards.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            int size = messageList.size();
            // An empty list loads the latest page of 20, and the position is based on the whole
            // list.
            if(size == 0) {
                //如果原来为空,则重新获取一页
                addMessages(0, messageService.localLastMessages(uniqueId, 20));
                size = messageList.size();
            } else {
                ChatMessage lastElement = messageList.getLast();
                // Queries up to 20 rows relative to the oldest loaded rowid, with the flag false.
                List<ChatMessage> messageHistory = messageService.localLastMessages(uniqueId, 20, lastElement.getRowid(), false);
                // Older rows are appended after the current last element, at index size.
                addMessages(size, messageHistory);
                size = messageHistory.size();
            }

            // For example, with 20 rows shown and 15 older ones loaded, size becomes 15 and the
            // position is 14; an empty page gives 0.
            int pos;
            if (size > 0) {
                pos = size - 1;
            } else {
                pos = 0;
            }
            return pos;
        }

        /**
         * On the main thread it stops the refresh spinner, notifies the adapter and selects the
         * computed position.
         */
        @Override
        protected void onPostExecute(Integer pos) {
            super.onPostExecute(pos);
            swipeRefreshLayout.setRefreshing(false);
            listAdapter.notifyDataSetChanged();
            listView.setSelection(pos);
        }
    }
}
