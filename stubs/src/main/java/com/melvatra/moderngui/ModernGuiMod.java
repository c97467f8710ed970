// Stand-in for the ModernGUI library's mod class: only its shared logger.
package com.melvatra.moderngui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModernGuiMod {
	public static final Logger LOGGER = LoggerFactory.getLogger("ModernGUI");

	private ModernGuiMod() {
	}
}
