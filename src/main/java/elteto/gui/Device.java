package elteto.gui;

import java.util.HashMap;

/**
 * A device running the ElteTo engine, known by a name and a url (host:port). Its row panel is set
 * by PanelDeviceRow.setModelInformation. Each device table (owner) keeps its own check here.
 */
public class Device {

	private String name;
	private String url;
	private PanelDeviceRow panel;
	/**
	 * Checks by owner name, so a device checked in one table is not checked in another.
	 */
	private HashMap<String, Boolean> checked = new HashMap<String, Boolean>();

	public Device(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public PanelDeviceRow getPanel() {
		return panel;
	}

	public void setPanel(PanelDeviceRow panel) {
		this.panel = panel;
	}

	public boolean isChecked(String owner) {
		Boolean value = checked.get(owner);
		return value != null && value;
	}

	public void setChecked(String owner, boolean value) {
		checked.put(owner, value);
	}
}
