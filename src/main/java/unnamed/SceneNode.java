package unnamed;

public abstract class SceneNode {
}
