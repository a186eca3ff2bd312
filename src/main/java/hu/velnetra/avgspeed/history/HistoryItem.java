/*
 * Holds one trip's summary exactly as the constructor receives it. The fields are package-private
 * with getters only, and nothing in this class changes them afterwards.
 */
package hu.velnetra.avgspeed.history;

public class HistoryItem {

    Integer id;
    String name;
    long durationMillis;
    Double averageSpeed;
    /**
     * Passed along with duration and average speed to SpeedCalculator for the shown speed and
     * distance.
     */
    float distance;
    /**
     * Formatted by AppVersion.formatDate for the row's date text.
     */
    long date;
    /**
     * When false, the history row hides its edit, export and statistics buttons.
     */
    boolean completed;
    /**
     * Only consulted for completed trips, where it decides whether the statistics button shows.
     */
    boolean hasStatistics;


    public HistoryItem(Integer id, String name, long durationMillis, Double averageSpeed, float distance, long date, boolean completed, boolean hasStatistics) {
        this.id = id;
        this.name = name;
        this.durationMillis = durationMillis;
        this.averageSpeed = averageSpeed;
        this.distance = distance;
        this.date = date;
        this.completed = completed;
        this.hasStatistics = hasStatistics;
    }


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getAverageSpeed() {
        return averageSpeed;
    }

    public float getDistance() {
        return distance;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getDate() {
        return date;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean hasStatistics() {
        return hasStatistics;
    }
}
