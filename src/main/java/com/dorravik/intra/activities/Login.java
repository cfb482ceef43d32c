/*
 * Handles sign-in. On first run the server checks the employee id and mobile number, an OTP is
 * verified, and a 4-digit PIN is chosen and saved in default SharedPreferences as a keyed hash.
 * Later launches unlock with that PIN or a fingerprint. Whether "hpin" is stored decides which
 * layout onCreate shows. After unlocking, the activity opens HomeScreen, or, when started by a
 * VIEW intent, fetches the linked circular through getCircularInfo and opens ShowCircular. All
 * requests go through VolleyApiCall to the stored "host". On connection or server errors that host
 * is replaced by Helper.getNextHost's result, and tryCount, shared by every request, caps the
 * retries.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.BuildConfig;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.CircularDetails;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.dorravik.intra.utils.fpauth.FingerPrintAuthCallback;
import com.dorravik.intra.utils.fpauth.FingerPrintAuthHelper;
import com.dorravik.intra.utils.fpauth.FingerPrintUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements FingerPrintAuthCallback so that the FingerPrintAuthHelper created in onCreate reports
 * hardware state and scan results back to this activity.
 */
public class Login extends BaseActivity implements FingerPrintAuthCallback {

    private static final String TAG = "Login";

    private final int MY_PERMISSIONS_REQUEST_USE_FINGERPRINT = 200;
    /**
     * Created near the end of onCreate with this activity as the callback. Every use in this class
     * null-checks it first.
     */
    private FingerPrintAuthHelper mFingerPrintAuthHelper;

    private TextInputLayout wrapperUserID = null, wrapperMobile = null, pinWrapper = null, cpinWrapper = null;
    private ViewSwitcher vsLogin = null;
    private Button btSubmit = null;
    private TextInputLayout pinLoginWrapper = null;
    private ImageView ivFingerPrint = null;
    private TextView tvInfoIdMobile = null;

    private String tempName = null;

    /**
     * False during the id/mobile/OTP phase. It is set true only when the server accepts the OTP,
     * and that switches btSubmit to the PIN-setting branch. It is not persisted, so recreate()
     * starts again with false.
     */
    private boolean FAuthDone = false;
    private Gson gson = new Gson();

    /**
     * Captured when the first submit is validated, then reused in the OTP request and saved as
     * "username" and "mobile" once the OTP is accepted.
     */
    private String empNumber = null;
    private String mobileNum = null;
    /**
     * Tracks OTP submissions left for the current login response. It is reset to 3 after every
     * login response and decremented once per queued OTP submission. When a failure dialog is
     * acknowledged at 0, the OTP dialog is closed and the user has to submit id and mobile again.
     * For example, after three wrong OTPs the count goes 3, 2, 1, 0, so the third failure dialog
     * closes the OTP dialog.
     */
    private int otpReqTimes = 3;
    /**
     * The stored PIN hash, read once in onCreate. Null or empty means no PIN is set up, so the
     * setup layout is shown and fingerprint success does not unlock.
     */
    private String storePIN = null;

    /**
     * isDirect and the two fields after it are filled only from a VIEW intent's data. They make a
     * successful unlock open that circular instead of HomeScreen.
     */
    private boolean isDirect = false;
    private String smsCirNum = null, smsCirPage = null;

    /**
     * Retry counter shared by the login, OTP and circular requests. Any completed response resets
     * it to 0. Each connection or server error raises it until it reaches 2, and the next such
     * error shows a server error message and resets it.
     */
    private int tryCount = 0;

