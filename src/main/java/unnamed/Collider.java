package unnamed;

public class Collider {
}
