package unnamed;

public class Spawn extends CollisionChecker {
}
