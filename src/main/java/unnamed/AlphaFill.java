package unnamed;

public class AlphaFill {
}
