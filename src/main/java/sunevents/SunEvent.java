package sunevents;

import java.util.Calendar;

/**
 * One passage of the sun through the horizon: when it starts and ends, and the sun's altitude (in
 * degrees, of its centre) at those two moments.
 */
public class SunEvent {

    /** Which passage the event is. */
    public enum Type {
        SUNRISE,
        SUNSET
    }

    private final Type type;
    private final Calendar start;
    private final Calendar end;
    private final double startAngle;
    private final double endAngle;

    public SunEvent(Type type, Calendar start, Calendar end, double startAngle, double endAngle) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
    }

    public Type getType() {
        return type;
    }

    public Calendar getStart() {
        return start;
    }

    public Calendar getEnd() {
        return end;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }
}
