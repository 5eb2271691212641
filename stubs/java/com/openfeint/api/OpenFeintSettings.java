// Stand-in for OpenFeint's settings: the stand-in client needs only the game's name.
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {
	public final String name;

	public OpenFeintSettings(String name, String key, String secret, String id, Map<String, Object> settings) {
		this.name = name;
	}
}
