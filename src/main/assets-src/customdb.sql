-- Regenerate: rm -f src/main/assets/customdb && sqlite3 src/main/assets/customdb < src/main/assets-src/customdb.sql
--
-- User data written by data/Database.kt: playlists (cusprogram) and their items (cuselement).
-- cus_temp1 = created timestamp text, cus_temp2 = profile id as text or NULL,
-- cus_temp3 = "scan" or "custom"; ele_name = item id as text. The profile table is created by
-- the app itself.

CREATE TABLE cusprogram (
    cus_id INTEGER PRIMARY KEY AUTOINCREMENT,
    cus_name TEXT,
    cus_temp1 TEXT,
    cus_temp2 TEXT,
    cus_temp3 TEXT
);

CREATE TABLE cuselement (
    ele_id INTEGER PRIMARY KEY AUTOINCREMENT,
    cus_id INTEGER,
    ele_name TEXT
);
