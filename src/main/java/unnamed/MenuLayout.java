package unnamed;

public class MenuLayout {
}
