package unnamed;

public class StreamRecord extends Record {
}
