/*
 * Lets a render state carry a PortActorFrame, read back by PortActorFrame.get.
 */
package com.dorrolia.scorchedarchitect.client;

public interface PortActorFrameAccess {
	PortActorFrame architect$frame();

	void architect$frame(PortActorFrame frame);
}
