package net.brineza.tests;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.brineza.helper.NativeUtils;
import net.brineza.host.DeviceProviders;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {
    private ContentResolver resolver;

    @Before
    public void setUpContacts() {
        Robolectric.setupContentProvider(DeviceProviders.class, ContactsContract.AUTHORITY);
        resolver = activity.getContentResolver();
        long zoe = addContact("Zoe", 1);
        addData(Phone.CONTENT_URI, zoe, Phone.NUMBER, "+431", Phone.TYPE, Phone.TYPE_MOBILE);
        addData(Phone.CONTENT_URI, zoe, Phone.NUMBER, "+432", Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL, "Boat");
        addData(Email.CONTENT_URI, zoe, Email.DATA1, "zoe@example.com", Email.TYPE, Email.TYPE_HOME);
        addData(ContactsContract.Data.CONTENT_URI, zoe, ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE,
                Organization.DATA, "Acme");
        addData(ContactsContract.Data.CONTENT_URI, zoe, ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE,
                StructuredPostal.STREET, "Main St 1", StructuredPostal.CITY, "Vienna", StructuredPostal.REGION, "W",
                StructuredPostal.POSTCODE, "1010", StructuredPostal.COUNTRY, "Austria");
        addContact("Adam", 0);
    }

    private long addContact(String name, int hasPhone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, hasPhone);
        return Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
    }

    private void addData(Uri uri, long contactId, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        resolver.insert(uri, values);
    }

    @Test
    public void contactsAfterTheGrant() {
        assertEquals(0, NativeUtils.getContacts(1, true).length);
        answerRequest(Manifest.permission.READ_CONTACTS, true);
        assertEquals("contactsPermissionGranted(1)", lastCall());

        NativeUtils.Contact[] contacts = NativeUtils.getContacts(1, true);
        assertEquals(2, contacts.length);
        assertEquals("Adam", contacts[0].name);
        assertEquals(0, contacts[0].phoneNumbers.length);
        NativeUtils.Contact zoe = contacts[1];
        assertArrayEquals(new String[]{"+431", "+432"}, zoe.phoneNumbers);
        assertArrayEquals(new String[]{"Mobile", "Boat"}, zoe.phoneNumberTypes);
        assertArrayEquals(new String[]{"zoe@example.com"}, zoe.emailAddresses);
        assertEquals("Acme", zoe.company);
        assertEquals(1, zoe.addresses.length);
        assertEquals("Main St 1 Vienna W 1010 Austria", zoe.addresses[0].street + " " + zoe.addresses[0].city + " "
                + zoe.addresses[0].region + " " + zoe.addresses[0].zip + " " + zoe.addresses[0].country);
    }

    @Test
    public void shortInfoKeepsTheFirstNumberOnly() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        NativeUtils.Contact zoe = NativeUtils.getContacts(2, false)[1];
        assertEquals("+431", zoe.phoneNumber);
        assertEquals(0, zoe.phoneNumbers.length);
        assertEquals(0, zoe.emailAddresses.length);
        assertEquals("Acme", zoe.company);
        assertEquals(1, zoe.addresses.length);
    }

    @Test
    public void storeContactsOpensTheVcardThenReports() throws Exception {
        String vcf = "BEGIN:VCARD\nFN:Zoe\nEND:VCARD\n";
        assertTrue(NativeUtils.storeContacts(3, vcf));
        File file = new File(activity.getCacheDir(), "contacts.vcf");
        assertEquals(vcf, new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));

        ShadowActivity.IntentForResult view = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals("text/vcard", view.intent.getType());
        assertEquals(Uri.parse("content://net.brineza.app.fileprovider/cache/contacts.vcf"), view.intent.getData());
        shadowOf(activity).receiveResult(view.intent, Activity.RESULT_OK, null);
        assertEquals("storeContactsFinished(3)", lastCall());
    }
}
