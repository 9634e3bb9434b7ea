/*
 * Shows one contact from the local SQLite contacts table and keeps it in step with a server
 * contacts API. onCreate opens the database and reads the row keys from the launching intent. It
 * then runs uploadLocalData, which pushes a row still flagged sync_status 1 to updateUser, and
 * loadUserInfo, which fills the fields from the local row and then writes the getUser reply back
 * into it. Saving marks the row unsynced, stores the edits and posts them; the delete link hands
 * the contact to UserDeleteActivity and closes this screen when that screen reports a deletion.
 * Network calls run on worker threads.
 */
package com.example.cute10.Contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cute10.R;
import com.example.cute10.manager.UserManager;
import com.example.cute10.network.UrlInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UserInfoActivity extends AppCompatActivity {
    EditText etLogonName, etDisplayName, etEmail, etPhone, etAddress, etCreator, etuserCid;
    String apiUrl;
    /**
     * Signed-in user's name, sent as creator in every updateUser body; it stays null when no user
     * is logged in and becomes a placeholder when the login has no name.
     */
    String logonname;
    private SQLiteDatabase db;
    /**
     * Local row key (the cid column) from the intent; every local query and update in this class
     * except saveUserInfo's matches on it.
     */
    String Cid;
    Button btnSave;
    /**
     * Server-side contact key from the intent; getUser is requested with it, and a successful
     * getUser reply replaces it, so a later saveUserInfo sends the server's value.
     */
    String userCid;
    /**
     * When this equals "UserInfoActivity", onActivityResult ignores deletion results.
     */
    String from;
    /**
     * The value "search" marks a launch from the search screen; only the back link reads it.
     */
    String source;
    String searchText;
    /**
     * Set by refreshUserIdIfNull to the millisecond time it stamps into blank usercid values.
     */
    String timestampStr;
    TextView tvDisplayName;
    TextView tvEmail;
    TextView tvLogonName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        UrlInfo urlinfo = new UrlInfo();
        apiUrl = urlinfo.GetContactsUrl();
        if (UserManager.getInstance(this).isLogin()) {
            logonname = UserManager.getInstance(this).getUsername();
            if (logonname == null || logonname.isEmpty()){
                logonname = "(未获取用户名)";
            }
        }

        // The database must be open before uploadLocalData and loadUserInfo below, which both
        // query it at once.
        initDB();

        source =getIntent().getStringExtra("source");
        searchText =getIntent().getStringExtra("searchText");

        tvEmail = findViewById(R.id.tvEmail);
        Cid = getIntent().getStringExtra("Cid");
        userCid = getIntent().getStringExtra("userCid");
        Log.d("STACK", "接收到来自ContactsFragment的Cid："+Cid);
        Log.d("STACK", "接收到来自ContactsFragment的userCid："+userCid);
        from = getIntent().getStringExtra("from");

        etLogonName = findViewById(R.id.etLogonName);
        etDisplayName = findViewById(R.id.etDisplayName);
        etEmail = findViewById(R.id.etEmail);
        etPhone = findViewById(R.id.etPhone);
        etAddress = findViewById(R.id.etAddress);
        etCreator = findViewById(R.id.etCreator);
        etuserCid = findViewById(R.id.etuserCid);

        // The cid view doubles as the row key: saveUserInfo and the delete link read the key back
        // from this view, not from the field.
        etLogonName.setText(Cid);
        etuserCid.setText(userCid);

        btnSave = findViewById(R.id.btnAdd);
        // uploadLocalData runs first, so it reads the fields for any pending upload before
        // loadUserInfo starts its getUser request, whose reply can overwrite the views.
        uploadLocalData(Cid);
        loadUserInfo(Cid);
        btnSave.setOnClickListener(v -> {
            saveUserInfo();}
        );
        TextView tvDelete = findViewById(R.id.tvAdd);
        tvDelete.setOnClickListener(v -> {
            // The extras come from the views rather than the fields, so the delete screen gets
            // what is currently shown, including values filled from a getUser reply.
            Intent intent = new Intent(UserInfoActivity.this, UserDeleteActivity.class);
            // 把当前联系人信息传过去
            intent.putExtra("Cid", etLogonName.getText().toString());
            intent.putExtra("userCid", etuserCid.getText().toString());
            intent.putExtra("displayName", etDisplayName.getText().toString());
            intent.putExtra("email", etEmail.getText().toString());
            intent.putExtra("searchText",searchText);
            intent.putExtra("from", from);
            // onActivityResult closes this screen once the contact is deleted
            startActivityForResult(intent, 1001);
        });
        Log.d("STACK", "UserInfoActivity onCreate");
        TextView tvBack = findViewById(R.id.tv_back);
        Log.d("STACK", "Back第一步执行............"+searchText);
        // Both branches end by finishing this screen, which returns to the screen below it in the
        // back stack.
        tvBack.setOnClickListener(v -> {
            if ("search".equals(source)){
                Intent intent = new Intent(UserInfoActivity.this, SearchActivity.class);
                intent.putExtra("searchText",searchText);
                finish();
            }
            else {
                finish();
            }
        });

    }

    /**
     * Opens or creates the private user.db and makes sure the contacts table exists; IF NOT EXISTS
     * makes repeat calls harmless. In this class sync_status 1 marks a local edit not yet
     * confirmed by the server and 0 a synced row, and is_deleted 1 makes loadUserInfo close the
     * screen.
     */
    private void initDB() {
        db = openOrCreateDatabase("user.db", MODE_PRIVATE, null);
        String sql_contacts = "CREATE TABLE IF NOT EXISTS contacts ("
                + "cid INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "displayName TEXT,"
                + "email TEXT,"
                + "phone TEXT,"
                + "address TEXT,"
                + "company TEXT,"
                + "birthday TEXT,"
                + "education TEXT,"
                + "school TEXT,"
                + "creator TEXT,"
                + "createdat TEXT,"
                + "lasteditdt TEXT,"
                + "bz TEXT,"
                + "usercid TEXT,"
                + "is_deleted INTEGER DEFAULT 0,"
                + "sync_status INTEGER DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0"
                + ")";

        db.execSQL(sql_contacts); // 创建 contacts 表
    }

    //刷新usercid
    public void refreshUserIdIfNull(){
        // usercid = 时间戳 + creator + cid
        long timestamp = System.currentTimeMillis(); // 当前时间的毫秒数
        // SQLite's || joins the quoted time with the row's own columns, e.g. time 1000, creator
        // "amy", cid 5 gives "1000amy5"; a NULL creator makes the whole result NULL, so that row
        // stays blank-keyed for the next call.
        timestampStr = String.valueOf(timestamp);

        db = openOrCreateDatabase("user.db", MODE_PRIVATE, null);

        String sql = "UPDATE contacts SET usercid ='"+timestampStr+"' || creator || cid WHERE usercid IS NULL OR usercid = ''";
        db.execSQL(sql);
    }

    /**
     * Pushes the row for Cid to the server only when its sync_status is 1. A row with status 0
     * returns at once. A Cid with no row leaves syncstatus at 0, and a row with any other status
     * also skips the upload; both reach the else branch, which finishes the screen.
     */
    private void uploadLocalData(String Cid) {
        Log.d("TEST", "执行uploadLocalData读取本地数据库,Cid: "+Cid );
        //判断当前用户是否需要上传
        int syncstatus = 0;
        Cursor check = db.rawQuery(
                "SELECT sync_status FROM contacts WHERE cid=?",
                new String[]{Cid}
        );
        if (check.moveToFirst()) {
            syncstatus=check.getInt(0);
            if(syncstatus==0){
                check.close();
                return;
            }
        }
        check.close();
        Log.d("TEST", "不执行uploadLocalData2 ");

        if(syncstatus==1){

            Cursor c = db.rawQuery("SELECT * FROM contacts WHERE cid=?", new String[]{Cid});
            Log.d("TEST", "执行uploadLocalData2，Cid="+Cid );
            if (c.moveToFirst()) {
                String userName = c.getString(c.getColumnIndex("cid"));
                String displayName = c.getString(c.getColumnIndex("displayName"));
                String email = c.getString(c.getColumnIndex("email"));
                String phone = c.getString(c.getColumnIndex("phone"));
                String address = c.getString(c.getColumnIndex("address"));
                String usercid = c.getString(c.getColumnIndex("usercid"));


                // Refreshing the views from the row means the values captured below are the stored
                // pending edit, not the intent extras.
                etLogonName.setText(userName);
                etDisplayName.setText(displayName);
                etEmail.setText(email);
                etPhone.setText(phone);
                etAddress.setText(address);
                etuserCid.setText(usercid);


            }
            c.close();
            // Read now: a getUser reply may fill the fields with the server's older copy.
            String sendUserCid = etuserCid.getText().toString();
            String sendDisplayName = etDisplayName.getText().toString();
            String sendEmail = etEmail.getText().toString();
            String sendPhone = etPhone.getText().toString();
            String sendAddress = etAddress.getText().toString();


            // 需要上传
            new Thread(() -> {
            try {

                URL url = new URL(apiUrl+ "updateUser");
                Log.d("TEST", "执行uploadLocalData方法，请求更新数据到服务器: "+apiUrl+ "updateUser"+logonname);


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");

                JSONObject json = new JSONObject();

                json.put("userCid", sendUserCid);
                json.put("displayName", sendDisplayName);
                json.put("email", sendEmail);
                json.put("phone", sendPhone);
                json.put("address", sendAddress);
                json.put("creator", logonname);


                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes());
                os.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                // 在这里打印
                Log.d("API_RESPONSE", response.toString());

                br.close();

                // 回到主线程提示用户
                runOnUiThread(() -> {
                    Toast.makeText(this, "已更新到服务器，保存成功", Toast.LENGTH_SHORT).show();

                });

                // Only these columns of the row are updated; creator, company, createdat and the
                // others keep their values.
                ContentValues cv = new ContentValues();
                // Reaching here means updateUser answered without an exception, so the row is
                // marked synced and stamped with the current time; the cid value is the view text,
                // which onCreate set to Cid, so the key is unchanged.
                cv.put("cid", etLogonName.getText().toString());
                cv.put("displayName", sendDisplayName);
                cv.put("email", sendEmail);
                cv.put("phone", sendPhone);
                cv.put("address", sendAddress);
                cv.put("usercid", sendUserCid);

                cv.put("is_deleted", 0);     // 新增 / 修改，都不是删除
                cv.put("sync_status", 0);    // 已同步
                cv.put("updated_at", System.currentTimeMillis());

                // 尝试更新
                db.update(
                        "contacts",
                        cv,
                        "cid=?",
                        new String[]{Cid}
                );
                Log.d("STACK", "已经读取本地并更新到服务器");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        }
        else {
            Log.d("TEST", "不执行uploadLocalData2 ");
            finish();
        }
        Log.d("TEST", "不执行uploadLocalData2 ");
    }


    /**
     * Closes the screen for a row marked deleted; the return is needed because finish() does not
     * stop this method. Otherwise it fills every field from the local row and then fetches the
     * server copy. With no local row the views keep the intent values and the fetch still runs.
     */
    private void loadUserInfo(String Cid) {

        Cursor check = db.rawQuery(
                "SELECT is_deleted FROM contacts WHERE cid=?",
                new String[]{Cid}
        );
        if (check.moveToFirst()) {
            int isDeleted = check.getInt(0);
            if(isDeleted==1){
                check.close();
                finish();
                return;
            }
        }
        check.close();



        Cursor c = db.rawQuery("SELECT * FROM contacts WHERE cid=?", new String[]{Cid});
        if (c.moveToFirst()) {
            String userName = c.getString(c.getColumnIndex("cid"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String email = c.getString(c.getColumnIndex("email"));
            String phone = c.getString(c.getColumnIndex("phone"));
            String address = c.getString(c.getColumnIndex("address"));
            String creator = c.getString(c.getColumnIndex("creator"));
            String usercid = c.getString(c.getColumnIndex("usercid"));


            etLogonName.setText(userName);
            etDisplayName.setText(displayName);
            etEmail.setText(email);
            etPhone.setText(phone);
            etAddress.setText(address);
            etCreator.setText(creator);

            etuserCid.setText(usercid);

        }
        c.close();

        new Thread(() -> {
        try {

            // The request uses the userCid field from the intent, not the usercid column just
            // shown in etuserCid.
            URL url = new URL(apiUrl + "getUser?userCid=" + userCid);
            Log.e("SYNC_UPLOAD", "UserInfoActivity->loadUserInfo方法向服务器申请更新数据到本地: "+apiUrl+ "getUser?userCid=" + userCid);


            HttpURLConnection conn =
                    (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            BufferedReader br =
                    new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();

            // Parsing and view updates happen on the UI thread; when success is false or absent
            // the reply is ignored and the local values stay shown.
            runOnUiThread(() -> {
                try {
                    JSONObject obj = new JSONObject(response.toString());

                    if (obj.optBoolean("success", false)) {

                        // The local usercid column is not part of cv below, so only the field and
                        // later posts pick up the server's key.
                        userCid       = obj.optString("userCid");
                        String displayName = obj.optString("displayName");
                        String email       = obj.optString("email");
                        String phone       = obj.optString("phone");
                        String address     = obj.optString("address");

                        etDisplayName.setText(displayName);
                        etEmail.setText(email);
                        etPhone.setText(phone);
                        etAddress.setText(address);


                        Log.e("SYNC_UPLOAD", "向服务器申请更新数据到本地: "+userCid+"g"+displayName+ email+phone);
                        // Server values overwrite the row's text columns and mark it synced;
                        // creator and the other columns not listed keep their stored values.
                        ContentValues cv = new ContentValues();
                        cv.put("displayName", displayName);
                        cv.put("email", email);
                        cv.put("phone", phone);
                        cv.put("address", address);

                        cv.put("is_deleted", 0);     // 新增 / 修改，都不是删除
                        cv.put("sync_status", 0);    // 已同步
                        cv.put("updated_at", System.currentTimeMillis());


                        // 更新本地联系人的这一行，其余列保留
                        db.update(
                                "contacts",
                                cv,
                                "cid=?",
                                new String[]{Cid}
                        );
                    }

                } catch (Exception e) {
                    e.printStackTrace();


                    Log.e("SYNC_UPLOAD", "向服务器申请更新数据到本地: 失败");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        }).start();
    }



    /**
     * Writes the edited fields to the row first with sync_status 1, so if the post fails the row
     * stays flagged and uploadLocalData resends it the next time this contact is opened. The row
     * is matched by the cid view text, then the same values go to updateUser with 3 second connect
     * and read timeouts.
     */
    private void saveUserInfo() {

        // ① 先写本地 SQLite
        ContentValues cv = new ContentValues();
        cv.put("displayName", etDisplayName.getText().toString());
        cv.put("email", etEmail.getText().toString());
        cv.put("phone", etPhone.getText().toString());
        cv.put("address", etAddress.getText().toString());

        cv.put("sync_status", 1);


        db.update(
                "contacts",
                cv,
                "cid=?",
                new String[]{etLogonName.getText().toString()}
        );
        Log.d("保存信息", "displayname："+etDisplayName.getText().toString() +"Cid:"+ etLogonName.getText().toString());

        new Thread(() -> {
            try {
                URL url = new URL(apiUrl+ "updateUser");
                Log.d("TEST", "执行UserInfoActivity-saveUserInfo方法，本地更新数据到服务器: "+apiUrl+ "updateUser");


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // 连接与读取超时 3 秒
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                JSONObject json = new JSONObject();

                // cv was filled on the UI thread before the worker started, so the body matches
                // exactly what was stored locally.
                json.put("userCid", userCid);
                json.put("displayName", cv.getAsString("displayName"));
                json.put("email", cv.getAsString("email"));
                json.put("phone", cv.getAsString("phone"));
                json.put("address", cv.getAsString("address"));
                json.put("creator", logonname);


                OutputStream os = conn.getOutputStream();
                os.write(json.toString().getBytes());
                os.close();
                // ①先收到返回的数据
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                // 在这里打印
                Log.d("API_RESPONSE", response.toString());

                br.close();

                // 回到主线程提示用户
                runOnUiThread(() -> {
                    Toast.makeText(this, "已更新到服务器，保存成功", Toast.LENGTH_SHORT).show();

                });

                // ✅ 先告诉上一个页面需要刷新
                Intent resultIntent = new Intent();
                resultIntent.putExtra("refresh", true);
                setResult(RESULT_OK, resultIntent);

                //②然后才finish
                findViewById(android.R.id.content).postDelayed(() -> {
                    finish();   // 自动关闭
                }, 1500); // 1500 毫秒 = 1.5 秒
            } catch (Exception e) {
                // Any exception lands here, for example a timeout, or an HTTP error status making
                // getInputStream throw; the local row keeps sync_status 1.
                e.printStackTrace();
                runOnUiThread(()->{
                    Toast.makeText(this, "已本地添加，稍后同步", Toast.LENGTH_SHORT).show();
                });

                Intent resultIntent = new Intent();
                resultIntent.putExtra("refresh", true);
                setResult(RESULT_OK, resultIntent);

                findViewById(android.R.id.content).postDelayed(() -> {
                    finish();
                }, 1500);
            }
        }).start();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection most recently opened by initDB or refreshUserIdIfNull, which
        // reassigns the same field.
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When this screen was opened with from="UserInfoActivity" it stays open whatever the
        // delete screen returns; otherwise a request 1001 result with deleted=true closes it
        // because its contact is gone.
        if (!"UserInfoActivity".equals(from)) {
            if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
                boolean deleted = data.getBooleanExtra("deleted", false);
                if (deleted) {
                    finish();
                }
            }
        }
    }
}
