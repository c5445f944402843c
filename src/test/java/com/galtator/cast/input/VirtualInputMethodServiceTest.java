package com.galtator.cast.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VirtualInputMethodServiceTest extends ShellHost {

    @Test
    public void startAndFinishInputPublishNewGenerations() throws Exception {
        Callback owner = register(new Callback(), false);
        int before = owner.last().getInt("editor_generation");
        VirtualInputMethodService ime = startEditor();
        Bundle started = owner.last();
        assertEquals("ready", started.getString("status"));
        assertTrue(started.getInt("editor_generation") > before);
        ime.onFinishInput();
        assertEquals("inactive", owner.last().getString("status"));
        assertTrue(owner.last().getInt("editor_generation") > started.getInt("editor_generation"));
    }

    @Test
    public void caretFollowsCursorAnchorUntilTheSelectionMoves() throws Exception {
        VirtualInputMethodService ime = startEditor();
        Callback owner = register(new Callback(), true);
        assertFalse(owner.last().getBoolean("caret_visible"));
        ime.onUpdateCursorAnchorInfo(anchor(0));
        assertTrue(owner.last().getBoolean("caret_visible"));
        assertEquals(15f, owner.last().getFloat("caret_x"), 0f);
        assertEquals(45f, owner.last().getFloat("caret_bottom_y"), 0f);
        ime.onUpdateSelection(0, 0, 1, 1, -1, -1);
        assertFalse(owner.last().getBoolean("caret_visible"));
    }

    @Test
    public void inputWindowIsAOnePixelPassThroughPlaceholder() {
        VirtualInputMethodService ime = startEditor();
        assertTrue(ime.onEvaluateInputViewShown());
        assertFalse(ime.onEvaluateFullscreenMode());
        assertEquals(1, ime.onCreateInputView().getLayoutParams().height);
        InputMethodService.Insets insets = new InputMethodService.Insets();
        ime.onComputeInsets(insets);
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
        assertTrue(insets.touchableRegion.isEmpty());
    }

    @Test
    public void stateChangesLogOneJsonLineEachUpToTheCap() throws Exception {
        VirtualInputMethodService ime = startEditor();
        // The counter is per process and other tests have used part of it: leave room for one line.
        ReflectionHelpers.setStaticField(VirtualInputMethodService.class, "diagnostics", 47);
        ShadowLog.clear();
        ime.onFinishInput();
        ime.onUnbindInput();
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("VMOSInputState");
        assertEquals(1, lines.size());
        assertEquals(Log.INFO, lines.get(0).type);
        JSONObject line = new JSONObject(lines.get(0).msg);
        assertEquals("onFinishInput", line.getString("callback"));
        assertEquals(VirtualInputMethodService.generation - 1, line.getInt("generation"));
    }
}
