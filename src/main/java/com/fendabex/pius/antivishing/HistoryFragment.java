/*
 * Shows each row of the history table as one list line per visit, with the date above the content
 * and the most recently inserted row first; the list is read once, when the host activity is
 * created.
 */
package com.fendabex.pius.antivishing;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.fendabex.pius.antivishing.HistoryContract.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored visits, newest first
 */
public class HistoryFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<String> visits = new ArrayList<String>();
        // _ID DESC puts the latest row first, and the projection fixes column 0 as the date and
        // column 1 as the content, as read below.
        Cursor cursor = new HistoryDbHelper(getActivity()).getReadableDatabase().query(
                HistoryEntry.TABLE_NAME,
                new String[]{HistoryEntry.COLUMN_NAME_DATE, HistoryEntry.COLUMN_NAME_CONTENT},
                null, null, null, null, HistoryEntry._ID + " DESC");
        while (cursor.moveToNext()) {
            visits.add(cursor.getString(0) + "\n" + cursor.getString(1));
        }
        cursor.close();

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, visits));
    }
}
