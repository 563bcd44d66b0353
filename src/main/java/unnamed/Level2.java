package unnamed;

public class Level2 extends CollisionChecker {
}
