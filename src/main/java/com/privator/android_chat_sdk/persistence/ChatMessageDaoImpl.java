/*
 * Maps ChatMessage objects to and from rows of the message table in a Room database, implementing
 * MessageDao with hand-written SQL. The constructor builds reusable statement holders over one
 * shared database: an insert-or-replace adapter, a delete adapter and an update adapter keyed on
 * id, and two DELETE statements keyed on channel_ref. Every write runs in its own transaction that
 * commits only if the statement finishes. The row reads bind parameters into a pooled
 * RoomSQLiteQuery, copy each cursor row into a new ChatMessage, and close the cursor and release
 * the query in finally. Rows with message_index -1 are left out of the range reads, and they are
 * the only rows getPendingMessages returns.
 */
package com.privator.android_chat_sdk.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.privator.android_chat_sdk.persistence.entities.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter fields use raw types, so calling insertAndReturnId or handle with a ChatMessage is
 * an unchecked call; the annotation silences those warnings for the whole class.
 */
@SuppressWarnings("unchecked")
public class ChatMessageDaoImpl implements MessageDao {
  /**
   * Every adapter, shared statement and query in this class runs against this one database, and
   * each write method begins and ends its transaction on it.
   */
  private final RoomDatabase database;

  /**
   * Binds all eleven columns of a ChatMessage into an INSERT OR REPLACE, so a row whose id already
   * exists is replaced instead of failing.
   */
  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Deletes the single row whose id matches the given message's id; no other field is read.
   */
  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  /**
   * Rewrites every column of the row with the message's id, using the same id twice: once as a new
   * value and once in the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapter;

  /**
   * Holder for a prepared DELETE of every row in one channel; acquire hands out the statement and
   * release returns it for reuse.
   */
  private final SharedSQLiteStatement deleteByChannelStatement;

  /**
   * Holder for a prepared DELETE of the rows in one channel whose message_index is above a bound.
   */
  private final SharedSQLiteStatement deleteByChannelAfterIndexStatement;

