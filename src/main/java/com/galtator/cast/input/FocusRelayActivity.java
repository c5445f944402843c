/*
 * Runs a transparent activity that proves to the broker that a window really took focus and drew a
 * frame on the owner's display. onCreate attaches it to the broker's pending relay or finishes at
 * once. Gaining focus marks the relay focused and then waits for one committed frame, which marks
 * it committed. Losing focus or a failed step reports failure. onDestroy lets the broker settle
 * the relay's result.
 */
package com.galtator.cast.input;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public final class FocusRelayActivity extends Activity {
    private boolean authenticated;
    private boolean frameRequested;
    private boolean ending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int display = getDisplay() == null ? -1 : getDisplay().getDisplayId();
        // A restored instance, a non-root activity, or an intent missing either of the two task
        // flags is finished without touching the relay.
        if (savedInstanceState != null || !isTaskRoot() || intent == null
                || (intent.getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
                != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                || !BrokerReceiver.attachRelay(this, intent, display)) {
            finish();
            return;
        }
        // This flag gates every later broker call, including the one in onDestroy.
        authenticated = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View transparent = new View(this);
        transparent.setBackgroundColor(Color.TRANSPARENT);
        setContentView(transparent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!authenticated || ending) return;
        if (!hasFocus) {
            BrokerReceiver.relayFailed(this);
            return;
        }
        // This stops a second focus gain from registering another frame callback.
        if (frameRequested) return;
        if (!BrokerReceiver.relayFocused(this)) {
            cancelRelay();
            return;
        }
        View decor = getWindow().getDecorView();
        if (!decor.isHardwareAccelerated()) {
            BrokerReceiver.relayFailed(this);
            return;
        }
        frameRequested = true;
        decor.getViewTreeObserver().registerFrameCommitCallback(() -> runOnUiThread(() -> {
            if (ending || isDestroyed()) return;
            // On success the activity ends itself, and the success result is reported from
            // onDestroy.
            if (hasWindowFocus() && BrokerReceiver.relayFrameCommitted(this)) cancelRelay();
            else BrokerReceiver.relayFailed(this);
        }));
        decor.invalidate();
    }

    void cancelRelay() {
        // This guard makes repeat calls harmless. BrokerReceiver.finishRelay also calls this
        // method.
        if (ending) return;
        ending = true;
        if (authenticated && isTaskRoot()) finishAndRemoveTask();
        else finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The relay counts as a success only if both the focused and committed marks were set.
        if (authenticated) BrokerReceiver.relayDestroyed(this);
    }
}
