package torrotor.capture;

public class SmartPanRecoverer {
}
