package com.galtator.cast.input;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Does Android's part for the tests: the shell caller, a virtual display, an editor and the looper. */
abstract class ShellHost {
    static final String TARGET = "com.example.editor";
    static final int SHELL_PID = 4242;

    /** The shell caller's callback binder: records each event Bundle. */
    static class Callback extends Binder {
        final String token = UUID.randomUUID().toString();
        final List<Bundle> events = new ArrayList<>();
        IBinder broker;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.galtator.cast.input.Callback.v1");
            events.add(data.readBundle(getClass().getClassLoader()));
            return true;
        }

        Bundle last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Callback> owners = new ArrayList<>();
    int display;
    Context displayContext;
    ServiceController<VirtualInputMethodService> service;
    EditText editor;

    @Before
    public void shell() {
        ShadowBinder.setCallingUid(2000);
        ShadowBinder.setCallingPid(SHELL_PID);
        display = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        displayContext = app.createDisplayContext(app.getSystemService(DisplayManager.class).getDisplay(display));
    }

    @After
    public void release() throws RemoteException {
        ShadowBinder.setCallingUid(2000);
        ShadowBinder.setCallingPid(SHELL_PID);
        for (Callback owner : owners) call(owner.broker, 2, request(owner.token));
        if (service != null) service.destroy();
        // Lets pending handshakes and relays expire, as they would after the test on a device.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    Callback bootstrap(Callback callback, String token) {
        Bundle extras = new Bundle();
        extras.putBinder("callback", callback);
        extras.putString("owner_token", token);
        app.sendBroadcast(new Intent("com.galtator.cast.input.BOOTSTRAP").putExtras(extras));
        ShadowLooper.idleMainLooper();
        Bundle ready = callback.last();
        callback.broker = ready == null ? null : ready.getBinder("broker");
        return callback;
    }

    /** Bootstraps a new owner and registers it for the display; it is unregistered after the test. */
    Callback register(Callback callback, boolean caret) throws RemoteException {
        bootstrap(callback, callback.token);
        Parcel data = request(callback.token);
        data.writeInt(1);
        data.writeInt(display);
        data.writeString(TARGET);
        data.writeStrongBinder(callback);
        if (caret) data.writeInt(1);
        call(callback.broker, 1, data);
        owners.add(callback);
        ShadowLooper.idleMainLooper();
        return callback;
    }

    static Parcel request(String token) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.galtator.cast.input.Broker.v1");
        data.writeString(token);
        return data;
    }

    static boolean call(IBinder broker, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            broker.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply.readInt() == 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** A caret at the given selection: a 20-pixel insertion marker at (5, 5), moved by (10, 20) on screen. */
    static CursorAnchorInfo anchor(int selection) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(10f, 20f);
        return new CursorAnchorInfo.Builder()
                .setSelectionRange(selection, selection)
                .setInsertionMarkerLocation(5f, 5f, 20f, 25f, CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION)
                .setMatrix(matrix)
                .build();
    }

    /** Starts the input method on the display with a real EditText's connection, as the system does. */
    VirtualInputMethodService startEditor() {
        service = Robolectric.buildService(VirtualInputMethodService.class);
        ReflectionHelpers.setField(service.get(), "mBase", displayContext);
        service.create();
        editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(info);
        info.packageName = TARGET;
        service.get().onCreateInputMethodInterface().startInput(connection, info);
        return service.get();
    }
}
