/*
 * Shows the contact name and email given in the starting intent. The delete button sets is_deleted
 * to 1 on the contacts row whose cid is the "Cid" extra, keeping the row. It then returns
 * RESULT_OK with "deleted" true to the caller and closes.
 */
package com.example.cute10.Contacts;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cute10.R;

public class UserDeleteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_delete);
        String Cid = getIntent().getStringExtra("Cid");

        TextView tvDisplayName = findViewById(R.id.tvDisplayName);
        TextView tvEmail = findViewById(R.id.tvEmail);
        tvDisplayName.setText(getIntent().getStringExtra("displayName"));
        tvEmail.setText(getIntent().getStringExtra("email"));

        Button btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(v -> {
            // 只在本地标记删除，UserInfoActivity 不再显示它
            SQLiteDatabase db = openOrCreateDatabase("user.db", MODE_PRIVATE, null);
            // With no "Cid" extra the bound value is null, cid = NULL matches no row, and the OK
            // result is still sent.
            db.execSQL("UPDATE contacts SET is_deleted = 1 WHERE cid = ?", new Object[]{Cid});
            db.close();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("deleted", true);
            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }
}
