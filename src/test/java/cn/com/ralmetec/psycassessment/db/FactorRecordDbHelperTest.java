/*
 * Checks FactorRecordDbHelper against whichever user SettingsManager holds as logged in. Factor
 * JSON and answers written as one user are invisible to another user and come back when the first
 * user logs in again. The second test shows that nothing is stored when no one is logged in, when
 * the factor id is negative or when the JSON is empty.
 */
package cn.com.ralmetec.psycassessment.db;

import cn.com.ralmetec.psycassessment.AppTestBase;
import cn.com.ralmetec.psycassessment.manager.SettingsManager;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.User;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 24: the local answer store, kept per logged-in user. */
public class FactorRecordDbHelperTest extends AppTestBase {

    /**
     * Only the id and phone are set. For id 1 the phone is 13900000001.
     */
    private static void loginAs(long id) {
        User user = new User();
        user.id = id;
        user.phone = "1390000000" + id;
        SettingsManager.saveLoginUser(user);
    }

    @Test
    public void factorsAndAnswersAreSavedReplacedReadAndDeletedPerUser() {
        FactorRecordDbHelper db = new FactorRecordDbHelper(app);
        loginAs(1);
        db.addFactor(7, "{\"v\":1}");
        // A second write for factor 7 replaces the first, so the read returns the v:2 JSON.
        db.addFactor(7, "{\"v\":2}");
        assertEquals("{\"v\":2}", db.getFactorJsonByFactorId(7));

        // Question 70 is answered twice: the first call returns 1, and the second returns 2 and
        // replaces that answer. The read-back therefore holds two records with library id 3. The
        // first record carries answer index 1, score 4.0 and time 6 from the second call.
        assertEquals(1, db.addRecord(7, 3, 70, 0, 2, 5));
        assertEquals(2, db.addRecord(7, 3, 70, 1, 4, 6));
        assertEquals(1, db.addRecord(7, 3, 71, 2, 1, 1));
        Record.RecordAdd add = db.getRecordAddByFactorId(7);
        assertEquals(3, add.libraryId);
        assertEquals(2, add.recordList.size());
        assertEquals(4.0, add.recordList.get(0).score, 0);
        assertEquals(6, add.recordList.get(0).costTime);
        assertEquals(List.of(1), add.recordList.get(0).answerIndex);
        assertEquals(List.of(2), add.recordList.get(1).answerIndex);

        loginAs(2);
        assertNull(db.getFactorJsonByFactorId(7));
        // Another user gets an empty list, not null.
        assertTrue(db.getRecordAddByFactorId(7).recordList.isEmpty());

        loginAs(1);
        assertTrue(db.deleteRecordByFactorId(7));
        assertTrue(db.deleteFactorByFactorId(7));
        assertTrue(db.getRecordAddByFactorId(7).recordList.isEmpty());
        assertNull(db.getFactorJsonByFactorId(7));
    }

    @Test
    public void nothingIsStoredWithoutALoggedInUserOrWithBadIds() {
        FactorRecordDbHelper db = new FactorRecordDbHelper(app);
        // With no logged-in user, reads give null rather than an empty RecordAdd, and writes and
        // deletes report failure.
        SettingsManager.destroyLogin();
        assertEquals(0, db.addRecord(7, 3, 70, 0, 2, 5));
        assertNull(db.getRecordAddByFactorId(7));
        assertFalse(db.deleteFactorByFactorId(7));
        loginAs(1);
        assertEquals(0, db.addRecord(-1, 3, 70, 0, 2, 5));
        db.addFactor(8, "");
        assertNull(db.getFactorJsonByFactorId(8));
    }
}
