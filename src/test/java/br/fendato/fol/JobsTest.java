/*
 * Builds one database from the example config through AddText.main, then runs each job against it
 * and checks the text or console output. The @BeforeClass method sets the static path before any
 * test runs. The class-level TemporaryFolder keeps the database for the whole class, and the tests
 * only read it.
 */
package br.fendato.fol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job run on a database that AddText builds from the example config.
 */
public class JobsTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static String db;

    /**
     * Unlike Runnable, this lets the lambdas passed to output throw checked exceptions.
     */
    interface Job {
        void run() throws Exception;
    }

    @BeforeClass
    public static void buildDatabase() throws Exception {
        db = new File(TMP.getRoot(), "langdb").getAbsolutePath();
        // The run must print EN:5 and the finish marker, or no later test can rely on the
        // database.
        final String out = output(() -> AddText.main(
                new String[] {db, "example/languages.conf", "UTF-8", "--create"}));
        assertTrue(out, out.contains("EN:5") && out.contains("PROCESS FINISHED!"));
    }

    /**
     * Runs the job with System.out redirected into a buffer and returns what it printed.
     */
    static String output(final Job job) throws Exception {
        final PrintStream old = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and the buffer is decoded below with the same UTF-8 charset, so accented
        // output survives.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps a failing job from leaving System.out redirected for
            // later tests.
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void getLanguageNamesEachTrainedLanguageAndUnknownWords() throws IOException {
        final FigureOutLanguage fol = new FigureOutLanguage(db);
        assertEquals("EN", fol.getLanguage(new StringReader("the house is in the garden")).getLanguage());
        assertEquals("PT", fol.getLanguage(new StringReader("um livro para a casa da cidade")).getLanguage());
        assertEquals("DE", fol.getLanguage(new StringReader("der Garten und die Stadt")).getLanguage());
        // Neither word is in the database, so no language is named.
        assertEquals("UNKNOWN", fol.getLanguage(new StringReader("xyzzy qwerty")).getLanguage());
        fol.close();
    }

    @Test
    public void mainPrintsTheDebugPageWithFoundWordsMarked() throws Exception {
        final String out = output(() -> FigureOutLanguage.main(
                new String[] {db, "The children play in the garden"}));
        // Words found in the database are wrapped in a blue font tag, so THE is marked while
        // CHILDREN and PLAY are not.
        assertTrue(out, out.contains("<font color=\"blue\">THE </font>CHILDREN PLAY "));
        assertTrue(out, out.contains("<h3>Language: EN</h3>"));
        assertTrue(out, out.contains("Lingua=EN"));
    }

    @Test
    public void checkKeepsOnlySkippedAndMisdetectedLines() throws IOException {
        final File out = TMP.newFile();
        new TestBib4cit("example/reference.txt", out.getPath(), db).check();
        // Correctly detected reference lines are dropped. A misdetected line gains the detected
        // language in angle brackets, and a line lacking the three fields is copied as is.
        assertEquals(Arrays.asList("<EN>|pt|4|The dog is in the house.", "en|5|",
                                   "a line without the three fields"),
                     Files.readAllLines(out.toPath()));
    }

    @Test
    public void statisticsPrintsTheCounts() throws Exception {
        final String out = output(() -> new FigureOutLanguage(db).statistics("example/training.txt"));
        // 19 of the 22 training sentences are expected right, with 3 counted under the PT/UNKNOWN
        // line.
        assertTrue(out, out.contains("frases : 22 (100%)"));
        assertTrue(out, out.contains("acertos : 19 "));
        assertTrue(out, out.contains("v PT/x UNKNOWN : 3"));
    }

    @Test
    public void dumpsPrintTheStoredKeysAndCounts() throws Exception {
        final FigureOutLanguage fol = new FigureOutLanguage(db);
        final String out = output(() -> fol.dumpFrequencies());
        // Each dumped key is followed on its own line by its stored total, here 27 for THE.
        assertTrue(out, out.contains("key: THE\n[total]: 27\n"));
        assertTrue(out, out.contains("[EN]: 1.0"));
        final String totals = output(() -> fol.dumpTotalLangKeys());
        assertTrue(totals, totals.contains("PT:3"));
    }
}
