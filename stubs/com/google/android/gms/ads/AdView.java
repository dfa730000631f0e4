// Stand-in for the Google Mobile Ads SDK (ads are not rebuilt here; see README, "Stand-ins").
// A plain banner-sized placeholder that shows where the banner goes.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public void loadAd(AdRequest request) {
        invalidate();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("Ad", getWidth() / 2f, (getHeight() + mPaint.getTextSize()) / 2f, mPaint);
    }
}
