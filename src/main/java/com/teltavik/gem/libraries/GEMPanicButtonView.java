/*
 * A composite panic button that inflates its own layout. A short press starts a countdown of the
 * configured length, and a second short press cancels it; a long press starts a run of at most 3
 * seconds, or cuts a running one down to 4. trigger keeps its two timers in static fields, so
 * every instance shares one run: a 100 ms timer drains the progress bar, and a one-second timer
 * updates the label, vibrates and finishes. Start, cancel and completion reach the listener as
 * event strings, and in OK mode presses report completion at once.
 */
package com.teltavik.gem.libraries;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GEMPanicButtonView extends RelativeLayout {
    protected static final String TAG = "CountDown";

    private ImageButton     panicButton;
    private TextView        buttonLabelTextView;
    private TextView        countdownTextView;
    private ProgressBar     progressBar;
    /**
     * Static, so all instances share these timers; the smoother only moves the progress bar, while
     * c_countdownTimer drives the seconds label, vibration and completion.
     */
    public static CountDownTimer c_countdownTimerSmoother;
    public static CountDownTimer c_countdownTimer;

    private boolean         isOKButton = false;
    private boolean         isVibrateEnabled = false;
    private int             configuredCountdown = 10;
    private int             startCountdown = 10;
    /**
     * Set when either press begins a run and cleared by the short-press toggle and resetPanicView;
     * onFinish leaves it true, so the next short press resets the view rather than starting a new
     * run.
     */
    private boolean         isCountingDown = false;

    /**
     * True when no run is active; trigger builds timers only while it is true, so calling it
     * mid-run updates the labels and fires the start event but leaves the running timers alone.
     */
    public static Boolean  c_countdownDone = true;
    private static int     c_timeLeftProgress = 8000; // MSEC
    public static long     c_timeLeft = 8; // sec

    public GEMPanicButtonView(Context context) {
        super(context);
        initView();
    }

    public GEMPanicButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GEMPanicButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private GEMPanicButtonViewEventListener listener;

    public void setGEMPanicButtonViewEventListenerListener(GEMPanicButtonViewEventListener listener) {
        this.listener = listener;
    }

    public interface GEMPanicButtonViewEventListener {
        void onButtonEvent(String event);
    }

    public static final int VIBRATE = 0;
    public static final int VIBRATE_FAST = 1;
    public static final int VIBRATE_FASTEST = 2;
    public static final int VIBRATE_END = 3;

    // RESET THE PANIC BUTTON TO ITS ORIGINAL STATE
    public void resetPanicView() {

        // Restores the label and background for the current mode and fires the cancel event even
        // when nothing was running. It then cancels and drops both shared timers and marks the
        // countdown done, so the next trigger starts fresh ones. During initView the listener is
        // still null, so that first call sends no event.
        isCountingDown = false;
        Vibrate.stopVibrate();
        countdownTextView.setText("");
        buttonLabelTextView.setText(isOKButton ? "I-am-OK" : "Panic");
        panicButton.setBackground(getContext().getResources()
                        .getDrawable(isOKButton ? R.drawable.ok_btn : R.drawable.panic_btn));
        fireEvent("onPanicCountdownCancel");
        progressBar.setProgress(0);

        if (c_countdownTimer != null) {
            c_countdownTimer.cancel();
        }
        c_countdownTimer = null;

        if (c_countdownTimerSmoother != null) {
            c_countdownTimerSmoother.cancel();
        }
        c_countdownTimerSmoother = null;
        c_countdownDone = true;
    }

    public void disable() {
        panicButton.setEnabled(false);
    }

    public void enable() {
        panicButton.setEnabled(true);
    }

    public void setIsOKButton(boolean isOKButton) {
        this.isOKButton = isOKButton;
        resetPanicView();
    }

    public void setArcColor(String arcColor) {
        this.arcColor = arcColor;
    }
    private String arcColor = "#000000";

    public void setInitialCountdown(int initialCountdown) {
        this.configuredCountdown = initialCountdown;
    }

    public void setVibrate(boolean isVibrateEnabled) {
        this.isVibrateEnabled = isVibrateEnabled;
    }

    /**
     * Shows Cancel and the starting number, fires onPanicCountdownStart, and when no run is active
     * starts both timers. The progress bar's maximum and starting value are startCountdown*1000,
     * so a 3-second run fills it to 3000, which the smoother lowers by 100 on each tick.
     */
    public void trigger() {

              Log.d("GEMClient", "Strating countdown with " + startCountdown);
              isCountingDown = true;

              buttonLabelTextView.setText("Cancel");
              countdownTextView.setText(startCountdown + "");
              panicButton.setBackground(getContext().getResources()
                      .getDrawable(R.drawable.panic_button_down));
              progressBar.setProgress(0);
              fireEvent("onPanicCountdownStart");
              if (c_countdownDone) {
                  progressBar.setMax(startCountdown*1000);
                  c_countdownDone = false;
                  try {
                      if (c_countdownTimerSmoother != null) {
                          c_countdownTimerSmoother.cancel();
                          c_countdownTimerSmoother = null;
                      }
                  } catch (Exception e) {}

                  c_timeLeftProgress = (startCountdown*1000);
                  progressBar.setProgress(c_timeLeftProgress);
                  c_countdownTimerSmoother = new CountDownTimer(c_timeLeftProgress*1000, 100) {
                      @Override
                      public void onTick(long millisUntilFinished) {
                          c_timeLeftProgress -= 100;
                          progressBar.setProgress(c_timeLeftProgress);
                      }
                      @Override
                      public void onFinish() {
                          progressBar.setProgress(0);
                      }
                  }.start();

                  // Runs one second longer than startCountdown and ticks each second; 10 seconds
                  // gives 11000 ms. The ticks and the finish call back into this view's onTick and
                  // onFinish.
                  c_countdownTimer = new CountDownTimer((startCountdown+1)*1000, 1000) {
                      @Override
                      public void onTick(long millisUntilFinished) {
                          GEMPanicButtonView.this.onTick(millisUntilFinished);
                      }
                      @Override
                      public void onFinish() {
                          GEMPanicButtonView.this.onFinish();
                      }
                  }.start();
              }
    }
    /**
     * Turns the remaining milliseconds into whole seconds for the label and, with vibration on,
     * picks a pattern: under 4 is fastest, under startCountdown/2+1 is fast, and anything else is
     * normal. For a 10-second run the bound is 6, so 6 and up vibrate normally, 5 and 4 fast, and
     * 3 to 0 fastest. In a 3-second run every tick is fastest.
     */
    public void onTick(long millisUntilFinished) {
        c_timeLeft = millisUntilFinished / 1000;
        countdownTextView.setText("" +c_timeLeft);
        if (isVibrateEnabled) {
            if (c_timeLeft < 4) {
                Vibrate.vibrate(VIBRATE_FASTEST);
            }
            else if (c_timeLeft < (startCountdown/2)+1) {
                Vibrate.vibrate(VIBRATE_FAST);
            }
            else {
                Vibrate.vibrate(VIBRATE);    
            }
        }
    }
    /**
     * Expects trigger to have created the smoother, since it cancels it without a null check. It
     * then clears both timer fields, marks the countdown done, shows Sent! and fires
     * onPanicCompletion.
     */
    public void onFinish() {
        c_countdownTimerSmoother.cancel();
        c_countdownTimerSmoother = null;
        c_countdownTimer = null;
        c_countdownDone = true;
        buttonLabelTextView.setText("Panic");
        countdownTextView.setText("Sent!");
        fireEvent("onPanicCompletion");
    }

    private void fireEvent(String event) {
        if (listener != null) {
            listener.onButtonEvent(event);
        }
    }

    private void initView() {
        inflate(getContext(), R.layout.panic_button_view, this);
        Vibrate.initializeVibrate(getContext());

        panicButton = findViewById(R.id.cancelPanicButton);
        buttonLabelTextView = getRootView().findViewById(R.id.cancelPanicButtonText);
        countdownTextView = getRootView().findViewById(R.id.countdownText);
        progressBar = getRootView().findViewById(R.id.panicProgress);

        resetPanicView();
        // ON LONG CLICK
        panicButton.setOnLongClickListener((view) -> {

            // A long press during a run shortens it when more than 4000 ms of progress remain. The
            // one-second timer is swapped for a 4-second one and the progress value drops to 4000,
            // while the smoother keeps running. With 4000 or less left, nothing changes.
            if (isCountingDown) {
                if (c_timeLeftProgress > 4000) {
                    c_countdownTimer.cancel();
                    c_timeLeftProgress = 4000;
                    c_countdownTimer = new CountDownTimer((4) * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            GEMPanicButtonView.this.onTick(millisUntilFinished);
                        }

                        @Override
                        public void onFinish() {
                            GEMPanicButtonView.this.onFinish();
                        }
                    }.start();

                }
            }
            else {
                isCountingDown = true;
                if (isOKButton) {
                    buttonLabelTextView.setText("Sent!");
                    fireEvent("onPanicCompletion");
                } else {

                    // Long press uses a 3-second countdown, or the configured one when it is shorter.
                    startCountdown = Math.min(configuredCountdown, 3);
                    trigger();
                }
            }

                // Returning true consumes the long press, so the short-press listener does not
                // also run and flip the state back.
                return true;
        });

        // ON SHORT CLICK
        panicButton.setOnClickListener((view) -> {
            Log.d("GEMClient", "Starting Panic countdown timer");
            // Each short press flips the state: from idle it starts a run of configuredCountdown
            // seconds, and from a running or finished run it resets the view. In OK mode the first
            // press fires completion and leaves the flag set, so the next press resets.
            isCountingDown = !isCountingDown;
            if (isCountingDown) {
                if (isOKButton) {
                    buttonLabelTextView.setText("Sent!");
                    fireEvent("onPanicCompletion");
                    return;
                }
                startCountdown = configuredCountdown;
                trigger();
            }
            else {
                resetPanicView();
            }
        });
    }
}
