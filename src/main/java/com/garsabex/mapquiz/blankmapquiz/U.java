/*
 * Static helpers shared by the quiz: time formatting for stopwatch values, popup and dialog
 * tweaks, drawable tinting, joining arrays and lists, in-place shuffling, and wrapping a value
 * into a numeric range, which the plate carrée projection uses to keep coordinates on the map.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class U {
    /**
     * Splits ms into minutes, seconds and tenths: 75300 gives "1:15.3", and 5300 with
     * alwaysShowMinutes false gives "05.3" because zero minutes are dropped.
     */
    public static String formatTime(int ms, boolean alwaysShowMinutes) {
        int decimal = ms % 1000;
        int sec = (ms % 60000) / 1000;
        int min =  ms / 60000;

        StringBuilder sb = new StringBuilder();

        if (min > 0 || alwaysShowMinutes) {
            sb.append(min);
            sb.append(":");
        }
        // Only the hundreds digit of the millisecond part is printed, so 999 ms shows as .9,
        // truncated rather than rounded.
        sb.append(String.format(Locale.getDefault(), "%02d.%d", sec, decimal / 100));

        return sb.toString();
    }

    public static void preventPopupDismissOnBackgroundTap(PopupWindow popup) {
        popup.setTouchInterceptor((view, motionEvent) -> {
            View popupView = popup.getContentView();
            int[] coord = new int[2];
            popup.getContentView().getLocationOnScreen(coord);
            // The popup's screen location and the raw touch point are both in screen coordinates,
            // so the test holds wherever the popup sits.
            RectF rect = new RectF(coord[0], coord[1], coord[0] + popupView.getWidth(), coord[1] + popupView.getHeight());
            // Consume taps outside the popup so it is not dismissed
            return !rect.contains(motionEvent.getRawX(), motionEvent.getRawY());
        });
    }

    public static void applyCustomFontToDialog(Context context, Dialog dialog) {
        Typeface tf = ResourcesCompat.getFont(context, R.font.ubuntu_condensed_regular);

        if (tf != null) {
            TextView titleView = dialog.findViewById(R.id.alertTitle);
            if (titleView != null) titleView.setTypeface(tf, Typeface.BOLD);

            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) messageView.setTypeface(tf);
        }
    }

    public static Drawable tintedDrawable(int resID, int color) {
        // mutate() keeps the filter off the state that other drawables of this resource share.
        Drawable d = MapQuizApplication.getApplication().getResources().getDrawable(resID).mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    /**
     * Null elements are skipped but the array keeps the list's size, so [1, null, 3] gives [1, 3,
     * 0].
     */
    public static int[] toIntArray(List<Integer> list){
        if (list == null) return null;

        int[] ret = new int[list.size()];
        int i = 0;
        for(Integer e : list)
            if (e != null) ret[i++] = e;
        return ret;
    }

    @SafeVarargs
    public static <T> T[] concat(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // copyOf keeps the runtime element type of first and puts its contents at the front; each
        // later array is then copied in order after it.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    @SafeVarargs
    public static <T> List<T> concat(List<T> first, List<T>... rest) {
        int totalLength = first.size();
        for (List<T> list : rest) {
            totalLength += list.size();
        }
        // Sized up front from the summed lengths, so addAll never has to grow the backing array.
        List<T> result = new ArrayList<>(totalLength);
        result.addAll(first);
        for (List<T> list : rest) {
            result.addAll(list);
        }

        return result;
    }

    /**
     * Shuffles the array in place and returns it
     */
    public static <T> T[] shuffle(T[] array) {
        // A new Random is made on each call; no seed carries over between shuffles.
        Random rng = new Random();

        for (int i=0; i < array.length; i++) {
            // Drawn from the first i + 1 places only, so every ordering is equally likely.
            int randomIndex = rng.nextInt(i + 1);
            T randElement = array[randomIndex];
            array[randomIndex] = array[i];
            array[i] = randElement;
        }

        return array;
    }

    public static float mapToDomain(float value, float min, float max) {
        return mapToDomain(value, min, max, false);
    }

    /**
     * Wraps value into [min, max) by its distance from min: with min 0 and max 1000, 1027 becomes
     * 27 and -10 becomes 990. With the flag set, a value exactly equal to max returns value + min,
     * so for min 0 the value 1000 stays at 1000 instead of wrapping to 0.
     */
    public static float mapToDomain(float value, float min, float max, boolean endPointMapsToMin) {
        if (value == max && endPointMapsToMin) return value + min;
        else {
            float ret = (value - min) % (max - min);
            ret += min;

            // Java's % keeps the sign of the dividend, so a value below min leaves a negative
            // remainder that needs one more span added.
            if (ret < min) {
                ret = ret + max - min;
            }
            return ret;
        }
    }
}
