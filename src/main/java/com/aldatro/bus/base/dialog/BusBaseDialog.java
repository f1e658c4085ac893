package com.aldatro.bus.base.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldatro.bus.base.callback.DialogCallback;
import com.aldatro.bus.sns.R;

/**
 * A dialog with a titled text field and confirm and cancel buttons. The buttons only tell the
 * callback; the owner decides when the dialog closes.
 */
public abstract class BusBaseDialog extends DialogFragment {
    private DialogCallback callback;
    private int requestCode;
    protected String content;

    protected abstract String getTitle();

    protected int getLayoutId() {
        return R.layout.dialog_text;
    }

    public void setCallback(DialogCallback callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
    }

    /**
     * What the dialog shows when it opens.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * What the dialog holds now: the field as the user left it, or the content before it showed.
     */
    public String getContent() {
        View view = getView();
        return view == null ? content : readContent(view);
    }

    protected String readContent(View view) {
        return ((TextView) view.findViewById(R.id.dialog_content)).getText().toString();
    }

    protected void showContent(View view) {
        ((TextView) view.findViewById(R.id.dialog_content)).setText(content);
    }

    public void showDialog(Activity activity) {
        show(activity.getFragmentManager(), getClass().getSimpleName());
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getTitle());
        View view = inflater.inflate(getLayoutId(), container, false);
        showContent(view);
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onConfirm(requestCode);
                }
            }
        });
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel(requestCode);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (callback != null) {
            callback.onShow(requestCode);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss(requestCode);
        }
    }
}
