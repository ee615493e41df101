/*
 * Builds the sign-in screen entirely in code and runs sign-in off the UI thread. onCreate picks
 * one of three paths. If the intent carries a "msg" extra, it shows that reason and skips
 * auto-login. If Api.load returns false, it disables the Enter button. If Session.hasSaved is
 * true, it calls Session.relogin. Manual and automatic sign-in both end in done, where a null
 * string means success and opens MainActivity, and any other string is shown as the error. busy
 * switches the spinner and the button together, so a second attempt cannot start while one is
 * running.
 */
package com.draneren.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class LoginActivity extends Activity {
    private EditText user, pass;
    private Button go;
    private ProgressBar pb;
    private TextView msg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Density converts dp to pixels: at density 2.0, the 28 dp side padding becomes 56 px.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding((int) (28 * d), (int) (56 * d), (int) (28 * d), (int) (28 * d));

        // --- logo with a soft radial glow behind it ---
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        FrameLayout logoBox = new FrameLayout(this);
        View glow = new View(this);
        GradientDrawable gg = new GradientDrawable();
        gg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Radial fade from a half-transparent centre to fully transparent; the 110 dp radius is
        // just under half the 230 dp box, so the glow fades out near its edges.
        gg.setColors(new int[]{0x806A5CFF, 0x2222C4FF, Color.TRANSPARENT});
        gg.setGradientRadius(110 * d);
        glow.setBackground(gg);
        // The glow is added first, so the FrameLayout draws it under the 128 dp logo centred on
        // top.
        logoBox.addView(glow, new FrameLayout.LayoutParams((int) (230 * d), (int) (230 * d)));
        logoBox.addView(logo, new FrameLayout.LayoutParams((int) (128 * d), (int) (128 * d), Gravity.CENTER));
        root.addView(logoBox, new LinearLayout.LayoutParams((int) (230 * d), (int) (230 * d)));

        TextView title = new TextView(this);
        // The brand title is not passed through I18n.t, so it reads the same in every language.
        title.setText("Oreicl");
        title.setTextSize(34);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText(I18n.t("TV en vivo"));
        sub.setTextSize(15);
        sub.setTextColor(0xFF8FA4FF);
        sub.setLetterSpacing(0.08f);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, (int) (2 * d), 0, (int) (30 * d));
        root.addView(sub);

        // --- fields ---
        user = new EditText(this);
        user.setHint(I18n.t("Usuario"));
        user.setSingleLine(true);
        user.setTextColor(0xFFEFF3F6);
        user.setHintTextColor(0xFF7F8AA3);
        user.setBackgroundResource(R.drawable.field_bg);
        user.setTextSize(16);
        user.setPadding((int) (18 * d), 0, (int) (18 * d), 0);
        user.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        root.addView(user, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (54 * d)));

        pass = new EditText(this);
        pass.setHint(I18n.t("Contraseña"));
        pass.setSingleLine(true);
        pass.setTextColor(0xFFEFF3F6);
        pass.setHintTextColor(0xFF7F8AA3);
        pass.setBackgroundResource(R.drawable.field_bg);
        pass.setTextSize(16);
        pass.setPadding((int) (18 * d), 0, (int) (18 * d), 0);
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams lpP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (54 * d));
        lpP.topMargin = (int) (12 * d);
        root.addView(pass, lpP);

        go = new Button(this);
        go.setText(I18n.t("Entrar"));
        go.setTextColor(Color.WHITE);
        go.setBackgroundResource(R.drawable.btn_primary);
        go.setAllCaps(false);
        go.setTextSize(17);
        go.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // A null state list animator removes the button's default press elevation and shadow.
        go.setStateListAnimator(null);
        LinearLayout.LayoutParams lpG = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (56 * d));
        lpG.topMargin = (int) (22 * d);
        root.addView(go, lpG);

        pb = new ProgressBar(this);
        pb.setVisibility(View.GONE);
        root.addView(pb);

        msg = new TextView(this);
        msg.setTextColor(0xFFFF8A80);
        msg.setTextSize(15);
        msg.setGravity(Gravity.CENTER);
        msg.setPadding(0, (int) (16 * d), 0, 0);
        root.addView(msg);

        TextView info = new TextView(this);
        info.setText(I18n.t("¿No tienes cuenta? Pídesela al administrador."));
        info.setTextColor(0xFF7F8AA3);
        info.setTextSize(13);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, (int) (24 * d), 0, 0);
        root.addView(info);

        // --- language button (discrete, visible before login) ---
        TextView langBtn = new TextView(this);
        // The " · Language" suffix stays untranslated so the button can still be found when the
        // current language is unreadable to the user.
        langBtn.setText(I18n.t("Idioma") + " · Language");
        langBtn.setTextColor(0xFFDDE3F0);
        langBtn.setTextSize(14);
        langBtn.setGravity(Gravity.CENTER);
        Drawable g = getResources().getDrawable(R.drawable.ic_lang);
        g.setBounds(0, 0, (int) (18 * d), (int) (18 * d));
        langBtn.setCompoundDrawables(g, null, null, null);
        langBtn.setCompoundDrawablePadding((int) (8 * d));
        langBtn.setBackgroundResource(R.drawable.field_bg);   // pill like the fields
        langBtn.setPadding((int) (18 * d), (int) (10 * d), (int) (18 * d), (int) (10 * d));
        langBtn.setFocusable(true);   // reachable with D-pad
        // I18n.pick may restart the whole app once a language is applied.
        langBtn.setOnClickListener(v -> I18n.pick(this));
        LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpL.topMargin = (int) (26 * d);
        root.addView(langBtn, lpL);

        // The ScrollView keeps the lower fields and buttons reachable on short screens or when the
        // keyboard covers part of the layout.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        // The field contents are read at click time, not when the listener is set.
        go.setOnClickListener(v -> doLogin(user.getText().toString(), pass.getText().toString()));

        // Session lost: show the reason passed in the intent
        String lost = getIntent().getStringExtra("msg");
        if (lost != null) {
            // The reason is translated only if its text core is in the current translation table;
            // otherwise it is shown in Spanish as passed.
            msg.setText("⚠️ " + I18n.t(lost));
            // The result is ignored here, and the early return skips auto-login, so a lost session
            // is not retried at once with the saved credentials.
            Api.load(this);   // make login possible
            return;
        }

        // When this fails, the fields stay editable but the Enter button is disabled and no
        // auto-login is tried.
        if (!Api.load(this)) {
            msg.setText(I18n.t("La app todavía no está conectada a tu servidor (Firebase)."));
            go.setEnabled(false);
            return;
        }
        if (Session.hasSaved(this)) {   // auto-login
            // Prefilling the username shows which account is being restored while relogin runs.
            user.setText(Session.savedUser(this));
            busy(true);
            // The network call runs on a worker thread; runOnUiThread brings the result back
            // because views may only be touched on the UI thread.
            new Thread(() -> {
                String e = Session.relogin(this);
                runOnUiThread(() -> done(e));
            }).start();
        }
    }

    private void doLogin(String u, String pw) {
        // Only the username is trimmed for this check, so a password made of spaces passes; the
        // username itself is sent untrimmed.
        if (u.trim().isEmpty() || pw.isEmpty()) { msg.setText(I18n.t("Escribe tu usuario y contraseña")); return; }
        busy(true);
        new Thread(() -> {
            String e = Session.login(this, u, pw);
            runOnUiThread(() -> done(e));
        }).start();
    }

    private void busy(boolean on) {
        pb.setVisibility(on ? View.VISIBLE : View.GONE);
        go.setEnabled(!on);
        // The message is cleared only when busy turns on, so an error set by done after
        // busy(false) stays visible.
        if (on) msg.setText("");
    }
    private void done(String error) {
        busy(false);
        if (error != null) { msg.setText("⚠️ " + I18n.t(error)); return; }
        // finish removes the login screen, so Back from MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
