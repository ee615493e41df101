package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** Comprueba cada minuto la sesión con Session.verify: si devuelve un motivo,
 *  se cierra la sesión y se vuelve al login con ese motivo. */
public class Guard {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final long EVERY = 60000;
    private static Activity current;
    private static long lastRun = 0;

    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            final Activity a = current;
            if (a == null) return;
            lastRun = System.currentTimeMillis();
            // Verification runs off the main thread. The result is handled back on the main
            // looper.
            new Thread(() -> {
                String err = Session.verify(a.getApplicationContext());
                handler.post(() -> {
                    // Acts only if the same activity is still current. After a stop or a switch
                    // the result is dropped, and the new start owns the cycle.
                    if (err != null && current == a && !a.isFinishing())
                        kick(a, err);             // hay motivo → expulsa
                    else if (current == a) {
                        handler.removeCallbacks(tick);
                        handler.postDelayed(tick, EVERY); // si no, reintenta en 60 s
                    }
                });
            }).start();
        }
    };

    public static void start(Activity a) {
        current = a;
        // Comprueba de inmediato si lleva más de 1 min sin comprobar;
        // si no, espera lo que falta hasta el próximo minuto.
        handler.removeCallbacks(tick);
        // For example, last run 20 s ago gives a 40 s wait, and no run yet gives 0. The min covers
        // a clock moved back, where elapsed time goes negative.
        long wait = Math.max(0, EVERY - (System.currentTimeMillis() - lastRun));
        handler.postDelayed(tick, Math.min(wait, EVERY));
    }

    /** Comprueba ya y reinicia el ciclo. */
    public static void now(Activity a) {
        current = a;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /** Solo se para si es la misma activity. */
    public static void stop(Activity a) {
        // A late onPause from an activity that is no longer current cannot cancel the newer one's
        // checks.
        if (current == a) { handler.removeCallbacks(tick); current = null; }
    }

    public static void kick(Activity a, String msg) {
        Session.logout(a);
        // Clears the task, so the login screen is left as the only activity.
        a.startActivity(new Intent(a, LoginActivity.class)
                .putExtra("msg", msg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        a.finish();
    }
}
