/*
 * Bridges a Qt/QML application to Android platform features through static methods called from
 * native code: native dialogs, status bar and window styling, screen orientation, sharing, gallery
 * photos, contacts, phone number, camera capture, opening files and encrypted key-value storage.
 * UI work is posted to the Qt activity's UI thread, and asynchronous outcomes go back through the
 * private native callback methods, each carrying the same long reference the caller passed in.
 * Methods needing a runtime permission first check it through checkAndRequestPermission; if it is
 * missing they return an empty result and register a listener with VPlayHelper, and a later native
 * "permission granted" callback tells the caller to ask again. Permissions requested by several
 * calls are gathered in a shared set and sent as one system request shortly afterwards.
 */
package net.brineza.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brineza.helper.pref.WasistoEncryptedSharedPreferences;
import net.brineza.plugins.IPluginActivity;
import net.brineza.support.AlertDialogBuilderAdapter;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

/*
 * Contains native helper methods
 */
public class NativeUtils {
    // REQUEST OPTIONS
    private static final int REQUEST_IMAGE = 234;
    /**
     * Request codes passed to startActivityForResult and requestPermissions; the listeners
     * registered with VPlayHelper receive results for every request, so each listener compares the
     * code and ignores results that are not its own.
     */
    private static final int REQUEST_PERMISSION = 235;
    private static final int REQUEST_IMPORT_CONTACT = 236;

    /**
     * Values of the orientation enum sent from the Qt side; toNativeOrientation maps them to
     * ActivityInfo constants, because the numbers differ from Android's own.
     */
    private static final int SCREEN_ORIENTATION_UNSPECIFIED = -1;
    private static final int SCREEN_ORIENTATION_DEFAULT = 0;
    private static final int SCREEN_ORIENTATION_SENSOR = 1;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 2;
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 3;
    /**
     * Values of the soft input enum sent from the Qt side, translated in setSoftInputMode to
     * WindowManager.LayoutParams adjust flags; any other value falls back to
     * SOFT_INPUT_ADJUST_UNSPECIFIED.
     */
    private static final int SOFT_INPUT_MODE_UNSPECIFIED = 0;
    private static final int SOFT_INPUT_MODE_ADJUST_RESIZE = 1;
    private static final int SOFT_INPUT_MODE_ADJUST_PAN = 2;
    private static final int SOFT_INPUT_MODE_ADJUST_NOTHING = 3;


    /**
     * Permissions queued by requestPermissions and not yet sent to the system; shared between
     * callers and the main-thread runnable, so every access synchronizes on the set itself. Being
     * a set, a permission queued twice before dispatch is requested only once.
     */
    private static final Set<String> m_requestPermissions = new HashSet<>();
    /** Preferences for the encrypted keychain. Do not use directly, instead use getPrefEnc() */
    private static SharedPreferences m_prefEnc = null;

