// Stand-in for Minecraft's ComponentContents (not served by any registry): the own content of a chat component.
package net.minecraft.network.chat;

public interface ComponentContents {}