  /**
   * Only builds the statement holders; no SQL runs here, and every later method depends on these
   * fields being set.
   */
  public ChatMessageDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        // Placeholder positions 1 to 11 follow the column order in this string, so adding or
        // reordering a column means changing this list and every bind call below together.
        return "INSERT OR REPLACE INTO `message`(`id`,`message_server_id`,`type`,`message_body`,`has_media`,`timestamp`,`message_index`,`author`,`attributes`,`channel_ref`,`insertion_timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        // A null id is bound as SQL NULL rather than a number, so the insert carries no id value
        // of its own.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getMessageSid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageSid());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getMessageBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessageBody());
        }
        // The boolean is stored as 1 or 0; the read methods turn any non-zero value back into
        // true.
        final int _tmp;
        _tmp = value.getHasMedia() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getTimestamp());
        }
        // message_index and channel_ref are bound with no null check, unlike the Long and String
        // fields around them.
        stmt.bindLong(7, value.getMessageIndex());
        if (value.getAuthor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAuthor());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAttributes());
        }
        // Position 10 is channel_ref, the column that every read and channel delete filters on.
        stmt.bindLong(10, value.getChannelRef());
        if (value.getInsertionTimestamp() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getInsertionTimestamp());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        // With a null id the WHERE clause becomes id = NULL, which is never true in SQL, so
        // nothing is deleted.
        return "DELETE FROM `message` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatMessage>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement; the surrounding transaction in
        // updateMessage is then rolled back instead of committed.
        return "UPDATE OR ABORT `message` SET `id` = ?,`message_server_id` = ?,`type` = ?,`message_body` = ?,`has_media` = ?,`timestamp` = ?,`message_index` = ?,`author` = ?,`attributes` = ?,`channel_ref` = ?,`insertion_timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
        // Positions 1 to 11 repeat the insert binding column for column; position 12 fills the
        // WHERE clause.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getMessageSid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMessageSid());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getMessageBody() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMessageBody());
        }
        final int _tmp;
        _tmp = value.getHasMedia() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        if (value.getTimestamp() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getTimestamp());
        }
        stmt.bindLong(7, value.getMessageIndex());
        if (value.getAuthor() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAuthor());
        }
        if (value.getAttributes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAttributes());
        }
        stmt.bindLong(10, value.getChannelRef());
        if (value.getInsertionTimestamp() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getInsertionTimestamp());
        }
        // A null id binds NULL here, and id = NULL matches no row, so such a message updates
        // nothing.
        if (value.getId() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getId());
        }
      }
    };
    this.deleteByChannelStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every message of the channel, whatever its index or pending state.
        String query = "DELETE FROM message WHERE channel_ref = ?";
        return query;
      }
    };
    this.deleteByChannelAfterIndexStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The bound is strict: with index 5 the rows at 6, 7 and up are removed and row 5 stays.
        String query = "DELETE FROM message WHERE channel_ref = ? AND message_index > ?";
        return query;
      }
    };
  }

  /**
   * Inserts or replaces one message and returns the row id that the database reports for it.
   */
  @Override
  public long insertMessage(ChatMessage chatMessage) {
    // The transaction wraps a single statement so the write either commits whole or is rolled back
    // if insertAndReturnId throws.
    database.beginTransaction();
    try {
      long _result = insertionAdapter.insertAndReturnId(chatMessage);
      // Marking success before endTransaction is what makes the insert commit; if an exception
      // skips this line, endTransaction in finally rolls the work back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Deletes the row matching the message's id inside its own transaction; a message with no
   * matching row leaves the table unchanged.
   */
  @Override
  public void deleteMessage(ChatMessage chatMessage) {
    database.beginTransaction();
    try {
      deletionAdapter.handle(chatMessage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Overwrites the stored row that has this message's id with all of its current field values.
   */
  @Override
  public void updateMessage(ChatMessage chatMessage) {
    database.beginTransaction();
    try {
      updateAdapter.handle(chatMessage);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Removes all messages for one channel reference in a single transaction.
   */
  @Override
  public void deleteMessagesByChannelRef(long ref) {
    // The statement is taken from its holder before the transaction starts and handed back only
    // after it ends, so it is never returned while still in use.
    final SupportSQLiteStatement _stmt = deleteByChannelStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      // The bound ref must be reset on each call because the holder reuses the same prepared
      // statement across calls.
      _stmt.bindLong(_argIndex, ref);
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Release comes after endTransaction in finally, so the statement goes back to its holder
      // even when the delete throws.
      deleteByChannelStatement.release(_stmt);
    }
  }

  /**
   * Trims a channel down to the rows at or below index; the rows above it are removed in one
   * transaction.
   */
  @Override
  public void deleteMessagesAfterIndex(long ref, long index) {
    final SupportSQLiteStatement _stmt = deleteByChannelAfterIndexStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, ref);
      _argIndex = 2;
      // Pending rows stored at -1 survive this delete unless index is below -1, since -1 is not
      // above any index of -1 or more.
      _stmt.bindLong(_argIndex, index);
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByChannelAfterIndexStatement.release(_stmt);
    }
  }

  /**
   * Returns up to limit messages of one channel whose index lies strictly between -1 and index,
   * highest index first; with indices 1 to 10, index 8 and limit 3 the result is 7, 6 and 5.
   */
  @Override
  public List<ChatMessage> getMessagesBefore(long ref, long index, int limit) {
    final String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index > -1 AND message_index < ? ORDER BY message_index DESC LIMIT ?";
    // The pooled query is sized for three arguments, matching the three placeholders in the SQL
    // string.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ref);
    _argIndex = 2;
    _statement.bindLong(_argIndex, index);
    _argIndex = 3;
    // In SQLite a negative LIMIT means no upper bound, so a negative limit returns every matching
    // row.
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      // Column positions are looked up once before the loop; a missing column throws here before
      // any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageSid = _cursor.getColumnIndexOrThrow("message_server_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfHasMedia = _cursor.getColumnIndexOrThrow("has_media");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfMessageIndex = _cursor.getColumnIndexOrThrow("message_index");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfChannelRef = _cursor.getColumnIndexOrThrow("channel_ref");
      final int _cursorIndexOfInsertionTimestamp = _cursor.getColumnIndexOrThrow("insertion_timestamp");
      // getCount presizes the list to the number of rows the query matched.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = new ChatMessage();
        final Long _tmpId;
        // id, timestamp and insertion_timestamp are nullable Longs, so each is checked for SQL
        // NULL before getLong; message_index and channel_ref are read directly as primitives.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpMessageSid;
        _tmpMessageSid = _cursor.getString(_cursorIndexOfMessageSid);
        _item.setMessageSid(_tmpMessageSid);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        _item.setMessageBody(_tmpMessageBody);
        final boolean _tmpHasMedia;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasMedia);
        // Any non-zero stored value becomes true, so rows written with 1 read back as true.
        _tmpHasMedia = _tmp != 0;
        _item.setHasMedia(_tmpHasMedia);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        final long _tmpMessageIndex;
        _tmpMessageIndex = _cursor.getLong(_cursorIndexOfMessageIndex);
        _item.setMessageIndex(_tmpMessageIndex);
        final String _tmpAuthor;
        _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
        _item.setAuthor(_tmpAuthor);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpChannelRef;
        _tmpChannelRef = _cursor.getLong(_cursorIndexOfChannelRef);
        _item.setChannelRef(_tmpChannelRef);
        final Long _tmpInsertionTimestamp;
        if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
          _tmpInsertionTimestamp = null;
        } else {
          _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
        }
        _item.setInsertionTimestamp(_tmpInsertionTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to its pool even if reading a row throws; the
      // list is returned only on success.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The inner query orders ascending so its limit keeps the rows nearest index, and the outer
   * query reverses them to give the same descending order as getMessagesBefore.
   */
  @Override
  public List<ChatMessage> getMessagesAfter(long ref, long index, int limit) {
    // Both bounds are strict, and the -1 test only matters when index is below -1. LIMIT keeps
    // the lowest indices above index, and the rows come highest index first. With indices 1 to 10,
    // index 3 and limit 2, the result is 5 and 4.
    final String _sql = "SELECT * FROM (SELECT * FROM message WHERE channel_ref = ? AND message_index > -1 AND message_index > ? ORDER BY message_index ASC LIMIT ?) ORDER BY message_index DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ref);
    _argIndex = 2;
    _statement.bindLong(_argIndex, index);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    // Parameters are bound in the same order as getMessagesBefore: channel, index, then limit.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageSid = _cursor.getColumnIndexOrThrow("message_server_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfHasMedia = _cursor.getColumnIndexOrThrow("has_media");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfMessageIndex = _cursor.getColumnIndexOrThrow("message_index");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfChannelRef = _cursor.getColumnIndexOrThrow("channel_ref");
      final int _cursorIndexOfInsertionTimestamp = _cursor.getColumnIndexOrThrow("insertion_timestamp");
      // The result list is filled in the descending order set by the outer SELECT.
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = new ChatMessage();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpMessageSid;
        _tmpMessageSid = _cursor.getString(_cursorIndexOfMessageSid);
        _item.setMessageSid(_tmpMessageSid);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        _item.setMessageBody(_tmpMessageBody);
        final boolean _tmpHasMedia;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasMedia);
        _tmpHasMedia = _tmp != 0;
        _item.setHasMedia(_tmpHasMedia);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        final long _tmpMessageIndex;
        _tmpMessageIndex = _cursor.getLong(_cursorIndexOfMessageIndex);
        _item.setMessageIndex(_tmpMessageIndex);
        final String _tmpAuthor;
        _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
        _item.setAuthor(_tmpAuthor);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpChannelRef;
        _tmpChannelRef = _cursor.getLong(_cursorIndexOfChannelRef);
        _item.setChannelRef(_tmpChannelRef);
        final Long _tmpInsertionTimestamp;
        if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
          _tmpInsertionTimestamp = null;
        } else {
          _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
        }
        _item.setInsertionTimestamp(_tmpInsertionTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds one message of the channel by its insertion_timestamp column, not its timestamp column,
   * and returns null when none matches.
   */
  @Override
  public ChatMessage getMessageByTimestamp(long timestamp, long channelRef) {
    final String _sql = "SELECT * FROM message WHERE channel_ref = ? AND insertion_timestamp = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // channelRef is bound first although it is the second method parameter, because channel_ref is
    // the first placeholder in the SQL.
    _statement.bindLong(_argIndex, channelRef);
    _argIndex = 2;
    _statement.bindLong(_argIndex, timestamp);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageSid = _cursor.getColumnIndexOrThrow("message_server_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfHasMedia = _cursor.getColumnIndexOrThrow("has_media");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfMessageIndex = _cursor.getColumnIndexOrThrow("message_index");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfChannelRef = _cursor.getColumnIndexOrThrow("channel_ref");
      final int _cursorIndexOfInsertionTimestamp = _cursor.getColumnIndexOrThrow("insertion_timestamp");
      final ChatMessage _result;
      // With no matching row moveToFirst is false and null is returned; if several rows share the
      // timestamp, LIMIT 1 returns one of them without an ORDER BY to say which.
      if(_cursor.moveToFirst()) {
        _result = new ChatMessage();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpMessageSid;
        _tmpMessageSid = _cursor.getString(_cursorIndexOfMessageSid);
        _result.setMessageSid(_tmpMessageSid);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        _result.setMessageBody(_tmpMessageBody);
        final boolean _tmpHasMedia;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasMedia);
        _tmpHasMedia = _tmp != 0;
        _result.setHasMedia(_tmpHasMedia);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.setTimestamp(_tmpTimestamp);
        final long _tmpMessageIndex;
        _tmpMessageIndex = _cursor.getLong(_cursorIndexOfMessageIndex);
        _result.setMessageIndex(_tmpMessageIndex);
        final String _tmpAuthor;
        _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
        _result.setAuthor(_tmpAuthor);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final long _tmpChannelRef;
        _tmpChannelRef = _cursor.getLong(_cursorIndexOfChannelRef);
        _result.setChannelRef(_tmpChannelRef);
        final Long _tmpInsertionTimestamp;
        if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
          _tmpInsertionTimestamp = null;
        } else {
          _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
        }
        _result.setInsertionTimestamp(_tmpInsertionTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up the message at one index within a channel and returns null when there is none.
   */
  @Override
  public ChatMessage getMessageByIndex(long index, long channelRef) {
    // Unlike the range reads this filter has no -1 exclusion, so index -1 can return a row stored
    // at -1.
    final String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelRef);
    _argIndex = 2;
    _statement.bindLong(_argIndex, index);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageSid = _cursor.getColumnIndexOrThrow("message_server_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfHasMedia = _cursor.getColumnIndexOrThrow("has_media");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfMessageIndex = _cursor.getColumnIndexOrThrow("message_index");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfChannelRef = _cursor.getColumnIndexOrThrow("channel_ref");
      final int _cursorIndexOfInsertionTimestamp = _cursor.getColumnIndexOrThrow("insertion_timestamp");
      final ChatMessage _result;
      // Only the first row is mapped; LIMIT 1 already keeps the cursor to at most one row.
      if(_cursor.moveToFirst()) {
        _result = new ChatMessage();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpMessageSid;
        _tmpMessageSid = _cursor.getString(_cursorIndexOfMessageSid);
        _result.setMessageSid(_tmpMessageSid);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        _result.setMessageBody(_tmpMessageBody);
        final boolean _tmpHasMedia;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasMedia);
        _tmpHasMedia = _tmp != 0;
        _result.setHasMedia(_tmpHasMedia);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.setTimestamp(_tmpTimestamp);
        final long _tmpMessageIndex;
        _tmpMessageIndex = _cursor.getLong(_cursorIndexOfMessageIndex);
        _result.setMessageIndex(_tmpMessageIndex);
        final String _tmpAuthor;
        _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
        _result.setAuthor(_tmpAuthor);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _result.setAttributes(_tmpAttributes);
        final long _tmpChannelRef;
        _tmpChannelRef = _cursor.getLong(_cursorIndexOfChannelRef);
        _result.setChannelRef(_tmpChannelRef);
        final Long _tmpInsertionTimestamp;
        if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
          _tmpInsertionTimestamp = null;
        } else {
          _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
        }
        _result.setInsertionTimestamp(_tmpInsertionTimestamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the messages of one channel and author that have message_index -1 and no timestamp,
   * most recently inserted first.
   */
  @Override
  public ChatMessage[] getPendingMessages(long ref, String author) {
    final String _sql = "SELECT * FROM message WHERE channel_ref = ? AND message_index == -1 AND timestamp IS NULL AND author == ? ORDER BY insertion_timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ref);
    _argIndex = 2;
    // A null author binds NULL, and author == NULL is never true in SQL, so a null author always
    // yields an empty array.
    if (author == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, author);
    }
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageSid = _cursor.getColumnIndexOrThrow("message_server_id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfMessageBody = _cursor.getColumnIndexOrThrow("message_body");
      final int _cursorIndexOfHasMedia = _cursor.getColumnIndexOrThrow("has_media");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfMessageIndex = _cursor.getColumnIndexOrThrow("message_index");
      final int _cursorIndexOfAuthor = _cursor.getColumnIndexOrThrow("author");
      final int _cursorIndexOfAttributes = _cursor.getColumnIndexOrThrow("attributes");
      final int _cursorIndexOfChannelRef = _cursor.getColumnIndexOrThrow("channel_ref");
      final int _cursorIndexOfInsertionTimestamp = _cursor.getColumnIndexOrThrow("insertion_timestamp");
      // The array is sized from getCount and filled in cursor order through _index, so its length
      // equals the number of matched rows.
      final ChatMessage[] _result = new ChatMessage[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = new ChatMessage();
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpMessageSid;
        _tmpMessageSid = _cursor.getString(_cursorIndexOfMessageSid);
        _item.setMessageSid(_tmpMessageSid);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.setType(_tmpType);
        final String _tmpMessageBody;
        _tmpMessageBody = _cursor.getString(_cursorIndexOfMessageBody);
        _item.setMessageBody(_tmpMessageBody);
        final boolean _tmpHasMedia;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasMedia);
        _tmpHasMedia = _tmp != 0;
        _item.setHasMedia(_tmpHasMedia);
        final Long _tmpTimestamp;
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _tmpTimestamp = null;
        } else {
          _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _item.setTimestamp(_tmpTimestamp);
        final long _tmpMessageIndex;
        _tmpMessageIndex = _cursor.getLong(_cursorIndexOfMessageIndex);
        _item.setMessageIndex(_tmpMessageIndex);
        final String _tmpAuthor;
        _tmpAuthor = _cursor.getString(_cursorIndexOfAuthor);
        _item.setAuthor(_tmpAuthor);
        final String _tmpAttributes;
        _tmpAttributes = _cursor.getString(_cursorIndexOfAttributes);
        _item.setAttributes(_tmpAttributes);
        final long _tmpChannelRef;
        _tmpChannelRef = _cursor.getLong(_cursorIndexOfChannelRef);
        _item.setChannelRef(_tmpChannelRef);
        final Long _tmpInsertionTimestamp;
        if (_cursor.isNull(_cursorIndexOfInsertionTimestamp)) {
          _tmpInsertionTimestamp = null;
        } else {
          _tmpInsertionTimestamp = _cursor.getLong(_cursorIndexOfInsertionTimestamp);
        }
        _item.setInsertionTimestamp(_tmpInsertionTimestamp);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one more than the largest message_index in the whole table.
   */
  @Override
  public long getNextMessageIndex() {
    // The maximum is taken over every channel's rows, with no channel filter; with a highest index
    // of 41 the result is 42, and if only rows at -1 exist it is 0.
    final String _sql = "SELECT MAX(message_index) + 1 FROM message";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      final long _result;
      // An aggregate with no GROUP BY always yields exactly one row, so on an empty table the row
      // is still there and holds NULL; the else branch covers only a cursor with no row at all.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether or not getLong throws.
      _cursor.close();
      _statement.release();
    }
  }
}
