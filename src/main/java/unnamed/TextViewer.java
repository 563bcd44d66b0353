package unnamed;

public class TextViewer {
}
