/*
 * Full-screen, non-cancelable dialog with agree and disagree buttons, an HTML message and a bottom
 * note. The setters only fill fields, and onCreate reads them once when the dialog is first shown,
 * so they must be called before show. Each visible button calls its listener and then dismisses
 * the dialog.
 */
package com.zenrarix.virtualmilk.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenrarix.virtualmilk.R;

public class GdprDialog extends Dialog {

    private Activity ownerActivity;
    String agreeText;
    String disagreeText;
    String messageText;
    String bottomText;
    View.OnClickListener agreeListener;
    View.OnClickListener disagreeListener;
    TextView messageView;

    public GdprDialog(Activity context) {
        super(context);
        ownerActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog);

        Window window = getWindow();
        // A transparent window background and MATCH_PARENT size let the custom layout fill the
        // whole screen.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside taps do not close it, so only the two buttons can.
        setCancelable(false);
        Button agree = findViewById(R.id.dialog_btn_ok);
        // A null text hides the button; a non-null text needs a listener, because the click calls
        // it without a check.
        if(agreeText != null) {
            agree.setText(agreeText);
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    agreeListener.onClick(view);
                    // Dismissing after the listener lets the listener act while the dialog is
                    // still up.
                    dismiss();
                }
            });
        }else{
            agree.setVisibility(View.GONE);
        }
        Button disagree = findViewById(R.id.dialog_btn_cancel);
        if(disagreeText!=null) {
            disagree.setText(disagreeText);
            disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disagreeListener.onClick(view);
                    dismiss();
                }
            });
            // Adds the underline flag to the existing paint flags instead of replacing them.
            disagree.setPaintFlags(disagree.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }else{
            disagree.setVisibility(View.GONE);
        }
        if(messageText != null){
            messageView = findViewById(R.id.dialog_msg);
            // LinkMovementMethod makes links in the HTML message tappable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(Html.fromHtml(messageText));
        }
        if(bottomText != null){
            TextView bottomMsg = findViewById(R.id.dialog_msg_bottom);
            bottomMsg.setText(bottomText);
        }
    }

    /**
     * Takes effect only if called before the dialog is first shown.
     */
    public void setAgreeButton(String text, View.OnClickListener listener){
        agreeText = text;
        agreeListener = listener;
    }

    public void setDisagreeButton(String text, View.OnClickListener listener){
        disagreeText = text;
        disagreeListener = listener;
    }

    public void setMessages(String message, String bottomText){
        this.messageText = message;
        this.bottomText = bottomText;
    }
}
