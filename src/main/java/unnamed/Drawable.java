package unnamed;

public interface Drawable {
}
