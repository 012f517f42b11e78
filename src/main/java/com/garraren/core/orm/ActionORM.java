/*
 * Stores and reads queued actions in the Actions table through one instance made when the class
 * loads. Reads go through the content resolver at DataProvider.ACTION_URI and build an Action from
 * the first cursor row. saveActions writes straight to the writable database inside one
 * transaction and then notifies that URI, so observers see the change. The class also maps
 * three-letter type codes to ActionType values through a table filled in the constructor.
 */
package com.garraren.core.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Action;
import com.garraren.core.model.Action.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ActionORM
{
    private static final String TAG = "Spool" + ActionORM.class.getSimpleName();

    private static ActionORM sORM = new ActionORM();

    /**
     * Filled once by the constructor and only read afterwards.
     */
    private ConcurrentHashMap<String, ActionType> mActionTypeLookupTable;

    private ActionORM()
    {
        loadActionTypeLookupTable();
    }

    public static ActionORM getInstance()
    {
        return sORM;
    }

    public long getNumActions()
    {
        // Counts rows by fetching only the _ID column, and closes the cursor before returning.
        String[] projection = new String[] { ActionColumns._ID };
        Cursor c = CoreApp.getInstance().getContentResolver().query(
                DataProvider.ACTION_URI, projection, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    public Action getOldestAction()
    {
        Action action = null;
        // The ascending query starting at 0 puts the smallest number first, and it leaves out rows
        // with a negative number.
        Cursor c = getActionsInAscendingOrder(0);
        if(c.moveToFirst())
            action = new Action(c);
        c.close();
        return action;
    }

    public Action getNewestAction()
    {
        Action action = null;
        // Descending order puts the highest number first.
        Cursor c = getActionsInDescendingOrder();
        if(c.moveToFirst())
            action = new Action(c);
        c.close();
        return action;
    }

    public Action loadAction(int number)
    {
        Action action = null;
        Cursor c = getAction(number);
        if(c.moveToFirst())
            action = new Action(c);
        c.close();
        return action;
    }

    public boolean saveAction(Action a)
    {
        // True only when exactly one row was written, and a failed transaction yields 0, so it
        // returns false.
        return saveActions(new ArrayList<Action>(Arrays.asList(a))) == 1;
    }

    public boolean deleteAction(Action a)
    {
        // True if at least one row with that number was removed.
        return deleteAction(a.getNumber()) > 0;
    }

    public ActionType lookupActionType(String type)
    {
        ActionType t = ActionType.UNKNOWN;
        // A code that is not in the table gives UNKNOWN, so "xyz" maps to UNKNOWN. The type must
        // not be null, because ConcurrentHashMap rejects null keys.
        if(mActionTypeLookupTable.containsKey(type))
            t = mActionTypeLookupTable.get(type);
        return t;
    }

    private void loadActionTypeLookupTable()
    {
        mActionTypeLookupTable = new ConcurrentHashMap<String, ActionType>();
        mActionTypeLookupTable.put("enq", ActionType.ENQUEUE);
        mActionTypeLookupTable.put("mar", ActionType.MARK_READ);
        mActionTypeLookupTable.put("fav", ActionType.FAVORITE);
        mActionTypeLookupTable.put("unf", ActionType.UNFAVORITE);
        mActionTypeLookupTable.put("arc", ActionType.ARCHIVE);
        mActionTypeLookupTable.put("una", ActionType.UNARCHIVE);
        mActionTypeLookupTable.put("lde", ActionType.LOCAL_DELETE);
        mActionTypeLookupTable.put("chg", ActionType.CHANGE);
        mActionTypeLookupTable.put("del", ActionType.DESTROY);
        mActionTypeLookupTable.put("set", ActionType.SETTINGS_CHANGED);
    }

    public int saveActions(List<Action> actions)
    {
        int numInserted = 0;

        SQLiteDatabase db = DataProvider.getInstance().getWritableDatabase();
        // InsertHelper.replace writes each row as an insert-or-replace, so a row that clashes with
        // an existing key overwrites it.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "Actions");
        db.beginTransaction();

        try
        {
            ContentValues values;
            for (Action action : actions)
            {
                values = putActionIntoContentValues(action);
                // replace returns the new row id, or -1 on failure, so only positive ids are
                // counted.
                if(ih.replace(values) > 0)
                    numInserted++;
            }
            db.setTransactionSuccessful();
        }
        catch(Exception e)
        {
            CoreApp.printStackTrace(e);
            // The rollback undoes the rows written so far, so none of them count as saved.
            numInserted = 0;
        }
        finally
        {
            ih.close();
            db.endTransaction();
            // Runs even after a failure, because these writes bypass the content resolver.
            DataProvider.getInstance().notifyChange(DataProvider.ACTION_URI , null);
        }

        return numInserted;
    }

    private ContentValues putActionIntoContentValues(Action a)
    {
        ContentValues values = new ContentValues();
        values.put(ActionColumns.NUMBER, a.getNumber());
        // The action data is stored as its toString() text.
        values.put(ActionColumns.DATA, a.getData().toString());
        return values;
    }

    public int deleteAction(int number)
    {
        // The number is passed as a bound argument rather than spliced into the SQL.
        String selection = ActionColumns.NUMBER + "=?";
        String[] selectionArgs = new String[] { String.valueOf(number) };
        return CoreApp.getInstance().getContentResolver().delete(
                DataProvider.ACTION_URI, selection, selectionArgs);
    }

    public Cursor getAction(int number)
    {
        String selection = ActionColumns.NUMBER + "=?";
        String[] selectionArgs = new String[] { String.valueOf(number) };

        return CoreApp.getInstance().getContentResolver().query(
                DataProvider.ACTION_URI, null, selection, selectionArgs, null);
    }

    public Cursor getActionsInDescendingOrder()
    {
        String orderBy = ActionColumns.NUMBER + " DESC";
        return CoreApp.getInstance().getContentResolver().query(
                DataProvider.ACTION_URI, null, null, null, orderBy);
    }

    /**
     * Returns every action whose number is at or above startingNumber, lowest first, and the
     * caller must close the cursor.
     */
    public Cursor getActionsInAscendingOrder(int startingNumber)
    {
        String selection = ActionColumns.NUMBER + ">=?";
        String[] selectionArgs = new String[] { String.valueOf(startingNumber) };
        String orderBy = ActionColumns.NUMBER + " ASC";

        return CoreApp.getInstance().getContentResolver().query(
                DataProvider.ACTION_URI, null, selection, selectionArgs, orderBy);
    }
}
