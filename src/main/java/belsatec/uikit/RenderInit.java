package belsatec.uikit;

public class RenderInit {
}
