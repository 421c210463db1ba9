/*
 * Builds a themed confirmation dialog that shows a message above two buttons and passes each
 * button's click to a listener supplied by the caller. The caller sets the message and listeners
 * on the Builder, then calls Create. Create reads the message once. A button is wired only if its
 * listener was already set when Create ran.
 */
package com.milalio.app.person.bluetoothdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milalio.app.person.R;

public class ECGDataSaveHintDialog extends Dialog {

    protected static final String TAG = "ECGDataSaveHintDialog";

    public ECGDataSaveHintDialog(Context context) {
        super(context);
    }

    public ECGDataSaveHintDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Fields stay null until their setters run. Each setter returns the same builder, so calls can
     * be chained.
     */
    public static class Builder {
        Context context;
        String msg;

        DialogInterface.OnClickListener confirmClick, cancelClick;

        public Builder(Context context){
            this.context = context;
        }
        public Builder setMessage(String msg){
            this.msg = msg;
            return Builder.this;
        }

        public Builder SetConfirmClick(DialogInterface.OnClickListener confirmClick)
        {
            this.confirmClick = confirmClick;
            return Builder.this;
        }

        public Builder SetCancelClick(DialogInterface.OnClickListener cancelClick)
        {
            this.cancelClick = cancelClick;
            return Builder.this;
        }

        /**
         * Inflates the layout and places it in a dialog themed with R.style.Dialog. It then writes
         * the message into the text view and hooks up the buttons. A button whose listener is
         * still null at this point gets no click handler, so tapping it does nothing.
         */
        public ECGDataSaveHintDialog Create(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ECGDataSaveHintDialog dialog = new ECGDataSaveHintDialog(context,R.style.Dialog);
            View layout = inflater.inflate(R.layout.ecg_datasavehint, null);
            dialog.addContentView(layout,new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView tv_msg = (TextView) layout.findViewById(R.id.saveECGHintInfo);
            tv_msg.setText(msg);
            if(confirmClick != null){
                ((Button)layout.findViewById(R.id.saveECGBt)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is not dismissed here. The listener receives it with
                        // BUTTON_POSITIVE and must dismiss it itself if that is wanted.
                        confirmClick.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            if(cancelClick != null){
                ((Button)layout.findViewById(R.id.notSaveECGBt)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with confirm, dismissal is left to the listener, which receives
                        // BUTTON_NEGATIVE.
                        cancelClick.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }

}
