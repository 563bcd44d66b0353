package unnamed;

public class VolumeSlider {
}
