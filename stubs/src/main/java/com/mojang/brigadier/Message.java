// Stand-in for Brigadier's Message: any text that can be shown as an error message.
package com.mojang.brigadier;

public interface Message {
	String getString();
}
