package com.galtator.cast.input;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class BrokerReceiver extends BroadcastReceiver {
    private static final String DESCRIPTOR = "com.galtator.cast.input.Broker.v1";
    private static final String CALLBACK = "com.galtator.cast.input.Callback.v1";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Semaphore QUEUE = new Semaphore(16);
    private static final Map<String, Owner> OWNERS = new LinkedHashMap<>();
    private static final Map<String, Integer> PIDS = new ConcurrentHashMap<>();
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Runnable> HANDSHAKES = new LinkedHashMap<>();
    private static final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                if (reply != null) reply.writeString(DESCRIPTOR);
                return true;
            }
            if (reply == null || (flags & FLAG_ONEWAY) != 0) return false;
            boolean result = handle(code, data);
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private boolean handle(int code, Parcel data) throws RemoteException {
            // Only the shell user of the primary user may drive the broker.
            if (Binder.getCallingUid() != Process.SHELL_UID || Process.myUid() >= 100_000)
                throw new SecurityException("Shell user 0 required");
            if (data.dataSize() > 12 * 1024) throw new IllegalArgumentException("IME request too large");
            data.enforceInterface(DESCRIPTOR);
            int pid = Binder.getCallingPid();
            String token = data.readString();
            if (token == null || !token.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("Invalid IME owner");
            // 1: register an owner for a display
            if (code == 1) {
                int device = data.readInt();
                int display = data.readInt();
                String target = data.readString();
                IBinder callback = data.readStrongBinder();
                boolean caret = data.dataAvail() == 4 && data.readInt() == 1;
                if (data.dataAvail() != 0 || device <= 0 || display <= 0 || target == null
                        || target.length() > 255
                        || !target.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                        || callback == null) {
                    throw new IllegalArgumentException("Invalid IME registration");
                }
                return post(() -> {
                    Runnable handshake = HANDSHAKES.remove(token);
                    if (handshake == null) return;
                    MAIN.removeCallbacks(handshake);
                    if (OWNERS.containsKey(token) || OWNERS.size() >= 8) return;
                    for (Owner current : OWNERS.values()) if (current.display == display) return;
                    Owner owner = new Owner(token, target, pid, device, display, callback, caret);
                    if (!startDefaultObserver()) {
                        Bundle unavailable = base(owner);
                        unavailable.putString("event", "ime_state");
                        unavailable.putString("status", "unavailable");
                        unavailable.putInt("editor_generation", 0);
                        callback(owner, unavailable);
                        return;
                    }
                    owner.death = () -> {
                        REVOKED.add(token);
                        MAIN.post(() -> remove(owner));
                    };
                    try {
                        callback.linkToDeath(owner.death, 0);
                    } catch (RemoteException e) {
                        if (OWNERS.isEmpty()) stopDefaultObserver();
                        return;
                    }
                    OWNERS.put(token, owner);
                    PIDS.put(token, pid);
                    VirtualInputMethodService.diagnostic("ownerRegistered");
                    state(owner);
                });
            }
            // 2: unregister an owner
            if (code == 2) {
                if (data.dataAvail() != 0) throw new IllegalArgumentException("Trailing IME data");
                Integer ownerPid = PIDS.get(token);
                if (ownerPid != null && ownerPid != pid) return false;
                if (ownerPid != null) REVOKED.add(token);
                CountDownLatch latch = new CountDownLatch(1);
                boolean[] stopped = new boolean[]{false};
                Runnable remove = () -> {
                    try {
                        Owner current = OWNERS.get(token);
                        stopped[0] = current == null ? (!OWNERS.isEmpty() || stopDefaultObserver())
                                : current.pid == pid && remove(current);
                    } finally {
                        latch.countDown();
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    remove.run();
                    return stopped[0];
                }
                if (!post(remove)) return false;
                try {
                    return latch.await(3, TimeUnit.SECONDS) && stopped[0];
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // 5: close the owner's pending relay
            if (code == 5) {
                if (data.dataAvail() != 0) throw new IllegalArgumentException("Trailing IME data");
                Integer ownerPid = PIDS.get(token);
                if (ownerPid == null) return true;
                if (ownerPid != pid) return false;
                REVOKED.add(token);
                CountDownLatch latch = new CountDownLatch(1);
                Runnable close = () -> {
                    try {
                        Owner current = OWNERS.get(token);
                        if (current != null && current.pid == pid && relay != null && relay.owner == current) {
                            finishRelay(relay, false, "owner_closed");
                        }
                    } finally {
                        latch.countDown();
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    close.run();
                    return true;
                }
                if (!post(close)) return false;
                try {
                    return latch.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            // 3: commit text to the focused editor
            if (code == 3) {
                int request = data.readInt();
                int generation = data.readInt();
                long expires = data.readLong();
                String text = data.readString();
                if (data.dataAvail() != 0 || request <= 0 || generation <= 0 || text == null || text.isEmpty()
                        || text.getBytes(StandardCharsets.UTF_8).length > 4096 || text.indexOf('\u0000') >= 0) {
                    throw new IllegalArgumentException("Invalid text request");
                }
                return post(() -> {
                    Owner owner = OWNERS.get(token);
                    if (owner == null || owner.pid != pid || REVOKED.contains(token)) return;
                    Bundle result = base(owner);
                    result.putString("event", "text_result");
                    result.putInt("request_id", request);
                    result.putInt("editor_generation", generation);
                    boolean success = false;
                    String reason;
                    if (request <= owner.lastRequest) {
                        reason = "stale_request";
                    } else if (SystemClock.uptimeMillis() > expires) {
                        owner.lastRequest = request;
                        reason = "timeout";
                    } else {
                        owner.lastRequest = request;
                        VirtualInputMethodService service = VirtualInputMethodService.current;
                        if (service == null || !service.matches(owner.display, owner.target, generation)) {
                            reason = "stale_editor";
                        } else {
                            reason = "editor_unavailable";
                            try {
                                success = service.commit(owner.display, owner.target, generation, text);
                                reason = success ? "" : "editor_rejected";
                            } catch (RuntimeException ignored) {
                            }
                        }
                    }
                    result.putBoolean("success", success);
                    result.putString("reason", reason);
                    callback(owner, result);
                });
            }
            // 4: prepare a focus relay activation
            if (code == 4) {
                int request = data.readInt();
                String nonce = data.readString();
                if (data.dataAvail() != 0 || request <= 0 || nonce == null
                        || !nonce.matches("[0-9a-f-]{36}")) {
                    throw new IllegalArgumentException("Invalid activation request");
                }
                return post(() -> {
                    Owner owner = OWNERS.get(token);
                    if (owner == null || owner.pid != pid || REVOKED.contains(token)) return;
                    Bundle result = base(owner);
                    result.putString("event", "relay_prepared");
                    result.putInt("request_id", request);
                    result.putString("nonce", nonce);
                    boolean accepted = relay == null && request > owner.lastActivation;
                    result.putBoolean("success", accepted);
                    if (accepted) {
                        owner.lastActivation = request;
                        Relay activating = new Relay(owner, request, nonce);
                        relay = activating;
                        activating.timeout = () -> finishRelay(activating, false, "timeout");
                        MAIN.postDelayed(activating.timeout, 3_000);
                    }
                    callback(owner, result);
                });
            }
            return false;
        }
    };
    private static Context appContext;
    private static ContentObserver defaultObserver;
    private static ContentResolver observerResolver;
    private static boolean observerHealthy;
    private static Relay relay;

    private static boolean post(Runnable task) {
        if (!QUEUE.tryAcquire()) return false;
        if (!MAIN.post(() -> {
            try {
                task.run();
            } finally {
                QUEUE.release();
            }
        })) {
            QUEUE.release();
            return false;
        }
        return true;
    }

    private static boolean remove(Owner owner) {
        if (OWNERS.get(owner.token) != owner) return true;
        REVOKED.add(owner.token);
        if (relay != null && relay.owner == owner) finishRelay(relay, false, "owner_closed");
        if (OWNERS.size() == 1 && !stopDefaultObserver()) return false;
        OWNERS.remove(owner.token);
        PIDS.remove(owner.token);
        try {
            owner.callback.unlinkToDeath(owner.death, 0);
        } catch (NoSuchElementException ignored) {
        } finally {
            REVOKED.remove(owner.token);
        }
        return true;
    }

    private static boolean startDefaultObserver() {
        if (defaultObserver != null) return observerHealthy;
        if (appContext == null) return false;
        Uri key = Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD);
        observerResolver = appContext.getContentResolver();
        defaultObserver = new ContentObserver(MAIN) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                if (!key.equals(changed)) return;
                for (Owner owner : OWNERS.values().toArray(new Owner[0])) {
                    Bundle result = base(owner);
                    result.putString("event", "default_ime_changed");
                    callback(owner, result);
                }
            }
        };
        try {
            observerResolver.registerContentObserver(key, false, defaultObserver);
            observerHealthy = true;
            return true;
        } catch (RuntimeException e) {
            Log.w("VMOSInputState", "defaultObserverRegister " + e.getClass().getSimpleName());
            stopDefaultObserver();
            return false;
        }
    }

    private static boolean stopDefaultObserver() {
        if (defaultObserver == null) return true;
        try {
            observerResolver.unregisterContentObserver(defaultObserver);
            defaultObserver = null;
            observerResolver = null;
            observerHealthy = false;
            return true;
        } catch (RuntimeException e) {
            observerHealthy = false;
            Log.w("VMOSInputState", "defaultObserverUnregister " + e.getClass().getSimpleName());
            return false;
        }
    }

    private static void callback(Owner owner, Bundle bundle) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeBundle(bundle);
            if (!owner.callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)) {
                remove(owner);
            }
        } catch (RemoteException e) {
            remove(owner);
        } finally {
            data.recycle();
        }
    }

    private static Bundle base(Owner owner) {
        Bundle bundle = new Bundle();
        bundle.putInt("display_id", owner.display);
        bundle.putInt("virtual_device_id", owner.device);
        bundle.putString("package_name", owner.target);
        return bundle;
    }

    private static void state(Owner owner) {
        if (REVOKED.contains(owner.token)) return;
        Bundle bundle = base(owner);
        bundle.putString("event", "ime_state");
        int generation = VirtualInputMethodService.generation;
        VirtualInputMethodService service = VirtualInputMethodService.current;
        bundle.putInt("editor_generation", generation);
        bundle.putString("status", service != null && service.matches(owner.display, owner.target, generation)
                ? "ready" : "inactive");
        if (owner.caret) {
            float[] caret = service == null ? null : service.caret(owner.display, owner.target, generation);
            bundle.putBoolean("caret_visible", caret != null);
            if (caret != null) {
                bundle.putFloat("caret_x", caret[0]);
                bundle.putFloat("caret_y", caret[1]);
                bundle.putFloat("caret_bottom_x", caret[2]);
                bundle.putFloat("caret_bottom_y", caret[3]);
            }
        }
        callback(owner, bundle);
    }

    static void publish() {
        for (Owner owner : OWNERS.values().toArray(new Owner[0])) state(owner);
    }

    private static void finishRelay(Relay target, boolean success, String reason) {
        if (relay != target) return;
        relay = null;
        MAIN.removeCallbacks(target.timeout);
        if (target.activity != null && !target.activity.isDestroyed()) target.activity.cancelRelay();
        Bundle result = base(target.owner);
        result.putString("event", "relay_result");
        result.putInt("request_id", target.request);
        result.putString("nonce", target.nonce);
        result.putBoolean("success", success);
        result.putString("reason", reason);
        if (OWNERS.get(target.owner.token) == target.owner && !REVOKED.contains(target.owner.token)) {
            callback(target.owner, result);
        }
    }

    private static boolean validRelay(Relay target) {
        return target != null && OWNERS.get(target.owner.token) == target.owner
                && !REVOKED.contains(target.owner.token) && target.owner.callback.isBinderAlive();
    }

    static boolean attachRelay(FocusRelayActivity activity, Intent intent, int display) {
        Relay target = relay;
        if (!validRelay(target) || activity == null || intent == null || target.activity != null
                || Process.myUid() >= 100_000
                || display <= 0 || display != target.owner.display
                || !target.owner.token.equals(intent.getStringExtra("owner_token"))
                || !target.nonce.equals(intent.getStringExtra("nonce"))
                || target.request != intent.getIntExtra("request_id", 0)
                || display != intent.getIntExtra("display_id", -1)) {
            return false;
        }
        target.activity = activity;
        return true;
    }

    static boolean relayFocused(FocusRelayActivity activity) {
        Relay target = relay;
        if (!validRelay(target) || target.activity != activity || activity.getDisplay() == null
                || activity.getDisplay().getDisplayId() != target.owner.display) return false;
        target.focused = true;
        return true;
    }

    static boolean relayFrameCommitted(FocusRelayActivity activity) {
        Relay target = relay;
        if (!validRelay(target) || target.activity != activity || !target.focused
                || activity.getDisplay() == null
                || activity.getDisplay().getDisplayId() != target.owner.display) return false;
        target.committed = true;
        return true;
    }

    static void relayFailed(FocusRelayActivity activity) {
        Relay target = relay;
        if (target != null && target.activity == activity) finishRelay(target, false, "relay_unavailable");
    }

    static void relayDestroyed(FocusRelayActivity activity) {
        Relay target = relay;
        if (target == null || target.activity != activity) return;
        target.activity = null;
        boolean success = validRelay(target) && target.focused && target.committed;
        finishRelay(target, success, success ? "" : "relay_unavailable");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.galtator.cast.input.BOOTSTRAP".equals(intent.getAction())) return;
        if (appContext == null) appContext = context.getApplicationContext();
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        IBinder callback = extras.getBinder("callback");
        String token = extras.getString("owner_token");
        if (callback == null || token == null || !token.matches("[0-9a-f-]{36}") || HANDSHAKES.size() >= 8
                || HANDSHAKES.containsKey(token) || OWNERS.containsKey(token)) return;
        Runnable expire = () -> HANDSHAKES.remove(token);
        HANDSHAKES.put(token, expire);
        MAIN.postDelayed(expire, 3_500);
        Bundle ready = new Bundle();
        ready.putString("event", "broker_ready");
        ready.putString("owner_token", token);
        ready.putBinder("broker", binder);
        ready.putInt("caret_protocol", 1);
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK);
            data.writeBundle(ready);
            callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            HANDSHAKES.remove(token);
            MAIN.removeCallbacks(expire);
        } finally {
            data.recycle();
        }
    }

    private static final class Owner {
        final String token;
        final String target;
        final int pid;
        final int display;
        final int device;
        final IBinder callback;
        final boolean caret;
        IBinder.DeathRecipient death;
        int lastRequest;
        int lastActivation;

        Owner(String token, String target, int pid, int device, int display, IBinder callback, boolean caret) {
            this.token = token;
            this.target = target;
            this.pid = pid;
            this.device = device;
            this.display = display;
            this.callback = callback;
            this.caret = caret;
        }
    }

    private static final class Relay {
        final Owner owner;
        final int request;
        final String nonce;
        Runnable timeout;
        FocusRelayActivity activity;
        boolean focused;
        boolean committed;

        Relay(Owner owner, int request, String nonce) {
            this.owner = owner;
            this.request = request;
            this.nonce = nonce;
        }
    }
}
