package com.aldatro.bus.sns.ui.dialog;

import android.view.View;
import android.widget.RadioGroup;

import com.aldatro.bus.base.dialog.BusBaseDialog;
import com.aldatro.bus.sns.R;

/**
 * A choice of 男 (content "1") or 女 (content "2").
 */
public class SexualDialog extends BusBaseDialog {

    @Override
    protected String getTitle() {
        return "修改性别";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_sexual;
    }

    @Override
    protected void showContent(View view) {
        ((RadioGroup) view.findViewById(R.id.dialog_content)).check("2".equals(content) ? R.id.sex_female : R.id.sex_male);
    }

    @Override
    protected String readContent(View view) {
        return ((RadioGroup) view.findViewById(R.id.dialog_content)).getCheckedRadioButtonId() == R.id.sex_female ? "2" : "1";
    }
}