    /**
     * Fingerprint listening is restarted every time the activity comes to the foreground. It is
     * paired with stopAuth in onPause so the sensor is not held while the activity is in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mFingerPrintAuthHelper != null)
            mFingerPrintAuthHelper.startAuth();
    }

    @Override
    protected void onPause() {
        // Listening stops before the superclass pause runs. The PIN watcher also stops it once
        // four digits are typed, and only a later onResume starts it again.
        if (mFingerPrintAuthHelper != null)
            mFingerPrintAuthHelper.stopAuth();
        super.onPause();
    }

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On a rooted device, a blocking alert is shown and a delayed task finishes the activity
        // and ends the process after 10 * 1000 = 10000 ms. The rest of onCreate still runs in the
        // meantime.
        boolean isRooted = RootChecker.isDeviceRooted();
        if (isRooted) {
            showAlertView("Warning!", "The device appears to be rooted. Please utilize an unrooted device instead.");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    // Ends the whole process, not only this activity.
                    System.exit(0);
                }
            }, 10 * 1000);
        }

        wrapperUserID = findViewById(R.id.wrapper_user_id);
        wrapperMobile = findViewById(R.id.wrapper_mobile);
        pinWrapper = findViewById(R.id.til_pin);
        cpinWrapper = findViewById(R.id.til_cpin);
        btSubmit = findViewById(R.id.bt_submit);
        vsLogin = findViewById(R.id.vs_login_setup);
        pinLoginWrapper = findViewById(R.id.pin_login_wrapper);
        LinearLayout loginWrapper = findViewById(R.id.login_wrapper);
        LinearLayout loginSetupWrapper = findViewById(R.id.login_setup_wrapper);
        final Button btLogin = findViewById(R.id.bt_login);
        final Button btResetPin = findViewById(R.id.bt_reset_pin);
        ivFingerPrint = findViewById(R.id.iv_fingerprint);
        tvInfoIdMobile = findViewById(R.id.info_id_mobile);

        // The stored hash decides the mode. Without it the user goes through id/mobile/OTP setup;
        // with it the user unlocks by PIN or fingerprint.
        storePIN = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("hpin", null);
        // Seeds the host only when none is stored. A host that error handling switched to
        // therefore stays in use on later launches, until the preferences are cleared.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", null) == null)
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", "https://circulars.example/CircularMS/").apply();
        // Setup mode shows the id/mobile form and its info text and hides the PIN login and
        // fingerprint icon. Login mode does the reverse.
        if (TextUtils.isEmpty(storePIN)) {
            loginSetupWrapper.setVisibility(View.VISIBLE);
            tvInfoIdMobile.setVisibility(View.VISIBLE);
            loginWrapper.setVisibility(View.GONE);
            ivFingerPrint.setVisibility(View.GONE);
        } else {
            loginSetupWrapper.setVisibility(View.GONE);
            tvInfoIdMobile.setVisibility(View.GONE);
            loginWrapper.setVisibility(View.VISIBLE);
            ivFingerPrint.setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        Log.d(TAG, "onCreate: action " + action);
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            String data = intent.getDataString();
            Log.d(TAG, "onCreate: data1 " + data);
            String[] parts = data.split("/");
            // With fewer than six parts there is no number and page to read, so the activity
            // closes instead of continuing.
            if(parts.length < 6) {
                Toast.makeText(getContext(), "Could not load circular.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            for (String s : parts) {
                Log.d(TAG, "onCreate: s " + s);
            }
            smsCirNum = parts[4];
            smsCirPage = parts[5];
            isDirect = true;
        }

        // Reset clears every default preference: hpin, username, mobile, myname, host and the
        // fingerprint-dialog flag. recreate() then finds no hpin and shows setup, and onCreate
        // seeds the host again.
        btResetPin.setOnClickListener(v1 ->
                Helper.getDialog(getContext(), null, "After Resetting PIN you have to setup PIN again using Employee Id and Mobile Number", "OK", "Cancel", null, (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().clear().apply();
                    Toast.makeText(getContext(), "PIN Reset Done", Toast.LENGTH_SHORT).show();
                    recreate();
                }, null, null).show());

        // When four characters are typed, this hides the keyboard, stops fingerprint listening and
        // triggers the login button, so no separate tap is needed.
        pinLoginWrapper.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    hideKeyboard();
                    if (mFingerPrintAuthHelper != null)
                        mFingerPrintAuthHelper.stopAuth();
                    btLogin.performClick();
                }
            }
        });

        // A 4-character confirmation PIN submits the PIN-setting step by clicking btSubmit, which
        // is in its FAuthDone branch by then.
        cpinWrapper.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    hideKeyboard();
                    btSubmit.performClick();
                }
            }
        });

        // After four characters in the first PIN field, focus moves on to the confirmation field.
        pinWrapper.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    cpinWrapper.requestFocus();
                }
            }
        });

        // A 10-character mobile number auto-submits the id/mobile step through btSubmit.
        wrapperMobile.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 10) {
                    hideKeyboard();
                    btSubmit.performClick();
                }
            }
        });

        // Validates the typed PIN, hashes it the same way as during setup and compares the result
        // with storePIN. On a match it routes to the circular or to HomeScreen.
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeError(pinLoginWrapper);
                String pin = pinLoginWrapper.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(pin)) {
                    showError(pinLoginWrapper, getString(R.string.blank_field_error));
                    return;
                } else if (pin.length() != 4 || !TextUtils.isDigitsOnly(pin)) {
                    showError(pinLoginWrapper, "Please enter proper PIN");
                    return;
                }
                // If "mobile" is missing, string concatenation turns the null into the text
                // "null". The hash then differs from any made with a real number.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                String hPin = null;
                // The PIN hash is keyed with the registered mobile number
                String key = "Meridian" + sp.getString("mobile", null);
                // On a hashing exception the activity shows a message and finishes. hPin stays
                // null, so the mismatch branch below also runs.
                try {
                    hPin = hashSHA256WithKey(pin, key);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    Log.e(TAG, "onClick: error hash: " + e.getMessage());
                    Toast.makeText(getContext(), "There is some problem. Please try opening app again", Toast.LENGTH_SHORT).show();
                    finish();
                } catch (InvalidKeyException e) {
                    Toast.makeText(getContext(), "There is some problem. Please try opening app again", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // A null or empty hash counts as wrong. Otherwise the comparison with the stored
                // hash ignores case.
                if (TextUtils.isEmpty(hPin) || !hPin.equalsIgnoreCase(storePIN)) {
                    Log.e(TAG, "onClick: error pin");
                    showError(pinLoginWrapper, "Please enter correct PIN");
                } else {
                    // Deep-link launches fetch the circular first, and that request decides which
                    // screen opens. Normal launches go straight to HomeScreen and close this
                    // activity.
                    if (isDirect)
                        getCircularInfo(smsCirNum, smsCirPage);
                    else {
                        Intent homeIntent = new Intent(getContext(), HomeScreen.class);
                        startActivity(homeIntent);
                        finish();
                    }
                }
            }
        });

        // The helper is created only after every listener is set up. onResume, which runs after
        // onCreate, then starts listening.
        mFingerPrintAuthHelper = FingerPrintAuthHelper.getHelper(this, this);

        btSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One button serves two phases. Before the OTP is verified it sends id and mobile;
                // afterwards it sets the PIN.
                if (!FAuthDone) {
                    removeError(wrapperUserID);
                    removeError(wrapperMobile);
                    empNumber = wrapperUserID.getEditText().getText().toString().trim();
                    mobileNum = wrapperMobile.getEditText().getText().toString().trim();
                    if (TextUtils.isEmpty(empNumber)) {
                        showError(wrapperUserID, getString(R.string.blank_field_error));
                        return;
                    } else if (TextUtils.isEmpty(mobileNum)) {
                        showError(wrapperMobile, getString(R.string.blank_field_error));
                        return;
                    }

                    // Normalizes the id before it is sent, so the server and the saved "username"
                    // both get the corrected form.
                    empNumber = getCorrectedEmpNumber(empNumber);

                    // The request body also carries the app's version name and code from
                    // BuildConfig alongside the id and mobile.
                    final JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("empNumber", empNumber);
                    jsonObject.addProperty("mobileNumber", mobileNum);
                    jsonObject.addProperty("versionN", BuildConfig.VERSION_NAME);
                    jsonObject.addProperty("versionC", BuildConfig.VERSION_CODE);

                    final ProgressDialog loginPD = new ProgressDialog(getContext());
                    loginPD.setMessage("Logging you in...");
                    loginPD.setCancelable(false);
                    loginPD.setCanceledOnTouchOutside(false);
                    loginPD.show();

                    // The JSON is sent as the string value of a single form parameter named
                    // "json".
                    Map<String, String> params = new HashMap<>();
                    params.put("json", gson.toJson(jsonObject));
                    Log.d(TAG, "getParams: 1 : " + params.toString());
                    new VolleyApiCall(getContext(),
                            VolleyApiCall.POST,
                            PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/")+"loginHRMS.ashx",
                            params,
                            new VolleyApiCall.RequestListener() {
                                @Override
                                public void onComplete(String response) {
                                    tryCount = 0;
                                    Log.d(TAG, ": " + response);
                                    Log.d(TAG, "Url: 1 : " + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/")+"loginHRMS.ashx");
                                    // A true response flag means the id/mobile pair was accepted
                                    // and an OTP was sent. Any other case only shows the server's
                                    // message.
                                    final ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                                    if (responseBean.getRespFlag()) {
                                        Toast.makeText(getContext(), responseBean.getRespMsg(), Toast.LENGTH_LONG).show();
                                        // The name from the response is kept in memory and saved
                                        // as "myname" only after the OTP is accepted.
                                        tempName = responseBean.getMyName();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                                        final TextInputLayout otpWrapper = (TextInputLayout) LayoutInflater.from(getContext()).inflate(R.layout.single_edit_text_material, null);
                                        otpWrapper.setHint("Please enter OTP sent to your mobile");
                                        otpWrapper.getEditText().setSingleLine(true);
                                        otpWrapper.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                                        // Caps OTP input at six characters, which matches the
                                        // length check on submit.
                                        setEditTextMaxLength(otpWrapper.getEditText(), 6);
                                        builder.setView(otpWrapper);
                                        builder.setNegativeButton("Cancel", null);
                                        // Real handler is set after show() so the dialog stays open on validation errors
                                        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder.setCancelable(false);
                                        final AlertDialog dialog = builder.create();
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                        // The positive button exists only after show(). Replacing
                                        // its click listener means the dialog no longer dismisses
                                        // itself, so validation errors can be shown in place.
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String otp = otpWrapper.getEditText().getText().toString().trim();
                                                removeError(otpWrapper);
                                                if (TextUtils.isEmpty(otp)) {
                                                    showError(otpWrapper, getString(R.string.blank_field_error));
                                                    return;
                                                } else if (otp.length() != 6) {
                                                    showError(otpWrapper, "Please provide 6 digit OTP");
                                                    return;
                                                }

                                                final ProgressDialog otpProgD = new ProgressDialog(getContext());
                                                otpProgD.setMessage(getString(R.string.requesting_otp));
                                                otpProgD.setCanceledOnTouchOutside(false);
                                                otpProgD.setCancelable(false);
                                                otpProgD.show();

                                                // The OTP request repeats the stored id and mobile
                                                // together with the typed code.
                                                JsonObject jsonObject = new JsonObject();
                                                jsonObject.addProperty("empNumber", empNumber);
                                                jsonObject.addProperty("mobileNumber", mobileNum);
                                                jsonObject.addProperty("otp", otp);
                                                Map<String, String> params = new HashMap<>();
                                                params.put("json", gson.toJson(jsonObject));
                                                Log.d(TAG, "getParams: 2");
                                                new VolleyApiCall(getContext(),
                                                        VolleyApiCall.POST,
                                                        PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/")+"otpcheck.ashx",
                                                        params,
                                                        new VolleyApiCall.RequestListener() {
                                                            @Override
                                                            public void onComplete(String response) {
                                                                tryCount = 0;
                                                                Log.d(TAG, "onResponse: " + response);
                                                                ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                                                                if (responseBean.getRespFlag()) {
                                                                    // On acceptance, the ViewSwitcher moves to the
                                                                    // PIN-entry view and btSubmit is relabelled. Id,
                                                                    // name and mobile are saved here, and the saved
                                                                    // mobile becomes part of the key used to hash the
                                                                    // new PIN.
                                                                    FAuthDone = true;
                                                                    vsLogin.showNext();
                                                                    dialog.dismiss();
                                                                    btSubmit.setText(getString(R.string.set_pin));
                                                                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                                                            .putString("username", empNumber)
                                                                            .putString("myname", tempName)
                                                                            .putString("mobile", mobileNum)
                                                                            .apply();
                                                                } else {
                                                                    // On rejection, acknowledging the message either
                                                                    // clears the OTP field for another attempt, or, once
                                                                    // otpReqTimes has reached 0, closes the OTP dialog.
                                                                    Helper.getDialog(getContext(), null, responseBean.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface errDialog, int which) {
                                                                            if (otpReqTimes == 0) {
                                                                                dialog.dismiss();
                                                                                Toast.makeText(getContext(), "You have exceeded maximum limit for OTP verification. Please verify your details again.", Toast.LENGTH_LONG).show();
                                                                            } else {
                                                                                otpWrapper.getEditText().setText(null);
                                                                            }
                                                                        }
                                                                    }, null, null).show();
                                                                }
                                                                otpProgD.dismiss();
                                                            }

                                                            @Override
                                                            public void onError(VolleyError error, String errMsg) {
                                                                if (error instanceof NoConnectionError || error instanceof ServerError) {
                                                                    // This balances the decrement made when the request
                                                                    // was queued, so connection and server failures do
                                                                    // not use up an OTP attempt.
                                                                    otpReqTimes++; // the OTP was not checked
                                                                    // The first two such failures switch the stored host
                                                                    // and ask the user to submit again; nothing is
                                                                    // re-sent automatically. For example, tryCount goes
                                                                    // 0 to 1 to 2, and the third failure shows the
                                                                    // server error and resets it to 0.
                                                                    if (tryCount < 2) {
                                                                        Toast.makeText(getContext(), "Please try again", Toast.LENGTH_SHORT).show();
                                                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                                                                .putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/"))).apply();
                                                                        otpProgD.dismiss();
                                                                        tryCount++;
                                                                    } else {
                                                                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                                                        tryCount = 0;
                                                                        otpProgD.dismiss();
                                                                    }
                                                                } else {
                                                                    if (error != null) {
                                                                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                                                                    }
                                                                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                                                                    otpProgD.dismiss();
                                                                }

                                                            }
                                                        });
                                                // Counted when each OTP request is queued, whatever
                                                // its outcome. Only the connection or server error
                                                // branch adds the attempt back.
                                                otpReqTimes--;
                                            }
                                        });
                                    } else {
                                        Helper.getDialog(getContext(), null, responseBean.getRespMsg(), "OK", null, null, null, null, null).show();
                                    }
                                    // Runs after every login response, success or not. Each fresh
                                    // login therefore allows three OTP submissions again.
                                    otpReqTimes = 3;
                                    loginPD.dismiss();
                                }

                                @Override
                                public void onError(VolleyError error, String errMsg) {
                                    // Same host-switching scheme as the OTP request. Here, too,
                                    // the user must tap submit again to resend.
                                    if (error instanceof NoConnectionError || error instanceof ServerError) {
                                        if (tryCount < 2) {
                                            Toast.makeText(getContext(), "Please try again", Toast.LENGTH_SHORT).show();
                                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                                    .putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/"))).apply();
                                            loginPD.dismiss();
                                            tryCount++;
                                        } else {
                                            Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                            tryCount = 0;
                                            loginPD.dismiss();
                                        }
                                    } else {
                                        if (error != null) {
                                            Log.d(TAG, "onErrorResponse: error " + error.toString());
                                        }
                                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                                        loginPD.dismiss();
                                    }
                                }
                            });
                } else {
                    // PIN-setting phase, reached only after the OTP has been accepted in this
                    // activity instance.
                    String pin = pinWrapper.getEditText().getText().toString().trim();
                    String cPin = cpinWrapper.getEditText().getText().toString().trim();
                    removeError(pinWrapper);
                    removeError(cpinWrapper);
                    if (TextUtils.isEmpty(pin)) {
                        showError(pinWrapper, getString(R.string.blank_field_error));
                        return;
                    } else if (TextUtils.isEmpty(cPin)) {
                        showError(cpinWrapper, getString(R.string.blank_field_error));
                        return;
                    } else if (pin.length() != 4) {
                        showError(pinWrapper, "Please give 4 digit PIN");
                        return;
                    } else if (!pin.equalsIgnoreCase(cPin)) {
                        showError(cpinWrapper, "PIN mismatch");
                        return;
                    }
                    try {
                        // The key is built from the same fixed prefix and the just-saved mobile as
                        // in login, so hashes made at setup and at login agree.
                        String key = "Meridian" + PreferenceManager.getDefaultSharedPreferences(getContext()).getString("mobile", null);

                        // Storing the hash and recreating the activity brings onCreate up in login
                        // mode with the new storePIN. FAuthDone is back to false in the new
                        // instance.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", hashSHA256WithKey(pin, key)).apply();
                        Toast.makeText(getContext(), "PIN set successfully. Please login using the new PIN", Toast.LENGTH_SHORT).show();
                        recreate();
                    } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
                        Log.e(TAG, "onClick: error hash: " + e.getMessage());
                        Toast.makeText(getContext(), "There is some problem. PIN not set", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Strips a two-letter prefix and leading zeros from an employee id. For "AB00123" the regex
     * matches, substring(2) gives "00123", and parsing gives "123". With three letters, as in
     * "ABC0012", only two are removed and "C0012" is returned unchanged. Ids that fail to parse,
     * such as values beyond int range, are kept as they are. The caller guarantees a non-empty
     * input.
     */
    public String getCorrectedEmpNumber(String empNumber) {
        String regex = "^[A-Za-z]{2,}\\d+$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(empNumber);
        if (matcher.find()) {
            empNumber = empNumber.substring(2);
        }
        // Parsing is tried only when the first character is a digit, so ids still starting with a
        // letter skip it.
        if (Character.isDigit(empNumber.charAt(0))) {
            try {
                // Drops leading zeros
                int temp = Integer.parseInt(empNumber);
                empNumber = Integer.toString(temp);
            } catch (NumberFormatException ignored) {
            }
        }
        return empNumber;
    }

