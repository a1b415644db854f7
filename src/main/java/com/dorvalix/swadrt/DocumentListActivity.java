/*
 * Lists document titles parsed from the "data" extra, with a final Exit row. Tapping an entry
 * opens it in EpubView as a "pdfs" document, with its URL appended to a hosted document viewer
 * address.
 */
package com.dorvalix.swadrt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class DocumentListActivity extends ListActivity {

    /**
     * These are parallel arrays: titles[i] is shown in row i, and urls[i] is the address that row
     * opens.
     */
    String[] titles;
    String[] urls;
    SwadRT swadRT;
    String intentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int i;

        Intent intent = getIntent();
        this.swadRT = (SwadRT) intent.getSerializableExtra("swadrt");
        this.intentData = intent.getStringExtra("data");

        // For example "A;u1|B;u2" gives titles {A, B, Exit}. An entry without ";" is its own title
        // and URL.
        String[] titlesData = intentData.split("\\|");
        // The extra slot holds the Exit row.
        titles = new String[titlesData.length + 1];
        urls = new String[titlesData.length + 1];
        for (i = 0; i < titlesData.length; i++) {
            String[] titleData = titlesData[i].split(";");
            titles[i] = titleData[0];
            // The last part is taken as the URL, so "A;x;u" gives title A and URL u.
            urls[i] = titleData[titleData.length - 1];
        }
        titles[titlesData.length] = "Exit";
        urls[titlesData.length] = "Exit";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, titles);


        this.setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView lv, View view, int pos, long id) {
        // The last row is Exit.
        if (pos == titles.length - 1)
            finish();
        else {
            Toast.makeText(this, titles[pos], Toast.LENGTH_LONG).show();
            // Starting EpubView with type "pdfs" makes it load the address as given and not follow
            // links inside the page.
            Intent i = new Intent(SwadRT.appContext, EpubView.class);
            i.putExtra("data", "http://docs.google.com/gview?embedded=true&url=" + urls[pos]);
            i.putExtra("documenttype", "pdfs");
            i.putExtra("title", titles[pos]);
            SwadRT.appContext.startActivity(i);
        }
    }

}
