/*
 * Decides when to ask for feedback and runs a popup that walks the user through rating the app,
 * suggesting improvements, or leaving a store review. The static entry points check the play
 * count, saved rating and next-request timestamp in MapQuizConfig. They then build an instance
 * whose constructor inflates the layout, wires every button and shows the popup at once. A
 * ViewFlipper holds the panes, and each button either flips to another pane or updates the
 * timestamp and dismisses. That timestamp is shared with showFeedbackIfNeeded: a future time
 * defers the review prompt, and zero stops it.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.constraintlayout.widget.ConstraintLayout;

/** GUI/UI for actually getting feedback from user.
 */
public class FeedbackUI {
    /**
     * Request types passed to the constructor; they only choose which pane the flipper shows
     * first.
     */
    public static final int FEEDBACK_REQUEST_BASIC = 1;
    public static final int FEEDBACK_REQUEST_GOOGLE_REVIEW = 2;
    private final Activity mParent;
    private final EditText mImprovements;
    private PopupWindow mPopupWindow;
    /**
     * Holds the rating, improvements, review and thanks panes; the button handlers switch between
     * them by looking up each pane's index.
     */
    private ViewFlipper mFlipper;

    /** Call this whenever we should show basic feedback UI if appropriate from a main screen. */
    public static void showFeedbackIfNeeded(Activity parent) {
        MapQuizConfig config = MapQuizConfig.getInstance();
        if (config.getGamesPlayed() < 2) {
            return;  // only ask after at least two games have been played
        }
        int rating = config.getFeedbackRating();
        // The rating check comes before any timestamp check, so an unrated user is asked every
        // time this runs once two games are played, whatever deferral was saved.
        if (rating <= 0) {
            new FeedbackUI(parent, FEEDBACK_REQUEST_BASIC);  // never rated, ask initially
            return;
        }
        long next = config.getFeedbackNextCompletionRequest();
        // Only a FEEDBACK_GREAT rating leads to the review prompt, and only when the saved time is
        // nonzero and already past; any other positive rating falls through and shows nothing.
        if (rating == Feedback.FEEDBACK_GREAT && next > 0 && System.currentTimeMillis() > next) {
            new FeedbackUI(parent, FEEDBACK_REQUEST_GOOGLE_REVIEW);  // rated favorably, ask for review
            return;
        }
    }

    /** Call this whenever we actually just want to start showing it. */
    public static void showFeedback(Activity parent) {
        new FeedbackUI(parent, FEEDBACK_REQUEST_BASIC);
    }

    /**
     * Does all of its work here and shows the popup before returning; after that the instance is
     * reached only through the click listeners it registered.
     */
    private FeedbackUI(Activity parent, int feedbackRequestType) {
        mParent = parent;
        View popupView = View.inflate(parent, R.layout.feedback, null);
        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // resize when the soft keyboard shows, so it doesn't push the popup off screen.
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        U.preventPopupDismissOnBackgroundTap(mPopupWindow);

        mFlipper = popupView.findViewById(R.id.feedback_flipper);
        ConstraintLayout basicFeedback = popupView.findViewById(R.id.basic_feedback);
        ConstraintLayout leaveReviewBox = popupView.findViewById(R.id.leave_review);
        ConstraintLayout whatImprovements = popupView.findViewById(R.id.what_improvements);
        ConstraintLayout feedbackThanks = popupView.findViewById(R.id.feedback_thanks);

        Button rateAwful = popupView.findViewById(R.id.feedback_awful);
        // The rating is saved before the flip, so it is recorded even if the user then cancels the
        // improvements pane.
        rateAwful.setOnClickListener(v -> {
            Feedback.INSTANCE.submitRating(Feedback.FEEDBACK_AWFUL);
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(whatImprovements));
        });

        mImprovements = popupView.findViewById(R.id.feedback_improvements);

