// Stand-in for org.wordpress.passcodelock.PasscodePreferencesActivity (the PasscodeLock library's
// settings screen; served by no registry in the form the app calls): turns the four-digit passcode
// on (entry and confirmation) and off (by entering the current one). Views: the state
// (android.R.id.text1), the on/off button (android.R.id.button1), the prompt and the entry field.
package org.wordpress.passcodelock;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PasscodePreferencesActivity extends PasscodeEntryActivity {
    private static final int MODE_IDLE = 0;
    private static final int MODE_ENABLE = 1;
    private static final int MODE_CONFIRM = 2;
    private static final int MODE_DISABLE = 3;

    private TextView state;
    private Button toggle;
    private int mode = MODE_IDLE;
    private String firstPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new TextView(this);
        state.setId(android.R.id.text1);
        state.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        toggle = new Button(this);
        toggle.setId(android.R.id.button1);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appLock().isPasswordLocked()) {
                    setMode(MODE_DISABLE, "Enter your passcode");
                } else {
                    setMode(MODE_ENABLE, "Enter a four-digit passcode");
                }
            }
        });
        root.addView(state, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(toggle, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setMode(MODE_IDLE, "");
    }

    private void setMode(int newMode, String message) {
        mode = newMode;
        boolean locked = appLock().isPasswordLocked();
        state.setText(locked ? "Passcode lock is on" : "Passcode lock is off");
        toggle.setText(locked ? "Turn passcode off" : "Turn passcode on");
        toggle.setEnabled(newMode == MODE_IDLE);
        entry.setVisibility(newMode == MODE_IDLE ? View.GONE : View.VISIBLE);
        prompt.setText(message);
        if (newMode != MODE_IDLE) {
            entry.requestFocus();
        }
    }

    @Override
    void onPasscodeEntered(String passcode) {
        DefaultAppLock lock = appLock();
        if (mode == MODE_ENABLE) {
            firstPasscode = passcode;
            setMode(MODE_CONFIRM, "Enter the passcode again");
        } else if (mode == MODE_CONFIRM) {
            if (passcode.equals(firstPasscode)) {
                lock.setPassword(passcode);
                lock.unlock();
                setMode(MODE_IDLE, "Passcode turned on");
            } else {
                setMode(MODE_ENABLE, "The passcodes did not match. Enter a four-digit passcode");
            }
            firstPasscode = null;
        } else if (mode == MODE_DISABLE) {
            if (lock.verifyPassword(passcode)) {
                lock.setPassword(null);
                setMode(MODE_IDLE, "Passcode turned off");
            } else {
                setMode(MODE_DISABLE, "Wrong passcode. Enter your passcode");
            }
        }
    }
}
