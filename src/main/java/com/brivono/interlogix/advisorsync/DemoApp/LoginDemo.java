/*
 * Entry screen of the demo. It records the application context globally, locks the orientation to
 * the one device info reports, and picks help text by that orientation. Login compares the typed
 * password with a fixed string. A match starts the demo splash; anything else restarts the keyfob
 * splash with the EXIT extra and the activities above it cleared.
 */
package com.brivono.interlogix.advisorsync.DemoApp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.KeyfobActivities.SplashScreen_Keyfob;
import com.brivono.interlogix.advisorsync.Menu.ExitMenuActivity;
import com.brivono.interlogix.advisorsync.R;

public class LoginDemo extends ExitMenuActivity {

    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedData) {
    	
        super.onCreate(savedData);
        // Set before anything else, because other demo screens read AppGlobals.appContext in their
        // field initializers.
        AppGlobals.appContext = this.getApplicationContext();
        
        // Without device info, no orientation is requested and the landscape help text is used.
        if (AppGlobals.deviceInfo != null) {
            if (AppGlobals.deviceInfo.isPortrait()) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        setContentView(R.layout.login);

        // get password field
        passwordField = (EditText) this.findViewById(R.id.pass);

        // forgot password
        TextView forgotPassword = (TextView) this
                .findViewById(R.id.forgotpassword);
        // The label here and the toast below use the same check, so each label is paired with its
        // message.
        if (AppGlobals.deviceInfo != null && AppGlobals.deviceInfo.isPortrait()) {
            forgotPassword
                    .setText(Html.fromHtml("<u>Need Help?</u> "));
        } else {
            forgotPassword.setText(Html
                    .fromHtml("<u>forgot password?</u> "));
        }

        forgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppGlobals.deviceInfo != null && AppGlobals.deviceInfo.isPortrait()) {
                    Toast.makeText(
                            LoginDemo.this,
                            "AdvisorSync needs to be registered.Please register the app and try login.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(
                            LoginDemo.this,
                            "Password can be reset from \nAdvisor Panel > Add Mobile screen.Please reset the password and try again.",
                            Toast.LENGTH_LONG).show();

                }
            }

        });

    }

    public void btnLogin_Click(View v) {

        String password = passwordField.getText().toString();

        // Exact, case-sensitive comparison; an empty field goes to the else branch.
        if (password.equals("installerdemo")) {

            	Toast.makeText(this, AppGlobals.appContext.getString(R.string.toast_entering_into_demo_mode), Toast.LENGTH_SHORT).show();
           Intent i = new Intent(this,SplashScreen_Demo.class);
            startActivity(i);
            
        } else {

            Intent i = new Intent(this, SplashScreen_Keyfob.class);
            // CLEAR_TOP with EXIT set asks the keyfob splash to drop the activities above it; what
            // happens with EXIT is decided in that screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT", true);
            startActivity(i);

        }

    }

}
