/*
 * Inflates the error_dialog layout and keeps its root LinearLayout and its title, message and OK
 * button, each found once by id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import digital.signage.software.editor.R;

/**
 * View binding of layout error_dialog, written by hand.
 */
public final class ErrorDialogBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final TextView message;
    public final Button okButton;

    private ErrorDialogBinding(LinearLayout rootView) {
        this.rootView = rootView;
        title = rootView.findViewById(R.id.title);
        message = rootView.findViewById(R.id.message);
        okButton = rootView.findViewById(R.id.ok_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ErrorDialogBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the caller attaches the root, e.g. as a dialog's content;
        // the cast needs a LinearLayout at the layout's root.
        View root = inflater.inflate(R.layout.error_dialog, null, false);
        return new ErrorDialogBinding((LinearLayout) root);
    }
}
