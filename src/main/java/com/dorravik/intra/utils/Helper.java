/*
 * Static helpers shared by activities: a fixed-size in-memory cache of circular page bitmaps, a
 * shared issuing-department list, asset JSON loading, dialog building, input checks and saving or
 * loading bitmaps in app-private storage. All state lives in static fields, so every caller shares
 * it. addBitmapToCache writes integer slots 0..n-1 that getBitmapFromCache and getAllHashValues
 * read back by index. The department list is filled through the list returned by
 * getIssuingDeptList before getIssuingDeptId searches it.
 */
package com.dorravik.intra.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.dorravik.intra.BuildConfig;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.IdValue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Static helper functions often used by activities.
public class Helper {

    // Maximum number of page bitmaps kept in memory.
    private static int circularCacheSize = 50;
    // Cache slots keyed by position; each entry key is circularId_pageNum_totalPage.
    private static HashMap<Integer, Map.Entry<String, Bitmap>> circularCache;
    /**
     * Slot written by the latest insert; once the cache is full, the next eviction search starts
     * one past it.
     */
    private static int positionToReplace = 0;
    public static int count = 0;
    public static final int maxCount = 2;
    private static final String TAG = "Helper";
    private static ArrayList<IdValue> issuingDeptList;

    public static String getNextHost(String currentHost) {
        if ("https://intranet.example/CircularMS/".equalsIgnoreCase(currentHost)) {
            return "https://intranet.example/CircularMS/";
        } else {
            return "https://intranet.example/CircularMS/";
        }
    }

    /**
     * Each role carries a fixed numeric id from 1 to 5, read through getIdentifier.
     */
    public enum UserRole {
        USER(1),
        ADMIN(2),
        USERADMIN(3),
        MASTER(4),
        VENDOR(5);
        private int id;

        UserRole(int id) {
            this.id = id;
        }

        public int getIdentifier() {
            return this.id;
        }
    }

    /**
     * Only static members are offered, so the private constructor prevents instances.
     */
    private Helper() {

    }

    /**
     * Slot keys stay contiguous from 0: below capacity a new entry goes to slot size(), and once
     * full it overwrites an existing slot, so the map never holds more than 50 entries. Adding the
     * same page twice uses two slots, since existing keys are not checked.
     */
    public static void addBitmapToCache(String circularId, String pageNum, String totalPageNum, Bitmap bitmap) {
        if (circularCache == null) {
            circularCache = new HashMap<>();
        }
        // This is a unique id formed for every page of circular as it contains total number
        // of pages and current page number along with circularId
        String uniquePageId = circularId + "_" + pageNum + "_" + totalPageNum;
        Map.Entry<String, Bitmap> entry = new AbstractMap.SimpleEntry<>(uniquePageId, bitmap);
        if (circularCache.size() >= circularCacheSize) {
            // Move on to the next slot to replace.
            positionToReplace++;
            // Counts same-circular slots skipped; reaching the cache size means every slot belongs
            // to this circular.
            int iteratedLooped = 0;
            // Skip slots holding pages of the same circular, so its pages stay cached
            // while it is being read.
            while (iteratedLooped < circularCache.size()) {
                // The index wraps with modulo, e.g. a positionToReplace of 50 probes slot 0.
                String[] splits = circularCache.get((positionToReplace %
                        circularCacheSize)).getKey().split("_");
                // A slot of another circular is replaced; otherwise keep going on incrementing the counter.
                if (splits[0].equalsIgnoreCase(circularId)) {
                    if (iteratedLooped >= circularCacheSize) {
                        break;
                    }
                    iteratedLooped++;
                    positionToReplace++;
                    // Every slot belongs to this circular: replace the page farthest
                    // from the current page number.
                    if (iteratedLooped == circularCacheSize) {
                        int absoluteDifferenceOfPageNumWithCurrPageNum[] = new int[circularCacheSize];
                        for (int i = 0; i < circularCacheSize; i++) {
                            // E.g. with current page 10 and slots holding pages 1 to 50 of this
                            // circular, page 50 has the largest difference, 40, so its slot is
                            // chosen.
                            int absoluteDifference = Math.abs(Integer.parseInt(circularCache.get(i).getKey().split("_")[1]) - Integer.parseInt(pageNum));
                            absoluteDifferenceOfPageNumWithCurrPageNum[i] = absoluteDifference;
                        }
                        int valToReplace = 0;
                        int position = 0;
                        for (int i = 0; i < absoluteDifferenceOfPageNumWithCurrPageNum.length; i++) {
                            // Strict greater-than keeps the earliest slot on ties; if every
                            // difference is 0, slot 0 is replaced.
                            if (absoluteDifferenceOfPageNumWithCurrPageNum[i] > valToReplace) {
                                valToReplace = absoluteDifferenceOfPageNumWithCurrPageNum[i];
                                position = i;
                            }
                        }
                        // iteratedLooped now equals the cache size, so the while loop ends here.
                        positionToReplace = position;
                    }
                } else {
                    break;
                }
            }
            // Brings the position back into 0..49 before the write; e.g. after writing slot 49,
            // the search probes 50, finds another circular in slot 0 and writes there.
            positionToReplace = positionToReplace % circularCacheSize;
        } else {
            // Below capacity the next free index is the current size, which keeps keys contiguous.
            positionToReplace = circularCache.size();
        }
        circularCache.put(positionToReplace, entry);
    }

