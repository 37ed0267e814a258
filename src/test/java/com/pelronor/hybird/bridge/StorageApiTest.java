/*
 * Covers prefs and database methods. db() adds name test.db to the params and returns data of the
 * latest callback; sql() puts the statement inside JSON quotes without escaping, so a statement
 * holding a double quote would break the params.
 */
package com.pelronor.hybird.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelronor.hybird.AppDriver;
import com.pelronor.hybird.md.engine.util.PropertyCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageApiTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver().launch();
    }

    private JSONObject db(String method, String params) throws Exception {
        driver.call("md", method, "{\"name\":\"test.db\"" + params + "}");
        return driver.callback(driver.lastCallbackId()).getJSONObject("data");
    }

    private JSONObject sql(String method, String sql) throws Exception {
        return db(method, ",\"sql\":\"" + sql + "\"");
    }

    @Test
    public void prefsSetGetRemoveOneAndAll() throws Exception {
        assertEquals("", driver.call("md", "setPrefs", null));
        assertEquals("v1", driver.call("md", "setPrefs", "{\"key\":\"k1\",\"value\":\"v1\"}"));
        // The stored raw value differs from v1 while getPrefs returns v1, so values are kept in a
        // transformed form.
        assertNotEquals("v1", PropertyCache.getRawString(driver.app, "k1"));
        driver.call("md", "setPrefs", "{\"key\":\"k2\",\"value\":\"v2\"}");
        assertEquals("v1", driver.call("md", "getPrefs", "{\"key\":\"k1\"}"));
        driver.call("md", "removePrefs", "{\"key\":\"k1\"}");
        assertEquals("", driver.call("md", "getPrefs", "{\"key\":\"k1\"}"));
        assertEquals("v2", driver.call("md", "getPrefs", "{\"key\":\"k2\"}"));
        // removePrefs without a key clears every pref.
        driver.call("md", "removePrefs", "{}");
        assertEquals("", driver.call("md", "getPrefs", "{\"key\":\"k2\"}"));
    }

    @Test
    public void databaseSqlTransactionsAndErrors() throws Exception {
        // Without a name openDatabase answers status false; callSync returns the same kind of JSON
        // directly instead of through a callback.
        driver.call("md", "openDatabase", "{}");
        assertEquals("{\"status\":false}", driver.callback(driver.lastCallbackId()).getString("data"));
        assertEquals("{\"status\":true}", driver.callSync("md", "openDatabase", "{\"name\":\"test.db\"}"));
        assertTrue(sql("executeSql", "create table t(id integer, name text)").getBoolean("status"));
        sql("executeSql", "insert into t values(1, 'a')");
        db("transaction", ",\"operation\":\"begin\"");
        sql("executeSql", "insert into t values(2, 'b')");
        // The rollback discards row 2, and the committed row 3 has a null name, which the row JSON
        // leaves out, so row 3 appears as only its id.
        assertTrue(db("transaction", ",\"operation\":\"rollback\"").getBoolean("status"));
        db("transaction", ",\"operation\":\"begin\"");
        sql("executeSql", "insert into t values(3, null)");
        db("transaction", ",\"operation\":\"commit\"");
        assertEquals("[{\"id\":1,\"name\":\"a\"},{\"id\":3}]", sql("selectSql", "select * from t order by id").getJSONArray("data").toString());
        assertEquals("{\"data\":[{\"n\":2}]}", driver.callSync("md", "selectSql", "{\"name\":\"test.db\",\"sql\":\"select count(*) n from t\"}"));

        // SQL errors come back as data.msg holding the database's message, which names the missing
        // table.
        assertTrue(sql("executeSql", "insert into nope values(1)").getString("msg").contains("nope"));
        assertTrue(sql("selectSql", "select * from nope").getString("msg").contains("nope"));
        assertTrue(db("closeDatabase", "").getBoolean("status"));
        // A second close answers false, and executing on a closed database answers with msg.
        assertFalse(db("closeDatabase", "").getBoolean("status"));
        assertTrue(sql("executeSql", "select 1").has("msg"));
    }
}
