package unnamed;

public class Callback extends GameMap {
}
