/*
 * Compound view showing a continent title and image above three level buttons, set up from XML
 * attributes or the setters. Each button has a level number held in mButtonLevels. A click looks
 * up its button's level and passes it, with this box, to the registered
 * OnContinentBoxActionListener. Unlock state and progress are passed down to the LevelButtons by
 * index, where 0 to 2 are the easy, medium and hard buttons.
 */
package com.garsabex.mapquiz.blankmapquiz.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garsabex.mapquiz.blankmapquiz.R;

public class ContinentBox extends ConstraintLayout {
    private TextView mTitleLabel;
    private ImageView mImage;
    private LevelButton[] mButtons;
    /**
     * Level reported by each button, parallel to mButtons; only setButtonData sets it.
     */
    private int[] mButtonLevels;
    private OnContinentBoxActionListener mActionListener;

    public ContinentBox(Context context) {
        this(context, null);
    }

    public ContinentBox(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContinentBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.continent_box, this);

        mTitleLabel = v.findViewById(R.id.continent_title);
        mImage = v.findViewById(R.id.continent_image);
        mButtons = new LevelButton[] {
                  v.findViewById(R.id.continent_button_easy)
                , v.findViewById(R.id.continent_button_medium)
                , v.findViewById(R.id.continent_button_hard)
        };

        for (int i=0; i<mButtons.length; ++i) {
            final int buttonIndex = i;
            // The level is read at click time, so a later setButtonData changes what each button
            // reports without rebinding the listeners.
            mButtons[buttonIndex].setOnClickListener((v1) -> fireActionListener(mButtonLevels[buttonIndex]));
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContinentBox, 0, 0);

            String title = a.getString(R.styleable.ContinentBox_cb_title_text);
            if (title != null) {
                setTitle(title);
            }

            // A missing label attribute becomes an empty string, so setButtonData always gets
            // three non-null labels.
            String[] buttonLabels = new String[] {
                  orEmpty(a.getString(R.styleable.ContinentBox_cb_button1_text))
                , orEmpty(a.getString(R.styleable.ContinentBox_cb_button2_text))
                , orEmpty(a.getString(R.styleable.ContinentBox_cb_button3_text))
            };
            int[] buttonVisibilities = new int[] {
                  a.getInt(R.styleable.ContinentBox_cb_button1_visibility, VISIBLE)
                , a.getInt(R.styleable.ContinentBox_cb_button2_visibility, VISIBLE)
                , a.getInt(R.styleable.ContinentBox_cb_button3_visibility, VISIBLE)
            };
            // Without explicit attributes, the three buttons report levels 1, 2 and 3.
            int[] buttonLevels = new int[] {
                  a.getInt(R.styleable.ContinentBox_cb_button1_level, 1)
                , a.getInt(R.styleable.ContinentBox_cb_button2_level, 2)
                , a.getInt(R.styleable.ContinentBox_cb_button3_level, 3)
            };
            setButtonData(buttonLabels, buttonLevels, buttonVisibilities);

            // -1 means no image attribute was given, and the layout's own image is kept.
            int imageID = a.getResourceId(R.styleable.ContinentBox_cb_image, -1);
            if (imageID != -1) setImage(imageID);

            // Defaults to opaque white when the attribute is absent.
            int titleColor = a.getColor(R.styleable.ContinentBox_cb_title_colour, 0xff_ffffff);
            mTitleLabel.setTextColor(titleColor);

            // Comes after every attribute read, because the TypedArray is handed back to the
            // system's pool and must not be used after this.
            a.recycle();
        }
    }

    public void setTitle(CharSequence title) {
        mTitleLabel.setText(title);
    }

    public void setImage(int resID) {
        mImage.setImageResource(resID);
    }

    /**
     * Arrays longer than three are accepted, but only the first three entries are used. The levels
     * array is stored as given, so later changes to it change what clicks report.
     */
    public void setButtonData(CharSequence[] labels, int[] levels, int[] visibilities) {
        if (labels.length < 3 || levels.length < 3 || visibilities.length < 3) {
            throw new IllegalArgumentException("All parameters must have a length of 3");
        }

        for (int i=0; i<mButtons.length; ++i) {
            mButtons[i].setText(labels[i]);
            mButtons[i].setVisibility(visibilities[i]);
        }

        mButtonLevels = levels;
    }

    /**
     * Extra entries on either side are ignored, so two flags update only the easy and medium
     * buttons.
     */
    public void setLevelsUnlocked(boolean[] unlocked) {
        for (int i=0; i<Math.min(unlocked.length, mButtons.length); ++i) {
            mButtons[i].setUnlocked(unlocked[i]);
        }
    }

    /**
     * bestTimeMillis needs at least as many entries as are taken from percentComplete, because
     * both are read with the same index.
     */
    public void setLevelsProgress(float[] percentComplete, int[] bestTimeMillis) {
        for (int i=0; i<Math.min(percentComplete.length, mButtons.length); ++i) {
            mButtons[i].setPercentComplete(percentComplete[i]);
            mButtons[i].setBestTimeMs(bestTimeMillis[i]);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public void setContinentBoxActionListener(OnContinentBoxActionListener l) {
        mActionListener = l;
    }

    public interface OnContinentBoxActionListener {
        void onContinentBoxAction(ContinentBox continentBox, int level);
    }

    /**
     * Clicks that arrive before a listener is set are dropped.
     */
    private void fireActionListener(int level) {
        if (mActionListener != null) {
            mActionListener.onContinentBoxAction(this, level);
        }
    }
}
