/*
 * Has no members, and its private constructor means no instance is ever created.
 */
package vallanix.monitoring.images;

/** Anchor of the monitoring images: they are looked up beside this class. */
public class ImageRes {
	private ImageRes() {
	}
}
