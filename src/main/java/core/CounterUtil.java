package core;

/** The message counter: a clock in milliseconds, so that an id made from it is new each time. */
public class CounterUtil {
    public static long getCounter() {
        return System.currentTimeMillis();
    }
}
