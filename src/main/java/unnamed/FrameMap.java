package unnamed;

public class FrameMap {
}
