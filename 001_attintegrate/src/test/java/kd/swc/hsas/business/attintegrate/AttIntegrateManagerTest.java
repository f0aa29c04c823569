/*
 * Runs AttIntegrateManager synchronously against a fresh in-memory H2 database for each test and
 * checks the rows it leaves in the log and business-data tables. Each test loads the same seed
 * script, then changes data or constraints to force one path. The paths are a normal run and its
 * re-run, a failed write-back, per-person and per-item failures, and the configuration guards.
 * Every test goes through the shared helpers dispatch, run and rows.
 */
package kd.swc.hsas.business.attintegrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.util.SWCDbUtil;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 状态码：处理状态 COMPLETED 2、FAILED 3；回写 COMPLETE 1；汇总 SUCCESS 2、FAILED 3
 */
class AttIntegrateManagerTest {

    @BeforeEach
    void newDatabase() throws Exception {
        // A random database name per test keeps state from leaking between tests.
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so data survives between helper calls.
        System.setProperty("swc.db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // The seed script path is relative, so the test must run with the module directory as its
        // working directory.
        run(Files.readString(Path.of("../example/integrate.sql")));
    }

    @Test
    void integratesVersionOnce() {
        // The run writes four business-data rows, two items for each of two salary files. It marks
        // every detail, item, file and summary log completed (2), with write-back complete (1).
        dispatch(2);
        assertEquals("[{fsalaryfile=301, fbizitem=41, fvalue=8.00, fcalperiod=72}, {fsalaryfile=301, fbizitem=42, fvalue=2.50, fcalperiod=72}, "
                        + "{fsalaryfile=302, fbizitem=41, fvalue=7.00, fcalperiod=71}, {fsalaryfile=302, fbizitem=42, fvalue=1.00, fcalperiod=71}]",
                rows("select fsalaryfile, fbizitem, fvalue, fcalperiod from t_hsas_nonrecurbizdata order by fattfileid, fbizitem"));
        assertEquals("[{fstate=2, n=2}]", rows("select fstate, count(*) n from t_hsas_attintegdetaillog group by fstate"));
        assertEquals("[{fstate=2, n=4}]", rows("select fstate, count(*) n from t_hsas_attintegitemlog group by fstate"));
        assertEquals("[{fprocessstate=2, fwritebackstate=1, n=2}]",
                rows("select fprocessstate, fwritebackstate, count(*) n from t_hsas_attintegfilelog group by 1, 2"));
        assertEquals("[{fprocessstate=2, fwritebackstate=1, fintegrationstatus=2}]",
                rows("select fprocessstate, fwritebackstate, fintegrationstatus from t_hsas_attintegsumlog"));

        // A second dispatch of the same version adds no rows, so a version is integrated only
        // once.
        dispatch(2);
        assertEquals("[{n=4}]", rows("select count(*) n from t_hsas_nonrecurbizdata"));
        assertEquals("[{n=2}]", rows("select count(*) n from t_hsas_attintegdetaillog"));
    }

    @Test
    void failedWriteBackIsRetriedAlone() {
        // The check constraint rejects any non-null fintegstate, so writing the state back to
        // t_wtis_attresult fails while the integration itself completes.
        run("ALTER TABLE t_wtis_attresult ADD CONSTRAINT no_state CHECK (fintegstate IS NULL)");
        dispatch(2);
        assertEquals("[{fprocessstate=2, fwritebackstate=0, n=2}]",
                rows("select fprocessstate, fwritebackstate, count(*) n from t_hsas_attintegfilelog group by 1, 2"));
        // With write-back incomplete, the summary stays in processing state 0 (PENDING) instead of
        // completing.
        assertEquals("[{fprocessstate=0}]", rows("select fprocessstate from t_hsas_attintegsumlog"));
        run("ALTER TABLE t_wtis_attresult DROP CONSTRAINT no_state");
        // Once the constraint is dropped, the retry finishes the write-back without adding
        // business data, since the row count is still four.
        dispatch(2);
        assertEquals("[{n=4}]", rows("select count(*) n from t_hsas_nonrecurbizdata"));
        assertEquals("[{fprocessstate=2, fwritebackstate=1, fintegrationstatus=2}]",
                rows("select fprocessstate, fwritebackstate, fintegrationstatus from t_hsas_attintegsumlog"));
    }

    @Test
    void failedPersonOrItemFailsItsFileAndTheSummary() {
        // Sets up three failures. File 1002 loses its salary file, and one attendance item of file
        // 1001 moves to a date that no calculation period holds. New file 1003 has no matching
        // hsbs_attintegmapscm row, as the asserted message shows.
        run("DELETE FROM t_hsas_salaryfile WHERE fid = 302;"
                + "UPDATE t_wtis_attresult SET fdate = '2027-01-05' WHERE fattfileid = 1001 AND fattitem = 32;"
                + "INSERT INTO t_hsas_salaryfile VALUES (303, 83, 93, 100, 2);"
                + "INSERT INTO t_wtis_attresult VALUES ('V1', 1003, 83, 93, '2026-12-05', 31, 1, NULL)");
        dispatch(3);
        assertEquals("[{fattfileid=1001, fstate=3, fmessage=no calperiod holds the date}, {fattfileid=1002, fstate=3, fmessage=salary file not found}, "
                        + "{fattfileid=1003, fstate=3, fmessage=hsbs_attintegmapscm not found for org and country}]",
                rows("select fattfileid, fstate, fmessage from t_hsas_attintegdetaillog order by 1"));
        // Item 31 of file 1001 still succeeds and yields the single business-data row with bizitem
        // 41, while item 32 fails; one failed item is enough to fail its file.
        assertEquals("[{fattitem=31, fstate=2}, {fattitem=32, fstate=3}]", rows("select fattitem, fstate from t_hsas_attintegitemlog order by 1"));
        assertEquals("[{fbizitem=41}]", rows("select fbizitem from t_hsas_nonrecurbizdata"));
        assertEquals("[{fprocessstate=3, n=3}]", rows("select fprocessstate, count(*) n from t_hsas_attintegfilelog group by 1"));
        // Any failed file fails the whole summary (status 3).
        assertEquals("[{fintegrationstatus=3}]", rows("select fintegrationstatus from t_hsas_attintegsumlog"));
    }

    @Test
    void guardsOfConfigurationAndFileCount() {
        // With no enabled mapping scheme, dispatch creates no summary log at all.
        run("UPDATE t_hsbs_attintegmapscm SET fenable = '0'");
        dispatch(2);
        assertEquals("[{n=0}]", rows("select count(*) n from t_hsas_attintegsumlog"));
        run("UPDATE t_hsbs_attintegmapscm SET fenable = '1'");
        // A file count of zero is refused with a KDBizException.
        assertThrows(KDBizException.class, () -> dispatch(0));
        // 版本只有两个文件，少于 fileCount 时汇总日志不完成
        dispatch(3);
        assertEquals("[{fprocessstate=0}]", rows("select fprocessstate from t_hsas_attintegsumlog"));
        // A calculation period without an end date makes the constructor itself throw, so this
        // data is checked when the manager is built.
        run("UPDATE t_hsbs_calperiodtypeentry SET fenddate = NULL WHERE fentryid = 72");
        assertThrows(KDBizException.class, AttIntegrateManager::new);
        // Deleting period entry 72 and inserting a second enabled scheme is also refused at
        // construction.
        run("DELETE FROM t_hsbs_calperiodtypeentry WHERE fentryid = 72;"
                + "INSERT INTO t_hsbs_attintegmapscm (fid, fenable, forg, fcountry, fcalperiodtype) VALUES (2, '1', 100, 1, 7)");
        assertThrows(KDBizException.class, AttIntegrateManager::new);
    }

    /**
     * Each call builds a new manager with async mode off, so the work runs in the calling thread
     * before the assertions.
     */
    private static void dispatch(int fileCount) {
        AttIntegrateManager manager = new AttIntegrateManager();
        manager.setAsyncModel(false);
        manager.dispatchTask("V1", fileCount, 1L);
    }

    /**
     * Executes a semicolon-separated SQL script through H2's RunScript on a connection obtained
     * from SWCDbUtil.
     */
    private static void run(String sql) {
        SWCDbUtil.call(connection -> RunScript.execute(connection, new StringReader(sql)));
    }

    /**
     * Returns the query result as its toString, so the assertions depend on the exact text form of
     * what SWCDbUtil.query returns.
     */
    private static String rows(String sql) {
        return SWCDbUtil.call(connection -> SWCDbUtil.query(connection, sql)).toString();
    }
}
