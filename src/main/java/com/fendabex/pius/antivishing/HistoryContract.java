/*
 * Defines the table name and column names for the stored history of visits; the row id column name
 * comes from BaseColumns.
 */
package com.fendabex.pius.antivishing;

import android.provider.BaseColumns;

public final class HistoryContract {

    public HistoryContract() {}

    public static abstract class HistoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "history";
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_DATE = "date";
    }
}
