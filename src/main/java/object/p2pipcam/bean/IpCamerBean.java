/*
 * Holds one saved camera's name, address, port, user and password as strings, which match the text
 * columns the database stores, plus a select flag and a counter that start at false and 0.
 * IPMainActivity2 builds one of these for each database row and adds it to
 * SystemValue.arrayListIpCamer.
 */
package object.p2pipcam.bean;

public class IpCamerBean {
	private String name;
	private String addr;
	private String port;
	private String user;
	private String pwd;
	private boolean select = false;
	private int sum = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public int getSum() {
		return sum;
	}

	public void setSum(int sum) {
		this.sum = sum;
	}
}