    /**
     * Lists every cached key, one per line, in slot order; returns null if nothing has been cached
     * yet.
     */
    public static String getAllHashValues() {
        if (circularCache == null) {
            return null;
        }
        String allCache = "";
        for (int i = 0; i < circularCache.size(); i++) {
            allCache += (circularCache.get(i).getKey() + "\n");
        }
        return allCache;
    }

    /**
     * Returns the first slot, in index order, whose circular id (ignoring case) and page number
     * match, as a map with bitmap, pageNum and totalPage; totalPage comes from the stored key, not
     * the caller. Returns null on a miss or when nothing has been cached.
     */
    public static HashMap<String, Object> getBitmapFromCache(String circularId, String pageNum) {
        if (circularCache != null) {
            // If circularId and page number match an entry in the cache then return it.
            for (int i = 0; i < circularCache.size(); i++) {
                String key = circularCache.get(i).getKey();
                String[] splits = key.split("_");
                if (splits[0].equalsIgnoreCase(circularId) && splits[1].equalsIgnoreCase(pageNum)) {
                    HashMap<String, Object> pageCache = new HashMap<>();
                    pageCache.put("bitmap", circularCache.get(i).getValue());
                    pageCache.put("pageNum", splits[1]);
                    pageCache.put("totalPage", splits[2]);
                    return pageCache;
                }
            }
        }
        return null;
    }

    public static ArrayList<IdValue> getIssuingDeptList() {
        if (issuingDeptList == null) {
            issuingDeptList = new ArrayList<>();
        }
        return issuingDeptList;
    }

    /**
     * Matches the department name ignoring case and returns the first id found; expects
     * issuingDeptList to have been created through getIssuingDeptList.
     */
    public static String getIssuingDeptId(String issuingDept) {
        for (IdValue idValue : issuingDeptList) {
            if (idValue.getValue().equalsIgnoreCase(issuingDept)) {
                return idValue.getId();
            }
        }
        // Return zero if no department matches.
        return "0";
    }

    public static String loadJSONFromAssets(Context ctx, String jsonFileName) {
        String json = null;
        try (InputStream is = ctx.getAssets().open(jsonFileName)) {
            // The buffer is sized from available(), and readFully either fills it or throws;
            // try-with-resources closes the asset stream on both paths.
            int size = is.available();
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Log.d(TAG, "loadJSONFromAssets: " + ex);
            // Any read failure is logged and reported to the caller as null.
            return null;
        }
        return json;
    }

    public static String getVersionName(Context ctx) {
        // The version_name string resource must contain a format placeholder, which receives the
        // build's version name.
        return String.format(ctx.getString(R.string.version_name), BuildConfig.VERSION_NAME);
    }

    public static AlertDialog getDialog(Context ctx, String title, String message,
                                        String positive, String negative, String neutral,
                                        DialogInterface.OnClickListener onClickPositive,
                                        DialogInterface.OnClickListener onClickNegative,
                                        DialogInterface.OnClickListener onClickNeutral) {
        // Buttons with empty or null labels are left out; neither back nor an outside touch
        // dismisses the dialog, so only its buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, onClickPositive);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, onClickNegative);
        }
        if (!TextUtils.isEmpty(neutral)) {
            builder.setNeutralButton(neutral, onClickNeutral);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static boolean isInValidEmail(String email) {
        // Inverted check: true when the string does not match the platform email pattern.
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isInValidCharset(String data) {
        // Accepts only ASCII letters, digits, parentheses, space, comma and period; the first
        // other character is logged and makes the result true. An empty string returns false.
        String pattern = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789() ,.";
        char[] chars = data.toCharArray();
        for (char ch : chars) {
            if (pattern.indexOf(ch) < 0) {
                Log.d("charset issue", "isInValidCharset: " + ch);
                return true;
            }
        }
        return false;
    }

    public static char getValidCharacter(char ch) {
        String smallPattern = "abcdefghijklmnopqrstuvwxyz";
        // Lowercase ASCII letters pass through and anything else becomes a space, e.g. 'A' or '7'
        // returns ' '.
        if (smallPattern.indexOf(ch) < 0) {
            ch = ' ';
        }
        return ch;
    }

    public static String saveBitmap2IS(Context ctx, Bitmap bitmap, String name) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name in the app's own storage.
            fos = ctx.openFileOutput(name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap2IS: ", e);
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveBitmap2IS: ", e);
                }
            }
        }
        // Returns the given name after writing, or null if the file could not be opened; a failed
        // close is only logged.
        return name;

    }

    public static Bitmap loadBitmap4rmIS(Context ctx, String name) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(name);
            // Returns null when the file is missing or when the stream cannot be decoded as a
            // bitmap.
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
