/*
 * Defines the chat database's schema of channels, their messages, users and channel-user links,
 * and hands out one lazily built DAO of each kind. Messages point at their channel, and link rows
 * point at both their channel and their user, all with ON DELETE CASCADE. Deleting a channel row
 * therefore also removes its messages and links, because every open switches foreign keys on. A
 * file at an older schema version has all four tables dropped and rebuilt empty.
 */
package com.privator.android_chat_sdk.persistence;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;

/**
 * Written by hand in place of what Room's annotation processor would generate: the four tables of
 * the entities, with their foreign keys enforced.
 */
public final class PrivatorChatDatabase_Impl extends PrivatorChatDatabase {
  private volatile ChannelDao channelDao;

  private volatile MessageDao messageDao;

  private volatile ChannelUsersJoinDao channelUsersJoinDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 2; opening a file of an older version runs onUpgrade below.
    SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(2) {
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // `group` is backquoted because GROUP is an SQL keyword. local_id is NOT NULL because
        // ChannelRepository keys its stored channels by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`chat_db_channel_id` INTEGER PRIMARY KEY AUTOINCREMENT, `server_id` TEXT, `group` INTEGER, `name` TEXT, `last_consumption_message_index` INTEGER NOT NULL, `local_id` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message_server_id` TEXT NOT NULL, `type` TEXT NOT NULL, `message_body` TEXT NOT NULL, `has_media` INTEGER NOT NULL, `timestamp` INTEGER, `message_index` INTEGER NOT NULL, `author` TEXT NOT NULL, `attributes` TEXT NOT NULL, `channel_ref` INTEGER NOT NULL, `insertion_timestamp` INTEGER, "
            + "FOREIGN KEY(`channel_ref`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        // Indexing the child column speeds both per-channel message reads and the cascade from a
        // channel delete.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_message_channel_ref` ON `message` (`channel_ref`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`user_alias` TEXT NOT NULL, PRIMARY KEY(`user_alias`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `channels_users_join` (`user_alias` TEXT NOT NULL, `chat_db_channel_id` INTEGER NOT NULL, PRIMARY KEY(`user_alias`, `chat_db_channel_id`), "
            + "FOREIGN KEY(`user_alias`) REFERENCES `user`(`user_alias`) ON UPDATE NO ACTION ON DELETE CASCADE, "
            + "FOREIGN KEY(`chat_db_channel_id`) REFERENCES `channel`(`chat_db_channel_id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_user_alias` ON `channels_users_join` (`user_alias`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_users_join_chat_db_channel_id` ON `channels_users_join` (`chat_db_channel_id`)");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
      }

      // the database is built with fallbackToDestructiveMigration: a new version starts empty
      @Override
      public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables that hold references are dropped before the tables they reference.
        db.execSQL("DROP TABLE IF EXISTS `channels_users_join`");
        db.execSQL("DROP TABLE IF EXISTS `user`");
        db.execSQL("DROP TABLE IF EXISTS `message`");
        db.execSQL("DROP TABLE IF EXISTS `channel`");
        onCreate(db);
      }
    };
    SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration
        .builder(configuration.context)
        .name(configuration.name)
        .callback(callback)
        .build();
    // The helper is built by the configured factory from the configuration's context and file
    // name.
    return configuration.sqliteOpenHelperFactory.create(config);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These four tables are watched, so Room observers are told when any of them changes.
    return new InvalidationTracker(this, "channel", "message", "user", "channels_users_join");
  }

  /**
   * Children first, so that no foreign key is broken on the way.
   */
  @Override
  public void clearAllTables() {
    SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
    // All four deletes share one transaction, so a failure part way leaves every table as it was.
    beginTransaction();
    try {
      db.execSQL("DELETE FROM `message`");
      db.execSQL("DELETE FROM `channels_users_join`");
      db.execSQL("DELETE FROM `user`");
      db.execSQL("DELETE FROM `channel`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
    }
  }

  /**
   * Double-checked locking: the volatile field lets later calls skip the lock, and the second
   * check inside synchronized(this) keeps two first callers from building two instances. The two
   * getters below work the same way.
   */
  @Override
  public ChannelDao getChannelDao() {
    if (channelDao == null) {
      synchronized (this) {
        if (channelDao == null) {
          channelDao = new ChannelDaoImpl(this);
        }
      }
    }
    return channelDao;
  }

  @Override
  public MessageDao getMessageDao() {
    if (messageDao == null) {
      synchronized (this) {
        if (messageDao == null) {
          // The MessageDao is backed by ChatMessageDaoImpl.
          messageDao = new ChatMessageDaoImpl(this);
        }
      }
    }
    return messageDao;
  }

  @Override
  public ChannelUsersJoinDao getChannelUsersJoinDao() {
    if (channelUsersJoinDao == null) {
      synchronized (this) {
        if (channelUsersJoinDao == null) {
          channelUsersJoinDao = new ChannelUsersJoinDaoImpl(this);
        }
      }
    }
    return channelUsersJoinDao;
  }
}
