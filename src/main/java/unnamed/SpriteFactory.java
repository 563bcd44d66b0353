package unnamed;

public class SpriteFactory {
}
