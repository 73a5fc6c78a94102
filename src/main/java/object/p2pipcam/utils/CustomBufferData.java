/*
 * One queued chunk; AudioPlayer writes head.length bytes of its data.
 */
package object.p2pipcam.utils;

public class CustomBufferData {
	public CustomBufferHead head;
	public byte[] data;
}
