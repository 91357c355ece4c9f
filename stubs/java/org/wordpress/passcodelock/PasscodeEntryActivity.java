// Stand-in part of the PasscodeLock library (org.wordpress.passcodelock, not served by any
// registry): the shared screen of its passcode activities, built in code: a prompt
// (android.R.id.message) and a four-digit entry field (android.R.id.edit).
package org.wordpress.passcodelock;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

abstract class PasscodeEntryActivity extends AppCompatActivity {
    static final int PASSCODE_LENGTH = 4;

    protected LinearLayout root;
    protected TextView prompt;
    protected EditText entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        prompt = new TextView(this);
        prompt.setId(android.R.id.message);
        prompt.setGravity(Gravity.CENTER);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        entry = new EditText(this);
        entry.setId(android.R.id.edit);
        entry.setGravity(Gravity.CENTER);
        entry.setEms(4);
        entry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSCODE_LENGTH)});
        entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < PASSCODE_LENGTH) {
                    return;
                }
                String passcode = s.toString();
                s.clear();
                if (TextUtils.isDigitsOnly(passcode)) {
                    onPasscodeEntered(passcode);
                }
            }
        });

        root.addView(prompt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    DefaultAppLock appLock() {
        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(getApplication());
        return AppLockManager.getInstance().getCurrentAppLock();
    }

    /** Called with each four digits typed; the field is empty again by then. */
    abstract void onPasscodeEntered(String passcode);
}
