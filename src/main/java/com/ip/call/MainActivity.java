/*
 * Home screen shown after registration: it displays the account's formatted user name, starts
 * outgoing calls to the account domain, and handles registration events from the SIP service. Back
 * unregisters the account. The resulting disconnect, or the dismissal of a registration-failure
 * dialog, returns to RegisterActivity and closes this screen. The activity stays the service's
 * registration listener from onCreate until it leaves for RegisterActivity.
 */
package com.ip.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import util.FormatUtils;

import sip.client.CallLifecycleListener;
import sip.client.SipApplication;
import sip.client.SipServiceManager;

public class MainActivity extends Activity implements CallLifecycleListener {

    private ProgressDialog progressDialog;
    private SipServiceManager sipEngine;
    private String remoteAddress;

    /**
     * Calls extension 222 at the stored domain; for example, the domain host:5060 gives
     * 222@host:5060. CallActivity receives this with isIncoming set to false, so it places the
     * call.
     */
    public void startCall(){
        if (TextUtils.isEmpty(remoteAddress)) {
            Toast.makeText(MainActivity.this,
                    "Specify remote side address as '" + "number@domain:port" + "'",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String number = "222@" + remoteAddress;
        Intent intent = new Intent(MainActivity.this, CallActivity.class);
        intent.putExtra("isIncoming", false);
        intent.putExtra("remote_contact", number);
        startActivity(intent);
    }

    /**
     * Called when registration fails; shows the error code and message in a dialog.
     */
    @Override
    public void onCallEvent(long accId, int errorCode, String errorMessage) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Registration failed");
        builder.setMessage(errorCode + " - " + errorMessage);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Once the user has closed the message, the failed registration sends them back to the
        // registration screen through the same path as a disconnect.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onCallDisconnected(0);
            }
        });
        builder.show();
    }

    @Override
    public void onCallConnected(long accId) {

    }

    @Override
    public void onCallDisconnected(long accId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The listener is cleared before leaving, so the finished activity gets no further events.
        sipEngine.setRegistrationListener(null);
        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    void openRegistration() {
        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
        // The child extra tells RegisterActivity that Back should come back here instead of
        // shutting the service down.
        intent.putExtra("child", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            // The dialog is created once and reused; it is dismissed when the disconnect reaches
            // onCallDisconnected, or here when a RemoteException is thrown.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Отключаюсь...");
            }
            progressDialog.show();
            sipEngine.unregister();
        } catch (RemoteException e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sipEngine = ((SipApplication) getApplication()).getService();
        // Set before anything else, so registration events from this point on reach this screen.
        sipEngine.setRegistrationListener(this);

        ImageButton callButton = findViewById(R.id.start_audio_call);
        ImageButton registerButton = findViewById(R.id.start_register);
        TextView serial = findViewById(R.id.serial_view);
        long accountId = sipEngine.getCurrentAccountId();
        serial.setText(FormatUtils.formatSerial(sipEngine.getAppSettings().
                getAccount(accountId).userName));

        // The domain stored at registration becomes the call target in startCall; if it is empty,
        // startCall shows a hint instead of dialing.
        remoteAddress = sipEngine.getAppSettings().getAccountDomain(accountId);

        final Animation clickAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                startCall();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                openRegistration();
            }
        });
    }

}
