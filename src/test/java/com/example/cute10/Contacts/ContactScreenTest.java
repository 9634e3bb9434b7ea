/*
 * Drives UserInfoActivity and UserDeleteActivity under Robolectric, logged in as alice, against
 * the user.db the screens use and the test server. storeContact inserts a contacts row directly
 * and returns its row id, which the screen is then opened with as its cid. column reads one value
 * back for the checks.
 */
package com.example.cute10.Contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.example.cute10.R;
import com.example.cute10.StubServerTest;
import com.example.cute10.manager.UserManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The contact screen and the delete screen it opens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreenTest extends StubServerTest {

    private SQLiteDatabase db;

    @Before
    public void openDatabase() {
        // the tables are made by the screen's own initDB
        ReflectionHelpers.callInstanceMethod(Robolectric.buildActivity(UserInfoActivity.class).get(), "initDB");
        // Opened after initDB so the contacts table exists; the same name and private mode give
        // the file the screens open.
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null);
        // The server's contacts endpoints ignore the bearer token, so the token string here is
        // arbitrary.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).saveLogin("alice", "token");
    }

    private String storeContact(String displayName, String usercid, int syncStatus, int isDeleted) {
        ContentValues cv = new ContentValues();
        cv.put("displayName", displayName);
        cv.put("email", displayName + "@example.com");
        cv.put("creator", "alice");
        cv.put("usercid", usercid);
        cv.put("sync_status", syncStatus);
        cv.put("is_deleted", isDeleted);
        // insert returns the new row id, or -1 on failure; as a string it serves as the cid.
        return String.valueOf(db.insert("contacts", null, cv));
    }

    private String column(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private UserInfoActivity open(String cid, String userCid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("Cid", cid).putExtra("userCid", userCid);
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingShowsTheLocalRowThenTheServersCopy() throws Exception {
        JsonObject remote = new JsonObject();
        remote.addProperty("userCid", "u1");
        remote.addProperty("displayName", "Server Name");
        remote.addProperty("email", "server@example.com");
        server.contacts.put("u1", remote);
        String cid = storeContact("Local Name", "u1", 0, 0);

        UserInfoActivity activity = open(cid, "u1");
        assertEquals("alice", text(activity, R.id.etCreator));
        assertEquals("u1", text(activity, R.id.etuserCid));
        // The local fields show at once; the name becomes the server's only after the fetch
        // returns and its callback runs on the looper waitFor drives.
        waitFor(() -> text(activity, R.id.etDisplayName).equals("Server Name"));

        assertEquals("server@example.com", text(activity, R.id.etEmail));
        // the server's copy is stored in the contact's own row, which keeps its other columns
        assertEquals("Server Name", column("SELECT displayName FROM contacts WHERE cid = ?", cid));
        assertEquals("alice", column("SELECT creator FROM contacts WHERE cid = ?", cid));
    }

    private UserInfoActivity editAndSave(String userCid) throws Exception {
        UserInfoActivity activity = open(storeContact("Old", userCid, 0, 0), userCid);
        ((EditText) activity.findViewById(R.id.etDisplayName)).setText("New");
        activity.findViewById(R.id.btnAdd).performClick();
        // Checked right after the click, before the upload can answer: the edit is stored as
        // pending, sync_status 1, whatever the upload's result.
        assertEquals("1", column("SELECT sync_status FROM contacts WHERE displayName = 'New'"));
        // Both branches end the same way: the screen finishes with RESULT_OK and a refresh flag,
        // whether the upload succeeds or is refused.
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("refresh", false));
        return activity;
    }

    @Test
    public void savingUploadsOrKeepsTheEditPending() throws Exception {
        editAndSave("u2");
        assertEquals("已更新到服务器，保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("New", server.contacts.get("u2").get("displayName").getAsString());
        // The upload sends the row's creator as well as the edited name.
        assertEquals("alice", server.contacts.get("u2").get("creator").getAsString());

        // without a userCid the server refuses the upload
        db.execSQL("DELETE FROM contacts");
        editAndSave(null);
        assertEquals("已本地添加，稍后同步", ShadowToast.getTextOfLatestToast());
        assertEquals("1", column("SELECT sync_status FROM contacts"));
    }

    @Test
    public void openingUploadsAPendingRow() throws Exception {
        // sync_status 1 marks the row as not yet uploaded; opening the screen must push it and
        // reset the flag to 0.
        String cid = storeContact("Pending", "u3", 1, 0);
        open(cid, "u3");
        // the main looper is not run, so only the upload thread can write the row here
        waitFor(() -> "0".equals(column("SELECT sync_status FROM contacts WHERE cid = ?", cid)), false);
        // The write from the upload thread keeps the row's other columns, such as creator.
        assertEquals("alice", column("SELECT creator FROM contacts WHERE cid = ?", cid));

        assertEquals("Pending", server.contacts.get("u3").get("displayName").getAsString());
        assertEquals("Pending", column("SELECT displayName FROM contacts WHERE cid = ?", cid));
    }

    @Test
    public void deletedOrMissingContactClosesAtOnce() {
        // A row with is_deleted 1 and a cid with no row both end the screen before setup returns,
        // so isFinishing is already true here.
        assertTrue(open(storeContact("Gone", "u4", 0, 1), "u4").isFinishing());
        assertTrue(open("404", "u5").isFinishing());
    }

    @Test
    public void backCloses() {
        UserInfoActivity activity = open(storeContact("Back", "u6", 0, 0), "u6");
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshUserIdFillsEveryMissingUsercid() {
        String missing = storeContact("A", null, 0, 0);
        String empty = storeContact("B", "", 0, 0);
        String kept = storeContact("C", "kept", 0, 0);

        // Called on one screen, it rewrites every row whose usercid is null or empty and leaves
        // set ones alone.
        open(kept, "kept").refreshUserIdIfNull();

        // The pattern wants exactly 13 digits, then the creator, then the row's own cid; for cid 1
        // that is 13 digits followed by alice1.
        assertTrue(column("SELECT usercid FROM contacts WHERE cid = ?", missing).matches("\\d{13}alice" + missing));
        assertTrue(column("SELECT usercid FROM contacts WHERE cid = ?", empty).matches("\\d{13}alice" + empty));
        assertEquals("kept", column("SELECT usercid FROM contacts WHERE cid = ?", kept));
    }

    @Test
    public void confirmedDeleteMarksTheRowAndClosesTheContact() {
        String cid = storeContact("Doomed", "u7", 0, 0);
        UserInfoActivity contact = open(cid, "u7");
        contact.findViewById(R.id.tvAdd).performClick();
        // tvAdd starts the delete screen for a result with request code 1001; its intent is then
        // used to build a real UserDeleteActivity.
        ShadowActivity.IntentForResult request = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);

        UserDeleteActivity delete = Robolectric.buildActivity(UserDeleteActivity.class, request.intent).setup().get();
        delete.findViewById(R.id.btnDelete).performClick();
        // Robolectric does not pass results between activities by itself, so the delete screen's
        // result is handed to the contact screen here.
        shadowOf(contact).receiveResult(request.intent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());

        assertTrue(delete.isFinishing());
        assertTrue(contact.isFinishing());
        assertEquals("1", column("SELECT is_deleted FROM contacts WHERE cid = ?", cid));
        // Reopening shows the mark is honoured: the screen now closes at once for this row.
        assertTrue(open(cid, "u7").isFinishing());
    }
}
