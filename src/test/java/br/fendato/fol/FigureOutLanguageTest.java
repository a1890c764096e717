/*
 * Tests each database-building step of FigureOutLanguage on tiny temporary files and checks the
 * exact output. The steps are splitting text into upper-case WORD|LANG lines, dropping languages
 * under a minimum, counting per word, weighting counts into frequencies, and detection with its
 * winning margin. Every file and folder comes from the TemporaryFolder rule, so tests share no
 * state.
 */
package br.fendato.fol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The steps of building the database, and the margin of the detection.
 */
public class FigureOutLanguageTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes each argument as one line of a new temporary file; Files.write with a list of lines
     * encodes them as UTF-8, which matches the "UTF-8" the tests pass on.
     */
    private File file(final String... lines) throws IOException {
        final File file = tmp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /**
     * Each call makes a new empty folder, so every FigureOutLanguage starts on a database of its
     * own.
     */
    private FigureOutLanguage fol() throws IOException {
        return new FigureOutLanguage(tmp.newFolder().getPath());
    }

    @Test(expected = IllegalArgumentException.class)
    public void blankConfigLineStopsAddText() throws Exception {
        // The config file holds a single empty line, which add must reject rather than skip.
        new AddText(tmp.newFolder().getPath(), true).add(file("").getPath(), "UTF-8");
    }

    @Test
    public void file2WordsAppendsOneWordPerLine() throws IOException {
        final FigureOutLanguage fol = fol();
        final File words = tmp.newFile();
        // All three calls append to the same words file in call order. The language comes from the
        // "|en" suffix, or from the trailing "es" argument when there is none. Both word and
        // language come out upper-cased.
        fol.file2Words(file("hello world|en"), "UTF-8", words, false);
        fol.file2Words(file("hola mundo"), "UTF-8", words, false, "es");
        fol.file2Words(file("goodbye|en"), "UTF-8", words, false);
        assertEquals(Arrays.asList("HELLO|EN", "WORLD|EN", "HOLA|ES", "MUNDO|ES", "GOODBYE|EN"),
                     Files.readAllLines(words.toPath()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void file2WordsRejectsALineWithoutLanguage() throws IOException {
        // There is no "|lang" suffix and no language argument, so the line has no language to
        // attach.
        fol().file2Words(file("no language here"), "UTF-8", tmp.newFile(), true);
    }

    @Test
    public void cutLanguagesRemovesThoseBelowTheMinimum() throws IOException {
        final Map<String,Integer> map = new HashMap<String,Integer>();
        map.put("EN", 150);
        map.put("PT", 99);
        map.put("DE", 100);
        // PT at 99 is removed, while DE at exactly 100 stays, so the minimum is inclusive.
        fol().cutLanguages(map, 100);
        assertEquals(new HashSet<String>(Arrays.asList("EN", "DE")), map.keySet());
    }

    @Test
    public void buildTotalsWritesWordsFromTheLimitAndRewritesTheMaxima() throws IOException {
        final File out = tmp.newFile();
        // With limit 2, BB (one occurrence) and DD (ES is not a kept language) are dropped. CC at
        // exactly 2 is kept.
        fol().buildTotals(file("AA|EN", "AA|EN", "AA|EN", "AA|PT", "BB|EN", "CC|PT", "CC|PT", "DD|ES"),
                          out, new HashSet<String>(Arrays.asList("EN", "PT")), 2);
        final List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("MAX_TOTAL=3        ", lines.get(0));
        // The maxima line must keep the width of nine-digit placeholders, so the real values are
        // padded to rewrite it in place.
        assertEquals(lines.get(1), "MAX_LANG=[EN,000000000][PT,000000000]".length(), lines.get(1).length());
        assertTrue(lines.get(1), lines.get(1).contains("[EN,3]") && lines.get(1).contains("[PT,2]"));
        assertEquals(4, lines.size());
        assertTrue(lines.get(2), lines.get(2).startsWith("AA:  {TOTAL=4} ")
                                 && lines.get(2).contains("[EN,3] ") && lines.get(2).contains("[PT,1] "));
        // CC still lists EN with 0, so each word line carries every kept language.
        assertTrue(lines.get(3), lines.get(3).startsWith("CC:  {TOTAL=2} ")
                                 && lines.get(3).contains("[EN,0] ") && lines.get(3).contains("[PT,2] "));
    }

    @Test
    public void buildFrequenciesWeighsByTotalAndLanguageMaximum() throws IOException {
        final File out = tmp.newFile();
        fol().buildFrequencies(file("MAX_TOTAL=30", "MAX_LANG=[EN,120][PT,10]",
                                    "WORD:  {TOTAL=40} [EN,30] [PT,10] "), out);
        // The expected values fit count/languageMax times count/TOTAL: EN 30/120 × 30/40 = 0.1875,
        // PT 10/10 × 10/40 = 0.25.
        assertEquals(Arrays.asList("WORD:  {TOTAL=40} [EN,0.1875] [PT,0.25]"),
                     Files.readAllLines(out.toPath()));
    }

    @Test
    public void languageMustBeatTheRunnerUpByTheMargin() throws IOException {
        final FigureOutLanguage fol = fol();
        fol.addToDatabase(file("AA:  {TOTAL=2} [EN,0.55] [PT,0.4]",
                               "BB:  {TOTAL=2} [EN,0.57] [PT,0.4]"), true);
        // 0.55 clears the debug page's 30% margin over 0.4, not getLanguage's 40%.
        final FigureOutLanguage.LangResult result = fol.getLanguage(new StringReader("aa"));
        assertEquals("UNKNOWN", result.getLanguage());
        // The top score is reported even when the language is UNKNOWN.
        assertEquals(0.55, result.getFrequency(), 1e-9);
        assertTrue(fol.getLanguageDebug(new StringReader("aa")).contains("Language: EN"));
        // 0.57 / 0.4 = 1.425, which is above the 1.4 that getLanguage needs, so EN wins.
        assertEquals("EN", fol.getLanguage(new StringReader("bb")).getLanguage());
        fol.close();
    }
}
