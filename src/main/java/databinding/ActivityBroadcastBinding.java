/*
 * Binds the activity_broadcast layout. inflate builds the tree without a parent, and the
 * constructor looks up the preview container and three buttons once, by id. getRoot returns the
 * FrameLayout root to set as content.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import digital.signage.software.editor.R;

/**
 * View binding of layout activity_broadcast, written by hand: its package has no namespace the
 * build could generate it under.
 */
public final class ActivityBroadcastBinding {
    private final FrameLayout rootView;
    public final FrameLayout previewContainer;
    public final Button stopButton;
    public final Button micButton;
    public final Button cameraSwitchButton;

    private ActivityBroadcastBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null for an id that the layout lacks.
        previewContainer = rootView.findViewById(R.id.preview_container);
        stopButton = rootView.findViewById(R.id.stop_button);
        micButton = rootView.findViewById(R.id.mic_button);
        cameraSwitchButton = rootView.findViewById(R.id.camera_switch_button);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityBroadcastBinding inflate(LayoutInflater inflater) {
        // Without a parent, the root's layout params are not resolved here. The root must be a
        // FrameLayout or the cast fails.
        View root = inflater.inflate(R.layout.activity_broadcast, null, false);
        return new ActivityBroadcastBinding((FrameLayout) root);
    }
}
