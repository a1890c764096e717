/*
 * Turns labelled text corpora into a Lucene index of per-language word scores, then uses that
 * index to guess the language of new text. The build is a chain of file steps. file2Words writes
 * one word|language line per word, and getAllLanguages and cutLanguages pick the languages worth
 * keeping. sort orders the word file with the operating system's sort, buildTotals folds adjacent
 * equal words into per-language counts under a header of maxima, buildFrequencies turns counts
 * into scores, and addToDatabase stores one document per word. getLanguage and getLanguageDebug
 * sum the index scores of the input's words and name a language only when it clearly leads; the
 * Directory and a lazily opened IndexSearcher are shared instance state released by close().
 */
package br.fendato.fol;

import br.fendato.lucene.UcTab;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class FigureOutLanguage {
    /**
     * Buffer size in characters for the output BufferedWriters of file2Words, buildTotals and
     * buildFrequencies: 64 * 1024 = 65536.
     */
    private static int DEFBUFSIZE = 64*1024;
    /**
     * Matches one or more characters that are not ASCII letters and not in U+00C0–U+00D5,
     * U+00D9–U+00F6 or U+00F9–U+00FF. Used with split, so a word is a maximal run of those
     * letters, while digits, punctuation, spaces, U+00D6–U+00D8 and U+00F7–U+00F8 all act as
     * separators.
     */
    private static String ACPATTERN = "[^A-Za-z" + '\u00C0' + "-" + '\u00D5' 
                                               + '\u00D9' + "-"  + '\u00F6' 
                                               + '\u00F9' + "-"  + '\u00FF' + 
                                      "]+";
    /**
     * Head of a totals or frequency record: group 1 is the word up to the first colon, group 2 the
     * digits of TOTAL. For "CASA:  {TOTAL=3} [PT,2]" it yields CASA and 3, and \s+ accepts the two
     * spaces written after the colon.
     */
    private static String PATTERN1 = "^([^:]+):\\s+\\{TOTAL=(\\d+)\\}";
    /**
     * One [language,number] pair. The number class allows digits, '.', '-' and 'E', so both
     * integer counts and scores written by Double.toString, such as 1.1E-4, match; it is applied
     * to the MAX_LANG header as well as to records.
     */
    private static String PATTERN2 = "\\[([^,]+),([\\dE\\-\\.]+)\\]";
    
    /**
     * Immutable lookup result: the chosen language name or "UNKNOWN", plus its accumulated score.
     * The constructor is private, so only FigureOutLanguage creates results, and as a non-static
     * inner class each result keeps a reference to the instance that made it.
     */
    public class LangResult {
        private final String language;
        private final double frequency;
        
        private LangResult(final String lang,
                   final double freq) {
            // These checks run only when the JVM has assertions enabled; otherwise a null or
            // negative value is stored as given.
            assert lang != null;
            assert freq >= 0;
            
            this.language = lang;
            this.frequency = freq;
        }

        public String getLanguage() {
            return language;
        }

        public double getFrequency() {
            return frequency;
        }
    }
    
    ////////////
    // FIELDS //
    ////////////
    
    private final String dbPath;
    
    /**
     * Lucene directory opened on dbPath in the constructor; addToDatabase writes through it, the
     * dump methods read it, and both addToDatabase and close() close it.
     */
    private final Directory directory;

    /**
     * Applied to every trimmed line in file2Words and in the two lookup methods, so stored words
     * and queried words pass through the same conversion before splitting.
     */
    private final UcTab uctab;

    private final Pattern acPattern;
    
    /**
     * Searcher for lookups; null until the first getLanguage or getLanguageDebug call, which opens
     * it from the dbPath string and keeps it for later calls.
     */
    private IndexSearcher isearcher;

    //////////////////
    // CONSTRUCTORS //
    //////////////////

    public FigureOutLanguage(final String dbPath) throws IOException {
        if (dbPath == null) {
            throw new IllegalArgumentException();
        }
        this.dbPath = dbPath;
        directory = FSDirectory.getDirectory(dbPath);
        if (directory == null) {
            throw new IllegalArgumentException(dbPath);   
        }
        // No searcher is opened here; getLanguage and getLanguageDebug open it on first use.
        this.isearcher = null;
        uctab = new UcTab();
        acPattern = Pattern.compile(ACPATTERN);
    }
    
    ////////////////////////
    // PUBLIC INTERFACE   //
    ////////////////////////

    public void close() throws IOException {
        // Releases the searcher, if a lookup opened one, and then the directory.
        if (isearcher != null) {
            isearcher.close();
        }
        if (directory != null) {
            directory.close();
        }
    }
    
    /**
     * Reads text|language lines in the given encoding and writes one word|language line for each
     * word longer than one character, the language being everything after the last '|'. For a line
     * "o gato|PT" that the conversion leaves unchanged, it writes "gato|PT" and drops the
     * one-letter "o". The output feeds getAllLanguages and, after sorting, buildTotals.
     */
    void file2Words(final File in,
                    final String encoding,
                    final File out,
                    final boolean create) throws IOException {
        if (in == null) 
            throw new IllegalArgumentException("null in");
        if (encoding == null) 
            throw new IllegalArgumentException("null encoding");
        if (out == null) 
            throw new IllegalArgumentException("null out");
        
        // create forces a fresh file; otherwise an existing out is appended to and a missing one
        // is created, since FileWriter's append flag is the inverse of createFile.
        final boolean createFile = (create) ? true : !out.exists();
        final BufferedReader breader = new BufferedReader(
           new InputStreamReader(new FileInputStream(in), encoding));
        final BufferedWriter bwriter = new BufferedWriter(
                new FileWriter(out, !createFile),DEFBUFSIZE);
        String line;
        int index;
        int lineCount = 0;
        // Read after FileWriter has opened out, so an overwritten file already has length 0. True
        // means no record precedes, which keeps newlines strictly between records with none
        // leading, even when appending to an earlier run's output.
        boolean first = (out.length() == 0);
        
        System.out.println("-------------------------------------------------");
        System.out.println("parsing file: "+in.getAbsolutePath());
        System.out.println("-------------------------------------------------");
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            // Trimmed before conversion, so leading or trailing spaces never reach the split.
            line = uctab.convert(line.trim());
            lineCount++;
            if (lineCount % 100000 == 0) {
                System.out.println("(file2Words)+++"+lineCount+" : "+line);
            }
            // The last '|' is the separator, so the text part may itself contain '|' characters.
            index = line.lastIndexOf('|');
            // A line without '|' stops the run; closing the writer first flushes the records
            // already buffered, so out keeps everything written before the bad line.
            if (index == -1) {
                breader.close();
                bwriter.close();
                throw new IllegalArgumentException(line);
            }
            // A line starting with a separator makes split return an empty first element; the
            // length test below discards it along with one-letter words.
            for (String str : acPattern.split(line.substring(0,index))) {
                if (str.length() > 1) {
                    if (first) {
                        first=false;
                    } else {
                        bwriter.newLine();
                    }
                    bwriter.append(str);
                    bwriter.append("|");
                    bwriter.append(line.substring(index+1));
                }
            }
        }
        breader.close();
        bwriter.close();
    }
    
    /**
     * Quebra cada linha do arquivo <code>in</code> em palavras e grava cada
     * palavra em <code>out</code> no formato palavra|idioma, usando o idioma
     * informado.
     */
    void file2Words(final File in,
                    final String encoding,
                    final File out,
                    final boolean create,
                    final String language) throws IOException {
        if (in == null) 
            throw new IllegalArgumentException("null in");
        if (encoding == null) 
            throw new IllegalArgumentException("null encoding");
        if (out == null) 
            throw new IllegalArgumentException("null out");
        if (language == null) 
            throw new IllegalArgumentException("null language");
        
        final boolean createFile = (create) ? true : !out.exists();
        final BufferedReader breader = new BufferedReader(
           new InputStreamReader(new FileInputStream(in), encoding));
        final BufferedWriter bwriter = new BufferedWriter(
                new FileWriter(out, !createFile),DEFBUFSIZE);
        // The label is converted once, the same way as the lines, and appended to every word.
        // Unlike the four-argument version, input lines need no '|' and the whole line is split
        // into words.
        final String lang = uctab.convert(language.trim());
        String line;
        int lineCount = 0;
        boolean first = (out.length() == 0);
        
        System.out.println("-------------------------------------------------");
        System.out.println("parsing file: "+in.getAbsolutePath());
        System.out.println("-------------------------------------------------");
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            line = uctab.convert(line.trim());
            lineCount++;
            if (lineCount % 100000 == 0) {
                System.out.println("(file2Words)+++"+lineCount+" : "+line);
            }
            for (String str : acPattern.split(line)) {
                if (str.length() > 1) {
                    if (first) {
                        first=false;
                    } else {
                        bwriter.newLine();
                    }
                    bwriter.append(str);
                    bwriter.append("|");
                    bwriter.append(lang);
                }
            }
        }
        breader.close();
        bwriter.close();
    }

    /**
     * O arquivo <code>in</code> deve estar no formato:
     *   palavra|idioma
     *   ...
     *   
     * @param in
     * @return
     * @throws IOException 
     */
    Map<String,Integer> getAllLanguages(final File in) throws IOException {
        // Counts word|language lines per language, keyed by the upper-cased text after the last
        // '|'; the result sizes each language for cutLanguages. For lines a|pt, b|PT and c|en the
        // map is {PT=2, EN=1}.
        final BufferedReader breader 
                              = new BufferedReader(new FileReader(in));
        final Map<String,Integer> map = new HashMap<String,Integer>();
        String line;
        Integer value;
        int index;
        int lineCount = 0;
        
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            // Upper-casing merges labels that differ only in case; unlike file2Words, no uctab
            // conversion is applied here.
            line = line.trim().toUpperCase();
            lineCount++;
            if (lineCount % 1000000 == 0) {
                System.out.println("(getAllLanguages)+++"+lineCount);
            }
            index = line.lastIndexOf('|');
            if (index == -1) {
                throw new IllegalArgumentException(line);
            }
            final String key = line.substring(index+1);
            value = map.get(key);
            if (value == null) {
                value = 1;
            } else {
                value++;
            }
            map.put(key, value);
        }
        breader.close();
        return map;
    }

    /**
     * Retira do map, todos os idiomas que possuem a quantidade de palavras 
     * menor que o quantidade informada. Esta opção serve para se eliminar
     * todos os idiomas com poucos exemplos de palavras.
     * 
     * @param map - Map contendo o total de palavras de cada idioma
     * @param minValue - Quantidade de palavras mínima que será usada como
     *                   linha de corte para se eliminar os idiomas com pouco
     *                   exemplos
     */
    void cutLanguages(final Map<String,Integer> map,
                      final int minValue) {
        if (map == null) {
            throw new IllegalArgumentException();
        }
        if (minValue < 0) {
            throw new IllegalArgumentException();
        }
        // Keys are gathered first and removed in a second loop, because removing from the map
        // while iterating its entrySet would throw ConcurrentModificationException. With {PT=500,
        // XX=3} and minValue 10 only XX is removed; a minValue of 0 removes nothing, since counts
        // are never negative.
        final List<String> cutList = new ArrayList<String>();
        
        for (Map.Entry<String,Integer> entry : map.entrySet()) {
            if (entry.getValue() < minValue) {
                cutList.add(entry.getKey());
            }
        }
        for (String key : cutList) {
            map.remove(key);
            System.out.println("removing language="+key);
        }        
    }

    /**
     * Faz a ordenacao de um arquivo texto, usando o sort do proprio sistema
     * operacional
     * 
     * @param in - Arquivo texto de entrada que sera ordenado
     * @param out - Arquivo texto de saida, ja ordenado
     * @throws IOException
     * @throws InterruptedException
     */
    void sort(final File in,
              final File out) throws IOException,InterruptedException {
        if (in == null) {
            throw new IllegalArgumentException();
        }
        if (out == null) {
            throw new IllegalArgumentException();
        }
        final String outParam;
        // Chooses the output flag by platform: an os.name starting with "Windows" gets /OUTPUT and
        // exactly "Linux" gets --output. Any other system, such as one reporting "Mac OS X", is
        // refused before a process starts.
        final String osName = System.getProperty("os.name");
        
        if (osName.startsWith("Windows")) {
            outParam="/OUTPUT";
        } else 
        if (osName.compareTo("Linux") == 0) {
            outParam="--output";
        } else {
            throw new IllegalStateException("operational system not supported");
        }
        System.out.println("sort inicio");
        // Each path is its own argument, so a path may contain spaces.
        final Process process = Runtime.getRuntime().exec(new String[] {"sort",
                                                     in.getAbsolutePath(),
                                                     outParam,
                                                     out.getAbsolutePath()});
        // Blocks until sort exits, so out is complete before the next step reads it; a failed
        // sort stops the run.
        if (process.waitFor() != 0) {
            throw new IOException("sort failed: "+in.getAbsolutePath());
        }
        System.out.println("sort fim");
    }

    /**
     * Transforma o arquivo de entrada formado por uma palavra por linha de
     * formato:
     * 
     *   palavra|idioma
     *   ...
     * 
     * Obs. Cada palavra possui um e somente um idioma
     * 
     * Para o formato:
     * 
     *   palavra:  {TOTAL=x} [idioma1,n1] [idioma2,n2] [idioma3,n3]...
     * 
     * Obs. Uma palavra pode ter mais de um idioma e cada idioma possui uma
     * contagem de ocorrencias.
     * 
     * Esta transformacao eh util pois o aquivo de saida eh mais compacto e facilita
     * a analise de dados.
     * 
     * @param in - Arquivo de entrada . Deve estar ordenado pela palavra
     * @param out - Arquivo de saida no formato acima, precedido pelas linhas
     *              MAX_TOTAL e MAX_LANG
     * @param langs - Idiomas que serao considerados
     * @param limit - Total minimo de ocorrencias de uma palavra para que ela
     *                seja gravada
     * @throws IOException
     */
    void buildTotals(final File in,
                     final File out,
                     final Set<String> langs,
                     final int limit) throws IOException {
        // Arguments are checked before any file is opened; a limit of 0 writes every word.
        if (in == null) {
            throw new IllegalArgumentException();
        }
        if (out == null) {
            throw new IllegalArgumentException();
        }
        if (langs == null) {
            throw new IllegalArgumentException();
        }
        if (limit < 0) {
            throw new IllegalArgumentException();
        }
        // Input must be sorted so all lines of one word are adjacent; a word whose lines are split
        // into two runs is written as two records, each with a partial count.
        final BufferedReader breader = new BufferedReader(
                new FileReader(in));
        final BufferedWriter bwriter = new BufferedWriter(
                new FileWriter(out),DEFBUFSIZE);
        // Count per language for the current word, pre-seeded with every language in langs so each
        // written record lists all of them, zero counts included. Example: sorted lines CASA|PT,
        // CASA|PT, CASA|ES, GATO|PT with langs {PT, ES} give "CASA:  {TOTAL=3} [PT,2] [ES,1]",
        // with entries in HashMap order.
        Map<String,Integer> map = new HashMap<String,Integer>();
        // Largest count each language reached in any written record; it becomes the MAX_LANG line
        // that buildFrequencies divides by.
        final Map<String,Integer> mapMax = new HashMap<String,Integer>();
        final StringBuilder sbuilder = new StringBuilder();
        String line,lastText = "";
        Integer value;
        // totalMax follows the largest single-language count reached in the equal-word branch,
        // starting at 1 with the first word.
        int index,total = 0,totalMax = 0, len;
        int langMax;
        int lineCount = 0;

        // The header is written with fixed-width placeholders and a literal "\n", not newLine(),
        // so its byte offsets are known on every platform. The nine zeros of MAX_TOTAL start at
        // byte 10 and the bracket list at byte 29, where the patch after the loop overwrites them.
        bwriter.append("MAX_TOTAL=000000000\n");
        bwriter.append("MAX_LANG=");
        for (String lang : langs) {
            map.put(lang,0);
            mapMax.put(lang,0);
            sbuilder.append("["+lang+",000000000]");
        }
        // len is the placeholder list's length, e.g. 28 for [PT,000000000][ES,000000000]; the
        // patch pads the real list with spaces up to it so no placeholder text is left behind.
        len = sbuilder.length();
        bwriter.append(sbuilder.toString());
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            line = line.trim().toUpperCase();
            lineCount++;
            if (lineCount % 1000000 == 0) {
                System.out.println("(buildTotals)+++"+lineCount+" : "+line);
            }
            index = line.lastIndexOf('|');
            if (index == -1) {
                throw new IllegalArgumentException(line);
            }
            final String text = line.substring(0,index);
            final String language = line.substring(index+1);
            // Lines were upper-cased, so langs must hold upper-case names; lines for any other
            // language are skipped and count toward no word.
            if (!langs.contains(language)) {
                continue; 
            }
            // Same word as the previous kept line: extend its total and this language's count.
            if (text.compareTo(lastText) == 0) {
                total++;
                value = map.get(language);
                if (value != null) {
                    map.put(language, ++value);
                    if (value > totalMax) {
                        totalMax = value;
                    }
                }
            } else {
                // An empty lastText means no word has been read yet, so there is nothing to flush.
                if (lastText.equals("")) {
                    totalMax = 1;
                } else {
                    // A word below limit is not written and does not raise mapMax, but its counts
                    // are still reset below.
                    if (total >= limit) {
                        bwriter.newLine();
                        bwriter.append(lastText);
                        bwriter.append(": ");
                        bwriter.append(" {TOTAL=");
                        bwriter.append(Integer.toString(total));
                        bwriter.append("} ");
                    }
                    for (Map.Entry<String,Integer> entry : map.entrySet()) {
                        if (total >= limit) {
                            final String auxLang = entry.getKey();
                            value = entry.getValue();
                            bwriter.append("[");
                            bwriter.append(auxLang);
                            bwriter.append(",");
                            bwriter.append(value.toString());
                            bwriter.append("] ");
                            langMax = mapMax.get(auxLang);
                            if (value > langMax) {
                                mapMax.put(auxLang,value);
                            }
                        }
                        // Every language is reset to 0, written or not, so the next word starts
                        // from zero.
                        entry.setValue(0);
                    }
                } 
                // The new word starts with this line already counted.
                total = 1;
                map.put(language,1);
                lastText = text;
            }
        }
        // The loop flushes a word only when the next one begins, so the final word is written
        // here; map is not reset because nothing follows.
        if (total >= limit) {
            bwriter.newLine();
            bwriter.append(lastText);
            bwriter.append(": ");
            bwriter.append(" {TOTAL=");
            bwriter.append(Integer.toString(total));
            bwriter.append("} ");
        }
        for (Map.Entry<String,Integer> entry : map.entrySet()) {
            if (total >= limit) {
                final String auxLang = entry.getKey();
                value = entry.getValue();
                bwriter.append("[");
                bwriter.append(auxLang);
                bwriter.append(",");
                bwriter.append(value.toString());
                bwriter.append("] ");
                langMax = mapMax.get(auxLang);
                if (value > langMax) {
                    mapMax.put(auxLang,value);
                }                            
            }
        }
        breader.close();
        bwriter.close();
        sbuilder.setLength(0);
        // Patches the header in place after the writer is closed. seek(10) lands on MAX_TOTAL's
        // zeros, the value is left-justified to nine characters (42 becomes "42" plus seven
        // spaces), and skipBytes(10) passes the newline and "MAX_LANG=" to reach byte 29.
        final RandomAccessFile raf = new RandomAccessFile(out,"rw");
        raf.seek(10);
        raf.writeBytes(String.format("%1$-9d", totalMax));
        raf.skipBytes(10);
        for (Map.Entry<String,Integer> entry : mapMax.entrySet()) {
            sbuilder.append("["+entry.getKey()+",");
            sbuilder.append(entry.getValue());
            sbuilder.append("]");
        }
        // With PT max 120 and ES max 7, the list [PT,120][ES,7] is 14 characters, so 28 - 14 = 14
        // spaces follow, and PATTERN2 ignores them when buildFrequencies reads the line.
        // writeBytes keeps only the low byte of each char.
        raf.writeBytes(sbuilder.toString());
        len -= sbuilder.length();
        for (int counter=0; counter < len; counter++) {
            raf.writeByte(' ');
        }
        raf.close();
    }

    /**
     * 
     * 
     * @param in - Arquivo com as linhas MAX_TOTAL e MAX_LANG seguidas de
     *             linhas no seguinte formato:
     * 
     *   palavra:  {TOTAL=x} [idioma1,n1] [idioma2,n2]...
     *   palavra1:  {TOTAL=y} [idioma4,n7] [idioma1,n3]...
     * 
     * @param out - Arquivo no seguinte formato:
     * 
     *   palavra:  {TOTAL=x} [idioma1,f1] [idioma2,f2]...
     *   palavra1:  {TOTAL=y} [idioma4,f7] [idioma1,f3]...
     * 
     * Onde:
     *   fi=(ni/x)*(ni/maxi)
     *   maxi=maior contagem do idiomai, lida da linha MAX_LANG
     * 
     * Obs. Utilizar o arquivo de saída gerado em buildTotals() para garantir o
     * formato correto do arquivo de entrada. 
     */
    void buildFrequencies(final File in,
                          final File out) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException();
        }
        if (out == null) {
            throw new IllegalArgumentException();
        }
        // Rewrites buildTotals output with each count n replaced by (n/TOTAL)*(n/max), where max
        // is the language's MAX_LANG value. The output has no header lines, so every line matches
        // PATTERN1, as addToDatabase requires.
        final BufferedReader breader = new BufferedReader(
                new FileReader(in));
        final BufferedWriter bwriter = new BufferedWriter(
                new FileWriter(out),DEFBUFSIZE);
        Map<String,Integer> mapMax = new HashMap<String,Integer>();
        final Pattern pat1 = Pattern.compile(PATTERN1);
        final Pattern pat2 = Pattern.compile(PATTERN2);
        String key,line,lang,aux;
        Matcher mat1,mat2;
        int total,max_total;
        int lineCount = 0;
        boolean first = true;
        double num,freq;
        
        line = breader.readLine(); // lendo uma linha para ignorar a maxima frequencia
        if (line == null) {
            throw new IllegalArgumentException(in.getAbsolutePath());
        }
        line = breader.readLine(); // lendo uma linha com a maxima frequencia
        if (line == null) {
            throw new IllegalArgumentException(in.getAbsolutePath());
        }
        // "\\[([^,]+),([\\dE\\-\\.]+)\\]";            
        mat2 = pat2.matcher(line);
        // Header values are parsed with Integer.parseInt, so MAX_LANG must carry whole numbers, as
        // buildTotals writes them.
        while (mat2.find()) {
            lang = mat2.group(1);
            total = Integer.parseInt(mat2.group(2));
            mapMax.put(lang,total);
        }
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            lineCount++;
            if (lineCount % 100000 == 0) {
                System.out.println("(buildFrequencies)+++"+lineCount+" : "+line);
            }
            // "^([^:]+):\\s+\\{TOTAL=(\\d+)\\}";            
            mat1 = pat1.matcher(line);
            // A record that does not start with word:  {TOTAL=n} aborts with the input path as the
            // message.
            if (!mat1.find()) {
                throw new IllegalArgumentException(in.getAbsolutePath());
            }
            key = mat1.group(1);
            aux = mat1.group(2);
            // Newlines go only between records, so the output ends without one.
            if (first) {
                first=false;
            } else {
                bwriter.append("\n");
            }
            bwriter.append(key);
            bwriter.append(":  {TOTAL=");
            bwriter.append(aux);
            bwriter.append("}");
            // "\\[([^,]+),([\\dE\\-\\.]+)\\]";            
            mat2 = pat2.matcher(line);
            while (mat2.find()) {
                lang = mat2.group(1);
                num = Double.parseDouble(mat2.group(2));
                total = Integer.parseInt(aux);
                // Every language in a record must appear in MAX_LANG; for a missing one mapMax.get
                // returns null, and unboxing it throws NullPointerException.
                max_total = mapMax.get(lang);
                // Example: TOTAL 3, [PT,2] and PT max 120 give (2/3)*(2/120) ≈ 0.0111. A word seen
                // only in one language, at that language's maximum count, scores 1.0. TOTAL 0
                // yields 0 without dividing.
                freq = (total > 0) ? ((num/total)*(num/max_total)) : 0;
                bwriter.append(" [");
                bwriter.append(lang);
                bwriter.append(",");
                bwriter.append(Double.toString(freq));
                bwriter.append("]");
            }
        }
        breader.close();
        bwriter.close();
    }
    
    /**
     * 
     * @param in - Arquivo  de entrada no seguinte formato:
     * 
     *   palavra:  {TOTAL=x} [idioma1,f1] [idioma2,f2]...
     *   palavra1:  {TOTAL=y} [idioma4,f7] [idioma1,f3]...
     * 
     * @param create
     * @throws IOException
     */
    void addToDatabase(final File in,
                       final boolean create) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException();
        }
        final BufferedReader breader = new BufferedReader(
                new FileReader(in));
        // create true builds a new index in the shared directory; false adds documents to the
        // existing one.
        final IndexWriter iwriter = new IndexWriter(directory,true, 
                                                    null, create);
        final Pattern pat1 = Pattern.compile(PATTERN1);
        final Pattern pat2 = Pattern.compile(PATTERN2);
        String key,line,total,lang,freq;
        Matcher mat;
        int lineCount = 0;
        
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            lineCount++;
            if (lineCount % 1000 == 0) {
                System.out.println("(addToDatabase)+++"+lineCount+" : "+line);
            }
            // "^([^:]+):\\s+\\{TOTAL=(\\d+)\\}";            
            mat = pat1.matcher(line);
            // Reader and writer are closed before the bad input's path is thrown.
            if (!mat.find()) {
                breader.close();
                iwriter.close();
                throw new IllegalArgumentException(in.getAbsolutePath());
            }
            key = mat.group(1);
            total = mat.group(2);
            // One document per word: "key" holds the word, "total" its TOTAL, and one field per
            // language, named by the language itself, holds its score as text. All are stored and
            // un-tokenized, so the word is a single exact term for the TermQuery in getLanguage.
            // The lookups skip the names key and total when reading languages.
            final Document doc = new Document();
            doc.add(new Field("key", key,Field.Store.YES, 
                                         Field.Index.UN_TOKENIZED));
            doc.add(new Field("total",total,Field.Store.YES, 
                                            Field.Index.UN_TOKENIZED));
            // "\\[([^,]+),([\\dE\\-\\.]+)\\]";            
            mat = pat2.matcher(line);
            while (mat.find()) {
                lang = mat.group(1);
                freq = mat.group(2);
                doc.add(new Field(lang,freq,Field.Store.YES, 
                                            Field.Index.UN_TOKENIZED));
            }
            iwriter.addDocument(doc);
        }
        breader.close();
        // optimize merges the index segments before the writer is closed; the shared directory is
        // then closed too, not only in close().
        iwriter.optimize();
        iwriter.close();
        directory.close();
    }

    public LangResult getLanguage(final Reader in) throws IOException {
        if (in == null) {
            throw new NullPointerException();
        }
        
        final BufferedReader breader = new BufferedReader(in);
        final HashMap<String, Double> map = new HashMap<String, Double>();
        String line;
        String lang,max_lang=null;
        Double freq,max_val=null,old_val=null;

        // Opened on first use from dbPath and kept in the field, so later calls reuse it and
        // close() releases it.
        if (isearcher == null) {
            isearcher = new IndexSearcher(dbPath);
        }
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            line = uctab.convert(line.trim());
            // Every piece of the split is looked up, one-letter words and a leading empty piece
            // included; pieces absent from the index contribute nothing.
            for (String str : acPattern.split(line)) {
                final Query query = new TermQuery(new Term("key",str));
                final Hits hits = isearcher.search(query);
                if (hits.length() > 0) {
                    // Only the top hit is read; keys are stored un-tokenized, so a hit is a
                    // document whose key equals the word.
                    final Document hitDoc = hits.doc(0);
                    for (Field field : (List<Field>) hitDoc.getFields()) {
                        lang = field.name();
                        if ((lang.compareTo("key")   != 0) &&
                            (lang.compareTo("total") != 0)) {
                            Double valor = map.get(lang);
                            if (valor == null) {
                                valor = 0.0;
                            }
                            // Each time, the running sum plus this word's score is divided by the
                            // line's piece count, so earlier contributions are divided again by
                            // later hits. Example: a two-word line scoring PT 0.4 then PT 0.2
                            // gives (0 + 0.4)/2 = 0.2, then (0.2 + 0.2)/2 = 0.2. The map is not
                            // cleared between lines.
                            map.put(lang, (valor + Double.valueOf(field.stringValue()))/acPattern.split(line).length);
                        }
                    }
                }
            }
        }
        // One pass keeps the best language in max_lang/max_val and the runner-up score in old_val;
        // a score equal to the best becomes the runner-up. For PT 0.5, ES 0.1 and EN 0.3, in any
        // order, the result is max PT 0.5 with old 0.3.
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            assert entry != null;
            freq = entry.getValue();
            if (max_lang == null) {
                max_lang = entry.getKey();
                max_val = freq;
            } else if (freq > max_val) {
                max_lang = entry.getKey();
                old_val = max_val;
                max_val = freq;
            } else if ((old_val == null) || (freq > old_val)) {
                old_val = freq;
            }
        }
        
        final LangResult ret;
        
        if (max_val == null) {
            ret = new LangResult("UNKNOWN",0);
        } else if ((old_val == null) || (max_val > 1.4*old_val)) {
            ret = new LangResult(max_lang,max_val);
            
        } else {
            ret = new LangResult("UNKNOWN",max_val);
        }
        return ret;
    }

        /**
         * Repeats getLanguage's scoring while building an HTML page: words found in the index
         * appear in blue, others plain, and each input line ends with <br/>; the per-language sums
         * go to standard output. The final test uses 1.3 instead of 1.4, so for a lead such as
         * 0.27 against 0.20 this page names the language while getLanguage returns UNKNOWN.
         */
        public String getLanguageDebug(final Reader in) throws IOException {
        if (in == null) {
            throw new NullPointerException();
        }
        
        final BufferedReader breader = new BufferedReader(in);
        final StringBuilder builder = new StringBuilder();
        final HashMap<String, Double> map = new HashMap<String, Double>();
        String line;
        String lang,max_lang=null;
        Double freq,max_val=null,old_val=null;

        builder.append("<html><title>Figure Out Language - Debug</title><body>");
        if (isearcher == null) {
            isearcher = new IndexSearcher(dbPath);
        }
        while (true) {
            line = breader.readLine();
            if (line == null) {
                break;
            }
            line = uctab.convert(line.trim());
            for (String str : acPattern.split(line)) {
                final Query query = new TermQuery(new Term("key",str));
                final Hits hits = isearcher.search(query);
                if (hits.length() > 0) {
                    builder.append("<font color=\"blue\">");
                    builder.append(str);
                    builder.append(" </font>");
                    final Document hitDoc = hits.doc(0);
                    for (Field field : (List<Field>) hitDoc.getFields()) {
                        lang = field.name();
                        if ((lang.compareTo("key")   != 0) &&
                            (lang.compareTo("total") != 0)) {
                            Double valor = map.get(lang);
                            if (valor == null) {
                                valor = 0.0;
                            }
                            map.put(lang, (valor + Double.valueOf(field.stringValue()))/acPattern.split(line).length);
                        }
                    }
                } else {
                    builder.append(str+" ");
                }
            }
            builder.append("<br/>");
        }
        System.out.println("============================================================");
        System.out.println("Totalizacao:");
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            assert entry != null;
            System.out.println("idioma=["+entry.getKey()+"] valor=["+entry.getValue()+"]");
            freq = entry.getValue();
            if (max_lang == null) {
                max_lang = entry.getKey();
                max_val = freq;
            } else if (freq > max_val) {
                max_lang = entry.getKey();
                old_val = max_val;
                max_val = freq;
            } else if ((old_val == null) || (freq > old_val)) {
                old_val = freq;
            }
        }
        
        final LangResult ret;
        
        if (max_val == null) {
            ret = new LangResult("UNKNOWN",0);
        } else if ((old_val == null) || (max_val > 1.3*old_val)) {
            ret = new LangResult(max_lang,max_val);
            
        } else {
            ret = new LangResult("UNKNOWN",max_val);
        }
        builder.append("<h3>Language: "+ret.getLanguage()+"</h3>");
        builder.append("</body></html>");
        return builder.toString();
    }

    
    public void dumpFrequencies() throws CorruptIndexException, IOException {
        // Reads the directory directly rather than through the searcher and prints every document,
        // the word as "key: word" and every other field, total included, as "[name]: value".
        final IndexReader iReader = IndexReader.open(directory);
        final int numDocs = iReader.numDocs();
        Document doc;
        String name;
        
        for (int index=0; index < numDocs; index++) {
            doc = iReader.document(index);
            if (doc != null) {
                System.out.println("-------------------------------------");
                for (Field field : (List<Field>) doc.getFields()) {
                    name = field.name();
                    if (name.compareTo("key") == 0) {
                        System.out.println("key: "+field.stringValue());
                    } else {
                        System.out.println("["+field.name()+"]: "+field.stringValue());
                    }
                }
            }
        }
        iReader.close();
    }

    /**
     * For each language field, counts the documents whose score is above 0 and prints
     * language:count; zero scores, which buildTotals writes for languages absent from a word, are
     * not counted.
     */
    public void dumpTotalLangKeys() throws CorruptIndexException, IOException {
        final IndexReader iReader = IndexReader.open(directory);
        final int numDocs = iReader.numDocs();
        final Map<String,Integer> map = new HashMap<String,Integer>();
        Document doc;
        Double value;
        String name;
        
        for (int index=0; index < numDocs; index++) {
            doc = iReader.document(index);
            if (doc != null) {
                for (Field field : (List<Field>) doc.getFields()) {
                    name = field.name();
                    if ((name.compareTo("key")   != 0) &&
                        (name.compareTo("total") != 0)) { 
                        value = Double.valueOf(field.stringValue());
                        if (value > 0) {
                            Integer val = map.get(name);
                            if (val == null) {
                                val = 1;
                            } else {
                                val++;
                            }
                            map.put(name,val);
                        }
                    }
                }
            }
        }
        iReader.close();
        for (Map.Entry<String,Integer> entry: map.entrySet()) {
            System.out.println(entry.getKey()+":"+entry.getValue());
        }
    }

    public void statistics(final String inFile) throws IOException {
        if (inFile == null) {
            throw new NullPointerException();
        }
        // Evaluates detection on a labelled file of text|language lines, using a second instance
        // on the same index with its own searcher, closed at the end.
        final FigureOutLanguage lang = new FigureOutLanguage(dbPath);
        BufferedReader bReader = new BufferedReader(new FileReader(inFile));
        Map<String,Integer> totMap = new HashMap<String,Integer>();
        TreeMap<String,Integer> bugMap = new TreeMap<String,Integer>();
        String line,lan,bugKey;
        String[] split = new String[2];
        int bugs=0,total=0,dif;
        Integer aux;
        
        while (true) {
            // Stops after 15501 lines: the check runs before each read, and total exceeds 15500
            // only once that many lines are processed.
            if (total > 15500) {
                break;
            }
            line = bReader.readLine();
            if (line == null) {
                break;
            }
            int index = line.lastIndexOf('|');
            if (index == -1) {
                throw new IllegalArgumentException(line);
            }
            split[0] = line.substring(0,index);
            split[1] = line.substring(index+1);
            String up = split[1].toUpperCase();
            // The text part is detected as a whole and compared with the upper-cased label; an
            // UNKNOWN result counts as an error unless the label is UNKNOWN.
            lan = lang.getLanguage(new StringReader(split[0])).getLanguage();
            dif = lan.compareTo(up);
            if (dif == 0) {
                aux = totMap.get(lan);
                if (aux == null) {
                    aux = 0;
                }
                aux = aux + 1;
                totMap.put(lan,aux);
            } else {
                bugs++;
                // Errors are keyed as "v expected/x detected" in a TreeMap, so the report lists
                // confusion pairs sorted by that key, e.g. "v PT/x ES".
                bugKey = "v "+up+"/x "+lan;
                aux = bugMap.get(bugKey);
                if (aux == null) {
                    aux = 0;
                }
                aux = aux + 1;
                bugMap.put(bugKey, aux);
            }
            total++;
            if (total % 10000 == 0) {
                System.out.println("(statistics)+++ "+total);
            }
        }
        // Float division; for a file with no lines total is 0, and both percentages print as NaN.
        float ok = ((float)(total-bugs))/total*100;
        float bu = ((float)bugs)/total*100;
        
        System.out.println("frases : "+total+" (100%)");
        System.out.println();
        System.out.println("acertos : "+(total-bugs)+" ("+ok+"%)");
        for (Map.Entry<String,Integer> entry : totMap.entrySet()) {
            int num = entry.getValue();
            float percent = ((float)num/total)*100;
            System.out.println(entry.getKey() + " : "+num+" ("+percent+"%)");
        }
        System.out.println();
        System.out.println("erros : "+bugs+" ("+bu+"%)");
        for (Map.Entry<String,Integer> entry : bugMap.entrySet()) {
            System.out.println(entry.getKey() + " : " +entry.getValue());
        }
        bReader.close();
        lang.close();
    }
    
    //////////////////////
    // PRIVATE METHODS  //
    //////////////////////

    private static void usage1() {
        System.err.println("usage FigureOutLanguage <dbPath> "+
                           "<confFile> <encoding> [--create]");
        System.exit(1);
    }

    private static void usage2() {
        System.err.println("usage FigureOutLanguage <langDb> <text>");
        System.exit(1);
    }

    ////////
    // MAIN
    ////////

    public static void main(String[] args) 
                            throws IOException,InterruptedException {
  
        // usage2 exits the JVM, so args is indexed only when exactly two arguments were given.
        if (args.length != 2) {
            usage2();
        }
        LangResult lang = null;
        String text = args[1].trim();
        FigureOutLanguage fol = new FigureOutLanguage(args[0]);
       
        // Both lookups run on the same text and share the searcher opened by the first; because
        // their thresholds differ, the printed page and the Lingua line can disagree.
        System.out.println(fol.getLanguageDebug(new StringReader(text)));
        lang = fol.getLanguage(new StringReader(text));       
    
        System.out.println("Texto=["+text+"]");
        System.out.println("Lingua="+lang.getLanguage());
        fol.close();
    }
}
