package torrotor.ui;

public class VolumePreview {
}
