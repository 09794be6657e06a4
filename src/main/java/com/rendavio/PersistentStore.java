package com.rendavio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rendavio.models.Game;
import com.rendavio.models.Playlist;
import com.rendavio.models.PlaylistItems;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for games, game responses, playlist items and playlists. Every method reads and
 * writes through the single writable handle opened in the constructor.
 */
public class PersistentStore extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, while
     * onCreate runs only when no database file exists yet. Each new version needs its own case in
     * onUpgrade.
     */
    private static final int DATABASE_VERSION = 4; // When tables change make sure to update this version by 1
    private static final String DATABASE_NAME = "RendaVio.db";
    private static PersistentStore mInstance = null;
    private SQLiteDatabase db = null;
    private String TAG = "Persistent_Store";
    private final Context mContext;

    public PersistentStore(Context context)
    {
        //1. Pass the database name and version number to the superclass constructor by super keyword.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Opening here makes onCreate or onUpgrade run during construction.
        db = getWritableDatabase();

        Log.e(TAG, "Current DB: "+ DATABASE_VERSION);
    }
    /**
     * Returns one shared store per process. Later calls ignore their context argument.
     */
    public static PersistentStore getInstance(Context ctx)
    {
        if (mInstance == null)
        {
            // The application context is kept so the shared instance does not hold on to the
            // Activity or Service that first asked for it.
            mInstance = new PersistentStore(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Runs once, when the database file is first created, and builds all four tables at the
     * current schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // SQL statement to create games table
        String CREATE_GAMES_TABLE =
                "CREATE TABLE rendavio_games(" +
                        "game_id INTEGER PRIMARY KEY," +
                        "playlist_id INTEGER, " +
                        "player_id INTEGER, " +
                        "player_profile_image_id INTEGER, " +
                        "player_name TEXT, " +
                        "player_score INTEGER, " +
                        "opponent_id INTEGER, " +
                        "opponent_profile_image_id INTEGER, " +
                        "opponent_name TEXT, " +
                        "opponent_score INTEGER, " +
                        "playlist_type INTEGER, " +
                        "turn INTEGER, " +
                        "playlist_item_list TEXT" +
                        ")";

        // create games table
        db.execSQL(CREATE_GAMES_TABLE);


        // SQL statement to create playlist items table
        String CREATE_PLAYLIST_ITEMS_TABLE =
                "CREATE TABLE rendavio_playlist_item(" +
                        "id INTEGER PRIMARY KEY," +
                        "playlist_id INTEGER," +
                        "yt_id TEXT," +
                        "answer TEXT," +
                        "answer_set TEXT" +
                        ")";

        // create playlist items table
        db.execSQL(CREATE_PLAYLIST_ITEMS_TABLE);


        // SQL statement to create game responses
        String CREATE_GAME_RESPONSES_TABLE =
                "CREATE TABLE rendavio_game_responses(" +
                        "id INTEGER PRIMARY KEY, " +
                        "playlist_item_id INTEGER, " +
                        "question_answer TEXT, " +               // Question answer
                        "user_answer TEXT, " +                   // User answer
                        "user_correct_flag INTEGER, " +          // User correct flag
                        "reponse_time INTEGER, " +               // time of response
                        "qustion_answer_set TEXT" +              // Response choice set
                        ")";

        // create game responses table
        db.execSQL(CREATE_GAME_RESPONSES_TABLE);

        // SQL statement to create playlists table
        String CREATE_PLAYLISTS_TABLE =
                "CREATE TABLE rendavio_playlists(" +
                        "id INTEGER PRIMARY KEY," +
                        "name TEXT," +
                        "artist TEXT," +
                        "type INTEGER," +
                        "level INTEGER," +
                        "coins INTEGER," +
                        "purchased INTEGER," +
                        "status INTEGER" +
                        ")";
        // create playlists table
        db.execSQL(CREATE_PLAYLISTS_TABLE);


    } // function

    /**
     * Tables are rebuilt rather than altered, so every upgrade loses the rows of each table it
     * touches.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // NOTE: This takes advantage of no break statements by allowing the switch statement
        // to fall through

        // There is something to change
        if (newVersion != oldVersion)
        {
            // Log that a DB change was detected
            Log.e(TAG, "DB Change Detected");
            Log.e(TAG, "Upgrading to DB "+ newVersion);

            // Execution enters at the case of the first version after oldVersion and falls through
            // every later case down to the break. For example, oldVersion 1 rebuilds responses,
            // games and playlists, oldVersion 2 games and playlists, and oldVersion 3 only playlists.
            switch (oldVersion + 1)
            {
                case 2:

                    // SQL statement to drop game_responses table
                    String DROP_GAME_RESPONSES_TABLE2 =
                            "DROP TABLE IF EXISTS rendavio_game_responses";

                    // DROP discards every stored response, and the table comes back empty. IF
                    // EXISTS lets this step run even when the table was never created.
                    db.execSQL(DROP_GAME_RESPONSES_TABLE2);

                    // SQL statement to create game responses
                    String CREATE_GAME_RESPONSES_TABLE2 =
                            "CREATE TABLE rendavio_game_responses(" +
                                    "id INTEGER PRIMARY KEY, " +
                                    "playlist_item_id INTEGER, " +
                                    "question_answer TEXT, " +               // Question answer
                                    "user_answer TEXT, " +                   // User answer
                                    "user_correct_flag INTEGER, " +          // User correct flag
                                    "reponse_time INTEGER, " +               // time of response
                                    "qustion_answer_set TEXT" +              // Response choice set
                                    ")";

                    // trigger next update in our switch
                    db.execSQL(CREATE_GAME_RESPONSES_TABLE2);


                case 3:

                    String DROP_GAMES_TABLE3 =
                            "DROP TABLE IF EXISTS rendavio_games";
                    // Dropping the games table discards every saved game, and rows only come back
                    // through setGameList or setGame.
                    db.execSQL(DROP_GAMES_TABLE3);


                    // This schema must stay identical to the one in onCreate, because fresh
                    // installs get their tables from onCreate and upgraded installs from here.
                    // get_game reads these columns by position.
                    String CREATE_GAMES_TABLE3 =
                            "CREATE TABLE rendavio_games(" +
                                    "game_id INTEGER PRIMARY KEY," +
                                    "playlist_id INTEGER, " +
                                    "player_id INTEGER, " +
                                    "player_profile_image_id INTEGER, " +
                                    "player_name TEXT, " +
                                    "player_score INTEGER, " +
                                    "opponent_id INTEGER, " +
                                    "opponent_profile_image_id INTEGER, " +
                                    "opponent_name TEXT, " +
                                    "opponent_score INTEGER, " +
                                    "playlist_type INTEGER, " +
                                    "turn INTEGER, " +
                                    "playlist_item_list TEXT" +
                                    ")";

                    // trigger next update in our switch
                    db.execSQL(CREATE_GAMES_TABLE3);


                case 4:
                    // SQL statement to drop playlist table
                    String DROP_PLAYLISTS_TABLE4 =
                            "DROP TABLE IF EXISTS rendavio_playlists";

                    // Dropping the playlists table also discards the purchased flags written by
                    // setPurchased.
                    db.execSQL(DROP_PLAYLISTS_TABLE4);

                    // SQL statement to create playlists table
                    String CREATE_PLAYLISTS_TABLE4 =
                            "CREATE TABLE rendavio_playlists(" +
                                    "id INTEGER PRIMARY KEY," +
                                    "name TEXT," +
                                    "artist TEXT," +
                                    "type INTEGER," +
                                    "level INTEGER," +
                                    "coins INTEGER," +
                                    "purchased INTEGER," +
                                    "status INTEGER" +
                                    ")";

                    db.execSQL(CREATE_PLAYLISTS_TABLE4);

                    // This break ends the fall-through, so a case for a later version has to sit
                    // above it to run after case 4.
                    break;

                default:
                    // do nothing
                    break;

            } // switch for upgrade


        } // DB change

    } // on upgrade

/*
 * Games Table Handler
 */
    // set game list
    public void setGameList(List<Game> game_list)
    {
        // Delete existing games from Games table in local db
        db.delete("rendavio_games", null, null);

        // Set new games in Games table in local db
        for (int i = 0; i < game_list.size(); i++)
        {
            // Replaces the whole table because the delete above runs first, so an empty list
            // leaves no games stored. game_id is the primary key: a second game with the same id
            // makes insert return -1 instead of throwing, and the first one stays.
            Game game = game_list.get(i);
            ContentValues values = new ContentValues();
            values.put("game_id", game.getGame_id());
            values.put("playlist_id", game.getPlaylist_id());
            values.put("player_id", game.getPlayer_id());
            values.put("player_profile_image_id", game.getPlayer_profile_image_id());
            values.put("player_name", game.getPlayer_name());
            values.put("player_score", game.getPlayer_score());
            values.put("opponent_id", game.getOpponent_id());
            values.put("opponent_profile_image_id", game.getOpponent_profile_image_id());
            values.put("opponent_name", game.getOpponent_name());
            values.put("opponent_score", game.getOpponent_score());
            values.put("playlist_type", game.getPlaylist_type());
            values.put("turn", game.getTurn());
            values.put("playlist_item_list", game.getPlaylist_item_list());
            // Insert row
            db.insert("rendavio_games", null, values);
        }
    }
    // set single game
    public void setGame(Game game)
    {
        // Inserts only. If a row with this game_id already exists, the insert fails and the stored
        // game is left unchanged.
        ContentValues values = new ContentValues();
        values.put("game_id", game.getGame_id());
        values.put("playlist_id", game.getPlaylist_id());
        values.put("player_id", game.getPlayer_id());
        values.put("player_profile_image_id", game.getPlayer_profile_image_id());
        values.put("player_name", game.getPlayer_name());
        values.put("player_score", game.getPlayer_score());
        values.put("opponent_id", game.getOpponent_id());
        values.put("opponent_profile_image_id", game.getOpponent_profile_image_id());
        values.put("opponent_name", game.getOpponent_name());
        values.put("opponent_score", game.getOpponent_score());
        values.put("playlist_type", game.getPlaylist_type());
        values.put("turn", game.getTurn());
        values.put("playlist_item_list", game.getPlaylist_item_list());
        // Insert row
        db.insert("rendavio_games", null, values);
    }



/*
 * Game Response Table Handler
 */
    // set single game response
    public void setGameResponse(int playlist_item_id, String question_answer, String user_answer,
                               int userCorrectFlag, int reponse_time, String qustion_answer_set)
    {

        // Set values to save to game responses table
        ContentValues values = new ContentValues();

        // No id is given, so SQLite assigns the primary key of each new response row.
        values.put("playlist_item_id", playlist_item_id);
        values.put("question_answer", question_answer);
        values.put("user_answer", user_answer);
        values.put("user_correct_flag", userCorrectFlag);
        values.put("reponse_time", reponse_time);
        values.put("qustion_answer_set", qustion_answer_set);

        // Insert row into responses table
        db.insert("rendavio_game_responses", null, values);
    }

    // Clear game responses
    public void clearGameResponse()
    {
        // Clear existing Responses
        db.delete("rendavio_game_responses", null, null);
    }



/*
 *  PlayListItem Table Handler
 */
    // set all playlist items
    public void setPlayListItems(List<PlaylistItems> playlist_list)
    {
        // The table is cleared before inserting, so the stored items always match the last list
        // passed in. Item ids are the primary key, and a repeated id keeps only the first item.
        String TABLE_PLAYLIST_ITEMS = "rendavio_playlist_item";

        // Delete existing playlist items
        db.delete(TABLE_PLAYLIST_ITEMS, null, null);

        // Insert new playlist items
        for (int i = 0; i < playlist_list.size(); i++)
        {
            ContentValues values = new ContentValues();
            PlaylistItems playlist = playlist_list.get(i);

            values.put("id", playlist.getPlaylist_item_id());
            values.put("playlist_id", playlist.getPlaylist_id());
            values.put("yt_id", playlist.getVideo_id());
            values.put("answer", playlist.getAnswer());
            values.put("answer_set", playlist.getAnswer_set());

            // Insert row
            db.insert(TABLE_PLAYLIST_ITEMS, null, values);
        }
    }

    // get PlayListItem Update Flag
    // Compare number of items locally to remote count
    public boolean getPlayListItemsUpdateFlag(int remotePlayListItemCount)
    {
        // Initialize defaults
        boolean updateFlag = true;
        // Returns true unless the table exists and holds exactly the remote count. For example, 40
        // local against 40 remote gives false, while 40 against 41 or a missing table gives true.
        // Only counts are compared, so changed items with an unchanged count are not detected.
        int localPlayListItemCount = 0;
        boolean playlistItemTableExists = false;
        Cursor cursor;

        // check to see if playlistItem table exists in local db
        String qry = "SELECT DISTINCT tbl_name from sqlite_master where tbl_name = 'rendavio_playlist_item'";
        cursor = db.rawQuery(qry, null);
        // sqlite_master holds one row per table, so any row here means the table exists.
        if(cursor != null)
        {
            if(cursor.getCount()>0)
            {
                // table exists
                playlistItemTableExists = true;
            }
            cursor.close();
        }

        // Only check for item sync if local exists
        if ( playlistItemTableExists )
        {
            // check the count of the local playlist items
            String countQuery = "SELECT count(*) as count FROM rendavio_playlist_item";
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null)
            {
                cursor.moveToFirst();
                localPlayListItemCount = cursor.getInt(0);
                cursor.close();
            }

            // Compare local to remote
            if (localPlayListItemCount == remotePlayListItemCount)
            {
                updateFlag = false;
            }
        }// playlistItemTableExists

        return updateFlag;

    }// getPlayListItemsUpdateFlag



/*
 * PlayList Table Handler
 */
    // set all playlists
    public void setPlayList(List<Playlist> playlist_list)
    {
        // Each playlist's purchased value is written as the list gives it, so a flag set earlier
        // by setPurchased survives only if the list carries it.
        String tableName = "rendavio_playlists";

        // Delete existing playlists
        db.delete(tableName, null, null);

        // Insert new playlists
        for (int i = 0; i < playlist_list.size(); i++)
        {
            ContentValues values = new ContentValues();
            Playlist playlist = playlist_list.get(i);

            values.put("id", playlist.getId());
            values.put("name", playlist.getName());
            values.put("artist", playlist.getArtist());
            values.put("type", playlist.getType());
            values.put("level", playlist.getLevel());
            values.put("coins", playlist.getCoins());
            values.put("purchased", playlist.getPurchased());
            values.put("status", playlist.getStatus());

            // Insert row
            db.insert(tableName, null, values);
        }
    }

    // Mark playlist as purchased
    public void setPurchased(int playlist_id)
    {
        // Sql query
        String selectQuery = "UPDATE rendavio_playlists SET purchased = 1 WHERE id = " + playlist_id;

        // Set cursor; moving it runs the update
        Cursor cu = db.rawQuery(selectQuery, null);
        cu.moveToFirst();
        cu.close();
    }




/*
 * Game Table Handler
 */
    // get game from local db
    public Game get_game(int game_id)
    {
        // Initialize default game item
        int playlist_id  = 0;
        // These defaults are used when no row matches. The returned Game then has the requested id
        // with zero numbers and null strings, and is never null.
        int player_id  = 0;
        int player_profile_image_id = 0;
        String player_name = null;
        int player_score = 0;
        int opponent_id = 0;
        int opponent_profile_image_id = 0;
        String opponent_name = null;
        int opponent_score = 0;
        int playlist_type = 0;
        int turn = 0;
        String playlist_item_list = null;

        // Sql query
        String selectQuery = "SELECT  * FROM rendavio_games WHERE game_id = " + game_id;

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Collect data from game table
        if (cursor != null && cursor.moveToFirst())
        {
            // Indexes follow the column order of CREATE TABLE rendavio_games: 0 is game_id, 1
            // playlist_id, up to 12 for playlist_item_list. Reordering columns there changes what
            // these reads return.
            playlist_id = cursor.getInt(1);
            player_id = cursor.getInt(2);
            player_profile_image_id = cursor.getInt(3);
            player_name = cursor.getString(4);
            player_score = cursor.getInt(5);
            opponent_id = cursor.getInt(6);
            opponent_profile_image_id = cursor.getInt(7);
            opponent_name = cursor.getString(8);
            opponent_score = cursor.getInt(9);
            playlist_type = cursor.getInt(10);
            turn = cursor.getInt(11);
            playlist_item_list = cursor.getString(12);
        }

        // Close cursor
        cursor.close();

        // return game
        Game game = new Game(game_id, playlist_id, player_id, player_profile_image_id,
                player_name, player_score, opponent_id, opponent_profile_image_id,
                opponent_name, opponent_score, playlist_type, turn, playlist_item_list);

        return game;
    }

/*
 * PlayList Items Table Handler
 */
    // get video detail list by playlist id
    public List<PlaylistItems> getAllVideos(int playlist_id)
    {
        // Returns an empty list when the playlist has no items. Column 1 is not read because the
        // playlist_id argument is the value matched.
        List<PlaylistItems> playlist_list = new ArrayList<PlaylistItems>();

        // Sql query
        String selectQuery = "SELECT * FROM rendavio_playlist_item WHERE playlist_id = " + playlist_id;

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // loop through items for playlist
        if (cursor.moveToFirst())
        {
            do
            {
                int playlist_item_id = cursor.getInt(0);
                String video_id = cursor.getString(2);
                String answer = cursor.getString(3);
                String answer_set = cursor.getString(4);

                PlaylistItems playlist = new PlaylistItems(playlist_item_id, playlist_id, video_id, answer, answer_set);

                playlist_list.add(playlist);
            }
            while (cursor.moveToNext());
        } // if

        cursor.close();

        return playlist_list;
    } // get all videos

    // get playlist item
    public PlaylistItems getPlayListItem(int playlist_item_id)
    {
        // Stays null when no item has this id. id is the primary key, so the loop sees at most one
        // row.
        PlaylistItems playlist_item = null;

        // Sql query
        String selectQuery = "SELECT * FROM rendavio_playlist_item WHERE id = " + playlist_item_id;

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // loop through matching items
        if (cursor.moveToFirst())
        {
            do
            {
                int playlist_id = cursor.getInt(1);
                String video_id = cursor.getString(2);
                String answer = cursor.getString(3);
                String answer_set = cursor.getString(4);

                playlist_item = new PlaylistItems(playlist_item_id, playlist_id, video_id, answer, answer_set);
            }
            while (cursor.moveToNext());
        } // if

        cursor.close();

        return playlist_item;
    } // get playlist item


/*
 * PlayList Table Handler
 */
    // Get my playlists
    public List<Playlist> getMyPlaylist()
    {
        // Only playlists with purchased equal to 1 are returned, in no guaranteed order, and the
        // list is empty when there are none.
        List<Playlist> playlist_list = new ArrayList<Playlist>();

        // Sql query
        String selectQuery = "SELECT * FROM rendavio_playlists WHERE purchased = 1";

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                // Numbers are read as text and parsed, so each numeric column must hold an
                // integer. A NULL comes back as null, and parseInt then throws
                // NumberFormatException.
                int playlist_id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                int type = Integer.parseInt(cursor.getString(3));
                int level = Integer.parseInt(cursor.getString(4));
                int coins = Integer.parseInt(cursor.getString(5));
                int purchased = Integer.parseInt(cursor.getString(6));
                int status = Integer.parseInt(cursor.getString(7));

                Playlist playlist = new Playlist(playlist_id, name, artist, type, level, coins, purchased, status);

                playlist_list.add(playlist);

            }
            while (cursor.moveToNext());
        } // if

        cursor.close();

        return playlist_list;
    }// get my playlists

    // Get all playlists
    public List<Playlist> getAllPlaylists(int mType)
    {
        // Filter by type by default
        String playlistTypeFilter = " WHERE type = "+ mType;

        // Do not filter by type
        if (mType == 0)
        {
            // A type of 0 means every type is returned.
            playlistTypeFilter = "";
        }

        // The status 2 filter runs in Java after the query, so rows with any status are still read
        // and parsed, and a NULL in any of them throws. Results come ordered by coins ascending,
        // then by name.
        List<Playlist> playlist_list = new ArrayList<Playlist>();

        // Sql query
        String selectQuery = "SELECT * FROM rendavio_playlists"+ playlistTypeFilter +" ORDER BY coins ASC, name ASC";

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                int playlist_id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                int type = Integer.parseInt(cursor.getString(3));
                int level = Integer.parseInt(cursor.getString(4));
                int coins = Integer.parseInt(cursor.getString(5));
                int purchased = Integer.parseInt(cursor.getString(6));
                int status = Integer.parseInt(cursor.getString(7));

                Playlist playlist = new Playlist(playlist_id, name, artist, type, level, coins, purchased, status);

                // Only keep playlists with status 2
                if (status == 2)
                {
                    playlist_list.add(playlist);
                }

            }
            while (cursor.moveToNext());
        } // if

        cursor.close();

        return playlist_list;
    }// get_all_playlists


    // Get playlists by type
    public List<Playlist> getPlaylistByType(int type)
    {
        List<Playlist> playlist_list = new ArrayList<Playlist>();

        // Sql query
        String selectQuery = "SELECT * FROM rendavio_playlists WHERE type = "+ type +" AND purchased = 1";

        // Set cursor
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst())
        {
            do
            {
                int playlist_id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                String artist = cursor.getString(2);
                // Column 3 is skipped because every row matches the type argument.
                int level = Integer.parseInt(cursor.getString(4));
                int coins = Integer.parseInt(cursor.getString(5));
                int purchased = Integer.parseInt(cursor.getString(6));
                int status = Integer.parseInt(cursor.getString(7));

                Playlist playlist = new Playlist(playlist_id, name, artist, type, level, coins, purchased, status);

                // add to list
                playlist_list.add(playlist);
            }
            while (cursor.moveToNext());
        } // if

        cursor.close();

        return playlist_list;
    }// get playlist type

} // class
