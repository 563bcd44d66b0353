package unnamed;

public class InputRecord extends Record {
}