    /**
     * If set to true the device's screen will not switch off automatically
     */
    public static void setDisplaySleepEnabled(final boolean enabled) {
        // The activity is read on the calling thread, but the window is changed inside
        // runOnUiThread because window and view changes must happen on the UI thread.
        final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Both the window and its decor view are checked, so a call made before the window
                // exists does nothing instead of throwing.
                if( (activity.getWindow() != null)
                        && (activity.getWindow().getDecorView() != null) ) {
                    // The keep-screen-on flag receives the negation of enabled, so passing false
                    // keeps the screen on and passing true clears the flag.
                    activity.getWindow().getDecorView().setKeepScreenOn(!enabled);
                }
            }
        });
    }

    /**
     * Sets the soft input mode of the window and of the Qt activity delegate.
     */
    public static void setSoftInputMode(final int softInputMode) {
        // The whole change runs on the UI thread; with no window the call has no effect and the
        // delegate is not updated either.
        final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = activity.getWindow();
                if( window != null ) {
                    // Starts from unspecified, so a value outside 1..3 (for example 0 or 7) yields
                    // SOFT_INPUT_ADJUST_UNSPECIFIED. Example: softInputMode 1 becomes
                    // SOFT_INPUT_ADJUST_RESIZE, then has SOFT_INPUT_STATE_UNCHANGED OR-ed in
                    // before it is applied.
                    int newSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
                    switch(softInputMode)
                    {
                    case SOFT_INPUT_MODE_ADJUST_RESIZE:
                        newSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_PAN:
                        newSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_NOTHING:
                        newSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                        break;
                    }

                    // Keep the current keyboard visibility state
                    newSoftInputMode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;

                    // Set the new state
                    window.setSoftInputMode(newSoftInputMode);

                    // Update the soft input mode stored in the QtActivityDelegate
                    try {
                        // Qt's delegate keeps its own copy of the soft input mode in the private
                        // field m_softInputMode; it is written through reflection with the same
                        // combined value given to the window, so the two stay equal.
                        Field f = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
                        f.setAccessible(true);
                        f.set(QtApplication.m_delegateObject, newSoftInputMode);
                    } catch(Exception e) {
                        // A reflection failure is only logged; the window has already received the
                        // new mode, so only the delegate's stored copy stays stale.
                        Log.w("NativeUtils", "Could not change soft input mode in delegate object.", e);
                    }
                }
            }
        });
    }
    
    /// Setter methods                        //////////////

    // Sets the status bar color with the given opacity, since Lollipop
    public static void setStatusBarOpacity(final float opacity) {
        // Only acts when the current Qt activity is a QtActivity; otherwise the call returns at
        // once.
        if( !(QtNative.activity() instanceof QtActivity) ) return;
        QtNative.activity().runOnUiThread(new Runnable() {
            public void run() {
                Window window = QtNative.activity().getWindow();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    // Maps opacity 0..1 to an alpha of 0..255 by truncation, clamping values out
                    // of range. Examples: 0.5 gives 127, 1.2 gives 306 and is clamped to 255, and
                    // -0.1 gives -25 and is clamped to 0.
                    int alpha = (int)(opacity*255);
                    if( alpha < 0 )
                        alpha = 0;
                    else if( alpha > 255 )
                        alpha = 255;
                    // The window must draw the system bar backgrounds for setStatusBarColor to
                    // take effect; the colour is always black, with only the alpha varying.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
                }
            }
        });
    }

    /// Callback methods             //////////////
    private static native void messageBoxCallback(long reference, boolean success);
    /**
     * Implemented on the native side; each one hands back the reference received by the Java
     * method that started the operation, so the native side can match the result to its request.
     */
    private static native void alertDialogCallback(long reference, boolean success);
    private static native void textInputCallback(long reference, boolean success, String text);
    private static native void alertSheetCallback(long reference, int buttonIndex);
    private static native void datePickerCallback(long reference, boolean success, int year, int month, int day);
    private static native void cameraImageCallback(long reference, boolean success, String imgPath);
    private static native void edgeInsetsChanged(long reference);
    private static native void storeContactsFinished(long reference);

    /// Native dialogs               //////////////

    // Display native MessageBox
    public static void displayMessageBox(final long reference, final String title,
                                         final String description, final int buttons) {
        // Dialog building and showing run on the UI thread, while the method itself returns at
        // once; the result arrives later only through messageBoxCallback. Title and description
        // must not be null, as length() is called on them.
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter alertDialogBuilder = Utils.getAlertDialogBuilder();
                // An empty title or description is skipped rather than set, so the dialog shows no
                // empty header or message area.
                if(title.length() > 0)
                    alertDialogBuilder.setTitle(title);
                if(description.length() > 0)
                    alertDialogBuilder.setMessage(description);

                // A button press dismisses the dialog without cancelling it, so each way of
                // closing reports exactly once: OK reports true, Cancel and back or outside taps
                // report false.
                alertDialogBuilder.setPositiveButton(/*ok*/ "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        messageBoxCallback(reference, true);
                    }
                });
                // Only the value 2 adds the Cancel button; any other value, such as 1 or 3, shows
                // the single OK button.
                if(buttons == 2) // two buttons, OK and Cancel
                    alertDialogBuilder.setNegativeButton(/*cancel*/ "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            messageBoxCallback(reference, false);
                        }
                    });
                // add on cancel listener to send cancel callback to qml
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Fires when the dialog is cancelled with back or an outside tap, which counts
                    // as not accepted.
                    public void onCancel(DialogInterface dialog) {
                        messageBoxCallback(reference, false);
                    }
                });
                // A new builder is fetched from Utils on every call, so settings from an earlier
                // dialog do not carry over.
                final Dialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
    }

    // Display native AlertDialog
    public static void displayAlertDialog(final long reference, final String title, final String description,
                                          final String okButtonTitle, final String cancelButtonTitle) {
        // Same flow as displayMessageBox, but with caller-chosen button titles and
        // alertDialogCallback as the result channel; all string arguments must be non-null because
        // their lengths are read.
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter alertDialogBuilder = Utils.getAlertDialogBuilder();
                if(title.length() > 0)
                    alertDialogBuilder.setTitle(title);
                if(description.length() > 0)
                    alertDialogBuilder.setMessage(description);
                // An empty okButtonTitle falls back to "OK", so a positive button is always
                // present.
                alertDialogBuilder.setPositiveButton(okButtonTitle.length() > 0 ? okButtonTitle : /*ok*/ "OK",
                                                     new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialogCallback(reference, true);
                        }
                    });

                // Unlike the OK button, an empty cancelButtonTitle means no negative button at
                // all; the dialog can then still be declined only through cancelling it.
                if(cancelButtonTitle.length() > 0) {
                    alertDialogBuilder.setNegativeButton(cancelButtonTitle,
                                                         new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alertDialogCallback(reference, false);
                            }
                        });
                }
                // add on cancel listener to send cancel callback to qml
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog reports false, the same result as the negative button.
                    public void onCancel(DialogInterface dialog) {
                        alertDialogCallback(reference, false);
                    }
                });
                final Dialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });
    }

    // Display native TextInput
    public static void displayTextInput(final long reference, final String title, final String description,
                                        final String placeholder, final String text, final String okButtonTitle,
                                        final String cancelButtonTitle) {
        // Shows a dialog with one text field and reports the entered text through
        // textInputCallback; the callback carries the text only on confirmation.
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter alertDialogBuilder = Utils.getAlertDialogBuilder();
                if(title.length() > 0)
                    alertDialogBuilder.setTitle(title);
                if(description.length() > 0)
                    alertDialogBuilder.setMessage(description);

                // The field uses the themed context so that it matches the dialog's styling; the
                // placeholder becomes the hint and text the initial content, each only when
                // non-empty.
                final EditText input = new EditText(Utils.getThemedContext());
                if(placeholder.length() > 0)
                    input.setHint(placeholder);
                if(text.length() > 0)
                    input.setText(text);
                alertDialogBuilder.setView(input);

                // Both button titles fall back to defaults when empty, so this dialog always has
                // OK and Cancel buttons.
                String ok = okButtonTitle.length() > 0 ? okButtonTitle : "OK";
                String cancel = cancelButtonTitle.length() > 0 ? cancelButtonTitle : /*Cancel*/ "Cancel";
                alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read at the moment of the click, so it holds whatever the
                        // user typed, including an empty string.
                        String text = input.getText().toString();
                        textInputCallback(reference, true, text);
                    }
                });
                alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining sends null text together with false; the cancel listener below
                        // reports the same way.
                        textInputCallback(reference, false, null);
                    }
                });
                // add on cancel listener to send cancel callback to qml
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        textInputCallback(reference, false, null);
                    }
                });
                alertDialogBuilder.create().show();
            }
        });
    }

    // Display native AlertSheet
    public static void displayAlertSheet(final long reference, final String title, final String[] items, final boolean cancelable) {
        // Shows a list of choices and reports the chosen position through alertSheetCallback, or
        // -1 when the sheet is cancelled.
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialogBuilderAdapter alertDialogBuilder = Utils.getAlertDialogBuilder();
                if(title.length() > 0)
                    alertDialogBuilder.setTitle(title);
                // Copies the items into a list and back into an array; the order is kept, so the
                // index reported on click is the position in the items array passed in.
                final List<String> itemList = new ArrayList<>(Arrays.asList(items));
                // With cancelable false, back and outside taps do not close the sheet, so the
                // cancel listener never fires and only an item tap reports a result.
                alertDialogBuilder.setCancelable(cancelable);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // -1 can never collide with a real choice, since item positions start at
                        // 0.
                        alertSheetCallback(reference, -1); // pressed index -1 -> cancel
                    }
                });
                final CharSequence[] itemArray = itemList.toArray(new String[itemList.size()]);
                // An empty items array adds no list, leaving a dialog with only the title.
                if( itemArray.length > 0 ) {
                    alertDialogBuilder.setItems(itemArray, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonIndex) {
                            alertSheetCallback(reference, buttonIndex);
                        }
                    });
                }
                alertDialogBuilder.create().show();
            }
        });
    }

    // Display date picker
    public static void displayDatePicker(final long reference, final Date initialDate, final Date minDate, final Date maxDate) {
        // Shows a date picker and reports the chosen date through datePickerCallback; the dialog
        // is created on the UI thread.
        Utils.getQtActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // prepare calendar
                    Calendar cal = Calendar.getInstance();
                    // A null initialDate starts the picker on today's date.
                    if(initialDate != null)
                        cal.setTime(initialDate);
                    else
                        cal.setTime(new Date());

                    // Calendar.MONTH is zero-based (January is 0), and DatePickerDialog uses the
                    // same convention, so the month passed back in the callback is zero-based as
                    // well.
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);

                    // The picker is built with the themed context and the year, month and day
                    // extracted above as its starting selection.
                    DatePickerDialog picker = new DatePickerDialog(Utils.getThemedContext(), new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker picker, int pickedYear, int pickedMonth, int pickedDay) {
                                // send date-picked callback to QML
                                datePickerCallback(reference, true, pickedYear, pickedMonth, pickedDay);
                            }
                        }, year, month, day);

                    // Minimum and maximum are set in milliseconds since the epoch from each Date;
                    // a null bound leaves that side unlimited.
                    if(minDate != null) picker.getDatePicker().setMinDate(minDate.getTime());
                    if(maxDate != null) picker.getDatePicker().setMaxDate(maxDate.getTime());

                    // add on cancel listener to send cancel callback to qml
                    picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface arg0) {
                                // Cancelling reports false with year, month and day all 0, which
                                // the caller must not read as a date.
                                datePickerCallback(reference, false, 0, 0, 0);
                            }
                        });
                    picker.show();
                }
            });
    }

    //// Other plugin methods    //////////////

    // Vibrate
    public static void vibrate() {
        // Vibrates once for a fixed 300 milliseconds; the Vibrator service is looked up on each
        // call.
        Vibrator v = (Vibrator)Utils.getQtActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }

    /**
     * Last style passed to setStatusBarStyle, read by getEdgeInsets; it stays 0 until
     * setStatusBarStyle is first called.
     */
    private static int m_statusBarStyle;

    // Set status bar style
    public static void setStatusBarStyle(final long reference, final int style) {
        // Stored before the activity check, so getEdgeInsets sees the new style even when the
        // window itself is not changed.
        m_statusBarStyle = style;
        // Window flags are only changed for a QtActivity; the stored style is kept either way.
        if(!(QtNative.activity() instanceof QtActivity) ) return;
        QtNative.activity().runOnUiThread(new Runnable() {
            public void run() {
                Window window = QtNative.activity().getWindow();
                WindowManager.LayoutParams winParams = window.getAttributes();
                // From Android P the window content may extend into the display cutout on the
                // short edges; this is written into winParams, which only takes effect with
                // setAttributes below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    winParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                
                // Style 0 hides the status bar with FLAG_FULLSCREEN and makes the status and
                // navigation bars translucent.
                if(style == 0) {
                    // display full screen uncolored status bar
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                } else if(style >= 1 && style <= 2) {
                    // display default Android status bar
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Styles 1 and 2 show the status bar, but lay content out behind it with
                    // stable insets, so the app has to pad its content by the edge insets.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    // LAYOUT_FULLSCREEN with LAYOUT_STABLE keeps the layout size fixed while
                    // system bars appear or hide.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                } else {
                    // display no additional insets
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // Any other style, including 3 and negative values, removes all translucency
                    // and fullscreen layout flags so that content sits between the system bars;
                    // getEdgeInsets returns zeros for style 3.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                      | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    
                }
                // Writes back the attributes object read above, applying the cutout mode set on
                // it.
                window.setAttributes(winParams);
     
                // callback on edgeInsetsChanged with a delay
                new Handler().postDelayed(new Runnable() {
                    // Handler() binds to the current thread's looper, here the UI thread; 500 ms
                    // after the flag changes the native side is told that insets may have changed,
                    // and it can then read them through getEdgeInsets.
                    public void run() {
                        edgeInsetsChanged(reference);
                    }
                }, 500);
            }
        });
    }

    // Set screen orientation
    public static void setPreferredScreenOrientation(final int qtOrientation) {
        // Qt5 orientations do not match Android orientations
        int orientation = toNativeOrientation(qtOrientation);
        // Unlike the other window methods, this runs on the calling thread with no runOnUiThread.
        final Activity activity = Utils.getQtActivity();
        activity.setRequestedOrientation(orientation);
    }

    /**
     * Converts the Qt enum used for the orientation to the Android ones.
     */
    private static int toNativeOrientation(int qtOrientation)
    {
      // Example: 2 maps to SCREEN_ORIENTATION_SENSOR_PORTRAIT, which lets the sensor turn between
      // portrait and reverse portrait, and 3 to sensor landscape.
      switch (qtOrientation) {
      case SCREEN_ORIENTATION_UNSPECIFIED:
          return  ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; // automatic
      case SCREEN_ORIENTATION_DEFAULT:
      // The default label shares this branch, so 0 and any unknown value such as 9 resolve to the
      // activity's default orientation.
      default: {
          // Use the activity's default orientation
          final Activity activity = Utils.getQtActivity();
          // Only a VPlayActivity supplies a default orientation; any other activity gets
          // unspecified, leaving the choice to the system.
          if(activity instanceof VPlayActivity) {
              return ((VPlayActivity)activity).getDefaultOrientation();
          } else {
              return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
          }
      }
      // Sensor mode follows the device sensor in every direction.
      case SCREEN_ORIENTATION_SENSOR:
          return  ActivityInfo.SCREEN_ORIENTATION_SENSOR;
      case SCREEN_ORIENTATION_PORTRAIT:
          return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
      case SCREEN_ORIENTATION_LANDSCAPE:
          return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
      }
    }

    // Get status bar height
    public static int getStatusBarHeight() {
        // Looks up the system dimension resource named status_bar_height in the android package;
        // the result is in pixels, and 0 when the resource is missing or the SDK is below
        // Honeycomb.
        int result = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // getIdentifier returns 0 when no such resource exists, which the next check treats as
            // not found.
            int resourceId = QtNative.activity().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                return QtNative.activity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Get edge insets
    public static Rect getEdgeInsets() {
        // Style 3 lays content between the system bars (see setStatusBarStyle), so no insets need
        // to be reported.
        if (m_statusBarStyle == 3) {
            return new Rect(0,0,0,0);
        }
        // getRootWindowInsets exists from API 23 (M); on older versions, or before the view is
        // attached and insets are known, an empty Rect with all sides 0 is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final Activity activity = Utils.getQtActivity();
            View decorView = activity.getWindow().getDecorView();
            View rootView = decorView.getRootView();
            // Uses the root view of the decor view, whose insets cover the whole window.
            WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
            if( rootWindowInsets != null ) {
                // Left, top and right come from the system window insets, while the bottom uses
                // the stable inset, which does not change when the soft keyboard opens.
                return new Rect(rootWindowInsets.getSystemWindowInsetLeft(), rootWindowInsets.getSystemWindowInsetTop(),
                                rootWindowInsets.getSystemWindowInsetRight(),
                                rootWindowInsets.getStableInsetBottom());
            }
        }
        return new Rect(); // no height
    }

    // Share text
    public static void share(final String text, final String url)
    {
        // With no Qt activity nothing is shared; otherwise the system handles the chooser or
        // target app.
        if( QtNative.activity() == null ) return;
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Text and URL are joined with one space; for example "Hi" and "u" become "Hi u".
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        intent.setType("text/plain");
        QtNative.activity().startActivity(intent);
    }

    // Share file
    public static void shareFile(final String title, final String filePath, final String mimeType)
    {
        if( QtNative.activity() == null ) return;
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, title);
        // The file path is turned into a FileProvider URI, or a file URI in compatibility mode;
        // getUriForFile returns null on failure, and the intent is still started with that value.
        Uri uri = getUriForFile(new File(filePath));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        QtNative.activity().startActivity(intent);
    }

    // Get model of the device
    public static String deviceModel() {
        // Returns the device model and manufacturer strings from android.os.Build as reported by
        // the system.
        return Build.MODEL;
    }

    // Get manufacturer of the device
    public static String deviceManufacturer() {
        return Build.MANUFACTURER;
    }

    // Photo item
    public static class Photo {
        /**
         * Gallery image as filled by fetchGalleryPhotos: the MediaStore row id as a string, the
         * file path from the DATA column, the thumbnail path (null if no thumbnail row matched)
         * and the content URI string.
         */
        public String id;
        public String photo;
        public String photoThumbnail;
        public String photoUri;
    }
    
    // Contact item
    public static class Contact {
        /**
         * Fields start as empty strings and empty arrays, so a contact without phone data is
         * returned with no null fields except imageData.
         */
        public String name = "";
        public String phoneNumber = "";
        public String company = "";
        public String[] phoneNumbers = new String[0];
        public String[] emailAddresses = new String[0];
        public String[] phoneNumberTypes = new String[0];
        public Address[] addresses = new Address[0];
        /**
         * Left null by getContacts, which does not fill it.
         */
        public byte[] imageData = null;
    }
    
    // Address item
    public static class Address {
        /**
         * Postal address parts copied from StructuredPostal columns; any of them can be null when
         * the contact has no value.
         */
        public String city;
        public String country;
        public String region;
        public String street;
        public String zip;
    }
    
    /**
     * Called once the user grants the matching permission; the caller is then expected to repeat
     * its request, since the first call returned an empty result.
     */
    private static native void photosPermissionGranted(long reference);
    private static native void contactsPermissionGranted(long reference);    
    private static native void phoneNumberPermissionGranted(long reference);

    // Fetch photos from gallery and return as array
    public static Photo[] fetchGalleryPhotos(final long reference){
        // check permission
        if( !Utils.hasPermissionInManifest(Manifest.permission.READ_EXTERNAL_STORAGE) ){
            // Without the manifest entry a runtime request cannot succeed, so only a warning is
            // logged and an empty array returned.
            Log.w("NativeUtils", "nativeUtils.galleryPhotos requires <uses-permission android:name=\"android.permission.READ_EXTERNAL_STORAGE\"/> in AndroidManifest.xml.");
            return new Photo[0];
        }
        // Returns false while READ_EXTERNAL_STORAGE is not granted; the listener is then
        // registered and will learn the outcome once the request dispatched by requestPermissions
        // returns.
        if( !checkAndRequestPermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
            new IPluginActivityAdapter() {
                // Only acts on REQUEST_PERMISSION results and ignores other codes; it checks the
                // current grant state instead of grantResults, so a batched request holding
                // several permissions still gives the right answer.
                public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == REQUEST_PERMISSION) {
                        // Check if the READ_EXTERNAL_STORAGE permission has been granted
                        if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            // Permission granted for READ_EXTERNAL_STORAGE
                            photosPermissionGranted(reference);
                        }
                        else
                        {
                            Log.w("NativeUtils", "nativeUtils.galleryPhotos: User denied read permission, cannot access photos.");
                        }
                        // Unregisters only after handling its own request code; on a denial it is
                        // removed too, and the caller receives no callback at all.
                        removeSelf();
                    }
                }
            }
            )) {
            // permission not granted yet -> the granted callback notifies the caller later
            return new Photo[0];
        }

        Uri uri;
        // From Android Q images are queried through the external volume by name; earlier versions
        // use the fixed external content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // DATA gives the file path, _ID builds the content URI, and DATE_TAKEN is used for
        // ascending sort order.
        String[] projection = {MediaColumns.DATA, BaseColumns._ID, MediaColumns.DATE_TAKEN};

        ContentResolver cr = Utils.getQtActivity().getContentResolver();

        // this returns ALL images stored on this device, sorted by time
        Cursor cursor = cr.query(uri, projection, null, null, MediaColumns.DATE_TAKEN + " ASC");
        // A null cursor, as when the provider is unavailable, yields an empty array.
        if(cursor==null) return new Photo[0];
        // go over all images and parse information
        Map<String, Photo> photoMap = new LinkedHashMap<>();
        // moveToFirst returns false for an empty result, so no columns are looked up and an empty
        // array is returned.
        if (cursor.moveToFirst()) {
            int idc = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            int dc = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
            do {
                // construct imagedata item
                long id = cursor.getLong(idc);
                // Appending the row id to the collection URI gives the content URI of that single
                // image.
                Uri photoUri = ContentUris.withAppendedId(uri, id);
                Photo photo = new Photo();
                photo.id = String.valueOf(id);
                photo.photo = cursor.getString(dc);
                photo.photoUri = photoUri.toString();

                // add content uri to cache of QtNative
                try {
                    // Puts the content URI into QtNative's private static m_cachedUris map through
                    // reflection, keyed by its string form; if that fails the warning is logged
                    // and the photo is still listed.
                    Field f = QtNative.class.getDeclaredField("m_cachedUris");
                    f.setAccessible(true);
                    Map<String,Uri> cachedUris = (Map<String,Uri>) f.get(null);
                    // The unchecked cast depends on the field holding a Map of String to Uri.
                    cachedUris.put(photoUri.toString(), photoUri);
                } catch(Exception e) {
                    Log.w("NativeUtils", "Could not add content URI to QtNative cache", e);
                }

                // add data item to map
                photoMap.put(photo.id, photo);
            } while (cursor.moveToNext());
        }
        // done - close cursor
        cursor.close();

        // Checking if thumbnails exists
        String[] thumbProjection = {MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails.IMAGE_ID};
        
        // Second pass over the thumbnails table; thumbnails are matched to images by IMAGE_ID,
        // which is why photoMap is keyed by the id string.
        cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,thumbProjection,null,null,null);
        if(cursor!=null) {
          if (cursor.moveToFirst()) {
            int imageId = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
            int thumbnail = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
            do {
              String id = cursor.getString(imageId);
              // Thumbnails whose image is not in the first query are skipped; if several thumbnail
              // rows share an image, the last one read wins.
              if(photoMap.containsKey(id))
                photoMap.get(id).photoThumbnail = cursor.getString(thumbnail);
            } while (cursor.moveToNext());
          }
          cursor.close();
        }

        // Return values as array
        return photoMap.values().toArray(new Photo[photoMap.size()]);
    }

    // Import VCF contact into address book
    public static boolean storeContacts(final long reference, String vcfContent){
        // Writes the vCard text to the cache file contacts.vcf, overwriting any earlier one, and
        // asks the system to import it with a VIEW intent; true only means the intent was started.
        if( QtNative.activity() == null ) return false;
        final File file;
        try {
            // The string is encoded as US-ASCII, so characters outside that set are not written as
            // given; any write failure returns false without starting the import.
            file = new File(Utils.getQtActivity().getCacheDir(), "contacts.vcf");
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "US-ASCII"))) {
                writer.write(vcfContent);
            }
        } catch(Exception e){
            return false;
        }
        // Get content URI of the cached file
        String packageName = Utils.getQtActivity().getApplicationInfo().packageName;
        Uri fileUri;
        try {
          // The authority must be the package name followed by ".fileprovider", matching the
          // provider declared in the manifest.
          fileUri = FileProvider.getUriForFile(Utils.getQtActivity(), packageName + ".fileprovider", file);
        } catch (IllegalArgumentException e){
          // IllegalArgumentException signals that the cache directory is not among the provider's
          // shared paths, so only that case gets the file_paths hint.
          Log.w("NativeUtils",
              "nativeUtils.storeContacts() requires to add <cache-path name=\"cache\" path=\".\"/> tag in android/res/xml/file_paths.xml since Android 7.0."
              + " See https://docs.example/doc/nativeutils/#storeContacts-method for more details.");
          return false;
        }
        catch(Exception e) {
          Log.w("NativeUtils",
              "nativeUtils.storeContacts() requires to add a <provider> tag in AndroidManifest since Android 7.0."
                      + " See https://docs.example/doc/nativeutils/#storeContacts-method for more details.");
          return false;
        }
        // Grant read permission to uri
        Intent intent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setDataAndType( fileUri, "text/vcard");
        // Send callback once import intent returns
        IPluginActivityAdapter listener = new IPluginActivityAdapter(){
            // The import result code is ignored; reaching REQUEST_IMPORT_CONTACT is enough to
            // report that the import activity has returned.
            public void onPluginActivityResult(int requestCode, int resultCode, Intent resultData) {
                if(requestCode == REQUEST_IMPORT_CONTACT) {
                  storeContactsFinished(reference);
                  removeSelf();
                }
            }
        };
        // Registered before the activity starts, so the result cannot arrive while no listener is
        // listening.
        VPlayHelper.getInstance().addPluginActivityListener(listener);
        Utils.getQtActivity().startActivityForResult(intent, REQUEST_IMPORT_CONTACT);
        return true;
    }

    // Fetch contacts from address book and return as array
    public static Contact[] getContacts(final long reference, boolean fullInfo) {
        // Reads every contact with its name and, when it has a phone number, its numbers, emails,
        // company and postal addresses; fullInfo controls whether all numbers and emails are kept.
        ContentResolver cr;

        // Request permission for "READ_CONTACTS" if required
        if( !Utils.hasPermissionInManifest(Manifest.permission.READ_CONTACTS) ){
            Log.w("NativeUtils", "nativeUtils.contacts requires <uses-permission android:name=\"android.permission.READ_CONTACTS\"/> in AndroidManifest.xml.");
            return new Contact[0];
        }

        // Same permission flow as fetchGalleryPhotos: an empty array now, and
        // contactsPermissionGranted later if the user allows READ_CONTACTS.
        if( !checkAndRequestPermission(new String[] {Manifest.permission.READ_CONTACTS},
                new IPluginActivityAdapter() {
                    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == REQUEST_PERMISSION) {
                            // Check if the READ_CONTACTS permission has been granted
                            if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                // Permission granted for READ_CONTACTS
                                contactsPermissionGranted(reference);
                            }
                            else
                            {
                                Log.w("NativeUtils", "nativeUtils.contacts: User denied contacts permission, cannot read contacts.");
                            }
                            removeSelf();
                        }
                    }
                }
        )) {
            // permission not granted yet -> the granted callback notifies the caller later
            return new Contact[0];
        }

        // Fetch all contacts
        cr = Utils.getQtActivity().getContentResolver();

        // Only id, display name and the has-phone flag are read here; the details come from
        // separate queries per contact, sorted by display name.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null,
                        ContactsContract.Contacts.DISPLAY_NAME);


        // A null cursor yields an empty array rather than an exception.
        if(cur == null) return new Contact[0];

        // The array is sized from the row count before the loop, and i advances by one per row,
        // filling each slot in order.
        Contact[] contacts = new Contact[cur.getCount()];

        int i=0;
        while (cur.moveToNext()) {
            Contact contact = new Contact();

            // getColumnIndex is looked up again for each row; the column positions are the same
            // for every row of this cursor.
            contact.name = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            int idInt = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));

            // Associate phone numbers
            int hasPhone = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // Numbers, emails, company and addresses are all read only inside this branch, so a
            // contact without a phone number keeps only its name.
            if (hasPhone > 0) {
                // get numbers
                Cursor cp = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                     null,
                                     ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                     new String[]{String.valueOf(idInt)}, null);
                if(cp != null) {
                    // Arrays are sized to the number of phone rows only with fullInfo; otherwise
                    // they stay empty and only phoneNumber is set.
                    if( fullInfo ) {
                        contact.phoneNumbers = new String[cp.getCount()];
                        contact.phoneNumberTypes = new String[cp.getCount()];
                    }
                    // j counts filled slots, so it never exceeds the array length taken from the
                    // same cursor's count.
                    int j = 0;
                    while (cp.moveToNext()) {
                        String number = cp.getString(cp.getColumnIndex(
                                                         ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if(fullInfo) {

                            // Fetch type of number to save in contact as well
                            int type = cp.getInt(cp.getColumnIndex(
                                                     ContactsContract.CommonDataKinds.Phone.TYPE));
                            String custom = cp.getString(cp.getColumnIndex(
                                                     ContactsContract.CommonDataKinds.Phone.LABEL));
                            // getTypeLabel turns the numeric type into a localized label, using
                            // the custom LABEL text when the type is the custom one.
                            contact.phoneNumbers[j] = number;
                            contact.phoneNumberTypes[j] = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    Utils.getQtActivity().getResources(), type, custom).toString();

                            j++;
                        } else {
                            // only fetching 1 number -> set it directly
                            contact.phoneNumber = number;
                            // Without fullInfo the loop stops after the first number, so
                            // phoneNumber holds the first row returned.
                            break;
                        }
                    }
                    cp.close();
                }

                // Fetch emails
                int j;
                // Emails use the same per-contact query as phone numbers, but through the Email
                // table.
                Cursor cem = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                      null,
                                      ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                      new String[]{String.valueOf(idInt)}, null);
                if(cem != null) {
                    if( fullInfo )
                        contact.emailAddresses = new String[cem.getCount()];
                    j = 0;
                    // The loop reads every email row even without fullInfo; the values are stored
                    // only when fullInfo is set.
                    while (cem.moveToNext()) {
                        int type = cem.getInt(cem.getColumnIndex(
                                                  ContactsContract.CommonDataKinds.Email.TYPE));
                        String email = cem.getString(cem.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        // email addresses are only collected in complete mode
                        if(fullInfo) {
                            // j indexes emailAddresses separately from the phone numbers, since it
                            // is reset to 0 above.
                            contact.emailAddresses[j] = email;
                            j++;
                        }
                    }
                    cem.close();
                }

                // Fetch company
                Cursor companyCursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(idInt), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null
                );
                // Only the first organization row is used; a contact without one keeps an empty
                // company string.
                if (companyCursor != null) {
                    // DATA is read from that row through the Organization column constant.
                    if (companyCursor.moveToFirst())
                        contact.company = companyCursor.getString(companyCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    companyCursor.close();
                }

                // Fetch addresses
                Cursor addressCursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(idInt), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null
                );
                // Addresses are collected whether or not fullInfo is set, one Address per
                // StructuredPostal row in query order.
                if (addressCursor != null) {
                    contact.addresses = new Address[addressCursor.getCount()];
                    j = 0;
                    while (addressCursor.moveToNext()) {
                        Address address = new Address();
                        // Each part comes from its own StructuredPostal column, and any part may
                        // be null.
                        address.country = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        address.region = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        address.city = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        address.street = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        address.zip = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        contact.addresses[j] = address;
                        j++;
                    }
                    addressCursor.close();
                }
            }

            // Stored only after all detail queries, so a contact is added once per row of the main
            // cursor.
            contacts[i] = contact;
            i = i+1;
        }

        cur.close();

        // If the main cursor ended before all getCount rows were read, the trailing slots remain
        // null.
        return contacts;
    }
    
    // Get user phone number as set in settings
    public static String getPhoneNumber(final long reference){
        // Returns an empty string when READ_PHONE_STATE is missing from the manifest, the same way
        // the other permission-based methods fail.
        if( !Utils.hasPermissionInManifest(Manifest.permission.READ_PHONE_STATE) ) {
            Log.w("NativeUtils", "nativeUtils.phoneNumber requires <uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/> in AndroidManifest.xml.");
            return "";
        }
        // Here checkAndRequestPermission returning true means the permission is already granted
        // and the number can be read at once.
        if( checkAndRequestPermission(new String[] {Manifest.permission.READ_PHONE_STATE},
                new IPluginActivityAdapter() {
                    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == REQUEST_PERMISSION) {
                            // Check if the READ_PHONE_STATE permission has been granted
                            if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                // Permission granted for READ_PHONE_STATE
                                phoneNumberPermissionGranted(reference);
                            }
                            removeSelf();
                        }
                    }
                }
        )) {
            // permission granted in this case -> read the number below
        } else {
            // Reached whenever the permission was not available at the time of the call;
            // phoneNumberPermissionGranted may still arrive later.
            Log.w("NativeUtils", "nativeUtils.phoneNumber: User denied phone state permission, cannot read phone number.");
            return "";
        }

        // Stays "" when the telephony service is unavailable; otherwise it holds the value
        // getLine1Number returns.
        String number = "";
        TelephonyManager tm = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            number = tm.getLine1Number();
        else
            Log.w("NativeUtils", "nativeUtils.phoneNumber: TelephonyManager not available, cannot read phone number.");
        return number;
    }

    // Get country abbreviation as defined in settings
    public static String getPhoneCountryIso(){
        // Returns the ISO country code of the SIM as reported by TelephonyManager.
        TelephonyManager tm = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    // Open a third party app by package name
    public static boolean openApp(final String packageName) {
        // Returns false with no Qt activity and when the package has no launch intent, which
        // getLaunchIntentForPackage reports as null for packages not installed or without a
        // launcher activity.
        if( QtNative.activity() == null ) return false;

        Intent launchIntent = QtNative.activity().getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // The launcher category makes the intent look like one started from the home screen.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            QtNative.activity().startActivity(launchIntent);
            return true;
        }
        return false;
    }
    
    // Lookup orientation of a photo by given URI
    public static int getImageOrientation(Uri imageUri) {
        // Reads only the ORIENTATION column, which MediaStore keeps in degrees.
        Cursor cursor = Utils.getQtActivity().getContentResolver().query(imageUri,
                                                                         new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                                                                         null,
                                                                         null,
                                                                         null);
        // The finally block closes the cursor even when reading the value throws.
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0){
                    cursor.moveToFirst();
                    // Only the first row is used; one image URI points to a single row.
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        // -1 means no orientation could be read; resolvePhotoUri treats it like 0 and copies the
        // file unchanged.
        return -1;
    }
    
    // Save to provided temporary path and return string
    public static String resolvePhotoUri(Object uri, String path) {
        // The parameter is typed Object but must hold an android.net.Uri; a URI without an
        // authority returns "" at once, with no file written.
        Uri uriChild = (Uri)uri;
        String local_url = "";

        if(uriChild.getAuthority() == null) return local_url;

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = Utils.getQtActivity().getContentResolver().openInputStream(uriChild);
            // Opening the output creates or truncates the file at path.
            out = new FileOutputStream(path);
            // Check if there is any rotation info in the gallery image
            int orientation = getImageOrientation(uriChild);
            // A positive orientation in degrees, such as 90, means the image is decoded, rotated
            // by that angle and saved as JPEG; 0 or -1 copies the original bytes unchanged.
            if (orientation > 0)
            {
                // The whole image is decoded into memory, which is needed for the rotation.
                Bitmap myBitmap = BitmapFactory.decodeStream(in);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // The filter flag smooths the rotated pixels, and width and height swap for 90 and
                // 270 degrees; the source bitmap is recycled right after, as it is no longer
                // needed.
                Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                myBitmap.recycle();
                // The rotated result is always stored as JPEG with quality 80, whatever the
                // original format was.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out); // compress rotated bitmap to jpg and store it
            }
            else
            {
                // Copies the stream through a 1024-byte buffer until read returns -1 at the end of
                // the stream.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            // The path is returned only after a successful write; on an IOException the method
            // returns "".
            local_url = path;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here on success and on failure, and the output is flushed
            // once more before closing.
            try {
                if (in != null) in.close();
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return local_url;
    }

    // Create a temporary image file for the camera picture
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Example prefix: "JPEG_20240101_120000_"; createTempFile then adds a unique number
        // between prefix and the ".jpg" suffix, so two calls within the same second still get
        // different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Utils.getQtActivity().getFilesDir();
        // The file is created in the app's private files directory, shared with the camera through
        // the FileProvider URI.
        File image = File.createTempFile(imageFileName, /* prefix */
                                         ".jpg", /* suffix */
                                         storageDir /* directory */
                                         );
        return image;
    }

    // Display native camera picker
    public static void startCameraPicture(final long reference){
        // Launches the camera app to write a full-size photo into a fresh file and reports its
        // file URI, or failure, through cameraImageCallback.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
          // The file is created before the camera starts, as the capture intent needs its URI as
          // the output target.
          photoFile = createImageFile();
          final File destinationFile = photoFile;

          // A null URI means neither FileProvider nor the compatibility file URI could be used;
          // failure is then reported at once.
          Uri uri = getUriForFile(photoFile);

          if (uri != null)
          {
              // This one listener handles both the camera result and, when the CAMERA permission
              // had to be asked, the permission result.
              IPluginActivityAdapter listener = new IPluginActivityAdapter(){
                  public void onPluginActivityResult(int requestCode, int resultCode, Intent resultData) {
                      if(requestCode == REQUEST_IMAGE) {
                          if (resultCode == Activity.RESULT_OK) {
                              // On success the path is reported as a file URI of the destination
                              // file, not the content URI given to the camera.
                              cameraImageCallback(reference, true, Uri.fromFile(destinationFile).toString());
                          } else {
                              cameraImageCallback(reference, false, "");
                          }
                      }
                      // Called for any activity result, including ones from other request codes,
                      // so the listener is removed after the first result it receives.
                      removeSelf();
                  }
                  public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                      // Removed first, so that the retry below, which adds a new listener, does
                      // not leave two registered.
                      removeSelf();
                      if (requestCode == REQUEST_PERMISSION) {
                          // Check if the CAMERA permission has been granted
                          if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                              // Permission granted for CAMERA -> retry to launch camera picker
                              // posted so that removeSelf() is done before startCameraPicture re-adds the listener
                              new Handler().post(new Runnable() {
                                  @Override
                                  public void run() {
                                      // The retry repeats the whole flow with a new temporary
                                      // file; the file created by this attempt is not used.
                                      startCameraPicture(reference);
                                  }
                              });

                          } else {
                              Log.w("NativeUtils", "CAMERA permission denied - can't use NativeUtils.displayCameraPicker()");
                              cameraImageCallback(reference, false, "");
                          }
                      }
                  }
              };
              // EXTRA_OUTPUT makes the camera write the full image to the file behind this URI.
              takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
              // Callbacks are made in these listeners.
              // They also call removeSelf() so that this listener will be removed after this request.
              VPlayHelper.getInstance().addPluginActivityListener(listener);

              // If CAMERA is not declared in the manifest, no runtime grant is needed and the
              // camera starts at once. If it is declared but not yet granted, the request is
              // queued instead, and the listener above retries after a grant. The listener is
              // passed as null here because it was already added to VPlayHelper.
              if( !Utils.hasPermissionInManifest(Manifest.permission.CAMERA)
                      || checkAndRequestPermission(new String[] {Manifest.permission.CAMERA}, null ) ) {
                  Utils.getQtActivity().startActivityForResult( takePictureIntent, REQUEST_IMAGE);
              }
          }
          else
          {
              // Couldn't generate URI
              cameraImageCallback(reference, false, "");
          }
        } catch (IOException e) {
            e.printStackTrace();
            // Creating the file failed, so the camera is not started and failure is reported.
            cameraImageCallback(reference, false, "");
        }
    }

  /**
   * Returns a content URI from the app's FileProvider; if that fails, apps targeting an SDK below
   * Android N (7.0) get a plain file URI, others get null after a warning.
   */
  private static Uri getUriForFile(File file){
    String packageName = Utils.getQtActivity().getApplicationInfo().packageName;
    Uri fileUri = null;
    try
    {
        // Authority is the package name followed by ".fileprovider", as in storeContacts; the
        // provider throws when the file is outside its configured paths.
        fileUri = FileProvider.getUriForFile(Utils.getQtActivity(), packageName + ".fileprovider", file);
    }
    catch(Exception e) {
        try {
            // Compares the app's target SDK, not the device version, against Android N (7.0).
            if (Utils.getQtActivity().getPackageManager().getApplicationInfo(packageName, 0).targetSdkVersion < Build.VERSION_CODES.N) {
                // Compatibility mode
                fileUri = Uri.fromFile(file);
            } else {
              Log.w("NativeUtils", "NativeUtils requires to add a <provider> tag in AndroidManifest since Android 7.0.");
            }
        } catch (PackageManager.NameNotFoundException e1) {
        }
    }
    // Callers must handle a null return; startCameraPicture checks for it, while shareFile and
    // openFile pass it into their intents.
    return fileUri;
  }

  // Check permissions and ask user for acceptance
  // Return if already available
  private static boolean checkAndRequestPermission( String[] permissions, IPluginActivity listener )
  {
      // Check if we need to ask for permission
      boolean isPermissionAvailable = true;
      // Stops at the first permission not granted; true only if every permission in the array is
      // already granted.
      for( String permission : permissions ){
          if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
              isPermissionAvailable = false;
              break;
          }
      }

      // Nothing is requested when everything is granted; the listener is then not registered.
      if( !isPermissionAvailable ){
          // Runtime permissions exist from Android M; below that the method returns false without
          // asking, and no listener is added.
          if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
              // The listener is added before the request is queued, so it is registered when the
              // permission result arrives; a null listener means the caller registered one
              // earlier.
              if(listener != null)
                        VPlayHelper.getInstance().addPluginActivityListener(listener);
              requestPermissions(permissions);
          }
      }

      // false means the caller must wait for the listener; the request itself is dispatched about
      // 100 ms later.
      return isPermissionAvailable;
  }

    /**
     * Queues the permissions and posts one main-thread request 100 ms later; calls within that
     * window are merged. Example: gallery and contacts asked together produce a single request for
     * both permissions, and the second posted runnable finds the set empty and does nothing.
     */
    private static void requestPermissions(String[] permission)
    {
        // Enqueue permissions
        synchronized (m_requestPermissions) {
            // Added under the lock, as the main thread may clear the set at the same time.
            m_requestPermissions.addAll(Arrays.asList(permission));
        }

        // Handler is needed here, so they call requestPermissions in the main thread
         new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Make sure there are no requests already dispatched
                synchronized (m_requestPermissions) {
                 // An empty set means an earlier runnable already sent these permissions; the set
                 // is cleared right after requestPermissions, while still holding the lock.
                 if (!m_requestPermissions.isEmpty()) {
                    // Request all enqueued permissions
                     Utils.getQtActivity().requestPermissions(m_requestPermissions.toArray(new String[m_requestPermissions.size()]), REQUEST_PERMISSION);
                     // Clear requested permissions queue
                     m_requestPermissions.clear();
                 }
                }
             }
        }, 100 /*delay in ms*/);
    }

    // Open file in associated app
    public static boolean openFile(String path) {
        // Opens the file at path through a VIEW intent with a FileProvider URI and read permission
        // granted to the receiving app; no MIME type is set, so the system infers it from the URI.
        File fileWithinMyDir = new File(path);
        // May be null when no provider URI can be built.
        Uri pathUri = getUriForFile(fileWithinMyDir);
        try
        {
            Log.d("NativeUtils", "Opening file with URI: " + pathUri);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI.
            Utils.getQtActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(pathUri)
                                      .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        catch(Exception e) {
            Log.w("NativeUtils", "Cannot open file: " + path, e);
            // Returns false when startActivity throws, for example when no app handles the intent.
            return false;
        }
        return true;
    }

    /**
     * Created lazily on first use and then reused; synchronized so that concurrent first calls
     * share one instance. The application context is used so the preferences do not hold on to the
     * activity.
     */
    private static synchronized SharedPreferences getPrefEnc() {
        if( m_prefEnc == null ) {
            m_prefEnc =  WasistoEncryptedSharedPreferences.getContextDefaultEncryptedSharedPreferences(Utils.getQtActivity().getApplicationContext());
        }
        return m_prefEnc;
    }

    private static void setKeychainValue(String key, String value) {
        // apply() updates the in-memory value at once and writes to storage in the background, so
        // a read straight after sees the new value.
        getPrefEnc().edit().putString(key, value).apply();
    }

    private static String getKeychainValue(String key) {
        // A missing key returns an empty string, so a stored empty value and an absent key look
        // the same.
        return getPrefEnc().getString(key, "");
    }

    private static void clearKeychainValue(String key) {
        // Removing a missing key has no effect.
        getPrefEnc().edit().remove(key).apply();
    }
}
