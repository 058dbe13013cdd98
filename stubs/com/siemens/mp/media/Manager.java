// Plain stand-in for the Siemens phone API (com.siemens.mp.media.Manager),
// which MicroEmulator does not have. It hands on to the standard MMAPI
// javax.microedition.media.Manager that MicroEmulator provides.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return javax.microedition.media.Manager.createPlayer(stream, type);
	}
}
