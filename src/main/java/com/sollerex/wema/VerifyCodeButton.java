/*
 * Button that, once startCountdown is called, disables itself and shows the seconds left on each
 * tick. It restores its text, background and clickability when the countdown ends or reset is
 * called. Backgrounds, duration and default text come from XML attributes, which are read before
 * the single timer is built, so the duration is fixed at construction.
 */
package com.sollerex.wema;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class VerifyCodeButton extends AppCompatButton {

    private Context context;
    private int countdownSeconds = 120;// 倒计时总数
    private int normalBackground;
    private int countdownBackground;
    private String defaultText;
    private TickTimer timer;

    public VerifyCodeButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public VerifyCodeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(attrs);
        initTimer();
    }

    private void initTimer() {
        this.setBackgroundResource(normalBackground);
        // The length is countdownSeconds times 1000 ms with one tick per second; the default 120
        // gives 120000 ms.
        timer = new TickTimer(countdownSeconds * 1000, 1000);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = this.context.obtainStyledAttributes(attrs,
                R.styleable.VerifyCodeButton);
        // Each attribute falls back to the current field value, so an unset background stays 0.
        normalBackground = array.getResourceId(R.styleable.VerifyCodeButton_normalBackground, normalBackground);
        countdownBackground = array.getResourceId(R.styleable.VerifyCodeButton_countdownBackground, countdownBackground);
        countdownSeconds = array.getInt(R.styleable.VerifyCodeButton_countdownSeconds, countdownSeconds);
        defaultText = array.getString(R.styleable.VerifyCodeButton_defaultText);// 可能为null
        array.recycle();
    }

    // 停止倒计时并恢复初始状态
    public void reset() {
        // CountDownTimer does not call onFinish after cancel, so reset restores the idle state
        // itself.
        timer.cancel();
        this.setClickable(true);
        this.setText(defaultText == null ? "" : defaultText);
        this.setBackgroundResource(normalBackground);
    }

    // 启动倒计时
    public void startCountdown() {
        timer.start();
    }

    class TickTimer extends CountDownTimer {

        public TickTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // 每倒计时一次调用一次
        @Override
        public void onTick(long millisUntilFinished) {
            VerifyCodeButton.this.setClickable(false);
            // Whole seconds left, truncated; for example, 119500 ms shows 119s.
            VerifyCodeButton.this.setText(millisUntilFinished
                    / 1000 + "s");
            VerifyCodeButton.this
                    .setBackgroundResource(countdownBackground);
        }

        @Override
        public void onFinish() {
            VerifyCodeButton.this.setClickable(true);
            VerifyCodeButton.this.setText(defaultText == null ? ""
                    : defaultText);
            VerifyCodeButton.this.setBackgroundResource(normalBackground);
        }
    }

}
