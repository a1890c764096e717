package br.fendato.lucene;

/**
 * Converts text to the upper case in which every key of the language database is written, so a
 * word finds its key whatever its case. Accented letters keep their accents.
 */
public class UcTab {

    public String convert(final String text) {
        return text.toUpperCase();
    }
}
