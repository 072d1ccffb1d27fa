package kr.dorrara.dingaradioplayerlibrary.player;

/**
 * One HTTP header: a name and its value.
 */
public class Header {
	private String name;
	private String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
}
