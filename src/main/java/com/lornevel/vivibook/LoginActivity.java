/*
 * Runs both the setup and the check of an app lock that uses a drawn pattern, a numeric passcode
 * or a fingerprint. The MODE extra picks the flow. Modes 1 to 3 ask for a new secret (entered
 * twice for pattern and passcode), and any other value checks input against the PATTERN, PASSWORD
 * and FINGERPRINT extras. onCreate reads those extras, fixes loginMode with checkLoginMode, then
 * initLockView shows one of three panels; action_01 and action_02 swap panels through
 * changeViewAnimation, which ends in showLockView. Success puts the result extra on the launching
 * intent with RESULT_OK, and only in login mode stores the method used under the LOGIN_MODE
 * preference.
 */
package com.lornevel.vivibook;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.sqlite.table.Cover;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.github.hujiaweibujidao.wava.Techniques;
import com.github.hujiaweibujidao.wava.YoYo;

import java.io.File;
import java.util.List;

/**
 * 패턴 패스워드, 문자 패스워드, 지문인식 유틸리티
 */

public class LoginActivity extends BaseActivity {

    /**
     * Intent extra key for the flow; 1, 2 and 3 start a setup flow, while MODE_LOGIN or any other
     * value, including a missing extra, takes the login branch in initLockView.
     */
    public static final String MODE = "login_mode";
    public static final int MODE_INIT_PATTERN = 1;
    public static final int MODE_INIT_PASSWORD = 2;
    public static final int MODE_INIT_FINGERPRINT = 3;
    public static final int MODE_LOGIN = 10;

    /**
     * Extra keys for the stored pattern string, the stored passcode and whether fingerprint unlock
     * is enabled; they are read once in onCreate.
     */
    public static final String PATTERN = "pattern";
    public static final String PASSWORD = "password";
    public static final String FINGERPRINT = "fingerprint";

    /**
     * Keys of the extras returned to the caller; action_04 writes the same three keys as string
     * literals.
     */
    public static final String RESULT_PATTERN = "resultPattern";
    public static final String RESULT_PASSWORD = "resultPassword";
    public static final String RESULT_FINGERPRINT = "resultFingerprint";

    /**
     * Serves both as the default initMode (login) and as the confirm phase of currentMode; it
     * equals MODE_LOGIN, so a login launch starts the pattern and passcode flows already in the
     * confirm phase.
     */
    public static final int PHASE_CONFIRM_LOGIN = 10;

    /**
     * initMode is fixed from the intent, while currentMode is the phase of the pattern or passcode
     * flow and flips from a setup mode to PHASE_CONFIRM_LOGIN after the first entry.
     */
    private int initMode = PHASE_CONFIRM_LOGIN;
    private int currentMode = PHASE_CONFIRM_LOGIN;

    private View patternView, passwordView, fingerprintView;
    private TextView login_info;
    private ImageView action_01, action_02, action_03;
    private TextView action_04, action_05;

    /**
     * 0 means pattern, 1 means passcode and 2 means fingerprint; showLockView treats any other
     * value as fingerprint.
     */
    int loginMode = 0;
    ImageView loginImage, gradientImage;

    private boolean useFingerprint;

    /**
     * Empty defaults keep the length checks in checkLoginMode and the action buttons working when
     * the extras are absent.
     */
    private String patternString = "";
    private String passwordString = "";

    /**
     * Value each new entry is compared against: the stored secret in login, or the first entry
     * during setup.
     */
    private String currentPattern, currentPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        final Intent intent = getIntent();
        // Without a MODE extra the activity runs as a login screen.
        initMode = intent.getIntExtra(MODE, PHASE_CONFIRM_LOGIN);
        if (intent.hasExtra(PATTERN))
            patternString = intent.getStringExtra(PATTERN);
        if (intent.hasExtra(PASSWORD))
            passwordString = intent.getStringExtra(PASSWORD);
        if (intent.hasExtra(FINGERPRINT))
            useFingerprint = intent.getBooleanExtra(FINGERPRINT, false);

