/*
 * Card-style button for one quiz level. It shows the level name plus one of three states: a lock
 * when locked, a progress bar while unlocked and under 100 percent, or a tick and best time once
 * complete. Each state setter stores its value and calls updateUI, which recomputes every
 * visibility from mUnlocked and mPercentComplete together, so the setters can be called in any
 * order. The colour setters tint the label, chevron, tick, lock and progress drawables without
 * calling updateUI.
 */
package com.garsabex.mapquiz.blankmapquiz.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.garsabex.mapquiz.blankmapquiz.R;
import com.garsabex.mapquiz.blankmapquiz.U;

public class LevelButton extends ConstraintLayout {
    private CardView mButtonFace;
    private TextView mLevelName;
    private ImageView mLock;
    private ImageView mCompletedTick;
    private ProgressBar mProgress;
    private TextView mBestTime;
    private ImageView mChevron;

    /**
     * Starts false, so a new button shows only the lock until setUnlocked(true) is called.
     */
    private boolean mUnlocked;
    private float mPercentComplete;
    private int mBestTimeMs;

    public LevelButton(Context context) {
        this(context, null);
    }

    public LevelButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View v = inflate(context, R.layout.level_button, this);

        // Make child shadow visible
        setPadding(8, 8, 8, 8);
        // setPadding takes pixels, so the 8-unit margin around the card is not scaled by screen
        // density.
        setClipToPadding(false);

        setClickable(true);
        setFocusable(true);

        mButtonFace = v.findViewById(R.id.level_button_face);

        mLevelName = v.findViewById(R.id.level_button_label);
        mLock = v.findViewById(R.id.level_button_lock);
        mCompletedTick = v.findViewById(R.id.level_button_check);
        mProgress = v.findViewById(R.id.level_button_progress);
        mBestTime = v.findViewById(R.id.level_button_best_time);
        mChevron = v.findViewById(R.id.level_button_chevron);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LevelButton, 0, 0);

            // The fallback colours 0x00ffffff are fully transparent, so without these attributes
            // the face and foreground draw nothing visible.
            setButtonFaceBackground(a.getColor(R.styleable.LevelButton_lb_button_face_background, 0x00_ffffff));
            setButtonForeground(a.getColor(R.styleable.LevelButton_lb_button_foreground, 0x00_ffffff));
            setButtonForegroundInactive(a.getColor(R.styleable.LevelButton_lb_button_foreground_inactive, 0xff_7777ff));

            String levelName = a.getString(R.styleable.LevelButton_lb_text);
            if (levelName != null) setText(levelName);

            setPercentComplete(a.getFloat(R.styleable.LevelButton_lb_percent_complete, 0));
            setBestTimeMs(a.getColor(R.styleable.LevelButton_lb_best_time, 0));

            a.recycle();
        }

        updateUI();
    }

    public void setText(CharSequence text) {
        mLevelName.setText(text);
    }

    public void setText(int resourceId) {
        mLevelName.setText(resourceId);
    }

    public CharSequence getText() {
        return mLevelName.getText();
    }
    
    public void setUnlocked(boolean unlocked) {
        mUnlocked = unlocked;
        updateUI();
    }
    
    public void setPercentComplete(float percent) {
        mPercentComplete = percent;
        // The ProgressBar takes an int, so 99.9 shows as 99, while updateUI uses the float and
        // still treats the level as under 100.
        mProgress.setProgress((int) percent);
        updateUI();
    }

    public void setBestTimeMs(int bestTimeMs) {
        mBestTimeMs = bestTimeMs;
        updateUI();
    }

    public void setButtonFaceBackground(int color) {
        mButtonFace.setBackgroundColor(color);
    }

    public void setButtonForeground(int color) {
        mLevelName.setTextColor(color);
        mChevron.setImageDrawable(U.tintedDrawable(R.drawable.ic_chevron_right_black_24dp, color));

        // The progress fill is recoloured only when the progress drawable is a RotateDrawable
        // wrapping a GradientDrawable; any other drawable is left as it is.
        Drawable d = mProgress.getProgressDrawable();
        if (d instanceof RotateDrawable) {
            Drawable mask = ((RotateDrawable) d).getDrawable();

            if (mask instanceof GradientDrawable) {
                ((GradientDrawable) mask).setColor(color);
            }
        }

        mCompletedTick.setImageDrawable(U.tintedDrawable(R.drawable.ic_check_circle_black_24dp, color));
    }

    public void setButtonForegroundInactive(int color) {
        Drawable bg = mProgress.getBackground();
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(ColorUtils.setAlphaComponent(color, Math.max(0, ((color & 0xff000000) >>> 24) - 0x44)));
        }

        mLock.setImageDrawable(U.tintedDrawable(R.drawable.ic_locked, color));

        mBestTime.setTextColor(color);
    }

    private void updateUI() {
        // A locked button hides everything but the lock, whatever its progress.
        mLock.setVisibility(mUnlocked ? INVISIBLE : VISIBLE);
        mCompletedTick.setVisibility(mUnlocked && mPercentComplete >= 100 ? VISIBLE : INVISIBLE);
        mProgress.setVisibility(mUnlocked && mPercentComplete < 100 ? VISIBLE : INVISIBLE);

        // The text is refreshed even while hidden, and minutes always show, so 0 ms reads
        // "0:00.0".
        mBestTime.setText(U.formatTime(mBestTimeMs, true));
        mBestTime.setVisibility(mUnlocked && mPercentComplete >= 100 ? VISIBLE : INVISIBLE);
    }
}
