package com.amazonaws.ivs.broadcast;

/**
 * A running recommended-video-settings test. The native side reports its result, which goes to
 * the callback attached by BroadcastSession.recommendedVideoSettings.
 */
public class BroadcastSessionTest {
    private TypedLambda<Result> callback;

    /**
     * The outcome of a test: its progress (0 to 1) and the configurations it recommends.
     */
    public static class Result {
        public final double progress;
        public final BroadcastConfiguration[] recommendations;

        Result(double progress, BroadcastConfiguration[] recommendations) {
            this.progress = progress;
            this.recommendations = recommendations;
        }
    }

    void attachListener(TypedLambda<Result> callback) {
        this.callback = callback;
    }

    void onResult(Result result) {
        TypedLambda<Result> cb = callback;
        if (cb != null) {
            cb.op(result);
        }
    }
}
