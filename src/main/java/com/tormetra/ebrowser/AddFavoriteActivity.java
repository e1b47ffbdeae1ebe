/*
 * Collects a title and URL, builds a UrlEntity and passes it to SiteDao.insert on the main
 * database. onCreate reads the type and folder from the intent and fills the inputs; save
 * validates them, writes the row, sends the broadcast and closes the screen.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.db.SiteDao;
import com.tormetra.publiccode.entity.UrlEntity;

/**
 * Saves a page into the record table as type "collecttype" (2: bookmark) under the folder
 * "parentfileid" (0: the top level, named by "createfoldername"). Title and URL come from the
 * extras and can be edited first. The browser hears of it through the "collection_ebrowser"
 * broadcast.
 */
public class AddFavoriteActivity extends RootActivity implements View.OnClickListener {
    private EditText titleInput;
    private EditText urlInput;
    private int collectType;
    private long parentFileId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_favorite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("添加收藏");
        Intent intent = getIntent();
        collectType = intent.getIntExtra("collecttype", 2);
        // The value is read with getIntExtra, so a long extra under this key falls back to 0, the
        // top level; the int is then widened into the long field.
        parentFileId = intent.getIntExtra("parentfileid", 0);
        titleInput = findViewById(R.id.favorite_title);
        urlInput = findViewById(R.id.favorite_url);
        TextView folderText = findViewById(R.id.favorite_folder);
        titleInput.setText(intent.getStringExtra("title"));
        urlInput.setText(intent.getStringExtra("url"));
        folderText.setText("保存到：" + intent.getStringExtra("createfoldername"));
        findViewById(R.id.favorite_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.favorite_save) {
            save();
        }
    }

    private void save() {
        String url = urlInput.getText().toString().trim();
        // The URL is trimmed before the empty check, so spaces alone count as empty and nothing is
        // saved.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "网址不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        String title = titleInput.getText().toString().trim();
        SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
        // With no open database the screen stays open after the toast, so the user can try again.
        if (database == null) {
            Toast.makeText(this, "收藏失败", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = System.currentTimeMillis();
        UrlEntity entity = new UrlEntity();
        entity.setUrl(url);
        // An empty title falls back to the URL, so every row has a visible name.
        entity.setTitle(TextUtils.isEmpty(title) ? url : title);
        // The timestamp and orderby share one now value, so a row's save time and its sort
        // position match.
        entity.setTimestamp(now);
        entity.setType(collectType);
        // Bookmarks are listed by orderby, newest first.
        entity.setOrderby(now);
        entity.setParentfileid(parentFileId);
        // The same URL saved again only refreshes its row.
        new SiteDao(database, this).insert(entity, false);
        // The broadcast is sent only after the insert, so a receiver that reloads finds the new
        // row.
        sendBroadcast(new Intent("collection_ebrowser"));
        Toast.makeText(this, "已添加到收藏", Toast.LENGTH_SHORT).show();
        finish();
    }
}
