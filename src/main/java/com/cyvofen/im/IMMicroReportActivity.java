/*
 * Lets the user write a text report of up to 500 characters and hands it back to the activity that
 * started this screen. A text watcher keeps a remaining-characters counter current and turns the
 * OK menu item on or off as the text becomes non-empty or empty. Choosing OK puts the text into
 * the launching Intent under "content", sets result code 22 and finishes. Leaving by back or the
 * Up arrow with text present first asks for confirmation, and text is discarded only if the user
 * accepts.
 */
package com.cyvofen.im;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

public class IMMicroReportActivity extends Activity {
    /**
     * Passed to setResult as the result code, in place of RESULT_OK, when the report is confirmed.
     */
    private static final int MICRO_REPORT_RESULT = 22;
    private EditText im_micro_report_content;
    private TextView im_micro_report_content_size;
    private MenuItem okItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        ActionBar bar = getActionBar();
        // Enables the Up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        // Must run before the findViewById calls below, which return views from this layout.
        setContentView(R.layout.im_micro_report_activity_layout);
        setTitle(R.string.im_chat_input_more_text_microreport);
        im_micro_report_content = findViewById(R.id.im_micro_report_content);
        im_micro_report_content_size = findViewById(R.id.im_micro_report_content_size);
        im_micro_report_content.addTextChangedListener(new TextWatcher() {
            // Holds the latest text handed to the watcher; by afterTextChanged it is the new text,
            // whose length drives the counter.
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
                // okItem is only assigned in onCreateOptionsMenu; text restored before the menu
                // exists only sets the counter. Example: 120 characters shows 380. Above 500 neither
                // branch runs, and the counter and button keep their last state.
                int len = temp.length();
                // Shows the number of characters still allowed out of 500
                if (len > 0 && len < 501) {
                    im_micro_report_content_size.setText("" + (500 - len));
                    if (okItem != null) {
                        okItem.setEnabled(true);
                    }
                } else if (len == 0) {
                    if (okItem != null) {
                        okItem.setEnabled(false);
                    }
                    im_micro_report_content_size.setText("500");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.im_micro_report_menu, menu);
        // Takes the first menu item as the OK button, and sets its state from text that may
        // already be in the field, so the button is correct even if typing happened before the
        // menu was built.
        okItem = menu.getItem(0);
        okItem.setEnabled(im_micro_report_content.length() > 0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // Routes the Up arrow through the same confirmation as the back key.
            this.onBackPressed();
        } else if (item.getItemId() == R.id.im_micro_report_button_ok) {
            // Reuses the launching Intent, so the result also carries whatever extras it was
            // started with.
            Intent intent = getIntent();
            intent.putExtra("content", im_micro_report_content.getText().toString());
            setResult(MICRO_REPORT_RESULT, intent);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Empty text leaves at once; any text shows the discard dialog instead.
        if (im_micro_report_content.length() == 0) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.im_micro_report_alert).setPositiveButton(R.string.im_chat_input_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Calls back() rather than onBackPressed(), which would land in this override
                    // again and, with text still present, reopen the dialog.
                    back();
                }
            }).setNegativeButton(R.string.im_chat_input_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Goes straight to the platform back handling, skipping the empty-text check and dialog above.
     */
    private void back() {
        super.onBackPressed();
    }
}
