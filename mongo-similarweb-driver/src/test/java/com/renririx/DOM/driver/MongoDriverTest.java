/*
 * Runs the driver against a MongoDB server emulated in-process that has a replica set and two
 * users of one database. One server is shared by every test, while each test opens its own driver
 * on the same collection and empties it first, so the expected lists rely only on what that test
 * writes. The assertions read results back through the query cursors and flatten each document
 * into an "id name" or "id name age" string, in natural order.
 */
package com.renririx.DOM.driver;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.renririx.DOM.stub.MongoStub;

/**
 * J9 against the MongoDB stand-in (replica set rs0, users alice and b@b of database app).
 */
public class MongoDriverTest {

    /**
     * Static so the class-level setup starts it once and stops it once.
     */
    private static MongoStub mongo;
    private static String host;
    private MongoDriver driver;

    @BeforeClass
    public static void start() {
        // The second user's name and password hold '@', ':', '/', ' ' and '+', which the
        // replica-set test relies on to exercise URI encoding.
        mongo = new MongoStub(0, "rs0", asList("app:alice:secret", "app:b@b:p@ss:w/rd x+"));
        host = "127.0.0.1:" + mongo.getPort();
    }

    @AfterClass
    public static void stop() {
        mongo.close();
    }

    @Before
    public void connect() {
        driver = new MongoDriver(host, "alice", "secret", "app", "people");
        driver.connect();
        // An empty filter matches every document, so the current collection is cleared before each
        // test.
        driver.delete(new Document());
    }

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void connectsWithCredentialsAndReplicaSet() {
        // reserved characters in the user name and password are percent-encoded in the URI
        MongoDriver rs = new MongoDriver(host, "b@b", "p@ss:w/rd x+", "app", "people", "rs0");
        rs.connect();
        rs.insert(new Document("_id", 1).append("name", "Ann"));
        assertEquals(asList("1 Ann"), rows(rs.query()));
        rs.close();
        // The default connection sees the row written through the replica-set connection, so both
        // reached the same collection.
        assertEquals(asList("1 Ann"), rows(driver.query()));

        MongoDriver wrong = new MongoDriver(host, "alice", "guess", "app", "people", "null");
        // connect does not fail on bad credentials; the login error only surfaces on the first
        // cursor read below.
        wrong.connect();
        try {
            wrong.query().hasNext();
            fail("a wrong password must not log in");
        } catch (MongoSecurityException e) {
            // The security exception wraps the server's command error, and the test expects code
            // 18 on that cause.
            assertEquals(18, ((MongoCommandException) e.getCause()).getErrorCode());
        } finally {
            wrong.close();
        }
    }

    @Test
    public void insertQueryDeleteAndChangeCollection() {
        driver.insert(new Document("_id", 1).append("name", "Ann").append("age", 30));
        driver.insertMany(asList(new Document("_id", 2).append("name", "Bob").append("age", 30),
                new Document("_id", 3).append("name", "Cid").append("age", 40)));
        assertEquals(asList("1 Ann", "2 Bob", "3 Cid"), rows(driver.query()));
        assertEquals(asList("1 Ann", "2 Bob"), rows(driver.query(Filters.eq("age", 30))));

        // Only the first match in natural order goes: _id 1 is removed and _id 2, also age 30,
        // remains.
        driver.deleteOne(Filters.eq("age", 30));
        assertEquals(asList("2 Bob", "3 Cid"), rows(driver.query()));
        // A filter of age at least 30 matches both remaining rows, leaving the collection empty.
        driver.delete(Filters.gte("age", 30));
        assertEquals(asList(), rows(driver.query()));

        driver.insert(new Document("_id", 4).append("name", "Dee"));
        // The "Dee" row stays in the old collection, which the query after switching back proves.
        driver.changeCollection("pets");
        driver.insert(new Document("_id", 9).append("name", "Rex"));
        assertEquals(asList("9 Rex"), rows(driver.query()));
        driver.changeCollection("people");
        assertEquals(asList("4 Dee"), rows(driver.query()));
    }

    @Test
    public void updatesWrapFieldsInSetAndUpsert() {
        driver.insertMany(asList(new Document("_id", 1).append("name", "Ann").append("age", 30),
                new Document("_id", 2).append("name", "Bob").append("age", 30)));
        driver.update(Filters.eq("age", 30), new Document("name", "X"));
        // Age 30 survives, showing the given fields are applied through $set rather than replacing
        // the document.
        assertEquals(asList("1 X 30", "2 X 30"), full(driver.query()));
        driver.updateOne(Filters.eq("age", 30), new Document("name", "Y"));
        assertEquals(asList("1 Y 30", "2 X 30"), full(driver.query()));

        driver.update(Filters.eq("_id", 3), new Document("name", "New"), false);
        driver.updateOne(Filters.eq("_id", 3), new Document("name", "New"), false);
        // With upsert off and no _id 3 present, neither call inserts, so the count stays at 2.
        assertEquals(2, full(driver.query()).size());
        driver.update(Filters.eq("_id", 3), new Document("name", "Cid"), true);
        driver.updateOne(Filters.eq("_id", 4), new Document("name", "Dee"), true);
        driver.update(Filters.eq("age", 30), new Document("age", 31), true);
        // Upserts create _id 3 and 4 from the equality filter with only a name, so age prints
        // null; the age-30 upsert matches rows and inserts nothing.
        assertEquals(asList("1 Y 31", "2 X 31", "3 Cid null", "4 Dee null"), full(driver.query()));
    }

    @Test
    public void updatesWithoutSetTakeTheirOwnOperators() {
        driver.insertMany(asList(new Document("_id", 1).append("name", "Ann").append("age", 30),
                new Document("_id", 2).append("name", "Bob").append("age", 30)));
        driver.updateWithoutSet(Filters.eq("age", 30), new Document("$inc", new Document("age", 2)));
        // $inc adds 2 to each age-30 row: 30 becomes 32.
        assertEquals(asList("1 Ann 32", "2 Bob 32"), full(driver.query()));
        driver.updateOneWithoutSet(Filters.eq("age", 32), new Document("$unset", new Document("name", "")));
        // $unset removes the field, so the missing name prints as null.
        assertEquals(asList("1 null 32", "2 Bob 32"), full(driver.query()));

        driver.updateWithoutSet(Filters.eq("_id", 3), new Document("$setOnInsert", new Document("name", "Cid")), true);
        driver.updateOneWithoutSet(Filters.eq("_id", 4), new Document("$set", new Document("age", 7)), true);
        driver.updateOneWithoutSet(Filters.eq("_id", 5), new Document("$set", new Document("age", 8)), false);
        driver.updateWithoutSet(Filters.eq("_id", 3), new Document("$setOnInsert", new Document("name", "Z")), true);
        // The second $setOnInsert matches the existing _id 3 and is ignored, so the name stays
        // "Cid"; _id 5 is absent because upsert was off.
        assertEquals(asList("1 null 32", "2 Bob 32", "3 Cid null", "4 null 7"), full(driver.query()));
    }

    private static List<String> rows(MongoCursor<Document> cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.hasNext()) {
            Document d = cursor.next();
            // A missing field is printed as "null" by string concatenation.
            rows.add(d.get("_id") + " " + d.get("name"));
        }
        return rows;
    }

    private static List<String> full(MongoCursor<Document> cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.hasNext()) {
            Document d = cursor.next();
            // Same as rows but adds age, which the update tests need to see kept or changed
            // values.
            rows.add(d.get("_id") + " " + d.get("name") + " " + d.get("age"));
        }
        return rows;
    }
}
