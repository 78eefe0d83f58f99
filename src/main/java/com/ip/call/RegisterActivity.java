/*
 * Registration screen: it collects a serial number and either a tax number or an eight-digit
 * purchase date, validates them, stores them as the SIP account and asks the service to register.
 * A registration listener set in onCreate reports the outcome: success moves to MainActivity, and
 * failure shows a dialog. When MainActivity opened this screen with the child extra, Back returns
 * there; otherwise Back clears the listener and destroys the service if it was initialized.
 */
package com.ip.call;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;

import util.FormatUtils;

import sip.client.CallLifecycleListener;
import sip.client.SipApplication;
import sip.client.SipServiceManager;

import org.welrivel.utils.Log;

public class RegisterActivity extends Activity {
    /**
     * True when MainActivity opened this screen through its registration button.
     */
    private boolean childMode;
    private ProgressDialog progressDialog;
    SipServiceManager sipEngine;

    @Override
    public void onBackPressed() {
        if(childMode) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            try {
                sipEngine.setRegistrationListener(null);
                // The service is destroyed only if it was initialized; in both modes
                // super.onBackPressed then closes this screen.
                if (sipEngine.isInitialized()) {
                    sipEngine.destroy();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);

        try {
            // On Android 6.0 and later, asks the user to exempt the app from battery optimisation;
            // if that screen cannot be started, the error is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ActionBar actionBar = this.getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sipEngine = ((SipApplication) getApplication()).getService();
        // The service is initialized here so the account settings can be read below.
        sipEngine.initialize(true);

        final Button registerButton = findViewById(R.id.register_button);
        final EditText serialInput = findViewById(R.id.serial);
        final EditText innInput = findViewById(R.id.inn);

        long accId = sipEngine.getCurrentAccountId();
        // -1 means no saved account; otherwise both fields are prefilled, and any error while
        // reading the account leaves them empty.
        if (accId != -1) {
            try {
                serialInput.setText(FormatUtils.formatSerial(sipEngine.getAppSettings().
                        getAccount(accId).userName));
                innInput.setText(sipEngine.getAppSettings().
                        getAccount(accId).getPassword());
            } catch (Exception e) {

            }
        }

        childMode = getIntent().getBooleanExtra("child", false);
        final Animation clickAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                if(!FormatUtils.isValidSerial(serialInput.getText().toString())) {
                    serialInput.setError("Неверный серийный номер");
                    return;
                }
                String inn = innInput.getText().toString();
                // Input of exactly eight characters is read as a purchase date in ddMMyyyy form;
                // for example, 15031999 becomes 15.03.1999, which parses, formats back unchanged
                // and lies between the bounds, so it passes.
                if (inn.length() == 8) {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        String dateStr = inn.substring(0, 2) + "." +
                                inn.substring(2, 4) + "." + inn.substring(4);
                        Date d = format.parse(dateStr);
                        // Text that does not survive parse and format unchanged, such as 31022020,
                        // is rejected either here or through the exception path. Both bounds are
                        // exclusive, so 31.12.1998 and 01.01.2050 fail.
                        if (!format.format(d).equals(dateStr) || (!(d.after(format.parse("31.12.1998")) &&
                                d.before(format.parse("01.01.2050"))))) {
                            innInput.setError("Ошибка в дате покупки");
                            return;
                        }
                    } catch (Exception e) {
                        innInput.setError("Ошибка в дате покупки");
                        return;
                    }
                } else if (!FormatUtils.isValidInn(inn)) {
                    innInput.setError("Ошибка при вводе ИНН");
                    return;
                }
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(RegisterActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Подключаюсь...");
                }
                progressDialog.show();
                // The stored user name is the entered serial with 3 in front, and the second field
                // is stored as the password.
                String serial = "3" + serialInput.getText().toString();
                String innValue = innInput.getText().toString();
                sipEngine.getAppSettings().
                        addAccountReplacingAll("sip.provider.example", "", serial, innValue, null, "", 300, false);

                sipEngine.getAppSettings().setUserAgent("SIP-CLIENT-ANDROID");
                try {
                    // The outcome arrives later through the listener set below, and the progress
                    // dialog stays up until then.
                    sipEngine.register();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // No registration event will follow, so the dialog is closed here.
                    progressDialog.dismiss();
                }
            }

        });
        // This listener turns a registration result into navigation or an error dialog.
        sipEngine.setRegistrationListener(new CallLifecycleListener() {
            @Override
            public void onCallEvent(long accId, int code, String text) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                builder.setTitle("Ошибка подключения");
                String message = "";
                switch (code) {
                    // Code 403 gets a fixed explanatory message; any other code shows the code and
                    // the reason text.
                    case 403:
                        message = "Неизвестный серийный номер или указанный ИНН не соответствует этому серийному номеру.\n\n" +
                                "Если Вы уверены в данных, напишите о проблеме в техподдержку:\n\nsupport@provider.example" +
                                "\n\nСообщите данные, с которыми Вы пытаетесь подключиться.";
                        break;
                    default:
                        message = (code + " - " + text);
                }
                builder.setMessage(message);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            @Override
            public void onCallConnected(long accId) {
                if(progressDialog != null)
                    progressDialog.dismiss();
                // Clears itself before starting MainActivity, which sets its own listener in
                // onCreate.
                sipEngine.setRegistrationListener(null);
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onCallDisconnected(long accId) {
                // Unregistration only logs and shows a toast; this screen stays open.
                Log.e(toString(), "log succ acc = " + accId);
                Toast.makeText(RegisterActivity.this, "RegisterActivity::onUnRegistered",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
