// Stand-in for the subtitle library's TimedTextObject (subtitleFile.TimedTextObject), which is not served
// here: the parsed captions, keyed and ordered by their start in milliseconds.
package subtitleFile;

import java.util.TreeMap;

public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<>();
}
