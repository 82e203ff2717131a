/*
 * Reads and writes the user table and the channel-to-user link table. Inserts go through Room
 * insertion adapters, each in its own transaction, and return the new row id. Both queries share
 * one cursor helper that turns each row into a ChannelUserJoin. Link rows carry foreign keys to
 * both the user and the channel, so ChannelRepository.addUserToChannel inserts the user before the
 * link.
 */
package com.privator.android_chat_sdk.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.privator.android_chat_sdk.persistence.entities.ChannelUserJoin;
import com.privator.android_chat_sdk.persistence.entities.User;

import java.util.ArrayList;
import java.util.List;

public class ChannelUsersJoinDaoImpl implements ChannelUsersJoinDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChannelUserJoin;

  private final EntityInsertionAdapter __insertionAdapterOfUser;

  public ChannelUsersJoinDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelUserJoin = new EntityInsertionAdapter<ChannelUserJoin>(__db) {
      @Override
      public String createQuery() {
        // The pair (user_alias, chat_db_channel_id) is the primary key, so linking the same user
        // to the same channel again replaces the row instead of failing.
        return "INSERT OR REPLACE INTO `channels_users_join`(`user_alias`,`chat_db_channel_id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelUserJoin value) {
        stmt.bindString(1, value.getUserAlias());
        stmt.bindLong(2, value.getChatDbChannelId());
      }
    };
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        // user_alias is the key of the user table, so inserting a known alias replaces its row
        // instead of raising a conflict.
        return "INSERT OR REPLACE INTO `user`(`user_alias`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        stmt.bindString(1, value.getUserAlias());
      }
    };
  }

  @Override
  public long insertChannelUserJoin(ChannelUserJoin channelUserJoin) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfChannelUserJoin.insertAndReturnId(channelUserJoin);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertUser(User user) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUser.insertAndReturnId(user);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ChannelUserJoin> getJoinsByChannelId(long chatDbChannelId) {
    final String _sql = "SELECT * FROM channels_users_join WHERE chat_db_channel_id = ?";
    // The statement comes from Room's pool and goes back to it in query's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, chatDbChannelId);
    return query(_statement);
  }

  @Override
  public List<ChannelUserJoin> getJoinsByUserAlias(String userAlias) {
    final String _sql = "SELECT * FROM channels_users_join WHERE user_alias = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null alias binds NULL, and in SQL `user_alias = NULL` matches no row, so the result is an
    // empty list.
    if (userAlias == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userAlias);
    }
    return query(_statement);
  }

  /**
   * Column positions are looked up by name once before the loop. The cursor is closed and the
   * statement released even when mapping a row throws.
   */
  private List<ChannelUserJoin> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserAlias = _cursor.getColumnIndexOrThrow("user_alias");
      final int _cursorIndexOfChatDbChannelId = _cursor.getColumnIndexOrThrow("chat_db_channel_id");
      final List<ChannelUserJoin> _result = new ArrayList<ChannelUserJoin>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(new ChannelUserJoin(_cursor.getString(_cursorIndexOfUserAlias), _cursor.getLong(_cursorIndexOfChatDbChannelId)));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
