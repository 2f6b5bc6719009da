/*
 * Shows a dialog asking the user to upgrade to premium content. The premium button and the main
 * panel both pass the click to the caller's callback and then close the dialog, while the X button
 * only closes it.
 */
package com.soltavik.games.libraries.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.soltavik.games.R;

/**
 * We ask our user to upgrade to the premium content
 */
public class PremiumDialog extends Dialog {

    private Context context;
    private PremiumDialogCallbacks premiumDialogCallbacks;

    public interface PremiumDialogCallbacks {
        void onUpgradeClicked();
    }

    public PremiumDialog(Context context, PremiumDialogCallbacks premiumDialogCallbacks) {
        super(context);
        this.context = context;
        this.premiumDialogCallbacks = premiumDialogCallbacks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the window background leaves only the inflated layout's own drawing visible.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The title feature has to be removed before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.premium_dialog);

        findViewById(R.id.iv_premium_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked();
            }
        });

        // Tapping anywhere on the main panel also counts as an upgrade, the same as the premium
        // button.
        findViewById(R.id.prl_main_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked();
            }
        });

        findViewById(R.id.iv_x_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The callback may be null, but the dialog is dismissed either way, so the click still closes
     * it.
     */
    private void onUpgradeClicked() {
        if (premiumDialogCallbacks != null)
            premiumDialogCallbacks.onUpgradeClicked();
        dismiss();
    }

}
