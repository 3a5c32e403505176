package GUIUtil;

/**
 * Thrown by ImagePanel when it is asked to draw on, or set the state of, a missing image.
 */
public class ImagePanelException extends Exception {
	public ImagePanelException(String message) {
		super(message);
	}
}
