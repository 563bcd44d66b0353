package unnamed;

public class Hud {
}