        // The last method that unlocked successfully, saved by the success paths; checkLoginMode
        // may still override it.
        loginMode = Utils.pref.getInt("LOGIN_MODE", 0);
        // Must run after the extras are read, because it judges which methods are usable from
        // patternString, passwordString and useFingerprint.
        checkLoginMode();

        // The view fields are filled here, and every call below dereferences them, so this call
        // has to come first.
        findViews();

        loginImage();

        initToolbar();

        clickListener();
        initLockView();
    }

    private void findViews() {
        patternView = findViewById(R.id.patternView);
        passwordView = findViewById(R.id.passwordView);
        fingerprintView = findViewById(R.id.fingerprintView);
        login_info = findViewById(R.id.login_info);
        action_01 = findViewById(R.id.login_action_01);
        action_02 = findViewById(R.id.login_action_02);
        action_03 = findViewById(R.id.login_action_03);
        action_04 = findViewById(R.id.login_action_04);
        action_05 = findViewById(R.id.login_action_05);
    }

    /**
     * Uses the image of the Cover row with id 2 as the full-screen background; a missing row,
     * empty name or absent file leaves the layout's own image.
     */
    private void loginImage() {
        // login imageView
        loginImage = findViewById(R.id.login_image);
        gradientImage = findViewById(R.id.login_gradient);

        Cover cover = Utils.db.getCover(2L);
        if (cover != null) {
            String fileName = cover.getImage();
            if (!TextUtils.isEmpty(fileName) && new File(PathUtils.DIRECTORY_COVER + fileName).exists()) {
                // The bitmap is sized to the screen width and to the screen height plus the status
                // bar, then center-cropped, so it also fills the area behind the status bar.
                Glide.with(this)
                        .asBitmap()
                        .load(PathUtils.DIRECTORY_COVER + fileName)
                        .apply(new RequestOptions()
                                .override(Utils.SCREEN_WIDTH, Utils.SCREEN_HEIGHT + Utils.getStatusBarHeight(this))
                                .centerCrop()
                                .dontAnimate())
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                loginImage.setImageBitmap(resource);

                                // The gradient overlay appears 500 ms after the bitmap is set and
                                // slides up over it.
                                new Handler().postDelayed(() -> {
                                    gradientImage.setVisibility(View.VISIBLE);
                                    gradientImage.startAnimation(AnimationUtils.loadAnimation(LoginActivity.this, R.anim.slide_up_pager));
                                }, 500);
                            }

                            // Nothing is cleared here, so the last bitmap stays on loginImage.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        });
            }
        }
    }

    private void initToolbar() {
        // Pushes the toolbar down by the status bar height; the margin is changed in place on the
        // existing params object.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.toolbar_container).getLayoutParams();
        lp.topMargin = Utils.getStatusBarHeight(this);
    }

    private void clickListener() {
        // action_01 moves between fingerprint and passcode. From the pattern or passcode panel it
        // goes to fingerprint if that is enabled; from the fingerprint panel it goes to passcode
        // if one is stored. Otherwise it shows a toast.
        action_01.setOnClickListener(v -> {
            if (!Utils.clickInterval())
                return;

            Utils.playAnimateButton(v);

            // The branch is chosen by which panel is visible, not by loginMode; loginMode is
            // updated before the switch so that showLockView starts the right input.
            if (patternView.getVisibility() == View.VISIBLE) {
                if (!useFingerprint) {
                    Utils.ShowToast(this, getString(R.string.vivi_075));
                } else {
                    loginMode = 2;
                    changeViewAnimation(patternView, fingerprintView);
                }
            } else {
                if (passwordView.getVisibility() == View.VISIBLE) {
                    if (!useFingerprint) {
                        Utils.ShowToast(this, getString(R.string.vivi_075));
                    } else {
                        loginMode = 2;
                        changeViewAnimation(passwordView, fingerprintView);
                    }
                } else {
                    if (passwordString.length() == Utils.PASSCODE_LENGTH) {
                        loginMode = 1;
                        changeViewAnimation(fingerprintView, passwordView);
                    } else {
                        Utils.ShowToast(this, getString(R.string.vivi_074));
                    }
                }
            }
        });

        // action_02 moves to passcode when the pattern panel is shown, and to pattern from either
        // of the other panels, each time only if that secret is stored.
        action_02.setOnClickListener(v -> {
            if (!Utils.clickInterval())
                return;

            Utils.playAnimateButton(v);

            if (patternView.getVisibility() == View.VISIBLE) {
                if (passwordString.length() == Utils.PASSCODE_LENGTH) {
                    loginMode = 1;
                    changeViewAnimation(patternView, passwordView);
                } else {
                    Utils.ShowToast(this, getString(R.string.vivi_074));
                }
            } else {
                if (passwordView.getVisibility() == View.VISIBLE) {
                    if (patternString.length() >= Utils.PASSCODE_LENGTH) {
                        loginMode = 0;
                        changeViewAnimation(passwordView, patternView);
                    } else {
                        Utils.ShowToast(this, getString(R.string.vivi_073));
                    }
                } else {
                    if (patternString.length() >= Utils.PASSCODE_LENGTH) {
                        loginMode = 0;
                        changeViewAnimation(fingerprintView, patternView);
                    } else {
                        Utils.ShowToast(this, getString(R.string.vivi_073));
                    }
                }
            }
        });

        // Has no click-interval check and just defers to onBackPressed, which in login mode closes
        // the task.
        action_03.setOnClickListener(v -> {
            Utils.playAnimateButton(v);

            onBackPressed();
        });

        // Returns RESULT_OK with an empty pattern, an empty passcode or a false fingerprint flag
        // for whichever panel is visible, so the caller receives an empty value for that method
        // instead of a new secret.
        action_04.setOnClickListener(v -> {
            if (!Utils.clickInterval())
                return;

            Utils.playAnimateButton(v);

            final Intent intent = getIntent();
            if (patternView.getVisibility() == View.VISIBLE) {
                intent.putExtra("resultPattern", "");
            } else if (passwordView.getVisibility() == View.VISIBLE) {
                intent.putExtra("resultPassword", "");
            } else {
                intent.putExtra("resultFingerprint", false);
            }
            setResult(Activity.RESULT_OK, intent);
            nfinish();
        });

        action_05.setOnClickListener(v -> {
            if (!Utils.clickInterval())
                return;

            Utils.playAnimateButton(v);

            Utils.sendEmail(this);
        });

        // One Handler serves the touch listener. Holding login_info for 5000 ms runs `run`, and
        // lifting or cancelling earlier removes the pending call. Returning true consumes every
        // touch event on that view.
        Handler handler = new Handler();
        login_info.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(run, 5000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(run);
                    break;
            }
            return true;
        });
    }

    /**
     * Erases the stored pattern, passcode, fingerprint flag and LOGIN_CHECK_ONE, and resets
     * LOGIN_MODE to pattern. It then closes without calling setResult, so the caller gets the
     * default canceled result.
     */
    Runnable run = () -> {
        Utils.edit.putString("LOGIN_PATTERN", "");
        Utils.edit.putString("LOGIN_PASSWORD", "");
        Utils.edit.putBoolean("LOGIN_FINGERPRINT", false);
        Utils.edit.putBoolean("LOGIN_CHECK_ONE", false);
        Utils.edit.putInt("LOGIN_MODE", 0);
        // commit writes synchronously, so the cleared values are stored before the activity
        // finishes.
        Utils.edit.commit();
        nfinish();
    };

    private void initLockView() {
        // The setup branches never call showLockView, so action_01, action_02 and the other
        // buttons keep the layout's state; only action_04's label and the prompt are set.
        if (initMode == MODE_INIT_PATTERN) {
            // init - pattern
            setViewVisibility(patternView, passwordView, fingerprintView);
            action_04.setText(getString(R.string.vivi_073));
            login_info.setText(getString(R.string.vivi_076));

            LoginPattern();
        } else if (initMode == MODE_INIT_PASSWORD) {
            // init - password
            setViewVisibility(passwordView, patternView, fingerprintView);
            action_04.setText(getString(R.string.vivi_074));
            login_info.setText(getString(R.string.login_11));

            LoginPassword();
        } else if (initMode == MODE_INIT_FINGERPRINT) {
            // init - fingerprint
            setViewVisibility(fingerprintView, passwordView, patternView);
            action_04.setText(getString(R.string.vivi_075));
            login_info.setText(getString(R.string.login_51));

            LoginFingerprint();
        } else {
            // init - login
            if (loginMode == 0) {
                // pattern
                setViewVisibility(patternView, passwordView, fingerprintView);
                showLockView();
            } else if (loginMode == 1) {
                // password
                setViewVisibility(passwordView, patternView, fingerprintView);
                showLockView();
            } else {
                // fingerprint
                setViewVisibility(fingerprintView, passwordView, patternView);
                showLockView();
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden panels take no layout space.
     */
    private void setViewVisibility(View show, View hide1, View hide2) {
        show.setVisibility(View.VISIBLE);
        hide1.setVisibility(View.GONE);
        hide2.setVisibility(View.GONE);
    }

    /**
     * The old panel is set GONE at once, and the slide-down animation is started on it. When the
     * animation ends, the new panel is made visible, fades in, and showLockView rewires the
     * buttons and starts input for the loginMode the caller has just set.
     */
    private void changeViewAnimation(View hideView, final View showView) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_pager);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showView.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeInUp)
                        .duration(250)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .playOn(showView);

                showLockView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        animation.setAnimationListener(animationListener);

        hideView.setVisibility(View.GONE);
        hideView.startAnimation(animation);
    }

    /**
     * Falls through up to three rules in order, each able to change loginMode for the next.
     * Example: saved 0, short pattern, short passcode, fingerprint off gives 0 then 1 then 2 at
     * the first rule, skips the second, and the third turns 2 into 0 and then 1. Saved 2 with
     * fingerprint on stays 2.
     */
    private void checkLoginMode() {
        // 패턴만 설정되면 패턴, 비밀번호만 설정되면 비밀번호
        // 패턴과 비밀번호가 둘 다 설정되면 사용자의 설정에 따름
        if (loginMode == 0 && patternString.length() < Utils.PASSCODE_LENGTH) {
            loginMode = 1;
            if (passwordString.length() != Utils.PASSCODE_LENGTH) {
                loginMode = 2;
            }
        }
        if (loginMode == 1 && passwordString.length() != Utils.PASSCODE_LENGTH) {
            loginMode = 2;
            if (!useFingerprint) {
                loginMode = 0;
            }
        }
        if (loginMode == 2 && !useFingerprint) {
            loginMode = 0;
            if (patternString.length() < Utils.PASSCODE_LENGTH) {
                loginMode = 1;
            }
        }
    }

    /**
     * action_01 and action_02 get the icons of the two methods the user can switch to, then input
     * starts for loginMode. The back and action_04 buttons are hidden, and the mail button is
     * shown.
     */
    private void showLockView() {
        if (loginMode == 0) {
            action_01.setImageResource(R.drawable.ic_login_fingerprint);
            action_02.setImageResource(R.drawable.ic_login_passcode);
            login_info.setText(getString(R.string.vivi_076));
            LoginPattern();
        } else if (loginMode == 1) {
            action_01.setImageResource(R.drawable.ic_login_fingerprint);
            action_02.setImageResource(R.drawable.ic_login_pattern);
            login_info.setText(getString(R.string.login_11));
            LoginPassword();
        } else {
            action_01.setImageResource(R.drawable.ic_login_passcode);
            action_02.setImageResource(R.drawable.ic_login_pattern);
            login_info.setText(getString(R.string.login_51));
            LoginFingerprint();
        }

        action_01.setVisibility(View.VISIBLE);
        action_02.setVisibility(View.VISIBLE);
        action_03.setVisibility(View.GONE);
        action_04.setVisibility(View.GONE);
        action_05.setVisibility(View.VISIBLE);
    }

    // pattern lock -----------------------------------------------------------------------------------------

    private PatternLockView mPatternLockView;
    /**
     * Only onComplete acts; the other callbacks are left empty.
     */
    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The string form of the drawn dots; its length against PASSCODE_LENGTH sets the
            // minimum pattern size, and shorter patterns shake the prompt.
            String pass = PatternLockUtils.patternToString(mPatternLockView, pattern);

            if (pass.length() >= Utils.PASSCODE_LENGTH) {
                // In setup, the first valid pattern is kept and the phase switches to confirm, so
                // the next drawing must match it exactly.
                if (currentMode == MODE_INIT_PATTERN) {
                    currentPattern = pass;
                    login_info.setText(getString(R.string.vivi_077));
                    Utils.playAnimateButton(login_info);
                    currentMode = PHASE_CONFIRM_LOGIN;
                } else {
                    // In login, currentPattern is the stored patternString set by LoginPattern;
                    // during setup it is the first drawing.
                    if (currentPattern.equals(pass)) {
                        final Intent intent = getIntent();
                        intent.putExtra(RESULT_PATTERN, currentPattern);
                        setResult(Activity.RESULT_OK, intent);
                        // Only a login saves the method used; a setup just hands the pattern back
                        // to the caller.
                        if (initMode == PHASE_CONFIRM_LOGIN)
                            Utils.savePrefs("LOGIN_MODE", 0);
                        nfinish();
                    } else {
                        shakeAnimation(login_info);
                    }
                }
            } else {
                shakeAnimation(login_info);
            }

            // Runs after every attempt, including a successful one, so the grid is always left
            // empty.
            mPatternLockView.clearPattern();
        }

        @Override
        public void onCleared() {
        }
    };

    /**
     * Resets the phase and the comparison value on every call, so switching back to the pattern
     * panel restarts the flow. The view is configured and the listener added only once, because
     * the early return keeps a second listener from being registered.
     */
    private void LoginPattern() {
        currentMode = initMode;
        currentPattern = patternString;

        if (mPatternLockView != null) {
            return;
        }

        mPatternLockView = findViewById(R.id.pattern_lock_view);
        // A 3 by 3 grid of dots.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize(getResources().getDimensionPixelSize(R.dimen.dimen_12));
        mPatternLockView.setDotSelectedSize(getResources().getDimensionPixelSize(R.dimen.dimen_24));
        mPatternLockView.setPathWidth(getResources().getDimensionPixelSize(R.dimen.dimen_8));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(2);
        mPatternLockView.setViewMode(0);
        mPatternLockView.setDotAnimationDuration(200);
        mPatternLockView.setPathEndAnimationDuration(200);
        mPatternLockView.setCorrectStateColor(ContextCompat.getColor(this, R.color.colorAccent));
        mPatternLockView.setNormalStateColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mPatternLockView.setWrongStateColor(ContextCompat.getColor(this, R.color.colorAccent));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(false);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    }

    // password lock -----------------------------------------------------------------------------------------

    private ImageView password_01, password_02, password_03, password_04;
    /**
     * Shows one bullet per typed digit, and its text length triggers the check; the real digits
     * live in `value`.
     */
    private TextView passwordForm;
    private String value = "";

    private void LoginPassword() {
        initPassword();
        initKeyboard();
    }

    /**
     * Same reset-then-configure-once scheme as LoginPattern, guarded by password_01 being set.
     */
    private void initPassword() {
        currentMode = initMode;
        currentPassword = passwordString;

        if (password_01 != null) {
            return;
        }

        password_01 = findViewById(R.id.password_01);
        password_02 = findViewById(R.id.password_02);
        password_03 = findViewById(R.id.password_03);
        password_04 = findViewById(R.id.password_04);
        passwordForm = findViewById(R.id.edit_password);

        passwordForm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the shown text reaches PASSCODE_LENGTH, checkPassword runs 200 ms later
                // through passwordRunnable. The setText("") in checkPassword also fires this
                // watcher, but length 0 does nothing.
                if (passwordForm.getText().toString().length() == Utils.PASSCODE_LENGTH) {
                    new Handler().postDelayed(passwordRunnable, 200);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Clears the digits typed so far; setOnClickListener replaces earlier listeners, so calling
     * this again does not stack handlers.
     */
    private void initKeyboard() {
        value = "";

        TextView button1 = findViewById(R.id.button1);
        TextView button2 = findViewById(R.id.button2);
        TextView button3 = findViewById(R.id.button3);
        TextView button4 = findViewById(R.id.button4);
        TextView button5 = findViewById(R.id.button5);
        TextView button6 = findViewById(R.id.button6);
        TextView button7 = findViewById(R.id.button7);
        TextView button8 = findViewById(R.id.button8);
        TextView button9 = findViewById(R.id.button9);
        TextView button0 = findViewById(R.id.button0);
        ImageView buttonPrev = findViewById(R.id.buttonPrev);

        button1.setOnClickListener((v) -> appendNumber("1"));
        button2.setOnClickListener((v -> appendNumber("2")));
        button3.setOnClickListener((v -> appendNumber("3")));
        button4.setOnClickListener((v -> appendNumber("4")));
        button5.setOnClickListener((v -> appendNumber("5")));
        button6.setOnClickListener((v -> appendNumber("6")));
        button7.setOnClickListener((v -> appendNumber("7")));
        button8.setOnClickListener((v -> appendNumber("8")));
        button9.setOnClickListener((v -> appendNumber("9")));
        button0.setOnClickListener((v -> appendNumber("0")));
        // Backspace drops the last bullet from the form and the last digit from value, then hides
        // the highest lit indicator among 03, 02 and 01.
        buttonPrev.setOnClickListener((v -> {
            String str = passwordForm.getText().toString();
            if (str.length() > 0) {
                StringBuilder sb = new StringBuilder(str);
                sb.deleteCharAt(str.length() - 1);
                passwordForm.setText(sb.toString());

                sb = new StringBuilder(value);
                sb.deleteCharAt(value.length() - 1);
                value = sb.toString();
            }

            if (password_03.getVisibility() == View.VISIBLE) {
                password_03.setVisibility(View.INVISIBLE);
            } else if (password_02.getVisibility() == View.VISIBLE) {
                password_02.setVisibility(View.INVISIBLE);
            } else if (password_01.getVisibility() == View.VISIBLE) {
                password_01.setVisibility(View.INVISIBLE);
            }
        }));
    }

    /**
     * Lights the next indicator after the highest lit one; for example, with 01 and 02 lit, 03
     * becomes visible. Appending the bullet afterwards fires the TextWatcher that may schedule the
     * check.
     */
    void appendNumber(String pressedNumber) {
        value += pressedNumber;

        if (password_03.getVisibility() == View.VISIBLE) {
            password_04.setVisibility(View.VISIBLE);
        } else if (password_02.getVisibility() == View.VISIBLE) {
            password_03.setVisibility(View.VISIBLE);
        } else if (password_01.getVisibility() == View.VISIBLE) {
            password_02.setVisibility(View.VISIBLE);
        } else {
            password_01.setVisibility(View.VISIBLE);
        }

        passwordForm.setText(passwordForm.getText() + "●");
    }

    /**
     * A single Runnable instance built from a method reference and posted by the TextWatcher.
     */
    private Runnable passwordRunnable = this::checkPassword;

    /**
     * During passcode setup any complete entry is accepted as the first value; in the confirm
     * phase it must equal currentPassword. goToNextPhase reads value before the reset below, so
     * this order matters.
     */
    private void checkPassword() {
        if (currentMode == MODE_INIT_PASSWORD) {
            goToNextPhase();
        } else if (currentMode == PHASE_CONFIRM_LOGIN) {
            if (currentPassword.equals(value)) {
                goToNextPhase();
            } else {
                shakeAnimation(login_info);
            }
        }

        // Indicators, bullets and digits are cleared after every check, whatever the outcome.
        password_01.setVisibility(View.INVISIBLE);
        password_02.setVisibility(View.INVISIBLE);
        password_03.setVisibility(View.INVISIBLE);
        password_04.setVisibility(View.INVISIBLE);
        passwordForm.setText("");

        value = "";
    }

    /**
     * Setup example: typing 1234 stores currentPassword as "1234" and switches to confirm; typing
     * 1234 again returns "1234". In login, currentPassword is the stored passwordString.
     */
    private void goToNextPhase() {
        if (currentMode == MODE_INIT_PASSWORD) {
            login_info.setText(getString(R.string.login_12));
            Utils.playAnimateButton(login_info);

            currentPassword = value;
            currentMode = PHASE_CONFIRM_LOGIN;
        } else if (currentMode == PHASE_CONFIRM_LOGIN) {
            final Intent intent = getIntent();
            intent.putExtra(RESULT_PASSWORD, currentPassword);
            setResult(Activity.RESULT_OK, intent);
            if (initMode == PHASE_CONFIRM_LOGIN)
                Utils.savePrefs("LOGIN_MODE", 1);
            nfinish();
        }
    }

    // fingerprint -----------------------------------------------------------------------------------------

    private boolean running = false;
    /**
     * Set once authentication has started; it lets onPause and onResume cancel and restart it.
     * running marks whether an authentication is in progress.
     */
    private boolean isFingerprint = false;

    private void LoginFingerprint() {
        // Called each time fingerprint input starts, before the hardware and enrolment checks.
        Reprint.initialize(this);

        // Without hardware or an enrolled fingerprint, one of two toasts is shown, chosen by
        // whether the device has a secure lock screen, and authentication is not started.
        if (!Reprint.isHardwarePresent() || !Reprint.hasFingerprintRegistered()) {
            KeyguardManager km = (KeyguardManager) LoginActivity.this.getSystemService(Context.KEYGUARD_SERVICE);

            if (km.isKeyguardSecure()) {
                Utils.ShowToast(this, getString(R.string.login_55));
            } else {
                Utils.ShowToast(this, getString(R.string.login_69));
            }
        } else {
            start();
            isFingerprint = true;
        }
    }

    /**
     * Sets running and starts authentication, whose callbacks feed showSuccess and showError.
     */
    private void start() {
        running = true;

        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                showSuccess();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                  CharSequence errorMessage, int moduleTag, int errorCode) {
                // Every failure, fatal or not, only shakes the prompt; nothing restarts
                // authentication here.
                showError();
            }
        });
    }

    private void showSuccess() {
        // Ignored unless the fingerprint panel is showing, so a callback arriving after a switch
        // to another panel does nothing.
        if (fingerprintView.getVisibility() == View.VISIBLE) {
            final Intent intent = getIntent();
            intent.putExtra(RESULT_FINGERPRINT, true);
            setResult(Activity.RESULT_OK, intent);
            if (initMode == PHASE_CONFIRM_LOGIN)
                Utils.savePrefs("LOGIN_MODE", 2);
            nfinish();
        }
    }

    private void showError() {
        if (fingerprintView.getVisibility() == View.VISIBLE) {
            shakeAnimation(login_info);
        }
    }

    // shake animation -----------------------------------------------------------------------------------------

    private void shakeAnimation(View view) {
        // Wobble lasting 1200 ms, used for every rejected entry.
        YoYo.with(Techniques.Wobble)
                .duration(1200)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(view);
    }

    // activity call back methods -----------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Authentication is cancelled while the activity is paused and running is cleared, so
        // onResume knows to restart it.
        if (isFingerprint) {
            running = false;
            Reprint.cancelAuthentication();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate, running is already true if LoginFingerprint started
        // authentication, so it is not started twice.
        if (isFingerprint && !running) {
            start();
        }
    }

    /**
     * A login exits with a slide-up animation, and a setup exits with a horizontal slide.
     */
    private void nfinish() {
        finish();

        if (initMode == PHASE_CONFIRM_LOGIN) {
            overridePendingTransition(0, R.anim.slide_up_activity);
        } else {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // In login mode, back calls finishAffinity, which finishes this activity and those below
        // it in the task with the same affinity; a setup just closes with no result set.
        if (initMode == PHASE_CONFIRM_LOGIN) {
            finishAffinity();
        } else {
            nfinish();
        }
    }
}
