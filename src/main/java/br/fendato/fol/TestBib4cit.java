/*
 * Checks a language database against a reference list by re-detecting each entry's language and
 * writing only disagreements. check reads lines of the form "language|field|text" and runs
 * getLanguage on the text. When the result differs from the expected code, it writes the line
 * prefixed with the detected code in angle brackets. Agreeing lines are dropped, and lines it
 * cannot parse are copied through unchanged.
 */
package br.fendato.fol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class TestBib4cit {
    private File refFile;
    private File outFile;
    private String dbPath;

    public TestBib4cit(String refFile,
                       String outFile,
                       String dbPath) {
        if (refFile == null) {
            throw new NullPointerException("refFile");
        }
        if (outFile == null) {
            throw new NullPointerException("outFile");
        }
        if (dbPath == null) {
            throw new NullPointerException("dbPath");
        }
        this.refFile = new File(refFile);
        this.outFile = new File(outFile);
        this.dbPath = dbPath;
    }

    public void check() throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader(refFile));
        final BufferedWriter writer = new BufferedWriter(new FileWriter(outFile));
        final FigureOutLanguage fol = new FigureOutLanguage(dbPath);
        FigureOutLanguage.LangResult langRes = null;
        int tell = 0;

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim();
            // The limit of 3 keeps any further '|' inside the text, and the middle field is never
            // used; for example, "en|x|a|b" gives lang "EN" and text "a|b".
            final String[] split = line.split("\\|", 3);
            if (split.length != 3) {
                writer.append(line);
                writer.newLine();
                continue;
            }
            final String lang = split[0].trim().toUpperCase();
            final String text = split[2].trim();
            if (lang.isEmpty() || text.isEmpty()) {
                writer.append(line);
                writer.newLine();
                continue;
            }
            langRes = fol.getLanguage(new StringReader(text));
            final String flang = langRes.getLanguage();
            // The expected code is upper-cased, but the detected code is compared exactly as
            // returned, so its case must match.
            if (!flang.equals(lang)) {
                writer.append("<" + flang + ">|" + line);
                writer.newLine();
            }
            // Only lines that reached detection are counted; a progress line is printed at every
            // 10000th.
            tell++;
            if ((tell % 10000) == 0) {
                System.out.println("++" + tell);
            }
        }
        reader.close();
        writer.close();
        fol.close();
    }

    private static final void usage() {
        System.err.println("usage: TestBib4cit <refFile> <outFile> <DbPath>");
        System.exit(1);
    }

    public static void main(final String[] args)
                                                throws IOException {
        // Exactly three arguments are required; otherwise usage exits with status 1 before any
        // file is opened.
        if (args.length != 3) {
            usage();
        }
        new TestBib4cit(args[0], args[1], args[2]).check();
        System.out.println("PROCESS FINISHED!");
    }
}
