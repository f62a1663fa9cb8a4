/*
 * Defines the Room tables, the DAOs that read them, and a single database instance shared by the
 * whole process. There is one point ledger row, search engines keyed by name, and interests with
 * keyword lists. getDatabase builds the database on the first call and adds the Seed callback.
 * When the database file is first created, Seed writes ledger row 0 with 0 XP, three engines and
 * three interests. The Flow-returning queries emit again whenever Room sees their table change.
 */
package app.searchwith.shared.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

@Entity
data class PointLedger(@PrimaryKey val id: Int = 0, val totalXP: Int = 0)

@Entity
data class SearchEngine(@PrimaryKey val name: String, val iconResName: String)

/** An interest and the comma-separated words that put a query in it. */
@Entity
data class Interest(@PrimaryKey val name: String, val keywords: String)

@Dao
interface PointDao {
    /**
     * Only row id 0 is read, and Seed inserts that row on creation; if the row is missing, the
     * Flow emits null.
     */
    @Query("SELECT * FROM PointLedger WHERE id = 0")
    fun getPointLedger(): Flow<PointLedger?>
}

@Dao
interface SearchEngineDao {
    @Query("SELECT * FROM SearchEngine WHERE name = :name")
    suspend fun getEngineByName(name: String): SearchEngine?
}

@Dao
interface InterestDao {
    @Query("SELECT * FROM Interest")
    fun getAllInterests(): Flow<List<Interest>>
}

@Database(entities = [PointLedger::class, SearchEngine::class, Interest::class], version = 1, exportSchema = false)
abstract class SearchDatabase : RoomDatabase() {
    abstract fun pointDao(): PointDao
    abstract fun searchEngineDao(): SearchEngineDao
    abstract fun interestDao(): InterestDao

    companion object {
        @Volatile
        private var instance: SearchDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): SearchDatabase = instance ?: synchronized(this) {
            // Using applicationContext keeps the long-lived singleton from holding on to whatever
            // Activity or Service called it.
            instance ?: Room.databaseBuilder(context.applicationContext, SearchDatabase::class.java, "searchwith.db")
                .addCallback(Seed).build().also { instance = it }
        }
    }

    /** Puts in the starting data as the database is created, before any query. */
    private object Seed : Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            // onCreate runs only when the database file is first created, not on later opens, so
            // editing these rows has no effect on a database that already exists.
            db.execSQL("INSERT INTO PointLedger VALUES (?, ?)", arrayOf(0, 0))
            mapOf("SearchWith AI" to "searchwith", "Google" to "google", "Bing" to "bing")
                .forEach { db.execSQL("INSERT INTO SearchEngine VALUES (?, ?)", arrayOf(it.key, it.value)) }
            mapOf("Technology" to "android,laptop,software,kotlin", "Travel" to "flight,hotel,trip", "Food" to "recipe,pizza,restaurant")
                .forEach { db.execSQL("INSERT INTO Interest VALUES (?, ?)", arrayOf(it.key, it.value)) }
        }
    }
}
