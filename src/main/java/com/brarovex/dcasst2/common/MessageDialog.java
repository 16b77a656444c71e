/*
 * Shows a message with either one confirm button or a left/right button pair, over a transparent
 * window. Callers set texts, listeners and the two-button mode on the instance before it is first
 * shown. onCreate then inflates the layout, and findView copies those stored values into the
 * views, so text changes made after creation don't reach views that are already built. Each click
 * closes the dialog and then reports true to that button's own listener, if one is set.
 */
package com.brarovex.dcasst2.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarovex.dcasst2.R;

public class MessageDialog extends AlertDialog {

    private Button btnConfirm = null;
    private TextView tvMessage = null;
    private MessageDialogListner mMessageDialogListner = null;
    private String messageText, buttonText;
    /**
     * Value 1 keeps the single confirm button; only the value 2, set by setTwoButton, makes
     * findView swap it for the button pair.
     */
    private int buttonNums = 1; //1 for default
    //two button
    private Button btn_left, btn_right;
    private RelativeLayout rl_button_group;
    private String leftButtonText, rightButtonText;
    private MessageDialogListner mLeftButtonMessageDialogListner = null;
    private MessageDialogListner mRightButtonMessageDialogListner = null;
    //end
    public interface MessageDialogListner {
        public void onButtonClick(boolean result);
    }

    public MessageDialog(Context context) {
        super(context);
    }

    public MessageDialog(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_message_dialog);
        // Clears the window's own background so only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        findView();
        // These run at creation, after any setMyDialogCancelable call made before the first show,
        // so on that show the back key cancels and outside taps don't.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void findView() {
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(listener);

        tvMessage = (TextView) findViewById(R.id.tv_message);
        // Reads fields filled by the setters, so they have to be called before show; a null text
        // leaves the view blank.
        tvMessage.setText(messageText);
        btnConfirm.setText(buttonText);

        //two button
        rl_button_group = (RelativeLayout) findViewById(R.id.rl_button_group);
        btn_left = (Button) findViewById(R.id.btn_left);
        btn_right = (Button) findViewById(R.id.btn_right);
        // Both pair buttons are wired and labelled even in one-button mode, so switching modes
        // needs only the visibility change below.
        btn_left.setOnClickListener(leftButtonlistener);
        btn_right.setOnClickListener(rightButtonlistener);
        btn_left.setText(leftButtonText);
        btn_right.setText(rightButtonText);
        // Only the two-button case changes visibility; otherwise the layout's own visibilities
        // stand.
        if (buttonNums == 2) {
            btnConfirm.setVisibility(View.GONE);
            rl_button_group.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageText(String text) {
        messageText = text;
    }


    public void setButtonText(String text) {
        buttonText = text;
    }

    public void setOnButtonClickListener(MessageDialogListner mMessageDialogListner) {
        this.mMessageDialogListner = mMessageDialogListner;
    }

    //two button
    public void setTwoButton() {
        buttonNums = 2;
    }

    public void setTwoButtonText(String leftText, String rightText) {
        this.leftButtonText = leftText;
        this.rightButtonText = rightText;
    }

    public void setOnLeftButtonClickListener(MessageDialogListner mLeftButtonMessageDialogListner) {
        this.mLeftButtonMessageDialogListner = mLeftButtonMessageDialogListner;
    }

    public void setOnRightButtonClickListener(MessageDialogListner mRightButtonMessageDialogListner) {
        this.mRightButtonMessageDialogListner = mRightButtonMessageDialogListner;
    }
    //end

    //Set whether the dialog can be cancelled, also by touching outside
    public void setMyDialogCancelable(boolean isCancelable){
        setCancelable(isCancelable);
        setCanceledOnTouchOutside(isCancelable);
    }

    /**
     * Single-button handler: the listener runs first, then cancel(), which also fires any cancel
     * listener and then dismisses the dialog.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mMessageDialogListner != null) {
                mMessageDialogListner.onButtonClick(true);
            }
            MessageDialog.this.cancel();
        }
    };


    /**
     * Pair handlers dismiss before calling back, and dismiss() doesn't fire a cancel listener,
     * unlike the single button's cancel().
     */
    private final View.OnClickListener leftButtonlistener = new View.OnClickListener() {
        public void onClick(View v) {
            MessageDialog.this.dismiss();
            if (mLeftButtonMessageDialogListner != null) {
                mLeftButtonMessageDialogListner.onButtonClick(true);
            }
        }
    };

    private final View.OnClickListener rightButtonlistener = new View.OnClickListener() {
        public void onClick(View v) {
            MessageDialog.this.dismiss();
            if (mRightButtonMessageDialogListner != null) {
                mRightButtonMessageDialogListner.onButtonClick(true);
            }
        }
    };

}
