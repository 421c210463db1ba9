/*
 * Shows the mobile-number registration layout; onCreate does nothing more than inflate it.
 */
package com.milalio.app.person.activity;

import android.app.Activity;
import android.os.Bundle;

import com.milalio.app.person.R;

public class UserRegMobileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reg_mobile);

    }
}
