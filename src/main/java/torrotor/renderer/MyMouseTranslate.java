package torrotor.renderer;

public class MyMouseTranslate extends com.sun.j3d.utils.behaviors.mouse.MouseTranslate {
}
