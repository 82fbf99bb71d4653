/*
 * Parses the text of a PLS playlist into parallel arrays of entry URLs and lengths. Line endings
 * are normalized, the ends trimmed and the text split into lines; only text whose first line
 * starts with "[playlist]" yields entries. The entry count comes from a NumberOfEntries line, or
 * else from counting file lines that contain an '=' sign, and it is capped at the number of lines.
 * Each entry N then takes its URL and length from the first lines containing "fileN=" and
 * "lengthN=".
 */
package app.download;

import collect.ListsKt;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import runtime.Checks;
import kotlin.text.Regex;
import java.util.Collections;
import org.apache.commons.lang3.StringUtils;

public final class PlsPlaylist {
    /**
     * lengths[j] is the parsed LengthN value for entry j+1, or -1 when no such line exists or its
     * value is not an integer.
     */
    public final int[] lengths;
    public final String[] lines;
    /**
     * Remains -1 when the first line is not "[playlist]"; otherwise it ends as the entry count,
     * which is 0 or more.
     */
    public int numberOfFiles = -1;
    /**
     * urls[j] is the text after the first '=' of the FileN line for entry j+1, or "undefined" when
     * no such line is found.
     */
    public final String[] urls;

    public PlsPlaylist(String content) {
        Collection collection;
        // CRLF is replaced before a lone CR, so that each CRLF becomes one newline rather than
        // two.
        String s = StringUtils.replace(StringUtils.replace(content, "\r\n", "\n"), "\r", "\n");
        int startIndex = 0;
        int endIndex = s.length() - 1;
        boolean startFound = false;
        // Trims characters up to and including the space from both ends.
        while (startIndex <= endIndex) {
            boolean isEqual;
            int value = Checks.compare(s.charAt(!startFound ? startIndex : endIndex), 32);
            if (value <= 0) {
                isEqual = true;
            } else {
                isEqual = false;
            }

            // The start index advances until it reaches a kept character, then the end index moves
            // back; an all-whitespace string ends with start past end and gives an empty
            // substring.
            if (!startFound) {
                if (!isEqual) {
                    startFound = true;
                } else {
                    startIndex++;
                }
            } else if (isEqual) {
                endIndex--;
            } else {
                break;
            }
        }

        // With limit 0 the split is unbounded and keeps trailing empty strings, which the next
        // step removes.
        List<String> parts = new Regex("\n").split(s.subSequence(startIndex, endIndex + 1).toString(), 0);
        // Drops trailing empty lines.
        if (!parts.isEmpty()) {
            collection = Collections.emptyList();
            ListIterator<String> iterator = parts.listIterator(parts.size());
            while (iterator.hasPrevious()) {
                if (!(iterator.previous().length() == 0)) {
                    // After previous() returns the last non-empty line, nextIndex() is that line's
                    // index, so one more than it is kept; ["a", "b", ""] keeps 2 lines.
                    collection = ListsKt.take(parts, iterator.nextIndex() + 1);
                    break;
                }
            }
        } else {
            collection = Collections.emptyList();
        }

        this.lines = (String[]) collection.toArray(new String[0]);
        // The header check is case-sensitive, unlike the key searches below, which lowercase each
        // line with the default locale.
        if (this.lines.length > 0 && StringUtils.startsWith(this.lines[0], "[playlist]")) {
            int length = this.lines.length;
            for (int i = 0; i < length; i++) {
                String line = this.lines[i];
                Locale locale = Locale.getDefault();
                Checks.checkExpressionNotNull(locale, "getDefault()");
                String toLowerCase = line.toLowerCase(locale);
                Checks.checkExpressionNotNull(toLowerCase, "this as java.lang.String).toLowerCase(locale)");
                if (StringUtils.contains(toLowerCase, "numberofentries")) {
                    // The last matching line wins, and a value that fails to parse keeps the count
                    // taken from earlier lines.
                    this.numberOfFiles = parseValue(this.lines[i], this.numberOfFiles);
                }
            }
            if (this.numberOfFiles == -1) {
                length = this.lines.length;
                int count = 0;
                for (int i = 0; i < length; i++) {
                    String line = this.lines[i];
                    Locale locale = Locale.getDefault();
                    Checks.checkExpressionNotNull(locale, "getDefault()");
                    String lowerCase = line.toLowerCase(locale);
                    Checks.checkExpressionNotNull(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                    if (StringUtils.contains(lowerCase, "file")) {
                        // A split limit of 2 gives two parts whenever the line has an '=', so
                        // "File1=a.mp3" counts and a bare "file" line does not.
                        if (new Regex("=").split(this.lines[i], 2).toArray(new String[0]).length == 2) {
                            count++;
                        }
                    }
                }
                this.numberOfFiles = count;
            }
            // Every entry needs its own line, so there cannot be more entries than lines.
            if (this.numberOfFiles > this.lines.length) {
                this.numberOfFiles = this.lines.length;
            }
            int entryCount = this.numberOfFiles;
            if (entryCount > 0) {
                this.urls = new String[entryCount];
                this.lengths = new int[entryCount];
                for (int j = 0; j < entryCount; j++) {
                    int number = j + 1;
                    int length2 = this.lines.length;
                    int i = 0;
                    String url;
                    while (true) {
                        if (i >= length2) {
                            url = "undefined";
                            break;
                        }
                        String line = this.lines[i];
                        Locale locale = Locale.getDefault();
                        Checks.checkExpressionNotNull(locale, "getDefault()");
                        String lowerCase = line.toLowerCase(locale);
                        Checks.checkExpressionNotNull(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                        if (StringUtils.contains(lowerCase, "file" + Integer.toString(number) + "=")) {
                            // Only the first '=' splits the line, so for "File1=x?a=1" the URL is
                            // "x?a=1" with its own '=' kept.
                            url = ((String[]) new Regex("=").split(this.lines[i], 2).toArray(new String[0]))[1];
                            break;
                        }
                        i++;
                    }
                    this.urls[j] = url;
                    i = 0;
                    int fileLength;
                    while (true) {
                        if (i >= length2) {
                            fileLength = -1;
                            break;
                        }
                        String line = this.lines[i];
                        Locale locale = Locale.getDefault();
                        Checks.checkExpressionNotNull(locale, "getDefault()");
                        String lowerCase = line.toLowerCase(locale);
                        Checks.checkExpressionNotNull(lowerCase, "this as java.lang.String).toLowerCase(locale)");
                        if (!StringUtils.contains(lowerCase, "length" + Integer.toString(number) + "=")) {
                            i++;
                            continue;
                        }
                        fileLength = parseValue(this.lines[i], -1);
                        break;
                    }
                    this.lengths[j] = fileLength;
                }
                return;
            }
            // A playlist header with no entries gives empty arrays.
            this.urls = new String[0];
            this.lengths = new int[0];
            return;
        }
        this.urls = new String[0];
        this.lengths = new int[0];
    }

    /**
     * Parses the text after the first '=' as an int and returns the fallback when there is no '='
     * or parsing fails; "Length1= 30" gives the fallback because the space is not trimmed.
     */
    private static int parseValue(String line, int fallback) {
        String[] parts = new Regex("=").split(line, 2).toArray(new String[0]);
        if (parts.length < 2) {
            return fallback;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
