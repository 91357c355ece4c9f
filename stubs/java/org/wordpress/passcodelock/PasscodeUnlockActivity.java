// Stand-in for org.wordpress.passcodelock.PasscodeUnlockActivity (the PasscodeLock library's
// unlock screen with the static verified flag the app reads; served by no registry): asks for the
// passcode and lets only the right one through.
package org.wordpress.passcodelock;

import android.os.Bundle;

public class PasscodeUnlockActivity extends PasscodeEntryActivity {
    /** True once the right passcode was entered since the app last came to the foreground. */
    public static boolean verified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prompt.setText("Enter your passcode");
    }

    @Override
    void onPasscodeEntered(String passcode) {
        DefaultAppLock lock = appLock();
        if (lock.verifyPassword(passcode)) {
            verified = true;
            lock.unlock();
            setResult(RESULT_OK);
            finish();
        } else {
            prompt.setText("Wrong passcode. Try again");
        }
    }

    /** Going back must not reveal the locked app: the task goes to the background instead. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