    /**
     * Without fingerprint hardware this only logs; PIN login still works.
     */
    @Override
    public void onNoFingerPrintHardwareFound() {
        Log.d(TAG, "onNoFingerPrintHardwareFound: ");
    }

    @Override
    public void onNoFingerPrintRegistered() {
        Log.e(TAG, "onNoFingerPrintRegistered: ");
        // Unless the user has chosen not to see it again, this suggests registering a fingerprint.
        // The "ok" action opens the security settings, and the last listener stores
        // "finger_dialog_no_show".
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("finger_dialog_no_show", false)) {
            Helper.getDialog(getContext(), null, "For easy access to Meridianpedia, please register Fingerprint in Android Settings", "ok", null, "don't show again", (dialog, which) -> {
                FingerPrintUtils.openSecuritySettings(getContext());
                dialog.dismiss();
            }, null, (dialog, id) -> {
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean("finger_dialog_no_show", true).apply();
            }).show();
        }
    }

    /**
     * Below Marshmallow there is no fingerprint support here, so this only logs.
     */
    @Override
    public void onBelowMarshmallow() {
        Log.e(TAG, "onBelowMarshmallow: ");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * Fingerprint success unlocks only when a PIN is already set up. It then takes the same routes
     * as a correct PIN: the circular for deep links, otherwise HomeScreen.
     */
    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        Log.e(TAG, "onAuthSuccess: ");
        if (!TextUtils.isEmpty(storePIN)) {
            if (isDirect)
                getCircularInfo(smsCirNum, smsCirPage);
            else {
                startActivity(new Intent(getContext(), HomeScreen.class));
                finish();
            }
        } else {
            Toast.makeText(getContext(), "Please setup PIN to continue", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unrecognized fingers get a fixed retry message and recoverable errors show the helper's
     * message. Other codes produce no message.
     */
    @Override
    public void onAuthFailed(int errorCode, String errorMessage) {

        Log.e(TAG, "onAuthFailed: ");
        switch (errorCode) {
            case FingerPrintAuthHelper.CANNOT_RECOGNIZE_ERROR:
                Toast.makeText(getContext(), "Cannot recognize your finger print. Please try again.", Toast.LENGTH_SHORT).show();
                break;

            case FingerPrintAuthHelper.RECOVERABLE_ERROR:
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Requests the details for one circular number on behalf of the saved username. It opens
     * ShowCircular at the given page only when exactly one result comes back, and otherwise closes
     * or reports the server message.
     */
    private void getCircularInfo(final String cirNum, final String page) {
        JsonObject jsonObj = new JsonObject();
        // "username" is the id saved when the OTP was accepted.
        jsonObj.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        jsonObj.addProperty("circularNumber", cirNum);

        final ProgressDialog searchCirPD = new ProgressDialog(getContext());
        searchCirPD.setMessage("Getting circular info...");
        searchCirPD.setCancelable(false);
        searchCirPD.setCanceledOnTouchOutside(false);
        searchCirPD.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", gson.toJson(jsonObj));
        Log.d(TAG, "getParams: 3 : " + params.toString());
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/")+"GetCircularDetails.ashx", params, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                tryCount = 0;
                Log.d(TAG, "onResponse: " + response);
                final ResponseBean resp = gson.fromJson(response, ResponseBean.class);

                if (resp.getRespFlag()) {
                    // Zero or several matches are both treated as failures and close the activity.
                    if (resp.getCircularList().size() == 1) {
                        CircularDetails cd = resp.getCircularList().get(0);
                        Intent intent = new Intent(getContext(), ShowCircular.class);
                        intent.putExtra("ref_number", cd.getReferenceNum());
                        intent.putExtra("tot_page", cd.getTotalPages());
                        intent.putExtra("page_to_show", page);
                        // The whole details object is passed as an Intent extra, so
                        // CircularDetails has to be Parcelable or Serializable for putExtra to
                        // accept it.
                        intent.putExtra("circularDetailBean", cd);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(getContext(), "Could not load circular", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A login flag in the response removes the stored PIN hash,
                                    // because putString with null removes the key. The app's tasks
                                    // are then finished and Login starts fresh in a new task,
                                    // which shows setup mode.
                                    if (resp.getLoginFlag()) {
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                        finishAffinity();
                                        Intent loginIntent = new Intent(getContext(), Login.class);
                                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(loginIntent);
                                    }
                                }
                            }, null, null).show();
                }
                searchCirPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String errMsg) {
                // Unlike the login and OTP requests, this one re-sends automatically on the next
                // host, up to two times. For example, three consecutive failures give two
                // automatic retries and then the server error message.
                if (error instanceof NoConnectionError || error instanceof ServerError) {
                    if (tryCount < 2) {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/"))).apply();
                        searchCirPD.dismiss();
                        getCircularInfo(cirNum, page);
                        tryCount++;
                    } else {
                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        tryCount = 0;
                        searchCirPD.dismiss();
                    }
                } else {
                    if (error != null) {
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    }
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    searchCirPD.dismiss();
                }
            }
        });
    }

    /**
     * Supplies this activity as the context for the base class and for the helpers used here.
     */
    @Override
    protected Context getContext() {
        return this;
    }

    /**
     * Shows a non-cancelable alert whose only button finishes the activity and ends the process.
     * It is used for the rooted-device warning.
     */
    void showAlertView(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> {
            finish();
            System.exit(0);
        });
        AlertDialog dialog = builder.create();
        // Button colours are set once the dialog is shown, because getButton returns the buttons
        // only after that.
        dialog.setOnShowListener(dialog1 -> {
            Button nbutton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(getResources().getColor(R.color.material_drawer_primary_text));
            Button pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(getResources().getColor(R.color.orange_900));
        });
        dialog.show();
    }

}
