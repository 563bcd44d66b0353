package unnamed;

public class CollisionChecker {
}
