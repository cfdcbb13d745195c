// Stand-in for the OpenFeint SDK (a score and achievement network; no registry serves it here):
// the game's name, key, secret and id.
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {
	public String name;
	public String key;
	public String secret;
	public String id;
	public Map<String, Object> settings;
	
	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> settings) {
		this.name = name;
		this.key = key;
		this.secret = secret;
		this.id = id;
		this.settings = settings;
	}
}
