/*
 * Builds or extends a language database from sample text files listed in a config file. add has
 * the shared FigureOutLanguage turn every listed file into words in one temporary file.
 * addToDatabase then runs a chain of stages (sort, language map, totals, frequencies), each
 * writing a temporary file that the next reads, and finally loads the result into the database
 * using the create flag fixed at construction.
 */
package br.fendato.fol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

public class AddText {
    /**
     * Opened on the database path by the constructor, and closed both at the end of addToDatabase
     * and by close.
     */
    private final FigureOutLanguage fol;
    private final boolean create;

    public AddText(
            final String dbName,
            final boolean create) throws IOException {
        if (dbName == null) {
            throw new IllegalArgumentException();
        }
        fol = new FigureOutLanguage(dbName);
        this.create = create;
    }

    public void close() throws IOException {
        if (fol != null) {
            fol.close();
        }
    }

    public void add(
            final String confFile,
            final String encoding) throws IOException, InterruptedException {
        assert(encoding != null);
        assert(fol != null);
        String line;

        if (confFile == null) {
            throw new IllegalArgumentException();
        }
        // Every config entry passes this same file as the output target to file2Words, so the
        // database stages see words from all listed files together.
        final File tmp = File.createTempFile("fol_", null);
        final BufferedReader breader = new BufferedReader(
             new InputStreamReader(new FileInputStream(confFile),encoding));
        while (true) {
            if ((line = breader.readLine()) == null) {
                break;
            }
            line = line.trim();
            // A config line is either "file|encoding" or "file|lang|encoding". Any other field
            // count throws, including a blank line, which splits into one field. Trailing empty
            // fields are dropped, so "a|b|" counts as two.
            final String[] split = line.split("\\|");
            int len = split.length;
            if (len == 2) {
                final String fname = split[0].trim();
                final String encod = split[1].trim();
                fol.file2Words(new File(fname), encod, tmp, false);
            } else if (len == 3) {
                final String fname = split[0].trim();
                // The language code is upper-cased; two-field lines carry no language and use the
                // file2Words overload without one.
                final String lang = split[1].trim().toUpperCase();
                final String encod = split[2].trim();
                fol.file2Words(new File(fname), encod, tmp, false, lang);
            } else {
                // The reader is closed before throwing, and the message is the offending trimmed
                // line; no database stage runs.
                breader.close();
                throw new IllegalArgumentException(line);
            }
        }
        breader.close();
        addToDatabase(tmp);
        tmp.delete();
    }

    private void addToDatabase(
            final File wordsFile) throws IOException, InterruptedException {
        assert(wordsFile != null);

        final File tmp1 = File.createTempFile("fol_", null);
        final File tmp2 = File.createTempFile("fol_", null);
        final File tmp3 = File.createTempFile("fol_", null);

        // Data flows wordsFile to tmp1 (sorted), tmp1 to tmp2 (totals) and tmp2 to tmp3
        // (frequencies); the language map built from tmp1 supplies, after cutLanguages, the key
        // set given to buildTotals.
        fol.sort(wordsFile, tmp1);

        final Map<String,Integer> map = fol.getAllLanguages(tmp1);
        fol.cutLanguages(map, 100);
        fol.buildTotals(tmp1, tmp2, map.keySet(), 5);
        fol.buildFrequencies(tmp2, tmp3);
        fol.addToDatabase(tmp3, create);
        fol.dumpTotalLangKeys();
        fol.close();
        tmp1.delete();
        tmp2.delete();
        tmp3.delete();

        System.out.println("output file in:" + tmp3.getAbsolutePath());
    }

    private static void usage() {
        System.err.println("AddText <dbPath> <confFile> <encoding> [--create]");
        System.exit(1);
    }

    public static void main(final String[] args)
                                        throws IOException, InterruptedException {
        if (args.length < 3) {
            usage();
        }
        // Any fourth argument turns create on, whatever its text. With fewer than three arguments,
        // usage has already exited with status 1.
        final AddText add = new AddText(args[0], (args.length > 3));
        add.add(args[1], args[2]);
        add.close();
        System.out.println("PROCESS FINISHED!");
    }
}
