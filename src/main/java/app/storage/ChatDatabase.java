/*
 * Stores a chat client's data in one SQLite database: conversations, messages, participants, users
 * and chat requests. Most tables carry a user_id column that scopes rows to the client id the
 * caller passes, while participants are matched on conversation_id alone. Writers fill
 * ContentValues or bind arguments into SQL through one shared writable connection. Readers run
 * queries on the readable connection and rebuild model objects by column position, so they depend
 * on the column order that onCreate declares. The conversation and chat-request lists join
 * participants and users, fold adjacent rows into one object per conversation, and then sort the
 * result in Java.
 */
package app.storage;

import app.text.WebRtcUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method uses the two connections opened in the constructor. Readers take columns by index
 * rather than by name, so the CREATE TABLE column order below and the numbers in the readers have
 * to change together.
 */
public class ChatDatabase extends SQLiteOpenHelper {
	/**
	 * Opened once in the constructor and used by every insert, update and delete.
	 */
	public SQLiteDatabase writableDb;
	public SQLiteDatabase readableDb;
	/**
	 * Set lazily by getInstance while holding lock, so concurrent first calls build a single
	 * helper.
	 */
	public static ChatDatabase instance;
	public static Object lock = new Object();

	/**
	 * Only the first call uses its context to build and open the database; later calls return the
	 * same object and ignore the context they pass. Calling the public constructor directly
	 * creates a separate helper with its own connections.
	 */
	public static ChatDatabase getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new ChatDatabase(context);
			}
			return instance;
		}
	}

	/**
	 * Raising this makes the helper call onUpgrade with the stored old version, so each increase
	 * needs a matching block there and the same column in onCreate.
	 */
	private static final int VERSION = 10;

	public ChatDatabase(Context context) {
		// The file name is the package name with the suffix appended directly, with no separator.
		super(context, context.getPackageName() + "com.milatro.db", null, VERSION);
		// Opening here runs onCreate or onUpgrade on the calling thread before the constructor
		// returns.
		writableDb = getWritableDatabase();
		readableDb = getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Readers rely on this order: id is column 0, conversation_id is 2, user_id is 6, and
		// ended is 24, so a joined query's first participant column starts at 25. A new column
		// goes at the end here, which is where ALTER TABLE ADD COLUMN also places it. Only one row
		// may exist per conversation and client pair.
		String sql = "CREATE TABLE IF NOT EXISTS conversations (id INTEGER PRIMARY KEY," +
				"local_id TEXT," +
				"conversation_id TEXT," +
				"name TEXT," +
				"is_group INTEGER DEFAULT 0," +
				"is_distinct INTEGER DEFAULT 0," +
				"user_id TEXT," +
				"last_update_time INTEGER," +
				"last_message_text TEXT," +
				"last_sender_id TEXT," +
				"last_message_type INTEGER," +
				"total_unread INTEGER," +
				"creator TEXT," +
				"last_time_new_message INTEGER," +
				"last_message_state INTEGER," +
				"type INTEGER," +
				"state INTEGER," +
				"last_sequence INTEGER," +
				"last_message_id TEXT," +
				"created_at INTEGER," +
				"last_message TEXT," +
				"last_msg_seq_received INTEGER," +
				"pinned_msg_id TEXT, " +
				"channel_type INTEGER," +
				"ended INTEGER DEFAULT 0, " +
				"UNIQUE(conversation_id,user_id))";
		db.execSQL(sql);

		// Readers map these positions from id (0) through deleted (30). Because SQLite treats
		// NULLs in a UNIQUE key as distinct, several rows with a null message_id may coexist for
		// one client, while a repeated non-null message_id for that client is rejected.
		sql = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY," +
				"message_id TEXT," +
				"local_id TEXT," +
				"conv_local_id TEXT," +
				"conversation_id TEXT," +
				"author TEXT," +
				"create_at INTEGER," +
				"server_created_at INTEGER," +
				"update_at INTEGER," +
				"state INTEGER," +
				"type INTEGER," +
				"file_path TEXT," +
				"thumbnail TEXT," +
				"latitude REAL," +
				"longitude REAL," +
				"address TEXT," +
				"sequence INTEGER," +
        "message_type INTEGER," +
				"text TEXT," +
				"file_url TEXT," +
				"thumbnail_url TEXT," +
				"duration INTEGER," +
				"ratio REAL," +
				"contact TEXT," +
				"file_name TEXT," +
				"file_length INTEGER," +
				"user_id TEXT," +
				"sticker_category TEXT," +
				"sticker_name TEXT," +
				"custom_data TEXT," +
				"deleted INTEGER, " +
				"UNIQUE(message_id,user_id))";
		db.execSQL(sql);

		// Nothing here is unique, so the same user can be stored twice for a conversation. Callers
		// can check with hasParticipant first, and the update methods change every matching row.
		sql = "CREATE TABLE IF NOT EXISTS participants (id INTEGER PRIMARY KEY," +
				"conversation_id TEXT," +
				"user_id TEXT," +
				"last_msg_received_seq INTEGER," +
				"last_msg_seen_seq INTEGER," +
				"role TEXT)";
		db.execSQL(sql);

		// user_id is unique, so a second insertUser for the same id fails, and updateUser has to
		// be used instead.
		sql = "CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY," +
				"user_id TEXT UNIQUE," +
				"full_name TEXT," +
				"avatar TEXT)";
		db.execSQL(sql);

    // getChatRequest and getChatRequests read these eleven columns by position, from id (0)
    // through transfer_from (10).
    sql = "CREATE TABLE IF NOT EXISTS chatRequest(id INTEGER PRIMARY KEY," +
        "conversation_id TEXT," +
        "state INTEGER," +
        "name TEXT," +
        "created_at INTEGER," +
        "updated_at INTEGER," +
        "user_id TEXT," +
        "customer_Id TEXT," +
        "channel_type INTEGER," +
        "request_type INTEGER," +
        "transfer_from TEXT, " +
        "UNIQUE(conversation_id,user_id))";
    db.execSQL(sql);

		// These indexes are created only here; onUpgrade adds none, so a database that reached
		// this version through upgrades has only what its earlier onCreate made.
		sql = "CREATE INDEX conv_id_index ON conversations(conversation_id)";
		db.execSQL(sql);

		sql = "CREATE INDEX author_index ON messages(author)";
		db.execSQL(sql);

		sql = "CREATE INDEX par_conv_id_index ON participants(conversation_id)";
		db.execSQL(sql);

    sql = "CREATE INDEX request_index ON chatRequest(conversation_id)";
    db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each block runs when the upgrade crosses its step, so the steps chain. For example,
		// going from 5 to 10 runs the blocks for 5, 6, 7, 8 and 9 in that order. The platform
		// helper runs onUpgrade inside one transaction, so an uncaught exception rolls back all
		// steps and leaves the stored version where it was.
		if (oldVersion == 1 && newVersion >= 2) {
			String sql = "ALTER TABLE conversations ADD COLUMN last_sequence INTEGER";
			db.execSQL(sql);
		}

		if (oldVersion <= 2 && newVersion > 2) {
			String sql = "ALTER TABLE messages ADD COLUMN sticker_category TEXT";
			db.execSQL(sql);
			sql = "ALTER TABLE messages ADD COLUMN sticker_name TEXT";
			db.execSQL(sql);
		}

		// Only this step catches its failure. An error adding the column is logged and the later
		// steps still run.
		if (oldVersion <= 3 && newVersion > 3) {
			try{
				String sql = "ALTER TABLE conversations ADD COLUMN last_message_id TEXT";
				db.execSQL(sql);
			}catch (Exception e){
				e.printStackTrace();
			}

		}

		if (oldVersion <= 4 && newVersion > 4) {
			String sql = "ALTER TABLE conversations ADD COLUMN created_at INTEGER";
			db.execSQL(sql);

			sql = "ALTER TABLE conversations ADD COLUMN last_message TEXT";
			db.execSQL(sql);
		}

		if (oldVersion <= 5 && newVersion > 5) {
			String sql = "ALTER TABLE messages ADD COLUMN custom_data TEXT";
			db.execSQL(sql);
		}

		if (oldVersion <= 6 && newVersion > 6) {
			String sql = "ALTER TABLE conversations ADD COLUMN last_msg_seq_received INTEGER";
			db.execSQL(sql);
		}

		if (oldVersion <= 7 && newVersion > 7) {
			String sql = "ALTER TABLE conversations ADD COLUMN pinned_msg_id TEXT";
			db.execSQL(sql);
		}

    // One version step touches four tables. If any single ALTER throws, the remaining ones in this
    // block do not run. Existing conversations take ended 0, as new ones do.
    if (oldVersion <= 8 && newVersion > 8) {
      String sql = "ALTER TABLE conversations ADD COLUMN channel_type INTEGER";
      db.execSQL(sql);
      sql = "ALTER TABLE conversations ADD COLUMN ended INTEGER DEFAULT 0";
      db.execSQL(sql);
      sql = "ALTER TABLE messages ADD COLUMN deleted INTEGER";
      db.execSQL(sql);
      sql = "ALTER TABLE participants ADD COLUMN role TEXT";
      db.execSQL(sql);
    }

    // These three columns are appended to chatRequest in this order, which matches positions 8 to
    // 10 in onCreate and in the readers.
    if (oldVersion <= 9 && newVersion > 9) {
      String sql = "ALTER TABLE chatRequest ADD COLUMN channel_type INTEGER";
      db.execSQL(sql);
      sql = "ALTER TABLE chatRequest ADD COLUMN request_type INTEGER";
      db.execSQL(sql);
      sql = "ALTER TABLE chatRequest ADD COLUMN transfer_from TEXT";
      db.execSQL(sql);
    }
	}

	/**
	 * Returns the new row id. The platform insert returns -1 instead of throwing when a row for
	 * the same conversation_id and user_id already exists. Booleans are stored as 1 or 0 because
	 * the readers test for equality with 1.
	 */
	public long insertConversation(Conversation conv) {
		ContentValues value = new ContentValues();
		value.put("local_id", conv.getLocalId());
		value.put("conversation_id", conv.getId());
		value.put("name", conv.getName());

		int group = conv.isGroup() ? 1 : 0;
		value.put("is_group", group);

		int distinct = conv.isDistinct() ? 1 : 0;
		value.put("is_distinct", distinct);

		value.put("user_id", conv.getClientId());
		value.put("last_update_time", conv.getUpdateAt());
		value.put("last_message_text", conv.getText());
		value.put("last_sender_id", conv.getLastMsgSender());
		value.put("last_message_type", conv.getLastMsgType());
		value.put("last_message_state", conv.getLastMsgState());
		value.put("total_unread", conv.getTotalUnread());
		value.put("creator", conv.getCreator());
		value.put("last_time_new_message", conv.getLastTimeNewMsg());

		// The type column holds the pending count; readers put column 15 back through
		// setPendingCount.
		value.put("type", conv.getPendingCount());
		value.put("state", conv.getState());
		value.put("last_sequence", conv.getLastSeq());
		value.put("last_message_id", conv.getLastMsgId());
		value.put("created_at", conv.getCreateAt());
		value.put("last_message", conv.getLastMsg());
		value.put("last_msg_seq_received", conv.getLastMsgSeqReceived());
		value.put("pinned_msg_id", conv.getPinnedMsgId());

    value.put("channel_type", conv.getChannelType());
    // Stored as 1 or 0 so that getConversationsByEnded can filter on it with an exact match.
    if (conv.isEnded()) {
      value.put("ended", 1);
    } else {
      value.put("ended", 0);
    }

		return writableDb.insert("conversations", null, value);
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has the given id. created_at and
	 * channel_type are not written here, so their stored values stay as they are.
	 */
	public long updateConversation(Conversation conv) {
		ContentValues value = new ContentValues();
		String localId = conv.getLocalId();
		// An empty or null local id leaves the stored one in place rather than clearing it;
		// creator below follows the same rule.
		if (localId != null && localId.length() > 0)
			value.put("local_id", conv.getLocalId());
		value.put("conversation_id", conv.getId());
		value.put("name", conv.getName());
		if (conv.isGroup()) {
			value.put("is_group", 1);
		} else {
			value.put("is_group", 0);
		}

		if (conv.isDistinct()) {
			value.put("is_distinct", 1);
		} else {
			value.put("is_distinct", 0);
		}

		value.put("user_id", conv.getClientId());
		value.put("last_update_time", conv.getUpdateAt());
		value.put("last_message_text", conv.getText());
		value.put("last_sender_id", conv.getLastMsgSender());
		value.put("last_message_type", conv.getLastMsgType());
		value.put("last_message_state", conv.getLastMsgState());
		value.put("total_unread", conv.getTotalUnread());
		String creator = conv.getCreator();
		if (creator != null && creator.length() > 0)
			value.put("creator", creator);
		value.put("last_time_new_message", conv.getLastTimeNewMsg());

		value.put("state", conv.getState());
		value.put("type", conv.getPendingCount());
		value.put("last_sequence", conv.getLastSeq());
		value.put("last_message_id", conv.getLastMsgId());
		value.put("last_message", conv.getLastMsg());
		value.put("last_msg_seq_received", conv.getLastMsgSeqReceived());
		value.put("pinned_msg_id", conv.getPinnedMsgId());

    if (conv.isEnded()) {
      value.put("ended", 1);
    } else {
      value.put("ended", 0);
    }

		// The row is found by its primary key, which the readers load from column 0 through
		// setStatus, so getStatus must hold a value that came from the database.
		return writableDb.update("conversations", value, "id = ? ", new String[] {String.valueOf(conv.getStatus())});
	}

	/**
	 * Rewrites only the last-message fields and the pinned id, matched by conversation id and
	 * client rather than by row id, so a Conversation that was never loaded from the database can
	 * still be applied. Returns the number of rows changed.
	 */
	public long updateConversationSummary(Conversation conv, String clientId) {
		ContentValues value = new ContentValues();
		value.put("last_update_time", conv.getUpdateAt());
		value.put("last_message_text", conv.getText());
		value.put("last_sender_id", conv.getLastMsgSender());
		value.put("last_message_type", conv.getLastMsgType());
		value.put("last_message_state", conv.getLastMsgState());
		value.put("last_time_new_message", conv.getLastTimeNewMsg());

		value.put("last_message", conv.getLastMsg());
		value.put("last_msg_seq_received", conv.getLastMsgSeqReceived());
		value.put("pinned_msg_id", conv.getPinnedMsgId());

		return writableDb.update("conversations", value, "conversation_id = ? AND user_id = ?", new String[] {String.valueOf(conv.getId()), clientId});
	}

	public Conversation getConversation(String convId, String clientId) {
		Conversation conv = null;
		// The subquery pairs each participant with its users row if there is one. It yields one
		// row per participant, or a single row with nulls in the member columns when the
		// conversation has none. Participants are matched on conversation_id only and not by
		// client.
		Cursor cursor = readableDb.rawQuery("SELECT conversations.*,members.* FROM conversations " +
						"LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members " +
						"ON conversations.conversation_id = members.conversation_id " +
						" WHERE conversations.conversation_id = ? AND conversations.user_id = ? ORDER BY members.user_id ASC",
				new String[] {convId, clientId});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				List<User> parts = new ArrayList<User>();
				conv = new Conversation();
				// Column 0 is the row primary key; updateConversation later uses it through
				// getStatus.
				conv.setStatus(cursor.getInt(0));
				conv.setLocalId(cursor.getString(1));
				conv.setId(cursor.getString(2));
				conv.setName(cursor.getString(3));
				boolean group = cursor.getInt(4) == 1;
				conv.setGroup(group);
				boolean distinct = cursor.getInt(5) == 1;
				conv.setDistinct(distinct);
				conv.setClientId(cursor.getString(6));
				conv.setUpdateAt(cursor.getLong(7));
				conv.setText(cursor.getString(8));
				conv.setLastMsgSender(cursor.getString(9));
				conv.setLastMsgType(cursor.getInt(10));
				conv.setTotalUnread(cursor.getInt(11));
				conv.setCreator(cursor.getString(12));
				conv.setLastTimeNewMsg(cursor.getLong(13));
				conv.setLastMsgState(cursor.getInt(14));
				conv.setPendingCount(cursor.getInt(15));
				conv.setState(cursor.getInt(16));
				conv.setLastSeq(cursor.getInt(17));
				conv.setLastMsgId(cursor.getString(18));
				conv.setCreateAt(cursor.getLong(19));
				conv.setLastMsg(cursor.getString(20));
				conv.setLastMsgSeqReceived(cursor.getLong(21));
				conv.setPinnedMsgId(cursor.getString(22));
        conv.setChannelType(cursor.getInt(23));
				boolean ended = cursor.getInt(24) == 1;
        conv.setEnded(ended);

				// Column 26 is participants.user_id. It is null only on the single row of a
				// conversation without participants, and in that case setParticipants is never
				// called.
				String participantId = cursor.getString(26);
				if (participantId != null) {
					User user = new User(participantId);
					user.setRole(cursor.getString(27));
					// Columns 30 and 31 come from users and are null when the participant has no
					// users row, but the User is still added with its id.
					user.setName(cursor.getString(30));
					user.setAvatarUrl(cursor.getString(31));
					parts.add(user);
					conv.setParticipants(parts);
				}
				// The conversation fields repeat on every row, so later rows contribute only their
				// participant. For example, participants u1 and u2 give two rows in user-id order:
				// the first creates the conversation with u1, and this loop adds u2.
				while (cursor.moveToNext()) {
					participantId = cursor.getString(26);
					if (participantId != null) {
						User user = new User(participantId);
            user.setRole(cursor.getString(27));
						user.setName(cursor.getString(30));
						user.setAvatarUrl(cursor.getString(31));
            conv.addParticipant(user);
					}
				}
			}
			// When no row matches, conv stays null and is returned as such.
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return conv;
	}

  /**
   * Works like getConversations but keeps only rows whose ended flag matches. The list is ordered
   * newest update first.
   */
  public List<Conversation> getConversationsByEnded(String clientId, boolean ended) {
    List<Conversation> convs = new ArrayList<>();
    String sql = "SELECT conversations.*,members.* FROM conversations " +
        "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members " +
        "ON conversations.conversation_id = members.conversation_id  WHERE conversations.user_id = ? " +
        "AND ended = ? ORDER BY conversations.conversation_id,members.user_id ASC";

    // The flag is bound as the text "1" or "0"; SQLite applies the column's INTEGER affinity in
    // the comparison, so it matches the stored 1 or 0.
    Cursor cursor = readableDb.rawQuery(sql, new String[] {clientId, String.valueOf(ended ? 1 : 0)});

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String convId = cursor.getString(2);
          String participantId = cursor.getString(26);

          // The SQL sorts by conversation_id first, so all rows of one conversation are adjacent.
          // Comparing against the last built conversation is therefore enough to decide between
          // adding a participant and starting a new conversation.
          if (convs.size() > 0 && convId.equals(convs.get(convs.size() - 1).getId())) {
            Conversation conversation = convs.get(convs.size() - 1);
            User user = new User(participantId);
            user.setRole(cursor.getString(27));
            user.setName(cursor.getString(30));
            user.setAvatarUrl(cursor.getString(31));
            conversation.addParticipant(user);
          } else {
            Conversation conv = new Conversation();
            conv.setStatus(cursor.getInt(0));
            conv.setLocalId(cursor.getString(1));
            conv.setId(convId);
            conv.setName(cursor.getString(3));
            boolean group = cursor.getInt(4) == 1;
            conv.setGroup(group);
            boolean distinct = cursor.getInt(5) == 1;
            conv.setDistinct(distinct);
            conv.setClientId(cursor.getString(6));
            conv.setUpdateAt(cursor.getLong(7));
            conv.setText(cursor.getString(8));
            conv.setLastMsgSender(cursor.getString(9));
            conv.setLastMsgType(cursor.getInt(10));
            conv.setTotalUnread(cursor.getInt(11));
            conv.setCreator(cursor.getString(12));
            conv.setLastTimeNewMsg(cursor.getLong(13));
            conv.setLastMsgState(cursor.getInt(14));
            conv.setPendingCount(cursor.getInt(15));
            conv.setState(cursor.getInt(16));
            conv.setLastSeq(cursor.getInt(17));
            conv.setLastMsgId(cursor.getString(18));
            conv.setCreateAt(cursor.getLong(19));
            conv.setLastMsg(cursor.getString(20));
            conv.setLastMsgSeqReceived(cursor.getLong(21));
            conv.setPinnedMsgId(cursor.getString(22));
            conv.setChannelType(cursor.getInt(23));
            boolean ended1 = cursor.getInt(24) == 1;
            conv.setEnded(ended1);

            // Unlike getConversation, a conversation with no participant rows still gets one User,
            // built from the null id in column 26.
            List<User> parts = new ArrayList<User>();
            User user = new User(participantId);
            user.setRole(cursor.getString(27));
            user.setName(cursor.getString(30));
            user.setAvatarUrl(cursor.getString(31));
            parts.add(user);
            conv.setParticipants(parts);

            convs.add(conv);
          }
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    // Replaces the SQL order with last_update_time descending. For example, update times 200, 300
    // and 100 come out as 300, 200, 100.
    Collections.sort(convs, new Comparator<Conversation>() {
      @Override
      public int compare(Conversation lhs, Conversation rhs) {
        return Long.compare(rhs.getUpdateAt(), lhs.getUpdateAt());
      }
    });
    return convs;
  }

  /**
   * Lists every conversation stored for the client, whether ended or not, grouped the same way as
   * getConversationsByEnded and sorted newest update first.
   */
  public List<Conversation> getConversations(String clientId) {
    List<Conversation> convs = new ArrayList<>();
    String sql = "SELECT conversations.*,members.* FROM conversations " +
        "LEFT JOIN (SELECT participants.conversation_id,participants.user_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members " +
        "ON conversations.conversation_id = members.conversation_id " +
        " WHERE conversations.user_id = ? ORDER BY conversations.conversation_id,members.user_id ASC";
		Cursor cursor = readableDb.rawQuery(sql, new String[] {clientId});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String convId = cursor.getString(2);
					String participantId = cursor.getString(26);
					if (convs.size() > 0 && convId.equals(convs.get(convs.size() - 1).getId())) {
						Conversation conversation = convs.get(convs.size() - 1);
						User user = new User(participantId);
            user.setRole(cursor.getString(27));
						user.setName(cursor.getString(30));
						user.setAvatarUrl(cursor.getString(31));
						conversation.addParticipant(user);
					} else {
						Conversation conv = new Conversation();
						conv.setStatus(cursor.getInt(0));
						conv.setLocalId(cursor.getString(1));
						conv.setId(convId);
						conv.setName(cursor.getString(3));
						boolean group = cursor.getInt(4) == 1;
						conv.setGroup(group);
						boolean distinct = cursor.getInt(5) == 1;
						conv.setDistinct(distinct);
						conv.setClientId(cursor.getString(6));
						conv.setUpdateAt(cursor.getLong(7));
						conv.setText(cursor.getString(8));
						conv.setLastMsgSender(cursor.getString(9));
						conv.setLastMsgType(cursor.getInt(10));
						conv.setTotalUnread(cursor.getInt(11));
						conv.setCreator(cursor.getString(12));
						conv.setLastTimeNewMsg(cursor.getLong(13));
						conv.setLastMsgState(cursor.getInt(14));
						conv.setPendingCount(cursor.getInt(15));
						conv.setState(cursor.getInt(16));
						conv.setLastSeq(cursor.getInt(17));
						conv.setLastMsgId(cursor.getString(18));
						conv.setCreateAt(cursor.getLong(19));
						conv.setLastMsg(cursor.getString(20));
						conv.setLastMsgSeqReceived(cursor.getLong(21));
						conv.setPinnedMsgId(cursor.getString(22));
            conv.setChannelType(cursor.getInt(23));
            boolean ended = cursor.getInt(24) == 1;
            conv.setEnded(ended);

						List<User> parts = new ArrayList<User>();
						User user = new User(participantId);
            user.setRole(cursor.getString(27));
						user.setName(cursor.getString(30));
						user.setAvatarUrl(cursor.getString(31));
						parts.add(user);
						conv.setParticipants(parts);

						convs.add(conv);
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		Collections.sort(convs, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation lhs, Conversation rhs) {
				return Long.compare(rhs.getUpdateAt(), lhs.getUpdateAt());
			}
		});
		return convs;
	}

	/**
	 * Removes only the conversations row; messages and participants of that conversation stay in
	 * their tables.
	 */
	public void deleteConversation(String convId, String clientId) {
		writableDb.execSQL("DELETE FROM conversations WHERE conversation_id = ? AND user_id = ?", new String[] {convId, clientId});
	}

	/**
	 * Returns the highest sequence stored for the conversation and client, or 0 when there is
	 * none.
	 */
	public long getLastSequence(String conversationId, String userId) {
		long seq = 0;
		Cursor cursor = readableDb.rawQuery("SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1", new String[] {conversationId, userId});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				seq = cursor.getLong(0);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return seq;
	}

	/**
	 * Returns the new row id, or -1 from the platform insert when the client already has a row
	 * with this non-null message_id.
	 */
	public long insertMessage(Message msg) {
		ContentValues values = new ContentValues();
		values.put("message_id", msg.getId());
		values.put("local_id", msg.getLocalId());
		values.put("conv_local_id", msg.getConversationLocalId());
		values.put("conversation_id", msg.getConversationId());
		values.put("author", msg.getSenderId());
		values.put("create_at", msg.getTimestamp());
		values.put("server_created_at", msg.getCreatedAt());
		values.put("update_at", msg.getUpdateAt());
		// The readers turn the stored number back into a state, decoding 1 to 4 and falling back
		// to INITIALIZE for anything else.
		values.put("state", msg.getState().getValue());
		values.put("type", msg.getType());
		values.put("thumbnail", msg.getThumbnail());
		values.put("latitude", msg.getLatitude());
		values.put("longitude", msg.getLongitude());
		values.put("address", msg.getAddress());
		values.put("sequence", msg.getSequence());
    values.put("text", msg.getText());
    values.put("message_type", msg.getMsgType());
    values.put("file_path", msg.getFilePath());
    values.put("file_url", msg.getFileUrl());
    values.put("thumbnail_url", msg.getThumbnailUrl());
    values.put("duration", msg.getDuration());
    values.put("ratio", msg.getImageRatio());
    values.put("contact", msg.getContact());
    values.put("file_path", msg.getFilePath());
    values.put("file_name", msg.getFileName());
    values.put("file_length", msg.getFileLength());
    values.put("user_id", msg.getClientId());
    values.put("sticker_category", msg.getStickerCategory());
    values.put("sticker_name", msg.getStickerName());
		// Without custom data the column is left NULL, and the readers then skip JSON parsing.
		if (msg.getCustomData() != null) {
			values.put("custom_data", msg.getCustomData().toString());
		}
		// The boolean is stored as 1 or 0; the readers treat any nonzero value as deleted.
		values.put("deleted", msg.isDeleted());
		return writableDb.insert("messages", null, values);
	}

  /**
   * Matches on local_id alone and across all clients. It also writes message_id, so a row first
   * stored without a server id receives it here. Only server-side fields and text change; file and
   * location columns keep their values.
   */
  public void updateMessage(Message msg) {
    ContentValues values = new ContentValues();
    values.put("message_id", msg.getId());
    values.put("conversation_id", msg.getConversationId());
    values.put("server_created_at", msg.getCreatedAt());
    values.put("update_at", msg.getUpdateAt());
    values.put("state", msg.getState().getValue());
    values.put("sequence", msg.getSequence());
    values.put("text", msg.getText());
		values.put("deleted", msg.isDeleted());
    String whereClause = "local_id = ?";
    String[] whereArgs = new String[] {msg.getLocalId()};
    writableDb.update("messages", values, whereClause, whereArgs);
  }

  /**
   * Same fields as updateMessage except message_id, which serves as the key here together with the
   * client id, so it cannot change.
   */
  public void updateMessageByMessageId(Message msg) {
    ContentValues values = new ContentValues();
    values.put("conversation_id", msg.getConversationId());
    values.put("server_created_at", msg.getCreatedAt());
    values.put("update_at", msg.getUpdateAt());
    values.put("state", msg.getState().getValue());
    values.put("sequence", msg.getSequence());
    values.put("text", msg.getText());
		values.put("deleted", msg.isDeleted());
    String whereClause = "message_id = ? AND user_id = ?";
    String[] whereArgs = new String[] {msg.getId(), msg.getClientId()};
    writableDb.update("messages", values, whereClause, whereArgs);
  }

	/**
	 * Moves every message of the old conversation local id to the new one, for all clients.
	 */
	public void updateConvLocalId(String oldConvLocalId, String newConvLocalId) {
		writableDb.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ", new String[] {newConvLocalId, oldConvLocalId});
	}

	/**
	 * Changes only the three file columns of the client's message with this server id.
	 */
	public void updateMessageFiles(Message message) {
		writableDb.execSQL("UPDATE messages SET file_path = ?,thumbnail = ?,file_url = ? WHERE message_id = ? AND user_id = ?",
        new String[] {message.getFilePath(), message.getThumbnail(), message.getFileUrl(), message.getId(), message.getClientId()});
	}

	/**
	 * The second argument is compared with local_id when isLocalId is true and with message_id
	 * otherwise. Returns null when no row matches; with several matches the first row returned is
	 * used.
	 */
	public Message getMessage(String convId, String localId, String clientId, boolean isLocalId) {
		Message msg = null;
    String sql = "SELECT * FROM messages WHERE conversation_id = ? AND message_id = ? AND user_id = ?";
    if (isLocalId) {
      sql = "SELECT * FROM messages WHERE conversation_id = ? AND local_id = ? AND user_id = ?";
    }
		Cursor cursor = readableDb.rawQuery(sql, new String[] {convId, localId, clientId});
		if (cursor != null && cursor.moveToFirst()) {
			msg = new Message();
			msg.setReserved(cursor.getInt(0));
			msg.setId(cursor.getString(1));
			msg.setLocalId(cursor.getString(2));
			msg.setConversationLocalId(cursor.getString(3));
			msg.setConversationId(cursor.getString(4));
			msg.setSenderId(cursor.getString(5));
			msg.setTimestamp(cursor.getLong(6));
			msg.setCreatedAt(cursor.getLong(7));
			msg.setUpdateAt(cursor.getLong(8));
			// Stored values 1 to 4 map to SENDING, SENT, DELIVERED and READ; 0 or any other value
			// becomes INITIALIZE.
			Message.State state = Message.State.INITIALIZE;
			switch (cursor.getInt(9)) {
				case 1: {
					state = Message.State.SENDING;
					break;
				}
				case 2: {
					state = Message.State.SENT;
					break;
				}
				case 3: {
					state = Message.State.DELIVERED;
					break;
				}
				case 4: {
					state = Message.State.READ;
					break;
				}
			}
			msg.setState(state);
			msg.setType(cursor.getInt(10));
			msg.setFilePath(cursor.getString(11));
			msg.setThumbnail(cursor.getString(12));
			msg.setLatitude(cursor.getDouble(13));
			msg.setLongitude(cursor.getDouble(14));
			msg.setAddress(cursor.getString(15));
			msg.setSequence(cursor.getLong(16));

			msg.setMsgType(cursor.getInt(17));
      msg.setText(cursor.getString(18));
			msg.setFileUrl(cursor.getString(19));
			msg.setThumbnailUrl(cursor.getString(20));
			msg.setDuration(cursor.getInt(21));
			msg.setImageRatio(cursor.getFloat(22));
			msg.setContact(cursor.getString(23));
			msg.setFileName(cursor.getString(24));
			msg.setFileLength(cursor.getLong(25));
			msg.setClientId(cursor.getString(26));
			msg.setStickerCategory(cursor.getString(27));
			msg.setStickerName(cursor.getString(28));
			// Custom data that is not valid JSON is logged and left unset, and the rest of the
			// message is still returned.
			String customData = cursor.getString(29);
			if (customData != null) {
				try {
					msg.setCustomData(new JSONObject(customData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			int deleted = cursor.getInt(30);
			if (deleted == 0) {
				msg.setDeleted(false);
			} else {
				msg.setDeleted(true);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return msg;
	}

  /**
   * Selects the newest limit rows by server_created_at and then reverses them into oldest-first
   * order in Java. For example, with limit 2 and stored times 500, 400 and 300, the rows for 500
   * and 400 are kept and returned as 400, 500. Rows whose server_created_at is 0 rank lowest, so
   * they are the first to fall outside the limit.
   */
  public List<Message> getMessages(int limit, String conversationId, String clientId) {
    List<Message> messages = new ArrayList<>();
    Cursor cursor = readableDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? " +
        "ORDER BY server_created_at DESC LIMIT ?", new String[] {conversationId, clientId, String.valueOf(limit)});
    if (cursor != null && cursor.moveToFirst()) {
      do {
        Message msg = new Message();
        msg.setReserved(cursor.getInt(0));
        msg.setId(cursor.getString(1));
        msg.setLocalId(cursor.getString(2));
        msg.setConversationLocalId(cursor.getString(3));
        msg.setConversationId(cursor.getString(4));
        msg.setSenderId(cursor.getString(5));
        msg.setTimestamp(cursor.getLong(6));
        msg.setCreatedAt(cursor.getLong(7));
        msg.setUpdateAt(cursor.getLong(8));
        Message.State state = Message.State.INITIALIZE;
        switch (cursor.getInt(9)) {
          case 1: {
            state = Message.State.SENDING;
            break;
          }
          case 2: {
            state = Message.State.SENT;
            break;
          }
          case 3: {
            state = Message.State.DELIVERED;
            break;
          }
          case 4: {
            state = Message.State.READ;
            break;
          }
        }
        msg.setState(state);
        msg.setType(cursor.getInt(10));
        msg.setFilePath(cursor.getString(11));
        msg.setThumbnail(cursor.getString(12));
        msg.setLatitude(cursor.getDouble(13));
        msg.setLongitude(cursor.getDouble(14));
        msg.setAddress(cursor.getString(15));
        msg.setSequence(cursor.getLong(16));

        msg.setMsgType(cursor.getInt(17));
        msg.setText(cursor.getString(18));
        msg.setFileUrl(cursor.getString(19));
        msg.setThumbnailUrl(cursor.getString(20));
        msg.setDuration(cursor.getInt(21));
        msg.setImageRatio(cursor.getFloat(22));
        msg.setContact(cursor.getString(23));
        msg.setFileName(cursor.getString(24));
        msg.setFileLength(cursor.getLong(25));
        msg.setClientId(cursor.getString(26));
        msg.setStickerCategory(cursor.getString(27));
        msg.setStickerName(cursor.getString(28));
        String customData = cursor.getString(29);
        if (customData != null) {
          try {
            msg.setCustomData(new JSONObject(customData));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
				int deleted = cursor.getInt(30);
				if (deleted == 0) {
					msg.setDeleted(false);
				} else {
					msg.setDeleted(true);
				}

        messages.add(msg);
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    // The DESC query order is replaced by an ascending sort. For example, an unconfirmed message
    // with created-at 0 and local timestamp 450 sorts between messages created at 400 and 500.
    Collections.sort(messages, new Comparator<Message>() {
      @Override
      public int compare(Message lhs, Message rhs) {
        // messages not yet confirmed by the server fall back to their local creation time
        long ts1 = lhs.getCreatedAt() == 0 ? lhs.getTimestamp() : lhs.getCreatedAt();
        long ts2 = rhs.getCreatedAt() == 0 ? rhs.getTimestamp() : rhs.getCreatedAt();
        return Long.compare(ts1, ts2);
      }
    });
    return messages;
  }

	/**
	 * Raises message states in one statement. Status 1 targets DELIVERED and status 2 targets
	 * READ. For example, status 2 with sequence 15 sets to READ every message of the given
	 * message_type in the client's conversation whose sequence is nonzero and at most 15 and whose
	 * state is below READ. The state < ? test keeps states from moving backward. For any other
	 * status msgState stays 0, and only rows with a state below 0 are touched.
	 */
	public void updateMessageStates(int status, long sequence, String convId, String clientId, int type) {
		short msgState = 0;
		switch (status) {
			case 1: {
				msgState = Message.State.DELIVERED.getValue();
				break;
			}
			case 2: {
				msgState = Message.State.READ.getValue();
				break;
			}
		}
		writableDb.execSQL(
        "UPDATE messages SET state = ? WHERE message_type = ? AND conversation_id = ?  AND user_id = ? AND sequence <= ? AND state < ? AND sequence  <> 0",
        new String[] {String.valueOf(msgState), String.valueOf(type),convId, clientId, String.valueOf(sequence), String.valueOf(msgState)});

	}

	/**
	 * Returns the client's message with exactly this sequence, or null. With duplicate sequences
	 * the first row SQLite returns is used.
	 */
	public Message getMessageBySequence(String convId, String clientId, long seq) {
		Message msg = null;
		Cursor cursor = readableDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND sequence = ? ", new String[] {convId, clientId, String.valueOf(seq)});
		if (cursor != null && cursor.moveToFirst()) {
			msg = new Message();
			msg.setReserved(cursor.getInt(0));
			msg.setId(cursor.getString(1));
			msg.setLocalId(cursor.getString(2));
			msg.setConversationLocalId(cursor.getString(3));
			msg.setConversationId(cursor.getString(4));
			msg.setSenderId(cursor.getString(5));
			msg.setTimestamp(cursor.getLong(6));
			msg.setCreatedAt(cursor.getLong(7));
			msg.setUpdateAt(cursor.getLong(8));
			Message.State state = Message.State.INITIALIZE;
			switch (cursor.getInt(9)) {
				case 1: {
					state = Message.State.SENDING;
					break;
				}
				case 2: {
					state = Message.State.SENT;
					break;
				}
				case 3: {
					state = Message.State.DELIVERED;
					break;
				}
				case 4: {
					state = Message.State.READ;
					break;
				}
			}
			msg.setState(state);
			msg.setType(cursor.getInt(10));
			msg.setFilePath(cursor.getString(11));
			msg.setThumbnail(cursor.getString(12));
			msg.setLatitude(cursor.getDouble(13));
			msg.setLongitude(cursor.getDouble(14));
			msg.setAddress(cursor.getString(15));
			msg.setSequence(cursor.getLong(16));

			msg.setMsgType(cursor.getInt(17));
      msg.setText(cursor.getString(18));
			msg.setFileUrl(cursor.getString(19));
			msg.setThumbnailUrl(cursor.getString(20));
			msg.setDuration(cursor.getInt(21));
			msg.setImageRatio(cursor.getFloat(22));
			msg.setContact(cursor.getString(23));
			msg.setFileName(cursor.getString(24));
			msg.setFileLength(cursor.getLong(25));
			msg.setClientId(cursor.getString(26));
			msg.setStickerCategory(cursor.getString(27));
			msg.setStickerName(cursor.getString(28));
			String customData = cursor.getString(29);
			if (customData != null) {
				try {
					msg.setCustomData(new JSONObject(customData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			int deleted = cursor.getInt(30);
			if (deleted == 0) {
				msg.setDeleted(false);
			} else {
				msg.setDeleted(true);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return msg;
	}

  /**
   * Returns the client's message with the highest server_created_at in the conversation, or null
   * when it has none.
   */
  public Message getLatestMessage(String convId, String clientId) {
    Message msg = null;
    Cursor cursor = readableDb.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? " +
        "ORDER BY server_created_at DESC LIMIT 1", new String[] {convId, clientId});
    if (cursor != null && cursor.moveToFirst()) {
			msg = new Message();
      msg.setReserved(cursor.getInt(0));
      msg.setId(cursor.getString(1));
      msg.setLocalId(cursor.getString(2));
      msg.setConversationLocalId(cursor.getString(3));
      msg.setConversationId(cursor.getString(4));
      msg.setSenderId(cursor.getString(5));
      msg.setTimestamp(cursor.getLong(6));
      msg.setCreatedAt(cursor.getLong(7));
      msg.setUpdateAt(cursor.getLong(8));
      Message.State state = Message.State.INITIALIZE;
      switch (cursor.getInt(9)) {
        case 1: {
          state = Message.State.SENDING;
          break;
        }
        case 2: {
          state = Message.State.SENT;
          break;
        }
        case 3: {
          state = Message.State.DELIVERED;
          break;
        }
        case 4: {
          state = Message.State.READ;
          break;
        }
      }
      msg.setState(state);
      msg.setType(cursor.getInt(10));
      msg.setFilePath(cursor.getString(11));
      msg.setThumbnail(cursor.getString(12));
      msg.setLatitude(cursor.getDouble(13));
      msg.setLongitude(cursor.getDouble(14));
      msg.setAddress(cursor.getString(15));
      msg.setSequence(cursor.getLong(16));

      msg.setMsgType(cursor.getInt(17));
      msg.setText(cursor.getString(18));
      msg.setFileUrl(cursor.getString(19));
      msg.setThumbnailUrl(cursor.getString(20));
      msg.setDuration(cursor.getInt(21));
      msg.setImageRatio(cursor.getFloat(22));
      msg.setContact(cursor.getString(23));
      msg.setFileName(cursor.getString(24));
      msg.setFileLength(cursor.getLong(25));
      msg.setClientId(cursor.getString(26));
			msg.setStickerCategory(cursor.getString(27));
			msg.setStickerName(cursor.getString(28));
      String customData = cursor.getString(29);
      if (customData != null) {
        try {
          msg.setCustomData(new JSONObject(customData));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
			int deleted = cursor.getInt(30);
			if (deleted == 0) {
				msg.setDeleted(false);
			} else {
				msg.setDeleted(true);
			}
    }
    if (cursor != null) {
      cursor.close();
    }
    return msg;
  }

	/**
	 * Returns the largest server_created_at among the given message ids, or 0 when none of them is
	 * stored. For example, three ids build "message_id IN(?,?,?) ORDER BY ...", and the arguments
	 * are conversation id, client id and then the three ids in that order.
	 */
	public long getMessageCreatedAt(String conversationId, String clientId, String[] messageIds) {
		String query = "SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? AND message_id IN(";
		for (int i = 0; i < messageIds.length; i++) {
			query = WebRtcUtils.concat(query, "?,");
		}
		// Drops the trailing comma from the placeholders. At least one id is required, because
		// with none the trim removes the opening parenthesis itself.
		query = WebRtcUtils.concat(query.substring(0, query.length() - 1), ") ORDER BY server_created_at DESC");
		List<String> args = new ArrayList<String>();
		args.add(conversationId);
		args.add(clientId);
		Collections.addAll(args, messageIds);
		String[] params = args.toArray(new String[args.size()]);
		Cursor cursor = readableDb.rawQuery(query, params);
		long createdAt = 0;
		if (cursor != null && cursor.moveToFirst()) {
			createdAt = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return createdAt;
	}

	/**
	 * Reports whether any participants row links this user to the conversation; the row contents
	 * are not read.
	 */
	public boolean hasParticipant(String conversationId, String clientId) {
		Cursor cursor = readableDb.rawQuery("SELECT * FROM participants WHERE conversation_id = ? AND user_id = ? ", new String[] {conversationId, clientId});
		boolean found = cursor != null && cursor.moveToFirst();
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	/**
	 * Adds one participants row unconditionally, since the table has no unique key; returns its
	 * row id.
	 */
	public long insertParticipant(String conversationId, String clientId, long receivedSeq, long seenSeq, String role) {
		ContentValues values = new ContentValues();
		values.put("conversation_id", conversationId);
		values.put("user_id", clientId);
		values.put("last_msg_received_seq", receivedSeq);
		values.put("last_msg_seen_seq", seenSeq);
		values.put("role", role);
		return writableDb.insert("participants", null, values);
	}

	/**
	 * Inserts all participants in one multi-row statement with both sequences set to "0". Each
	 * JSON object must provide "user" and "role". For example, two participants build
	 * "VALUES(?,?,?,?,?),(?,?,?,?,?);" with ten arguments, where row i fills args[5i] through
	 * args[5i+4]. The array needs at least one element, or the statement ends at VALUES.
	 */
	public void insertParticipants(String conversationId, JSONArray participants) {
		String query = "INSERT INTO participants(conversation_id,user_id,last_msg_received_seq,last_msg_seen_seq,role) VALUES";
		int n = participants.length();
    // five bind values per inserted row
    String[] args = new String[n * 5];
		for (int i = 0; i < n; i++) {
			query = WebRtcUtils.concat(query, "(?,?,?,?,?)");
			// The last row ends the statement with a semicolon; every other row is followed by a
			// comma.
			if (i == n - 1) {
				query = WebRtcUtils.concat(query, ";");
			} else {
				query = WebRtcUtils.concat(query, ",");
			}
			// If an element cannot be read, the error is logged. The slots set before the failing
			// read keep their values, and the rest of that row stays null.
			try {
				JSONObject p = participants.getJSONObject(i);
				args[i * 5] = conversationId;
				args[i * 5 + 1] = p.getString("user");
        args[i * 5 + 2] = "0";
        args[i * 5 + 3] = "0";
				args[i * 5 + 4] = p.getString("role");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		writableDb.execSQL(query, args);
	}

	/**
	 * Sets both sequences on every row matching the conversation and user, since participants can
	 * repeat.
	 */
	public void updateParticipantSeq(String conversationId, String userId, long receivedSeq, long seenSeq) {
		writableDb.execSQL("UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? WHERE conversation_id = ?  AND user_id =? ",
				new String[] {String.valueOf(receivedSeq), String.valueOf(seenSeq), conversationId, userId});
	}

	public void updateParticipantRole(String conversationId, String userId, String role) {
		writableDb.execSQL("UPDATE participants SET role = ? WHERE conversation_id = ?  AND user_id =? ",
				new String[] {role, conversationId, userId});
	}

	/**
	 * Changes only the received sequence, leaving last_msg_seen_seq as stored.
	 */
	public void updateReceivedSeq(String conversationId, String userId, long receivedSeq) {
		writableDb.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ?  AND user_id =? ",
				new String[] {String.valueOf(receivedSeq), conversationId, userId});
	}

  /**
   * Deletes the listed users from the conversation, building placeholders the same way as
   * getMessageCreatedAt, so at least one id is needed. Arguments are the conversation id followed
   * by the user ids.
   */
  public void deleteParticipants(String conversationId, String[] participants) {
    String query = "DELETE FROM participants WHERE conversation_id = ? AND user_id IN (";
    for (int i = 0; i < participants.length; i++) {
      query = WebRtcUtils.concat(query, "?,");
    }
    query = WebRtcUtils.concat(query.substring(0, query.length() - 1), ")");
    List<String> args = new ArrayList<String>();
    args.add(conversationId);
    Collections.addAll(args, participants);
    String[] params = args.toArray(new String[args.size()]);
    writableDb.execSQL(query, params);
  }

  /**
   * Deletes the client's messages with the listed server ids; needs at least one id, for the same
   * placeholder reason as getMessageCreatedAt.
   */
  public void deleteMessages(String conversationId, String clientId, String[] messageIds) {
    String query = "DELETE FROM messages WHERE conversation_id = ? AND user_id =? AND message_id IN (";
    for (int i = 0; i < messageIds.length; i++) {
      query = WebRtcUtils.concat(query, "?,");
    }
    query = WebRtcUtils.concat(query.substring(0, query.length() - 1), ")");
    List<String> args = new ArrayList<String>();
    args.add(conversationId);
    args.add(clientId);
    Collections.addAll(args, messageIds);
    String[] params = args.toArray(new String[args.size()]);
    writableDb.execSQL(query, params);
  }

	/**
	 * Returns the new row id, or -1 from the platform insert when user_id already exists.
	 */
	public long insertUser(User user) {
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("full_name", user.getName());
		values.put("avatar", user.getAvatarUrl());
		return writableDb.insert("users", null, values);
	}

	/**
	 * Changes name and avatar for an existing user_id; when no row exists, nothing is inserted.
	 */
	public void updateUser(User user) {
		ContentValues value = new ContentValues();
		value.put("full_name", user.getName());
		value.put("avatar", user.getAvatarUrl());
		writableDb.update("users", value, "user_id = ?", new String[] {user.getUserId()});
	}

  /**
   * Columns 2 and 3 are full_name and avatar. Returns null when the id is unknown.
   */
  public User getUser(String userId) {
    User user = null;
    Cursor cursor = readableDb.rawQuery("SELECT * FROM users WHERE user_id = ? ", new String[] {userId});
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        user = new User(userId);
        user.setName(cursor.getString(2));
        user.setAvatarUrl(cursor.getString(3));
      }
      cursor.close();
    }
    return user;
  }

  public List<ChatRequest> getChatRequests(String clientId) {
    List<ChatRequest> convs = new ArrayList<>();
    // The member columns start at 11: conversation_id (11), role (12), users.id (13),
    // users.user_id (14), full_name (15) and avatar (16). The user id therefore comes from users,
    // not from participants, and is null for a participant without a users row.
    String sql = "SELECT chatRequest.*,members.* FROM chatRequest " +
        "LEFT JOIN (SELECT participants.conversation_id,participants.role,users.* FROM participants LEFT JOIN users ON participants.user_id = users.user_id) AS members " +
        "ON chatRequest.conversation_id = members.conversation_id " +
        " WHERE chatRequest.user_id = ?  AND chatRequest.state = ? ORDER BY chatRequest.conversation_id,members.user_id ASC";
    // Only requests whose state is 1 are listed.
    String state = String.valueOf(1);
    Cursor cursor = readableDb.rawQuery(sql, new String[] {clientId, state});
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String convId = cursor.getString(1);
          String participantId = cursor.getString(14);
          // Rows are ordered by conversation id, so adjacent rows with the same id add
          // participants to the last request instead of creating a new one.
          if (convs.size() > 0 && convId.equals(convs.get(convs.size() - 1).getConversationId())) {
            ChatRequest request = convs.get(convs.size() - 1);
            User user = new User(participantId);
            user.setRole(cursor.getString(12));
            user.setName(cursor.getString(15));
            user.setAvatarUrl(cursor.getString(16));
            request.addParticipants(user);
          } else {
            ChatRequest conv = new ChatRequest();
            // The integer primary key is kept as a string; updateChatRequest binds it back as the
            // key.
            conv.setId(cursor.getString(0));
            conv.setConversationId(convId);
            conv.setState(cursor.getInt(2));
            conv.setName(cursor.getString(3));
            conv.setCreatedAt(cursor.getLong(4));
            conv.setUpdatedAt(cursor.getLong(5));
            conv.setUserId(cursor.getString(6));
            conv.setCustomerId(cursor.getString(7));
            conv.setChannelType(cursor.getInt(8));
            conv.setRequestType(cursor.getInt(9));
            conv.setTransferFrom(cursor.getString(10));

            List<User> parts = new ArrayList<User>();
            User user = new User(participantId);
            user.setRole(cursor.getString(12));
            user.setName(cursor.getString(15));
            user.setAvatarUrl(cursor.getString(16));
            parts.add(user);
            conv.setParticipants(parts);

            convs.add(conv);
          }
        } while (cursor.moveToNext());
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }
    // Orders requests by updated_at, newest first, replacing the SQL order.
    Collections.sort(convs, new Comparator<ChatRequest>() {
      @Override
      public int compare(ChatRequest lhs, ChatRequest rhs) {
        return Long.compare(rhs.getUpdatedAt(), lhs.getUpdatedAt());
      }
    });
    return convs;
  }

  /**
   * Returns the new row id, or -1 when the pair of conversation id and user id already has a
   * request.
   */
  public long insertChatRequest(ChatRequest request) {
    ContentValues values = new ContentValues();
    values.put("conversation_id", request.getConversationId());
    values.put("state", request.getState());
    values.put("name", request.getName());
    values.put("created_at", request.getCreatedAt());
    values.put("updated_at", request.getUpdatedAt());
    values.put("user_id", request.getUserId());
    values.put("customer_Id", request.getCustomerId());
    values.put("channel_type", request.getChannelType());
    values.put("request_type", request.getRequestType());
    values.put("transfer_from", request.getTransferFrom());
    return writableDb.insert("chatRequest", null, values);
  }

  /**
   * Changes only state, name and updated_at, found by the row id that getChatRequest or
   * getChatRequests stored in the request.
   */
  public void updateChatRequest(ChatRequest request) {
    ContentValues values = new ContentValues();
    values.put("state", request.getState());
    values.put("name", request.getName());
    values.put("updated_at", request.getUpdatedAt());
    writableDb.update("chatRequest", values, "id = ?", new String[] {request.getId()});
  }

  /**
   * Loads the request first and runs the participant query only if it exists. Returns null when
   * there is no request for the pair.
   */
  public ChatRequest getChatRequest(String conversationId, String userId) {
    ChatRequest request = null;
    Cursor cursor = readableDb.rawQuery("SELECT * FROM chatRequest WHERE conversation_id = ? AND user_id = ?", new String[] {conversationId, userId});
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        request = new ChatRequest();
        request.setId(cursor.getString(0));
        request.setConversationId(cursor.getString(1));
        request.setState(cursor.getInt(2));
        request.setName(cursor.getString(3));
        request.setCreatedAt(cursor.getLong(4));
        request.setUpdatedAt(cursor.getLong(5));
        request.setUserId(cursor.getString(6));
        request.setCustomerId(cursor.getString(7));
        request.setChannelType(cursor.getInt(8));
        request.setRequestType(cursor.getInt(9));
        request.setTransferFrom(cursor.getString(10));
      }
      if (!cursor.isClosed()) {
        cursor.close();
      }
    }

    if (request != null) {
      // The columns are users.id, users.user_id, full_name, avatar and then role. Participants are
      // matched on conversation_id only, and a participant without a users row gets a null id and
      // name.
      cursor = readableDb.rawQuery("SELECT users.*,role FROM participants " +
          "LEFT JOIN users ON participants.user_id = users.user_id WHERE conversation_id = ?", new String[] {conversationId});
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          List<User> parts = new ArrayList<User>();
          do {
            User user = new User(cursor.getString(1));
            user.setName(cursor.getString(2));
            user.setAvatarUrl(cursor.getString(3));
            user.setRole(cursor.getString(4));
            parts.add(user);
          } while (cursor.moveToNext());
          // Participants are set only when at least one row came back, so a request with none
          // keeps whatever participants the ChatRequest holds by default.
          request.setParticipants(parts);
        }
        cursor.close();
      }
    }
    return request;
  }

  /**
   * Removes only the chatRequest row; participants of the conversation are kept.
   */
  public void deleteChatRequest(String conversationId, String userId) {
    writableDb.execSQL("DELETE FROM chatRequest WHERE conversation_id = ? AND user_id = ?", new String[] {conversationId, userId});
  }
}
