/*
 * Lists the stored push history: an ELPush client built from the configured app ID and code and
 * the saved registration ID returns the entries, and each entry becomes one text row in a
 * ListView.
 */
package com.norrerio.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gcm.ELPush;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PushHistory;

import java.util.ArrayList;

/**
 * PUSH履歴一覧
 *
 */
public class ListActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list);

    // 履歴を新しい順に取得（履歴がなければnull）
    ELPush ep = new ELPush(Config.elpush.AppID, GCMRegistrar.getRegistrationId(this), Config.elpush.AppCode);
    PushHistory ph[] = ep.getPushHistory(this, 0);
    ArrayList<String> rows = new ArrayList<String>();
    if (ph != null) {
      for (int i = 0; i < ph.length; i++) {
        // Each row is date, title and message on three lines, and simple_list_item_1 shows it as a
        // single list item.
        rows.add(ph[i].getDate() + "\n" + ph[i].getTitle() + "\n" + ph[i].getMessage());
      }
    }

    ListView listView = findViewById(R.id.listView1);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
  }
}
