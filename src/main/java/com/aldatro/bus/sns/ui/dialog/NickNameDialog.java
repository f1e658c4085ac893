package com.aldatro.bus.sns.ui.dialog;

import com.aldatro.bus.base.dialog.BusBaseDialog;

public class NickNameDialog extends BusBaseDialog {

    @Override
    protected String getTitle() {
        return "修改昵称";
    }
}
