package hu.velnetra.avgspeed.history;

/**
 * Summary of one measurement for a history row.
 */
public class HistoryItem {

    Integer id;
    String name;
    long durationMillis;
    /**
     * Boxed, so it can be null; unboxing it in calculations would throw.
     */
    Double distance;
    /**
     * Passed along with duration and distance to SpeedCalculator for the shown speed and distance.
     */
    float correction;
    /**
     * Passed to AppVersion.formatDate for the row date.
     */
    long startTime;
    boolean completed;
    boolean hasStatistics;


    public HistoryItem(Integer id, String name, long durationMillis, Double distance, float correction, long startTime, boolean completed, boolean hasStatistics) {
        this.id = id;
        this.name = name;
        this.durationMillis = durationMillis;
        this.distance = distance;
        this.correction = correction;
        this.startTime = startTime;
        this.completed = completed;
        this.hasStatistics = hasStatistics;
    }


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getDistance() {
        return distance;
    }

    public float getCorrection() {
        return correction;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean hasStatistics() {
        return hasStatistics;
    }
}
