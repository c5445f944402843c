package com.galtator.cast.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrokerReceiverTest extends ShellHost {

    @Test
    public void bootstrapHandsOutTheBroker() throws Exception {
        Callback callback = bootstrap(new Callback(), UUID.randomUUID().toString());
        Bundle ready = callback.last();
        assertEquals("broker_ready", ready.getString("event"));
        assertEquals(1, ready.getInt("caret_protocol"));
        Parcel reply = Parcel.obtain();
        assertTrue(callback.broker.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals("com.galtator.cast.input.Broker.v1", reply.readString());
    }

    @Test
    public void bootstrapIgnoresBadTokenOrMissingCallback() {
        Callback callback = bootstrap(new Callback(), UUID.randomUUID().toString().toUpperCase());
        assertTrue(callback.events.isEmpty());
        Bundle extras = new Bundle();
        extras.putString("owner_token", UUID.randomUUID().toString());
        app.sendBroadcast(new Intent("com.galtator.cast.input.BOOTSTRAP").putExtras(extras));
        ShadowLooper.idleMainLooper();
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void registrationReportsReadyEditorWithCaret() throws Exception {
        startEditor().onUpdateCursorAnchorInfo(anchor(0));
        Bundle state = register(new Callback(), true).last();
        assertEquals("ime_state", state.getString("event"));
        assertEquals("ready", state.getString("status"));
        assertEquals(VirtualInputMethodService.generation, state.getInt("editor_generation"));
        assertTrue(state.getBoolean("caret_visible"));
        assertEquals(15f, state.getFloat("caret_x"), 0f);
        assertEquals(25f, state.getFloat("caret_y"), 0f);
        assertEquals(15f, state.getFloat("caret_bottom_x"), 0f);
        assertEquals(45f, state.getFloat("caret_bottom_y"), 0f);
    }

    @Test
    public void registrationRefusesOtherCallersAndASecondOwnerOfTheDisplay() throws Exception {
        Callback first = register(new Callback(), false);
        assertEquals("inactive", first.last().getString("status"));
        Callback second = register(new Callback(), false);
        assertEquals(1, second.events.size());
        ShadowBinder.setCallingUid(1000);
        assertThrows(SecurityException.class, () -> call(first.broker, 1, request(first.token)));
    }

    @Test
    public void committedTextLandsInTheEditor() throws Exception {
        startEditor();
        Callback owner = register(new Callback(), false);
        assertTrue(commit(owner, 1, owner.last().getInt("editor_generation"), 60_000));
        assertEquals("hello", editor.getText().toString());
    }

    @Test
    public void commitRefusesStaleRequestsExpiryAndEditor() throws Exception {
        startEditor();
        Callback owner = register(new Callback(), false);
        int generation = owner.last().getInt("editor_generation");
        commit(owner, 5, generation + 1, 60_000);
        assertEquals("stale_editor", owner.last().getString("reason"));
        commit(owner, 5, generation, 60_000);
        assertEquals("stale_request", owner.last().getString("reason"));
        commit(owner, 6, generation, -1);
        assertEquals("timeout", owner.last().getString("reason"));
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void focusRelaySucceedsOnceFocusedAndAFrameIsCommitted() throws Exception {
        Callback owner = register(new Callback(), false);
        String nonce = prepare(owner, 1);
        assertTrue(owner.last().getBoolean("success"));
        ActivityController<FocusRelayActivity> relay = startRelay(owner, nonce, 1);
        View decor = relay.get().getWindow().getDecorView();
        ((ShadowViewRootImpl) Shadow.extract(decor.getViewRootImpl())).callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        ArrayList<Runnable> frames = ReflectionHelpers.callInstanceMethod(
                decor.getViewTreeObserver(), "captureFrameCommitCallbacks");
        for (Runnable frame : frames) frame.run();
        assertTrue(relay.get().isFinishing());
        relay.pause().stop().destroy();
        assertEquals("relay_result", owner.last().getString("event"));
        assertTrue(owner.last().getBoolean("success"));
    }

    @Test
    public void relayWithForeignExtrasFinishesAndTimesOut() throws Exception {
        Callback owner = register(new Callback(), false);
        prepare(owner, 1);
        prepare(owner, 2);
        assertEquals("relay_prepared", owner.last().getString("event"));
        assertFalse(owner.last().getBoolean("success"));
        assertTrue(startRelay(owner, UUID.randomUUID().toString(), 1).get().isFinishing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("relay_result", owner.last().getString("event"));
        assertEquals("timeout", owner.last().getString("reason"));
    }

    @Test
    public void closingThePendingRelayFinishesItAndRevokesTheOwner() throws Exception {
        startEditor();
        Callback owner = register(new Callback(), false);
        ActivityController<FocusRelayActivity> relay = startRelay(owner, prepare(owner, 1), 1);
        int seen = owner.events.size();
        assertTrue(call(owner.broker, 5, request(owner.token)));
        assertTrue(relay.get().isFinishing());
        relay.pause().stop().destroy();
        commit(owner, 1, VirtualInputMethodService.generation, 60_000);
        service.get().onFinishInput();
        ShadowLooper.idleMainLooper();
        assertEquals(seen, owner.events.size());
        assertEquals("", editor.getText().toString());
    }

    @Test
    public void unregisterIsForTheRegisteringCallerOnly() throws Exception {
        Callback owner = register(new Callback(), false);
        ShadowBinder.setCallingPid(SHELL_PID + 1);
        assertFalse(call(owner.broker, 2, request(owner.token)));
        startEditor();
        assertEquals("ready", owner.last().getString("status"));
        ShadowBinder.setCallingPid(SHELL_PID);
        assertTrue(call(owner.broker, 2, request(owner.token)));
        int seen = owner.events.size();
        service.get().onFinishInput();
        ShadowLooper.idleMainLooper();
        assertEquals(seen, owner.events.size());
    }

    @Test
    public void defaultInputMethodChangeReachesEachOwner() throws Exception {
        Callback owner = register(new Callback(), false);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("default_input_method"), null);
        ShadowLooper.idleMainLooper();
        assertEquals("default_ime_changed", owner.last().getString("event"));
    }

    @Test
    public void ownerWhoseCallbackFailsIsRemoved() throws Exception {
        Callback failing = new Callback() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                return super.onTransact(code, data, reply, flags) && events.size() < 2;
            }
        };
        register(failing, false);
        assertEquals(2, failing.events.size());
        startEditor();
        ShadowLooper.idleMainLooper();
        assertEquals(2, failing.events.size());
        assertEquals("ready", register(new Callback(), false).last().getString("status"));
    }

    private String prepare(Callback owner, int request) throws Exception {
        String nonce = UUID.randomUUID().toString();
        Parcel data = request(owner.token);
        data.writeInt(request);
        data.writeString(nonce);
        call(owner.broker, 4, data);
        ShadowLooper.idleMainLooper();
        return nonce;
    }

    private ActivityController<FocusRelayActivity> startRelay(Callback owner, String nonce, int request) {
        Intent intent = new Intent(app, FocusRelayActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                .putExtra("owner_token", owner.token)
                .putExtra("nonce", nonce)
                .putExtra("request_id", request)
                .putExtra("display_id", display);
        ActivityController<FocusRelayActivity> relay = Robolectric.buildActivity(FocusRelayActivity.class, intent);
        ReflectionHelpers.setField(relay.get(), "mBase", displayContext);
        return relay.setup();
    }

    private boolean commit(Callback owner, int request, int generation, long ttl) throws Exception {
        Parcel data = request(owner.token);
        data.writeInt(request);
        data.writeInt(generation);
        data.writeLong(SystemClock.uptimeMillis() + ttl);
        data.writeString("hello");
        boolean queued = call(owner.broker, 3, data);
        ShadowLooper.idleMainLooper();
        return queued && owner.last().getBoolean("success");
    }
}
