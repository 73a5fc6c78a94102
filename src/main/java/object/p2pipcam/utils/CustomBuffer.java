/*
 * A synchronized first-in, first-out queue of audio chunks; RemoveData returns null when the queue
 * is empty instead of waiting, so readers such as AudioPlayer poll it.
 */
package object.p2pipcam.utils;

import java.util.LinkedList;

public class CustomBuffer {
	private LinkedList<CustomBufferData> dataList = new LinkedList<CustomBufferData>();

	public synchronized void addData(CustomBufferData data) {
		dataList.add(data);
	}

	public synchronized CustomBufferData RemoveData() {
		return dataList.isEmpty() ? null : dataList.removeFirst();
	}

	public synchronized void ClearAll() {
		dataList.clear();
	}
}
