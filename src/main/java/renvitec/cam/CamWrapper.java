package renvitec.cam;

/**
 * The camera wrapper the capture dialog may hold.
 */
public class CamWrapper {
}
