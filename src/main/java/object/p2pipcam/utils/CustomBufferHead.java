/*
 * Chunk header; length counts the valid bytes in its data.
 */
package object.p2pipcam.utils;

public class CustomBufferHead {
	public int startcode;
	public int length;
}
