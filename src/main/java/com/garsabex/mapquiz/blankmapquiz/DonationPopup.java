/*
 * Shows a popup with four donation buttons, each labelled with the store price from BillingData
 * and starting that donation's purchase when tapped. A successful purchase closes the popup, and
 * the cancel button closes it directly.
 */
package com.garsabex.mapquiz.blankmapquiz;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

public class DonationPopup extends MapQuizPopupWindow {
    /**
     * Kept for startPurchase, which needs an Activity to launch the purchase screen.
     */
    private Activity mParent;

    public DonationPopup(Activity parent) {
        super(parent);

        mParent = parent;

        View view = View.inflate(parent, R.layout.donation_popup, null);

        Button cancel = view.findViewById(R.id.donate_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button donate1 = view.findViewById(R.id.donate_1);
        // Price labels are read once while the popup is built, so details that load later don't
        // update an open popup.
        donate1.setText(parent.getString(R.string.donate_x, getPrice(BillingData.DONATE_1, 1)));
        donate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPurchase(BillingData.DONATE_1);
            }
        });

        Button donate2 = view.findViewById(R.id.donate_2);
        donate2.setText(parent.getString(R.string.donate_x, getPrice(BillingData.DONATE_2, 2)));
        donate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPurchase(BillingData.DONATE_2);
            }
        });

        Button donate5 = view.findViewById(R.id.donate_5);
        donate5.setText(parent.getString(R.string.donate_x, getPrice(BillingData.DONATE_5, 5)));
        donate5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPurchase(BillingData.DONATE_5);
            }
        });

        Button donate10 = view.findViewById(R.id.donate_10);
        donate10.setText(parent.getString(R.string.donate_x, getPrice(BillingData.DONATE_10, 10)));
        donate10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPurchase(BillingData.DONATE_10);
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Falls back to a pound figure when details or their price are missing, e.g. DONATE_5 with no
     * details gives "£5"; a store price such as "£2.00" becomes "£2".
     */
    private String getPrice(String sku, int defaultPounds) {
        SkuDetails details = BillingData.getInstance().getSkuDetails(sku);
        String price = details == null ? null : details.getPrice();
        return price == null ? ("£" + defaultPounds) : shortenCurrency(price);
    }

    /**
     * Only an OK response closes the popup; cancels and errors leave it open for another try, with
     * BillingData showing any error dialog.
     */
    private void doPurchase(String sku) {
        BillingData.getInstance().startPurchase(mParent, sku, new BillingData.BillingResultCallback() {
            @Override
            public void gotResult(int response, String sku) {
                if (response == BillingClient.BillingResponseCode.OK)
                    dismiss();
            }
        });
    }

    private String shortenCurrency(String currency) {
        // Hackily remove redundant .00 when the price is a whole number
        if (currency.endsWith(".00"))
            currency = currency.substring(0, currency.length() - 3);
        // Only an exact ".00" ending is cut, so "£2.50" is returned as it is.
        return currency;
    }
}
