// Stand-in for Minecraft's Connection: the network link a packet came through; the in-process host has no sockets.
package net.minecraft.network;

/**
 * Empty here, with no channel or packet sending, unlike Minecraft's.
 */
public class Connection {
}
