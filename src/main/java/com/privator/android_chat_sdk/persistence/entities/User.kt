/*
 * Room entity holding only a user alias, the primary key that channel join rows reference and are
 * deleted with.
 */
package com.privator.android_chat_sdk.persistence.entities

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "user")
class User(@PrimaryKey
                    @ColumnInfo(name = "user_alias")
                    var userAlias: String) : Serializable
