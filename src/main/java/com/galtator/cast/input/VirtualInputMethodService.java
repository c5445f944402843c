package com.galtator.cast.input;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;

import java.util.Arrays;

import org.json.JSONObject;

public final class VirtualInputMethodService extends InputMethodService {
    static VirtualInputMethodService current;
    static int generation = 1;
    private static int diagnostics;

    private boolean editing;
    private float[] caret;
    private int caretSelection = -1;
    private boolean attachTokenPresent;

    /**
     * Returns the display id of a context's display: -1 when the context or its display is null,
     * -2 when asking for the display throws.
     */
    private static int displayOf(Context context) {
        if (context == null) return -1;
        try {
            Display display = context.getDisplay();
            return display == null ? -1 : display.getDisplayId();
        } catch (RuntimeException error) {
            return -2;
        }
    }

    /**
     * Logs one JSON line of input-method state. The static counter allows at most 48 log calls per
     * process and keeps counting past that without logging.
     */
    static void diagnostic(String callback) {
        // Post-increment: calls 0 through 47 log, later calls return early.
        if (diagnostics++ >= 48) {
            return;
        }
        VirtualInputMethodService service = current;
        try {
            // Every probe checks current for null, so this also works before onCreate and after
            // onDestroy.
            EditorInfo info = service == null ? null : service.getCurrentInputEditorInfo();
            InputBinding binding = service == null ? null : service.getCurrentInputBinding();
            Window window = service == null || service.getWindow() == null
                    ? null : service.getWindow().getWindow();
            View decor = window == null ? null : window.peekDecorView();
            String packageName = info == null || info.packageName == null ? "" : info.packageName;
            Log.i("VMOSInputState", new JSONObject()
                    .put("callback", callback)
                    .put("generation", generation)
                    .put("self_display_id", displayOf(service))
                    .put("base_display_id", displayOf(service == null ? null : service.getBaseContext()))
                    .put("window_context_display_id", displayOf(window == null ? null : window.getContext()))
                    .put("decor_display_id", decor == null || decor.getDisplay() == null
                            ? -1 : decor.getDisplay().getDisplayId())
                    .put("attachment_token_present", service != null && service.attachTokenPresent)
                    .put("window_token_present",
                            window != null && window.getAttributes().token != null)
                    .put("binding_uid", binding == null ? -1 : binding.getUid())
                    .put("binding_pid", binding == null ? -1 : binding.getPid())
                    .put("editor_package_name", packageName.substring(
                            0, Math.min(255, packageName.length())))
                    .put("editing", service != null && service.editing)
                    .put("connection_present",
                            service != null && service.getCurrentInputConnection() != null)
                    .toString());
        } catch (Exception error) {
            // Any failure while probing or building the JSON falls back to a plain line naming the
            // exception class.
            Log.i("VMOSInputState", "callback=" + callback + " probe_error="
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Every state change bumps the generation and drops the cached caret. Callers holding an older
     * generation then fail matches() and can no longer read the caret or commit text.
     */
    private void changed(String source) {
        // Once the generation counter saturates, editing is turned off
        // instead of wrapping around.
        if (generation == Integer.MAX_VALUE) {
            editing = false;
        } else {
            generation++;
        }
        caret = null;
        caretSelection = -1;
        diagnostic(source);
        // Publishing happens after the state update so the broker sees the new generation and the
        // cleared caret.
        BrokerReceiver.publish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance as current before the first change so the diagnostic logs its
        // state.
        current = this;
        changed("onCreate");
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        return new InputMethodImpl() {
            @Override
            public void attachToken(IBinder token) {
                // Recorded before super.attachToken so the "before" diagnostic already reports
                // whether a token arrived.
                attachTokenPresent = token != null;
                diagnostic("beforeAttachToken");
                super.attachToken(token);
                diagnostic("afterAttachToken");
                // The posted probe runs on the main looper after attachment finishes. It is
                // skipped when another instance has replaced this one meanwhile.
                new Handler(getMainLooper()).post(() -> {
                    if (current == VirtualInputMethodService.this) {
                        diagnostic("afterAttachToken:posted");
                    }
                });
            }
        };
    }

    @Override
    public void onBindInput() {
        super.onBindInput();
        diagnostic("onBindInput");
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // editing must be set before changed() so the published state shows an active editor.
        editing = true;
        changed(restarting ? "onStartInput:restart" : "onStartInput");
        requestCaret();
    }

    private void requestCaret() {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        try {
            // Tries the overload that takes a filter (the insertion marker) first. If that request
            // is refused, it falls back to the older two-argument form.
            boolean requested = connection.requestCursorUpdates(
                    InputConnection.CURSOR_UPDATE_IMMEDIATE
                            | InputConnection.CURSOR_UPDATE_MONITOR,
                    InputConnection.CURSOR_UPDATE_FILTER_INSERTION_MARKER);
            if (!requested) {
                requested = connection.requestCursorUpdates(
                        InputConnection.CURSOR_UPDATE_IMMEDIATE
                                | InputConnection.CURSOR_UPDATE_MONITOR);
            }
            diagnostic("cursorRequest:" + requested);
        } catch (RuntimeException ignored) {
            diagnostic("cursorUpdatesUnavailable");
        }
    }

    @Override
    public void onFinishInput() {
        // State is cleared and published before super runs, while the editor info is still
        // readable for the diagnostic.
        editing = false;
        changed("onFinishInput");
        super.onFinishInput();
    }

    @Override
    public void onUnbindInput() {
        editing = false;
        changed("onUnbindInput");
        super.onUnbindInput();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changed("onConfigurationChanged");
        requestCaret();
    }

    @Override
    public void onDestroy() {
        editing = false;
        changed("onDestroy");
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        // The input view is always shown, even with a hardware keyboard, so the service keeps a
        // window on the display.
        return true;
    }

    @Override
    public View onCreateInputView() {
        // The input view is a one-pixel-high placeholder and draws no keyboard.
        View placeholder = new View(this);
        placeholder.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return placeholder;
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        View decor = getWindow() == null || getWindow().getWindow() == null
                ? null : getWindow().getWindow().peekDecorView();
        int height = decor == null ? 0 : decor.getHeight();
        // Report content starting one pixel above the bottom of the window,
        // with an empty touchable region.
        int content = Math.max(0, height - 1);
        outInsets.contentTopInsets = content;
        outInsets.visibleTopInsets = content;
        outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
        // With an empty region, touches go through to the app beneath.
        outInsets.touchableRegion.setEmpty();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return false;
    }

    @Override
    public void onUpdateCursorAnchorInfo(CursorAnchorInfo info) {
        super.onUpdateCursorAnchorInfo(info);
        diagnostic("cursorAnchor:" + (info == null ? "absent" :
                "flags=" + info.getInsertionMarkerFlags() + ":collapsed="
                        + (info.getSelectionStart() == info.getSelectionEnd())
                        + ":finite="
                        + Float.isFinite(info.getInsertionMarkerHorizontal())));
        float[] next = null;
        // A caret is kept only for a collapsed, non-negative selection whose insertion marker has
        // a visible region.
        if (editing && info != null && info.getSelectionStart() >= 0
                && info.getSelectionStart() == info.getSelectionEnd()
                && (info.getInsertionMarkerFlags() & CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION) != 0) {
            float x = info.getInsertionMarkerHorizontal();
            float top = info.getInsertionMarkerTop();
            float bottom = info.getInsertionMarkerBottom();
            if (Float.isFinite(x)
                    && Float.isFinite(top)
                    && Float.isFinite(bottom) && bottom > top) {
                next = new float[]{x, top, x, bottom};
                // Maps the line from view-local to screen coordinates using the anchor's matrix.
                info.getMatrix().mapPoints(next);
                for (float value : next) {
                    if (!Float.isFinite(value)
                            || Math.abs(value) > 65536f) {
                        next = null;
                        break;
                    }
                }
                // Reject a caret line shorter than one pixel after transformation.
                if (next != null && Math.hypot(next[2] - next[0], next[3] - next[1]) < 1.0) {
                    next = null;
                }
            }
        }
        // The selection index is stored together with the caret so onUpdateSelection can tell when
        // the caret is out of date.
        caretSelection = next == null ? -1 : info.getSelectionStart();
        // Publishes only when the line actually changed; two null values count as equal.
        if (!Arrays.equals(caret, next)) {
            caret = next;
            BrokerReceiver.publish();
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // Any non-collapsed selection, or a move away from the offset the caret was captured at,
        // drops the caret.
        if (caret != null && (newSelStart != newSelEnd || newSelStart != caretSelection)) {
            caret = null;
            caretSelection = -1;
            BrokerReceiver.publish();
        }
        // A fresh caret is requested only when the collapsed selection actually moved.
        if (editing && newSelStart >= 0 && newSelStart == newSelEnd
                && (newSelStart != oldSelStart || newSelEnd != oldSelEnd)) {
            requestCaret();
        }
    }

    // Returns a copy of the caret line only while the display, editor package
    // and generation still match.
    float[] caret(int display, String packageName, int editorGeneration) {
        return matches(display, packageName, editorGeneration) && caret != null ? caret.clone() : null;
    }

    boolean matches(int display, String packageName, int editorGeneration) {
        EditorInfo info = getCurrentInputEditorInfo();
        // MAX_VALUE is the saturated generation and never matches, even when the caller passes the
        // same value. Display ids of 0 or below are rejected.
        return editing && generation != Integer.MAX_VALUE && generation == editorGeneration
                && getDisplay() != null
                && getDisplay().getDisplayId() == display && display > 0
                && info != null && packageName.equals(info.packageName)
                && getCurrentInputConnection() != null;
    }

    /**
     * Commits only for the exact display, package and generation the caller saw. The cursor is
     * placed after the committed text.
     */
    boolean commit(int display, String packageName, int editorGeneration, String value) {
        if (!matches(display, packageName, editorGeneration)) return false;
        InputConnection connection = getCurrentInputConnection();
        return connection != null && connection.commitText(value, 1);
    }
}
