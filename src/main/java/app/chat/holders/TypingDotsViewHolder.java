/*
 * Shows three dots that pulse in a staggered loop for a typing indicator row. The constructor
 * gives all three dots one shared oval drawable in the theme's tertiary text color and, when
 * getThemeStyle returns 1, sets a label with its first letter capitalized. bind cancels any
 * running pulse and builds a new one whose end listener restarts it, making it loop; stopPulse
 * removes that listener before cancelling and resets the dot scales.
 */
package app.chat.holders;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;

import model.ChatAttachment;

import countrycodes.ThemeUtil;

public class TypingDotsViewHolder extends BaseMessageViewHolder {

    private View firstDot;
    private View secondDot;

    private View thirdDot;

    /**
     * Rebuilt on every bind; its end listener reads this field, so the restart always targets the
     * current set.
     */
    private AnimatorSet pulseAnimator;

    private TextView label;

    public TypingDotsViewHolder(View view, boolean leftAlign) {
        super(view, leftAlign);
        firstDot = view.findViewById(ViewIds.typingDotFirst);
        secondDot = view.findViewById(ViewIds.typingDotSecond);
        thirdDot = view.findViewById(ViewIds.typingDotThird);
        GradientDrawable shape = ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(firstDot.getContext(), android.R.attr.textColorTertiary));
        firstDot.setBackground(shape);
        secondDot.setBackground(shape);
        thirdDot.setBackground(shape);

        if (ThemeUtil.getThemeStyle(firstDot.getContext()) == 1) {
            label = view.findViewById(ViewIds.typingLabel);
            String message = label.getContext().getResources().getString(StringIds.typingText);
            // Upper-cases only the first character, e.g. "typing..." becomes "Typing...".
            label.setText(message.substring(0, 1).toUpperCase() + message.substring(1));
        }
    }

    @Override
    public void bind(SalesIQChat chat, ChatAttachment message) {
        super.bind(chat, message);

        // Stopping first keeps an older looping set from running alongside the new one once the
        // field is replaced.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            stopPulse();
        }

        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(firstDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(firstDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(scaleX1, scaleY1);

        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(secondDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(secondDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(scaleX2, scaleY2);
        // With each dot's pulse lasting 500 ms, starting the second at 250 ms and the third at 500
        // ms gives one wave that ends at 1000 ms before the loop restarts.
        set2.setStartDelay(250);

        ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(thirdDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(thirdDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet set3 = new AnimatorSet();
        set3.playTogether(scaleX3, scaleY3);
        set3.setStartDelay(500);

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(set1, set2, set3);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The duration and interpolator set on the outer set are passed down to every child
        // animator, so each 1 → 1.6 → 1 scale pulse lasts 500 ms.
        pulseAnimator.setDuration(500);

        pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restart so the dots keep pulsing in a loop
                pulseAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        pulseAnimator.start();
    }

    /**
     * Cancelling leaves each dot at whatever scale it had reached, so all three are set back to 1
     * afterwards.
     */
    public void stopPulse() {
        // Cancelling ends the set, and its end listener would start it again.
        pulseAnimator.removeAllListeners();
        pulseAnimator.cancel();
        firstDot.setScaleX(1f);
        firstDot.setScaleY(1f);
        secondDot.setScaleX(1f);
        secondDot.setScaleY(1f);
        thirdDot.setScaleX(1f);
        thirdDot.setScaleY(1f);
    }
}
