package unnamed;

public class DataRecord extends Record {
}
