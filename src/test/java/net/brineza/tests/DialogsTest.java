package net.brineza.tests;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.util.Date;
import java.util.GregorianCalendar;

import net.brineza.helper.NativeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends AppTest {
    private static AlertDialog shown() {
        idle(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    private static void back(AlertDialog dialog) {
        dialog.onBackPressed();
        idle(0);
    }

    @Test
    public void messageBoxReportsButtonsAndBack() {
        NativeUtils.displayMessageBox(1, "Title", "Text", 2);
        AlertDialog dialog = shown();
        assertEquals("Title", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("messageBoxCallback(1, false)", lastCall());

        NativeUtils.displayMessageBox(2, "", "", 1);
        dialog = shown();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        back(dialog);
        assertEquals("messageBoxCallback(2, false)", lastCall());
    }

    @Test
    public void alertDialogReportsToItsOwnCallback() {
        NativeUtils.displayAlertDialog(3, "Title", "Text", "", "No");
        AlertDialog dialog = shown();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("alertDialogCallback(3, true)", lastCall());

        NativeUtils.displayAlertDialog(4, "Title", "Text", "Yes", "No");
        back(shown());
        assertEquals("alertDialogCallback(4, false)", lastCall());
    }

    @Test
    public void textInputReturnsTheEditedText() {
        NativeUtils.displayTextInput(5, "Name", "", "Your name", "Ann", "", "");
        AlertDialog dialog = shown();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("Ann", input.getText().toString());
        input.setText("Bob");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("textInputCallback(5, true, Bob)", lastCall());

        NativeUtils.displayTextInput(6, "Name", "", "", "", "", "");
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("textInputCallback(6, false, null)", lastCall());
    }

    @Test
    public void alertSheetReportsTheItemOrCancel() {
        NativeUtils.displayAlertSheet(7, "Pick", new String[]{"A", "B"}, true);
        shadowOf(shown()).clickOnItem(1);
        idle(0);
        assertEquals("alertSheetCallback(7, 1)", lastCall());

        NativeUtils.displayAlertSheet(8, "Pick", new String[]{"A"}, true);
        back(shown());
        assertEquals("alertSheetCallback(8, -1)", lastCall());

        NativeUtils.displayAlertSheet(9, "Pick", new String[]{"A"}, false);
        AlertDialog dialog = shown();
        back(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("alertSheetCallback(8, -1)", lastCall());
    }

    @Test
    public void datePickerReportsThePickedDateOrCancel() {
        Date initial = new GregorianCalendar(2024, 2, 10).getTime();
        Date min = new GregorianCalendar(2024, 0, 1).getTime();
        Date max = new GregorianCalendar(2024, 11, 31).getTime();
        NativeUtils.displayDatePicker(10, initial, min, max);
        idle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(min.getTime(), picker.getDatePicker().getMinDate());
        assertEquals(max.getTime(), picker.getDatePicker().getMaxDate());
        picker.updateDate(2024, 5, 20);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("datePickerCallback(10, true, 2024, 5, 20)", lastCall());

        NativeUtils.displayDatePicker(11, null, null, null);
        idle(0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).cancel();
        idle(0);
        assertEquals("datePickerCallback(11, false, 0, 0, 0)", lastCall());
    }
}
