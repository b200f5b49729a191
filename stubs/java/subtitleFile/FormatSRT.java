// Stand-in for the subtitle library's SRT reader (subtitleFile.FormatSRT), which is not served here.
// A small SRT parser: blocks of an index line, "hh:mm:ss,mmm --> hh:mm:ss,mmm" and text lines, split by blank lines.
package subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FormatSRT {

    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        Caption caption = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.contains("-->")) {
                String[] times = line.split("-->");
                caption = new Caption();
                caption.start = new Time(parseTime(times[0]));
                caption.end = new Time(parseTime(times[1]));
                tto.captions.put(caption.start.getMseconds(), caption);
            } else if (line.isEmpty()) {
                caption = null;
            } else if (caption != null) {
                caption.content += (caption.content.isEmpty() ? "" : "<br />") + line;
            }
        }
        reader.close();
        return tto;
    }

    /** "hh:mm:ss,mmm" (anything after it on the line is ignored) in milliseconds. */
    private static int parseTime(String s) {
        String[] f = s.trim().split("\\s+")[0].split("[:,.]");
        return ((Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1])) * 60 + Integer.parseInt(f[2])) * 1000
                + Integer.parseInt(f[3]);
    }
}
