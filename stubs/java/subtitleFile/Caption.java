// Stand-in for the subtitle library's Caption (subtitleFile.Caption), which is not served here: one subtitle,
// its lines joined with <br /> (callers render content as HTML).
package subtitleFile;

public class Caption {
    public Time start;
    public Time end;
    public String content = "";
}
