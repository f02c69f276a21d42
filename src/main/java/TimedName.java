//----------------------------------------------------------------------
//  Name with a timestamp
//----------------------------------------------------------------------
final class TimedName {
    /**
     * Stays null until a caller fills it; timestamp starts at 0.
     */
    public String name = null;
    public long timestamp;

    public TimedName() {
    }
}