        Button suggestImprovements = popupView.findViewById(R.id.feedback_suggest_improvement);
        suggestImprovements.setOnClickListener(v -> {
            Feedback.INSTANCE.submitRating(Feedback.FEEDBACK_OK);
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(whatImprovements));
        });

        Button loveIt = popupView.findViewById(R.id.feedback_love_it);
        // A top rating skips the improvements pane and goes straight to the review request.
        loveIt.setOnClickListener(v -> {
            Feedback.INSTANCE.submitRating(Feedback.FEEDBACK_GREAT);
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(leaveReviewBox));
        });


        Button reviewInPlayStore = popupView.findViewById(R.id.feedback_go_to_play_store);
        // Opening the store and clearing the timestamp both happen before dismissal, so the review
        // prompt never comes back after this choice.
        reviewInPlayStore.setOnClickListener(v -> {
            leaveReview();
            dontAskAgain();
            mPopupWindow.dismiss();
        });

        Button leaveReviewLater = popupView.findViewById(R.id.feedback_leave_review_later);
        leaveReviewLater.setOnClickListener(v -> {
            askLater();
            mPopupWindow.dismiss();
        });

        Button submitImprovements = popupView.findViewById(R.id.feedback_submit_improvements);
        submitImprovements.setOnClickListener(v -> {
            // The text is sent exactly as typed, including when it is empty; the popup then stays
            // open on the thanks pane.
            Feedback.INSTANCE.submitImprovements(mImprovements.getText().toString());
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(feedbackThanks));
        });

        Button cancelImprovements = popupView.findViewById(R.id.feedback_cancel_improvements);
        cancelImprovements.setOnClickListener(v -> {
            // Cancelling defers rather than stops asking; the rating chosen a step earlier has
            // already been saved.
            askLater();
            mPopupWindow.dismiss();
        });

        Button close = popupView.findViewById(R.id.feedback_close);
        close.setOnClickListener(v -> {
            // Zero fails the next > 0 test in showFeedbackIfNeeded, so the review prompt is not
            // shown again.
            dontAskAgain();
            mPopupWindow.dismiss();
        });

        // The review pane opens without a rating having just been given, so this text view gets
        // the thanks-for-playing string in place of the layout's text.
        if (feedbackRequestType == FEEDBACK_REQUEST_GOOGLE_REVIEW) {
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(leaveReviewBox));
            TextView thanksForFeedback = popupView.findViewById(R.id.feedback_thanks_for_feedback);
            thanksForFeedback.setText(parent.getString(R.string.thanks_for_playing));
        } else {
            mFlipper.setDisplayedChild(mFlipper.indexOfChild(basicFeedback));
        }

        // The animations are set after the first pane is chosen, so only later pane changes slide.
        mFlipper.setInAnimation(parent, R.anim.slide_in_from_right);
        mFlipper.setOutAnimation(parent, R.anim.slide_out_to_left);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(24f);
        }

        // The three-day deferral is saved before the popup appears, so it stays in force if the
        // popup closes without a button that overwrites it.
        askLater();
        mPopupWindow.showAtLocation(
                parent.<View>findViewById(android.R.id.content),
                Gravity.CENTER,
                0, 0);
    }

    /** Ask again in a few days. */
    private void askLater() {
        // 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, three days, which still fits in an int before
        // being added to the long clock value.
        MapQuizConfig.getInstance().setFeedbackNextCompletionRequest(System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3);
    }

    /** Never ask again. */
    private void dontAskAgain() {
        MapQuizConfig.getInstance().setFeedbackNextCompletionRequest(0);
    }

    private void leaveReview() {
        // Builds a store link from the app's own package name, so the review goes to whichever app
        // this is installed as.
        Uri marketUri = Uri.parse("market://details?id=" + MapQuizApplication.getApplication().getBaseContext().getPackageName());
        Intent goToPlay = new Intent(Intent.ACTION_VIEW, marketUri);
        // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        goToPlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            mParent.startActivity(goToPlay);
        } catch (ActivityNotFoundException e) {
            // Seems to be running on a non-Play-enabled environment, so go to website instead.
            Intent website = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mParent.getString(R.string.app_store_url)));
            mParent.startActivity(website);
        }
    }
}
