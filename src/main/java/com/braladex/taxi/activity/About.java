/*
 * Fills the About screen from string resources and the current order state: the program name, a
 * company link, the company requisites and a privacy policy link. The links are built as HTML
 * anchors, and LinkMovementMethod makes them clickable.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class About extends TaxiBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView programName = findViewById(R.id.about_program_name);
        TextView companyName = findViewById(R.id.about_company);
        TextView requisitesLabel = findViewById(R.id.about_requisites);
        TextView policyLabel = findViewById(R.id.about_privacy_policy);

        // The name is inserted into HTML, so markup inside it is rendered.
        programName.setText(Html.fromHtml(String.format("Программа \"%s\"", TaxiApplication.getInstance().getString(R.string.program_name))));

        String companyLink = TaxiApplication.getInstance().getString(R.string.company_name);
        // An empty company name hides the view entirely, while the requisites and policy labels
        // stay visible with empty text.
        if (TextUtils.isEmpty(companyLink)) {
            companyName.setText("");
            companyName.setVisibility(View.GONE);
        } else {
            companyName.setText(Html.fromHtml(String.format("<b><a href=\"%s\">%s</a></b>",
                    TaxiApplication.getInstance().getString(R.string.company_url), companyLink)));
        }
        companyName.setMovementMethod(LinkMovementMethod.getInstance());

        String requisites = TaxiApplication.orderState.companyRequisites;
        // Requisites are shown only when the text is non-empty and an order is active.
        if (TextUtils.isEmpty(requisites) || !TaxiApplication.hasActiveOrder()) {
            requisitesLabel.setText("");
        } else {
            requisitesLabel.setText(Html.fromHtml(requisites));
        }

        String policyLink = TaxiApplication.getInstance().getString(R.string.privacy_policy_url);
        if (TextUtils.isEmpty(policyLink)) {
            policyLabel.setText("");
        } else {
            policyLabel.setText(Html.fromHtml(String.format("<b><a href=\"%s\">%s</a></b>", policyLink, "Политика конфиденциальности")));
        }
        policyLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
