// Stand-in for the app's C++ side. Registered as a Robolectric shadow, it receives each native
// callback of NativeUtils and NotificationManagerItem and records its name and arguments.
package net.brineza.host;

import java.util.ArrayList;
import java.util.List;

import net.brineza.helper.NativeUtils;
import net.brineza.plugins.notification.NotificationManagerItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeUtils.class)
public class NativeSide {
    // Each call as "name(argument, ...)", oldest first
    public static final List<String> calls = new ArrayList<>();

    /**
     * Unlike the C++ side, these callbacks only record their arguments. Each argument is appended
     * with its string form, so null shows as "null" and an empty string shows as nothing, as in
     * "cameraImageCallback(4, false, )".
     */
    private static void record(String name, Object... arguments) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++)
            call.append(i > 0 ? ", " : "").append(arguments[i]);
        calls.add(call.append(')').toString());
    }

    @Implementation
    protected static void messageBoxCallback(long reference, boolean success) {
        record("messageBoxCallback", reference, success);
    }

    @Implementation
    protected static void alertDialogCallback(long reference, boolean success) {
        record("alertDialogCallback", reference, success);
    }

    @Implementation
    protected static void textInputCallback(long reference, boolean success, String text) {
        record("textInputCallback", reference, success, text);
    }

    @Implementation
    protected static void alertSheetCallback(long reference, int buttonIndex) {
        record("alertSheetCallback", reference, buttonIndex);
    }

    @Implementation
    protected static void datePickerCallback(long reference, boolean success, int year, int month, int day) {
        record("datePickerCallback", reference, success, year, month, day);
    }

    @Implementation
    protected static void cameraImageCallback(long reference, boolean success, String imgPath) {
        record("cameraImageCallback", reference, success, imgPath);
    }

    @Implementation
    protected static void edgeInsetsChanged(long reference) {
        record("edgeInsetsChanged", reference);
    }

    @Implementation
    protected static void storeContactsFinished(long reference) {
        record("storeContactsFinished", reference);
    }

    @Implementation
    protected static void photosPermissionGranted(long reference) {
        record("photosPermissionGranted", reference);
    }

    @Implementation
    protected static void contactsPermissionGranted(long reference) {
        record("contactsPermissionGranted", reference);
    }

    @Implementation
    protected static void phoneNumberPermissionGranted(long reference) {
        record("phoneNumberPermissionGranted", reference);
    }

    @Implements(NotificationManagerItem.class)
    public static class Notifications {
        @Implementation
        protected static void onNotificationClicked(long nativeRef, String id) {
            record("onNotificationClicked", nativeRef, id);
        }
    }
}
