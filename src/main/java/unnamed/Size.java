package unnamed;

public class Size extends Record {
}
