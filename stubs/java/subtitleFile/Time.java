// Stand-in for the subtitle library's Time (subtitleFile.Time), which is not served here: a time in milliseconds.
package subtitleFile;

public class Time {

    private final int mseconds;

    public Time(int mseconds) {
        this.mseconds = mseconds;
    }

    public int getMseconds() {
        return mseconds;
    }
}
