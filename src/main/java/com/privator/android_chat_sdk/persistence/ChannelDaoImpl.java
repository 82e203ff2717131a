/*
 * Maps `ChatDbChannel` objects to and from rows of the `channel` table in a Room database. The
 * constructor builds three statement adapters (insert, delete by id, update by id), and each write
 * method runs one adapter inside its own transaction. Two read methods run `SELECT` queries and
 * rebuild channels from cursor rows column by column. Both use the same mapping: the constructor
 * receives local id, group and name, and setters fill in the row id, server id and last
 * consumption index. All work goes through the single `RoomDatabase` passed to the constructor.
 */
package com.privator.android_chat_sdk.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel;

import java.util.ArrayList;
import java.util.List;

public class ChannelDaoImpl implements ChannelDao {
  /**
   * Every adapter and query in this class runs against this database. The adapters are built from
   * it once, so it cannot be swapped later.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChatDbChannel;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChatDbChannel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChatDbChannel;

  public ChannelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholders 1 to 6 follow the column order in the SQL text, so a new column must be added
    // to the query and to `bind` at matching positions. With OR ABORT, a constraint conflict stops
    // the statement and the insert fails with an exception instead of replacing the row.
    this.__insertionAdapterOfChatDbChannel = new EntityInsertionAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `channel`(`chat_db_channel_id`,`server_id`,`group`,`name`,`last_consumption_message_index`,`local_id`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
        if (value.getChatDbChannelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getChatDbChannelId());
        }
        if (value.getServerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerId());
        }
        final Integer _tmp;
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1, false
        // becomes 0, and null stays NULL. The read methods reverse this mapping.
        _tmp = value.getGroup() == null ? null : (value.getGroup() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        // This value is bound without a null check, unlike the other columns, so it is always
        // written as a number.
        stmt.bindLong(5, value.getLastConsumptionMessageIndex());
        if (value.getLocalId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocalId());
        }
      }
    };
    // Rows are matched only on `chat_db_channel_id`. A channel whose id is null binds NULL, and `=
    // NULL` matches no row in SQL, so nothing is deleted.
    this.__deletionAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `channel` WHERE `chat_db_channel_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
        if (value.getChatDbChannelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getChatDbChannelId());
        }
      }
    };
    // Placeholders 1 to 6 set every column, including the id itself, and placeholder 7 selects the
    // row by its current id. If no row has that id, no row changes.
    this.__updateAdapterOfChatDbChannel = new EntityDeletionOrUpdateAdapter<ChatDbChannel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `channel` SET `chat_db_channel_id` = ?,`server_id` = ?,`group` = ?,`name` = ?,`last_consumption_message_index` = ?,`local_id` = ? WHERE `chat_db_channel_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatDbChannel value) {
        if (value.getChatDbChannelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getChatDbChannelId());
        }
        if (value.getServerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServerId());
        }
        final Integer _tmp;
        _tmp = value.getGroup() == null ? null : (value.getGroup() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        stmt.bindLong(5, value.getLastConsumptionMessageIndex());
        if (value.getLocalId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLocalId());
        }
        // The WHERE id is bound from the same getter as placeholder 1, so this update can never
        // move a row to a different id. A null id matches nothing.
        if (value.getChatDbChannelId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getChatDbChannelId());
        }
      }
    };
  }

  @Override
  public long insertChannel(ChatDbChannel channel) {
    // The insert gets its own transaction, so a failure rolls it back; the same pattern is used by
    // delete and update.
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row.
      long _result = __insertionAdapterOfChatDbChannel.insertAndReturnId(channel);
      // Without this call, `endTransaction` in the finally block rolls the write back. An
      // exception thrown by the adapter skips it, so a failed insert is never committed.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteChannel(ChatDbChannel channel) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfChatDbChannel.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateChannel(ChatDbChannel channel) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChatDbChannel.handle(channel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ChatDbChannel> getAllChannels() {
    // Reads every row with no ordering, so callers must not rely on the order of the list.
    final String _sql = "SELECT * FROM channel";
    // The 0 is the number of bind arguments. The pooled statement is returned in the finally block
    // and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfChatDbChannelId = _cursor.getColumnIndexOrThrow("chat_db_channel_id");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("server_id");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastConsumptionMessageIndex = _cursor.getColumnIndexOrThrow("last_consumption_message_index");
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("local_id");
      // The list is presized to the row count, so an empty table gives an empty list rather than
      // null.
      final List<ChatDbChannel> _result = new ArrayList<ChatDbChannel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatDbChannel _item;
        final Boolean _tmpGroup;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfGroup)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfGroup);
        }
        // Any non-zero stored value becomes true, so a stored 5 reads back as true, just like 1.
        _tmpGroup = _tmp == null ? null : _tmp != 0;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpLocalId;
        _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
        // Only local id, group and name go through the constructor. The remaining fields are set
        // below, so a new field needs its own setter call in both read methods.
        _item = new ChatDbChannel(_tmpLocalId,_tmpGroup,_tmpName);
        final Long _tmpChatDbChannelId;
        if (_cursor.isNull(_cursorIndexOfChatDbChannelId)) {
          _tmpChatDbChannelId = null;
        } else {
          _tmpChatDbChannelId = _cursor.getLong(_cursorIndexOfChatDbChannelId);
        }
        _item.setChatDbChannelId(_tmpChatDbChannelId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final long _tmpLastConsumptionMessageIndex;
        _tmpLastConsumptionMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumptionMessageIndex);
        _item.setLastConsumptionMessageIndex(_tmpLastConsumptionMessageIndex);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both steps run even when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatDbChannel getChannelByLocalId(String localId) {
    final String _sql = "SELECT * FROM channel WHERE local_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null `localId` binds NULL, and `local_id = NULL` is never true in SQL, so the method then
    // returns null even if rows with a NULL local id exist.
    if (localId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfChatDbChannelId = _cursor.getColumnIndexOrThrow("chat_db_channel_id");
      final int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("server_id");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfLastConsumptionMessageIndex = _cursor.getColumnIndexOrThrow("last_consumption_message_index");
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("local_id");
      final ChatDbChannel _result;
      // Only the first matching row is mapped. If several rows share the local id, the others are
      // ignored, and which one comes first is not defined by the query.
      if(_cursor.moveToFirst()) {
        final ChatDbChannel _item;
        final Boolean _tmpGroup;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfGroup)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfGroup);
        }
        _tmpGroup = _tmp == null ? null : _tmp != 0;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpLocalId;
        _tmpLocalId = _cursor.getString(_cursorIndexOfLocalId);
        _item = new ChatDbChannel(_tmpLocalId,_tmpGroup,_tmpName);
        final Long _tmpChatDbChannelId;
        if (_cursor.isNull(_cursorIndexOfChatDbChannelId)) {
          _tmpChatDbChannelId = null;
        } else {
          _tmpChatDbChannelId = _cursor.getLong(_cursorIndexOfChatDbChannelId);
        }
        _item.setChatDbChannelId(_tmpChatDbChannelId);
        final String _tmpServerId;
        _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        _item.setServerId(_tmpServerId);
        final long _tmpLastConsumptionMessageIndex;
        _tmpLastConsumptionMessageIndex = _cursor.getLong(_cursorIndexOfLastConsumptionMessageIndex);
        _item.setLastConsumptionMessageIndex(_tmpLastConsumptionMessageIndex);
        _result = _item;
      } else {
        // Null here means no row matched; callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
