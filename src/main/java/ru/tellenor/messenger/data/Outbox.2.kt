package ru.tellenor.messenger.data

import android.database.Cursor

// ───── Исходящая очередь ──────────────────────────────────

private fun Cursor.getIntOrNull(col: String): Int? {
    // A missing column throws; SQL NULL becomes null instead of a number.
    val i = getColumnIndexOrThrow(col); return if (isNull(i)) null else getInt(i)
}

private fun Cursor.getLongOrNull(col: String): Long? {
    val i = getColumnIndexOrThrow(col); return if (isNull(i)) null else getLong(i)
}
