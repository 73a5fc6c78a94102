/*
 * Describes one recorded video file by its path, date, camera name, video name and size text. It
 * is Serializable, so an array of these can travel in an Intent extra. AllVideoCheckActivity reads
 * such an array and shows each video's name, size and formatted date.
 */
package object.p2pipcam.bean;

import java.io.Serializable;
import java.util.Date;

public class MovieInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String displayName;
	private String path;
	private Date date;
	private String camerName;
	private String videoName;
	private String size;

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCamerName() {
		return camerName;
	}

	public void setCamerName(String camerName) {
		this.camerName = camerName;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
