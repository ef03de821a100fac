/*
 * Builds and shows a dialog where the user types a post for one book and sends it. The send button
 * switches to a loading state, posts the trimmed text through CreatePostRequest with the book
 * token in the URL, and returns to normal when the reply comes. Success closes the dialog and
 * forwards the result and post to the caller's callback; failure shows the error and leaves the
 * dialog open with the typed text, so the user can send again.
 */
package com.qualaro.android.booket.paragraph;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.qualaro.android.booket.MainApplication;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.customviews.LoadingButton;
import com.qualaro.android.booket.paragraph.model.Post;
import com.qualaro.android.booket.paragraph.request.CreatePostRequest;
import com.qualaro.android.booket.utilities.ErrorMessages;
import com.qualaro.android.booket.utilities.EventTracker;
import com.qualaro.android.booket.utilities.ResultHolder;

public class NewPostDialog {

    public static Dialog showNewPostDialog(AppCompatActivity activity, String bookToken, CreatePostRequest.CreatePostCallback callback) {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The dialog is shown before its content is replaced, because AlertDialog installs its own
        // layout when first shown and would overwrite an earlier setContentView.
        dialog.show();

        dialog.setContentView(R.layout.dialog_new_post);
        // Clearing these window flags lets the EditText take focus and bring up the soft keyboard,
        // which an AlertDialog without its own input views blocks by default.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent window background lets the layout's own shape and margins show instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText bodyInput = (EditText) dialog.findViewById(R.id.body);
        final LoadingButton sendButton = (LoadingButton) dialog.findViewById(R.id.send);
        MainApplication.applyLightTypeface(bodyInput);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButton.setState(LoadingButton.LoadingState.Loading);

                CreatePostRequest createPostRequest = new CreatePostRequest(new CreatePostRequest.CreatePostCallback() {
                    @Override
                    public void onCreated(ResultHolder result, Post post) {
                        sendButton.setState(LoadingButton.LoadingState.Normal);

                        // The caller hears only about successful posts; on failure the dialog
                        // handles the error itself.
                        if (result.success) {
                            dialog.dismiss();
                            callback.onCreated(result, post);
                        } else {
                            ErrorMessages.showError(result);
                        }
                    }
                });
                createPostRequest.addUrlParam("{book_token}", bookToken);
                // Text is trimmed first, so input made only of spaces is sent as an empty string.
                createPostRequest.addBodyParam("body", bodyInput.getText().toString().trim());
                createPostRequest.startRequest();
            }
        });

        // Recorded each time the dialog is opened, not when a post is sent.
        EventTracker.trackScreen("NewPostDialog");

        // The returned dialog is already showing.
        return dialog;
    }
}
