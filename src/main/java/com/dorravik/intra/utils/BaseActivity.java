/*
 * Base for the app's activities: on creation it marks the window secure, and it gives subclasses
 * helpers for hiding the keyboard, showing and clearing errors on TextInputLayout fields, checking
 * connectivity, limiting input length and producing lowercase hex SHA-1 and HMAC-SHA256 hashes.
 * Both hash methods encode their input as UTF-8 and share one private hex converter. Subclasses
 * must supply getContext.
 */
package com.dorravik.intra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract Context getContext();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied for every subclass, so screenshots and screen recording of these screens are
        // blocked and the recent-apps preview is blanked.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    protected void hideKeyboard() {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showError(TextInputLayout textInputLayout, String message) {
        // Enabling the error before setting it reserves the error area, and focus then moves to
        // the field so the user sees which input failed.
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(message);
        textInputLayout.getEditText().requestFocus();
    }

    protected void removeError(TextInputLayout textInputLayout) {
        // Clearing the text before disabling collapses the space that showError reserved.
        textInputLayout.setError(null);
        textInputLayout.setErrorEnabled(false);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected-or-connecting, available
        // and connected; a null NetworkInfo means there is no default network.
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting()
                && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }

    protected void setEditTextMaxLength(EditText etText, int length) {
        InputFilter[] inputFilterArray = new InputFilter[1];
        inputFilterArray[0] = new InputFilter.LengthFilter(length);
        // Replaces any filters the field already had with just this length limit.
        etText.setFilters(inputFilterArray);
    }

    protected String hashSHA1(String prePass) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The 20-byte digest becomes 40 lowercase hex characters.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] b = prePass.getBytes("UTF-8");
        md.update(b, 0, b.length);
        b = md.digest();
        return convertToHex(b);
    }

    protected String hashSHA256WithKey(String word, String key)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        // Key and message are both UTF-8 encoded; the 32-byte MAC becomes 64 lowercase hex
        // characters.
        Key sk = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");         // Use the default provider
        mac.init(sk);
        byte[] result = mac.doFinal(word.getBytes("UTF-8"));
        return convertToHex(result);
    }

    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Masking after the shift takes the high nibble even for negative bytes; e.g. 0xA3
            // yields 10 then 3, appended as "a3".
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalves = 0;
            // The do-while runs exactly twice: the high nibble first, then the low nibble assigned
            // at the end of the first pass.
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }
}
