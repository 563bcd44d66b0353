package unnamed;

public class DragPiece extends Record {
}
