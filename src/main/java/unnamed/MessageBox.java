package unnamed;

public class MessageBox {
}
